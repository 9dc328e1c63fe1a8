/*
 * Extracts metadata for book files in the background and caches it in a MetaInfoDB. A caller asks
 * extract() for a file; on a cache miss it gets an empty ItemData now, and the file is queued on a
 * single low-priority worker thread. When the worker finishes, the result is stored, and the
 * handler thread tells the listeners and the bus. A set of pending file names drops duplicate
 * requests and drives the NOT_EMPTY/EMPTY queue-state events. Each queued task holds an app wake
 * lock from construction until it completes.
 */
package com.mitabex.ebookengine.ebrentity;

import android.os.Handler;

import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.eventbus.BusProvider;
import com.mitabex.ebookengine.eventbus.MetaInfoQueueStateEvent;
import com.mitabex.ebookengine.eventbus.MetaInfoQueueStateEvent.MetaInfoQueueState;
import com.mitabex.ebookengine.eventbus.MetaInfoReadyEvent;
import com.mitabex.ebookengine.file.FileFactory;
import com.mitabex.ebookengine.file.eFile;
import com.mitabex.ebookengine.ui.itemview2.ItemData;
import com.squareup.otto.Produce;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MetaInfoExtractor {
	private static final int EXTRACTOR_THREADS_COUNT = 1;
	private static final int EXTRACTOR_THREAD_KEEP_ALIVE_TIME = 5;
	private static final int INITIAL_QUEUE_CAPACITY = 20;

	/**
	 * One worker thread serves every task; waiting tasks come out of the priority queue in
	 * MetaInfoTask.compareTo order (by file name), not in the order they were submitted.
	 */
	private static final ThreadPoolExecutor s_executor = new ThreadPoolExecutor(
			EXTRACTOR_THREADS_COUNT, EXTRACTOR_THREADS_COUNT,
			EXTRACTOR_THREAD_KEEP_ALIVE_TIME, TimeUnit.SECONDS,
			new PriorityBlockingQueue<Runnable>(INITIAL_QUEUE_CAPACITY));

	/**
	 * Created at class initialization; every listener callback and bus post from the worker is
	 * routed through it, so they run on that handler's thread.
	 */
	private final static Handler s_handler = new Handler();
	private static final List<OnInfoChangedListener> s_listeners = new ArrayList<OnInfoChangedListener>();
	private static final MetaInfoDB s_db = new MetaInfoDB();
	/**
	 * Holds the names of files that are queued or running; all access locks on the set itself.
	 */
	private static final Set<String> s_filesInQueue = new HashSet<String>();

	private static MetaInfoExtractor s_instance = null;

	static {
		// Threads run at minimum priority; collectOrphans() reuses this factory too.
		s_executor.setThreadFactory(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable runnable) {
				Thread thread = new Thread(runnable);
				thread.setPriority(Thread.MIN_PRIORITY);
				return thread;
			}
		});
	}

	public static void initInstance() {
		if (s_instance == null) {
			s_instance = new MetaInfoExtractor();
		}
	}

	/**
	 * Returns null until initInstance() has run.
	 */
	public static MetaInfoExtractor getInstance() {
		return s_instance;
	}

	private MetaInfoExtractor() {
		BusProvider.register(this);
	}
	
	/**
	 * Otto calls this when a subscriber registers, so a late subscriber still gets the current
	 * queue state.
	 */
	@Produce
	public MetaInfoQueueStateEvent produceMetaInfoQueueStateEvent() {
		synchronized (s_filesInQueue) {
			return s_filesInQueue.isEmpty() ? new MetaInfoQueueStateEvent(MetaInfoQueueState.EMPTY) 
			: new MetaInfoQueueStateEvent(MetaInfoQueueState.NOT_EMPTY);
		}
		
	}
	
	public int getMetaInfoQueueCount() {
		synchronized (s_filesInQueue) {
			return s_filesInQueue.size();
		}
		
	}

	public static void clear() {
		s_db.clear();
	}

	/**
	 * A listener already present is removed and then added again, which moves it to the end of the
	 * notification order; for list [A,B], adding A gives [B,A].
	 */
	public void addOnInfoChangedListener(OnInfoChangedListener listener) {
		synchronized (s_listeners) {
			if (s_listeners.indexOf(listener) < 0) {
				s_listeners.add(listener);
			} else {
				s_listeners.remove(listener);
				addOnInfoChangedListener(listener);
			}
		}
	}

	public void removeOnInfoChangedListener(OnInfoChangedListener listener) {
		synchronized (s_listeners) {
			s_listeners.remove(listener);
		}
	}

	/**
	 * On a cache miss, returns an empty ItemData at once and queues the file; the real data
	 * arrives later through listeners and MetaInfoReadyEvent.
	 */
	public ItemData extract(String source, String[] retFieldList,
			String... paramFieldList) {
		ItemData info = s_db.extract(source, retFieldList, paramFieldList);
		if (info == null) {
			orderInfoFor(source);
			info = new ItemData();
		}

		return info;
	}

	/**
	 * Runs on its own thread outside the executor, so it does not wait behind queued extraction
	 * tasks.
	 */
	public void collectOrphans() {
		s_executor.getThreadFactory().newThread(new OrphanCollector()).start();
	}

	/**
	 * If the set rejects the name, that file is already pending and nothing is queued. Only the
	 * change from zero to one pending file posts NOT_EMPTY.
	 */
	private void orderInfoFor(String filename) {
		synchronized (s_filesInQueue) {
			if (!s_filesInQueue.add(filename))
				return; // file already in queue =>
			// ignore

			//case when queue was empty before => broadcast now
			if (s_filesInQueue.size() == 1) {
				s_handler.post(new Runnable() {

					@Override
					public void run() {
						BusProvider.post(new MetaInfoQueueStateEvent(
								MetaInfoQueueState.NOT_EMPTY));
					}

				});
			}

			s_executor.execute(MetaInfoTask.create(filename));
		}
	}

	/**
	 * Pairs the extraction with its file so that done() knows which path to publish and remove
	 * from the pending set.
	 */
	private static class MetaInfoTask extends FutureTask<ItemData> implements
			Comparable<MetaInfoTask> {
		eFile m_file = null;

		public static MetaInfoTask create(String filename) {
			eFile file = FileFactory.create(filename);
			ExtractorCallable callable = new ExtractorCallable(file);
			return new MetaInfoTask(callable, file);
		}

		private MetaInfoTask(Callable<ItemData> callable, eFile file) {
			super(callable);

			// Released in done() in a finally block, so each constructed task holds the lock
			// exactly until completion.
			TheApp.acquireWakeLock();
			m_file = file;
		}

		@Override
		protected void done() {
			try {
				ItemData info;
				try {
					info = get();
				} catch (Exception e1) {
					e1.printStackTrace();
					info = null;
				}

				final String filename = m_file.getAbsolutePath();
				if (info != null) {
					s_db.update(filename, info);

					final ItemData extractedInfo = info;
					s_handler.post(new Runnable() {

						@Override
						public void run() {
							synchronized (s_listeners) {
								OnInfoChangedListener[] listeners = s_listeners
										.toArray(new OnInfoChangedListener[s_listeners
												.size()]);
								for (OnInfoChangedListener listener : listeners) {
									listener.onInfoChanged(filename,
											extractedInfo);
								}
							}
							BusProvider.post(new MetaInfoReadyEvent(filename,
									extractedInfo));
						}

					});
				}

				// EMPTY is decided when the posted runnable runs, not now. If another file is
				// ordered in between, no EMPTY is sent.
				synchronized (s_filesInQueue) {
					s_filesInQueue.remove(filename);
				}
				s_handler.post(new Runnable() {

					@Override
					public void run() {
						boolean isEmpty;
						
						synchronized (s_filesInQueue) {
							isEmpty = s_filesInQueue.isEmpty();
						}
						
						if (isEmpty) {
							BusProvider.post(new MetaInfoQueueStateEvent(MetaInfoQueueState.EMPTY));
						}
					}
					
				});

			} finally {
				TheApp.releaseWakeLock();
			}
		}

		@Override
		public int compareTo(MetaInfoTask another) {
			return m_file.getName().compareTo(another.m_file.getName());
		}
	}

	private static class ExtractorCallable implements Callable<ItemData> {

		eFile m_file = null;

		ExtractorCallable(eFile file) {
			m_file = file;
		}

		@Override
		public ItemData call() throws Exception {
			try {
				return EntityMan.createMetaExtractorFor(m_file).extract();
			} catch (Exception e) {
				return new ItemData();
			}
		}
	}

	private static class OrphanCollector implements Runnable {
		@Override
		public void run() {
			s_db.collectOrphans();
		}
	}
}

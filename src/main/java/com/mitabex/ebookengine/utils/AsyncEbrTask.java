/*
 * Gives AsyncTask subclasses named launch methods. On API 11 and later, each method sends the task
 * to one of several static serial executors grouped by kind of work; on earlier versions it falls
 * back to plain execute. Each TocoboxExecutor queues wrapped runnables and hands them one at a
 * time to the shared thread pool, starting the next only when the previous one finishes. File,
 * network query and network download work each have two executors, and a new task goes to the one
 * with fewer waiting tasks, so up to two tasks of one kind can run at once. Because the executors
 * are static, their queues are shared by every task in the process.
 */
package com.mitabex.ebookengine.utils;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Process;

import com.mitabex.ebookengine.TheApp;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

@TargetApi(11)
public abstract class AsyncEbrTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {	

	private static final TocoboxExecutor NETWORK_DOWNLOAD_EXECUTOR0 = new TocoboxExecutor();
	private static final TocoboxExecutor NETWORK_DOWNLOAD_EXECUTOR1 = new TocoboxExecutor();
	private static final TocoboxExecutor NETWORK_QUERY_EXECUTOR0 = new TocoboxExecutor();
	private static final TocoboxExecutor NETWORK_QUERY_EXECUTOR1 = new TocoboxExecutor();
	private static final TocoboxExecutor FILEWORK_EXECUTOR0 = new TocoboxExecutor();
	private static final TocoboxExecutor FILEWORK_EXECUTOR1 = new TocoboxExecutor();
	private static final TocoboxExecutor FILEWORK_LONG_EXECUTOR = new TocoboxExecutor();	
	/**
	 * These two executors set the pool thread's priority before each of their commands; the others
	 * leave the priority as they find it.
	 */
	private static final TocoboxExecutor BACKGROUND_LONG_EXECUTOR = new TocoboxExecutor(Process.THREAD_PRIORITY_LOWEST);
	private static final TocoboxExecutor BACKGROUND_QUICK_EXECUTOR = new TocoboxExecutor(Process.THREAD_PRIORITY_BACKGROUND);

	public AsyncTask<Params, Progress, Result> FileworkLongExecute(Params... params) {
		if(TheApp.isHoneycombOrLater_11()) {			
			return this.executeOnExecutor(FILEWORK_LONG_EXECUTOR, params);//HONEYCOMB
		}
		return this.execute(params);
	}
	
	@TargetApi(11)
	public AsyncTask<Params, Progress, Result> FileworkExecute(Params... params){		
		if(TheApp.isHoneycombOrLater_11()) {			
			// Only waiting tasks count, because the running one has already been polled from the
			// queue. With 3 waiting on executor 0 and 1 waiting on executor 1, the task goes to
			// executor 1; on a tie it goes to executor 0.
			if(FILEWORK_EXECUTOR0.mTasks.size() > FILEWORK_EXECUTOR1.mTasks.size()) {
				return this.executeOnExecutor(FILEWORK_EXECUTOR1, params);//HONEYCOMB			
			}
			return this.executeOnExecutor(FILEWORK_EXECUTOR0, params);//HONEYCOMB
		}
		return this.execute(params);
	}
	
	public AsyncTask<Params, Progress, Result> NetworkQueryExecute(Params... params) {
		if(TheApp.isHoneycombOrLater_11()) {		
			if(NETWORK_QUERY_EXECUTOR0.mTasks.size() > NETWORK_QUERY_EXECUTOR1.mTasks.size()) {
				return this.executeOnExecutor(NETWORK_QUERY_EXECUTOR1, params);//HONEYCOMB			
			}
			return this.executeOnExecutor(NETWORK_QUERY_EXECUTOR0, params);//HONEYCOMB
		}
		return this.execute(params);
	}

	public AsyncTask<Params, Progress, Result> NetworkDownloadExecute(Params... params) {
		if(TheApp.isHoneycombOrLater_11()) {	
			
			if(NETWORK_DOWNLOAD_EXECUTOR0.mTasks.size() > NETWORK_DOWNLOAD_EXECUTOR1.mTasks.size()) {
				return this.executeOnExecutor(NETWORK_DOWNLOAD_EXECUTOR1, params);//HONEYCOMB			
			}
			return this.executeOnExecutor(NETWORK_DOWNLOAD_EXECUTOR0, params);//HONEYCOMB
		}
		return this.execute(params);
	}
	public AsyncTask<Params, Progress, Result> BackgroundLongExecute(Params... params){
		if(TheApp.isHoneycombOrLater_11()) {			
			return this.executeOnExecutor(BACKGROUND_LONG_EXECUTOR, params);//HONEYCOMB
		}
		return this.execute(params);
	}
	public AsyncTask<Params, Progress, Result> BackgroundQuickExecute(Params... params) {
		if(TheApp.isHoneycombOrLater_11()) {			
			return this.executeOnExecutor(BACKGROUND_QUICK_EXECUTOR, params);//HONEYCOMB
		}
		return this.execute(params);
	}
	
	protected static class TocoboxExecutor implements Executor {
		/**
		 * Package-visible so the launch methods can compare queue sizes between the two executors
		 * of a pair.
		 */
		final ArrayDeque<Runnable> mTasks;
		/**
		 * Null while idle; scheduleNext sets it to the next queued task, or back to null when the
		 * queue is empty.
		 */
		private Runnable mActive;
		private Integer mPriority = null;

		protected TocoboxExecutor() {
			mTasks = new ArrayDeque<Runnable>();
		}
		
		protected TocoboxExecutor(int priority) {
			mTasks = new ArrayDeque<Runnable>();
			mPriority = priority;
		}

		public synchronized void execute(final Runnable command) {
			mTasks.offer( new Runnable() {
				// wraps the command so the next queued task starts when it finishes
				public void run() {
					if(mPriority != null) {
						android.os.Process.setThreadPriority(mPriority);
					}
					// The finally starts the next task even when a command throws, so one failure
					// does not stall the queue.
					try { command.run(); }
					finally { scheduleNext(); }
				}
			});

			if( mActive == null ) // if nothing is active immediately start this
				scheduleNext();	}

		protected synchronized void scheduleNext() {
			if( (mActive = mTasks.poll()) != null )
				AsyncEbrTask.THREAD_POOL_EXECUTOR.execute( mActive ); } }
}

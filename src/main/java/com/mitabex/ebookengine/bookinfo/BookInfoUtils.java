/*
 * Helpers that fill in state on lists of BookInfo and build such lists from Litres catalogue
 * answers. parseBooks turns each fb2-book entry that has a hub_id into a BookInfo, working out its
 * size, rating and trial URL. It then passes the new list to CheckBuyed, which sets purchase
 * status from one Litres query, and to UpdateByExistsFiles, which sets download state from files
 * already on disk. The isExists methods are the file checks used by UpdateByExistsFiles.
 */
package com.mitabex.ebookengine.bookinfo;

import android.util.SparseArray;

import com.mitabex.ebookengine.litres.LitresAnswer;
import com.mitabex.ebookengine.litres.LitresQuery;
import com.mitabex.ebookengine.utils.DirectoryCoordinator;
import com.mitabex.ebookengine.utils.Log_debug;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class BookInfoUtils {
	public static final int LOADMORE_BOOKS_COUNT = 20;
	public static final int MAX_BOOKS_FOR_SAVE = 100;
	private static final String LOG_TAG = "BookInfoUtils";

	/**
	 * Check the litres status of list of books
	 * @param newBooks - books for checking
	 * @return - list of books that be change status
	 */
	public static ArrayList<BookInfo> CheckBuyed(ArrayList<BookInfo> newBooks) {
		Log_debug.d(LOG_TAG, "CheckBuyed begin");
			
		final ArrayList<String> bookArts = new ArrayList<String>();
		final SparseArray<BookInfo> map = new SparseArray<BookInfo>();
		ArrayList<BookInfo> list = new ArrayList<BookInfo>();
		
		for (int i=0; i<newBooks.size(); i++) {
			BookInfo bi = newBooks.get(i);
			if (!bi.getBookArt().equals("0")) {
				map.put(bi.getBookArt().hashCode(), bi);
				bookArts.add(bi.getBookArt());
				Log_debug.d(LOG_TAG, "bookArts="+bi.getBookArt());
			}
		}
		
		LitresQuery requestData = null;
		requestData = new LitresQuery(null).getMyBookInfo(bookArts.toArray(new String[]{}));
		LitresAnswer answer = requestData.doConnection();
		
		if (answer.isError()) {
			Log_debug.w(LOG_TAG, "CheckBuyed Litres ERROR: " + answer.getErrorMessage());
		} else {
			Log_debug.d(LOG_TAG, "newBooks.size()="+newBooks.size());
			final List<LitresAnswer.Entity> books = answer.tag("catalit-fb2-books").tags("fb2-book");
			for (int i=0; i<books.size(); i++) {
				final LitresAnswer.Entity e = books.get(i);
				// The answer's hub_id is hashed the same way as the request arts so that it
				// matches the map key.
				int key = e.getAttr("hub_id").hashCode();
				BookInfo bi = map.get(key);
				if (bi!=null) {
					if (bi.isBuyed()==BookInfo.BuyAt.IAB)
						continue;
					bi.setBuyed(BookInfo.BuyAt.LITRES);
					list.add(bi);
					map.remove(key);
				}
				
			}
			for (int i=0; i<map.size(); i++) {
				final BookInfo bi = map.valueAt(i);
				
				if (bi.isBuyed() != BookInfo.BuyAt.IAB) {
					bi.setBuyed(BookInfo.BuyAt.NONE);
					list.add(bi);
				}
			}
		}
		Log_debug.d(LOG_TAG, "CheckBuyed end");
		return list;
	}
	

	/**
	 * Looks for the exact file name in the book's local parent directory and returns its absolute
	 * path, or null when no such file exists.
	 */
	public static String isExists(BookInfo bi, String fn) {
		final String dir = bi.generateLocalParentDir(false);
		
		Log_debug.d(LOG_TAG+" UpdateByExistsFiles", "fn="+fn);
		
		File f = new File(dir, fn);
		if (f.exists()) {
			Log_debug.d(LOG_TAG+" UpdateByExistsFiles", "EXISTS ("+f.getAbsolutePath()+")");
			return f.getAbsolutePath();
		}
		else {
			Log_debug.d(LOG_TAG+" UpdateByExistsFiles", "NOT EXISTS dir ("+f.getAbsolutePath()+")");
			return null;
		}
	}
	
	/**
	 * Same as isExists, but looks in the AUDIODEMO directory derived from the book name.
	 */
	public static String isExistsDemo(BookInfo bi, String fn) {
		final String dir = DirectoryCoordinator.getDir(BookInfo.BookInfoType.AUDIODEMO, bi.getBookName(), false);
		
		Log_debug.d(LOG_TAG+" isExistsDemo", "fn="+fn);
		
		File f = new File(dir, fn);
		if (f.exists()) {
			Log_debug.d(LOG_TAG+" isExistsDemo", "EXISTS ("+f.getAbsolutePath()+")");
			return f.getAbsolutePath();
		}
		else {
			Log_debug.d(LOG_TAG+" isExistsDemo", "NOT EXISTS dir ("+f.getAbsolutePath()+")");
			return null;
		}
	}
	
		///для проверки на наличие файла так как неизвестно какое расширение выбралось
	public static String isExistsAnyType(BookInfo bi, final String fn) {
		final String dir = bi.generateLocalParentDir(false);
		File df = new File(dir);
		// Matches on prefix only, so a file named with fn plus any extension counts. listFiles
		// returns null when the directory is missing, and it guarantees no order, so with several
		// matches any one may be returned.
		final File[] fl = df.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.startsWith(fn);
			}
		});
		
		if (fl!=null && fl.length>0) {
			Log_debug.d(LOG_TAG+" isExistsAnyType", "EXISTS ("+df.getAbsolutePath()+"/"+fn+")");
			return fl[0].getAbsolutePath();
		}
		else {
			Log_debug.d("isExistsAnyType", "NOT EXISTS dir ("+df+"/"+fn+")");
			return null;
		}
	}
	
	/**
	 * Check local directories for books that are downloaded.
	 * @param newBooks - books for check
	 */
	public static void UpdateByExistsFiles(ArrayList<BookInfo> newBooks) {
		String fn;
		long l = System.currentTimeMillis();
		Log_debug.d(LOG_TAG, "UpdateByExistsFiles begin");

		for (int i=0; i<newBooks.size(); i++) {
			final BookInfo bi = newBooks.get(i);
			if (bi.isDownloaded() && bi.getLocalFilename()!=null)
				continue;
			if (bi.isAudio()) {
				fn = bi.generateLocalFilename();
				String fullPath = isExists(bi, fn);
				if (fullPath != null) {
					bi.setDownloaded(true);
					bi.setLocalFilename(fullPath);
					continue;
				} else {
					fn = bi.generateOldLocalFileName();
					fullPath = isExists(bi, fn);
					if (fullPath != null) {
						bi.setDownloaded(true);
						bi.setLocalFilename(fullPath);
						continue;
					}
				}
			} else {
				fn = bi.generateLocalFilename();
				Log_debug.e(LOG_TAG, "fn="+fn);
				String fullPath = isExistsAnyType(bi, fn);
				if (fullPath != null) {
					bi.setDownloaded(true);
					bi.setLocalFilename(fullPath);
					continue;
				} else {
					fn = bi.generateOldLocalFileName();
					fullPath = isExistsAnyType(bi, fn);
					if (fullPath != null) {
						bi.setDownloaded(true);
						bi.setLocalFilename(fullPath);
						continue;
					}
				}
			}
		}
		
		Log_debug.d(LOG_TAG, "UpdateByExistsFiles end time="+(System.currentTimeMillis()-l));
	}
	
	
	/**
	 * Parse the answer from litres  and create the new ArrayList<BookInfo>
	 * @param endid - id, after which need continue the data parsing 
	 * @param answer - answer from litres
	 * @return filled ArrayList<BookInfo>
	 */
	public static ArrayList<BookInfo> parseBooks(int endid, LitresAnswer answer) {
		Log_debug.d(LOG_TAG, "parseBooks begin");
		
		int newid = 0;
		
		ArrayList<BookInfo> tmpbooks = new ArrayList<BookInfo>();
		
		final List<LitresAnswer.Entity> books = answer.tag("catalit-fb2-books").tags("fb2-book");
		
		for (final LitresAnswer.Entity e : books) {
			String annotation = "";
			// Each annotation paragraph is wrapped in its own p element, joined in order.
			for (LitresAnswer.Entity e2 : e.tag("text_description").tag("hidden").tag("title-info").tag("annotation").tags("p")) {
				annotation += "<p>"+e2.getText()+"</p>";
			}
			
			String authors = "";
			for (LitresAnswer.Entity e2 : e.tag("text_description").tag("hidden").tag("title-info").tags("author")) {
				if (authors.length()!=0)
					authors += ", ";
				// Each author is written as first, middle and last name separated by spaces, and
				// authors are separated by ", ".
				authors += e2.tag("first-name").getText()+" "+e2.tag("middle-name").getText()+" "+e2.tag("last-name").getText();
			}
			
			int bookSize = 0;
			
			// An entry with no direct file elements, only groups, is treated as audio.
			boolean isAudio = e.tag("files").tags("file").size()==0;
			
			///Для аудио книг нас интересует только песня состоящая из группы файлов
			if (isAudio) {
				final List<LitresAnswer.Entity> grps = e.tag("files").tags("group");
				
				final String myGroupId = BookInfoProgresser.getAudioBookGroupId(grps);
				Log_debug.e("BookInfoUtils", "myGroupId="+myGroupId);
				
				// Only the group whose id matches getAudioBookGroupId, compared without case, is
				// counted. Its file sizes are summed, so sizes 100 and 250 give 350. Sizes that
				// fail to parse are skipped.
				for (LitresAnswer.Entity g : grps) {
					String gid = g.getAttr("group_id");
					Log_debug.e("BookInfoUtils", "group_id="+gid);
					
					if (gid.equalsIgnoreCase(myGroupId)) {
						final List<LitresAnswer.Entity> files = g.tags("file");
						Log_debug.e("BookInfoUtils", "audioFileCount="+files.size());
						
						for (LitresAnswer.Entity f : files) {
							try {
								bookSize += Integer.parseInt(f.getAttr("size"));
								Log_debug.e("BookInfoUtils", "size="+f.getAttr("size"));
							} catch (NumberFormatException e1) {
								e1.printStackTrace();
							}
						}
						break;
					}
				}
				Log_debug.e("BookInfoUtils", "audioBookSize="+bookSize);
			} else {
				////To parse FB2 book size
				String str =  null;
				
				final List<LitresAnswer.Entity> files = e.tag("files").tags("file");
				
				Log_debug.d(LOG_TAG, "fs.size()="+files.size());
				
				for (LitresAnswer.Entity f : files) {
					Log_debug.d(LOG_TAG, "type="+f.getAttr("type"));
					// The size comes from the first fb2.zip file. When there is none, the zip_size
					// attribute is used instead. If neither parses, the size stays 0.
					if (f.getAttr("type").equalsIgnoreCase("fb2.zip")) {
						str = f.getAttr("size");

						Log_debug.d(LOG_TAG, "sizeStr="+str);
						break;
					}
				}
				if (str==null) {
					str = e.getAttr("zip_size");
					
					if (str!=null && str.length()>0)
						try {
							bookSize = Integer.parseInt(str);
						} catch (NumberFormatException e1) {
							e1.printStackTrace();
						}
				} else {
					try {
						bookSize = Integer.parseInt(str);
					} catch (NumberFormatException e1) {
						e1.printStackTrace();
					}
				}
				
				Log_debug.e("BookInfoUtils", "Fb2BookSize="+bookSize);
			}
			String cStr = e.getAttr("copyright");
			
			boolean priced = !cStr.equalsIgnoreCase("Public Domain");
			
			String priceStr = e.getAttr("price");
			
			// A rating of -1 means the attribute was empty or did not parse.
			int rating = -1;
			
			try {
				priceStr = e.getAttr("rating");
				if (priceStr.length()!=0)
					rating = Integer.parseInt(priceStr);
			} catch (NumberFormatException e1) {
				e1.printStackTrace();
			}
			
			String hub_id = e.getAttr("hub_id");
			
			if (hub_id!=null && hub_id.length()!=0) {
				String trialURL = "";
				
				if (e.getAttr("has_trial").equals("1")) {
					if (isAudio) {
						final List<LitresAnswer.Entity> grps = e.tag("files").tags("group");
						for (LitresAnswer.Entity grp : grps) {
							// For audio, the trial link uses the first file of group "1".
							if (grp.getAttr("group_id").equals("1")) {
								final LitresAnswer.Entity file = grp.tag("file");
								trialURL = "http://robot.litres.ru/pages/download_prew/?file="+file.getAttr("id");
								break;
							}
						}
					} else {
						// trial path is built from the id zero-padded to 8 digits
						String id = hub_id;
						while (id.length()<8)
							id = "0"+id;
						// For example, hub_id "12345" pads to "00012345" and gives the path
						// 00/01/23/00012345.fb2.zip.
						trialURL = "http://robot.litres.ru/static/trials/"+id.substring(0, 2)+"/"+id.substring(2, 4)+"/"+id.substring(4, 6)+"/"+id+".fb2.zip";
					}
				}
			
				tmpbooks.add(new BookInfo(
						""+endid+newid, endid+newid, hub_id,
						"", 
                   		e.tag("text_description").tag("hidden").tag("title-info").tag("book-title").getText(), 
                   		authors, 
                   		annotation, 
                   		bookSize, 
                   		priced, 
							BookInfo.BuyAt.NONE.name(), 
                   		e.getAttr("short_url"), 
                   		trialURL, 
                   		e.getAttr("cover"), 
                   		e.getAttr("cover_preview"), 
                   		isAudio,
                   		e.getAttr("base_price"),
                   		e.getAttr("price"),
                   		null,
                   		rating,
                   		LitresQuery.LitresBuyType.Notcontent,
                   		null,
                   		false,
                   		e.getAttr("hidden_in_android_tablets").equals("1"),
                   		null,
                   		null,
						BookInfo.BookInfoType.TOP10X10));
			
				newid++;
			}
			
		}
		
		//Check what litres buyed
		BookInfoUtils.CheckBuyed(tmpbooks);
		
		//Mark books whose files are already present locally
		BookInfoUtils.UpdateByExistsFiles(tmpbooks);
		
		Log_debug.d(LOG_TAG, "parseBooks end");

		return tmpbooks;
	}

}

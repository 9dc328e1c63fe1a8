/*
 * Holds one reading-history entry or bookmark: an id, a file path, a display name, current and
 * overall positions, and an optional array of nested bookmark items. It converts two ways: to and
 * from an ItemData string map (asMap and the map constructor), and to and from a Base64 string of
 * Java-serialized objects (flatten and unflatten). store and load put that Base64 string in a text
 * file and read it back. renameBookmark passes a rename to the audio player, native renderer or
 * graph book depending on the file's entity type, then renames the item itself.
 */
package com.mitabex.ebookengine;

import android.util.Base64;

import com.mitabex.ebookengine.audio.AudioPlayer;
import com.mitabex.ebookengine.ebrentity.EntityMan;
import com.mitabex.ebookengine.file.DiskFile;
import com.mitabex.ebookengine.file.FileFactory;
import com.mitabex.ebookengine.graphbook.GraphBook;
import com.mitabex.ebookengine.nativeiface.NativeRenderer;
import com.mitabex.ebookengine.ui.itemview2.ItemData;
import com.mitabex.ebookengine.utils.Assertion;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HistoryItem implements Serializable {
	private static final long serialVersionUID = 1L;

	//keys used in the item map
	public static final String HISTORY_ITEM_FILENAME = "filename";
	public static final String HISTORY_ITEM_CURRENT_POS = "current_pos";
	public static final String HISTORY_ITEM_OVERALL_POS = "overall_pos";
	public static final String HISTORY_ITEM_ID = "id";
	public static final String HISTORY_ITEM_NAME_ATTRIBUTE = "name";
	public static final String HISTORY_ITEM_BOOKMARK = "bookmark";


	/**
	 * Starts at -1, but the map constructor sets 0 when the map has no id key, so the two
	 * construction paths differ here.
	 */
	private long m_id = -1;
	private String m_filename;
	private String m_name;
	private int m_currentPos = 0;
	private int m_overallPos = 1;
	/**
	 * Null means no bookmarks: asMap then omits the bookmark key, and addBookmark starts a new
	 * one-element array.
	 */
	private HistoryItem[] m_bookmarks = null;
	private boolean m_startFromBookmarks = false;


	//empty constructor
	public HistoryItem() {
	}

	//build an item from the entity info of the given file
	public HistoryItem(String filename) {
		// The entity info must be an ItemData, because this call resolves to the map constructor
		// and not back to this one.
		this(EntityMan.getEntityInfo(FileFactory.create(filename)));
	}

	//build an item from its map representation (see asMap)
	public HistoryItem(ItemData map) {
		// Long.parseLong throws NumberFormatException if the stored id is not numeric; the integer
		// positions below behave the same way.
		m_id                 = map.containsKey(HISTORY_ITEM_ID) ?                 Long.parseLong(map.get(HistoryItem.HISTORY_ITEM_ID)) : 0;
		m_name               = map.get(HISTORY_ITEM_NAME_ATTRIBUTE);

		if (map.containsKey(HISTORY_ITEM_FILENAME)) {
			// The filename is expanded through its alias to an absolute path. asMap writes it back
			// as the antialias, so a map round trip keeps the stored form.
			m_filename       = FileFactory.create(map.get(HISTORY_ITEM_FILENAME)).getAlias().getAbsolutePath(); //always save the expanded
		}
		if (map.containsKey(HISTORY_ITEM_CURRENT_POS)) {
			m_currentPos     = Integer.parseInt(map.get(HISTORY_ITEM_CURRENT_POS));
		}
		if (map.containsKey(HISTORY_ITEM_OVERALL_POS)) {
			m_overallPos     = Integer.parseInt(map.get(HISTORY_ITEM_OVERALL_POS));
		}
		if (map.containsKey(HISTORY_ITEM_BOOKMARK)) {
			// The value is a flatten string holding the whole bookmark array, so nested items come
			// back as new objects.
			m_bookmarks      = unflatten(map.get(HISTORY_ITEM_BOOKMARK));
		}
	}

	//map representation of the item, bookmarks included when present
	public ItemData asMap() {
		ItemData map = new ItemData();
		map.put(HISTORY_ITEM_ID,                 String.valueOf(m_id));
		// This reverses the alias expansion in the map constructor.
		map.put(HISTORY_ITEM_FILENAME,           DiskFile.getAntialias(this.m_filename));  //the filename is stored as its antialias
		map.put(HISTORY_ITEM_NAME_ATTRIBUTE,     m_name);
		map.put(HISTORY_ITEM_CURRENT_POS,        String.valueOf(m_currentPos));
		map.put(HISTORY_ITEM_OVERALL_POS,        String.valueOf(m_overallPos));
		if (m_bookmarks != null) {
			map.put(HISTORY_ITEM_BOOKMARK,       flatten(m_bookmarks));
		}

		return map;
	}

	public HistoryItem copy() {
		// The copy is made by a map round trip, so m_startFromBookmarks is not carried over and
		// falls back to false. Bookmarks are deserialized again rather than shared with the
		// original.
		HistoryItem copy = new HistoryItem(this.asMap());
		Assertion.check(this.equals(copy), "Copy must be equal to original");
		return copy;
	}

	//compares filename and positions only
	@Override
	public boolean equals(Object aThat) {
		boolean res = false;
		if (aThat instanceof HistoryItem) {
			HistoryItem hu = (HistoryItem)aThat;
			// Only filename and the two positions count; id, name and bookmarks are ignored. A
			// null m_filename on this side throws NullPointerException.
			res = m_filename.equals(hu.m_filename) &&
                  m_currentPos == hu.m_currentPos &&
                  m_overallPos == hu.m_overallPos;
		}
		return res;
	}

	public void setId(long value) {
		m_id = value;
	}

	public long getId() {
		return m_id;
	}

	public String getFilename() {
		return m_filename;
	}
	public void   setFilename(String value) {
		m_filename = value;
	}

	public String getName() {
		return m_name;
	}
	public void   setName(String value) {
		m_name = value;
	}

	public int  getCurrentPos() {
		return m_currentPos;
	}

	public void setCurrentPos(int value) {
		m_currentPos = value;
	}

	public int getOverallPos() {
		return m_overallPos;
	}

	public boolean getStartFromBookmarks() {
		return m_startFromBookmarks;
	}

	public void setStartFromBookmarks(boolean value) {
		m_startFromBookmarks = value;
	}

	public void setOverallPos(int value) {
		m_overallPos = value;
	}

	public HistoryItem[] getBookmarks() {
		return m_bookmarks;
	}

	public void setBookmarks(HistoryItem[] values) {
		m_bookmarks = values;
	}

	public void addBookmark(HistoryItem item) {
		// The array grows by exactly one and the item is appended; for example, two bookmarks
		// become a length-3 array with the new item at index 2.
		int numNewItems = m_bookmarks != null ? m_bookmarks.length + 1 : 1;
		HistoryItem[] newItems = new HistoryItem[numNewItems];
		if (m_bookmarks != null) {
			System.arraycopy(m_bookmarks, 0, newItems, 0, m_bookmarks.length);
		}
		newItems[newItems.length - 1] = item;		
		m_bookmarks = newItems;
	}

	public void deleteBookmark(HistoryItem item) {
		if (m_bookmarks != null) {
			List<HistoryItem> list = new ArrayList<HistoryItem>(Arrays.asList(m_bookmarks));
			// List.remove uses equals, so it removes the first bookmark with the same filename and
			// positions, even if it is a different object.
			list.remove(item);
			setBookmarks(list.toArray(new HistoryItem[list.size()]));
		}
	}

	//store the history item as a string

	public String flatten() {
		// Wraps this item in a one-element array so the single-item format matches bookmark lists;
		// load then takes element 0.
		return HistoryItem.flatten(new HistoryItem[] { this } );
	}

	public static final String FLAT_ARRAY_SEPARATOR = "|";

	public static String flatten(HistoryItem[] items){
		if (items == null) {
			return null;
		}
		// Một đối tượng ByteArrayOutputStream để lưu trữ kết quả tuần tự hóa
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		//Một ObjectOutputStream sử dụng byteArrayOutputStream làm đích để viết đối tượng
		ObjectOutputStream objectOutputStream = null;
		try {
			objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);

			// The stream layout is an int count followed by that many HistoryItem objects.
			// unflatten reads in the same order. Each item's bookmarks are serialized with it as
			// an ordinary field.
			objectOutputStream.writeInt(items.length);
			//ghi ra tuần tự từng thành phần của mảng vào objectOutputStream
			for (int i = 0; i < items.length; i++) {
				objectOutputStream.writeObject(items[i]);
			}
			objectOutputStream.flush(); //đảm bảo rằng tất cả dữ liệu đã được viết
		}catch (IOException e) {
		}finally{
			try{
				if(objectOutputStream != null){
					objectOutputStream.close();
				}
			}catch(IOException e){
			}
		}
		//trả về một đối tượng String đại diện cho byteArrayOutputStream dưới dạng chuỗi Base64
		return Base64.encodeToString(byteArrayOutputStream.toByteArray(),Base64.DEFAULT);
	}

	public void store(File filename) {
		BufferedWriter bufferedWriter = null;
		try {
			//make sure the parent folder exists
			filename.getParentFile().mkdirs();

			// FileWriter replaces any existing content, so the file holds only this item's string.
			bufferedWriter = new BufferedWriter(new FileWriter(filename));
			bufferedWriter.write(flatten());
		} catch (IOException ex) {

		} finally {
			//Close the BufferedWriter
			try {
				if (bufferedWriter != null) {
					bufferedWriter.close();
				}
			} catch (IOException ex) {

			}
		}
	}

	//get the history item stored in the specified filename
	public static HistoryItem load(File filename) {
		HistoryItem res = null;
		StringBuilder text = new StringBuilder();
		BufferedReader br = null;
		
		String line;
		try {
			br = new BufferedReader(new FileReader(filename));

			// readLine strips line terminators, so the lines of the stored Base64 text are joined
			// with no separators before decoding.
			while ((line = br.readLine()) != null) {
				text.append(line);
			}
		}
		catch (IOException e) {
		}finally{
			try{
				if (br != null) br.close();
			}catch(IOException e){
			}
		}
		HistoryItem[] items = unflatten(text.toString());
		
		// If the file can't be read, text stays empty, unflatten finds no stream header and
		// returns null, and load then returns null.
		return items != null ? items[0] : res;
	}

	public static HistoryItem[] unflatten(String input){
		if (input == null) {
			return null;
		}

		HistoryItem[] res = null;
		//decode thành dạng mảng byte
		byte[] bytes = Base64.decode(input, Base64.DEFAULT);
		//sử dụng byteArrInput làm nguồn dữ liệu đầu vào cho quá trình giải tuần tự hóa
		ByteArrayInputStream byteArrInput = new ByteArrayInputStream(bytes);
		ObjectInputStream object = null;
		try {
			// The filtering stream only lets HistoryItem and HistoryItem[] be resolved. The array
			// type is needed for the m_bookmarks field. Any other class name throws
			// InvalidClassException, which the IOException handler below catches.
			object = new ObjectInputStream(byteArrInput) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					String name = desc.getName();
					if (!name.equals(HistoryItem.class.getName()) && !name.equals(HistoryItem[].class.getName())) {
						throw new InvalidClassException(name, "Unexpected class in history data");
					}
					return super.resolveClass(desc);
				}
			};
			// The count is read first, matching the int that flatten writes before the objects.
			int length = object.readInt();
			res = new HistoryItem[length];
			for (int i = 0; i < length; i++){
				res[i] = (HistoryItem) object.readObject();
			}
		} catch (StreamCorruptedException e) {
		} catch (IOException e) {
		}catch (ClassNotFoundException e) {
		}finally{
			try{
				if (object != null) object.close();
			}catch (IOException e){

			}
		}
		return res;
		
	}

	public void renameBookmark(String in_newName) {
		// Types other than AUDIO, EBOOK and GBOOK get no external rename; only the local name
		// changes at the end.
		EntityMan.EntityType type = EntityMan.getEntityType(this.getFilename());
		if (type == EntityMan.EntityType.AUDIO) {
			// The name is copied into a final local so the anonymous listener can capture it.
			final String newName = in_newName;
			// The audio rename runs when the player is ready, so setName below may take effect
			// before the player's rename does.
			TheApp.RM().getAudioPlayerInstance(new AudioPlayer.OnPlayerReadyListener() {
				@Override
				public void OnPlayerReady(AudioPlayer player) {
					player.renameBookmark(HistoryItem.this, newName);
				}
			});
		} else if (type == EntityMan.EntityType.EBOOK) {
			NativeRenderer.renameBookmark(this, in_newName);
		} else if (type == EntityMan.EntityType.GBOOK) {
			GraphBook.renameBookmark(this, in_newName);
		}
		this.setName(in_newName);
	}

	/**
	 * Matches on the bookmark's current position only and stops at the first hit; a null bookmark
	 * array gives false.
	 */
	public boolean hasBookmarkAt(int pos) {
		boolean result = false;
		if (m_bookmarks != null) {
			for (HistoryItem bookmark : m_bookmarks) {
				if (bookmark.getCurrentPos() == pos) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

}

/*
 * Presents the images of a folder, a ZIP or RAR archive, or a CBZ/CBR comic as one indexed album
 * sorted by name. load parses the path to pick an ImageContainer implementation. The private
 * constructor fills that container with update() and sorts it, and the entry named by the path
 * becomes the current index. Containers list only entries with an image extension and decode
 * bitmaps on demand by index. Each change of current index posts an UpdateStatusProgressEvent on
 * the bus with the entry name, index and count, and close() releases the underlying archive.
 */
package com.mitabex.ebookengine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mitabex.ebookengine.eventbus.BusProvider;
import com.mitabex.ebookengine.eventbus.UpdateStatusProgressEvent;
import com.mitabex.ebookengine.utils.MiscDraw;
import com.github.junrar.Archive;
import com.github.junrar.exception.RarException;
import com.github.junrar.rarfile.FileHeader;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FilenameUtils;

public class ImageAlbum{
	/**
	 * Names are lowercased before matching, so "PAGE.JPG" counts as an image.
	 */
	private static final String[]				s_imageExt={".png", ".jpg", ".jpeg", "png", "jpg", "jpeg"};
	/**
	 * Filled from s_imageExt in the static block, so isKnown accepts exactly the image extensions.
	 */
	private static final String[]				s_knownExt;
	static{
		s_knownExt=new String[s_imageExt.length];
		System.arraycopy(s_imageExt, 0, s_knownExt, 0, s_imageExt.length);
	}
	
	/**
	 * Passed to every getImageAt call; only PlainFolder uses these sizes when decoding.
	 */
	private final int m_width;
	private final int m_height;

	public static boolean isKnown(final String name) {
		return checkExt(name, s_knownExt);
	}

	private static boolean isImage(final String name) {
		return checkExt(name, s_imageExt);
	}
	
	private static boolean checkExt(final String name, final String[] exts) {
		return FilenameUtils.isExtension(name.toLowerCase(), exts);
	}
	
	private ImageContainer 					  m_imageCont;
	/**
	 * Position in the container's sorted list; it becomes -1 for an empty container, because
	 * setCurrentIndex maps -1 to count-1.
	 */
	private int								  m_curIndex=0;
		
	/**
	 * Each '/' after the first character ends a candidate prefix, and the first prefix ending in
	 * .zip or .rar (any case) is opened with the rest of the path as the entry to select. For
	 * example, "/sdcard/b/a.zip/img/01.jpg" tries "/sdcard" and "/sdcard/b", then opens
	 * "/sdcard/b/a.zip" with entry "img/01.jpg".
	 */
	public static ImageAlbum load(String file, final int width, final int height) {
		String archiveName=file;
		ImageContainer ic=null;
		try {
			int sep=0;
			while((sep=file.indexOf('/', sep+1))>=0){
				String arc=file.substring(0, sep);
				archiveName=file.substring(sep+1, file.length());
				final String arcLow=arc.toLowerCase();
				if(arcLow.endsWith(".zip")){
					ic=new ZipArchive(arc, archiveName);
					break;
				}
				else if(arcLow.endsWith(".rar")){
					ic=new RarArchive(arc, archiveName);
					break;
				}
			}
			// With no archive prefix, a .cbz or .cbr file is opened whole. Any other path must be
			// an existing file, whose folder becomes the album and whose name is selected.
			if(ic==null){
				archiveName=file;
				String lowFile = file.toLowerCase();
				// This is not a zip archive. Probably comics.
				if (lowFile.endsWith(".cbz")) { 
					ic = new CbzComics(file);
				} else if (lowFile.endsWith(".cbr")) {
					ic = new CbrComics(file);
				} else {
					// File located on storage.
					ic = new PlainFolder(file);
				}
			}
		} catch (IOException e) {
			// An IOException from any constructor, such as a missing entry or file, leaves ic
			// null, so the album falls back to an empty container.
			archiveName=file;
		}
		if(ic==null)
			ic=new EmptyImageContainer();
		
		// Update container and set sort mode.
		final ImageAlbum album=new ImageAlbum(ic, width, height);
		// A name that is not found resolves to 0 in archives. In folders it resolves to -1, which
		// setCurrentIndex turns into the last image.
		album.setCurrentIndex(album.getImageIndex(archiveName));
		return album;
	}
	
	/**
	 * update() must run before sort(), because sorting acts on the list that update() fills; the
	 * album always starts sorted by name, ascending.
	 */
	private ImageAlbum(final ImageContainer imageCont, final int width, final int height){
		m_imageCont=imageCont;
		m_imageCont.update();
		m_imageCont.sort(ImageContainer.SortMode.NAME, false);
		m_width=width;
		m_height=height;
	}
	
	/**
	 * Wraps by one step only. With 10 images, -1 becomes 9 and 10 becomes 0, but 15 also becomes
	 * 0. With no images, -1 stays -1.
	 */
	public void setCurrentIndex(int idx) {
		int cnt=getImageCount();
		if(idx<0)
			idx=cnt-1;
		else if(idx>=cnt)
			idx=0;
		m_curIndex=idx;
		updateStatusPanel();
	}

	public int getImageCount() {
		return m_imageCont.getImageCount();
	}
	public int getCurrentIndex() {
		return m_curIndex;
	}
	public Bitmap getCurrentImage() {
		return getImage(getCurrentIndex());
	}
	/**
	 * Never returns null: a failed decode gives a 1x1 fully transparent bitmap. The index must lie
	 * in 0..count-1, since the containers index their lists directly.
	 */
	public Bitmap getImage(final int index) {
		final Bitmap ret=m_imageCont.getImageAt(index, m_width, m_height);
		if(ret!=null)
			return ret;
		return Bitmap.createBitmap(new int[]{0}, 1, 1, Bitmap.Config.ARGB_8888);
	}

	public int getImageIndex(final String name) {
		return m_imageCont.getImageIndex(name);
	}

	public void update() {
		m_imageCont.update();
	}
	
	public void close(){
		m_imageCont.close();
	}
	
	/**
	 * The range check sends an empty name when the album is empty and the index is -1.
	 */
	public void updateStatusPanel(){
            HistoryItem historyItem = new HistoryItem();
            historyItem.setFilename(m_curIndex>=0 && m_curIndex<m_imageCont.getImageCount() ? m_imageCont.getImageNameAt(m_curIndex) : "");
            historyItem.setCurrentPos(m_curIndex);
            historyItem.setOverallPos(m_imageCont.getImageCount());
            BusProvider.post(new UpdateStatusProgressEvent(historyItem));
	}
	
	/**
	 * Each implementation keeps its own list of matching entries, which stays empty until update()
	 * runs.
	 */
	private interface ImageContainer{
		int			getImageCount();
		Bitmap		getImageAt(final int index, final int width, final int height);
		String		getImageNameAt(final int index);
		EnumSet<SortMode>	getSortCapabilities();
		void		sort(SortMode sm, boolean reverse);
		int			getImageIndex(String name);
		void		update();
		void		close();

		enum SortMode{
			UNSORTED,
			NAME,
			EXT,
			DATE,
			SIZE
		}
	}
	
	/**
	 * Used when load could open nothing: it reports zero images and index -1, and ignores sort,
	 * update and close.
	 */
	private static class EmptyImageContainer implements ImageContainer{
		@Override
		public int getImageCount() {
			return 0;
		}

		@Override
		public Bitmap getImageAt(int name, int width, int height) {
			return null;
		}

		@Override
		public String getImageNameAt(int index) {
			return "";
		}

		@Override
		public EnumSet<SortMode> getSortCapabilities() {
			return EnumSet.of(SortMode.UNSORTED);
		}

		@Override
		public void sort(SortMode sm, boolean reverse) {
		}

		@Override
		public int getImageIndex(String fileName) {
			return -1;
		}

		@Override
		public void update() {
		}

		@Override
		public void close() {
		}
	}
	
	private static class ZipArchive implements ImageContainer{
		private ArrayList<ZipEntry>		m_images=new ArrayList<ZipEntry>();
		private final ZipFile			m_zip;
		
		/**
		 * Opens the whole archive without checking for an entry; CbzComics uses this form.
		 */
		ZipArchive(String f) throws IOException {
			m_zip=new ZipFile(f);
		}
		
		/**
		 * Fails when the requested entry is absent, and closes the zip first so its file handle is
		 * released.
		 */
		ZipArchive(final String f, final String e) throws IOException{
			this(f);
			if(m_zip.getEntry(e)==null){
				close();
				throw new IOException("File doesn't exist in archive.");
			}
		}
		
		@Override
		public int getImageCount() {
			return m_images.size();
		}

		/**
		 * Decodes the entry at full size, ignoring width and height; if the stream cannot be
		 * opened it returns null, which getImage replaces.
		 */
		@Override
		public Bitmap getImageAt(int name, int width, int height) {
			Bitmap bmp=null;
			InputStream is=null;
			try {
				is=m_zip.getInputStream(m_images.get(name));
			} catch (IOException e) {
			}
			if(is!=null){
				bmp=BitmapFactory.decodeStream(is);
				try {
					is.close();
				} catch (IOException e) {
				}
			}
			return bmp;
		}

		@Override
		public String getImageNameAt(int index) {
			return m_images.get(index).getName();
		}
		
		@Override
		public EnumSet<SortMode> getSortCapabilities() {
			return EnumSet.of(SortMode.UNSORTED, SortMode.NAME, SortMode.EXT, SortMode.DATE, SortMode.SIZE);
		}

		@Override
		public void sort(final SortMode sm, final boolean reverse) {
			Comparator<ZipEntry> o=new Comparator<ZipEntry>(){
				@Override
				public int compare(ZipEntry lhs, ZipEntry rhs) {
					int ret=0;
					switch(sm){
					case NAME:
						// Compares only the last path component, so entries from different
						// subfolders interleave by file name.
						ret=FilenameUtils.getName(lhs.getName()).compareTo(FilenameUtils.getName(rhs.getName()));
						break;
					case EXT:
						ret=FilenameUtils.getExtension(lhs.getName()).compareTo(FilenameUtils.getExtension(rhs.getName()));
						break;
					case DATE:
						// ZipEntry reports -1 for an unknown time or size; taking the signum keeps
						// a large long difference from overflowing an int.
						ret=Long.signum(lhs.getTime()-rhs.getTime());
						break;
					case SIZE:
						ret=Long.signum(lhs.getSize()-rhs.getSize());
						break;
					case UNSORTED:
					default:
						ret=0;
						break;
					}
					return reverse?-ret:ret;
				}
			};
			if(sm!=SortMode.UNSORTED)
				Collections.sort(m_images, o);
		}

		@Override
		public void update() {
			m_images.clear();
			// Keeps image entries at any depth of the archive, in the zip's own order until sort
			// runs.
			for(Enumeration<? extends ZipEntry> i=m_zip.entries();i.hasMoreElements();){
				ZipEntry e=i.nextElement();
				if(isImage(e.getName()))
					m_images.add(e);
			}
		}

		@Override
		public int getImageIndex(final String fileName) {
			// Matches the full entry path exactly; an unknown name gives 0, the first image.
			for(int i=0, cnt=m_images.size();i<cnt;++i)
				if(m_images.get(i).getName().compareTo(fileName)==0)
					return i;
			return 0;
		}

		@Override
		public void close() {
			try {
				m_zip.close();
			} catch (IOException e) {
			}
		}
	}
	
	private static class PlainFolder implements ImageContainer {
		private File[]		m_images=new File[0];
		private final File	m_dir;
		
		/**
		 * The path must exist. Its parent folder is scanned, so the album holds the given file and
		 * its sibling images.
		 */
		PlainFolder(final String f) throws IOException{
			final File file=new File(f);
			if(!file.exists())
				throw new IOException("File doesn't exist.");
			m_dir=file.getParentFile();
		}
		
		@Override
		public int getImageCount() {
			return m_images.length;
		}

		@Override
		public Bitmap getImageAt(int name, int width, int height) {
			return MiscDraw.decodeSampledBitmapFromFile(m_images[name].getAbsolutePath(), width, height);
		}

		@Override
		public String getImageNameAt(int index) {
			return m_images[index].getName();
		}
		
		@Override
		public EnumSet<SortMode> getSortCapabilities() {
			return EnumSet.of(SortMode.UNSORTED, SortMode.NAME, SortMode.EXT, SortMode.DATE, SortMode.SIZE);
		}
		
		@Override
		public void sort(final SortMode sm, final boolean reverse){
			Comparator<File> o=new Comparator<File>(){
				@Override
				public int compare(File lhs, File rhs) {
					int ret=0;
					switch(sm){
					case NAME:
						ret=lhs.getName().compareTo(rhs.getName());
						break;
					case EXT:
						ret=FilenameUtils.getExtension(lhs.getName()).compareTo(FilenameUtils.getExtension(rhs.getName()));
						break;
					case DATE:
						ret=Long.signum(lhs.lastModified()-rhs.lastModified());
						break;
					case SIZE:
						ret=Long.signum(lhs.length()-rhs.length());
						break;
					case UNSORTED:
					default:
						ret=0;
						break;
					}
					return reverse?-ret:ret;
				}
			};
			if(sm!=SortMode.UNSORTED)
				Arrays.sort(m_images, o);
		}

		@Override
		public void update() {
			
			// listFiles returns null when the folder cannot be listed; that case becomes an empty
			// array below.
			m_images=m_dir.listFiles(new FilenameFilter(){
				@Override
				public boolean accept(File dir, String filename) {
					return isImage(filename);
				}
			});
			if(m_images==null)
				m_images=new File[0];
		}

		@Override
		public int getImageIndex(final String fileName) {
			// Compares only the file-name part of the argument, so a full path also matches; an
			// unknown name gives -1.
			for(int i=0;i<m_images.length;++i)
				if(m_images[i].getName().compareTo(FilenameUtils.getName(fileName))==0)
					return i;
			return -1;
		}

		@Override
		public void close() {
		}
	}
	
	private static class RarArchive implements ImageContainer{
		
		private ArrayList<FileHeader>	m_images=new ArrayList<FileHeader>();
		private final Archive			m_rar;

		RarArchive(final String f) throws IOException {
			try {
				// junrar failures become IOException so that the single catch in load handles both
				// archive types.
				m_rar=new Archive(new File(f));
			} catch (RarException e) {
				throw new IOException(e.getMessage());
			}
		}
		
		RarArchive(final String f, final String e) throws IOException{
			this(f);
			boolean found=false;
			// Assigning inside the condition leaves found true when the loop breaks on a match.
			for(FileHeader fh:m_rar.getFileHeaders())
				if((found=getEntryName(fh).compareTo(e)==0))
					break;
			if(!found){
				close();
				throw new IOException("File doesn't exist in archive.");
			}
		}
		
		@Override
		public int getImageCount() {
			return m_images.size();
		}

		@Override
		public Bitmap getImageAt(int name, int width, int height) {
			Bitmap bmp=null;
			InputStream is=null;
			try {
				is=m_rar.getInputStream(m_images.get(name));
			} catch (RarException e) {
			} catch (IOException e) {
			}
			if(is!=null){
				bmp=BitmapFactory.decodeStream(is);
				try {
					is.close();
				} catch (IOException e) {
				}
			}
			return bmp;
		}

		@Override
		public String getImageNameAt(int index) {
			FileHeader fh=m_images.get(index);
			return fh.isUnicode()?fh.getFileNameW():fh.getFileNameString();
		}
		
		@Override
		public EnumSet<SortMode> getSortCapabilities() {
			return EnumSet.of(SortMode.UNSORTED, SortMode.NAME, SortMode.EXT, SortMode.DATE, SortMode.SIZE);
		}

		@Override
		public void sort(final SortMode sm, final boolean reverse) {
			Comparator<FileHeader> o=new Comparator<FileHeader>(){
				@Override
				public int compare(FileHeader lhs, FileHeader rhs) {
					int ret=0;
					switch(sm){
					case NAME:
						ret=FilenameUtils.getName(getEntryName(lhs)).compareTo(FilenameUtils.getName(getEntryName(rhs)));
						break;
					case EXT:
						ret=FilenameUtils.getExtension(getEntryName(lhs)).compareTo(FilenameUtils.getExtension(getEntryName(rhs)));
						break;
					case DATE:
						// Orders by the modification Date's own comparison.
						ret=lhs.getMTime().compareTo(rhs.getMTime());
						break;
					case SIZE:
						ret=Long.signum(lhs.getUnpSize()-rhs.getUnpSize());
						break;
					case UNSORTED:
					default:
						ret=0;
						break;
					}
					return reverse?-ret:ret;
				}
			};
			if(sm!=SortMode.UNSORTED)
				Collections.sort(m_images, o);
		}

		@Override
		public void update() {
			m_images.clear();
			for(FileHeader fh:m_rar.getFileHeaders())
				if(isImage(getEntryName(fh)))
					m_images.add(fh);
		}

		@Override
		public int getImageIndex(final String fileName) {
			for(int i=0, cnt=m_images.size();i<cnt;++i)
				if(getEntryName(m_images.get(i)).compareTo(fileName)==0)
					return i;
			// As in ZipArchive, an unknown name selects the first image.
			return 0;
		}

		@Override
		public void close() {
			try {
				m_rar.close();
			} catch (IOException e) {
			}
		}

		/**
		 * Unicode headers carry a wide name; other headers carry only the plain string.
		 */
		private String getEntryName(final FileHeader fh) {
			return fh.isUnicode()?fh.getFileNameW():fh.getFileNameString();
		}
	}

	/**
	 * Comic archive opened whole. Whatever mode is requested, sorting is by name, though the
	 * reverse flag is still honoured.
	 */
	private static class CbzComics extends ZipArchive {

		public CbzComics(String f) throws IOException {
			super(f);
		}

		@Override
		public EnumSet<SortMode> getSortCapabilities() {
			return EnumSet.of(SortMode.NAME);
		}

		@Override
		public void sort(SortMode sm, boolean reverse) {
			super.sort(SortMode.NAME, reverse);
		}
	}

	/**
	 * The RAR counterpart of CbzComics: sorting is always by name.
	 */
	private static class CbrComics extends RarArchive {

		public CbrComics(String f) throws IOException {
			super(f);
		}

		@Override
		public EnumSet<SortMode> getSortCapabilities() {
			return EnumSet.of(SortMode.NAME);
		}

		@Override
		public void sort(SortMode sm, boolean reverse) {
			super.sort(SortMode.NAME, reverse);
		}
	}
}

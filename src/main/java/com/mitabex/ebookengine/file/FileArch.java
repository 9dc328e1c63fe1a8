/*
 * Represents a path that may point into a zip, jar, epub or rar archive, and answers File-style
 * queries for it by delegating to a helper object for that archive. A path is split by
 * splitFarchname into the archive path and the path inside it. The Pair constructor records both
 * through prepareImpl, and getImpl builds a ZipArch or RarArch helper the first time it is needed.
 * With no archive name the object behaves as a plain DiskFile. Each helper opens its archive once
 * in its constructor to collect sizes, times and immediate children, then closes it;
 * getInputStream opens the archive again for each stream. An archive whose root holds exactly one
 * file entry is an alias for that entry, and epub archives are never reported as directories or
 * aliases.
 */
package com.mitabex.ebookengine.file;

import android.text.TextUtils;

import com.mitabex.ebookengine.TheApp;
import com.mitabex.ebookengine.utils.API8;
import com.mitabex.ebookengine.utils.Log_debug;
import com.mitabex.ebookengine.utils.MiscText;
import com.mitabex.ebookengine.utils.Pair;
import com.github.junrar.Archive;
import com.github.junrar.exception.RarException;
import com.github.junrar.rarfile.FileHeader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FilenameUtils;

public class FileArch extends DiskFile
{
   // ===========================================================
   // ============================================ Constants

   private static final long serialVersionUID = 1L;
   /**
    * Sorts zip, jar and rar files (type 1) before all other files (type 2); two files of the same
    * type compare as equal, so their relative order comes from the sort that uses this comparator.
    */
   public static final Comparator<File> ARCH_FILE_COMPARATOR = new ArchFileComparator();

   /** DEBUG variable */
   private static String LOG_TAG = "FileArch";

   /** Empty String[] */
   private static final String[] EMPTY_STRING_ARRAY = new String[]{};

   /** Map for empty entries */
   protected static final Map<String, DiskFile> EMPTY_ENTRY_MAP=new HashMap<String, DiskFile>();

   /** Zip file extensions */
   protected static final String[] ZIP_EXT = new String[]{ ".zip", ".jar", ".ZIP", ".JAR" };

   /** Rar file extensions */
   protected static final String[] RAR_EXT = new String[]{ ".rar", ".RAR" };

   /**
    * Epub books are zip files, so they are opened with ZipArch, but they are shown as single books
    * rather than as folders.
    */
   protected static final String[] ZIP_BOOKS_EXT = new String[]{ ".epub", ".EPUB" };

   /** Know extensions */
   protected static final String[] KNOWN_EXT;
   /**
    * KNOWN_EXT holds the six zip and rar extensions; ALL_KNOWN_EXT holds the same six followed by
    * the two epub ones.
    */
   protected static final String[] ALL_KNOWN_EXT;
   static
   {
      List<String> lst = new ArrayList<String>();
      lst.addAll(Arrays.asList(ZIP_EXT));
      lst.addAll(Arrays.asList(RAR_EXT));
      // KNOWN_EXT is copied before the epub extensions are added, which keeps isKnownArchive and
      // the comparator from treating epub books as archives.
      KNOWN_EXT = lst.toArray(new String[ZIP_EXT.length+RAR_EXT.length]);
      lst.addAll(Arrays.asList(ZIP_BOOKS_EXT));
      ALL_KNOWN_EXT=lst.toArray(new String[ZIP_EXT.length+RAR_EXT.length+ZIP_BOOKS_EXT.length]);
   }

   // ===========================================================
   // ============================================ Fields

   /** Archive file name */
   protected String m_archName;

   /** File name in archive */
   protected String m_fileInArchName;

   /** Archive implementation (zip or rar) */
   protected DiskFile m_impl;

   // ===========================================================
   // =============================================== Ctor/dtor

   protected FileArch(Pair<String,String> pair,DiskFile impl)
   {
      // The super call runs first so that prepareImpl can ask the disk, through super.isDirectory,
      // whether the path is a real directory.
      super(pair.first,pair.second);
      prepareImpl(pair, impl);
   }

   /**
    * This constructor sets no archive name, so getImpl returns null and every query falls through
    * to DiskFile.
    */
   protected FileArch(String parent, String child)
   {
      super(parent, child);
   }

   // ===========================================================
   // ======================================= Getters/setters

   @Override
   public eFile getRealFile()
   {
      // For an archive entry the real file is the archive on disk, not the entry's virtual path.
      String rname = m_archName != null ? m_archName : getPath();
      return (eFile)FileFactory.create(rname);
   }

   public boolean isArchiveItself()
   {
      // True for a path to the archive itself: an archive name is recorded and the inner name is
      // not non-empty according to MiscText.notNullOrEmpty.
      return m_archName != null && !MiscText.notNullOrEmpty(m_fileInArchName);
   }

   @Override
   public File getExtractedFile()
   {
      // A directory has nothing to extract. Without a helper, the path is itself a file on disk
      // and is returned unchanged.
      if(isDirectory()) return null;
      DiskFile impl=getImpl();
      return impl != null ? impl.getExtractedFile() : this;
   }

   @Override
   public String[] list()
   {
      eFile impl = getImpl();
      return impl!=null ? impl.list() : super.list();
   }

   @Override
   public File[] listFiles()
   {
      String[] snames = list();
      if(snames == null)
         return null;

      // Each name is resolved as a child of this path through FileFactory. Example: "/sd/a.zip"
      // with the entry "x.txt" becomes "/sd/a.zip/x.txt", which is again split into an archive
      // part and an inner part.
      return filenamesToFiles(snames);
   }

   @Override
   public boolean isDirectory()
   {
      eFile impl = getImpl();
      if(impl!=null)
      {
         // An epub is reported as a file even when its helper sees a root directory, so the book
         // opens instead of being browsed.
         if(MiscText.endsWithAnyOf(m_archName, ZIP_BOOKS_EXT))
            return false; // e-book entry
         return impl.isDirectory();
      }
      return super.isDirectory();
   }

   @Override
   public boolean isFile()
   {
      eFile impl = getImpl();
      return impl!=null ? impl.isFile() : super.isFile();
   }

   @Override
   public long length()
   {
      eFile impl = getImpl();
      return impl!=null ? impl.length() : super.length();
   }

   @Override
   public boolean exists()
   {
      eFile impl = getImpl();
      return impl!=null ? impl.exists() : super.exists();
   }

   @Override
   public long lastModified()
   {
      eFile impl = getImpl();
      return impl!=null ? impl.lastModified() : super.lastModified();
   }

   // ===========================================================
   // =============================================== Functions

   private DiskFile[] filenamesToFiles(String[] names)
   {
      if(names==null) return null;

      final int SIZE = names.length;
      // The array's runtime type is FileArch[], so each object FileFactory returns here must be a
      // FileArch, or Java throws ArrayStoreException when it is stored.
      DiskFile[] files = new FileArch[SIZE];
      for(int i=0; i<SIZE; ++i)
         files[i] = (DiskFile)FileFactory.create(getPath(), names[i]);

      return files;
   }

   private DiskFile getImpl()
   {
      // Lazy and memoized: the helper is built on the first call and reused on every later call.
      if(m_archName == null) return null;
      if(m_impl != null) return m_impl;

      m_impl = createImpl();
      // When the helper cannot be built, both names are cleared. Later calls then return null at
      // once, inArchive becomes false, and the object acts as a plain file.
      if(m_impl == null)
         m_fileInArchName=m_archName=null;

      return m_impl;
   }

   private void prepareImpl(Pair<String,String> pair,DiskFile impl)
   {
      // A real directory on disk is never treated as an archive, even when its name ends in
      // ".zip".
      if(super.isDirectory()) return;

      m_archName = pair.first;
      m_fileInArchName = pair.second;
      // A helper passed in, such as an alias entry, is kept so that the archive is not opened and
      // scanned again.
      if(impl != null) m_impl = impl;
   }

   private DiskFile createImpl()
   {
      Log_debug.d(LOG_TAG, "createImpl() -> " + getName());
      // Returns null for a real directory, which makes getImpl clear the archive names.
      if (super.isDirectory()) return null;

      DiskFile arch = null;

      if (MiscText.endsWithAnyOf(m_archName, ZIP_EXT) || MiscText.endsWithAnyOf(m_archName, ZIP_BOOKS_EXT))
      {
         // Zip and epub archives get up to ten attempts. Each IOException is printed and the next
         // attempt starts; the first helper built is returned.
         final int TRIES = 10;
         for (int i = 0; i < TRIES; ++i)
         {
            try
            {
               arch = new ZipArch(m_archName, m_fileInArchName);
               Log_debug.d(LOG_TAG, "createImpl() -> ZIP");
               return arch;
            }
            catch (IOException e)
            {
               e.printStackTrace();
            }
         }
      }
      else if (MiscText.endsWithAnyOf(m_archName, RAR_EXT))
      {
         // Rar archives get a single attempt. A failure, or an extension outside both lists, ends
         // with the null in arch.
         try
         {
            arch = new RarArch(m_archName, m_fileInArchName);
            Log_debug.d(LOG_TAG, "createImpl() -> RAR");
            return arch;
         }
         catch (IOException e)
         {
            e.printStackTrace();
         }
      }
      return arch;
   }

   @Override
   public boolean hasAlias()
   {
      eFile impl = getImpl();
      boolean hasAlias=impl != null ? impl.hasAlias() : false;
      // The alias from a single-entry archive is turned off for epub files, so a one-file book
      // still opens as a book.
      if(hasAlias && MiscText.endsWithAnyOf(m_archName, ZIP_BOOKS_EXT))
         hasAlias=false; // e-book entry
      return hasAlias;
   }

   @Override
   public eFile getAlias()
   {
      eFile impl = getImpl();
      // Without an alias the object stands for itself, so callers always get a usable eFile.
      return hasAlias() ? impl.getAlias() : this;
   }

   @Override
   public boolean inArchive() {
      return MiscText.notNullOrEmpty(m_archName);
   }

   @Override
   public InputStream getInputStream() throws IOException
   {
      // The stream is taken, in order, from the alias's single entry, from the archive helper, or
      // from the file on disk.
      if(hasAlias())
         return getAlias().getInputStream();
      else
      {
         DiskFile impl = getImpl();
         return impl != null ? impl.getInputStream()
            : new FileInputStream(getAbsolutePath());
      }
   }

   @Override
   public String getArchName()
   {
      return m_archName;
   }

   @Override
   public String getFileInArchName()
   {
      return m_fileInArchName;
   }

   @Override
   protected Map<String, DiskFile> getEntries()
   {
      DiskFile impl = getImpl();
      // With no helper, a shared static empty map is returned, so callers must not add entries to
      // it.
      return impl == null ? EMPTY_ENTRY_MAP : impl.getEntries();
   }

   // ===========================================================
   // ====================================== Inner classes

   protected static Pair<String,String> splitFarchname(String filename)
   {
      // Example: "/sd/a.zip" ends with a known extension, which gives ("/sd/a.zip", ""). For
      // "/sd/a.zip/dir/x.txt", ".zip" is found at index 5, index 9 holds the separator, and the
      // result is ("/sd/a.zip", "dir/x.txt"). The result is null when no known extension ends the
      // path or is followed by a separator.
      Pair<String, String> p=null;
      String zipfile=null, fileinzip=null;

      // The do/while(false) acts as a block that the whole-archive case can leave early with
      // break.
      do
      {
         if(MiscText.endsWithAnyOf(filename, ALL_KNOWN_EXT))
         {
            zipfile = filename;
            fileinzip = "";
            break;
         }

         for(String ext: ALL_KNOWN_EXT)
         {
            // Only the first place each extension appears is checked, and extensions are tried in
            // ALL_KNOWN_EXT order; the first one followed by a separator decides the split.
            int index = TextUtils.indexOf(filename, ext);
            int after_ext = index + ext.length();
            if( index>=0 && filename.charAt(after_ext) == File.separatorChar)
            {
               zipfile = filename.substring(0, after_ext);
               fileinzip = filename.substring(after_ext + 1, filename.length());
               break;
            }
         }

      } while (false);

      if(zipfile != null)
         p = new Pair<String, String>(zipfile, fileinzip);

      return p;
   }

   private static final class ArchFileComparator implements Comparator<File>
   {
      @Override
      public int compare(File infile1, File infile2)
      {
         // Types 1 and 2 subtract to -1, 0 or 1, so the result cannot overflow.
         return getType(infile1) - getType(infile2);
      }

      private int getType(File file)
      {
         return isKnownArchive(file.getPath()) ? 1 : 2;
      }
   } // class ArchFileComparator

   public static boolean isKnownArchive(String filename) {
      return MiscText.endsWithAnyOf(filename,KNOWN_EXT);
   }

   private static File tempFileFor(String name)
   {
      // FilenameUtils.normalize returns null for a path whose ".." steps climb above its root, and
      // then no temporary file is given.
      String normalized = FilenameUtils.normalize(name);
      if(normalized == null) return null;
      return new File(TheApp.getInstance().getTempDir(), normalized);
   }

   /////////////////////////////////////////////////////////////

   private static final class RarArch extends DiskFile
   {
      private static final long serialVersionUID = 1L;

      private final String m_archName;
      private final String m_fileInArch;
      /**
       * Maps each immediate child name to its child RarArch. Sub-directories are stored with a
       * null value.
       */
      private final Map<String,DiskFile> m_entries;
      private final long m_length;
      private final long m_lastModified;
      private final boolean m_hasAlias; /*makes sense if m_fileInArch is empty*/
      private final boolean m_isReallyDir;

      public RarArch(String archName, String fileInArchName) throws IOException
      {
         // The parent class gets system separators, but m_fileInArch keeps backslashes because the
         // rar header names compared against it use backslashes.
         super(archName, FilenameUtils.separatorsToSystem(fileInArchName));

         this.m_archName = archName;
         this.m_fileInArch = FilenameUtils.separatorsToWindows(fileInArchName);

         Archive rar=null;
         FileHeader fh=null;
         try
         {
            File file=new File(archName);
            rar=new Archive(file);
            if(!API8.isEmpty(m_fileInArch))
            {
               // A named entry must exist in the archive; if it is absent, the constructor fails
               // with a localized IOException.
               fh = findFileHeader(rar, m_fileInArch);
               if(fh == null)
                  throw new IOException(TheApp.getContext().getResources().getString(TheApp.RM().get_string_exceptionFileNoInArch()));
            }

            this.m_length=calcLength(fh);
            this.m_lastModified=calcLastModified(fh);
            // An empty inner name means the archive root, which is a directory. Otherwise fh is
            // not null, because a missing header has already thrown.
            m_isReallyDir = API8.isEmpty(m_fileInArch)||fh.isDirectory();
            // listEntries calls isDirectory, which reads m_hasAlias before that field is assigned,
            // so it sees false and relies only on m_isReallyDir. The line above must therefore
            // stay before this one.
            this.m_entries=listEntries(rar);
            // An alias exists only at the root, when the root has exactly one child and that child
            // is a file, since directory children are stored as null.
            this.m_hasAlias=API8.isEmpty(m_fileInArch) &&
               m_entries.size()==1 && m_entries.values().iterator().next()!=null;
         }
         catch (RarException e)
         {
            throw new IOException(e.getMessage());
         }
         finally
         {
            // The archive is closed here on success and on failure. Child objects keep only the
            // metadata read from the headers.
            if(rar!=null) rar.close();
         }
      }

      /**
       * Builds a child straight from header data without opening the archive again; fileinarch is
       * the raw backslash entry name.
       */
      private RarArch(String archname,String fileinarch,boolean isdir,
                             Map<String,DiskFile> entries,long length,long lastmodified,Archive rar)
      {
         super(archname, FilenameUtils.separatorsToSystem(fileinarch));

         this.m_archName=archname;
         this.m_fileInArch=fileinarch;
         this.m_isReallyDir =isdir;
         this.m_entries=entries;
         this.m_length=length;
         this.m_lastModified=lastmodified;
         this.m_hasAlias=API8.isEmpty(m_fileInArch) &&
            m_entries.size()==1 && m_entries.values().iterator().next()!=null;
      }

      @Override protected Map<String,DiskFile> getEntries() { return m_entries; }

      @Override
      public File getExtractedFile()
      {
         if(isDirectory()) return null;

         // Example: "/sd/b.rar/x.txt" becomes "sd/b._ar/x.txt" after the replacement and after
         // dropping the first character, the leading separator. It is then placed under the app's
         // temporary directory.
         String efname=getAbsolutePath().replaceAll(".rar", "._ar").substring(1);
         return tempFileFor(efname);
      }

      @Override
      public long length()
      {
         return m_length;
      }

      @Override
      public long lastModified()
      {
         return m_lastModified;
      }

      @Override
      public String[] list()
      {
         return m_entries.keySet().toArray(new String[m_entries.size()]);
      }

      @Override
      public boolean isDirectory()
      {
         // An archive with an alias is shown as a file, namely its single entry.
         return !hasAlias() && m_isReallyDir;
      }

      @Override
      public boolean isFile()
      {
         return !isDirectory();
      }

      @Override
      public FileArch getAlias()
      {
         if(!hasAlias())
            return null;

         DiskFile entry=m_entries.values().iterator().next();
         // The entry is passed as a ready helper, so the alias FileArch never opens the archive
         // again to describe it.
         FileArch fa=FileFactory.create(entry.getArchName(), entry.getFileInArchName(), entry);
         return fa;
      }

      @Override
      public boolean hasAlias() { return m_hasAlias; }

      @Override
      public boolean inArchive() {
         return !API8.isEmpty(m_fileInArch);
      }

      @Override
      public InputStream getInputStream() throws IOException
      {
         // Each call opens a new stream, which opens the archive again for entries inside it.
         return new RarEntryInputStream();
      }

      /**
       * Scans every header for an exact, case-sensitive name match and returns null if none
       * matches.
       */
      private FileHeader findFileHeader(Archive rar,String recname)
      {
         FileHeader fh=null;
         for (FileHeader header : rar.getFileHeaders())
         {
            String ename=getEntryName(header);
            if(ename.compareTo(recname)==0)
            {
               fh = header;
               break;
            }
         }
         return fh;
      }

      private long calcLength(FileHeader fh)
      {
         // A null header means the archive root, so the size of the archive file on disk is used;
         // for an entry, its unpacked size is used.
         return fh!=null?fh.getUnpSize():new File(m_archName).length();
      }

      private long calcLastModified(FileHeader fh)
      {
         return fh!=null?fh.getMTime().getTime():new File(m_archName).lastModified();
      }

      private String getEntryName(FileHeader header)
      {
         // Headers flagged as Unicode keep their name in the wide-string field.
         return header.isUnicode() ? header.getFileNameW() : header.getFileNameString();
      }

      private Map<String,DiskFile> listEntries(Archive rar)
      {
         Map<String,DiskFile> entries = EMPTY_ENTRY_MAP;
         if (isDirectory())
         {
            entries = new HashMap<String, DiskFile>();
            for (FileHeader header : rar.getFileHeaders())
            {
               final String ename = getEntryName(header);

               int slen = m_fileInArch.length();
               int ilen = ename.length();
               // Keeps only headers below m_fileInArch. At the root every name qualifies;
               // otherwise the name must go on with a backslash right after the prefix. Example:
               // "docs" keeps "docs\a.txt" but not "docsX".
               if(slen < ilen && ename.startsWith(m_fileInArch) && (slen == 0 || ename.charAt(slen)=='\\'))
               {
                  // Skips the backslash between the prefix and the child name. Names at the root
                  // normally start with no separator and get 0.
                  final int RIGHT_SEP = slen < ilen && ename.charAt(slen)=='\\' ? 1 : 0;

                  String fixedEntryName = ename.substring(slen + RIGHT_SEP, ename.length());
                  int nextSep = TextUtils.indexOf(fixedEntryName, '\\');
                  // Keeps immediate children only. Example: "docs\a.txt" leaves "a.txt" and is
                  // kept, but "docs\sub\b.txt" leaves "sub\b.txt", which contains a separator, and
                  // is skipped.
                  if(!API8.isEmpty(fixedEntryName) && nextSep < 0)
                  {
                     DiskFile child=header.isDirectory() ? null :
                        new RarArch(m_archName, ename, false, EMPTY_ENTRY_MAP, calcLength(header),
                           calcLastModified(header),rar);
                     entries.put(fixedEntryName, child);
                  }
               }
            } // for
         }

         return entries;
      }

      @Override
      public String getArchName()
      {
         return m_archName;
      }

      @Override
      public String getFileInArchName()
      {
         return FilenameUtils.separatorsToSystem(m_fileInArch);
      }

      @Override
      public eFile getRealFile()
      {
         String rname = m_archName != null ? m_archName : getPath();
         return (eFile)FileFactory.create(rname);
      }

      @Override
      public boolean exists()
      {
         return true;
      }

      private class RarEntryInputStream extends InputStream
      {
         private InputStream m_ins;
         private Archive m_rar;

         public RarEntryInputStream() throws IOException
         {
            // At the archive root, the stream gives the raw bytes of the archive file.
            if(API8.isEmpty(m_fileInArch))
            {
               try
               {
                  m_ins = new FileInputStream(m_archName);
               }
               catch (FileNotFoundException e)
               {
                  throw new IOException(TheApp.getContext().getResources().getString(TheApp.RM().get_string_exceptionArchNF()));
               }
            }
            else
            {
               File file=new File(m_archName);
               boolean opened=false;
               try
               {
                  m_rar = new Archive(file);
                  // The archive stays open while the stream is in use; close() releases it.
                  m_ins = m_rar.getInputStream(findFileHeader(m_rar, m_fileInArch));
                  opened=true;
               }
               catch (RarException e)
               {
                  throw new IOException(e.getMessage());
               }
               finally
               {
                  // The archive is closed here only when opening the entry stream failed; on
                  // success it is closed by close().
                  if(!opened && m_rar != null)
                     m_rar.close();
               }
            }
         }

         @Override public int available() throws IOException { return m_ins.available(); }
         @Override public void close() throws IOException
         {
            // Closes the entry stream first, then the archive it reads from.
            if(m_ins != null)
               m_ins.close();
            if(m_rar != null)
               m_rar.close();
         }
         @Override public void mark(int readlimit) { m_ins.mark(readlimit); }
         @Override public boolean markSupported() { return m_ins.markSupported(); }
         @Override public int read(byte[] buffer) throws IOException { return m_ins.read(buffer); }
         @Override public int read() throws IOException { return m_ins.read(); }
         @Override public int read(byte[] buffer, int offset, int length) throws IOException { return m_ins.read(buffer, offset, length); }
         @Override public synchronized void reset() throws IOException { m_ins.reset(); }
         @Override public long skip(long byteCount) throws IOException { return m_ins.skip(byteCount); }
      }
   } // class RarArch

   /////////////////////////////////////////////////////////////

   /** ZIP archive */
   public static final class ZipArch extends DiskFile
   {
      private static final long serialVersionUID = 1L;

      private String m_archName;
      private String m_fileInArch;
      private Map<String,DiskFile> m_entries;
      private long m_length;
      private long m_lastModified;
      private boolean m_hasAlias; /*makes sense if m_fileInArch is empty*/
      private boolean m_isReallyDir; //use isDirectory() w/o prefixes

      /**
       * A named entry must exist in the archive. The ZipFile is closed in the finally block, so
       * children keep only metadata.
       */
      public ZipArch(String archName, String fileInArchName) throws IOException
      {
         super(archName, fileInArchName);

         ZipFile zipfile=null;
         try
         {
            zipfile = new ZipFile(archName);
            if(!API8.isEmpty(fileInArchName) && zipfile.getEntry(fileInArchName) == null)
               throw new IOException(TheApp.getContext().getResources().getString(TheApp.RM().get_string_exceptionFileNoInArch()));
            init(archName, fileInArchName, zipfile);
         }
         finally
         {
            if(zipfile!=null)
               zipfile.close();
         }
      }

      /**
       * Builds the object from a ZipFile that is already open and does not close it.
       */
      private ZipArch(String archNname, String fileInArchName, ZipFile zipfile)
      {
         super(archNname, fileInArchName);
         init(archNname, fileInArchName, zipfile);
      }

      /**
       * Builds a child from zip entry metadata without opening the archive again.
       */
      private ZipArch(String archname,String fileinarch,boolean isdir,
                      Map<String,DiskFile> entries,long length,long lastmodified,
                      ZipFile zipfile)
      {
         super(archname, fileinarch);
         this.m_archName=archname;
         this.m_fileInArch=fileinarch;
         this.m_isReallyDir =isdir;
         this.m_entries=entries;
         this.m_length=length;
         this.m_lastModified=lastmodified;
         this.m_hasAlias=API8.isEmpty(m_fileInArch) &&
            m_entries.size()==1 && m_entries.values().iterator().next()!=null;
      }

      private void init(String archNname,String fileInArchName,ZipFile zipfile)
      {
         // At the root this lookup may return null; the short-circuit on an empty m_fileInArch two
         // lines below keeps it from being used.
         final ZipEntry zipfileEntry = zipfile.getEntry(fileInArchName);

         this.m_archName = archNname;
         this.m_fileInArch = fileInArchName;

         // m_isReallyDir must be set before listEntries, which reads it to decide whether to
         // collect children.
         m_isReallyDir = API8.isEmpty(m_fileInArch)||zipfileEntry.isDirectory();
         this.m_entries=listEntries(zipfile);
         this.m_length=calcLength(zipfile);
         this.m_lastModified=calcLastModified(zipfile);
         this.m_hasAlias=API8.isEmpty(m_fileInArch) &&
            m_entries.size()==1 && m_entries.values().iterator().next()!=null;
      }

      @Override protected Map<String,DiskFile> getEntries() { return m_entries; }

      @Override
      public long length()
      {
         return m_length;
      }

      @Override
      public String[] list()
      {
         return m_entries.keySet().toArray(new String[m_entries.size()]);
      }

      @Override
      public boolean isDirectory()
      {
         return !hasAlias() && m_isReallyDir;
      }

      @Override
      public boolean isFile()
      {
         return !isDirectory();
      }

      @Override
      public long lastModified()
      {
         return m_lastModified;
      }

      @Override
      public File getExtractedFile()
      {
         if(isDirectory()) return null;

         String efname=getAbsolutePath().replaceAll(".zip", "._ip").substring(1);
         return tempFileFor(efname);
      }

      @Override
      public eFile getAlias()
      {
         if(!hasAlias())
            return null;

         DiskFile entry=m_entries.values().iterator().next();
         FileArch fa=FileFactory.create(entry.getArchName(), entry.getFileInArchName(), entry);
         return fa;
      }

      @Override
      public boolean hasAlias() { return m_hasAlias; }

      @Override
      public boolean inArchive() {
         return !API8.isEmpty(m_fileInArch);
      }

      @Override
      public InputStream getInputStream() throws IOException
      {
         return new ZipEntryInputStream();
      }

      private long calcLength(ZipFile zip)
      {
         // The root uses the archive file's size. An entry uses its uncompressed size, which
         // ZipEntry gives as -1 when it is unknown.
         return API8.isEmpty(m_fileInArch)?new File(m_archName).length():
            zip.getEntry(m_fileInArch).getSize();
      }

      private long calcLastModified(ZipFile zip)
      {
         return API8.isEmpty(m_fileInArch)?new File(m_archName).lastModified():
            zip.getEntry(m_fileInArch).getTime();
      }

      private Map<String,DiskFile> listEntries(ZipFile zipfile)
      {
         Map<String,DiskFile> entries=EMPTY_ENTRY_MAP;
         if(m_isReallyDir)
         {
            entries=new HashMap<String,DiskFile>();
            for (Enumeration<? extends ZipEntry> entries2=zipfile.entries();entries2.hasMoreElements();)
            {
               ZipEntry zipEntry=entries2.nextElement();
               final String ename = zipEntry.getName();
               int slen = m_fileInArch.length();
               int ilen = ename.length();
               // Zip directory names end with '/', so a prefix that itself ends with a separator
               // also counts. Example: with "docs/", the entry "docs/a.txt" passes because the
               // prefix's last character is the separator.
               if(slen < ilen && ename.startsWith(m_fileInArch) && (slen == 0 ||
                  ename.charAt(slen)==File.separatorChar || m_fileInArch.charAt(slen-1)==File.separatorChar))
               {
                  // Example: with prefix "docs/" and entry "docs/a.txt", index 5 holds 'a', so
                  // nothing is skipped and the child name is "a.txt".
                  final int RIGHT_SEP = slen < ilen && ename.charAt(slen)==File.separatorChar ? 1 : 0;
                  String fixedEntryName = ename.substring(slen + RIGHT_SEP, ename.length());
                  int nextSep = TextUtils.indexOf(fixedEntryName, File.separatorChar);
                  if(!API8.isEmpty(fixedEntryName))
                  {
                     // Keeps direct files and direct sub-directories. Example: "sub/" has its only
                     // separator at the last index and is kept with a null value; "sub/b.txt" is
                     // skipped.
                     if (nextSep < 0 || (nextSep + 1) == fixedEntryName.length())
                     {
                        DiskFile child = zipEntry.isDirectory() ? null :
                           new ZipArch(m_archName, ename, false,
                              EMPTY_ENTRY_MAP,
                              zipEntry.getSize(), zipEntry.getTime(), zipfile);
                        entries.put(fixedEntryName, child);
                     }
                  }
               }
            }
         }
         return entries;
      }

      @Override
      public String getArchName()
      {
         return m_archName;
      }

      @Override
      public String getFileInArchName()
      {
         return m_fileInArch;
      }

      @Override
      public eFile getRealFile() {
         String rname = m_archName != null ? m_archName : getPath();
         return (eFile)FileFactory.create(rname);
      }

      @Override
      public boolean exists() {
         return true;
      }

      private class ZipEntryInputStream extends InputStream
      {
         private InputStream m_ins;
         private ZipFile m_zip;

         public ZipEntryInputStream() throws IOException
         {
            // At the archive root, the stream gives the raw bytes of the archive file.
            if(API8.isEmpty(m_fileInArch))
            {
               try
               {
                  m_ins = new FileInputStream(m_archName);
               }
               catch (FileNotFoundException e)
               {
                  throw new IOException(TheApp.getContext().getResources().getString(TheApp.RM().get_string_exceptionFNFArch()));
               }
            }
            else
            {
               m_zip = new ZipFile(m_archName);
               // The ZipFile stays open while the stream is in use and is closed together with it
               // in close().
               m_ins = m_zip.getInputStream(m_zip.getEntry(m_fileInArch));
            }
         }

         @Override public int available() throws IOException { return m_ins.available(); }
         @Override public void close() throws IOException
         {
            if(m_ins != null)
               m_ins.close();
            if(m_zip != null)
               m_zip.close();
         }
         @Override public void mark(int readlimit) { m_ins.mark(readlimit); }
         @Override public boolean markSupported() { return m_ins.markSupported(); }
         @Override public int read(byte[] buffer) throws IOException { return m_ins.read(buffer); }
         @Override public int read() throws IOException { return m_ins.read(); }
         @Override public int read(byte[] buffer, int offset, int length) throws IOException { return m_ins.read(buffer, offset, length); }
         @Override public synchronized void reset() throws IOException { m_ins.reset(); }
         @Override public long skip(long byteCount) throws IOException { return m_ins.skip(byteCount); }
      } // class ZipEntryInputStream
   }
}
// class FileArch

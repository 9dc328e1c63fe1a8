// Stand-in for the StarDict reader com.googlecode.toolkits.stardict.StarDict: reads a dictionary directory (.ifo, .idx[.gz], .dict[.dz]).
package com.googlecode.toolkits.stardict;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * One dictionary is one directory holding its .ifo file and the .idx and .dict files of the same
 * base name. A directory without them gives no explanation for any word.
 */
public class StarDict {
	private String mBookName;
	private String mSameTypeSequence;
	private boolean mOffset64;
	private byte[] mIndex = new byte[0];
	private File mDictFile;

	public StarDict(String dictDir) {
		File ifo = findIfo(new File(dictDir));
		if (ifo == null)
			return;
		try {
			readIfo(ifo);
			String base = ifo.getPath().substring(0, ifo.getPath().length() - ".ifo".length());
			mIndex = readAll(open(firstExisting(base + ".idx", base + ".idx.gz")));
			mDictFile = firstExisting(base + ".dict", base + ".dict.dz");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The dictionary's bookname from its .ifo file, or the directory's name when it has none.
	 */
	public static String getDictName(String dictDir) {
		StarDict dict = new StarDict(dictDir);
		return dict.mBookName != null ? dict.mBookName : new File(dictDir).getName();
	}

	/**
	 * Names of the subdirectories of dir that hold a dictionary, sorted.
	 */
	public static List<String> listDictionaries(String dir) {
		List<String> result = new ArrayList<String>();
		File[] subdirs = new File(dir).listFiles();
		if (subdirs == null)
			return result;
		for (File subdir : subdirs) {
			if (subdir.isDirectory() && findIfo(subdir) != null)
				result.add(subdir.getName());
		}
		Collections.sort(result);
		return result;
	}

	/**
	 * The text of the word's entry, or null when the dictionary lacks it. A word differing only in
	 * case is taken when there is no exact match.
	 */
	public String getExplanation(String word) {
		if (word == null || mDictFile == null)
			return null;
		byte[] key = word.getBytes(StandardCharsets.UTF_8);
		int pos = 0;
		long[] found = null;
		while (pos < mIndex.length) {
			int end = pos;
			while (end < mIndex.length && mIndex[end] != 0)
				end++;
			int p = end + 1;
			if (p + (mOffset64 ? 12 : 8) > mIndex.length)
				break;
			long offset = mOffset64 ? readLong(mIndex, p) : readInt(mIndex, p) & 0xffffffffL;
			p += mOffset64 ? 8 : 4;
			long size = readInt(mIndex, p) & 0xffffffffL;
			if (Arrays.equals(key, Arrays.copyOfRange(mIndex, pos, end))) {
				found = new long[] { offset, size };
				break;
			}
			if (found == null && word.equalsIgnoreCase(new String(mIndex, pos, end - pos, StandardCharsets.UTF_8)))
				found = new long[] { offset, size };
			pos = p + 4;
		}
		if (found == null)
			return null;
		try {
			return parseData(readData(found[0], (int) found[1]));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static File findIfo(File dir) {
		String[] names = dir.list();
		if (names == null)
			return null;
		Arrays.sort(names);
		for (String name : names) {
			if (name.endsWith(".ifo"))
				return new File(dir, name);
		}
		return null;
	}

	private void readIfo(File ifo) throws IOException {
		String text = new String(readAll(new FileInputStream(ifo)), StandardCharsets.UTF_8);
		for (String line : text.split("\r?\n")) {
			int eq = line.indexOf('=');
			if (eq < 0)
				continue;
			String name = line.substring(0, eq).trim();
			String value = line.substring(eq + 1).trim();
			if (name.equals("bookname"))
				mBookName = value;
			else if (name.equals("sametypesequence"))
				mSameTypeSequence = value;
			else if (name.equals("idxoffsetbits"))
				mOffset64 = value.equals("64");
		}
	}

	private byte[] readData(long offset, int size) throws IOException {
		byte[] data = new byte[size];
		if (mDictFile.getName().endsWith(".dz")) {
			DataInputStream in = new DataInputStream(open(mDictFile));
			try {
				long skipped = 0;
				while (skipped < offset) {
					long n = in.skip(offset - skipped);
					if (n <= 0)
						throw new IOException("short dictionary file");
					skipped += n;
				}
				in.readFully(data);
			} finally {
				in.close();
			}
		} else {
			RandomAccessFile in = new RandomAccessFile(mDictFile, "r");
			try {
				in.seek(offset);
				in.readFully(data);
			} finally {
				in.close();
			}
		}
		return data;
	}

	/**
	 * Joins the entry's text fields with newlines; binary fields (upper-case types) are skipped.
	 */
	private String parseData(byte[] data) {
		StringBuilder text = new StringBuilder();
		int pos = 0;
		for (int field = 0; pos < data.length; field++) {
			char type;
			boolean last = false;
			if (mSameTypeSequence != null && mSameTypeSequence.length() > 0) {
				if (field >= mSameTypeSequence.length())
					break;
				type = mSameTypeSequence.charAt(field);
				last = field == mSameTypeSequence.length() - 1;
			} else {
				type = (char) data[pos++];
			}
			int start = pos;
			int end;
			if (last) {
				end = data.length;
				pos = end;
			} else if (Character.isUpperCase(type)) {
				if (pos + 4 > data.length)
					break;
				start = pos + 4;
				end = Math.min(data.length, start + readInt(data, pos));
				pos = end;
			} else {
				end = pos;
				while (end < data.length && data[end] != 0)
					end++;
				pos = end + 1;
			}
			if (!Character.isUpperCase(type)) {
				if (text.length() > 0)
					text.append('\n');
				text.append(new String(data, start, end - start, StandardCharsets.UTF_8));
			}
		}
		return text.toString();
	}

	private static File firstExisting(String plain, String gzipped) throws IOException {
		if (new File(plain).isFile())
			return new File(plain);
		if (new File(gzipped).isFile())
			return new File(gzipped);
		throw new IOException("missing " + plain);
	}

	private static InputStream open(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		String name = file.getName();
		return name.endsWith(".gz") || name.endsWith(".dz") ? new GZIPInputStream(in) : in;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private static int readInt(byte[] b, int p) {
		return ((b[p] & 0xff) << 24) | ((b[p + 1] & 0xff) << 16) | ((b[p + 2] & 0xff) << 8) | (b[p + 3] & 0xff);
	}

	private static long readLong(byte[] b, int p) {
		return ((long) readInt(b, p) << 32) | (readInt(b, p + 4) & 0xffffffffL);
	}
}

package com.telderen.mp3;

import com.telderen.mp3.enums.PictureType;
import com.telderen.mp3.pojo.AttachedPicture;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * class MP3
 *
 * An mp3 file and its ID3v2 tag (versions 2.2, 2.3 and 2.4). The band (TPE2), album (TALB), title
 * (TIT2) and attached pictures (APIC) can be read and replaced; save() rewrites the file with the
 * tag in its own version, keeping the tag's other frames and the audio as they are. A file without
 * a tag gets an ID3v2.3 tag.
 */
public class MP3 {

	private static final Charset ISO_8859_1 = Charset.forName ("ISO-8859-1");
	private static final Charset UTF_16     = Charset.forName ("UTF-16");
	private static final Charset UTF_16BE   = Charset.forName ("UTF-16BE");
	private static final Charset UTF_8      = Charset.forName ("UTF-8");

	/** frame ids by tag version: 2.2, then 2.3 and 2.4. */
	private static final String[] BAND    = {"TP2", "TPE2"};
	private static final String[] ALBUM   = {"TAL", "TALB"};
	private static final String[] TITLE   = {"TT2", "TIT2"};
	private static final String[] PICTURE = {"PIC", "APIC"};

	/** one frame of the tag: its id, its flags (0 in version 2.2) and its body as stored. */
	private static class Frame {
		final String id;
		final int    flags;
		final byte[] body;

		Frame (String id, int flags, byte[] body) {

			this.id    = id;
			this.flags = flags;
			this.body  = body;
		}
	}

	private final File        file;
	private int               version    = 3;
	private long              audioStart = 0;
	private final List<Frame> frames     = new ArrayList<Frame> ();

	/**
	 * reads the ID3v2 tag of an mp3 file.
	 *
	 * @param  path  path of the mp3 file.
	 * @throws IOException  if the file can not be read.
	 */
	public MP3 (String path) throws IOException {

		this (new File (path));
	}

	/**
	 * reads the ID3v2 tag of an mp3 file.
	 *
	 * @param  file  the mp3 file.
	 * @throws IOException  if the file can not be read.
	 */
	public MP3 (File file) throws IOException {

		this.file = file;
		read ();
	}

	public String getBand () {

		return getText (BAND);
	}

	public void setBand (String band) {

		setText (BAND, band);
	}

	public String getAlbum () {

		return getText (ALBUM);
	}

	public void setAlbum (String album) {

		setText (ALBUM, album);
	}

	public String getTitle () {

		return getText (TITLE);
	}

	/**
	 * gets the attached picture of the given type.
	 *
	 * @param  pictureType  what the picture shows.
	 * @return  the picture, or null if the tag holds none of that type.
	 */
	public AttachedPicture getPicture (PictureType pictureType) {

		for (Frame frame : frames) {
			if (frame.id.equals (id (PICTURE))) {
				AttachedPicture picture = parsePicture (frame, pictureType);
				if (picture != null) {
					return picture;
				}
			}
		}
		return null;
	}

	/**
	 * replaces the attached picture of the picture's type.
	 *
	 * @param  picture  the picture.
	 */
	public void setPicture (AttachedPicture picture) {

		for (Iterator<Frame> it = frames.iterator (); it.hasNext ();) {
			Frame frame = it.next ();
			if (frame.id.equals (id (PICTURE)) && parsePicture (frame, picture.getPictureType ()) != null) {
				it.remove ();
			}
		}

		ByteArrayOutputStream body = new ByteArrayOutputStream ();
		body.write (1);
		if (version == 2) {
			String mime = picture.getMimeType ().toLowerCase ();
			String format = mime.endsWith ("png") ? "PNG" : mime.endsWith ("jpeg") || mime.endsWith ("jpg") ? "JPG" : "   ";
			write (body, format.getBytes (ISO_8859_1));
		} else {
			write (body, picture.getMimeType ().getBytes (ISO_8859_1));
			body.write (0);
		}
		body.write (picture.getPictureType ().getValue ());
		write (body, picture.getDescription ().getBytes (UTF_16));
		body.write (0);
		body.write (0);
		write (body, picture.getImage ());
		frames.add (new Frame (id (PICTURE), 0, body.toByteArray ()));
	}

	/**
	 * writes the tag to the file, in front of the file's audio.
	 *
	 * @throws IOException  if the file can not be written.
	 */
	public void save () throws IOException {

		ByteArrayOutputStream tag = new ByteArrayOutputStream ();
		for (Frame frame : frames) {
			if (version == 2) {
				write (tag, frame.id.getBytes (ISO_8859_1));
				tag.write ((frame.body.length >> 16) & 0xFF);
				tag.write ((frame.body.length >> 8) & 0xFF);
				tag.write (frame.body.length & 0xFF);
			} else {
				write (tag, frame.id.getBytes (ISO_8859_1));
				write (tag, version == 4 ? syncsafe (frame.body.length) : bigEndian (frame.body.length));
				tag.write ((frame.flags >> 8) & 0xFF);
				tag.write (frame.flags & 0xFF);
			}
			write (tag, frame.body);
		}

		File tmp = new File (file.getPath () + ".tmp");
		OutputStream out = new FileOutputStream (tmp);
		InputStream in = null;
		boolean done = false;
		try {
			in = new FileInputStream (file);
			out.write (new byte[] {'I', 'D', '3', (byte) version, 0, 0});
			out.write (syncsafe (tag.size ()));
			tag.writeTo (out);

			long skipped = 0;
			while (skipped < audioStart) {
				long n = in.skip (audioStart - skipped);
				if (n <= 0) {
					throw new IOException ("can not skip the old tag of " + file);
				}
				skipped += n;
			}
			byte[] buffer = new byte[64 * 1024];
			int count;
			while ((count = in.read (buffer)) != -1) {
				out.write (buffer, 0, count);
			}
			in.close ();
			out.close ();
			done = true;
		} finally {
			if (!done) {
				try {
					if (in != null) {
						in.close ();
					}
				} finally {
					try {
						out.close ();
					} finally {
						tmp.delete ();
					}
				}
			}
		}

		if (!tmp.renameTo (file)) {
			tmp.delete ();
			throw new IOException ("can not replace " + file);
		}
		audioStart = 10 + tag.size ();
	}

	private void read () throws IOException {

		RandomAccessFile in = new RandomAccessFile (file, "r");
		try {
			byte[] header = new byte[10];
			if (in.length () < 10) {
				return;
			}
			in.readFully (header);
			int major = header[3];
			if (header[0] != 'I' || header[1] != 'D' || header[2] != '3' || major < 2 || major > 4) {
				return;
			}
			int flags = header[5] & 0xFF;
			int size = syncsafe (header, 6);
			audioStart = 10 + size + ((major == 4 && (flags & 0x10) != 0) ? 10 : 0);
			version = major;

			if (major == 2 && (flags & 0x40) != 0) {
				// a compressed version 2.2 tag has no defined format: it is dropped on save.
				return;
			}
			byte[] data = new byte[(int) Math.min (size, in.length () - 10)];
			in.readFully (data);
			if (major < 4 && (flags & 0x80) != 0) {
				data = unsynchronise (data, 0, data.length);
			}
			int pos = 0;
			if (major > 2 && (flags & 0x40) != 0) {
				pos = major == 3 ? 4 + bigEndian (data, 0) : syncsafe (data, 0);
			}
			readFrames (data, pos);
		} finally {
			in.close ();
		}
	}

	private void readFrames (byte[] data, int pos) {

		int headerSize = version == 2 ? 6 : 10;
		int idSize = version == 2 ? 3 : 4;
		while (pos + headerSize <= data.length && data[pos] != 0) {
			String id = new String (data, pos, idSize, ISO_8859_1);
			int size;
			int flags = 0;
			if (version == 2) {
				size = ((data[pos + 3] & 0xFF) << 16) | ((data[pos + 4] & 0xFF) << 8) | (data[pos + 5] & 0xFF);
			} else {
				size = version == 4 ? syncsafe (data, pos + 4) : bigEndian (data, pos + 4);
				flags = ((data[pos + 8] & 0xFF) << 8) | (data[pos + 9] & 0xFF);
			}
			pos += headerSize;
			if (size < 0 || pos + size > data.length) {
				break;
			}
			byte[] body = new byte[size];
			System.arraycopy (data, pos, body, 0, size);
			frames.add (new Frame (id, flags, body));
			pos += size;
		}
	}

	private String id (String[] ids) {

		return version == 2 ? ids[0] : ids[1];
	}

	/**
	 * the body of a frame as it reads, or null for a compressed or encrypted frame.
	 */
	private byte[] content (Frame frame) {

		byte[] body = frame.body;
		if (version == 3) {
			return (frame.flags & 0xC0) != 0 ? null : body;
		}
		if (version == 4) {
			if ((frame.flags & 0x0C) != 0) {
				return null;
			}
			int start = (frame.flags & 0x01) != 0 ? 4 : 0;
			if ((frame.flags & 0x02) != 0) {
				return unsynchronise (body, start, body.length);
			}
			if (start > 0) {
				byte[] result = new byte[Math.max (0, body.length - start)];
				System.arraycopy (body, start, result, 0, result.length);
				return result;
			}
		}
		return body;
	}

	private String getText (String[] ids) {

		for (Frame frame : frames) {
			if (frame.id.equals (id (ids))) {
				byte[] body = content (frame);
				if (body == null || body.length == 0) {
					return null;
				}
				int end = terminator (body, 1, body[0]);
				return decode (body, 1, end, body[0]);
			}
		}
		return null;
	}

	private void setText (String[] ids, String text) {

		for (Iterator<Frame> it = frames.iterator (); it.hasNext ();) {
			if (it.next ().id.equals (id (ids))) {
				it.remove ();
			}
		}
		if (text == null) {
			return;
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream ();
		body.write (1);
		write (body, text.getBytes (UTF_16));
		frames.add (new Frame (id (ids), 0, body.toByteArray ()));
	}

	/**
	 * the picture held by an APIC (or PIC) frame if it is of the given type, or null.
	 */
	private AttachedPicture parsePicture (Frame frame, PictureType pictureType) {

		byte[] body = content (frame);
		if (body == null || body.length < 2) {
			return null;
		}
		int encoding = body[0];
		String mimeType;
		int pos;
		if (version == 2) {
			if (body.length < 5) {
				return null;
			}
			String format = new String (body, 1, 3, ISO_8859_1);
			mimeType = "image/" + (format.equalsIgnoreCase ("JPG") ? "jpeg" : format.trim ().toLowerCase ());
			pos = 4;
		} else {
			int end = terminator (body, 1, 0);
			mimeType = new String (body, 1, end - 1, ISO_8859_1);
			pos = end + 1;
		}
		if (pos >= body.length || (body[pos] & 0xFF) != pictureType.getValue ()) {
			return null;
		}
		pos++;
		int end = terminator (body, pos, encoding);
		String description = decode (body, pos, end, encoding);
		pos = Math.min (body.length, end + (encoding == 1 || encoding == 2 ? 2 : 1));

		byte[] image = new byte[body.length - pos];
		System.arraycopy (body, pos, image, 0, image.length);
		return new AttachedPicture (pictureType, mimeType, description, image);
	}

	/**
	 * the position of the string terminator of the given text encoding from start on, or the
	 * body's length if there is none.
	 */
	private static int terminator (byte[] body, int start, int encoding) {

		if (encoding == 1 || encoding == 2) {
			for (int i = start; i + 1 < body.length; i += 2) {
				if (body[i] == 0 && body[i + 1] == 0) {
					return i;
				}
			}
		} else {
			for (int i = start; i < body.length; i++) {
				if (body[i] == 0) {
					return i;
				}
			}
		}
		return body.length;
	}

	private static String decode (byte[] body, int start, int end, int encoding) {

		Charset charset = encoding == 1 ? UTF_16 : encoding == 2 ? UTF_16BE : encoding == 3 ? UTF_8 : ISO_8859_1;
		return new String (body, start, Math.max (0, end - start), charset);
	}

	/** removes the 0x00 that unsynchronisation puts after each 0xFF. */
	private static byte[] unsynchronise (byte[] data, int start, int end) {

		ByteArrayOutputStream out = new ByteArrayOutputStream ();
		for (int i = start; i < end; i++) {
			out.write (data[i]);
			if ((data[i] & 0xFF) == 0xFF && i + 1 < end && data[i + 1] == 0) {
				i++;
			}
		}
		return out.toByteArray ();
	}

	private static int syncsafe (byte[] data, int pos) {

		return ((data[pos] & 0x7F) << 21) | ((data[pos + 1] & 0x7F) << 14) | ((data[pos + 2] & 0x7F) << 7) | (data[pos + 3] & 0x7F);
	}

	private static int bigEndian (byte[] data, int pos) {

		return ((data[pos] & 0xFF) << 24) | ((data[pos + 1] & 0xFF) << 16) | ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
	}

	private static byte[] syncsafe (int value) {

		return new byte[] {(byte) ((value >> 21) & 0x7F), (byte) ((value >> 14) & 0x7F), (byte) ((value >> 7) & 0x7F), (byte) (value & 0x7F)};
	}

	private static byte[] bigEndian (int value) {

		return new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
	}

	private static void write (ByteArrayOutputStream out, byte[] bytes) {

		out.write (bytes, 0, bytes.length);
	}
}

// Stand-in for the native DjVu decoder, which is not available: it reads
// the page count and page sizes from the file's chunks and renders every page blank (white).
package org.lanreren.djvudroid.codec;

import org.lanreren.core.codec.BlankCodecDocument;
import org.lanreren.core.codec.CodecContext;
import org.lanreren.core.codec.CodecDocument;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class DjvuContext implements CodecContext
{
	private static final int DEFAULT_WIDTH = 1000;
	private static final int DEFAULT_HEIGHT = 1400;

	@Override
	public CodecDocument openDocument(String fileName)
	{
		final List<int[]> pages = new ArrayList<int[]>();
		try
		{
			RandomAccessFile in = new RandomAccessFile(fileName, "r");
			try
			{
				byte[] magic = new byte[4];
				in.readFully(magic);
				if (!"AT&T".equals(new String(magic, "ISO-8859-1")) || !"FORM".equals(readId(in)))
				{
					throw new RuntimeException("Not a DjVu file: " + fileName);
				}
				long end = in.getFilePointer() + 4 + (in.readInt() & 0xFFFFFFFFL);
				String type = readId(in);
				if ("DJVU".equals(type))
				{
					pages.add(readPageSize(in, end));
				}
				else if ("DJVM".equals(type))
				{
					int files = 0;
					while (in.getFilePointer() + 8 <= end)
					{
						String id = readId(in);
						long size = in.readInt() & 0xFFFFFFFFL;
						long next = in.getFilePointer() + size + (size & 1);
						if ("DIRM".equals(id))
						{
							in.readByte();
							files = in.readUnsignedShort();
						}
						else if ("FORM".equals(id) && "DJVU".equals(readId(in)))
						{
							pages.add(readPageSize(in, in.getFilePointer() - 4 + size));
						}
						in.seek(next);
					}
					// an indirect document keeps its pages in other files: only their number is known
					if (pages.isEmpty())
					{
						for (int i = 0; i < files; i++)
						{
							pages.add(new int[]{DEFAULT_WIDTH, DEFAULT_HEIGHT});
						}
					}
				}
			}
			finally
			{
				in.close();
			}
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
		if (pages.isEmpty())
		{
			throw new RuntimeException("No pages in " + fileName);
		}

		return new BlankCodecDocument(pages);
	}

	private static String readId(RandomAccessFile in) throws IOException
	{
		byte[] id = new byte[4];
		in.readFully(id);
		return new String(id, "ISO-8859-1");
	}

	/**
	 * The width and height from the INFO chunk of a page whose chunks run up to end.
	 */
	private static int[] readPageSize(RandomAccessFile in, long end) throws IOException
	{
		while (in.getFilePointer() + 8 <= end)
		{
			String id = readId(in);
			long size = in.readInt() & 0xFFFFFFFFL;
			if ("INFO".equals(id) && size >= 4)
			{
				int width = in.readUnsignedShort();
				int height = in.readUnsignedShort();
				if (width > 0 && height > 0)
				{
					return new int[]{width, height};
				}
				break;
			}
			in.seek(in.getFilePointer() + size + (size & 1));
		}
		return new int[]{DEFAULT_WIDTH, DEFAULT_HEIGHT};
	}
}

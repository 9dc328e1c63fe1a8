// Stand-in for the native PDF decoder, which is not available: it reads the
// page count and page sizes (MediaBox) from the file's uncompressed objects and renders every
// page blank (white).
package org.lanreren.pdfdroid.codec;

import org.lanreren.core.codec.BlankCodecDocument;
import org.lanreren.core.codec.CodecContext;
import org.lanreren.core.codec.CodecDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PdfContext implements CodecContext
{
	private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
	private static final Pattern COUNT = Pattern.compile("/Count\\s+(\\d+)");
	private static final String NUM = "\\s*(-?[\\d.]+)";
	private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[" + NUM + NUM + NUM + NUM + "\\s*\\]");

	@Override
	public CodecDocument openDocument(String fileName)
	{
		String text;
		try
		{
			File file = new File(fileName);
			byte[] data = new byte[(int) file.length()];
			InputStream in = new FileInputStream(file);
			try
			{
				int read = 0;
				while (read < data.length)
				{
					int n = in.read(data, read, data.length - read);
					if (n < 0)
					{
						break;
					}
					read += n;
				}
			}
			finally
			{
				in.close();
			}
			text = new String(data, "ISO-8859-1");
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
		if (!text.startsWith("%PDF"))
		{
			throw new RuntimeException("Not a PDF file: " + fileName);
		}

		int[] defaultSize = {612, 792};
		Matcher box = MEDIA_BOX.matcher(text);
		if (box.find())
		{
			defaultSize = size(box);
		}

		final List<int[]> pages = new ArrayList<int[]>();
		Matcher page = PAGE.matcher(text);
		while (page.find())
		{
			// the page's own MediaBox, if its object has one
			int start = Math.max(0, text.lastIndexOf(" obj", page.start()));
			int end = text.indexOf("endobj", page.end());
			box = MEDIA_BOX.matcher(text).region(start, end < 0 ? text.length() : end);
			pages.add(box.find() ? size(box) : defaultSize);
		}
		if (pages.isEmpty())
		{
			// page objects in compressed object streams: the page tree's count, if readable
			int count = 1;
			Matcher matcher = COUNT.matcher(text);
			while (matcher.find())
			{
				count = Math.max(count, Integer.parseInt(matcher.group(1)));
			}
			for (int i = 0; i < count; i++)
			{
				pages.add(defaultSize);
			}
		}

		return new BlankCodecDocument(pages);
	}

	private static int[] size(Matcher box)
	{
		int width = Math.round(Math.abs(Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1))));
		int height = Math.round(Math.abs(Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2))));
		return width > 0 && height > 0 ? new int[]{width, height} : new int[]{612, 792};
	}
}

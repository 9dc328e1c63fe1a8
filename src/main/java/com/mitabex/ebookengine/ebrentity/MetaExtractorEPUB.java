/*
 * Reads EPUB metadata by parsing META-INF/container.xml inside the book and then each rootfile's
 * package document it lists. From each package it takes book_title, numbered book_authorN entries
 * and a cover. The cover id comes from meta name="cover"; the manifest item with that id gives the
 * href and media type. When no cover id exists, the first item whose id contains "title" or
 * "cover" is used. Image items are read directly, and other types are parsed as markup to follow
 * their first img. The author counter and cover fields are instance state shared across rootfiles.
 */
package com.mitabex.ebookengine.ebrentity;

import com.mitabex.ebookengine.file.FileFactory;
import com.mitabex.ebookengine.file.eFile;
import com.mitabex.ebookengine.ui.itemview2.ItemData;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MetaExtractorEPUB extends MetaExtractorBase {
	private DocumentBuilder dBuilder;
	private XPath xPath;
	/**
	 * Never reset, so numbering continues across rootfiles and repeated extract calls. Two
	 * creators in the first rootfile give book_author1 and book_author2, and one in a second
	 * rootfile becomes book_author3.
	 */
	private int m_authorCount = 1;
	private static final String LOG_TAG = "MetaExtractorEPUB";
	
	/**
	 * Once set, these stop the lookup loops in later rootfiles, so the first cover found is kept.
	 */
	private String m_coverPageId = null;
	private String m_coverPageName = null;
	private String m_coverPageMeta = null;
	
	private static final String EPUB_TAG_CONTAINER = "container";
	private static final String EPUB_TAG_PACKAGE = "package";
	private static final String EPUB_TAG_ROOTFILES = "rootfiles";
	private static final String EPUB_TAG_ROOTFILE = "rootfile";

	public MetaExtractorEPUB(eFile file) {
		super(file);

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// never forget this!
		dbf.setValidating(false);
		// keep external entities and DTDs out of book content; unsupported features are skipped
		String[] disabledFeatures = {
				"http://xml.org/sax/features/external-general-entities",
				"http://xml.org/sax/features/external-parameter-entities",
				"http://apache.org/xml/features/nonvalidating/load-external-dtd"};
		// Each feature is set on its own so that one the parser rejects does not skip the others.
		for(String feature : disabledFeatures)
		{
			try
			{
				dbf.setFeature(feature, false);
			}
			catch(Exception e)
			{
			}
		}
		// If this fails, dBuilder or xPath stays null, and extract then lands in its catch and
		// returns null.
		try
		{
			dBuilder = dbf.newDocumentBuilder();
			XPathFactory pxFactory = XPathFactory.newInstance();
			xPath = pxFactory.newXPath();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

	}

	@Override
	public ItemData extract() {
		ItemData info = new ItemData();
		try {

			eFile containerFile = FileFactory.create(getFile().getRealFile(), "META-INF/container.xml");
			
			// parse xml file from ebook
			Document domDoc = dBuilder.parse(containerFile.getInputStream());

			// Each matched rootfile's full-path is a path inside the book, e.g.
			// "OEBPS/content.opf".
			NodeList list = (NodeList) xPath.evaluate("//"+EPUB_TAG_ROOTFILE,
					domDoc, XPathConstants.NODESET);

			for(int i=0; i< list.getLength(); i++)
			{
				Element el = (Element)list.item(i);
				readContent(el.getAttribute("full-path"), info);
			}

			return info;
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure here returns null rather than the partly filled info.
			return null;
		}
	}

	private void readContent(String epub_content_filename, ItemData info)
	{
		try{
			eFile contentFile =  FileFactory.create(getFile().getRealFile(), epub_content_filename);
			Document domDocument = dBuilder.parse(contentFile.getInputStream());
			// The folder of the package document, e.g. "OEBPS/" for "OEBPS/content.opf". Manifest
			// hrefs are relative to it and get joined at the cover lookup.
			String dir = FilenameUtils.getPath(epub_content_filename);

			NodeList list;
			// local-name() matches regardless of prefix, so dc:title is found; only the first
			// title is kept.
			list = (NodeList) xPath.evaluate(
					"//*[local-name()='title']", domDocument,
					XPathConstants.NODESET);
			if (list.getLength() > 0) {
				info.put("book_title", ((Element) list.item(0))
						.getTextContent());
			}

			list = (NodeList) xPath.evaluate(
					"//*[local-name()='creator']", domDocument,
					XPathConstants.NODESET);
			// Contributors are used only when there are no creators at all.
			if (list.getLength() == 0)
				list = (NodeList) xPath.evaluate(
						"//*[local-name()='contributor']", domDocument,
						XPathConstants.NODESET);
			for (int i = 0; i < list.getLength(); i++) {
				Element el = (Element) list.item(i);
				info.put("book_author" + (m_authorCount++), el.getTextContent());
			}

			// get cover page name
			list = (NodeList) xPath.evaluate("//metadata/meta[@name]",
					domDocument, XPathConstants.NODESET);
			// The first meta named "cover" sets the id.
			for (int i = 0; m_coverPageId == null && i < list.getLength(); i++) {
				Element el = (Element) list.item(i);

				final String nodeName = el.getAttribute("name");
				if (nodeName != null && nodeName.equals("cover"))
					m_coverPageId = el.getAttribute("content");
			}

			list = (NodeList) xPath.evaluate("//manifest/item",
					domDocument, XPathConstants.NODESET);

			for (int i = 0; m_coverPageName == null && i < list.getLength(); i++) {
				Element el = (Element) list.item(i);

				final String nodeId = el.getAttribute("id");
				if (nodeId == null)
					continue;

				boolean found = false;
				if (m_coverPageId != null) {
					if (nodeId.equals(m_coverPageId))
						found = true;
				} else if (nodeId.indexOf("title")!=-1 || nodeId.indexOf("cover")!=-1)	{
					found = true;
				}

				if (found) {
					m_coverPageName = dir + el.getAttribute("href");
					m_coverPageMeta = el.getAttribute("media-type");
				}
			}

			// extract cover page
			if(m_coverPageName != null )
			{
				// A media type such as "image/jpeg" means raw image bytes; anything else is parsed
				// as markup.
				if(m_coverPageMeta.startsWith("image"))
				{
					saveCovers(IOUtils.toByteArray(FileFactory.create(getFile().getRealFile(), m_coverPageName).getInputStream()), info);
				}
				else /* in this case, we assume it is html, we would extract image from that html content */
				{
					byte[] bytes = extractImage(FileFactory.create(getFile().getRealFile(), m_coverPageName));
					if(bytes!=null)
						saveCovers(bytes, info);

				}
			}

		}
		catch(Exception e)
		{
			// An error in one rootfile keeps the keys already put, and extract moves on to the
			// next rootfile.
			e.printStackTrace();
		}

	}

	private byte[] extractImage(eFile ref)
	{
		byte[] ret = null;
		try 
		{
			// parse xml file from ebook
			Document domDoc = dBuilder.parse(ref.getInputStream());

			// Only the first img with a src is used. Any failure leaves ret null, and the caller
			// then skips saveCovers.
			NodeList list = (NodeList) xPath.evaluate("//img[@src]",
					domDoc, XPathConstants.NODESET);

			Element el = null;
			if(list.getLength()>0)
			{
				el =(Element) list.item(0);
			}

			if(el!=null)
			{
				final String src = el.getAttribute("src");
				// src is relative to the cover page's folder: "OEBPS/Text/cover.xhtml" with
				// "../Images/c.jpg" gives "OEBPS/Images/c.jpg".
				ret = IOUtils.toByteArray(FileFactory.create(getFile().getRealFile(),
						FilenameUtils.normalize(FilenameUtils.getPath(m_coverPageName) + src, true)).getInputStream());
			}
		}
		catch(Exception e){}

		return ret;
	}

}

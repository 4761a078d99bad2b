/*
 * Opens an EPUB by unzipping it beside the archive in the constructor, then reads its XML with DOM
 * parsers to build a chapter list holding plain text. readOPF calls parseContainer to find the OPF
 * package file named in container.xml, then records the href of the manifest item whose id is
 * "ncx". readNCX must come after it, since it needs the opfPath and ncxpath fields that readOPF
 * leaves behind. readNCX walks every navPoint, and getLines turns each chapter file into text;
 * files inside the unpacked tree are found by a recursive, case-insensitive name search.
 */
package com.lorrazo.ebook;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ParseEpub {

	/**
	 * Folder of the OPF file with its trailing separator, set by readNCX; being static, it is
	 * shared by every instance and holds the value from the last book read.
	 */
	public static String ncxAtRootPath = null;
	public static String bookName = null;
	/**
	 * Result slot for getFileByName; it is never reset, so it keeps the previous match between
	 * searches.
	 */
	File f = null;
	String ncxpath = null;
	String opfPath = null;
	String filePath;
	String readPath;

	public ParseEpub(String path) {

		this.filePath = path;

		// Extraction happens here, so readPath is the folder the archive was unpacked into, ending
		// in a separator, e.g. "/sdcard/1001/abc/".
		this.readPath = ParseZip.ExtractFile(filePath);

	

	}

	public void getFileStorePath(String filePath) {
		if (filePath != null) {
			File file = new File(filePath);
			if (!file.exists()) {

			}
		}
	}

	/**
	 * Searches depth-first; recursive calls store their match in f instead of returning it, so the
	 * last matching file visited wins. With a null argument, or when nothing matches, it returns
	 * whatever f already held.
	 */
	private File getFileByName(String fileName, String path) {
		if (fileName == null || path == null) {
			return f;
		}
		File file = new File(path);

		if (file.exists()) {
			File[] files = file.listFiles();

			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					getFileByName(fileName, files[i].getPath());
				} else if (files[i].isFile()) {
					if (files[i].getName().equalsIgnoreCase(fileName)) {
						f = files[i];
					}
				}
			}

		}
		return f;

	}

	public String getMimeType() {

		File file = getFileByName("mimetype", readPath);

		String content = "";
		FileInputStream fin = null;

		// The file is read in 256-byte chunks, and each chunk is decoded on its own with the
		// platform default charset before being joined.
		byte[] bte = new byte[256];
		try {
			fin = new FileInputStream(file);

			int count;
			while ((count = fin.read(bte)) != -1) {
				content = content.concat(new String(bte, 0, count));
			}

		} catch (FileNotFoundException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		} finally {
			if (fin != null) {
				try {
					fin.close();
				} catch (IOException e) {

				}
			}
		}

		return content;
	}

	/**
	 * Visits every rootfile element and keeps the full-path of the last one, so a container
	 * listing several packages yields the final path; returns null if container.xml is absent or
	 * fails to parse.
	 */
	public String parseContainer() {
		File filecontainer = getFileByName("container.xml", readPath);
		Document document = getDocument(filecontainer);
		if (document == null) {
			return null;
		}
		String opfName = null;
		NodeList rootfileList = document.getElementsByTagName("rootfile");
		if (rootfileList == null) {
			return null;
		}
		for (int i = 0; i < rootfileList.getLength(); i++) {

			Node rootfile = rootfileList.item(i);

			if (rootfile.getNodeType() != rootfile.TEXT_NODE) {
				NamedNodeMap rootfileAttrs = rootfile.getAttributes();
				if (rootfileAttrs == null) {
					return null;
				}
				opfName = rootfileAttrs.getNamedItem("full-path").getNodeValue();

			}
		}

		return opfName;
	}

	// Keeps the parser from loading external entities and DTDs; unsupported features are skipped
	private static void disableExternalEntities(DocumentBuilderFactory factory) {
		String[] features = {
				"http://xml.org/sax/features/external-general-entities",
				"http://xml.org/sax/features/external-parameter-entities",
				"http://apache.org/xml/features/nonvalidating/load-external-dtd" };
		for (String feature : features) {
			try {
				factory.setFeature(feature, false);
			} catch (ParserConfigurationException e) {
				// feature not supported by this parser
			}
		}
	}

	/**
	 * Returns null for a null or missing file, and also when parsing fails, after logging the
	 * exception.
	 */
	public Document getDocument(File f) {
		if (f == null || !f.exists()) {
			return null;
		}
		Document document = null;
		DocumentBuilderFactory dBuilderFty = DocumentBuilderFactory
				.newInstance();
		disableExternalEntities(dBuilderFty);
		DocumentBuilder dBuilder;
		try {
			dBuilder = dBuilderFty.newDocumentBuilder();
			document = dBuilder.parse(f);

		} catch (ParserConfigurationException e) {

			e.printStackTrace();
			Log.e("tag", "dBuilderparse", e);
		} catch (SAXException e) {
			e.printStackTrace();
			Log.e("tag", "SAXException", e);

		} catch (IOException e) {

			e.printStackTrace();
			Log.e("tag", "IOException", e);
		}

		return document;
	}

	public void readOPF() {

		// full-path is relative to the archive root, so it is joined onto readPath, e.g.
		// "/sdcard/1001/abc/" + "OEBPS/content.opf".
		opfPath = readPath + parseContainer();
		System.out.println(opfPath);
		File fopf = new File(opfPath);
		if (fopf.exists()) {
			DocumentBuilderFactory dBuilderFty = DocumentBuilderFactory
					.newInstance();
			disableExternalEntities(dBuilderFty);
			DocumentBuilder dBuilder;
			Document document = null;
			try {
				dBuilder = dBuilderFty.newDocumentBuilder();
				document = dBuilder.parse(fopf);

				// Manifest
				NodeList manifestList = document
						.getElementsByTagName("manifest");

				for (int m = 0; m < manifestList.getLength(); m++) {
					Node manifest = manifestList.item(m);
					if (manifest.getNodeType() != manifest.TEXT_NODE) {
						NodeList l = manifest.getChildNodes();
						for (int n = 0; n < l.getLength(); n++) {
							Node item = l.item(n);
							if (item.getNodeType() != item.TEXT_NODE) {
								NamedNodeMap itemMap = item.getAttributes();
								if (itemMap != null
										&& itemMap.getNamedItem("id") != null) {
									String itemId = itemMap.getNamedItem("id")
											.getNodeValue();
									// The break leaves only the item loop; any later manifest
									// element is still scanned and can replace ncxpath.
									if (itemId.equals("ncx")) {
										ncxpath = itemMap.getNamedItem("href")
												.getNodeValue();
										System.out.println(ncxpath);
										break;
									}
								}
							}
						}
					}
				}

			} catch (ParserConfigurationException e) {

				e.printStackTrace();
				Log.e("tag", "dBuilderparse", e);
			} catch (SAXException e) {
				e.printStackTrace();
				Log.e("tag", "SAXException", e);

			} catch (IOException e) {

				e.printStackTrace();
				Log.e("tag", "IOException", e);
			}

		}

	}

	/**
	 * Returns null when readOPF has not set both paths, or when the NCX file is missing or fails
	 * to parse. Otherwise it yields one chapter per navPoint in document order, nested ones
	 * included, since getElementsByTagName searches the whole tree.
	 */
	public  ArrayList<XPSBookChapter> readNCX() {
		/** The ncx file lies in the opf directory: opf dir + ncxpath **/

		String ncxfullpath = null;
		XPSBookChapter ec = null;
		if (opfPath != null && ncxpath != null) {
			 // Keeps everything up to and including the last separator, so
			 // "/sdcard/1001/abc/OEBPS/content.opf" gives "/sdcard/1001/abc/OEBPS/", and ncxpath
			 // "toc.ncx" resolves beside the OPF.
			 ncxAtRootPath = opfPath.substring(0,
					opfPath.lastIndexOf(File.separator) + 1);

			ncxfullpath = ncxAtRootPath + ncxpath;
			System.out.print(ncxfullpath);
		}
		if (ncxfullpath == null) {

			return null;
		}
		File fncx = new File(ncxfullpath);
		if (!fncx.exists()) {
			return null;
		}

		Document document = getDocument(fncx);

		if (document == null) {
			return null;

		}

		NodeList ncxList = document.getElementsByTagName("navPoint");
		if (ncxList == null) {
			return null;
		}
		ArrayList<XPSBookChapter> chapterlist = new ArrayList<XPSBookChapter>();
		for (int i = 0; i < ncxList.getLength(); i++) {

			Node ncxNode = ncxList.item(i);

			if (ncxNode.getNodeType() != ncxNode.TEXT_NODE
					&& ncxNode.hasChildNodes()) {
				NamedNodeMap ncxNodeMap = ncxNode.getAttributes();
				if (ncxNodeMap == null) {
					return chapterlist;
				}
				String id;
				int order;
				String title;
				String src = null;
				// Each navPoint is expected to carry an id and a numeric playOrder; parseInt
				// throws NumberFormatException if playOrder is not an integer.
				id = ncxNodeMap.getNamedItem("id").getNodeValue();
				order = Integer.parseInt((ncxNodeMap.getNamedItem("playOrder")
						.getNodeValue()));
				// The title is the text under navLabel/text, and the src of the content child
				// names the chapter file relative to the NCX folder.
				title = DocumentParse.getSubNodeValueByName(ncxNode,
						"navLabel/text");
				Node contentNode = DocumentParse.getSubNodeByName(ncxNode,
						new String[] { "content" });
				NamedNodeMap contentMap = contentNode.getAttributes();
				if (contentMap != null)
					src = contentMap.getNamedItem("src").getNodeValue();
				ec = new XPSBookChapter(id, order, title, src);
				// Each chapter file is read and converted to text while the list is built.
				// A src may point into its file with a #fragment; the chapter is the whole file.
				ec.lines = getLines(ncxAtRootPath + src.split("#")[0]);
			}
			chapterlist.add(ec);

		}
		return chapterlist;

	}

	/**
	 * Returns null if the file is missing. Otherwise the whole file goes to the HtmlRegexpUtil
	 * calls: FindTitle takes the title, replaceHead gives the body, each "</p>" is swapped for
	 * "<br />", and filterHtml runs over the title, a newline and that body.
	 */
	public static String getLines(String path) {
		String content = readFileByBytes(path);

		if (content == null) {
			return null;
		} else {
			String title = HtmlRegexpUtil.FindTitle(content);
			String body = HtmlRegexpUtil.replaceHead(content);
			String bodyWithBreaks = HtmlRegexpUtil.filterHtmlTag(body, "</p>", "<br />");
			return HtmlRegexpUtil.filterHtml(title + "\n" + bodyWithBreaks);

		}

	}

	public static String readFileByBytes(String fileName) {
		String res = null;
		if (fileName == null) {
			return null;
		}
		File file = new File(fileName);
		if (!file.exists()) {
			return null;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(fileName);

			// The buffer is sized by available() and filled by one read call, and the bytes are
			// decoded with the platform default charset. Any exception is printed and null is
			// returned.
			byte[] bytes = new byte[in.available()];

			in.read(bytes);
			res = new String(bytes);

		}

		catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {

				}
			}
		}
		return res;
	}

}

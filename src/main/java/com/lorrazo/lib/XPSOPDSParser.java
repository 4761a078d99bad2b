/*
 * Parses an OPDS (Atom) feed with SAX into a list of XPSBook. Each "entry" start tag begins a
 * book, and "link" tags inside it set the cover, the thumbnail and the epub download link. Element
 * text is gathered in a buffer that is reset at every start tag and copied into the book's title,
 * author, update time or description at the matching end tag. parse returns the books, or null if
 * parsing fails.
 */
package com.lorrazo.lib;

import com.lorrazo.info.XPSBook;
import com.lorrazo.xlib.dataservice.XDataUtil;
import com.lorrazo.xlib.util.XLog;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XPSOPDSParser {
	public XPSOPDSParser() {
	}
	
	class OPDSHandler extends DefaultHandler {
		ArrayList<XPSBook> books;
		XPSBook book;
		StringBuilder sbText;
		
		/**
		 * Must run before parsing, because startElement uses sbText without a null check.
		 */
		public void init() {
			book = null;
			books = new ArrayList<XPSBook>(16);
			sbText = new StringBuilder(64);
		}
		
		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			super.characters(ch, start, length);
			if (sbText != null) 
				sbText.append(ch, start, length);
		}
		
		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, name, attributes);
			
			// localName is filled because the factory is namespace aware. A new entry replaces any
			// unfinished book.
			if (localName.equals("entry")) {
				book = new XPSBook();
			} else if (book != null && "link".equals(localName)
					&& attributes != null && attributes.getLength() > 0) {
				String type = attributes.getValue("type");
				String href = attributes.getValue("href");
				String rel = attributes.getValue("rel");

				if ("http://opds-spec.org/cover".equals(rel)) {
					book.coverUrl = href;
				} else if ("http://opds-spec.org/thumbnail".equals(rel)) {
					book.setIconUrl(href);
				}
				
				if ("application/epub+zip".equals(type)) {
					// A relative epub href gets a fixed host prefix.
					if (href.toLowerCase().indexOf("://") < 0) {
						href = "http://www.bookstore.example" + 
								href;
					}
					book.link = href;
				}
			}
			
			// A buffer that has grown past 64 chars is replaced and any other buffer is emptied.
			// This way an end tag sees only the text since the latest start tag.
			if (sbText.capacity() > 64) {
				sbText = null;
				sbText = new StringBuilder(64);
			} else if (sbText.length() > 0) {
				sbText.delete(0, sbText.length());
			}
		}

		@Override
		public void endElement(String uri, String localName, String name)
				throws SAXException {
			super.endElement(uri, localName, name);
			
			// Elements outside an entry, such as the feed's own title, are skipped.
			if (book == null) return;
			
			if ("entry".equals(localName) && book != null) {
				books.add(book);
				book = null;
			}
			else if ("title".equals(localName)) {
				book.title = sbText.toString();
			} else if ("name".equals(localName)) {
				// Takes any "name" inside the entry, which in Atom is the author's name.
				book.author = sbText.toString();
			} else if ("updated".equals(localName)) {
				book.updateTime = XDataUtil.getInstance().stringToDate(sbText.toString());
			} else if ("content".equals(localName)) {
				book.desc = sbText.toString();
			}
		}
	}

	public ArrayList<XPSBook> parse(InputStream in) {
		ArrayList<XPSBook> ret = null;
		
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		try {
			// keep the parser from resolving external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			// parser does not support these features
		}
		try {
			SAXParser parser = factory.newSAXParser();
			OPDSHandler handler = new OPDSHandler();
			handler.init();
			parser.parse(in, handler);
			
			ret = handler.books;
		} catch (Exception e) {
			XLog.error("XPSOPDSParser.parse", e);
		}
		
		
		return ret;
	}
	
}

/*
 * Streams XML through SAX into IXData records of a caller-chosen class, or pulls an error id and
 * message out of an error response. Every handler shares a constructor that optionally installs a
 * simplified/traditional Chinese text converter chosen by a resource flag and the device locale.
 * XDataHandler watches one target element name. In element mode each target becomes one record
 * built from its child elements' texts. In the attribute modes each target's XML attributes become
 * a record, nested targets are linked to their enclosing record through a stack of parent ids, and
 * the text mode also stores the element text. parseDatas runs any handler over a stream; the
 * results are then read back from the handler.
 */
package com.lorrazo.xlib.dataservice;

import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.ui.Res;
import com.lorrazo.xlib.util.XLog;
import com.lorrazo.xlib.util.XSTConverter;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XXmlParser {
	final static public int MODE_ELEMENT = 1;
	final static public int MODE_ATTRIBUTE = 2;
	final static public int MODE_ATTRIBUTE_TEXT = 3;
	final static public String TEXT_NODE_NAME = "@text";
	
	/**
	 * Keys are lowercased local names, so attribute lookups later must use lowercase keys.
	 */
	private static HashMap<String, String> getAttributes(Attributes attributes) {
		int count = attributes.getLength();
		HashMap<String, String> ret = new HashMap<String, String>(count);
		for (int i = 0; i < count; ++i) {
			ret.put(attributes.getLocalName(i).toLowerCase(), attributes.getValue(i));
		}
		return ret;
	}

	/**
	 * Captures the id attribute of the first error element and the text that follows its start
	 * until the next element end of any kind, so text after a nested child closes is not
	 * collected. A non-numeric id throws out of the parse, which parseDatas logs before returning
	 * false.
	 */
	public static class XErrorHandler extends XDefaultHandlerWithConverter {
		boolean mFlag;
		int mErrorId;
		StringBuilder mTextBuf;

		public String getErrorText() {
			if (mConverter != null)
				return mConverter.convertText(mTextBuf.toString());
			else
				return mTextBuf.toString();
		}

		public int getErrorId() {
			return mErrorId;
		}

		public XErrorHandler() {
			mFlag = false;
			mErrorId = 0;
			mTextBuf = new StringBuilder(64);
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			if (mFlag && mTextBuf != null)
				mTextBuf.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String name)
				throws SAXException {
			super.endElement(uri, localName, name);
			
			if (mFlag)
				mFlag = false;
		}

		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, name, attributes);
			
			if (!mFlag && "error".equals(localName)) {
				mFlag = true;

				if (attributes != null) {
					String id = attributes.getValue("id");
					if (id != null)
						mErrorId = Integer.parseInt(id);
				}
			}
		}
	}

	/**
	 * The flag resource selects conversion: 1 converts to simplified only when the locale is
	 * zh-CN, 2 converts to traditional only when it is not, 3 follows the locale (simplified for
	 * zh-CN, traditional otherwise); other values, an empty string or a missing resource leave
	 * mConverter null, and a non-numeric value throws here.
	 */
	public static class XDefaultHandlerWithConverter extends DefaultHandler {
		protected XSTConverter mConverter;
		public XDefaultHandlerWithConverter() {
			XDataService service = XDataService.getInstance();

			if (service.getContext() != null && Res.string.use_stconvert != 0) {
				String str = service.getContext().getResources().getString(Res.string.use_stconvert);

				if (str != null && str.length() > 0) {
					int type = XSTConverter.TO_SIMPLIFIED;
					int nType = Integer.parseInt(str);
					str = Locale.getDefault().getLanguage() + Locale.getDefault().getCountry();
					boolean bSimplified = "zhcn".equalsIgnoreCase(str);

					if (1 == nType) {
						if (bSimplified) {
							mConverter = new XSTConverter(service.getContext());
							mConverter.setConvertType(XSTConverter.TO_SIMPLIFIED);
						}
					} else if (2 == nType) {
						if (!bSimplified) {
							mConverter = new XSTConverter(service.getContext());
							mConverter.setConvertType(XSTConverter.TO_TRADITIONAL);
						}
					} else if (3 == nType) {// system locale
						mConverter = new XSTConverter(service.getContext());
						if (!bSimplified)
							type = XSTConverter.TO_TRADITIONAL;
						mConverter.setConvertType(type);
					}
				}
			}
		}
	}

	/**
	 * mFlag is true while inside a target element; mLayers holds the open records in the attribute
	 * modes, and its top supplies the parent id for a nested target.
	 */
	public static class XDataHandler extends XDefaultHandlerWithConverter {
		int mMode;
		String mNodeName;
		Class<?> mDataClass;
		boolean mFlag;
		StringBuilder mTextBuf;
		/**
		 * Capacity the text buffer is reset to whenever it has grown past it, so one long text
		 * does not keep a large buffer for the rest of the parse.
		 */
		int TextBufSize = 64;
		HashMap<String, String> mAttributes;
		ArrayList<IXData> mDatas;
		ArrayList<IXData> mLayers;
		HashMap<String, HashMap<String, String>> mOtherNodes;

		public XDataHandler(int mode, String node, Class<?> dataClass) {
			mMode = mode;
			mNodeName = node;
			mDataClass = dataClass;
			mFlag = false;
			mTextBuf = new StringBuilder(TextBufSize);
			mAttributes = null;
			mDatas = new ArrayList<IXData>();
			mLayers = new ArrayList<IXData>(3);
		}
		
		/**
		 * Takes comma-separated element names, e.g. "page,total"; each name's attributes outside
		 * target elements are recorded, with a later occurrence replacing an earlier one.
		 */
		public void setParseOtherNode(String nodes) {
			if (nodes != null) {
				mOtherNodes = new HashMap<String, HashMap<String,String>>();
				StringTokenizer st = new StringTokenizer(nodes, ",");
				while (st.hasMoreTokens())
					mOtherNodes.put(st.nextToken(), null);
			} else {
				mOtherNodes = null;
			}
		}
		
		/**
		 * setParseOtherNode must have been called with a non-null list first; an unlisted or
		 * unseen name gives null.
		 */
		public HashMap<String, String> getOtherNodes(String node) {
			return mOtherNodes.get(node);
		}

		public ArrayList<IXData> getDatas() {
			return mDatas;
		}

		/**
		 * The data class needs a public no-argument constructor; on failure the error is logged
		 * and null returned. Records get temporary ids from the store so parent links can refer to
		 * them before saving.
		 */
		private IXData addData(HashMap<String, String> attributes) {
			if (attributes != null && mDataClass != null) {
				try {
					IXData data = (IXData)mDataClass.newInstance();
					if (mConverter != null)
						mConverter.convertTexts(attributes);
					data.setAttributes(attributes);
					mDatas.add(data);
					data.setDataId(XDataService.getInstance().getStore().genTmpId());
					return data;
				} catch (Exception e) {
					XLog.error("XDataHandler.addData error: ", e);
				}
			}
			return null;
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			if (mFlag && mTextBuf != null)
				mTextBuf.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String name)
				throws SAXException {
			super.endElement(uri, localName, name);
			
			if (mFlag) {
				if (mNodeName.equals(localName)) {
					mFlag = false;

					// In element mode the record is created only now, after all child texts are
					// collected, so records appear in order of target end tags.
					if (MODE_ELEMENT == mMode) {
						addData(mAttributes);
						mAttributes = null;
					} else {
						if (mLayers.size() > 0) {
							if (MODE_ATTRIBUTE_TEXT == mMode && mTextBuf != null && mTextBuf.length() > 0) {
								IXData data = mLayers.remove(mLayers.size()-1);
								HashMap<String, String> textAttrs = new HashMap<String, String>(1);
								textAttrs.put(TEXT_NODE_NAME, mTextBuf.toString());
								mTextBuf.delete(0, mTextBuf.length());
								if (mConverter != null)
									mConverter.convertTexts(textAttrs);
								// The text arrives as a second setAttributes call holding only the
								// @text entry, after the XML attributes were set at start.
								data.setAttributes(textAttrs);
							} else {
								mLayers.remove(mLayers.size()-1);
							}
						}
						// an enclosing target node is still open: its end must come here too
						mFlag = mLayers.size() > 0;
					}
				} else if (MODE_ELEMENT == mMode && mAttributes != null
						&& mTextBuf != null) {
					// The child's text was collected since its start tag cleared the buffer:
					// <item><name>A</name><id>7</id></item> yields {name=A, id=7}.
					mAttributes.put(localName.toLowerCase(), mTextBuf.toString());
				}
			}
		}

		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, name, attributes);
			
			if (!mFlag) {
				if (mNodeName.equals(localName))
					mFlag = true;
				else {
					if (mOtherNodes != null && mOtherNodes.containsKey(localName)) {
						HashMap<String, String> set = getAttributes(attributes);
						if (mConverter != null)
							mConverter.convertTexts(set);
						// Outside a target, only listed other nodes are captured; everything else
						// is ignored.
						mOtherNodes.put(localName, set);
					}
					return;
				}
			}

			if (mNodeName.equals(localName)) {
				if (MODE_ELEMENT != mMode) {
					HashMap<String, String> set = getAttributes(attributes);
					if (mConverter != null)
						mConverter.convertTexts(set);
					IXData data = addData(set);
					if (data != null) {
						// A top-level target gets parent id 0; a nested one points to the record
						// of the innermost open target.
						if (mLayers.size() > 0)
							data.setParentId(mLayers.get(mLayers.size()-1).getDataId());
						else
							data.setParentId(0);
						mLayers.add(data);
					}
				} else {
					mAttributes = new HashMap<String, String>();
				}
			} else if (MODE_ELEMENT == mMode) {
				// Each child start empties the buffer so whitespace or earlier siblings' text does
				// not leak into the next child value.
				if (mTextBuf.capacity() > TextBufSize) {
					mTextBuf = null;
					mTextBuf = new StringBuilder(TextBufSize);
				} else if (mTextBuf.length() > 0) {
					mTextBuf.delete(0, mTextBuf.length());
				}
			}
		}
	}

	/**
	 * Returns true only when the whole document parsed; on failure the error is logged, false
	 * returned, and the handler keeps whatever it built before the error.
	 */
	public boolean parseDatas(InputStream in, DefaultHandler handler) {
		XLog.debug("parseDatas...");
		boolean ret = false;

		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Namespace awareness makes SAX fill localName, which every handler here matches on;
		// without it localName can be empty.
		factory.setNamespaceAware(true);
		try {
			// Turns off loading of external general and parameter entities during parsing.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			// parser does not support these features
		}

		try {
			SAXParser parser = factory.newSAXParser();
			parser.parse(in, handler);
			XLog.debug("parseDatas OK.");
			ret = true;
		} catch (Exception e) {
			XLog.error("XXmlParser.parseDatas", e);
		}

		return ret;
	}
}

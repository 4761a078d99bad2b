/*
 * SAX handler that sorts one config document into a map and a flat channel list. The first element
 * under xps opens a section until its end tag. Config children become trimmed text values,
 * ui-styles children become attribute maps keyed by element name, and forms children become a list
 * of attribute maps. Channels are tracked on a stack so each gets its enclosing channel's id as
 * parent. parseConfig is true only when parsing succeeds and an xps element was seen.
 */
package com.lorrazo.lib;

import com.lorrazo.info.XPSChannel;
import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.data.XDataArray;
import com.lorrazo.xlib.dataservice.XXmlParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 集团配置解析. The format (XPS_default.xml and the server's url-conf answer):
 * <pre>
 * &lt;xps&gt;
 *   &lt;config&gt;&lt;group&gt;demo&lt;/group&gt;&lt;url-conf&gt;...&lt;/url-conf&gt;...&lt;/config&gt;
 *   &lt;ui-styles&gt;&lt;main homestyle="0" logo="..."/&gt;&lt;header bgcolor="..."/&gt;&lt;/ui-styles&gt;
 *   &lt;forms&gt;&lt;form guid="1" title="..." link="..." url="..." type="0"/&gt;&lt;/forms&gt;
 *   &lt;channels&gt;&lt;channel guid="..." title="..." style="1" ...&gt;&lt;channel .../&gt;&lt;/channel&gt;&lt;/channels&gt;
 * &lt;/xps&gt;
 * </pre>
 * Config values keep their element names (e.g. dateModified); attribute names are lower-cased.
 */
public class XPSXmlParser extends XXmlParser {

	public boolean parseConfig(InputStream in, HashMap<String, Object> configs, XDataArray<IXData> channels) {
		ConfigHandler handler = new ConfigHandler(configs, channels);
		return parseDatas(in, handler) && handler.mFound;
	}

	static class ConfigHandler extends XDefaultHandlerWithConverter {
		/**
		 * Set by any xps element; parseConfig fails without it even when the XML parsed.
		 */
		boolean mFound = false;
		/**
		 * Name of the open top-level section, or null between sections.
		 */
		String mSection = null;
		/**
		 * Reset at every start and end tag, so an end tag reads only the text since the last tag.
		 */
		StringBuilder mTextBuf = new StringBuilder(64);
		HashMap<String, Object> mConfigs;
		XDataArray<IXData> mChannels;
		HashMap<String, HashMap<String, String>> mUiStyles;
		ArrayList<HashMap<String, String>> mForms;
		/**
		 * Stack of open channel elements; its top is the parent of the next channel.
		 */
		ArrayList<XPSChannel> mLayers = new ArrayList<XPSChannel>(4);

		ConfigHandler(HashMap<String, Object> configs, XDataArray<IXData> channels) {
			mConfigs = configs;
			mChannels = channels;
		}

		private HashMap<String, String> attributes(Attributes attributes) {
			HashMap<String, String> ret = new HashMap<String, String>(attributes.getLength());
			for (int i = 0; i < attributes.getLength(); i++) {
				// Keys are lower-cased local names, so bgColor and bgcolor read the same.
				ret.put(attributes.getLocalName(i).toLowerCase(), attributes.getValue(i));
			}
			if (mConverter != null)
				mConverter.convertTexts(ret);
			return ret;
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			// SAX may split text over several calls, so it is gathered here and read at the end
			// tag.
			mTextBuf.append(ch, start, length);
		}

		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException {
			mTextBuf.delete(0, mTextBuf.length());
			if ("xps".equals(localName)) {
				mFound = true;
			} else if (mSection == null) {
				mSection = localName;
				if ("ui-styles".equals(localName)) {
					mUiStyles = new HashMap<String, HashMap<String, String>>(4);
					// The map is put into configs before it is filled, so later entries land in
					// the stored map.
					mConfigs.put("ui-styles", mUiStyles);
				} else if ("forms".equals(localName)) {
					mForms = new ArrayList<HashMap<String, String>>(4);
					mConfigs.put("forms", mForms);
				}
			} else if ("ui-styles".equals(mSection)) {
				mUiStyles.put(localName, attributes(attributes));
			} else if ("forms".equals(mSection)) {
				mForms.add(attributes(attributes));
			} else if ("channels".equals(mSection) && mChannels != null) {
				XPSChannel channel = new XPSChannel();
				channel.setAttributes(attributes(attributes));
				// 临时ID由构造时取得；顶级频道的父ID为1，子频道为上级频道的ID
				channel.setParentId(mLayers.isEmpty() ? XPSChannel.ID_ROOT : mLayers.get(mLayers.size() - 1).getDataId());
				mChannels.add(channel);
				// Pushed even when it has no children; its own end tag pops it again.
				mLayers.add(channel);
			}
		}

		@Override
		public void endElement(String uri, String localName, String name) throws SAXException {
			if (localName.equals(mSection)) {
				mSection = null;
			} else if ("config".equals(mSection)) {
				// Each config child is stored under its element name, e.g. <group> demo </group>
				// gives group=demo. A repeated element keeps its last value.
				String val = mTextBuf.toString().trim();
				if (mConverter != null)
					val = mConverter.convertText(val);
				mConfigs.put(localName, val);
			} else if ("channels".equals(mSection) && !mLayers.isEmpty()) {
				// Each end tag inside channels pops one layer, matching the push in startElement.
				mLayers.remove(mLayers.size() - 1);
			}
			mTextBuf.delete(0, mTextBuf.length());
		}
	}
}

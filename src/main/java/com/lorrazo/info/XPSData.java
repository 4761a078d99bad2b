/*
 * Abstract base for every info item, adding on top of XDataImpl an icon path and URL, a seq order,
 * a guid, extension properties and an opened flag. The default open marks the item opened,
 * notifies the listener synchronously and returns 2, and close clears the flag; subclasses such as
 * XPSChannel override both. Icon and seq values round-trip through setAttributes and
 * getAttributes, and getDataTypeId maps the runtime class to the DATA_ codes.
 */
package com.lorrazo.info;

import com.lorrazo.lib.XPSDataListener;
import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.data.JsonPropSet;
import com.lorrazo.xlib.data.XDataImpl;
import com.lorrazo.xlib.statistics.XStatistic;
import com.lorrazo.xlib.ui.IXDataItem;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 抽象基类
 * 
 */
public abstract class XPSData extends XDataImpl implements IXDataItem, Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * mIcon holds the local icon path, and mIconUrl holds the remote address it comes from.
	 */
	protected String	mIcon = null;
	protected String	mIconUrl = null;
	protected int		mSeq = 0;
	protected boolean   mOpened;
	
	/**
	 * Type codes shared by getDataTypeId, typeName and XPSChannel.getChildType.
	 */
	public static final int DATA_CHANNEL	= 1;
	public static final int DATA_ARTICLE	= 2;
	public static final int DATA_ADVERT		= 3;
	public static final int DATA_STATISTIC	= 4;
	public static final int DATA_MEDIA		= 5;
	public static final int DATA_BOOK		= 6;
	public static final int DATA_FIELD      = 7;
	public static final int DATA_GROUP		= 8;
	
	public String guid = null;
	public JsonPropSet extProps = null;
	public String extData;
	
	public XPSData() { }
	
	public boolean searchText(String key) {
		return false;
	}
	
	public abstract String getTitle();
	
	public boolean canUpdate() {
    	return false;
    }
    
    public boolean isOpened() {
    	return mOpened;
    }
    
    /**
     * Both open overloads ignore the flag and page and finish at once; subclasses that fetch data
     * override them.
     */
    public int open(int nFlag, XPSDataListener handler) {
    	mOpened = true;
    	if (handler != null)
    		handler.dataDidFinish(0);
		return 2;

	}

	public int open(int nFlag, int nPage, XPSDataListener handler) {
    	mOpened = true;
    	if (handler != null)
    		handler.dataDidFinish(0);
		return 2;
	}
    
	public void close() {
		mOpened = false;
	}
	
	/**
	 * DATA_BOOK and DATA_MEDIA both map to "Media", while DATA_STATISTIC, DATA_FIELD and unknown
	 * codes give "Unknown".
	 */
	public static String typeName(int nType) {
		String sName;
		switch (nType) {
		case DATA_CHANNEL:
			sName = "Channel";
			break;
		case DATA_ARTICLE:
			sName = "Article";
			break;
		case DATA_ADVERT:
			sName = "Advert";
			break;
		case DATA_BOOK:
			sName = "Media";
			break;
		case DATA_MEDIA:
			sName = "Media";          
			break;
		case DATA_GROUP:
			sName = "Global";
			break;
		default:
			sName = "Unknown";
		}
		return sName;
	}

	
	public int getDataTypeId() {
		int nType = DATA_CHANNEL;
		// The first matching class wins, and any class not listed counts as DATA_MEDIA.
		if (XPSChannel.class.isInstance(this))
			nType = DATA_CHANNEL;
		else if (XPSArticle.class.isInstance(this))
			nType = DATA_ARTICLE;
		else if (XPSAdvert.class.isInstance(this))
			nType = DATA_ADVERT;
		else if (XPSGroup.class.isInstance(this))
			nType = DATA_GROUP;
		else if (XPSBook.class.isInstance(this))
			nType = DATA_BOOK;
		else if (XStatistic.class.isInstance(this))
			nType = DATA_STATISTIC;
		else
			nType = DATA_MEDIA;
		return nType;
	}
	
    public String getIcon() {
        return mIcon;
    }

    public void setIcon(String iconPath){
        mIcon = iconPath;
    }

    public String getIconUrl() {
    	return mIconUrl;
    }
    
    public boolean needDownloadIcon() {
    	// A download is needed when a URL exists and the local path is empty or still the
    	// IXData.IMAGE_LOADING placeholder.
    	return mIconUrl != null && mIconUrl.length() >= 1 && (mIcon == null || mIcon.length() < 1 || IXData.IMAGE_LOADING.equals(mIcon));
    }
    public void setIconUrl(String url){
        mIconUrl = url;
    }
    
    public String getGuid() {
        return guid;
    }
    
    public int getSeq() {
    	return mSeq;
    }
    
    public void setSeq(int nSeq) {
    	mSeq = nSeq;
    }
    
    public int updateData(IXData data) {
    	return 0;
    }

    public void setAttributes(HashMap<String, String> attrs) {
		super.setAttributes(attrs);
		if (attrs.containsKey("icon")) {
			// Without "iconurl", an icon value with ':' after its first character, such as
			// "scheme:path", is taken as the URL and the local path is left null.
			if (!attrs.containsKey("iconurl")) {
				mIcon = attrs.get("icon");
				if (mIcon != null && mIcon.indexOf(':') > 0) {
					mIconUrl = mIcon;
					mIcon = null;
				}
			} else {
				mIcon = attrs.get("icon");
				mIconUrl = attrs.get("iconurl");
			}
		}
		if (attrs.containsKey("seq"))
			setSeq(Integer.parseInt(attrs.get("seq")));
	}
	
	public void getAttributes(HashMap<String, String> attrs) {
		super.getAttributes(attrs);
		if (attrs.containsKey("icon"))
			attrs.put("icon", mIcon);
		if (attrs.containsKey("iconurl"))
			attrs.put("iconurl", mIconUrl);
		if (attrs.containsKey("seq"))
			attrs.put("seq", String.valueOf(mSeq));
	}
	
	public String getDataType() {
		String sType = super.getDataType();
		// Strips the first three characters, so "abcName" becomes "Name"; strings of three
		// characters or fewer are kept as they are.
		if (sType != null && sType.length() > 3)
			sType = sType.substring(3);
		return sType;
	}
}

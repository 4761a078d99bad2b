/*
 * Models one advert whose content rotates through the adverts held by an attached channel.
 * setChannel must come first: it attaches the channel, resets the cursor and copies the channel's
 * interval and area. After that, next, getCount, open and close all work through the channel's
 * child list. Each next call copies the chosen child's fields into this object. popup and close
 * form a pair that brackets statistics begin and end events. Attributes are read from either
 * server-style or store-style keys.
 */
package com.lorrazo.info;

import com.lorrazo.lib.XPSDataListener;
import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.dataservice.XDataUtil;
import com.lorrazo.xlib.statistics.XStatEvent;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class XPSAdvert extends XPSData
{
    private static final long serialVersionUID = 1L;
    
    public static final int TYPE_PHOTO = 0;
    public static final int TYPE_LINK = 1;
    public static final int AREA_TOP = 1;
    public static final int AREA_BOTTOM = 2;
    
    public Date pubDate;
    public int type;
    public String title;
    public String link;
    public int area;
    public int interval;
    
    private XPSChannel channel;
    private int currIdx;
    private boolean isPopup = false;
    
    public String getTitle()
    {
        return title;
    }
    
    /**
     * Hands the open request to the channel and always returns 1, even when no channel is
     * attached.
     */
    public int open(int flag, XPSDataListener listener)
    {
        if(channel != null)
            channel.open(flag, listener);
        return 1;
    }
    
    /**
     * The popup flag makes the next close call end the statistics event instead of closing the
     * channel.
     */
    public void popup()
    { 
        isPopup = true;
        XStatEvent.onDataBegin(this);
    }
    
    public void close()
    {
        if(isPopup)
        {
            isPopup = false;
            XStatEvent.onDataEnd(this);
        }
        else if(channel != null)
            channel.close();
    }
    
    public int getCount()
    {
        // Counts the channel's children, or 0 when no channel is attached.
        return channel != null ? channel.getChilds().size() : 0;
    }
    
    @SuppressWarnings("unchecked")
    public void next()
    {
        // Moves round-robin through the channel's children and copies the selected one into this
        // object. With 3 children and currIdx 2, the index becomes 3 and wraps back to 0. A
        // negative index starts at 0. Each child must be an XPSAdvert, or the cast fails.
        if(channel != null)
        {
            List<IXData> items = channel.getChilds();
            if(items.size() > 0)
            {
                if(currIdx < 0)
                    currIdx = 0;
                else
                    currIdx++;
                if(currIdx >= items.size())
                    currIdx = 0;
                copyFrom((XPSAdvert)items.get(currIdx));
            }
        }
    }
    
    @Override
    public void setAttributes(HashMap<String, String> attrs)
    {
        String val;
        
        // Each numeric value is parsed only when its key is present and non-empty, so a blank
        // value keeps the current field. A non-numeric value throws NumberFormatException.
        if((val = attrs.get("parentid")) != null && val.length() > 0)
            setParentId(Integer.parseInt(val));
        // The server sends adtype/adlink/photourl/pubDate, the store keeps type/link/iconurl/icon/pubdate
        if((val = get(attrs, "adtype", "type")) != null && val.length() > 0)
            type = Integer.parseInt(val);
        guid = attrs.get("guid");
        title = attrs.get("title");
        link = get(attrs, "adlink", "link");
        mIconUrl = get(attrs, "photourl", "iconurl");
        mIcon = attrs.get("icon");
        pubDate = XDataUtil.getInstance().stringToDate(get(attrs, "pubDate", "pubdate"));
    }
    
    /**
     * Prefers the server key whenever it is present, even when its value is null, and otherwise
     * falls back to the store key.
     */
    private static String get(HashMap<String, String> attrs, String serverKey, String storeKey)
    {
        return attrs.containsKey(serverKey) ? attrs.get(serverKey) : attrs.get(storeKey);
    }
    
    protected void copyFrom(XPSAdvert item)
    {
        type = item.type;
        guid = item.guid;
        pubDate = item.pubDate;
        title = item.title;
        link = item.link;
        // The icon and its URL are replaced only when the URL differs, so an already loaded icon
        // survives a copy from an item with the same URL.
        if(mIconUrl != item.mIconUrl && (mIconUrl == null || !mIconUrl.equals(item.mIconUrl)))
        {
            mIcon = item.mIcon;
            mIconUrl = item.mIconUrl;
        }
    }
    
    /**
     * Reports a change only from pubDate. It returns true when exactly one date is null or when
     * the two dates differ, and false for a null item.
     */
    protected boolean isModified(XPSAdvert item)
    {
        boolean bRet = false;
        
        if(item != null)
        {
            if(pubDate != item.pubDate)
            {
                if(pubDate != null && item.pubDate != null)
                {
                    if(!pubDate.equals(item.pubDate))
                        bRet = true;
                }
                else
                {
                    bRet = true;
                }
            }
        }
        return bRet;
    }
    
    public void setChannel(XPSChannel channel)
    {
        // The channel must not be null, because its interval and area are read straight away.
        currIdx = 0;
        this.channel = channel;
        interval = channel.interval;
        area = channel.area;
    }
}

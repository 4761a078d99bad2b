/*
 * Represents a feed article and manages its opening, read state, lazily loaded description and
 * copies in the favorites channel. open and close bracket a statistics session. open loads the
 * description from the store when needed and either reports cached content or asks the service to
 * refresh the article. updateData merges a newer copy and reports whether only the sequence
 * changed or the content changed. The favorite methods find the favorites-channel copy by parent
 * id and guid. When adding a favorite, its icon and local description images are copied into the
 * favorite's own cache folder.
 */
package com.lorrazo.info;

import com.lorrazo.lib.XPSDataListener;
import com.lorrazo.lib.XPSService;
import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.dataservice.XDataService;
import com.lorrazo.xlib.dataservice.XDataUtil;
import com.lorrazo.xlib.dataservice.XStore;
import com.lorrazo.xlib.statistics.XStatEvent;
import com.lorrazo.xlib.util.XHtmlParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class XPSArticle extends XPSData
{
    private static final long serialVersionUID = -5968200957760468693L;
    
    public Date pubDate;
    public String summary;
    public String description;
    public String author;
    public String link;
    public String mediaLink;
    public String title;
    
    public XPSArticle()
    {
    }
    
    public XPSArticle(int dataId)
    {
        setDataId(dataId);
    }
    
    public String getTitle()
    {
        return title;
    }
    
    public boolean searchText(String text)
    {
        // Case-sensitive substring match on the title; a null title never matches.
        return title == null ? false : title.indexOf(text) >= 0;
    }
    
    public boolean isReaded()
    {
        return new XPSReadFlag().isReaded(this);
    }
    
    /**
     * The read state is written through XPSReadFlag first. The data flag is then changed only when
     * it differs from the requested value.
     */
    public void setReaded(boolean bReaded)
    {
        XPSReadFlag rf = new XPSReadFlag();
        
        rf.setReaded(this, bReaded);
        if(bReaded != getFlag(IXData.DATA_FLAG_READED))
            setFlag(IXData.DATA_FLAG_READED, bReaded);
    }
    
    public int open(int flag, XPSDataListener listener)
    {
        // Reopening first closes the previous session, which drops the description and ends its
        // statistics event before a new one begins.
        if(mOpened)
            close();
        mOpened = true;
        
        if(description == null)
            XPSService.getInstance().getStore().loadData(this, "description");
        // Cached content is reported to the listener with 0. Any other case, including flag 3,
        // reports 1, clears the cached flag and asks the service to fetch the article again.
        if(getFlag(IXData.DATA_FLAG_CACHED) && 3 != flag)
        {
            if(listener != null)
                listener.dataDidFinish(0);
        }
        else
        {
            if(listener != null)
                listener.dataDidFinish(1);
            setFlag(IXData.DATA_FLAG_CACHED, false);
            XPSService.getInstance().updateData(this, listener);
        }
        // The flag is checked first, so XPSReadFlag is consulted only when the flag is not already
        // set.
        if(!getFlag(IXData.DATA_FLAG_READED) && !isReaded())
            setReaded(true);
        XStatEvent.onDataBegin(this);
        return 1;
    }
    
    public void close()
    {
        mOpened = false;
        // Clearing the description frees it between sessions; getDescription and open reload it
        // from the store.
        description = null;
        XStatEvent.onDataEnd(this);
    }
    
    public String getDescription()
    {
        if(description == null)
            XPSService.getInstance().getStore().loadData(this, "description");
        return description;
    }

    /**
     * Returns 0 for a null item. It returns UPDATE_FLAG_SEQ when the icon URL matches and both
     * pubDates are equal, and only the sequence differs. It returns UPDATE_FLAG_MODIFY after a
     * full copy when the icon URL changed or either pubDate is null or different. The item must be
     * an XPSArticle.
     */
    public int updateData(IXData item)
    {
        int nRet = 0;
        
        if(item != null)
        {
            XPSArticle article = (XPSArticle)item;
            boolean bUpdateIcon = false;
            
            if(mIconUrl != article.mIconUrl && (mIconUrl == null || !mIconUrl.equals(article.mIconUrl)))
                bUpdateIcon = true;
            if(!bUpdateIcon 
                && pubDate != null && article.pubDate != null 
                && pubDate.equals(article.pubDate))
            {
                if(getSeq() != article.getSeq())
                {
                    setSeq(article.getSeq());
                    nRet = IXData.UPDATE_FLAG_SEQ;
                }
            }
            else
            {
                guid = article.guid;
                extData = article.extData;
                extProps = article.extProps;
                title = article.title;
                summary = article.summary;
                description = article.description;
                author = article.author;
                link = article.link;
                setSeq(article.getSeq());
                if(bUpdateIcon)
                {
                    mIcon = article.mIcon;
                    mIconUrl = article.mIconUrl;
                    // Shows the loading image when a new icon URL arrives without a local icon
                    // file.
                    if((mIcon == null || mIcon.length() < 1) && mIconUrl != null && mIconUrl.length() > 0)
                        mIcon = IXData.IMAGE_LOADING;
                }
                pubDate = article.pubDate;
                Flags = article.Flags;
                nRet = IXData.UPDATE_FLAG_MODIFY;
            }
        }
        return nRet;
    }
    
    public void setAttributes(HashMap<String, String> attrs)
    {
        super.setAttributes(attrs);
        // A list picture URL replaces the icon URL and clears the local icon, so the old image is
        // not shown for the new URL.
        if(attrs.containsKey("listpicurl"))
        {
            mIconUrl = attrs.get("listpicurl");
            mIcon = null;
        }
        if(attrs.containsKey("comments"))
            summary = attrs.get("comments");
    }
    
    public void getAttributes(HashMap<String, String> attrs)
    {
        super.getAttributes(attrs);
    }
    
    // Doubles single quotes so the value can sit inside an SQL string literal
    private static String escapeSql(String value)
    {
        return value != null ? value.replace("'", "''") : null;
    }
    
    /**
     * Always returns true. The favorite is first loaded from the favorites channel by guid. If
     * updateData sees a difference, any stored copy is deleted and the merged copy is saved as a
     * new row. Its icon and images are then copied and its seq and fields are saved again.
     */
    public boolean addToFavorite()
    {
        XPSArticle favorite = new XPSArticle();
        XStore store = XPSService.getInstance().getStore();
        
        favorite.setParentId(XPSChannel.ID_FAVORITES);
        StringBuilder sb = new StringBuilder(256);
        sb.append("parentid=" + favorite.getParentId());
        sb.append(" AND guid='");
        sb.append(escapeSql(getGuid()));
        sb.append('\'');
        store.loadData(favorite, null, sb.toString());

        // The builder is reused for the icon path, so the query text is cleared first.
        sb.delete(0, sb.length());
        // Copying seq makes updateData compare content instead of reporting a sequence-only
        // change.
        favorite.setSeq(getSeq());
        if(favorite.updateData(this) != 0)
        {
            if(favorite.getDataId() > 0)
                store.deleteData(favorite);//remove same id
            favorite.setDataId(IXData.TMP_DATA_ID);
            // The icon is cleared before the first save and set only after its file has been
            // copied into the favorite's cache folder.
            favorite.mIcon = null;
            store.saveData(favorite, XStore.FLAG_NEW);
            
            if(mIcon != null && mIcon.length() > 0)
            {
                sb.append(XDataUtil.getDataCacheFdr(favorite));
                sb.append(XDataUtil.getDataCacheFileName(favorite, -1));
                sb.append(".img");
                favorite.mIcon = sb.toString();
                XStore.copyFile(mIcon, favorite.mIcon);
            }

            if(description != null && description.length() > 0)
            {
                XHtmlParser xhp = new XHtmlParser();
                
                xhp.parseHtml(favorite.description);
                ArrayList<String> al = xhp.images;
                if(al != null && al.size() > 0)
                {
                    int nIdx = 0;
                    StringBuilder sbFile = new StringBuilder(128);
                    StringBuilder sbDesc = new StringBuilder(favorite.description);
                    String strRoot = XDataService.getInstance().getConfig().getCachePath();
                    for(String src : al)
                    {
                        // Only references without a colon are treated as cache-relative files.
                        // Each copied image gets an index-based file name, and every occurrence of
                        // the reference after position 0 is rewritten to the new relative path.
                        if(src != null && src.length() > 0 && src.indexOf(':') < 0)
                        {
                            sbFile.append(XDataUtil.getDataCacheFdr(favorite));
                            sbFile.append(XDataUtil.getDataCacheFileName(favorite, nIdx));
                            sbFile.append(".img");
                            if(XStore.copyFile(strRoot + src, sbFile.toString()))
                            {
                                String strSrc = XDataUtil.getRelativeCachePath(sbFile.toString());
                                while(true)
                                {
                                    int n = sbDesc.indexOf(src);
                                    if(n > 0)
                                        sbDesc.replace(n, n + src.length(), strSrc);
                                    else
                                        break;
                                }
                            }
                            sbFile.delete(0, sbFile.length());
                        }
                        // The index advances for skipped entries too, so each image keeps a file
                        // name tied to its position in the list.
                        nIdx++;
                    }
                    favorite.description = sbDesc.toString();
                }
            }
            // Later rows sort first when seq is ordered ascending. For example, dataId 10 gives
            // seq 2147483637, and dataId 11 gives 2147483636.
            favorite.setSeq(Integer.MAX_VALUE - favorite.getDataId());
            store.saveDataFields(favorite, "seq,icon,description");
        }
        return true;
    }
    
    public boolean isFavorite()
    {
        XPSArticle favorite = new XPSArticle();
        XStore store = XPSService.getInstance().getStore();
        
        // The id is preset to 0, so a failed lookup leaves 0 and the method returns false.
        favorite.setDataId(0);
        favorite.setParentId(XPSChannel.ID_FAVORITES);
        StringBuilder sb = new StringBuilder(256);
        sb.append("parentid=" + favorite.getParentId());
        sb.append(" AND guid='");
        sb.append(escapeSql(getGuid()));
        sb.append('\'');
        store.loadData(favorite, "dataid", sb.toString());

        return favorite.getDataId() > 0;
    }
    
    /**
     * Returns true only when a favorites copy with this guid was found and a delete was issued for
     * it.
     */
    public boolean removeFavorite()
    {
        boolean bRet = false;
        XPSArticle favorite = new XPSArticle();
        XStore store = XPSService.getInstance().getStore();
        
        favorite.setDataId(0);
        favorite.setParentId(XPSChannel.ID_FAVORITES);
        StringBuilder sb = new StringBuilder(256);
        sb.append("parentid=" + favorite.getParentId());
        sb.append(" AND guid='");
        sb.append(escapeSql(getGuid()));
        sb.append('\'');
        store.loadData(favorite, "dataid", sb.toString());
        if(favorite.getDataId() > 0)
        {
            store.deleteData(favorite);
            bRet = true;
        }
        return bRet;
    }
}

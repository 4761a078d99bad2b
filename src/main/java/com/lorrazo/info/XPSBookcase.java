/*
 * Represents a bookcase: a channel row, in the channel table, whose children are books chosen by
 * area. The all area lists finished books. The downloading area merges live downloader tasks with
 * books whose downloadflag is 2. The recent area reads the recent-book list. Other areas list
 * finished books whose parent is this bookcase. Bookcase ids are looked up by area, and search
 * results are stored for callers to read back.
 */
package com.lorrazo.info;

import com.lorrazo.lib.XPSBookRecent;
import com.lorrazo.lib.XPSDataListener;
import com.lorrazo.lib.XPSDownloadable;
import com.lorrazo.lib.XPSDownloader;
import com.lorrazo.lib.XPSService;
import com.lorrazo.xlib.data.XDataArray;
import com.lorrazo.xlib.dataservice.XStore;

import java.util.ArrayList;
import java.util.List;

public class XPSBookcase extends XPSChannel
{
    private static final long serialVersionUID = 1L;
    
    public static final int AREA_ALL = 0;
    public static final int AREA_GENERAL = 1;
    public static final int AREA_COURSEWARE = 2;
    public static final int AREA_RECENT = 3;
    public static final int AREA_DOWNLOADING = 4;
    public static final int AREA_SHUCANG = 5;
    
    public static final String URL_SHUCANG_DOMAIN   = "http://www.shucang.com";
    public static final String URL_SHUCANG          = URL_SHUCANG_DOMAIN + "/s/search.php?query=";
    
    private ArrayList<XPSBook> searchResult;
    
    public XPSBookcase()
    {
        style = STYLE_BOOKCASE;
    }

    /**
     * Copies the shadow channel's id and fields. Unlike the default constructor, it does not set
     * the style itself.
     */
    public XPSBookcase(XPSChannel shadow)
    {
        if(shadow != null)
        {
            setDataId(shadow.getDataId());
            copyFrom(shadow, false);
        }
    }
    
    /**
     * Bookcases share the channel table rather than having a table of their own.
     */
    public String getTableName()
    {
        return "xpschannel";
    }
    
    /**
     * Returns false and loads nothing when no bookcase with that area has a positive id.
     */
    public boolean loadByArea(int area)
    {
        XStore store = XPSService.getInstance().getStore();
        boolean bRet = false;
        int nId;
        
        nId = getBookcaseId(area);
        if(nId > 0)
        {
            bRet = true;
            setDataId(nId);
            store.loadData(this);
        }
        return bRet;
    }
    
    /**
     * The keyword is stored on the channel before the service update, so the update can read it.
     */
    public void search(String keyword, XPSDataListener listener)
    {
        searchKeyword = keyword;
        XPSService.getInstance().updateData(this, listener);
    }
    
    public List<XPSBook> getSearchResult()
    {
        return searchResult;
    }
    
    public void setSearchResult(ArrayList<XPSBook> items)
    {
        searchResult = items;
    }
    
    @SuppressWarnings("unchecked")
    protected void loadChilds()
    {
        // Each call rebuilds the child list from its sources rather than appending to earlier
        // results.
        mChilds = new XDataArray<>(8);
        if(area == AREA_ALL)
            XPSService.getInstance().getStore().loadDatas(XPSBook.class, "downloadflag=1", mChilds);
        else if(AREA_DOWNLOADING == area)
        {
            List<XPSDownloadable> items = XPSDownloader.getInstance().getTasks();
            if(items != null)
            {
                for(XPSDownloadable book : items)
                {
                    if(XPSBook.class.isInstance(book))
                        mChilds.add((XPSBook)book);
                }
            }
            XPSService.getInstance().getStore().loadDatas(XPSBook.class, "downloadflag=2", mChilds);
        }
        else if(AREA_RECENT == area)
        {
            List<XPSBook> books = XPSBookRecent.getInstance().getRecents();
            if(books != null)
                mChilds.addAll(books);
        }
        else
            XPSService.getInstance().getStore().loadDatas(XPSBook.class, "downloadflag=1 AND parentid=" + getDataId(), mChilds);
    }
    
    public int getChildCount()
    {
        int nRet;
        
        // Counts come from the live sources for the recent and downloading areas. Other areas use
        // the loaded children or, before loading, the stored count.
        if(AREA_RECENT == area)
        {
            List<XPSBook> books = XPSBookRecent.getInstance().getRecents();
            nRet = books == null ? 0 : books.size();
        }
        else if(AREA_DOWNLOADING == area)
        {
            nRet = XPSService.getInstance().getStore().getDataCount(XPSBook.class, "downloadflag=2");
            // A negative count from the store is treated as 0 before active tasks are added.
            if(nRet < 0)
                nRet = 0;
            List<XPSDownloadable> items = XPSDownloader.getInstance().getTasks();
            if(items != null)
                nRet += items.size();
        }
        else
            nRet = mChilds != null ? mChilds.size() : mChildCount;
        return nRet;
    }
    
    /**
     * The lookup writes the found id into this object's dataId. The old id is saved first and
     * restored afterwards, so only the returned value changes.
     */
    public int getBookcaseId(int area)
    {
        int nId = getDataId();
        
        XPSService.getInstance().getStore().loadData(this, "dataid", "style=8 and area=" + area);
        int nRet = getDataId();
        setDataId(nId);
        return nRet;
    }
}

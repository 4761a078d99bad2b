/*
 * Represents a downloadable book stored in a bookcase channel and tracks its download through the
 * downloader. setUrl parses a download URL into a bookcase area, link, file format and title.
 * initWithNewId assigns a store id and a per-book cache folder and file. download prepares the
 * book, saves it and queues it. The downloader then calls downloadFinish or downloadFail. These
 * set downloadFlag to 1 or 2 and save, and finished saves also raise the child counts of the
 * book's channel and of the area-0 bookcase. Static helpers load books by URL, id or download
 * state.
 */
package com.lorrazo.info;

import android.net.Uri;

import com.lorrazo.lib.XPSBookRecent;
import com.lorrazo.lib.XPSDownloadListener;
import com.lorrazo.lib.XPSDownloadable;
import com.lorrazo.lib.XPSDownloader;
import com.lorrazo.lib.XPSService;
import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.dataservice.XDataUtil;
import com.lorrazo.xlib.dataservice.XStore;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xlib.util.XZip;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class XPSBook extends XPSData implements XPSDownloadable
{
    private static final long serialVersionUID = 1L;

    public static final int TYPE_VIDEO      = 1;
    public static final int TYPE_TXT        = 2;
    public static final int TYPE_HTML       = 3;
    public static final int TYPE_OFFICE     = 4;
    public static final int TYPE_UNKNOWN    = 5;
    
    public static final int SOURCE_SHUCANG  = 2000;
    
    public String file;
    public String path;
    protected int size;
    public boolean isZiped;
    public String link;
    public String title;
    public String format;
    public int type;
    public String coverUrl;
    public String desc;
    public String author;
    public int sourceFlag;
    public Date updateTime;
    
    /**
     * True until the first successful save, so that save inserts the row once and afterwards only
     * updates attributes.
     */
    private boolean isNew = false;
    public int downloadFlag = 0;
    private XPSDownloadListener downloadListener;
    
    public String getTitle()
    {
        return title;
    }
    
    /**
     * Returns null when the load reports a nonzero status or finds no row with a nonzero dataId.
     * setUrl also sets the parent bookcase and guid used by the lookup.
     */
    public static XPSBook isExists(String url)
    {
        XPSBook book = new XPSBook();
        
        book.setUrl(url);
        if(XPSService.getInstance().getStore().loadData(book) != 0)
            book = null;
        if(book != null && book.getDataId() == 0)
            book = null;
        
        return book;
    }
    
    public static XPSBook getBook(int dataId)
    {
        XPSBook book = new XPSBook();
        
        book.setDataId(dataId);
        if(XPSService.getInstance().getStore().loadData(book) != 0)
            book = null;
        return book;
    }
    
    /**
     * Loads books whose downloadflag is 0. It returns null rather than an empty list when there
     * are none.
     */
    @SuppressWarnings("unchecked")
    public static List<XPSBook> getDownloads()
    {
        List<XPSBook> retList = null;
        ArrayList<IXData> datas = new ArrayList<IXData>(8);
        
        XPSService.getInstance().getStore().loadDatas(XPSBook.class, "downloadflag=0", datas);
        if(datas.size() > 0)
        {
            int nCount = datas.size();
            retList = new ArrayList<XPSBook>(nCount);
            for(int i = 0; i < nCount; i++)
                retList.add((XPSBook)datas.get(i));
            datas.clear();
        }
        return retList;
    }
    
    /**
     * Same as getDownloads, but for books whose downloadflag is 2, the value set by downloadFail.
     */
    @SuppressWarnings("unchecked")
    public static List<XPSBook> getDownloadFaileds()
    {
        List<XPSBook> retList = null;
        ArrayList<IXData> datas = new ArrayList<IXData>(8);
        
        XPSService.getInstance().getStore().loadDatas(XPSBook.class, "downloadflag=2", datas);
        if(datas.size() > 0)
        {
            int nCount = datas.size();
            retList = new ArrayList<XPSBook>(nCount);
            for(int i = 0; i < nCount; i++)
                retList.add((XPSBook)datas.get(i));
            datas.clear();
        }
        return retList;
    }
    
    /**
     * Must run after format is known for a file path to be built. With format ".txt" the book gets
     * its own cache subfolder, and file becomes that folder plus "/content.txt". A missing path
     * defaults to the cache root.
     */
    public void initWithNewId()
    {
        isNew = true;
        setDataId(XPSService.getInstance().getStore().genId("book"));
        if(path == null)
            path = XPSService.getInstance().getConfig().getCachePath();
        if(file == null && format != null)
        {
            StringBuilder sb = new StringBuilder(256);
            
            sb.append(XDataUtil.getDataCacheFdr(this));
            sb.append(XDataUtil.getDataCacheFileName(this, -1));
            File dir = new File(sb.toString());
            if(!dir.exists())
                dir.mkdir();
            path = sb.toString();
            sb.append(File.separatorChar);
            sb.append("content");
            sb.append(format);
            file = sb.toString();
        }
    }
    
    /**
     * A "download:" URL carries an area number after the 9-character prefix, then a comma and the
     * link. The comma is required. For "download:2,lib/book.epub", area 2 selects the bookcase,
     * the link is "lib/book.epub", the format is ".epub" and isZiped is set. Otherwise the whole
     * URL is the link and the general bookcase is used. The link always becomes the guid.
     */
    public void setUrl(String url)
    {
        if(url.startsWith("download:"))
        {
            int nIdx = url.indexOf(',', 9);
            
            setBookcase(Integer.parseInt(url.substring(9, nIdx)));
            link = url.substring(nIdx + 1);
            nIdx = url.lastIndexOf('.');
            if(nIdx > 0 && format == null)
            {
                format = url.substring(nIdx).toLowerCase();
                // An extension longer than 4 characters is cut at '?' or '&'. For example,
                // ".txt?id=5" becomes ".txt".
                if(format != null && format.length() > 4)
                {
                    nIdx = format.indexOf('?');
                    if(nIdx < 0)
                        nIdx = format.indexOf('&');
                    if(nIdx > 1)
                        format = format.substring(0, nIdx);
                }
                if(".epub".equals(format)
                    || ".zip".equals(format))
                    isZiped = true;
            }
            String strTitle = Uri.parse(link).getQueryParameter("title");
            if(strTitle != null && strTitle.length() > 0)
                title = strTitle;
        }
        else
        {
            link = url;
            setBookcase(XPSBookcase.AREA_GENERAL);
        }
        guid = link;
    }
    
    public void setBookcase(int area)
    {
        XPSChannel bookcase = new XPSChannel();
        
        // Sets the parent to the channel whose style is 8 and whose area matches.
        XPSService.getInstance().getStore().loadData(bookcase, "dataid", "style=8 and area=" + area);
        setParentId(bookcase.getDataId());
    }
    
    public boolean save()
    {
        boolean bRet = true;
        int nFlag;
        
        // A store status of 0 means success, and isNew is cleared only then, so a failed insert is
        // retried as an insert.
        if(isNew)
            nFlag = XStore.FLAG_NEW;
        else
            nFlag = XStore.FLAG_ATTRIBUTES;
        if(XPSService.getInstance().getStore().saveData(this, nFlag) == 0)
        {
            // The finish bit is set only by downloadFinish, so each completed download increments
            // its own channel and the area-0 bookcase once.
            if(IXData.UPDATE_FLAG_FINISH == (getUpdateFlag() & IXData.UPDATE_FLAG_FINISH))
            {
                StringBuilder sb = new StringBuilder(128);
                sb.append("UPDATE xpschannel SET childcount=childcount+1 WHERE dataid=");
                sb.append(String.valueOf(getParentId()));
                XPSService.getInstance().getStore().execSQL(sb.toString());
                
                sb.delete(0, sb.length());
                sb.append("UPDATE xpschannel SET childcount=childcount+1 WHERE style=");
                sb.append("8 AND area=0");
                XPSService.getInstance().getStore().execSQL(sb.toString());
            }
            isNew = false;
        }
        else
        {
            bRet = false;
        }
        return bRet;
    }
    
    public boolean remove()
    {
        boolean bRet = true;
        
        // A parent id of 0 marks a book held only in the recent list, so only that list entry is
        // removed.
        if(getParentId() == 0)//recent book
            XPSBookRecent.getInstance().removeBookId(getDataId());
        else
        {
            // Unfinished books may still be queued, so their task is dropped before the row is
            // deleted.
            if(1 != downloadFlag)
                XPSDownloader.getInstance().removeTask(this);
            if(XPSService.getInstance().getStore().deleteData(this) == 0)
            {
                // Counts are decremented only for finished books, which are the only books that
                // incremented them. The childcount>0 guard keeps them from going negative.
                if(1 == downloadFlag)
                {
                    StringBuilder sb = new StringBuilder(128);
                    sb.append("UPDATE xpschannel SET childcount=childcount-1 WHERE childcount>0 AND dataid=");
                    sb.append(String.valueOf(getParentId()));
                    XPSService.getInstance().getStore().execSQL(sb.toString());
                    
                    sb.delete(0, sb.length());
                    sb.append("UPDATE xpschannel SET childcount=childcount-1 WHERE childcount>0 AND style=");
                    sb.append("8 AND area=0");
                    XPSService.getInstance().getStore().execSQL(sb.toString());
                }
            }
            else
                bRet = false;
        }
        return bRet;
    }
    
    /**
     * A prefixed link is parsed again to recover the area and format. The order matters: the new
     * id and folder must exist before the icon is copied into the folder as icon.img. If the copy
     * fails, the icon is cleared. The book is then saved and queued.
     */
    public void download()
    {
        if(link.startsWith("download:"))
            setUrl(link);
        initWithNewId();
        if(mIcon != null)
        {
            StringBuilder sb = new StringBuilder(256);
            sb.append(path);
            sb.append(File.separatorChar);
            sb.append("icon.img");
            if(!mIcon.equals(sb.toString()))
            {
                if(!XStore.copyFile(mIcon, sb.toString()))
                    mIcon = null;
                else
                    mIcon = sb.toString();
            }
        }
        updateTime = new Date();
        guid = link;
        save();
        XPSDownloader.getInstance().addTask(this);
    }
    
    public String getFile()
    {
        return file;
    }
    
    public String getUrl()
    {
        return link;
    }
    
    public void setDownloadSize(int size)
    {
        this.size = size;
    }
    
    public int getDownloadSize()
    {
        return size;
    }
    
    /**
     * Flag 2 places the book in getDownloadFaileds and in the downloading bookcase.
     */
    public void downloadFail(XException err)
    {
        downloadFlag = 2;
        save();
    }
    
    public void downloadFinish()
    {
        // The finish bit is raised only on the first completion and cleared right after save.
        // Later saves therefore do not raise the channel counts again.
        if(1 != downloadFlag)
        {
            setUpdateFlag(getUpdateFlag() | IXData.UPDATE_FLAG_FINISH);
            downloadFlag = 1;
        }
        save();
        setUpdateFlag(getUpdateFlag() & ~IXData.UPDATE_FLAG_FINISH);
        // Archives are extracted into the book's folder after the state is saved.
        if(isZiped)
            XZip.unzipFileTo(file, path);
    }
    
    public XPSDownloadListener getDownloadListener()
    {
        return downloadListener;
    }
    
    public void setDownloadListener(XPSDownloadListener l)
    {
        downloadListener = l;
    }
    
    public String getIcon()
    {
        return mIcon;
    }
    
    public int getDownloadFlag()
    {
        return downloadFlag;
    }
    
    public boolean searchText(String text)
    {
        return title == null ? false : title.indexOf(text) >= 0;
    }
    
    /**
     * format must not be null. Video extensions map to TYPE_VIDEO and .epub to TYPE_HTML. Both
     * .zip and .txt map to TYPE_TXT, document formats map to TYPE_OFFICE, and anything else maps
     * to TYPE_UNKNOWN.
     */
    public int getBookType()
    {
        return format.equals(".mp4")
            || format.equals(".mov")
            ? TYPE_VIDEO
            : format.equals(".epub")
            ? TYPE_HTML
            : format.equals(".zip")
            ? TYPE_TXT
            : format.equals(".txt")
            ? TYPE_TXT
            : format.equals(".doc")
            ? TYPE_OFFICE
            : format.equals(".xls")
            ? TYPE_OFFICE
            : format.equals(".ppt")
            ? TYPE_OFFICE
            : format.equals(".pdf")
            ? TYPE_OFFICE
            : TYPE_UNKNOWN;
    }
}

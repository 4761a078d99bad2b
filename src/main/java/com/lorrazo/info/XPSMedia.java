/*
 * A media item that can be handed to the shared downloader and records how the download ended.
 * download resolves the local file path. It then either tells the listener at once, when the file
 * already exists, or queues this object with XPSDownloader, whose callbacks downloadFinish and
 * downloadFail set the flag. isVideo and isMedia classify a url by its extension through
 * XFileType.
 */
package com.lorrazo.info;

import com.lorrazo.lib.XPSDownloadListener;
import com.lorrazo.lib.XPSDownloadable;
import com.lorrazo.lib.XPSDownloader;
import com.lorrazo.lib.XPSMediaCacheMgr;
import com.lorrazo.lib.XPSService;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xlib.util.XFileType;

import java.io.File;

public class XPSMedia extends XPSData implements XPSDownloadable
{
	private static final long serialVersionUID = 1L;
	public String name;
	public String url;
	public String path;
	
	private int downloadFlag = 0; //0：未开始，1：下载成功，-1：下载失败
	
	private XPSDownloadListener mDownloadListener;
	private int mSize;
	
	@Override
	public String getTitle()
	{
		return name;
	}

	@Override
	public void downloadFail(XException e)
	{
		downloadFlag = -1;
	}
	
	@Override
	public void downloadFinish() 
	{
		downloadFlag = 1;
	}

	@Override
	public XPSDownloadListener getDownloadListener() 
	{
		return mDownloadListener;
	}

	@Override
	public int getDownloadSize() 
	{
		return mSize;
	}

	@Override
	public String getFile() 
	{
		return path;
	}

	@Override
	public String getUrl() 
	{
		return url;
	}

	@Override
	public void setDownloadListener(XPSDownloadListener downloadListener) 
	{
		mDownloadListener = downloadListener;
	}

	@Override
	public void setDownloadSize(int size) 
	{
		mSize = size;
	}

	@Override
	public int getDownloadFlag()
	{
		return downloadFlag;
	}
	
	public static boolean isVideo(String url)
	{
		boolean bRet = false;
		
		String strExt = null;
		// The extension keeps its dot, so "clip.MP4" gives ".mp4". A name whose last dot is its
		// first character is used whole, and a url with no dot is never video.
		int nIdx = url.lastIndexOf('.');
		if(nIdx>0)
		{
			strExt = url.substring(nIdx).toLowerCase();
		}else if(nIdx==0)
		{
			strExt = url.toLowerCase();
		}else
		{
			return bRet;
		}
		
		String strType = XFileType.getInstance().getMediaType(strExt);
		if(strType!=null)
		{
			bRet = "video".equals(strType);
		}
		
		return bRet;
	}
	
	public static boolean isMedia(String url)
	{
		boolean bRet = false;
		
		String strExt = null;
		int nIdx = url.lastIndexOf('.');
		if(nIdx>0)
		{
			strExt = url.substring(nIdx).toLowerCase();
		}else if(nIdx==0)
		{
			strExt = url.toLowerCase();
		}else
		{
			return bRet;
		}
		
		String strType = XFileType.getInstance().getMediaType(strExt);
		if(strType!=null)
		{
			bRet = true;
		}
		
		return bRet;
	}
	
	public void download()
	{
		// A null path is assigned by the media cache manager from the url. A path that does not
		// start with the separator is taken as relative to the cache folder.
		if(path==null)
		{
			path = XPSMediaCacheMgr.getInstance().getMediaPath(url);
		}else if(File.separatorChar!=path.charAt(0))
		{
			path = new StringBuilder().append(XPSService.getInstance().getConfig().getCachePath()).append(path).toString();
		}
		
		File f = new File(path);
		if(f.exists())
		{
			// When the file is already present, no download happens and downloadFlag is not
			// changed.
			if(mDownloadListener!=null)
			{
				mDownloadListener.downloadFinish(this);
			}
		}else
		{
			XPSDownloader.getInstance().addTask(this);
		}
	}
}

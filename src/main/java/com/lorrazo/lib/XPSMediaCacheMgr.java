/*
 * Maps a media URL to a cache path inside the "media" folder under the configured cache path. The
 * file name is the MD5 of the URL plus the URL's extension when that extension is short.
 * getMediaFile returns that path only if the file exists, and clear deletes the plain files in the
 * folder.
 */
package com.lorrazo.lib;

import com.lorrazo.xlib.util.XCoder;

import java.io.File;

/**
 * 媒体文件缓存管理器
 */
public class XPSMediaCacheMgr {
	/**
	 * Makes the folder check run once per instance; the check is not repeated after clear.
	 */
	private boolean checkFdr = false;
	
	private static XPSMediaCacheMgr instance = null;
	
	//
	// get singleton
	//
	public static synchronized XPSMediaCacheMgr getInstance() {
		if (instance == null) {
			instance = new XPSMediaCacheMgr();
		}
		return instance;
	}
	
	public String getMediaPath(String url) {
		StringBuilder sb = new StringBuilder(256);
		sb.append(XPSService.getInstance().getConfig().getCachePath());
		sb.append("media");
		if (!checkFdr) {
			checkFdr = true;
			File dir = new File(sb.toString());
			if (!dir.exists()) 
				dir.mkdir();
		}
		sb.append(File.separator);
		sb.append(XCoder.getInstance().getMD5(url));
		
		// "…/song.mp3" keeps ".mp3" because 4 < 6; a suffix of 6 or more characters from the last
		// '.' is dropped.
		int nIdx = url.lastIndexOf('.');
		if (nIdx > 0 && url.length() - nIdx < 6) {
			sb.append(url.substring(nIdx));
		}
		
		return sb.toString();
	}
	
	public String getMediaFile(String url) {
		String strPath = getMediaPath(url);
		File file = new File(strPath);
		if (!file.exists()) 
			strPath = null;
		return strPath;
	}
	
	/**
	 * 删除媒体文件缓存目录下的所有文件
	 */
	public void clear() {
		StringBuilder sb = new StringBuilder(256);
		sb.append(XPSService.getInstance().getConfig().getCachePath());
		sb.append("media");
		File dir = new File(sb.toString());
		if (!dir.exists()) 
			return;
		
		File [] files = dir.listFiles();
		for (File file : files) {
			if (file.isFile())
				file.delete();
		}
	}
}

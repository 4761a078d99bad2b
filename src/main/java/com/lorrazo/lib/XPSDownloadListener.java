/*
 * Main-thread callbacks for a download's life. Every method receives the item, so one listener can
 * follow several downloads and tell them apart.
 */
package com.lorrazo.lib;

import com.lorrazo.xlib.util.XException;

/**
 * Told by XPSDownloader, on the main thread, how the download of an item goes.
 */
public interface XPSDownloadListener {

	public void downloadStart(XPSDownloadable data);
	
	/**
	 * @param progress Bytes received so far; compare with data.getDownloadSize().
	 */
	public void downloadProgress(XPSDownloadable data, int progress);
	
	public void downloadFinish(XPSDownloadable data);
	
	/**
	 * Not called for a cancelled download.
	 */
	public void downloadFail(XPSDownloadable data, XException err);
}

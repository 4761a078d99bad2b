/*
 * Contract between a downloadable record and XPSDownloader. The item supplies the source url and
 * the target file, keeps the server size and the listener to notify, and is told the outcome
 * itself on the download thread. It therefore owns its own result state, which it exposes through
 * getDownloadFlag.
 */
package com.lorrazo.lib;

import com.lorrazo.xlib.util.XException;

/**
 * Implemented by data that XPSDownloader can download: it gives the url and the local file, and is
 * told how the download ended.
 */
public interface XPSDownloadable {

	/** Url to download from. */
	public String getUrl();
	
	/** Local file the download is written to. */
	public String getFile();
	
	/**
	 * Called on the download thread after the file is in place, before the listener's
	 * downloadFinish.
	 */
	public void downloadFinish();
	
	/**
	 * Called on the download thread when the download fails or is cancelled (code 65538).
	 */
	public void downloadFail(XException e);
	
	/**
	 * State of the download, e.g. 1 when it has finished; the failure value is up to the
	 * implementation.
	 */
	public int getDownloadFlag();
	
	/** Size in bytes from the server, 0 or less when unknown. */
	public int getDownloadSize();
	public void setDownloadSize(int size);
	
	/** Listener told of start, progress and end on the main thread; may be null. */
	public XPSDownloadListener getDownloadListener();
	public void setDownloadListener(XPSDownloadListener listener);
}

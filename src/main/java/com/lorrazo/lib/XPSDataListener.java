/*
 * Callback pair through which XPSService and its data thread report queued requests back to their
 * caller.
 */
package com.lorrazo.lib;

import com.lorrazo.xlib.util.XException;

/**
 * Result of an update, a post or an open; called on the thread that queued the request.
 */
public interface XPSDataListener {
	/** flag 0: done; other flags report progress and more calls follow. */
	public void dataDidFinish(int flag);
	public void dataDidFail(XException error);
}

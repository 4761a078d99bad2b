/*
 * Lazily creates one pool and, on that first call, also stores it in XBitmapPool's static instance
 * field.
 */
package com.lorrazo.util;

import com.lorrazo.xlib.ui.XBitmapPool;

public class XPSBitmapPool extends XBitmapPool {
	
	private static XPSBitmapPool mInstance = null;

	private XPSBitmapPool() {
		
	}
	
	
	public static XPSBitmapPool getInstance() {
		if (mInstance == null) {
			mInstance = new XPSBitmapPool();
			XBitmapPool.instance = mInstance;
		}
		return mInstance;
	}	
}

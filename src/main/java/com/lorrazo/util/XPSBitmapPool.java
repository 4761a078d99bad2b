package com.lorrazo.util;

import com.lorrazo.xlib.ui.XBitmapPool;

public class XPSBitmapPool extends XBitmapPool {
	
	private static XPSBitmapPool mInstance = null;

	/**
	 * Routes through getInstance_2 so the base class also gets this subclass instance.
	 */
	public static XBitmapPool getInstance() {
		return getInstance_2();
	}
	
	private XPSBitmapPool() {
		
	}
	
	
	public static XPSBitmapPool getInstance_2() {
		if (mInstance == null) {
			mInstance = new XPSBitmapPool();
			// Stored in the base field too, so code reading XBitmapPool.instance gets this object.
			XBitmapPool.instance = mInstance;
		}
		return mInstance;
	}	
}

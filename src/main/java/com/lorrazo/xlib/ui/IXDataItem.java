/*
 * Extends IXData with the title and icon path that list, grid and slide views read for each item;
 * CoverFlow's adapter reads the icon.
 */
package com.lorrazo.xlib.ui;

import com.lorrazo.xlib.data.IXData;

/**
 * Data that a list, grid or slide can show: a title and an icon.
 */
public interface IXDataItem extends IXData {

	public String getTitle();
	
	/**
	 * Local path of the icon image, loaded through XBitmapPool. Null or empty when there is none;
	 * IXData.IMAGE_LOADING while it is still being downloaded.
	 */
	public String getIcon();
}

/*
 * Contract for a record exposing its child records as an XDataArray.
 */
package com.lorrazo.xlib.data;

public interface IXDataWithChilds {

	public int getChildCount();
	
	public XDataArray<IXData> getChilds();
}

/*
 * Holds one chapter of a book: the id, play order, title and source path given to the constructor,
 * plus the chapter text in lines, which is filled in afterward.
 */
package com.lorrazo.ebook;

import com.lorrazo.info.XPSData;

public class XPSBookChapter extends XPSData {
	private static final long serialVersionUID = 1L;

	public String id;

	public int playOrder;

	public String title;

	public String src;
	
	public String lines;
	
	public XPSBookChapter(String id, int playOrder, String title, String src) {
		this.id = id;
		this.playOrder = playOrder;
		this.title = title;
		this.src = src;
	}

	@Override
	public String getTitle() {
		return title;
	}

}

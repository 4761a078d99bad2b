/*
 * Records a reading position: chapter, page, cursor location, starting text, orientation and font
 * size. getTitle shows the zero-based chapter plus one, so chapter 0, location 120, horizontal,
 * size 18 gives "第1章 位置120 模式:横 -:18号字体".
 */
package com.lorrazo.ebook;

import com.lorrazo.info.XPSData;

public class XPSBookMark extends XPSData {
	private static final long serialVersionUID = 1L;

	// 当前的章
	public int chapter;
	// 当前的页
	public int page;
	// 光标在这一页的位置
	public int location;
	// 起始的文字
	public String startString;
	public boolean isvertical;
	public int fontSize;

	@Override
	public String getTitle() {
		StringBuilder sb = new StringBuilder(64);
		sb.append("第" + (chapter + 1));
		sb.append("章 " + "位置" + location);
		sb.append(" 模式:");
		if (isvertical) {
			sb.append("竖");
		} else {
			sb.append("横");
		}
		sb.append(" -:" + fontSize);
		sb.append("号字体");
		return sb.toString();
	}

}

/*
 * Builds intents that open an XPSData item in the activity suited to its type and, for channels,
 * its style and extended style. The constructors call setClass, which picks the target and records
 * the data type. They then store the data in IntentExtraSharePool and put the returned key under
 * x_data_hash. For articles and unopened books inside a channel, the whole channel goes along with
 * an x_index. open and openForResult start the intent only when a data type was recorded, so an
 * intent built from null data is never launched.
 */
package com.lorrazo.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lorrazo.baseui.IntentExtraSharePool;
import com.lorrazo.info.XPSBook;
import com.lorrazo.info.XPSChannel;
import com.lorrazo.info.XPSData;

import java.io.Serializable;

public class XPSDataIntent extends Intent implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Returns null for null data instead of an empty intent.
	 */
	public static XPSDataIntent getDataIntent(Context context, XPSData data) {
		return data == null ? null : new XPSDataIntent(context, data);
	}
	
	/**
	 * Returns null when the child list is null or childIndex falls outside it; the channel itself
	 * must not be null.
	 */
	public static XPSDataIntent getDataIntent(Context context, XPSChannel channel, int childIndex) {
		return childIndex >= 0 && channel.getChilds() != null && childIndex < channel.getChilds().size() 
				? new XPSDataIntent(context, channel, childIndex) : null;
	}
	
	/**
	 * Set by setClass; stays 0 when no data was given, which makes open and openForResult do
	 * nothing.
	 */
	int mDataType = 0;

	// 与data相关的intent
	public XPSDataIntent(Context context, XPSData data) {
		if (data != null) {
			setClass(context, data);
			putExtraData(data, true, context);
		}
	}
	
	/**
	 * The target class always follows the child. For articles and file-less books, the extras
	 * carry the whole channel plus x_index, e.g. child 2 puts x_index 2, so the opened screen can
	 * move between siblings. A book with a file, or any other type, carries only itself, and an
	 * out-of-range index leaves the intent empty.
	 */
	public XPSDataIntent(Context context, XPSChannel channel, int childIndex) {
		if (childIndex >= 0 && channel.getChilds() != null && channel.getChilds().size() > childIndex) {
			XPSData data = (XPSData)channel.getChilds().get(childIndex);
			switch (channel.getChildType()) {
			case XPSData.DATA_BOOK:
				setClass(context, data);
				if (((XPSBook)data).getFile() == null) {
					putExtraData(channel, true, context);
					putExtra("x_index", childIndex);
				} else {
					putExtraData(data, true, context);
				}
				break;
			case XPSData.DATA_ARTICLE:
				setClass(context, data);
				putExtraData(channel, true, context);
				putExtra("x_index", childIndex);
				break;
			default:
				setClass(context, data);
				putExtraData(data, true, context);
				break;
			}
		}
	}

	/**
	 * With isShared, the data stays in the share pool and only its key travels in the intent;
	 * otherwise the object itself is put under x_data. Every caller shown passes true.
	 */
	public void putExtraData(XPSData data, boolean isShared, Context context) {
		if (isShared)
			putExtra("x_data_hash", IntentExtraSharePool.pushData(data));
		else
			putExtra("x_data", data);
	}

	// for internal
	private void setClass(Context context, XPSData data) {
		// Records the type before choosing the activity; data types not matched below set no
		// component.
		mDataType = data.getDataTypeId();
		switch (mDataType) {
		case XPSData.DATA_CHANNEL:
			XPSChannel channel = (XPSChannel)data;
			switch (channel.style) {
			case XPSChannel.STYLE_LIST:
			case XPSChannel.STYLE_ICON:
				// Both combo extended styles use the combo list; every other extStyle uses the
				// plain list.
				if (XPSChannel.EXTSTYLE_COMBO == channel.extStyle
						|| XPSChannel.EXTSTYLE_COMBO2 == channel.extStyle)
					setClass(context, ComboListViewActivity.class);
				else
					setClass(context, ListViewActivity.class);
				break;
			case XPSChannel.STYLE_TAB:
				if (channel.extStyle == 0)
					setClass(context, ListViewActivity.class);
				else
					setClass(context, TopTabActivity.class);
				break;
			case XPSChannel.STYLE_PICTURE:
				// The focus and focus-left extStyles open FocusNewsActivity, coverflow opens
				// CoverFlowActivity, and any other extStyle opens PhotoHeadlineActivity.
				if (XPSChannel.EXTSTYLE_FOCUS != channel.extStyle 
						&& XPSChannel.EXTSTYLE_FOCUS_LEFT != channel.extStyle) {
					if (XPSChannel.EXTSTYLE_COVERFLOW == channel.extStyle)
						setClass(context, CoverFlowActivity.class);
					else
						setClass(context, PhotoHeadlineActivity.class);
				} else
					setClass(context, FocusNewsActivity.class);
				break;
			case XPSChannel.STYLE_PAGE:
			case XPSChannel.STYLE_WEB:
			case XPSChannel.STYLE_CUSTOM:
			case XPSChannel.STYLE_WEB_SEARCH:
				setClass(context, WebViewActivity.class);
				// The toolbar is shown unless isWithSearch is 1.
				putExtra("toolbar", (1 != channel.isWithSearch));
				break;
			case XPSChannel.STYLE_FORM:
				// 登录
				if ("1".equals(data.getGuid()))
					setClass(context, FormLogonDialog.class);
				else
					setClass(context, FormActivity.class);
				break;
			case XPSChannel.STYLE_BOOKCASE:
				setClass(context, BookcaseActivity.class);
				break;
			case XPSChannel.STYLE_GRID:
			case XPSChannel.STYLE_GRID_ICON:
				setClass(context, GridActivity.class);
				break;
			case XPSChannel.STYLE_SETTING:
				setClass(context, SettingActivity.class);
				break;
			default:
				setClass(context, ListViewActivity.class);
				break;
			}
			break;
		case XPSData.DATA_BOOK:
			// A book without a local file opens BookInfoActivity; one with a file opens
			// BookActivity.
			if (((XPSBook)data).getFile() == null)
				setClass(context, BookInfoActivity.class);
			else
				setClass(context, BookActivity.class);
			break;
		case XPSData.DATA_ARTICLE:
			setClass(context, WebViewActivity.class);
			break;
		case XPSData.DATA_MEDIA:
			setClass(context, MediaActivity.class);
			break;
		}
	}

	/**
	 * Article, book, settings and web view targets start for a result with request code 1. So does
	 * any intent launched from an activity whose own intent has x_hide_title set. All other
	 * targets start without a result.
	 */
	public void open(Activity activity) {
		if (mDataType != 0) 
		{
			if (XPSData.DATA_ARTICLE == mDataType || XPSData.DATA_BOOK == mDataType
					|| getComponent().getClassName().equals(SettingActivity.class.getName())
					|| activity.getIntent().getBooleanExtra("x_hide_title", false)
					|| getComponent().getClassName().equals(WebViewActivity.class.getName())) 
				activity.startActivityForResult(this, 1);
			else activity.startActivity(this);
		}
	}

	public void openForResult(Activity activity, int requestCode) {
		if (mDataType != 0) 
		{
			activity.startActivityForResult(this, requestCode);
		}
	}
}

/*
 * Turns custom-scheme URLs into app actions. execute reads the scheme, strips its prefix and
 * passes the rest to one handler. The handlers open media or a web channel, launch the browser,
 * mail chooser or dialer, start a bookcase search, queue a book download or set the title bar. For
 * xps URLs, execute dispatches on the host with decoded query parameters. Each call to execute
 * stores its XPSData in mBase, and open, scsearch and download read their title, author or icon
 * from it, so each handler sees the base from the latest call.
 */
package com.lorrazo.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.lorrazo.info.XPSArticle;
import com.lorrazo.info.XPSBook;
import com.lorrazo.info.XPSBookcase;
import com.lorrazo.info.XPSChannel;
import com.lorrazo.info.XPSData;
import com.lorrazo.info.XPSMedia;
import com.lorrazo.lib.XPSService;
import com.lorrazo.xlib.util.XLog;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class WebUtil {

	Activity mActivity = null;
	XPSData mBase = null;
	/**
	 * Calendar row that addtoCalendar writes events into; nothing shown changes it from 1.
	 */
	int mCalendarId = 1;
	
	public WebUtil(Activity activity) {
		mActivity = activity;
	}
	
	/**
	 * Returns false for a null URL, one shorter than 5 characters, or an unknown scheme. Returns
	 * true for every handled scheme, even when the handler does nothing. URI.create throws
	 * IllegalArgumentException on text that is not a valid URI.
	 */
	public boolean execute(String url, XPSData base) {
		XLog.debug("WebUtil execute: " + url);
		boolean ret = true;
		if (url == null || url.length() < 5)
			return false;
		
		mBase = base;
		
		URI uri = URI.create(url);
		String strScheme = uri.getScheme();
		if ("open".equalsIgnoreCase(strScheme)) {
			open(url.substring(5));
		} else if ("openBrowser".equalsIgnoreCase(strScheme)) {
			openBrowser(url.substring(12));
		} else if ("scsearch".equalsIgnoreCase(strScheme)) {
			scsearch(url.substring(9));
		} else if ("download".equalsIgnoreCase(strScheme)) {
			download(url);
		} else if ("mailto".equalsIgnoreCase(strScheme)) {
			mailTo(url.substring(7));
		} else if ("tel".equalsIgnoreCase(strScheme)) {
			tel(url.substring(4));
		} else if ("settitle".equalsIgnoreCase(strScheme)) {
			// The title after "settitle:" is percent-decoded and set on the title bar, which
			// requires the activity to be a WebViewActivity for the cast to succeed.
			String title = url.substring(9);
			try {
				title = URLDecoder.decode(title, "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
			((WebViewActivity)mActivity).getTitleBar().setTitle(title);
		} else if ("xps".equalsIgnoreCase(strScheme)) {
			String strFunc = uri.getHost();
			if (strFunc == null)
				return true;
			
			HashMap<String, String> params = null;
			// The raw query is split before decoding, so an encoded '&' inside a value does not
			// split the pair.
			String strParams = uri.getRawQuery();
			if (strParams != null && strParams.length() > 0) {
				StringTokenizer st = new StringTokenizer(strParams, "&");
				int nCount = st.countTokens();
				params = new HashMap<String, String>(nCount);
				String param;
				while (st.hasMoreTokens()) {
					param = st.nextToken();
					int nIdx = param.indexOf('=');
					// Only the value is URL-decoded. A pair whose '=' sits at index 0 or 1 is
					// dropped, so a key needs at least two characters and "a=1" is ignored. A
					// repeated key keeps its last value.
					if (nIdx > 1) {
						try {
							params.put(param.substring(0, nIdx), URLDecoder.decode(param.substring(nIdx + 1), "UTF-8"));
						} catch (UnsupportedEncodingException e) {
							XLog.error("xps url decode param error:", e);
						}
					}
				}
			}
			// Unknown function names do nothing; params stays null when the URL has no query.
			if ("opennative".equalsIgnoreCase(strFunc)) {
				openNative(params);
			} else if ("addtoCalendar".equalsIgnoreCase(strFunc)) {
				addtoCalendar(params);
			} 
		} else {
			ret = false;
		}
		
		return ret;
	}
	
	void open(String url) {
		int nIdx = url.lastIndexOf('.');
		if (nIdx > 0) {
			String strExt = url.substring(nIdx); 
			if (XPSMedia.isVideo(strExt)) {
				XPSMedia media = new XPSMedia();
				media.url = url;
				mActivity.startActivityForResult(new XPSDataIntent(mActivity, media), 0);
				return;
			}
		}
		
		XPSChannel channel = new XPSChannel();
		channel.style = 6;
		if (mBase != null)
			channel.title = mBase.getTitle();
		else if (mActivity.getTitle() != null)
			channel.title = mActivity.getTitle().toString();
		
		channel.link = url;
		XPSDataIntent intent = new XPSDataIntent(mActivity, channel);
		// Set after construction, so it replaces any toolbar extra the XPSDataIntent constructor
		// set for this channel.
		intent.putExtra("toolbar", true);  // 让它出现toolbar
		mActivity.startActivityForResult(intent, 0);
	}
	
	void openBrowser(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		mActivity.startActivity(intent);
	}
	
	/**
	 * Opens a chooser over apps that handle message/rfc822 sends, with the address prefilled as
	 * the only recipient.
	 */
	void mailTo(String addr) {
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { addr });
		mActivity.startActivity(Intent.createChooser(intent, "Mail"));  
	}
	
	void tel(String phone) {
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+phone));
		mActivity.startActivity(intent);
	}
	
	/**
	 * Searches the area 5 bookcase for the decoded keyword. When that bookcase cannot be loaded, a
	 * placeholder with data id -9999 and area 5 is used instead. Without a base, the title is the
	 * keyword as received, still percent-encoded.
	 */
	void scsearch(String keyword) {
		XPSBookcase bookcase = new XPSBookcase();
		if (mBase != null)
			bookcase.title = mBase.getTitle();
		else
			bookcase.title = keyword;
		
		if (!bookcase.loadByArea(5)) {
			bookcase.setDataId(-9999);
			bookcase.area = 5;
		}
		// A keyword that fails to decode, such as one with a stray '%', is used as received.
		try {
			bookcase.setSearchKeyword(URLDecoder.decode(keyword, "UTF-8"));
		} catch (Exception e) {
			bookcase.setSearchKeyword(keyword);
		}
		Intent intent = new XPSDataIntent(mActivity, bookcase);
		mActivity.startActivity(intent);
	}
	
	void download(String url) {
		XPSBook book = XPSBook.isExists(url);
		if (book != null) {
			// 已存在，按下载标志决定是否加入下载队列
			if (2 == book.downloadFlag) {
				book.download();
				showToast("已加入下载队列！");
			} else {
				showToast("已下载！");
			}
		} else {
			// 书籍不存在，创建新书，加入下载队列
			XPSBook newBook = new XPSBook();
			if (mBase != null) {
				newBook.title = mBase.getTitle();
				// The author is copied only when the base is an article, since only then does the
				// cast to XPSArticle hold.
				if (XPSData.DATA_ARTICLE == mBase.getDataTypeId()) {
					newBook.author = ((XPSArticle)mBase).author;
				}
				newBook.setIcon(mBase.getIcon());
			} else if (mActivity.getTitle() != null)
				newBook.title = mActivity.getTitle().toString();
			
			newBook.setUrl(url);
			newBook.download();
			showToast("已加入下载队列！");
		}
	}
	
	void showToast(String content) {
		Toast.makeText(mActivity, content, Toast.LENGTH_LONG).show();
	}
	
	// xps 功能
	void openNative(HashMap<String, String> params) {
		// Acts only on exactly two parameters, read as type and guid. A missing or non-numeric
		// type makes Integer.parseInt throw NumberFormatException out of execute, and a null
		// result from getData opens nothing.
		if (params == null || 2 != params.size())
			return;
		
		int nDataType = Integer.parseInt(params.get("type"));
		String strGuid = params.get("guid");
		XPSData data = XPSService.getInstance().getData(nDataType, strGuid);
		if (data instanceof XPSArticle) {
			// an article shows in its channel at its index, as a list's tap opens it
			XPSChannel channel = new XPSChannel(data.getParentId());
			// Loads the channel from the store first, so its children exist when indexById looks
			// up the article's position.
			XPSService.getInstance().getStore().loadData(channel);
			new XPSDataIntent(mActivity, channel, channel.getChilds().indexById(data.getDataId())).openForResult(mActivity, 1);
		} else if (data != null) {
			XPSDataIntent intent = new XPSDataIntent(mActivity, data);
			intent.openForResult(mActivity, 1);
		}
	}
	
	void addtoCalendar(HashMap<String, String> params) {
		// Needs at least three parameters. The title is always written; desc and location are
		// written only when present.
		if (params == null || params.size() < 3)
			return;
		
		ContentValues event = new ContentValues();
		event.put("calendar_id", mCalendarId);
		event.put("title", params.get("title"));
		if (params.containsKey("desc"))
			event.put("description", params.get("desc"));
		if (params.containsKey("location"))
			event.put("eventLocation", params.get("location"));
		
		// Start and end default to now and stay there when missing, empty or unparseable, so a bad
		// date still inserts a zero-length event at the current time.
		long startTime = System.currentTimeMillis();
		long endTime = System.currentTimeMillis();
		// Dates are read in the device's default time zone, the same zone whose ID is written as
		// eventTimezone below.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String str = params.get("start");
		if (str != null && str.length() > 0) {
			try {
				startTime = format.parse(str).getTime();
			} catch (ParseException e) {
				XLog.error("addtoCalendar starttime error:", e);
			}
		}
		str = params.get("end");
		if (str != null && str.length() > 0) {
			try {
				endTime = format.parse(str).getTime();
			} catch (ParseException e) {
				XLog.error("addtoCalendar endtime error:", e);
			}
		}
		
		event.put("dtstart", startTime);
		event.put("dtend", endTime);
		event.put("eventTimezone", TimeZone.getDefault().getID());
		Uri eventsUri;
		// API level 8 and later use the com.android.calendar provider authority; older levels use
		// the calendar authority.
		if (Build.VERSION.SDK_INT >= 8) {
			eventsUri = Uri.parse("content://com.android.calendar/events");
		} else {
			eventsUri = Uri.parse("content://calendar/events");
		}

		// Any failure of the insert, such as a missing provider or a SecurityException, is logged
		// and shown as a failure toast rather than thrown.
		try {
			mActivity.getContentResolver().insert(eventsUri, event);
			showToast(mActivity.getResources().getString(R.string.text_add_to_calendar_ok));
		} catch (Throwable e) {
			XLog.error("addtoCalendar error:", e);
			showToast("添加到日历失败！");
		}
	}
}

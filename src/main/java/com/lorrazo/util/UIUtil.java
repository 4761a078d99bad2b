/*
 * Holds one lazily created instance with app-wide UI helpers: parsing and formatting hex colors,
 * converting dip to pixels, showing a date relative to today, stripping HTML markup to plain text,
 * dimming a disabled button, launching a viewer for a local file by its extension, and showing an
 * XException as a toast. The date and time formatters and the local-midnight offset are built once
 * in the constructor and reused by every getDisplayDateTime call; the other helpers keep no state.
 */
package com.lorrazo.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.lorrazo.baseui.BaseActivity;
import com.lorrazo.ui.R;
import com.lorrazo.xlib.util.XCoder;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xlib.util.XFileType;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UIUtil {

	private static UIUtil mInstance = null;
	
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static UIUtil getInstance() {
		if (mInstance == null) {
			mInstance = new UIUtil();
		}
		return mInstance;
	}

	private UIUtil() {
		mDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		mTimeFormat = new SimpleDateFormat("HH:mm");
		// Date(70,0,1) is local midnight of 1970-01-01, so this holds the negative of the local
		// UTC offset; in UTC+8 it is -28800000 ms.
		mTimeZone = new Date(70,0,1,0,0,0).getTime();
	}

	private SimpleDateFormat mDateFormat = null;
	private SimpleDateFormat mTimeFormat = null;
	private long mTimeZone = 0;
	
	public int stringToColor(String colorString) {

		// Reads "#RRGGBB" or "#RRGGBBAA" with alpha last; the first character is skipped without
		// being checked, and non-hex digits make parseInt throw. Example: "#FF000080" gives red
		// 255 and alpha 128; fewer than 7 characters give 0.
		if (null == colorString || colorString.length() < 7) {
			return 0;
		}
		int red = Integer.parseInt(colorString.substring(1, 3), 16);
		int green = Integer.parseInt(colorString.substring(3, 5), 16);
		int blue = Integer.parseInt(colorString.substring(5, 7), 16);
		int alpha = 255;
		if (colorString.length() >= 9) {
			alpha = Integer.parseInt(colorString.substring(7, 9), 16);
		}
		return Color.argb(alpha, red, green, blue);
	}
	
	public int dipToPx(Context ctx, int dip) {
		float dpScale = ctx.getResources().getDisplayMetrics().scaledDensity;
		// Uses scaledDensity, so the user's font scale counts, and adding 0.5 before truncating
		// rounds to nearest: 3 dip at 1.5 gives 4.5 + 0.5 = 5 px.
		return (int)(dip * dpScale + 0.5);
	}
	
	/**
	 * @see 显示相对时间格式
	 */
	public String getDisplayDateTime(Date tDate) {
		if (null == tDate ) {
			return "";
		}
		
		// Subtracting the offset moves day boundaries to local midnight before integer division by
		// a day in ms, so nDate counts calendar days from the date to now: 0 shows the time, 1 and
		// 2 the words for yesterday and the day before, anything else, future dates included, the
		// full date.
		long nDateTimes = (tDate.getTime() - mTimeZone) / (24 * 3600 * 1000);
		long nNowTime = (System.currentTimeMillis() - mTimeZone) / (24 * 3600 * 1000);
		int nDate = (int)(nNowTime - nDateTimes);
		
		if (0 == nDate) {
			return mTimeFormat.format(tDate);
		} else if (1 == nDate) {
			return "昨天";
		} else if (2 == nDate) {
			return "前天";
		} else {
			return mDateFormat.format(tDate);
		}
	}

	public String replaceHtml(String html) {
		// Defensive programming
		if (null == html || "".equals(html)) {
			return "";
		}

		// remove special
		String regExp = "\\&[a-zA-Z]{1,10};";
		// Entities such as &nbsp; or &amp; go first, so their letters are not left behind as text.
		String msg = html.replaceAll(regExp, "");
		String regex = "<[^>]*>";
		msg = msg.replaceAll(regex, "");
		// This character class also drops every '(', ')' and '/' left in the text, not only stray
		// tag brackets.
		msg = msg.replaceAll("[(/>)<]", "");
		return msg;
	}
	
	public String colorToString(int color) {
		int red=Color.red(color); 
		int green=Color.green(color); 
		int blue=Color.blue(color); 
		// Alpha is dropped, so feeding the result back to stringToColor gives an opaque color.
		StringBuilder sb = new StringBuilder(8);
		sb.append('#');
		XCoder crypto = XCoder.getInstance();
		sb.append(crypto.toHexString(red, 2));
		sb.append(crypto.toHexString(green, 2));
		sb.append(crypto.toHexString(blue, 2));
		return sb.toString();
	}
	
	public void setToolbarButtonEnabled(View btn, boolean enabled) {
		if (btn != null) {
			btn.setEnabled(enabled);
			Drawable d = btn.getBackground();
			if (d != null) {
				// mutate() gives this view its own drawable state, so the filter does not spread
				// to other views sharing the same background resource.
				d = d.mutate();
				if (enabled) {
					d.clearColorFilter();
				} else {
					// DST_OUT removes the background by the source alpha, so only 0xA8 matters and
					// about (255-168)/255, roughly 34%, of the background stays visible; the RGB
					// part has no effect.
					d.setColorFilter(Color.argb(0xA8, 0xFF, 0x4B, 0x4B), PorterDuff.Mode.DST_OUT);
				}
				btn.setBackgroundDrawable(d);
			}
		}
	}
	
	public boolean openFile(String filename, BaseActivity activity) {

		boolean bOpened = true;

		// A dot at index 0 or no dot at all means no usable extension. The extension keeps its dot
		// and is lowercased, e.g. "/sdcard/a.PDF" gives ".pdf" for the MIME lookup.
		if (filename == null || filename.indexOf('.') <= 0) {
			return false;
		}

		try {
			String fileType = filename.substring(filename
					.lastIndexOf(".")).toLowerCase();

			String mimeType = XFileType.getInstance().getMimeType(fileType);

			Intent intent = new Intent(Intent.ACTION_VIEW);

			/* 设置intent的data和Type属性。 */
			intent.setDataAndType(Uri.fromFile(new File(filename)), mimeType);

			/* 跳转 */
			activity.startActivity(intent);

		} catch (Exception e) {
			// Any failure in the lookup or the launch, including no app handling the intent, shows
			// this toast and returns false.
			Toast.makeText(activity, "您的手机上没有安装打开该文件的应用.", Toast.LENGTH_LONG).show();
			bOpened = false;
		}

		return bOpened;
	}	
	
	public void showException(Context context, XException ex) {
		StringBuilder sb = new StringBuilder(256);
		// Connection errors show the localized text, the code and then the message on a new line;
		// other codes use the message, or a fixed English text per code when it is null (empty for
		// unknown codes), always followed by "(Code=n)".
		if (XException.CONNECTION == ex.Code) {
			sb.append(context.getResources().getString(R.string.err_connetion));
			sb.append("(Code=");
			sb.append(ex.Code);
			sb.append(")\n");
			sb.append(ex.getMessage());
		} else {
			String msg = ex.getMessage();
			if (msg == null) {
				switch (ex.Code) {
				case XException.SERVER:
					msg = "Server error!";
					break;
				case XException.XML:
					msg = "Invaild xml or data!";
					break;
				case XException.UNZIP:
					msg = "Unzip failed!";
					break;	
				case XException.URL_INVAILD:
					msg = "Invaild url!";
					break;
				case XException.SECRET:
					msg = "Unauthorized!";
					break;
				default:
					msg = "";
				}
				sb.append(msg);				
			} else {
				sb.append(msg);
			}
			sb.append("(Code=");
			sb.append(ex.Code);
			sb.append(')');
		}
		Toast.makeText(context, sb, Toast.LENGTH_LONG).show();
	}
}

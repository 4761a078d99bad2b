/*
 * Singleton helper for small UI chores: parsing and printing colour strings, showing dates
 * relative to today, stripping HTML markup, dimming disabled toolbar buttons, converting dip to
 * pixels and saving a shrunk JPEG copy of a bitmap. The date and time formats are built once in
 * the constructor and reused by getDisplayDateTime.
 */
package com.lorrazo.xlib.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.lorrazo.xlib.util.XCoder;
import com.lorrazo.xlib.util.XLog;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 用于创建一些通的界面元素工具类
 *
 */
public class UIUtil{
	private static UIUtil mInstance;
	private SimpleDateFormat mDateFormat = null;
	private SimpleDateFormat mTimeFormat = null;
	private long mTimeZone = 0;
	
	private UIUtil(){
		mDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		mTimeFormat = new SimpleDateFormat("HH:mm");
		mTimeZone = new Date(1970, 1, 1, 0, 0, 0).getTime();
	}
	
	static public UIUtil getInstance(){
		if(mInstance == null){
			mInstance = new UIUtil();
		}
		return mInstance;
	}

	/**
	 * 将字符串颜色值转为Int值
	 * @param str 颜色值    (#ffffff or #ffffffff)
	 * @return Int Color
	 */
	public int stringToColor(String str){
		int color = 0;
		// Skips the first character and reads two hex digits each for red, green and blue; an
		// optional fourth pair is alpha, so the order is RRGGBBAA. For example, "#ff800080" gives
		// alpha 0x80 with red 255, green 128 and blue 0. Strings shorter than 7 characters give 0.
		if(str != null && str.length() >= 7){
			int r = Integer.parseInt(str.substring(1, 3), 16);
			int g = Integer.parseInt(str.substring(3, 5), 16);
			int b = Integer.parseInt(str.substring(5, 7), 16);
			int a = 0xff;
			if(str.length() >= 9){
				a = Integer.parseInt(str.substring(7, 9), 16);
			}

			color = Color.argb(a, r, g, b);
		}
		
		return color;
	}
	
	/** 
	 * 获取显示的时间/日期格式(当天：显示时间；昨天/前天；其它：年月日) 
	 * @param date
	 * @return 字符串
	 */			
	public String getDisplayDateTime(Date date){
		String result = "";		
		
		if(date == null){
			result = "";
		}
		else{
			// Both times become whole-day counts of 86400000 ms. A difference of 0 shows HH:mm, 1
			// and 2 show the yesterday and day-before words, and anything else, future dates
			// included, shows yyyy-MM-dd.
			long dt1 = (date.getTime() - mTimeZone) / 86400000;	
			long dt2 = (System.currentTimeMillis() - mTimeZone) / 86400000;

			int nDay = (int)(dt2 - dt1);
			if(0 == nDay){
				result = mTimeFormat.format(date);
			}
			else if(1 == nDay){
				result = "昨天";
			}
			else if(2 == nDay){
				result  = "前天";
			}
			else{  
				result = mDateFormat.format(date);
			}
		}
		
		return result;
	}
	
	/** 
	 * 去除字符串中的Html 标签 
	 * @param str 原始字符串
	 * @return 结果字符串 
	 */	
	public String replaceHtml(String str){
		String result = "";
		if(str == null || "".equals(str)){
			result = "";
		}
		else{			
			// Entities such as &nbsp; go first, then tags, then every remaining '(', ')', '/', '<'
			// or '>' character.
			result  = str.replaceAll("\\&[a-zA-Z]{1,10};", "").replaceAll("<[^>]*>", "").replaceAll("[(/>)<]", "");
		}
		
		return result;
	}

	public void setToolbarButtonEnabled(View btn, boolean bEnable){    		
		if(btn != null){
			btn.setEnabled(bEnable);   
			Drawable bg = btn.getBackground(); 
			if(bg != null){		
				// mutate gives this view its own drawable state, so the colour filter does not
				// reach other views that share the same background.
				bg = bg.mutate();
				if(bEnable){
					bg.clearColorFilter();
				}
				else{
					// DST_OUT with alpha 0xa8 removes about two thirds of the background's opacity
					// to mark the button as disabled.
					bg.setColorFilter(Color.argb(0xa8, 0xff, 0x4b, 0x4b), PorterDuff.Mode.DST_OUT);	
				}
				btn.setBackgroundDrawable(bg);
			}			
		}
	}

    /**
     * Writes red, green and blue as two hex digits each and drops alpha, so stringToColor reads
     * the result back as an opaque colour.
     */
    public String colorToString(int color){ //#ffffff
    	StringBuilder result = new StringBuilder(8);
    	int r = Color.red(color);
    	int g = Color.green(color);
    	int b = Color.blue(color);

    	result.append('#');
    	XCoder coder = XCoder.getInstance();
    	result.append(coder.toHexString(r, 2));
    	result.append(coder.toHexString(g, 2));
    	result.append(coder.toHexString(b, 2));
    	
		return result.toString();
    }

    public int dipToPx(Context context, int dip){
    	float f = context.getResources().getDisplayMetrics().scaledDensity;
    	// Uses scaledDensity, so the font-size setting affects the result; +0.5 rounds, e.g. 11
    	// dip at 1.5 gives 17.
    	return (int)(dip * f + 0.5);
    }

    /**
     * 将图像缩小保存
     * @param bm 原始图像
     * @param dstWidth 保存的宽度
     * @param dstHeight 保存的高度 0或小于0，按原始图像比例计算
     * @return true成功 false失败
     */
    public boolean shrinkImage(Bitmap bm, int dstWidth, int dstHeight, String strSaveFile){
    	boolean bRet = false;
    	if(bm != null){
			try{
				int nWidth = bm.getWidth();
				int nHeight = bm.getHeight();
				// Returns false and writes nothing when the bitmap already fits, and dstHeight <=
				// 0 limits only the width. The smaller ratio keeps the aspect, e.g. 800x600 into
				// 400x400 scales by 0.5 to 400x300.
				if(nWidth > dstWidth || (dstHeight > 0 && nHeight > dstHeight)){
					float fScale = (1f * dstWidth) / nWidth;
					if(dstHeight > 0 && (1f * dstHeight) / nHeight < fScale){
						fScale = (1f * dstHeight) / nHeight;
					}
					nWidth = (int)(nWidth * fScale);
					nHeight = (int)(nHeight * fScale);
					Bitmap scaleBitmap = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ARGB_8888);
					Canvas canvasTemp = new Canvas(scaleBitmap);
					canvasTemp.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG 
							| Paint.FILTER_BITMAP_FLAG));
					Matrix matrix = new Matrix();
					matrix.postScale(fScale, fScale);
					canvasTemp.drawBitmap(bm, matrix, null);
					
					// Saved as JPEG at quality 90; only the scaled copy is recycled, and the
					// source bitmap stays with the caller.
					FileOutputStream osw = new FileOutputStream(strSaveFile);
					try{
						scaleBitmap.compress(Bitmap.CompressFormat.JPEG, 90, osw);
						osw.flush();
					}finally{
						osw.close();
						if(!scaleBitmap.isRecycled())
							scaleBitmap.recycle();
					}
					bRet = true;
				}
			}catch (Exception e) {
				XLog.error("XUIUtil.shrinkImage error: ", e);
			}
    	}
    	
    	return bRet;
    }

}

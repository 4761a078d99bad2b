/*
 * Holds one text colour and applies it to a bound preference view. If the view is itself a
 * TextView it is coloured directly; otherwise the view's standard title and summary children are
 * coloured.
 */
package com.lorrazo.preference;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

public class XPreferenceSkin {

	/**
	 * TRANSPARENT stands for no colour, so a skin built with it leaves every view untouched.
	 */
	int mFontColor = Color.TRANSPARENT;
	
	public XPreferenceSkin(int fontColor){
		mFontColor = fontColor;
	}
	
	protected void onBindView(View view) {
		
		//设置字体颜色
		if (mFontColor != Color.TRANSPARENT){
			if (view instanceof TextView){
				TextView tv = (TextView) view;
				tv.setTextColor(mFontColor);
			}else{
				TextView tv = (TextView) view.findViewById(android.R.id.title);
				if (tv != null)tv.setTextColor(mFontColor);
				
				tv = (TextView) view.findViewById(android.R.id.summary);
				if (tv != null)tv.setTextColor(mFontColor);
			}
		}
	}	
}

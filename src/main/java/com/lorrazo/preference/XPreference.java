/*
 * A plain preference whose row view, once bound by the platform, is handed to an optional skin for
 * restyling.
 */
package com.lorrazo.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

public class XPreference extends Preference implements IXPreference{

	private XPreferenceSkin mSkin = null;

	public XPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public XPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setSkin(XPreferenceSkin skin){		
		mSkin = skin;
	}
	
	@Override
	protected void onBindView(View view){
		// The base bind must run first, because it fills in the title and summary that the skin
		// then recolours.
		super.onBindView(view);
		if (mSkin != null){
			mSkin.onBindView(view);
		}
	}

}

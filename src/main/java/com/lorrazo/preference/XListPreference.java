/*
 * A list preference that passes its row view to an optional skin once the platform has bound it,
 * so the skin's colour overrides the default text colour.
 */
package com.lorrazo.preference;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;

public class XListPreference extends ListPreference implements IXPreference{

	private XPreferenceSkin mSkin = null;
	
	public XListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setSkin(XPreferenceSkin skin){		
		mSkin = skin;
	}
	
	@Override
	protected void onBindView(View view){
		super.onBindView(view);
		if (mSkin != null){
			mSkin.onBindView(view);
		}
	}

}

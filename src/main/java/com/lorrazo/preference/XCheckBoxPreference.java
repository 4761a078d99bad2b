/*
 * A check-box preference that, after the platform binds its row view, hands that view to an
 * optional skin so the skin can recolour its text.
 */
package com.lorrazo.preference;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;

public class XCheckBoxPreference extends CheckBoxPreference implements IXPreference{

	private XPreferenceSkin mSkin = null;
	
	public XCheckBoxPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public XCheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setSkin(XPreferenceSkin skin){		
		mSkin = skin;
	}
	
	@Override
	protected void onBindView(View view){
		super.onBindView(view);
		// With no skin set, the row keeps the platform's default look.
		if (mSkin != null){
			mSkin.onBindView(view);
		}
	}

}

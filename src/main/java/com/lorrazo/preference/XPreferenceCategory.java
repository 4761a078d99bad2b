/*
 * A preference category that keeps a skin for its own header row and passes the same skin down to
 * its children when the skin is set.
 */
package com.lorrazo.preference;

import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;

public class XPreferenceCategory extends PreferenceCategory  implements IXPreference{

	private XPreferenceSkin mSkin = null;

	public XPreferenceCategory(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public XPreferenceCategory(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	// 同时把皮肤传给所有子项
	@Override
	public void setSkin(XPreferenceSkin skin){		
		mSkin = skin;
		
		// Only children present at this moment get the skin, so children added later keep whatever
		// skin they had. Nested XPreferenceCategory children pass the skin on again, which carries
		// it down through those levels.
		int nCount = getPreferenceCount();
		for (int i=0;i<nCount;i++){
			Preference p = getPreference(i);
			if (p instanceof IXPreference){
				IXPreference xp = (IXPreference)p;
				xp.setSkin(skin);
			}
		}
	}
	
	@Override
	protected void onBindView(View view){
		super.onBindView(view);
		if (mSkin != null){
			mSkin.onBindView(view);
		}
	}

}

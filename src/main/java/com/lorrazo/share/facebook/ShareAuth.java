/*
 * Keeps one process-wide Facebook session and stores its app id, token and expiry in the private
 * "facebook_oauth" preferences. init creates a fresh Facebook object for the given app id and
 * restores the saved token and expiry. If the stored id belongs to another app id, init logs out
 * instead. saveToken writes the three keys after login, and logout clears cookies, the token and
 * the keys. init must run before the other methods, which use mFacebook and mContext.
 */
package com.lorrazo.share.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.android.Facebook;
import com.facebook.android.Util;
import com.lorrazo.share.IShareAuth;

public class ShareAuth implements IShareAuth {
	public static final String PERMISSIONS[] = {"publish_stream", "read_stream", "offline_access" };
	private static ShareAuth mInstance = null;
	public static ShareAuth getInstance() {
		if(mInstance == null)
			mInstance = new ShareAuth();
		return mInstance;
	}
	
	private Facebook mFacebook;
	private Context mContext;
	
	/**
	 * The Facebook SDK gets no redirect URI, so the value is ignored.
	 */
	public void setRedirectUri(String uri) {}
	public void init(Context context, String key, String secret) {
		mContext = context;
        mFacebook = new Facebook(key);
        
        SharedPreferences sp = context.getSharedPreferences("facebook_oauth", Context.MODE_PRIVATE);
        String strId = sp.getString("id", null);
        // A token saved for another app id is discarded rather than restored, and init returns
        // without loading anything.
        if(strId != null && !strId.equals(key)) {
        	logout();
        	return;
        }
        String strToken = sp.getString("access_token", null);
        // 0 means no expiry was saved, so the SDK's own default is left in place.
        long lExpires = sp.getLong("access_expires", 0);
        if(strToken != null)
        	mFacebook.setAccessToken(strToken);
        if(0 != lExpires)
        	mFacebook.setAccessExpires(lExpires);
	}
	public boolean isLogin() {
		return mFacebook.isSessionValid();
	}
	public void logout() {
		Util.clearCookies(mContext);
		mFacebook.setAccessToken(null);
		SharedPreferences sp = mContext.getSharedPreferences("facebook_oauth", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.remove("id");
		editor.remove("access_token");
		editor.remove("access_expires");
		editor.commit();
	}
	public Facebook getFacebook() { return mFacebook; }
	public void saveToken() {
		SharedPreferences sp = mContext.getSharedPreferences("facebook_oauth", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("id", mFacebook.getAppId());
		editor.putString("access_token", mFacebook.getAccessToken());
		editor.putLong("access_expires", mFacebook.getAccessExpires());
		editor.commit();
	}
}

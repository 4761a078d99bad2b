/*
 * Keeps one process-wide Sina Weibo login. init configures the shared Weibo client with the app
 * key and secret, then restores a token and expiry saved under the "sinaweibo_oauth" preferences,
 * or wipes them when they were saved for a different app key. setAccessToken takes the token
 * fields from a login result Bundle, installs them on the client and persists them through
 * saveAuth. logout clears both the client token and the stored entries. init must run before the
 * other instance methods, since mWeibo and mContext are only assigned there.
 */
package com.lorrazo.share.sinaweibo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.weibo.net.AccessToken;
import com.weibo.net.Weibo;
import com.lorrazo.share.IShareAuth;

/**
 * 新浪微博认证管理类
 * 默认从SharedPerferences里获取认证参数，setAccessToken()时通过saveAuth()保存认证参数
 */
public class ShareAuthV2 implements IShareAuth {
	/**
	 * Created on the first getInstance call; every later caller gets the same object and its
	 * state.
	 */
	private static ShareAuthV2 mInstance = null; //实例
	private Weibo mWeibo = null;				 //新浪微博认证类
	private String mRedirectUri;				 //重定向URL
	private String mAppKey;					//登录授权的Key
	private String mAppSecret;				//登录授权的密钥
	private Context mContext;
	
	public static ShareAuthV2 getInstance(){
		if(mInstance == null){
			mInstance = new ShareAuthV2();
		}
		return mInstance;
	}
	
	@Override
	public void setRedirectUri(String uri){
		mRedirectUri = uri;
	}
	public String getRedirectUri(){
		return mRedirectUri;
	}
	
	@Override
	public void init(Context context, String strAppId, String strAppSecret){
		mContext = context;
		mWeibo = Weibo.getInstance();
		mAppKey = strAppId;
		mAppSecret = strAppSecret;
		mWeibo.setupConsumerConfig(mAppKey, mAppSecret); //客户端的应用信息设置
		
		//获取已保存的ACCESS TOKEN和EXPIRA TIME
        SharedPreferences sp = context.getSharedPreferences("sinaweibo_oauth", Context.MODE_PRIVATE);
        String strId = sp.getString("id", null);
        // A stored id that differs from strAppId means the saved token belongs to another app key,
        // so it is cleared and nothing is restored. This works here only because mContext and
        // mWeibo were set above, which logout needs; a missing id falls through to the restore.
        if(strId != null && !strId.equals(strAppId)){
        	logout();
        	return;
        }
        String strToken = sp.getString("access_token", null);
        long lExpires = sp.getLong("access_expires",0);
        // Both a token and a nonzero expiry are required; 0 is the default when access_expires was
        // never saved, and in that case the client's token is left as it is.
        if((strToken != null) && (0 != lExpires)) {
        	AccessToken accessToken = new AccessToken(strToken, mAppSecret);
        	accessToken.setExpiresIn(lExpires);
            mWeibo.setAccessToken(accessToken);
        }
	}
	
	/**
     * 判断用户是否已经认证过。
     * @return true condition token取到
     *         false condition token为空 或者 为0
     */
    @Override
    public boolean isLogin() {
    	// The answer comes entirely from the Weibo client, so it reflects whatever token init,
    	// setAccessToken or logout last installed.
    	return mWeibo.isSessionValid();
    }

    /** 
     * 保存认证参数到sharedPreferences
     */
    public void saveAuth() {
		SharedPreferences sp = mContext.getSharedPreferences("sinaweibo_oauth", Context.MODE_PRIVATE);
		SharedPreferences.Editor et = sp.edit();
		// The key comes from Weibo.getAppKey rather than mAppKey; init compares this id with the
		// key it is given.
		et.putString("id", Weibo.getAppKey());
		// Precondition: the client must already hold a token, as it does when setAccessToken calls
		// this.
		et.putString("access_token", mWeibo.getAccessToken().getToken());
		et.putLong("access_expires", mWeibo.getAccessToken().getExpiresIn());
		et.commit();
    }
	
	@Override
	public void logout() {
		// Clearing the in-memory token as well as the saved entries makes isLogin false now and
		// keeps the next init from restoring anything.
		mWeibo.setAccessToken(null);
		SharedPreferences sp = mContext.getSharedPreferences("sinaweibo_oauth", Context.MODE_PRIVATE);
		SharedPreferences.Editor et = sp.edit();
		et.remove("id");
		et.remove("access_token");
		et.remove("access_expires");
		et.commit();
	}
	
	public Weibo getWeibo(){
		return mWeibo;
	}
	public String getAppKey(){
		return mAppKey;
	}
	/**
	 * Reads access_token and expires_in as strings, uses the String form of setExpiresIn, and
	 * returns true whenever it completes.
	 */
	public boolean setAccessToken(Bundle values){
    	String token = values.getString("access_token");
        String expires_in = values.getString("expires_in");
        AccessToken accessToken = new AccessToken(token, mAppSecret);
        accessToken.setExpiresIn(expires_in);
        mWeibo.setAccessToken(accessToken);
        saveAuth();
        
        return true;
	}
}

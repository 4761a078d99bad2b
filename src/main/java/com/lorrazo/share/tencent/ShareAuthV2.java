/*
 * Holds one process-wide Tencent Weibo OAuthV2 login, persisted in the "tencentweibo" preferences.
 * setRedirectUri must be called before init, because init builds the OAuthV2 object from the
 * redirect URI held at that moment. init restores a saved token, expiry, openid and openkey, or
 * clears them when they belong to another client id. setOAuth and setAccessToken accept a fresh
 * authorization result and save it through saveToken, while logout wipes the object's token and
 * the stored values.
 */
package com.lorrazo.share.tencent;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.weibo.oauthv2.OAuthV2;
import com.tencent.weibo.oauthv2.OAuthV2Client;
import com.lorrazo.share.IShareAuth;

/**
 * 腾讯微博认证管理类
 * 默认从SharedPerferences里获取认证参数，授权成功后通过saveToken()保存认证参数
 */
public class ShareAuthV2 implements IShareAuth {
	private static ShareAuthV2 mInstance = null; //实例
	private OAuthV2 mOauth;           //腾讯微博认证类
	private String mRedirectUri;      //重定向URL
	private Context mContext;

	public static ShareAuthV2 getInstance(){
		if(mInstance == null){
			mInstance = new ShareAuthV2();
		}
		return mInstance;
	}
	
	@Override
	public void init(Context context, String strAppId, String strAppSecret) {
		mContext = context;
		mOauth = new OAuthV2(mRedirectUri);
        mOauth.setClientId(strAppId);
        mOauth.setClientSecret(strAppSecret);
        
		//获取已保存的ACCESS TOKEN和EXPIRA TIME
        SharedPreferences sp = context.getSharedPreferences("tencentweibo", Context.MODE_PRIVATE);
        String strId = sp.getString("id", null);
        // A saved id from a different client id discards the stored login; logout can run here
        // only because mContext and mOauth are already set.
        if(strId != null && !strId.equals(strAppId)){
        	logout();
        	return;
        }
        
		String strToken = sp.getString("token", null);
		String strExpires = sp.getString("expires", null);
		String strOpenId = sp.getString("openid", null);
		String strOpenKey = sp.getString("openkey", null);
		// All four values must be present to restore; if any one is missing, the empty branch
		// restores nothing.
		if((null == strToken) || (null == strExpires) ||(null == strOpenId)||(null == strOpenKey)){
		}
		else{
	        mOauth.setAccessToken(strToken);
	        mOauth.setExpiresIn(strExpires);
	        mOauth.setOpenid(strOpenId);
	        mOauth.setOpenkey(strOpenKey);
	        
	        //只是记录在本地有保存Token，不知道过期没有，因此设为正常
        	mOauth.setStatus(0); //0正常
		}
	}
	@Override
	public void setRedirectUri(String uri){
		mRedirectUri = uri;
	}
	public OAuthV2 getOAuth(){
		return mOauth;
	}

	//保存授权结果
	public boolean setOAuth(OAuthV2 oAuth){
		boolean bRet;
		// The passed object replaces mOauth whatever its status. Status 0 saves it; any other
		// status runs logout, which clears the new object's token and the stored values.
		mOauth = oAuth;
		
		if(oAuth.getStatus() == 0){
			saveToken();
			bRet = true;
		}
		else{
			logout();
			bRet = false;
		}
		
		return bRet;
	}
	
	/**
	 * 保存认证参数并设置Oauth对象
	 * @params uri AccessToken的回调地址
	 * @return true condition token取到并设置
     *         false condition token为空
	 */
	public boolean setAccessToken(String uri){
        // The token and openid fields are parsed from the redirect URI into the current mOauth,
        // and only a true result from the parser triggers a save.
        boolean bRet = OAuthV2Client.parseAccessTokenAndOpenId(uri, mOauth);
        if(bRet)
        	saveToken();
        
		return bRet;
	}
	/** 
     * 保存认证参数到sharedPreferences
     */
    private void saveToken() {
		SharedPreferences sp = mContext.getSharedPreferences("tencentweibo", Context.MODE_PRIVATE);
		SharedPreferences.Editor et = sp.edit();
		// The client id is stored so that init can detect a token saved under another app id.
		et.putString("id", mOauth.getClientId());
		et.putString("token", mOauth.getAccessToken());
		et.putString("expires", mOauth.getExpiresIn());
		et.putString("openid", mOauth.getOpenid());
		et.putString("openkey", mOauth.getOpenkey());
		et.commit();
    }

	@Override
	public void logout() {
	    // Only the token is cleared on the object; expiry, openid and openkey stay, but isLogin
	    // looks only at the token.
	    mOauth.setAccessToken(null);
		SharedPreferences sp = mContext.getSharedPreferences("tencentweibo", Context.MODE_PRIVATE);
		SharedPreferences.Editor et = sp.edit();
		et.remove("id");
		et.remove("token");
		et.remove("expires");
		et.remove("openid");
		et.remove("openkey");
		et.commit();
	}

	@Override
	public boolean isLogin() {
		boolean bRet = false;
		
		String strToken = mOauth.getAccessToken();
		// Any token of two or more characters counts as logged in, and the expiry is never
		// checked.
		if(strToken != null && strToken.length() > 1){
			bRet = true;
		}
		
		return bRet;
	}

}

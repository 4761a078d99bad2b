// Stand-in for the Tencent Weibo sign-in/share service SDK (com.tencent.weibo), written for
// this project. It holds only the members the app calls.
package com.tencent.weibo.oauthv2;

import java.io.Serializable;

/**
 * OAuth2 state of one app/user: client id and secret, redirect uri, and the token, expiry,
 * openid and openkey from the implicit-grant redirect. Status 0 means authorised, 1 not yet.
 */
public class OAuthV2 implements Serializable {
	private static final long serialVersionUID = 1L;

	private String mRedirectUri;
	private String mClientId;
	private String mClientSecret;
	private String mAccessToken;
	private String mExpiresIn;
	private String mOpenid;
	private String mOpenkey;
	private int mStatus = 1;

	public OAuthV2(String redirectUri) {
		mRedirectUri = redirectUri;
	}

	String getRedirectUri() {
		return mRedirectUri;
	}

	public String getClientId() {
		return mClientId;
	}

	public void setClientId(String clientId) {
		mClientId = clientId;
	}

	public void setClientSecret(String clientSecret) {
		mClientSecret = clientSecret;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String accessToken) {
		mAccessToken = accessToken;
	}

	public String getExpiresIn() {
		return mExpiresIn;
	}

	public void setExpiresIn(String expiresIn) {
		mExpiresIn = expiresIn;
	}

	public String getOpenid() {
		return mOpenid;
	}

	public void setOpenid(String openid) {
		mOpenid = openid;
	}

	public String getOpenkey() {
		return mOpenkey;
	}

	public void setOpenkey(String openkey) {
		mOpenkey = openkey;
	}

	public int getStatus() {
		return mStatus;
	}

	public void setStatus(int status) {
		mStatus = status;
	}
}

/*
 * Keeps one process-wide Twitter OAuth session for the share feature. init loads a saved token
 * pair from private SharedPreferences, setAccessToken saves a new one, and logout clears it from
 * both memory and storage. getTwitter builds the twitter4j client lazily from the key and secret
 * passed to init, so init must run before getTwitter, saveToken or logout, which also need
 * mContext. The stored "id" entry ties the saved tokens to the consumer key that wrote them.
 */
package com.lorrazo.share.twitter;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorrazo.share.IShareAuth;
import com.lorrazo.xlib.util.XLog;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class ShareAuth implements IShareAuth {

	static String PREFERENCE_NAME = "twitter_oauth";

	public static final String PREF_KEY_TOKEN = "oauth_token";
	static final String PREF_KEY_SECRET = "oauth_token_secret";

	static final String IEXTRA_AUTH_URL = "auth_url";
	static final String IEXTRA_OAUTH_VERIFIER = "oauth_verifier";
	static final String IEXTRA_OAUTH_TOKEN = "oauth_token";

	private static ShareAuth mInstance = null;

	/**
	 * Creates the shared instance on first call; TwitterApi reaches all session state through it.
	 */
	public static ShareAuth getInstance() {
		if (mInstance == null)
			mInstance = new ShareAuth();
		return mInstance;
	}

	private Twitter mTwitter = null;
	private AccessToken mAccessToken = null;
	private Context mContext = null;
	private String mRedirectUri = null;
	private String mAppKey = null;
	private String mAppSecret = null;

	public void init(Context context, String appKey, String appSecret) {
		mContext = context;
		mAppKey = appKey;
		mAppSecret = appSecret;
		SharedPreferences sp = context.getSharedPreferences(
				PREFERENCE_NAME, Context.MODE_PRIVATE);

		String strId = sp.getString("id", null);
		// A missing id counts as a match, so tokens saved without one still load. A stored id that
		// differs from appKey means the tokens belong to another consumer key, so logout deletes
		// them.
		if (strId == null || strId.equals(appKey)) {
			String strToken = sp.getString(PREF_KEY_TOKEN, null);
			String strSecret = sp.getString(PREF_KEY_SECRET, null);

			if (strToken != null && strSecret != null) {
				mAccessToken = new AccessToken(strToken, strSecret);
				// The fields are assigned above first, so the client built here uses the key and
				// secret just passed in.
				getTwitter().setOAuthAccessToken(mAccessToken);
			}
		} else
			logout();
	}

	public boolean isLogin() {
		return getAccessToken() != null;
	}

	public void setRedirectUri(String rediredtUrl) {
		mRedirectUri = rediredtUrl;
	}

	public String getRedirectUri() {
		return mRedirectUri;
	}

	/**
	 * The client is cached after the first call, so keys passed to a later init do not reach it.
	 */
	public Twitter getTwitter() {
		if (mTwitter == null) {
			TwitterFactory factory = null;
			ConfigurationBuilder confbuilder = new ConfigurationBuilder();
			Configuration conf = confbuilder.setOAuthConsumerKey(mAppKey)
					.setOAuthConsumerSecret(mAppSecret).build();
			factory = new TwitterFactory(conf);
			mTwitter = factory.getInstance();
		}
		return mTwitter;
	}

	public AccessToken getAccessToken() {
		return mAccessToken;
	}

	/**
	 * Always returns true. The token must be non-null because saveToken reads its token and
	 * secret.
	 */
	public boolean setAccessToken(AccessToken accessToken) {
		mAccessToken = accessToken;
		saveToken();
		return true;
	}

	public boolean setAccessToken(RequestToken requestToken, String url) {
		boolean ret = true;
		String urlParms = url.substring(url.indexOf('?') + 1);
		String[] urlParmsArr = urlParms.split("&");
		String oauth_verifier = "";
		if (urlParmsArr[0].startsWith("oauth_verifier")) {
			// A limit of 2 keeps any '=' inside the value.
			oauth_verifier = urlParmsArr[0].split("=", 2)[1];
		} else if (urlParmsArr.length > 1
				&& urlParmsArr[1].startsWith("oauth_verifier")) {
			oauth_verifier = urlParmsArr[1].split("=", 2)[1];
		}
		try {
			AccessToken accessToken = null;
			// Uses mTwitter directly, so the client must already exist. getLoginUrl creates it
			// when it obtains the request token.
			accessToken = mTwitter.getOAuthAccessToken(requestToken,
					oauth_verifier);
			ret = setAccessToken(accessToken);
		} catch (TwitterException e) {
			XLog.error("TwittterAuth setAccessToken error: ", e);
			ret = false;
		}
		return ret;
	}

	private void saveToken() {
		SharedPreferences pref = mContext.getSharedPreferences(
				PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("id", mAppKey);
		editor.putString(PREF_KEY_TOKEN, mAccessToken.getToken());
		editor.putString(PREF_KEY_SECRET, mAccessToken.getTokenSecret());
		// commit writes synchronously, so the token is on disk before this returns.
		editor.commit();
	}

	public void logout() {
		mAccessToken = null;
		getTwitter().setOAuthAccessToken(null);
		SharedPreferences pref = mContext.getSharedPreferences(
				PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.remove("id");
		editor.remove(PREF_KEY_TOKEN);
		editor.remove(PREF_KEY_SECRET);
		editor.commit();
	}
}

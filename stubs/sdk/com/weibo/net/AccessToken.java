// Stand-in for the Sina Weibo sign-in/share service SDK (com.weibo.net), written for this
// project. It holds only the members the app calls.
package com.weibo.net;

/**
 * An OAuth2 access token. The expiry is kept as an absolute time in ms, 0 meaning none.
 */
public class AccessToken {
	private String mToken;
	private String mSecret;
	private long mExpiresIn = 0;

	public AccessToken(String token, String secret) {
		mToken = token;
		mSecret = secret;
	}

	public String getToken() {
		return mToken;
	}

	public long getExpiresIn() {
		return mExpiresIn;
	}

	/** Sets the absolute expiry time in ms (as saved by getExpiresIn()). */
	public void setExpiresIn(long expiresIn) {
		mExpiresIn = expiresIn;
	}

	/**
	 * Sets the expiry from the "expires_in" seconds of an authorize reply, counted from now.
	 * Null, empty, non-numeric or 0 leaves no expiry.
	 */
	public void setExpiresIn(String expiresIn) {
		long secs = 0;
		if (expiresIn != null) {
			try {
				secs = Long.parseLong(expiresIn.trim());
			} catch (NumberFormatException e) {
				secs = 0;
			}
		}
		mExpiresIn = secs > 0 ? System.currentTimeMillis() + secs * 1000 : 0;
	}
}

// Stand-in for the Sina Weibo sign-in/share service SDK (com.weibo.net), written for this
// project. It holds only the members the app calls.
package com.weibo.net;

/**
 * A failed API call. The status code is the reply's "error_code" when it had one, else the
 * HTTP status, or -1 for a connection failure.
 */
public class WeiboException extends Exception {
	private static final long serialVersionUID = 1L;
	private int mStatusCode = -1;

	public WeiboException(String message, int statusCode) {
		super(message);
		mStatusCode = statusCode;
	}

	public int getStatusCode() {
		return mStatusCode;
	}
}

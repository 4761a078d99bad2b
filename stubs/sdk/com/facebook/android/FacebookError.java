// Stand-in for the Facebook Android SDK sign-in/share service (com.facebook.android), written
// for this project. It holds only the members the app calls.
package com.facebook.android;

/**
 * An error reported by the service: the reply's error code, or the HTTP status when the reply
 * had none.
 */
public class FacebookError extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private int mErrorCode = 0;
	private String mErrorType;

	public FacebookError(String message) {
		super(message);
	}

	public FacebookError(String message, String type, int code) {
		super(message);
		mErrorType = type;
		mErrorCode = code;
	}

	public int getErrorCode() {
		return mErrorCode;
	}
}

// Stand-in for the Facebook Android SDK sign-in/share service (com.facebook.android), written
// for this project. It holds only the members the app calls.
package com.facebook.android;

/**
 * A load error of the login web dialog.
 */
public class DialogError extends Throwable {
	private static final long serialVersionUID = 1L;
	private int mErrorCode;
	private String mFailingUrl;

	public DialogError(String message, int errorCode, String failingUrl) {
		super(message);
		mErrorCode = errorCode;
		mFailingUrl = failingUrl;
	}
}

// Stand-in for the Sina Weibo sign-in/share service SDK (com.weibo.net), written for this
// project. It holds only the members the app calls.
package com.weibo.net;

/**
 * An error from the login web dialog.
 */
public class DialogError extends Throwable {
	private static final long serialVersionUID = 1L;

	public DialogError(String message) {
		super(message);
	}
}

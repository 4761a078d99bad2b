// Stand-in for the Sina Weibo sign-in/share service SDK (com.weibo.net), written for this
// project. It holds only the members the app calls.
package com.weibo.net;

import java.io.IOException;

/**
 * Only the request callback interface is used by the app.
 */
public class AsyncWeiboRunner {
	public interface RequestListener {
		public void onComplete(String response);

		public void onIOException(IOException e);

		public void onError(WeiboException e);
	}
}

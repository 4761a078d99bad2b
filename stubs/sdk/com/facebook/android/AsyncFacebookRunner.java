// Stand-in for the Facebook Android SDK sign-in/share service (com.facebook.android), written
// for this project. It holds only the members the app calls.
package com.facebook.android;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Only the request callback interface is used by the app.
 */
public class AsyncFacebookRunner {
	public interface RequestListener {
		public void onComplete(String response, Object state);

		public void onIOException(IOException e, Object state);

		public void onFileNotFoundException(FileNotFoundException e, Object state);

		public void onMalformedURLException(MalformedURLException e, Object state);

		public void onFacebookError(FacebookError e, Object state);
	}
}

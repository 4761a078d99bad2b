// Stand-in for the Facebook Android SDK sign-in/share service (com.facebook.android), written
// for this project. It holds only the members the app calls.
package com.facebook.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONException;

/**
 * Session (app id, token, expiry), web login and REST requests.
 * System properties: "facebook.oauth.url" is the login page, "facebook.api.base" the REST
 * base that request() posts "restserver.php" to. Both are read at each call.
 */
public class Facebook {
	/** Where the login page sends the browser once the user has answered. */
	public static final String REDIRECT_URI = "fbconnect://success";
	static final String DEFAULT_OAUTH = "https://m.facebook.com/dialog/oauth";
	static final String DEFAULT_API = "https://api.facebook.com/";

	public interface DialogListener {
		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}

	private String mAppId;
	private String mAccessToken = null;
	private long mAccessExpires = 0;

	public Facebook(String appId) {
		if (appId == null)
			throw new IllegalArgumentException("app id is required");
		mAppId = appId;
	}

	public String getAppId() {
		return mAppId;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	/** Absolute expiry time in ms, 0 meaning none. */
	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}

	/** True when a non-empty token is set and its expiry (0 = none) is not past. */
	public boolean isSessionValid() {
		// An empty token counts as no session here, while the SDK only checks the token for null.
		return mAccessToken != null && mAccessToken.length() > 0
			&& (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	/**
	 * Opens the login page "<facebook.oauth.url>?client_id=..&redirect_uri=fbconnect://success
	 * &type=user_agent&display=touch&scope=<permissions>" in a web dialog. When the page
	 * redirects to REDIRECT_URI, its query/fragment is read: access_token and expires_in
	 * (seconds, 0 = none) start the session and onComplete gets all values; "access_denied" /
	 * "OAuthAccessDeniedException" gives onCancel; any other "error" gives onFacebookError; a
	 * reply without a token gives onFacebookError too. A load error gives onError, the back
	 * key onCancel.
	 */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		// The SDK first tries single sign-on through the installed Facebook app and opens the web
		// dialog only as a fallback; this stub always opens the dialog, so authorizeCallback never
		// has a result to finish.
		StringBuilder url = new StringBuilder(System.getProperty("facebook.oauth.url", DEFAULT_OAUTH));
		url.append(url.indexOf("?") >= 0 ? '&' : '?');
		url.append("client_id=").append(encode(mAppId));
		url.append("&redirect_uri=").append(encode(REDIRECT_URI));
		url.append("&type=user_agent&display=touch");
		if (permissions != null && permissions.length > 0) {
			StringBuilder scope = new StringBuilder();
			for (int i = 0; i < permissions.length; i++) {
				if (i > 0)
					scope.append(',');
				scope.append(permissions[i]);
			}
			url.append("&scope=").append(encode(scope.toString()));
		}
		new LoginDialog(activity, url.toString(), listener).show();
	}

	/**
	 * Login here runs in a dialog, not in another activity, so there is never an activity
	 * result for this stand-in to finish; results are left to the app.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * POSTs the string params plus format=json and access_token, form-encoded, to
	 * "<facebook.api.base>restserver.php" and returns the reply body on a 2xx status.
	 * Otherwise throws FacebookError: with the reply's error code/message when the body is an
	 * error JSON (see Util.parseJson), else with the HTTP status as code and body/message.
	 */
	public String request(Bundle params) throws FileNotFoundException, MalformedURLException, IOException, FacebookError {
		// Unlike the SDK, no "method" parameter is required (the SDK throws
		// IllegalArgumentException without one), and the call is a POST rather than the SDK's GET.
		StringBuilder body = new StringBuilder();
		for (String key : params.keySet()) {
			Object value = params.get(key);
			if (value instanceof String)
				append(body, key, (String) value);
		}
		append(body, "format", "json");
		// The SDK adds the token only while isSessionValid() holds; here any non-null token is
		// sent, expired or not.
		if (mAccessToken != null)
			append(body, "access_token", mAccessToken);
		byte[] data = body.toString().getBytes("UTF-8");

		String base = System.getProperty("facebook.api.base", DEFAULT_API);
		if (!base.endsWith("/"))
			base = base + "/";
		HttpURLConnection conn = (HttpURLConnection) new URL(base + "restserver.php").openConnection();
		try {
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(20000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream os = conn.getOutputStream();
			os.write(data);
			os.close();

			int status = conn.getResponseCode();
			// The SDK returns the body of an error reply too and leaves callers to run
			// Util.parseJson on it; this stub throws FacebookError for any non-2xx status.
			if (status >= 200 && status < 300)
				return read(conn.getInputStream());
			String reply = read(conn.getErrorStream());
			try {
				Util.parseJson(reply);
			} catch (JSONException e) {
				// not JSON, reported with the HTTP status below
			}
			String msg = reply.length() > 0 ? reply : conn.getResponseMessage();
			throw new FacebookError(msg != null ? msg : ("HTTP " + status), "HttpError", status);
		} finally {
			conn.disconnect();
		}
	}

	private void finishLogin(String url, DialogListener listener) {
		Bundle values = Util.parseUrl(url);
		String error = values.getString("error");
		if (error == null)
			error = values.getString("error_type");
		if (error != null) {
			if ("access_denied".equals(error) || "OAuthAccessDeniedException".equals(error))
				listener.onCancel();
			else
				listener.onFacebookError(new FacebookError(error));
			return;
		}
		String token = values.getString("access_token");
		if (token == null || token.length() == 0) {
			listener.onFacebookError(new FacebookError("no access_token in the login reply"));
			return;
		}
		long secs = 0;
		try {
			String s = values.getString("expires_in");
			if (s != null)
				secs = Long.parseLong(s);
		} catch (NumberFormatException e) {
			secs = 0;
		}
		setAccessToken(token);
		setAccessExpires(secs > 0 ? System.currentTimeMillis() + secs * 1000 : 0);
		if (isSessionValid())
			listener.onComplete(values);
		else
			listener.onFacebookError(new FacebookError("login reply gave an invalid session"));
	}

	private static void append(StringBuilder sb, String key, String value) throws UnsupportedEncodingException {
		if (sb.length() > 0)
			sb.append('&');
		sb.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	private static String read(InputStream is) throws IOException {
		if (is == null)
			return "";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = is.read(buf)) > 0)
			out.write(buf, 0, n);
		is.close();
		return new String(out.toByteArray(), "UTF-8");
	}

	/**
	 * Full-screen web view on the login page. Reports exactly once to the listener.
	 */
	private class LoginDialog extends Dialog {
		private String mUrl;
		private DialogListener mListener;
		private boolean mDone = false;

		LoginDialog(Activity activity, String url, DialogListener listener) {
			super(activity, android.R.style.Theme_Translucent_NoTitleBar);
			mUrl = url;
			mListener = listener;
			setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (!mDone) {
						mDone = true;
						mListener.onCancel();
					}
				}
			});
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			WebView webView = new WebView(getContext());
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					if (url.startsWith(REDIRECT_URI)) {
						finish(url);
						return true;
					}
					return false;
				}

				@Override
				public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
					if (url.startsWith(REDIRECT_URI)) {
						view.stopLoading();
						finish(url);
						return;
					}
					super.onPageStarted(view, url, favicon);
				}

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					super.onReceivedError(view, errorCode, description, failingUrl);
					if (!mDone) {
						mDone = true;
						dismiss();
						mListener.onError(new DialogError(description, errorCode, failingUrl));
					}
				}
			});
			addContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			webView.loadUrl(mUrl);
		}

		private void finish(String url) {
			if (mDone)
				return;
			mDone = true;
			dismiss();
			finishLogin(url, mListener);
		}
	}
}

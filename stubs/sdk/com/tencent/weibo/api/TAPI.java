// Stand-in for the Tencent Weibo sign-in/share service SDK (com.tencent.weibo), written for
// this project. It holds only the members the app calls.
package com.tencent.weibo.api;

import com.tencent.weibo.oauthv2.OAuthV2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Posts a status ("t/add") for an authorised OAuthV2. The API base is read from the system
 * property "tencent.api.base" at each call.
 */
public class TAPI {
	static final String DEFAULT_BASE = "https://open.t.qq.com/api/";

	private String mOauthVersion;
	private HttpURLConnection mConn = null;

	public TAPI(String oauthVersion) {
		mOauthVersion = oauthVersion;
	}

	/**
	 * POSTs the status form-encoded to "<base>t/add" with oauth_consumer_key, access_token,
	 * openid, clientip, oauth_version, scope, format and content, and returns the reply body
	 * on a 2xx status. Any other status throws an IOException "HTTP <status>: <body>".
	 */
	public String add(OAuthV2 oauth, String format, String content, String clientip) throws Exception {
		if (oauth == null || oauth.getAccessToken() == null)
			throw new IllegalStateException("not authorised");
		StringBuilder body = new StringBuilder();
		append(body, "oauth_consumer_key", oauth.getClientId());
		append(body, "access_token", oauth.getAccessToken());
		append(body, "openid", oauth.getOpenid());
		append(body, "clientip", clientip);
		append(body, "oauth_version", mOauthVersion);
		append(body, "scope", "all");
		append(body, "format", format);
		append(body, "content", content);
		byte[] data = body.toString().getBytes("UTF-8");

		String base = System.getProperty("tencent.api.base", DEFAULT_BASE);
		if (!base.endsWith("/"))
			base = base + "/";
		mConn = (HttpURLConnection) new URL(base + "t/add").openConnection();
		mConn.setConnectTimeout(15000);
		mConn.setReadTimeout(20000);
		mConn.setRequestMethod("POST");
		mConn.setDoOutput(true);
		mConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream os = mConn.getOutputStream();
		os.write(data);
		os.close();

		int status = mConn.getResponseCode();
		if (status >= 200 && status < 300)
			return read(mConn.getInputStream());
		String reply = read(mConn.getErrorStream());
		if (reply.length() == 0 && mConn.getResponseMessage() != null)
			reply = mConn.getResponseMessage();
		throw new IOException("HTTP " + status + ": " + reply);
	}

	/** Closes the connection of the last add(). */
	public void shutdownConnection() {
		if (mConn != null) {
			mConn.disconnect();
			mConn = null;
		}
	}

	private static void append(StringBuilder sb, String key, String value) throws UnsupportedEncodingException {
		if (value == null)
			return;
		if (sb.length() > 0)
			sb.append('&');
		sb.append(key).append('=').append(URLEncoder.encode(value, "UTF-8"));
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
}

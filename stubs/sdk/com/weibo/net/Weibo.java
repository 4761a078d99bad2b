// Stand-in for the Sina Weibo sign-in/share service SDK (com.weibo.net), written for this
// project. It holds only the members the app calls.
package com.weibo.net;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Holds the app key/secret and the current token, and sends API requests.
 * The API base is read from the system property "weibo.api.base" and the authorize page from
 * "weibo.oauth.url".
 */
public class Weibo {
	/**
	 * In this stub the API base and the authorize page come from the system properties
	 * "weibo.api.base" and "weibo.oauth.url", and request() moves a URL that starts with SERVER
	 * onto the current base at call time (see rebase()); the Weibo SDK uses fixed addresses for
	 * both.
	 */
	static final String DEFAULT_SERVER = "https://api.weibo.com/2/";
	static final String DEFAULT_AUTHORIZE = "https://api.weibo.com/oauth2/authorize";

	/** API base, ending with "/". Callers append paths such as "statuses/update.json". */
	public static final String SERVER = apiBase();
	/** Authorize page the login dialog opens, with the query built by the caller. */
	public static final String URL_OAUTH2_ACCESS_AUTHORIZE = System.getProperty("weibo.oauth.url", DEFAULT_AUTHORIZE);

	private static Weibo mInstance = null;
	private static String mAppKey = null;
	private static String mAppSecret = null;

	private AccessToken mAccessToken = null;

	public static synchronized Weibo getInstance() {
		if (mInstance == null)
			mInstance = new Weibo();
		return mInstance;
	}

	public static String getAppKey() {
		return mAppKey;
	}

	public void setupConsumerConfig(String appKey, String appSecret) {
		mAppKey = appKey;
		mAppSecret = appSecret;
	}

	public void setAccessToken(AccessToken token) {
		mAccessToken = token;
	}

	public AccessToken getAccessToken() {
		return mAccessToken;
	}

	/**
	 * True when a non-empty token is set and its expiry (absolute ms, 0 = none) is not past.
	 */
	public boolean isSessionValid() {
		if (mAccessToken == null)
			return false;
		String token = mAccessToken.getToken();
		if (token == null || token.length() == 0)
			return false;
		long expires = mAccessToken.getExpiresIn();
		return expires == 0 || System.currentTimeMillis() < expires;
	}

	/**
	 * Sends params (plus "access_token") form-encoded to url and returns the response body.
	 * "GET" puts the params in the query, anything else POSTs them. When
	 * Utility.setAuthorization() was given a header maker, an Authorization header is added too.
	 * A non-2xx reply throws WeiboException with the body's "error_code"/"error" when it is
	 * JSON, else with the HTTP status and message.
	 */
	public String request(Context context, String url, WeiboParameters params, String httpMethod, AccessToken token) throws WeiboException {
		WeiboParameters all = new WeiboParameters();
		for (int i = 0; i < params.size(); i++)
			all.add(params.getKey(i), params.getValue(i));
		if (token != null && token.getToken() != null)
			all.add("access_token", token.getToken());
		String body = Utility.encodeUrl(all);
		String target = rebase(url);
		boolean isGet = "GET".equalsIgnoreCase(httpMethod);
		if (isGet)
			target = target + (target.indexOf('?') >= 0 ? "&" : "?") + body;

		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(target).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(20000);
			conn.setRequestMethod(isGet ? "GET" : "POST");
			Oauth2AccessTokenHeader auth = Utility.getAuthorization();
			if (auth != null && token != null)
				conn.setRequestProperty("Authorization", auth.getHeader(token));
			if (!isGet) {
				byte[] data = body.getBytes("UTF-8");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream os = conn.getOutputStream();
				os.write(data);
				os.close();
			}
			int status = conn.getResponseCode();
			if (status >= 200 && status < 300)
				return read(conn.getInputStream());
			String reply = read(conn.getErrorStream());
			try {
				JSONObject json = new JSONObject(reply);
				if (json.has("error_code"))
					throw new WeiboException(json.optString("error", reply), json.getInt("error_code"));
			} catch (org.json.JSONException e) {
				// not a JSON error reply, use the HTTP status below
			}
			String msg = conn.getResponseMessage();
			throw new WeiboException(reply.length() > 0 ? reply : (msg != null ? msg : ("HTTP " + status)), status);
		} catch (IOException e) {
			throw new WeiboException(e.getMessage(), -1);
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	private static String apiBase() {
		String base = System.getProperty("weibo.api.base", DEFAULT_SERVER);
		return base.endsWith("/") ? base : base + "/";
	}

	/**
	 * URLs built from SERVER keep working when "weibo.api.base" changes after class load.
	 */
	private static String rebase(String url) {
		String now = apiBase();
		if (!now.equals(SERVER) && url.startsWith(SERVER))
			return now + url.substring(SERVER.length());
		return url;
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

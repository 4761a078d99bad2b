// Stand-in for the Sina Weibo sign-in/share service SDK (com.weibo.net), written for this
// project. It holds only the members the app calls.
package com.weibo.net;

import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * URL helpers and the Authorization header setting used by Weibo.request().
 */
public class Utility {
	private static Oauth2AccessTokenHeader mAuth = null;

	public static void setAuthorization(Oauth2AccessTokenHeader auth) {
		mAuth = auth;
	}

	static Oauth2AccessTokenHeader getAuthorization() {
		return mAuth;
	}

	/** Encodes the parameters as "k1=v1&k2=v2" (UTF-8 url encoding). */
	public static String encodeUrl(WeiboParameters params) {
		StringBuilder sb = new StringBuilder();
		try {
			for (int i = 0; i < params.size(); i++) {
				if (i > 0)
					sb.append('&');
				sb.append(URLEncoder.encode(params.getKey(i), "UTF-8"));
				sb.append('=');
				sb.append(URLEncoder.encode(params.getValue(i), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		return sb.toString();
	}

	/**
	 * Reads the query and the fragment of a redirect URL into a Bundle of strings, e.g.
	 * "cb://x#access_token=T&expires_in=3600" gives access_token and expires_in.
	 */
	public static Bundle parseUrl(String url) {
		Bundle values = new Bundle();
		if (url == null)
			return values;
		int hash = url.indexOf('#');
		String beforeHash = hash >= 0 ? url.substring(0, hash) : url;
		int q = beforeHash.indexOf('?');
		if (q >= 0)
			decodeInto(beforeHash.substring(q + 1), values);
		if (hash >= 0)
			decodeInto(url.substring(hash + 1), values);
		return values;
	}

	private static void decodeInto(String s, Bundle values) {
		String[] pairs = s.split("&");
		for (String pair : pairs) {
			if (pair.length() == 0)
				continue;
			int eq = pair.indexOf('=');
			String key = eq >= 0 ? pair.substring(0, eq) : pair;
			String value = eq >= 0 ? pair.substring(eq + 1) : "";
			try {
				values.putString(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			} catch (IllegalArgumentException e) {
				values.putString(key, value);
			}
		}
	}
}

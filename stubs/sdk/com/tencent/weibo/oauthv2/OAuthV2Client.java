// Stand-in for the Tencent Weibo sign-in/share service SDK (com.tencent.weibo), written for
// this project. It holds only the members the app calls.
package com.tencent.weibo.oauthv2;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * Builds the implicit-grant authorize URL and reads the token from its redirect.
 * The authorize page is read from the system property "tencent.oauth.url".
 */
public class OAuthV2Client {
	static final String DEFAULT_AUTHORIZE = "https://open.t.qq.com/cgi-bin/oauth2/authorize";

	/**
	 * Returns "<authorize>?client_id=..&response_type=token&redirect_uri=..".
	 * Throws IllegalArgumentException when the client id or redirect uri is missing.
	 */
	public static String generateImplicitGrantUrl(OAuthV2 oauth) {
		if (oauth.getClientId() == null || oauth.getClientId().length() == 0)
			throw new IllegalArgumentException("client_id is not set");
		if (oauth.getRedirectUri() == null || oauth.getRedirectUri().length() == 0)
			throw new IllegalArgumentException("redirect_uri is not set");
		String base = System.getProperty("tencent.oauth.url", DEFAULT_AUTHORIZE);
		return base + (base.indexOf('?') >= 0 ? "&" : "?")
			+ "client_id=" + encode(oauth.getClientId())
			+ "&response_type=token"
			+ "&redirect_uri=" + encode(oauth.getRedirectUri());
	}

	/**
	 * Reads access_token, expires_in, openid and openkey from a redirect URL, its fragment or a
	 * bare "access_token=..&.." string. Returns false, leaving oauth unchanged, when
	 * access_token, expires_in or openid is missing or empty. On success oauth gets the values
	 * (openkey "" when absent) and status 0.
	 */
	public static boolean parseAccessTokenAndOpenId(String uri, OAuthV2 oauth) {
		if (uri == null || oauth == null)
			return false;
		String s = uri;
		int hash = s.indexOf('#');
		if (hash >= 0)
			s = s.substring(hash + 1);
		else if (s.indexOf('?') >= 0)
			s = s.substring(s.indexOf('?') + 1);
		HashMap<String, String> values = new HashMap<String, String>();
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				values.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
		}
		String token = values.get("access_token");
		String expires = values.get("expires_in");
		String openid = values.get("openid");
		if (isEmpty(token) || isEmpty(expires) || isEmpty(openid))
			return false;
		String openkey = values.get("openkey");
		oauth.setAccessToken(token);
		oauth.setExpiresIn(expires);
		oauth.setOpenid(openid);
		oauth.setOpenkey(openkey == null ? "" : openkey);
		oauth.setStatus(0);
		return true;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}
}

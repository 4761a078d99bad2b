// Stand-in for the Facebook Android SDK sign-in/share service (com.facebook.android), written
// for this project. It holds only the members the app calls.
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;
import android.webkit.CookieManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply parsing and cookie helpers.
 */
public final class Util {
	private Util() {
	}

	/**
	 * Parses a JSON object reply. Throws FacebookError when it is an error reply: either
	 * {"error":{"message":..,"type":..,"code":..}} or {"error_code":..,"error_msg":..}.
	 */
	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		// The SDK turns a bare "false" reply into a FacebookError and "true" into a value object;
		// here both throw JSONException.
		JSONObject json = new JSONObject(response);
		if (json.has("error")) {
			JSONObject error = json.optJSONObject("error");
			if (error != null)
				throw new FacebookError(error.optString("message"), error.optString("type"), error.optInt("code", 0));
			throw new FacebookError(json.optString("error_description", json.getString("error")));
		}
		if (json.has("error_code") || json.has("error_msg"))
			throw new FacebookError(json.optString("error_msg"), "", json.optInt("error_code", 0));
		return json;
	}

	/** Removes all web view cookies, so the next login page asks again. */
	public static void clearCookies(Context context) {
		// The context is ignored here; the SDK uses it to create a CookieSyncManager before
		// removing the cookies.
		CookieManager.getInstance().removeAllCookies(null);
	}

	/** Reads the query and fragment of a URL into a Bundle of strings. */
	static Bundle parseUrl(String url) {
		Bundle values = new Bundle();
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
		for (String pair : s.split("&")) {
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

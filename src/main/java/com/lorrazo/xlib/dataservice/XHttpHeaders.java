/*
 * Builds the service's standard request headers from the shared XDataService config and applies
 * them to a plain map, an Apache HttpRequestBase or an HttpURLConnection. All three paths run the
 * same sequence: User-Agent, then either the user token or basic auth with the token taking
 * precedence, then Accept-Language, and, when a group is configured, the device id, a timestamped
 * XPS-KEY and an optional XPS-SIGN MD5 signature. The signature starts with the passcode followed
 * by the key. Path-based requests then append the URL path. Apache POST requests instead hash that
 * prefix together with the entity body stream. HttpURLConnection requests are signed only when
 * their method is GET.
 */
package com.lorrazo.xlib.dataservice;

import android.net.Uri;

import com.lorrazo.xlib.util.XCoder;
import com.lorrazo.xlib.util.XLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class XHttpHeaders {
	/**
	 * Returns headers for a caller that applies them itself. The URL is used only for its path
	 * when signing, so a malformed URL matters only once a passcode is set.
	 */
	public static HashMap<String, String> getHeaders(String url) {
		HashMap<String, String> headers = new HashMap<String, String>(5);
			
		XConfig config = XDataService.getInstance().getConfig();

		if (config.getConnectionUserAgent() != null)
			headers.put("User-Agent", config.getConnectionUserAgent());

		// Only one credential header is ever sent: a non-null user token suppresses the
		// Authorization header even when basic auth is also configured.
		if (config.getUserToken() != null)
			headers.put("XPS-Usertoken", config.getUserToken());
		else if (config.getBasicAuth() != null)
			headers.put("Authorization", config.getBasicAuth());
		
		headers.put("Accept-Language", config.AppLang);
	
		String group = config.getGroup();
		// An empty or null group skips XPS-ID, XPS-KEY and XPS-SIGN entirely, so without a group
		// no signature is sent even if a passcode exists.
		if (group != null && group.length() > 0) {
			headers.put("XPS-ID", config.DeviceId);

			StringBuilder sb = new StringBuilder(128);
			// The key is a 14-digit local timestamp, a dash and the group, so for group g it reads
			// like the timestamp followed by "-g"; a new formatter is built per call.
			SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
			sb.append(df.format(new Date()));
			sb.append('-');
			sb.append(group);
			String strKey = sb.toString();
			// The builder is emptied so the same buffer can be reused for the signature input
			// below.
			sb.delete(0, sb.length());
			
			headers.put("XPS-KEY", strKey);

			String passcode = config.getStrConfig("passcode");
			if (passcode != null && passcode.length() > 0) {
				Uri uri = Uri.parse(url);

				sb.append(passcode);
				sb.append(strKey);
				sb.append(uri.getPath());
				headers.put("XPS-SIGN", XCoder.getInstance().getMD5(sb.toString()));

				sb.delete(0, sb.length());
			}
		}
		
		return headers;
	}
		
	/**
	 * Unlike the other two variants, XPS-ID is added whenever DeviceId is non-null, independent of
	 * the group.
	 */
	public static void setHeaders(org.apache.http.client.methods.HttpRequestBase req) {
		XConfig config = XDataService.getInstance().getConfig();
		
		if (config.getConnectionUserAgent() != null)
			req.addHeader("User-Agent", config.getConnectionUserAgent());

		if (config.getUserToken() != null)
			req.addHeader("XPS-Usertoken", config.getUserToken());
		else if (config.getBasicAuth() != null)
			req.addHeader("Authorization", config.getBasicAuth());
		
		req.addHeader("Accept-Language", config.AppLang);

		if (config.DeviceId != null)
			req.addHeader("XPS-ID", config.DeviceId);

		String group = config.getGroup();
		if (group != null && group.length() > 0) {
			StringBuilder sb = new StringBuilder(128);
			SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
			sb.append(df.format(new Date()));
			sb.append('-');
			sb.append(group);
			String strKey = sb.toString();
			sb.delete(0, sb.length());

			req.addHeader("XPS-KEY", strKey);

			String passcode = config.getStrConfig("passcode");
			if (passcode != null && passcode.length() > 0) {
				// Exact class comparison, so only a plain HttpPost hashes its body; any other
				// request type, subclasses included, is signed with its URI path.
				if (req.getClass() == org.apache.http.client.methods.HttpPost.class) {
					sb.append(passcode);
					sb.append(strKey);

					org.apache.http.client.methods.HttpPost reqPost = (org.apache.http.client.methods.HttpPost) req;
					org.apache.http.HttpEntity entity = reqPost.getEntity();
					if (entity != null) {
						java.io.InputStream in = null;
						try {
							in = entity.getContent();
						} catch (Exception e) {
							XLog.error("XPSConnection.setXPSHeader", e);
						}
						// The body stream is handed to getMD5 together with the passcode+key
						// prefix; if getContent threw, the error is logged and the stream passed
						// is null.
						req.addHeader("XPS-SIGN", XCoder.getInstance().getMD5(sb.toString(), in));
					} else {
						req.addHeader("XPS-SIGN", XCoder.getInstance().getMD5(sb.toString()));
					}

					sb.delete(0, sb.length());
				} else {
					java.net.URI uri = req.getURI();

					sb.append(passcode);
					sb.append(strKey);
					sb.append(uri.getPath());

					req.addHeader("XPS-SIGN", XCoder.getInstance().getMD5(sb.toString()));

					sb.delete(0, sb.length());
				}
			}
		}
	}
	
	/**
	 * Request properties can only be set before the connection is opened, so this must run before
	 * connect or getting streams.
	 */
	public static void setHeaders(java.net.HttpURLConnection http) {
		XConfig config = XDataService.getInstance().getConfig();
		
		if (config.getConnectionUserAgent() != null)
			http.setRequestProperty("User-Agent", config.getConnectionUserAgent());

		if (config.getUserToken() != null)
			http.setRequestProperty("XPS-Usertoken", config.getUserToken());
		else if (config.getBasicAuth() != null)
			http.setRequestProperty("Authorization", config.getBasicAuth());
		
		http.setRequestProperty("Accept-Language", config.AppLang);

		String group = config.getGroup();
		if (group != null && group.length() > 0) {
			StringBuilder sb = new StringBuilder(128);

			http.setRequestProperty("XPS-ID", config.DeviceId);

			SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
			sb.append(df.format(new Date()));
			sb.append('-');
			sb.append(group);

			String strKey = sb.toString();
			sb.delete(0, sb.length());

			http.setRequestProperty("XPS-KEY", strKey);

			String passcode = config.getStrConfig("passcode");
			if (passcode != null && passcode.length() > 0) {
				// getRequestMethod reports GET unless setRequestMethod was called earlier, so
				// callers must set the method first for non-GET requests to skip signing.
				if ("GET".equals(http.getRequestMethod())) {
					sb.append(passcode);
					sb.append(strKey);
					sb.append(http.getURL().getPath());

					http.setRequestProperty("XPS-SIGN", XCoder.getInstance().getMD5(sb.toString()));

					sb.delete(0, sb.length());
				}
			}
		}
	}
}

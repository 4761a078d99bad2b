/*
 * Caches per-URL HTTP validation data (ETag, max-age expiry) together with a downloaded file in
 * the shared XDataService store. The cache key is the URL path plus raw query, optionally
 * prefixed. setCache records a response and its file. getCache loads an entry by that key and
 * drops it if the file vanished or changed. isTimeout and pasteTo then decide reuse and copy the
 * cached file out. save re-keys an entry under a prefix and removes other entries sharing that
 * prefix.
 */
package com.lorrazo.xlib.dataservice;

import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.data.XDataImpl;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

public class XUrlCache extends XDataImpl {
	private static final long serialVersionUID = 1L;

	public String uri;
	public String etag;
	public Date timeout;
	public String file;
	/**
	 * Modification time of the cached file when it was stored; getCache compares it to detect
	 * later changes.
	 */
	public Date fileTime;

	public String getGuid() {
		return uri;
	}

	public int updateData(IXData data) {
		return 0;
	}

	public int getSeq() {
		return 0;
	}

	public boolean getCache(String url) {
		return getCache(url, null);
	}

	/**
	 * The lookup condition doubles single quotes in the key so it stays one quoted literal.
	 * Returns true when an ETag or an expiry survived validation; a vanished file clears only the
	 * ETag, so a stored expiry can still make this true.
	 */
	public boolean getCache(String url, String prefix) {
		boolean ret = false;
		setDataId(IXData.TMP_DATA_ID);

		etag = null;
		timeout = null;
		file = null;
		uri = getUri(prefix, url);

		if (uri != null) {
			// loadData fills this object's fields from the stored row matching the key; with no
			// row, etag, timeout and file stay null.
			XDataService.getInstance().getStore().loadData(this, null, "uri='" + uri.replace("'", "''") + "'");

			if (etag != null && file != null) {
				// validate file
				File f = new File(file);
				if (!f.exists()) {
					XDataService.getInstance().getStore().deleteData(this);
					setDataId(0);
					etag = null;
				} else {
					long t = f.lastModified();
					// file modified since it was cached
					if (t != fileTime.getTime()) {
						XDataService.getInstance().getStore().deleteData(this);
						setDataId(IXData.TMP_DATA_ID);
						etag = null;
						timeout = null;
					}
				}
			}

			if (etag != null || timeout != null)
				ret = true;
		}

		return ret;
	}

	/**
	 * Only the first Etag and Cache-Control headers are read, and nothing is stored unless
	 * filePath is given and exists.
	 */
	public void setCache(String url, org.apache.http.HttpResponse rep, String filePath) {
		etag = null;
		timeout = null;
		file = null;
		uri = getUri(null, url);
		if (uri != null && rep != null) {
			org.apache.http.Header[] headers = rep.getHeaders("Etag");
			if (headers != null && headers.length > 0)
				etag = headers[0].getValue();

			// max-age=86400, private
			headers = rep.getHeaders("Cache-Control");
			if (headers != null && headers.length > 0) {
				String sz = headers[0].getValue();
				// For "max-age=86400, private" n skips the 8 characters of "max-age=", the comma
				// bounds "86400", and timeout becomes now plus 86400 seconds; "max-age=60" with no
				// comma parses the rest; a non-numeric value makes parseInt throw out of this
				// method.
				int n = sz.indexOf("max-age=");
				if (n >= 0) {
					n += 8;
					int maxAge = 0;
					int k = sz.indexOf(',', n);
					if (k > 0)
						maxAge = Integer.parseInt(sz.substring(n, k).trim().replace("\"", ""));
					else
						maxAge = Integer.parseInt(sz.substring(n).trim().replace("\"", ""));

					// max-age=0 leaves timeout null, so the entry then relies on the ETag alone.
					if (maxAge > 0) {
						Calendar cal = Calendar.getInstance();
						cal.add(Calendar.SECOND, maxAge);
						timeout = cal.getTime();
					}
				}
			}

			if (filePath != null) {
				File f = new File(filePath);
				if (f.exists()) {
					file = filePath;
					fileTime = new Date(f.lastModified());
				} else {
					timeout = null;
					etag = null;
				}

				// A stored id means the row exists and only attributes are updated; otherwise a
				// new row is inserted.
				if (etag != null || timeout != null)
					XDataService.getInstance().getStore()
							.saveData(this, getDataId() <= 0 ? XStore.FLAG_NEW : XStore.FLAG_ATTRIBUTES);
			}
		}
	}

	public void save(String prefix) {
		if (etag != null || timeout != null) {
			// With prefix "u1" and key "/a?x=1" the key becomes "u1/a?x=1", and every other row
			// whose uri matches 'u1/%' is deleted, excluding this row's own id when it has one.
			if (prefix != null && !uri.startsWith(prefix)) {
				uri = prefix + uri;

				StringBuilder sb = new StringBuilder(64);
				if (getDataId() > 0) {
					sb.append("dataid<>" + getDataId());
					sb.append(" AND ");
				}
				sb.append("uri like '");
				sb.append(prefix.replace("'", "''"));
				sb.append("/%'");
				XDataService.getInstance().getStore().deleteDatas(getClass(), sb.toString());
			}

			XDataService.getInstance().getStore().saveData(this, getDataId() <= 0 ? XStore.FLAG_NEW : XStore.FLAG_ATTRIBUTES);
		}
	}

	/**
	 * Expired means no expiry recorded, the expiry already passed, or the cached file no longer
	 * exists.
	 */
	public boolean isTimeout() {
		boolean t = true;

		if (timeout != null) {
			t = timeout.before(new Date());
			if (!t && file != null) {
				File f = new File(file);
				t = !f.exists();
			}
		}

		return t;
	}

	public boolean pasteTo(String path) {
		if (file == null || path == null)
			return false;
		// Copying onto itself is skipped and counts as success.
		if (file.equals(path))
			return true;

		return XStore.copyFile(file, path);
	}

	private String getUri(String prefix, String url) {
		String ret = null;

		try {
			StringBuilder sb = new StringBuilder(128);
			java.net.URI u = new java.net.URI(url);

			if (prefix != null)
				sb.append(prefix);
			sb.append(u.getPath());

			if (u.getRawQuery() != null) {
				sb.append('?');
				sb.append(u.getRawQuery());
			}

			ret = sb.toString();
		} catch (Exception e) {

		}

		return ret;
	}
}

/*
 * Performs blocking HTTP POST, GET and file-download requests with Apache HttpClient and reports
 * the outcome through the public result, httpCode and message fields. Each request first calls
 * `reset`, builds a new client from the shared timeout params, and keeps the live request in
 * httpReq so `cancel` from another thread can abort it. Response bodies are gunzipped when the
 * entity says gzip, then `checkError` maps the status and XPS-Error header to a result code and
 * may record a server user token. GET and download consult an XUrlCache for freshness and ETag,
 * and URLs get the global add-on query string from XConfig.
 */
package com.lorrazo.xlib.dataservice;

import com.lorrazo.lib.XPSConfig;
import com.lorrazo.lib.XPSService;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xlib.util.XLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Http通信处理
 * 
 */
public class XConnection {
    //  连接设置
	private int timeoutConnect = 20000;
	private int timeoutSocket = 60000;
	
	private HttpRequestBase httpReq;
	private boolean cancel;
	private boolean connected;
	private byte[] responseData;
	private HttpParams httpParams;
	private String userAgent;
	private long mContentLength = 0;
	/**
	 * Milliseconds to sleep before a GET or download goes out; set in seconds through `setDelay`.
	 */
	private int mDelay = 0;			// 延迟(ms)
	
	/**
	 * 0 means success; otherwise an XException code set by the last request.
	 */
	public int result;
	public int httpCode;
	public String message;
	
	public XConnection() {
		httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnect);		// setting this too low may result in an "org.apache.http.conn.ConnectTimeoutException" being thrown
		HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
	}
	public void setTimeout(int millis) {
		timeoutSocket = millis;
		HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
	}
	public void setUserAgent(String ua) {
		userAgent = ua;
	}
	public boolean isConnected() {
		return connected;
	}
	public void setDelay(int second) {
		if (second > 0) {
			// Converts seconds to milliseconds, so 3 becomes 3000; zero or negative turns the
			// delay off.
			mDelay = second * 1000;
		} else {
			mDelay = 0;
		}
	}
	public void cancel() {
		// The flag is set before aborting so that the exception raised by the abort is reported as
		// CANCEL, not CONNECTION.
		cancel = true;
		if (httpReq != null) {
			httpReq.abort();
		}
	}
	
	/**
	 * 通过Post获取数据
	 * @param url
	 * @param actionName
	 * @param outDatas
	 * @return
	 */
	public byte[] doPost(String url, String actionName, byte[] outDatas) {
		XLog.debug("doPost: " + url);
		
		if (url == null || url.length() < 1) {
			result = XException.URL_INVAILD;
			return null;
		}
		
		// reset
		reset();
		
		HttpClient httpclient = new DefaultHttpClient(httpParams);
		// `getUrl` trims the URL and appends XConfig's add-on parameters; the POST body is sent
		// only when it is non-empty.
		HttpPost post = new HttpPost(getUrl(url));
		httpReq = post;
		try {
			if (outDatas != null && outDatas.length > 0) {
				ByteArrayEntity bae = new ByteArrayEntity(outDatas);
				post.setEntity(bae);
			}
			setXHeader(post);
			post.addHeader("XPS-Action", actionName);
			post.addHeader("Accept-Encoding", "gzip, deflate");
			
			HttpResponse response = httpclient.execute(post);
			
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				readHttpEntity(entity);
			}
			connected = true;
			
			// check error
			if (checkError(response, true)) {
				responseData = null;
			}
		} catch (Exception ex) {
			XLog.error("doPost", ex);
			message = ex.getMessage();
			
			if (cancel) {
				result = XException.CANCEL;
			} else {
				result = XException.CONNECTION;
			}
		}
		
		httpReq = null;
		return responseData;
	}
	
	/**
	 * 通过Get获取数据
	 * @param url
	 * @param cache
	 * @return
	 */
	public byte[] doGet(String url, XUrlCache cache) {
		byte[] data = null;
		XLog.debug("doGet: " + url);
		if (url == null || url.length() < 1) {
			result = XException.URL_INVAILD;
			return null;
		}
		
		// reset
		reset();
		
		// The do/while runs once and exists only so `break` can leave early on a cache hit.
		do {	// try
			if (cache != null && !cache.isTimeout()) {
				// read from cache.
				XLog.debug("doGet from cache.");
				// A fresh cache entry skips the network; the method then returns null with
				// httpCode 304 and result 0.
				this.httpCode = 304;
				break;
			}
			// 延迟
			if (this.mDelay > 0) {
				try {
		            Thread.sleep(this.mDelay);
		        } catch (InterruptedException e) {
		        }
			}
			HttpClient httpclient = new DefaultHttpClient(httpParams);
			HttpGet get = new HttpGet(getUrl(url));
			httpReq = get;
			setXHeader(get);
			if (cache != null && cache.etag != null) {
				get.addHeader("If-None-Match", cache.etag);
			}
			get.addHeader("Accept-Encoding", "gzip, deflate");
			
			// Tries the same request at most twice: it leaves the loop after the first attempt
			// that gets a response and tries again only when an exception was thrown.
			for (int i = 1; i >= 0; --i) {
				try {
					HttpResponse response = httpclient.execute(get);
					
					HttpEntity entity = response.getEntity();
					if (entity != null) {
						readHttpEntity(entity);
					}
					connected = true;
					result = 0;
					
					// check error
					if (checkError(response, false)) {
						responseData = null;
					} else {
						if (cache != null) {
							// Only a successful response updates the cache with its headers, so a
							// later call can send its ETag.
							cache.setCache(url, response, null);
						}
					}
					break;
				} catch (Exception ex) {
					XLog.error("doGet error:", ex);
					message = ex.getMessage();
					
					if (cancel) {
						result = XException.CANCEL;
					} else {
						result = XException.CONNECTION;
					}
				}
			}
			
			httpReq = null;
			data = responseData;
			break;	// end
		}while(true);
		
		return data;
	}
	
	/**
	 * 文件下载
	 * @param url
	 * @param path
	 * @return
	 */
	public boolean downloadFile(String url, String path) {
		boolean bret = false;
		XLog.debug("downloadFile: " + url);
		
		if (url == null || url.length() < 1) {
			result = XException.URL_INVAILD;
			return false;
		}
		
		// reset
		reset();
		
		do {	// try
			XUrlCache cache = new XUrlCache();
			// A fresh cached copy is pasted to the target path. If pasting fails, the code falls
			// through to a normal download.
			if (cache.getCache(url) && !cache.isTimeout()) {
				// copy from cache.
				if(cache.pasteTo(path)) {
					this.httpCode = 304;
					bret = true;
					break;
				}
			}
			// 延迟
			if (this.mDelay > 0) {
				try {
		            Thread.sleep(this.mDelay);
		        } catch (InterruptedException e) {
		        }
			}
			HttpClient httpclient = new DefaultHttpClient(httpParams);
			HttpGet get = new HttpGet(url.trim());
			httpReq = get;
			setXHeader(get);
			get.addHeader("Accept-Encoding", "gzip, deflate");
			File fileTmp = null;
			if (cache.etag != null) {
				get.addHeader("If-None-Match", cache.etag);
			}
			
			try {
				HttpResponse response = httpclient.execute(get);
				
				fileTmp = null;
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					mContentLength = entity.getContentLength();
					
					// The body goes to path.tmp first, so an existing file at path is replaced
					// only after a 200 response passes `checkError`.
					fileTmp = new File(path + ".tmp");
					FileOutputStream fos = new FileOutputStream(fileTmp);
					try {
						entity.writeTo(fos);
						fos.flush();
					} finally {
						fos.close();
					}
					
					// support gzip
					Header encoding = entity.getContentEncoding();
					if (encoding != null && encoding.getValue() != null
							&& "gzip".equalsIgnoreCase(encoding.getValue())) {
						// Nice, GZIP encoding!
						GZIPInputStream gzin = new GZIPInputStream(new FileInputStream(fileTmp));
						// A gzip body is inflated into path.tmp2, which then becomes the temporary
						// file, and path.tmp is deleted.
						File inflatedFile = new File(path + ".tmp2");
						FileOutputStream inflatedOut = new FileOutputStream(inflatedFile);
						try {
							byte[] buf = new byte[4096];
							int nCount = 1;
							while (nCount > 0) {
								nCount = gzin.read(buf);
								if (nCount > 0) {
									inflatedOut.write(buf, 0, nCount);
								}
							}
							inflatedOut.flush();
						} finally {
							inflatedOut.close();
							gzin.close();
						}
						
						fileTmp.delete();
						fileTmp = inflatedFile;
					}
				}
				connected = true;
				
				// check error
				if (!checkError(response, false)) {
					if (200 == this.httpCode) {
						// new download.
						File file = new File(path);
						if (file.exists()) {
							file.delete();
						}
						// After a successful rename, fileTmp is nulled so the cleanup below does
						// not delete the new file.
						fileTmp.renameTo(file);
						fileTmp = null;
						
						cache.setCache(url, response, path);
					} else if (304 == this.httpCode){
						// From cache
						XLog.debug("From Cache: " + cache.file);
						// A 304 means the server copy is unchanged, so the cached file is copied
						// to the target path.
						cache.pasteTo(path);
					}
				}
			} catch (Exception ex) {
				XLog.error("downloadFile error: ", ex);
				message = ex.getMessage();
				
				if (cancel) {
					result = XException.CANCEL;
				} else {
					result = XException.CONNECTION;
				}
			}
			// Removes any temporary file left behind by an error status, a 304 or a thrown
			// exception.
			if (fileTmp != null) {
				fileTmp.delete();
			}
			
			httpReq = null;
			bret = (0 == result);
			break;	// end
		}while(true);
		
		return bret;
	}
	
	private void reset() {
		this.result = 0;
		this.httpCode = 0;
		
		this.message = null;
		responseData = null;
		cancel = false;
		connected = false;
		// -1 marks the content length as unknown until an entity is read.
		mContentLength = -1;
	}
	private void setXHeader(HttpRequestBase req) {
		if (userAgent != null) {
			req.addHeader("User-Agent", userAgent);
		} else {
			XHttpHeaders.setHeaders(req);
		}
	}
	
	/** 检查错误信息 **/
	private boolean checkError(HttpResponse rep, boolean checkPostError) {
		// Returns true when the response is an error, and sets result and message to match.
		boolean bError = true;
		message = null;
		
		httpCode = rep.getStatusLine().getStatusCode();
		XLog.debug("HTTP code: " + this.httpCode + " len=" + mContentLength);
		Header[] headers = rep.getHeaders("XPS-Error");
		if (headers == null) {
			// maybe for ASP
			headers = rep.getHeaders("Xps-Error");
		}
		if (headers != null && headers.length > 0) {
			// Integer.parseInt throws when the header is not a number; the caller's catch then
			// reports a CONNECTION error.
			int nError = Integer.parseInt(headers[0].getValue());
			if (nError != 0) {
				this.result = XException.SERVER;
				// 仅保留这两个服务器错误码
				if (XException.GROUP_INVAILD == result + nError || XException.GROUP_USER_INVAILD == result + nError) {
					// result is SERVER at this point, so only server codes where SERVER plus
					// nError equals GROUP_INVAILD or GROUP_USER_INVAILD are kept; any other
					// nonzero code stays plain SERVER.
					this.result += nError;
				}
				
				// 解析Body信息
				if (this.responseData != null) {
					try {
						final XXmlParser parser = new XXmlParser();
						XXmlParser.XErrorHandler handler = new XXmlParser.XErrorHandler();
						ByteArrayInputStream content = new ByteArrayInputStream(responseData);
						parser.parseDatas(content, handler);
						content.close();

						message = handler.getErrorText();
					} catch (Exception e) {
					}
				}
			} else {
				bError = false;
			}
		} else if (!checkPostError && (200 == this.httpCode || 304 == this.httpCode)) {
			bError = false;
		} else if (401 == this.httpCode) {
			// 验证失败
			this.result = XException.UNAUTHORIZED;
		} else {
			this.result = XException.SERVER;
		}
		
		
		if (!bError) {
			headers = rep.getHeaders("XPS-Usertoken");
			if (headers == null) {
				// maybe for ASP
				headers = rep.getHeaders("Xps-Usertoken");
			}
			if (headers != null && headers.length > 0) {
				// Update User Token
				XPSConfig config = XPSService.getInstance().getConfig();
				// A token from the server is stored only when the config has none yet, so an
				// existing token is never replaced here.
				if (config.getUserToken() == null) {
					config.setUserToken(headers[0].getValue());
				}
			}
		}
		
		
		if (bError && message == null) {
			// error code
			message = rep.getStatusLine().getReasonPhrase();
			// When the status line has no reason phrase, the body is decoded as UTF-8 and used as
			// the message.
			if ((message == null || message.length() < 1)
					&& responseData != null && responseData.length > 0) {
				try {
					// try get error message
					message = new String(responseData, "UTF-8");
				} catch(UnsupportedEncodingException ex) {
				}
			}
			XLog.debug(message);
		}
		
		return bError;
	}

	private String getUrl(String url) {
		
		if (url != null) {
			final XConfig config = XDataService.getInstance().getConfig();
			if (config.ConnectionAddOnsParams == null) {
				url = url.trim();
			} else {
				StringBuilder builder = new StringBuilder(256);
				builder.append(url.trim());
				if (url.indexOf('?') > 0) {
					builder.append('&');
				}else {
					builder.append('?');
				}
				builder.append(config.ConnectionAddOnsParams);
				url = builder.toString();
			}
		}
		return url;
	}
	
	private void readHttpEntity(HttpEntity entity) throws IOException {
		mContentLength = entity.getContentLength();
		
		// support gzip
		Header encoding = entity.getContentEncoding();
		if (encoding != null && encoding.getValue() != null
				&& "gzip".equalsIgnoreCase(encoding.getValue())) {
			// Nice, GZIP encoding!
			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			InputStream instream = entity.getContent();
			GZIPInputStream gzin = new GZIPInputStream(instream);
			
			byte[] buf = new byte[4096];
			int nCount = 1;
			while (nCount > 0) {
				nCount = gzin.read(buf);
				if (nCount > 0) {
					bos.write(buf, 0, nCount);
				}
			}
			bos.flush();
			bos.close();
			
			gzin.close();
			
			this.responseData = bos.toByteArray();
		} else {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			entity.writeTo(bos);
			
			bos.flush();
			bos.close();

			this.responseData = bos.toByteArray();
		}
		
		// When the entity reports 0 or an unknown length, the actual byte count is used, so a
		// chunked 1520-byte body records 1520.
		if (mContentLength < 1 && responseData != null) {
			mContentLength = responseData.length;
		}
	}
}

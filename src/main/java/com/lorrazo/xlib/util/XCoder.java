/*
 * Encoding helpers reached through one shared instance: MD5 hex digests of text or of a prefix
 * followed by a stream, Base64 of strings or whole files, XML escaping, JSON text from maps,
 * collections and arrays, and hex formatting. Every public method catches its own failures, logs
 * them through XLog and returns null instead of throwing; encodeXml has no failing path. The
 * private toHexString(byte[]) formats the digests. toJsonValue converts values recursively, and
 * objectToJson then chooses how to print the top-level result.
 */
package com.lorrazo.xlib.util;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 编码工具(单例): MD5、Base64、XML转义、JSON和十六进制。
 * 
 * <p>
 * Strings are always taken as UTF-8 bytes. Hashes come back as 32 lowercase hex digits and Base64
 * text has no line breaks, so both can go into an HTTP header as they are.
 * </p>
 */
public class XCoder {

	private static XCoder instance = null;
	
	/**
	 * Indexed by a 4-bit value from 0 to 15 to give its lowercase hex digit.
	 */
	private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7',
		'8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
	
	private XCoder() {
	}
	
	public static synchronized XCoder getInstance() {
		
		if(instance==null) instance = new XCoder();
		
		return instance;
	}
	
	/**
	 * MD5 of the UTF-8 bytes of a string.
	 * 
	 * @param str Text to hash; null is hashed as an empty string.
	 * @return 32 lowercase hex digits, or null if MD5 is not available.
	 */
	public String getMD5(String str) {
		
		// Delegates with no stream, so only the string's own bytes are digested.
		return getMD5(str, null);
	}
	
	/**
	 * MD5 of a text prefix followed by the content of a stream, e.g. the signing key and then the
	 * body of a POST request.
	 * 
	 * @param prefix Text hashed first, as UTF-8; null is taken as empty.
	 * @param in Stream read to its end after the prefix and then closed; null hashes the prefix
	 * only.
	 * @return 32 lowercase hex digits, or null if MD5 is not available or the stream fails.
	 */
	public String getMD5(String prefix, InputStream in) {
		
		String strRet = null;
		
		try{
			
			// A new digest on every call, so callers sharing the singleton never share digest
			// state.
			MessageDigest md = MessageDigest.getInstance("MD5");
			
			if(prefix!=null) md.update(prefix.getBytes("UTF-8"));
			
			if(in!=null){
				
				byte[] buf = new byte[4096];
				int nCount;
				// read returns -1 only at the end; a zero-length read is skipped instead of ending
				// the loop.
				while((nCount = in.read(buf))>=0){
					
					if(nCount>0) md.update(buf, 0, nCount);
				}
			}
			
			// The MD5 digest is 16 bytes, which become 32 hex characters.
			strRet = toHexString(md.digest());
		}
		catch(Exception e){
			
			XLog.error("XCoder.getMD5", e);
			strRet = null;
		}
		finally{
			
			// The stream is closed even when hashing failed, so the caller must not use it after
			// this call.
			if(in!=null){
				
				try{
					in.close();
				}
				catch(Exception e){
				}
			}
		}
		
		return strRet;
	}
	
	/**
	 * Base64 of the UTF-8 bytes of a string, without line breaks (usable as an HTTP header value,
	 * e.g. for Basic authorization).
	 * 
	 * @return The Base64 text, or null when str is null.
	 */
	public String base64Encode(String str) {
		
		if(str==null) return null;
		
		try{
			
			// NO_WRAP keeps the output on one line; Base64.DEFAULT would put a line break after
			// every 76 characters.
			return Base64.encodeToString(str.getBytes("UTF-8"), Base64.NO_WRAP);
		}
		catch(Exception e){
			
			XLog.error("XCoder.base64Encode", e);
			return null;
		}
	}
	
	/**
	 * Base64 of the whole content of a file, without line breaks.
	 * 
	 * @return The Base64 text, or null when the file is missing or cannot be read. An empty file
	 * gives an empty string.
	 */
	public String base64Encode(File file) {
		
		// A directory or missing path is turned away here instead of failing in FileInputStream.
		if(file==null || !file.isFile()) return null;
		
		String strRet = null;
		InputStream in = null;
		
		try{
			
			in = new FileInputStream(file);
			long nLength = file.length();
			// The buffer is sized to the file length when that fits an int, so it need not grow; a
			// zero or oversized length falls back to 4096, and the buffer grows as needed.
			ByteArrayOutputStream out = new ByteArrayOutputStream(nLength>0 && nLength<Integer.MAX_VALUE ? (int)nLength : 4096);
			
			byte[] buf = new byte[4096];
			int nCount;
			while((nCount = in.read(buf))>=0){
				
				if(nCount>0) out.write(buf, 0, nCount);
			}
			
			strRet = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
		}
		catch(Throwable e){
			
			// OutOfMemoryError on a very large file also ends here.
			XLog.error("XCoder.base64Encode: " + file.getAbsolutePath(), e);
			strRet = null;
		}
		finally{
			
			if(in!=null){
				
				try{
					in.close();
				}
				catch(Exception e){
				}
			}
		}
		
		return strRet;
	}
	
	/**
	 * Escapes text for use as XML element content or attribute value: &amp; &lt; &gt; &quot; and
	 * &apos; are replaced, and control characters that XML 1.0 does not allow are dropped (tab, CR
	 * and LF stay).
	 * 
	 * @return The escaped text; null gives an empty string.
	 */
	public String encodeXml(String str) {
		
		if(str==null || str.length()<1) return "";
		
		int nCount = str.length();
		StringBuilder sb = new StringBuilder(nCount + 16);
		
		for(int i=0; i<nCount; i++){
			
			char c = str.charAt(i);
			switch(c){
				
				case '&':
					sb.append("&amp;");
					break;
				case '<':
					sb.append("&lt;");
					break;
				case '>':
					sb.append("&gt;");
					break;
				case '"':
					sb.append("&quot;");
					break;
				case '\'':
					sb.append("&apos;");
					break;
				default:
					// Below 0x20 only tab, LF and CR are kept, so a NUL or 0x1B is dropped.
					// Surrogate halves are at least 0x20 and are appended unchanged, so characters
					// outside the BMP keep their pairs.
					if(c>=0x20 || c=='\t' || c=='\n' || c=='\r'){
						
						// 0xFFFE and 0xFFFF are not XML characters either.
						if(c!=0xFFFE && c!=0xFFFF) sb.append(c);
					}
					break;
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Serializes an object to JSON text.
	 * 
	 * <p>
	 * Maps (such as JsonPropSet) become objects, with keys taken through toString; collections and
	 * arrays become arrays; JSONObject, JSONArray, strings, numbers and booleans are kept; any other
	 * object is written as its toString. Nested values are converted the same way.
	 * </p>
	 * 
	 * @return The JSON text, or null when obj is null or cannot be converted (e.g. a NaN number).
	 */
	public String objectToJson(Object obj) {
		
		if(obj==null) return null;
		
		try{
			
			Object value = toJsonValue(obj);
			
			// Containers print as their own JSON text. A bare top-level number or boolean prints
			// unquoted, and anything else prints as a quoted, escaped string: the text ab becomes
			// "ab" with the quotes.
			if(value instanceof JSONObject || value instanceof JSONArray) return value.toString();
			
			if(value instanceof Number) return JSONObject.numberToString((Number)value);
			
			if(value instanceof Boolean) return value.toString();
			
			return JSONObject.quote(value.toString());
		}
		catch(JSONException e){
			
			XLog.error("XCoder.objectToJson", e);
			return null;
		}
	}
	
	// Converts a value to what JSONObject and JSONArray accept.
	private Object toJsonValue(Object obj) throws JSONException {
		
		// Null becomes JSONObject.NULL, so a null map value or list item is written as JSON null
		// instead of being left out.
		if(obj==null || obj==JSONObject.NULL) return JSONObject.NULL;
		
		if(obj instanceof JSONObject || obj instanceof JSONArray
				|| obj instanceof String || obj instanceof Boolean){
			
			return obj;
		}
		
		if(obj instanceof Number){
			
			// Rejects NaN and infinities, which JSON cannot hold.
			JSONObject.numberToString((Number)obj);
			return obj;
		}
		
		if(obj instanceof Map){
			
			JSONObject jObj = new JSONObject();
			Iterator<?> it = ((Map<?, ?>)obj).entrySet().iterator();
			while(it.hasNext()){
				
				Map.Entry<?, ?> entry = (Map.Entry<?, ?>)it.next();
				// Entries with a null key are skipped. If two keys give the same toString, put
				// overwrites, so the one the map iterates last wins.
				if(entry.getKey()==null) continue;
				
				jObj.put(entry.getKey().toString(), toJsonValue(entry.getValue()));
			}
			return jObj;
		}
		
		if(obj instanceof Collection){
			
			JSONArray jArr = new JSONArray();
			for(Object item : (Collection<?>)obj){
				
				jArr.put(toJsonValue(item));
			}
			return jArr;
		}
		
		// Primitive arrays work too, because Array.get boxes each element: an int[] {1, 2} becomes
		// [1,2].
		if(obj.getClass().isArray()){
			
			JSONArray jArr = new JSONArray();
			int nCount = Array.getLength(obj);
			for(int i=0; i<nCount; i++){
				
				jArr.put(toJsonValue(Array.get(obj, i)));
			}
			return jArr;
		}
		
		return obj.toString();
	}
	
	/**
	 * Lowercase hex of a value, padded on the left with zeros to width digits, e.g.
	 * toHexString(10, 2) gives "0a". A value that needs more digits is not cut, and a negative value
	 * gives its 8 digit two's complement.
	 */
	public String toHexString(int value, int width) {
		
		String str = Integer.toHexString(value);
		
		int nPad = width - str.length();
		// A result wider than width is returned whole: toHexString(0x1234, 2) gives "1234".
		if(nPad<=0) return str;
		
		StringBuilder sb = new StringBuilder(width);
		for(int i=0; i<nPad; i++) sb.append('0');
		sb.append(str);
		
		return sb.toString();
	}
	
	// Lowercase hex of bytes, two digits each.
	private String toHexString(byte[] bytes) {
		
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for(byte b : bytes){
			
			// The mask is needed because bytes are signed. 0xF3 is -13, and -13 >> 4 is -1 until &
			// 0x0F makes it 15; the low nibble is 3, giving "f3".
			sb.append(HEX_DIGITS[(b >> 4) & 0x0F]);
			sb.append(HEX_DIGITS[b & 0x0F]);
		}
		
		return sb.toString();
	}
}

/*
 * Maps file extensions to a media category or a full MIME type through one lazily built lookup
 * table that all callers share.
 */
package com.lorrazo.xlib.util;

import java.util.HashMap;

public class XFileType {
	
	private static XFileType mInstance = null;
	
	private HashMap<String,String> mMediaTypes = null;
	
	private XFileType(){
		
		// Keys include the leading dot and are lowercase, and the lookup is exact, so ".MP4" or
		// "mp4" find nothing.
		mMediaTypes = new HashMap<String,String>(16);
		mMediaTypes.put(".mp4","video");
		mMediaTypes.put(".3gp","video");
		mMediaTypes.put(".wmv","video");
		mMediaTypes.put(".mov","video");
		mMediaTypes.put(".flv","video");
		mMediaTypes.put(".mp3","audio");
		mMediaTypes.put(".mid","audio");
		mMediaTypes.put(".wma","audio");
		mMediaTypes.put(".wav","audio");
		mMediaTypes.put(".pdf","application/pdf");
		mMediaTypes.put(".doc","application/msword");
		mMediaTypes.put(".docx","application/msword");
		mMediaTypes.put(".xls","application/vnd.ms-excel");
		mMediaTypes.put(".xlsx","application/vnd.ms-excel");
		mMediaTypes.put(".ppt","application/vnd.ms-powerpoint");
		mMediaTypes.put(".pptx","application/vnd.ms-powerpoint");
	}
	
	public static XFileType getInstance(){
		
		if(mInstance==null) mInstance = new XFileType();
		
		return mInstance;
	}
	
	/**
	 * Returns the stored value as is, or null for an unlisted extension.
	 */
	public String getMediaType(String strExtName){
		
		return mMediaTypes.get(strExtName);
	}
	
	public String getMimeType(String strExtName){
		
		String strType;
		
		strType = mMediaTypes.get(strExtName);
		
		if(strType!=null){
			
			if(strType.indexOf('/')<0) strType += "/*";
			
		}
		else strType = "*/*";
		
		return strType;
	}

}

package com.lorrazo.xlib.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Conversion is char by char through two asset tables aligned by index: the char at position n in
 * one file is the counterpart of position n in the other.
 */
public class XSTConverter {

	/** Simplified Chinese */
	public final static int TO_SIMPLIFIED = 0;
	
	/** Traditional Chinese */
	public final static int TO_TRADITIONAL = 1;
	
	private int mType = TO_SIMPLIFIED;
	
	private String mSimplified = null;
	private String mTraditional = null;
	
	public XSTConverter(Context context) {
	
		init(context);
	}
	
	private void init(Context context) {
		
		try{
			
			AssetManager am = context.getAssets();
			ByteArrayOutputStream out = new ByteArrayOutputStream(8192);
			
			byte[] buf = new byte[1024];
			int nCount;
			// A missing asset throws and is logged. Any table not yet loaded stays null.
			InputStream in = am.open("charset_simplified.txt");
			
			if(in!=null){
				
				while(true){
					
					nCount = in.read(buf);
					if(nCount<1){
						
						in.close();
						if(out.size()>0) mSimplified = new String(out.toByteArray(),"UTF-8");
						break;
					}
					else{
						
						out.write(buf, 0, nCount);
						out.flush();
					}
				}
			}
			
			// Reset so the traditional table does not start with the simplified bytes.
			out.reset();
			in = am.open("charset_traditional.txt");
			
			if(in!=null){
				
				while(true){
					
					nCount = in.read(buf);
					if(nCount<1){
						
						in.close();
						if(out.size()>0) mTraditional = new String(out.toByteArray(),"UTF-8");
						break;
					}
					else out.write(buf, 0, nCount);
				}
			}
			
			out.close();
		}
		catch(Exception e){
			
			XLog.error("XSTConverter init error: ",e);
		}
	}
	
	/**
	 * Set the convert type which text will be convert to.
	 * 
	 * @param type The value can be {@link #TO_SIMPLIFIED} and {@link #TO_TRADITIONAL}
	 */
	public void setConvertType(int type){
		
		mType = type;
	}
	
	/**
	 * Convert the Chinese text to the defined simplified or traditional.
	 * 
	 * @param text The source text.
	 * @return The converted text.
	 */
	public String convertText(String text){
		
		// Does nothing until the simplified table is loaded. Null and empty text come back
		// unchanged.
		if(mSimplified!=null && text!=null && text.length()>=1){
			
			if(mType==TO_SIMPLIFIED) text = toSimplified(text);
			else text = toTraditional(text);
		}
		
		return text;
	}
	
	/**
	 * Convert the chinese texts which store in HashMap to simplified or traditional.
	 * 
	 * @param attributes The map which will be convert all of Chinese text value.
	 */
	public void convertTexts(HashMap<String, String> attributes){
		
		if(mSimplified!=null && attributes!=null && attributes.size()>=1){
			
			int type = mType;
			String val;
			
			for(String key : attributes.keySet()){
			
				val = attributes.get(key);
				if(val!=null && val.length()>=1){
					
					if(type==TO_SIMPLIFIED) val = toSimplified(val);
					else val = toTraditional(val);
					
					// Replacing the value of an existing key is not a structural change, so
					// iterating keySet() keeps working.
					attributes.put(key, val);
				}
			}
		}
	}
	
	/**
	 * Convert the chinese texts which store in HashMap to simplified or traditional.
	 * 
	 * @param attributes The map which will be convert all of Chinese text value.
	 */
	public void convertValues(HashMap<String, Object> attributes){
		
		if(mSimplified!=null && attributes!=null && attributes.size()>=1){
			
			int type = mType;
			Object val;
			String text;
			
			for(String key : attributes.keySet()){
			
				val = attributes.get(key);
				if(val!=null && (val instanceof String)){
					
					text = val.toString();
					if(text.length()>=1){
						
						if(type==TO_SIMPLIFIED) text = toSimplified(text);
						else text = toTraditional(text);
						
						attributes.put(key, text);
					}	
				}
			}
		}
	}
	
	private String toSimplified(String text){
		
		int i, idx, nLen = text.length();
		StringBuilder sb = new StringBuilder(nLen);
		char c;
		
		for(i=0; i<nLen; i++){
			
			c = text.charAt(i);
			// Chars 1 to 254 are copied without a table lookup.
			if(c>0 && c<255) sb.append(c);
			else{
				
				// A linear scan per char; the first occurrence wins when a char repeats in the
				// table.
				idx = mTraditional.indexOf(c);
				if(idx>=0) sb.append(mSimplified.charAt(idx));
				else sb.append(c);
			}
		}
		
		return sb.toString();
	}
	
	private String toTraditional(String text){
		
		int i, idx, nLen = text.length();
		StringBuilder sb = new StringBuilder(nLen);
		char c;
		
		for(i=0; i<nLen; i++){
			
			c = text.charAt(i);
			if(c>0 && c<255) sb.append(c);
			else{
				
				idx = mSimplified.indexOf(c);
				if(idx>=0) sb.append(mTraditional.charAt(idx));
				else sb.append(c);
			}
		}
		
		return sb.toString();
	}
}

package com.lorrazo.xlib.util;

import java.util.ArrayList;

/**
 * images is public and reused, so it holds the sources of the latest non-null parse.
 */
public class XHtmlParser {

	public ArrayList<String> images = new ArrayList<String>(4);
	
	/**
	 * Collect the image sources of the HTML text.
	 * 
	 * <p>
	 * The "src" values of all img tags are stored in {@link #images}, without duplicates. 
	 * </p>
	 * 
	 * @param strHTML Source text which have HTML texts.
	 * @return Always true.
	 */
	public boolean parseHtml(String strHTML){

		if(strHTML!=null){
			
			int i, nLen = strHTML.length();
			char c;
			boolean bIsTag = false;
			StringBuilder sbTag = new StringBuilder(512);
			
			// Cleared only for non-null input; null leaves the previous results.
			images.clear();
			
			for(i=0; i<nLen; i++){
				
				c = strHTML.charAt(i);
				if('<'==c){
					
					bIsTag = true;
					if(sbTag.length()>0) sbTag.delete(0, sbTag.length());
				}	
				else if('>'==c){
					
					bIsTag = true;
					
					// Only tags starting with "img " in any case count. The length check keeps
					// substring(0,4) in range.
					if(sbTag.length()>4 && sbTag.substring(0,4).equalsIgnoreCase("img ")){
					
						String str = sbTag.toString();
						String strSrc = getTagSrc(str);
						
						if(strSrc!=null && strSrc.length()>0 && !images.contains(strSrc)) images.add(strSrc);
					}
				}
				else if(bIsTag) sbTag.append(c);
			}
		}
		
		return true;
	}
	
	/**
	 * Filter the HTML source text to pure text.
	 * 
	 * <p>
	 * The parser will remove all tags, just left showable text, and turn the symbols to readable text. 
	 * For example, &lt; will be '<' symbol.
	 * </p>
	 * 
	 * @param strSource Source text which have HTML texts.
	 * @param nMaxLength If it is 0 or negative, means no limit.
	 * @return The text which have been removed all tags.
	 */
	public String getPlainText(String strSource, int nMaxLength){
		
		return getPlainText(strSource,nMaxLength,true,true);
	}
	
	/**
	 * bParagraph turns br, "br /" and /p into line breaks. bStartSpace keeps spaces and nbsp once
	 * text has started.
	 */
	public String getPlainText(String strSource, int nMaxLength, boolean bParagraph, boolean bStartSpace){
		
		if(strSource==null || strSource.length()<1) return "";
		else{
			int i, nLen;
			char c;
			boolean bIsTag=false, bIsSymbol=false, bHasText = false;
			// the buffer of HTML tag and symbol name.
			StringBuilder sbTag = new StringBuilder(16), sbSymbol = new StringBuilder(16);
			String strTag, strSymbol;
			StringBuilder sbBuf;
			
			nLen = strSource.length();
			sbBuf = new StringBuilder(nLen);
			if(nMaxLength<=0) nMaxLength = nLen;
			
			for(i=0; i<nLen; i++){
				
				c = strSource.charAt(i);
				
				if('<'==c){
					
					bIsTag = true;
					if(sbTag.length()>0) sbTag.delete(0, sbTag.length());
				}	
				else if('>'==c){
					
					bIsTag = false;
					strTag = sbTag.toString();
					
					// Tag text is collected up to 8 chars only, so long tags never match these
					// names.
					if(strTag.equalsIgnoreCase("br") || strTag.equalsIgnoreCase("br /") || strTag.equalsIgnoreCase("/p")){
						
						// Breaks count only after text, so consecutive breaks give one newline.
						if(bParagraph && bHasText && sbBuf.length()<nMaxLength) sbBuf.append('\n');
						
						bHasText = false;
					}
				}
				else if('&'==c && !bIsTag){
					
					bIsSymbol = true;
					if(sbSymbol.length()>0) sbSymbol.delete(0, sbSymbol.length());
				}
				else if(bIsSymbol){
					
					if(';'==c){
						
						bIsSymbol = false;
						
						// Entities are decoded only while under the limit. Unknown names are
						// dropped.
						if(sbBuf.length()<nMaxLength){
							
							strSymbol = sbSymbol.toString();
							
							if(strSymbol.equalsIgnoreCase("nbsp")){ // space char special
								
								if(bHasText && bStartSpace) sbBuf.append(' ');
							}
							else if(strSymbol.equalsIgnoreCase("lt")) sbBuf.append('<');
							else if(strSymbol.equalsIgnoreCase("gt")) sbBuf.append('>');
							else if(strSymbol.equalsIgnoreCase("amp")) sbBuf.append('&');
							else if(strSymbol.equalsIgnoreCase("quot")) sbBuf.append('"');
						}
					}
					else if(sbSymbol.length()<8) sbSymbol.append(c);
					else bIsSymbol = false; // abnormal symbol name length, may be not symbol
				}
				else if(!bIsTag){
					
					// line breaks are dropped, spaces only kept after text when bStartSpace is set
					if('\r'!=c && '\n'!=c && ((bStartSpace && bHasText) || (' '!=c && '\u3000'!=c))){
						
						bHasText = true;
						
						// Truncation happens only when another printable char arrives at a full
						// buffer. Text exactly nMaxLength long gets no "...". With limit 10,
						// longer text gives 7 chars plus "...".
						if(sbBuf.length()==nMaxLength){
							
							sbBuf.delete(Math.max(nMaxLength-3, 0), nMaxLength);
							sbBuf.append("...");
							break;
						}
						else sbBuf.append(c);
					}
				}
				else if(sbTag.length()<8) sbTag.append(c);
			}	
	
			return sbBuf.toString();
		}
	}
	
	/**
	 * Needs " src=" after the tag name and a quoted value. Unquoted or unterminated values give
	 * null. Either quote char ends the value. Chars are read from strTag, so the source keeps its
	 * case.
	 */
	private String getTagSrc(String strTag){
		
		String str = strTag.toLowerCase();
		String strSrc;
		int nIdx = str.indexOf(" src=");
		
		if(nIdx>0){	// the url must have "src" attribute
			
			int i, nLen;
			boolean bStart = false;
			char c;
			
			nLen = str.length();
			StringBuilder sb = new StringBuilder(256);
			
			for(i=nIdx+5; i<nLen; i++){
				
				c = strTag.charAt(i);
				
				if('\''==c || '"'==c){
					
					if(bStart){
						
						strSrc = sb.toString();
						
						return strSrc;
					}
					else bStart = true;
				}
				else if(bStart) sb.append(c);
			}
		}
		
		return null;
	}
}

/*
 * Wraps a map from names to style strings and reads the values either as text or as colours parsed
 * by UIUtil.stringToColor. A null map is replaced by an empty one, so the style can be built
 * without attributes.
 */
package com.lorrazo.xlib.ui;

import java.util.HashMap;

/**
 * UI的格式管理
 *
 */
public class XUiStyle {
	HashMap<String, String> mStyle;
	
    public XUiStyle(HashMap<String, String> attr){
    	mStyle = attr;
    	if(attr == null)
    		mStyle = new HashMap<String, String>(1);
    }

    /**
     * An attribute is present only when it maps to a non-empty string; an empty value counts as
     * absent.
     */
    public boolean hasAttribute(String strName){
    	boolean bRet = false;
    	String str = mStyle.get(strName);
    	if(str != null && str.length() > 0)
    		bRet = true;
    	return bRet;
    }

    /**
     * 获取属性值
     * @param strName
     * @return
     */
    public String get(String strName){
    	return mStyle.get(strName);
    }
    
    /**
     * 获取颜色
     * @param strName
     * @return
     */
    public int getColor(String strName){
    	int nColor = 0;
    	String str = mStyle.get(strName);
    	if(str != null && str.length() > 0){
    		nColor = UIUtil.getInstance().stringToColor(str);
    	}
    	
    	return nColor;
    }

    /**
     * 获取颜色
     * @param strName
     * @param defValue 默认值
     * @return
     */
    public int getColor(String strName, int defValue){
    	// A missing or empty value returns defValue, but a string shorter than 7 characters still
    	// parses to 0 rather than defValue.
    	int nColor = defValue;
    	String str = mStyle.get(strName);
    	if(str != null && str.length() > 0){
    		nColor = UIUtil.getInstance().stringToColor(str);
    	}
    	
    	return nColor;
    }
}

/*
 * A checked exception that carries an int Code beside its message, which callers read from the
 * public field to tell failures apart.
 */
package com.lorrazo.xlib.util;

public class XException extends Exception {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Codes start at 0x10000 and so never equal OK. SERVER, CONNECTION and STORE open blocks
	 * 0x1000 apart; for example, GROUP_INVAILD is 0x10000+0x1000+0x68 = 0x11068.
	 */
	private static final int FIRST = 0x10000;
	public static final int OK = 0;
	public static final int XML = FIRST+1;
	public static final int CANCEL = FIRST+2;
	public static final int SECRET = FIRST+3;
	public static final int URL_INVAILD = FIRST+4;
	public static final int OLD_VERSION = FIRST+5;
	public static final int UNZIP = FIRST+6;
	public static final int UNAUTHORIZED = FIRST+7;
	public static final int UNKNOWN = FIRST+8;
	public static final int DATA_REPEAT = FIRST+10;
	
	public static final int SERVER = FIRST+0x1000;
	public static final int GROUP_INVAILD = SERVER+0x68;
	public static final int GROUP_USER_INVAILD = SERVER+0x69;
	
	public static final int CONNECTION = FIRST+0x2000;
	
	public static final int STORE = FIRST+0x3000;
	
	public int Code = OK;
	
	public XException(int iCode, String strMsg){
		
		super(strMsg);
		
		this.Code = iCode;
	}
}

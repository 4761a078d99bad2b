/*
 * Authentication contract for a share service: set it up with app credentials and a redirect URI,
 * query the login state, and log out.
 */
package com.lorrazo.share;

import android.content.Context;

/*
 * 接口定义，各个不同的微博实例需要实现以下方法
 * 通知相关接口的定义有抽象类ShareApi定义，并通过mHandler来通知，也请参照ShareApi实现
 */
public interface IShareAuth {
	
	public void init(Context context, String appKey, String appSecret);
	
	public boolean isLogin();
	
	public void logout();
	
	public void setRedirectUri(String uri);
}

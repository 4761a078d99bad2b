// Stand-in for the Sina Weibo sign-in/share service SDK (com.weibo.net), written for this
// project. It holds only the members the app calls.
package com.weibo.net;

/**
 * Makes the "Authorization: OAuth2 <token>" header value Weibo.request() sends once it is set
 * through Utility.setAuthorization().
 */
public class Oauth2AccessTokenHeader {
	public Oauth2AccessTokenHeader() {
	}

	String getHeader(AccessToken token) {
		return "OAuth2 " + token.getToken();
	}
}

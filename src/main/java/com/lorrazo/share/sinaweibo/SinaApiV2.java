/*
 * Posts a text status to Sina Weibo as one ShareApi back end, taking its token from the shared
 * sinaweibo ShareAuthV2. mAuth is assigned only in isAuth, so isAuth must run before getLoginUrl
 * or login. login clears any old token and shows an AuthDialog; LoginDialogListener parses the
 * returned URL, stores the token and calls asyncSend, or reports cancel or an error. send posts
 * synchronously and maps Weibo error codes to XException results, and the RequestListener
 * callbacks report asynchronous request outcomes in a similar way.
 */
package com.lorrazo.share.sinaweibo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.weibo.net.AsyncWeiboRunner;
import com.weibo.net.DialogError;
import com.weibo.net.Oauth2AccessTokenHeader;
import com.weibo.net.Utility;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboDialogListener;
import com.weibo.net.WeiboException;
import com.weibo.net.WeiboParameters;
import com.lorrazo.share.AuthDialog;
import com.lorrazo.share.ShareApi;
import com.lorrazo.ui.R;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xlib.util.XLog;

import java.io.IOException;

//第三步：发送文字微博，使用form表单的post方式：
public class SinaApiV2 extends ShareApi implements AsyncWeiboRunner.RequestListener{
	final String URL_UPDATE = Weibo.SERVER + "statuses/update.json"; 
	
	private ShareAuthV2 mAuth; //认证管理类

	@Override
	public void authCallback(int requestCode, int resultCode, Intent data){
		// Request code 1 is the authorization result; the login state then chooses between sending
		// and UNKNOWN. Any other code is reported as CANCEL, and resultCode and data are not
		// examined.
		if(requestCode == 1){
			if(ShareAuthV2.getInstance().isLogin())
				send();
			else
				setSendResult(XException.UNKNOWN);
		}else{
			setSendResult(XException.CANCEL);
		}
	}
	
	@Override
	public boolean isAuth(){
		// mAuth is filled in here rather than in a constructor, which is why the other methods
		// depend on this call having happened.
		if(mAuth == null)
			mAuth = ShareAuthV2.getInstance();
		return mAuth.isLogin();
	}
	
	@Override
	public String getLoginUrl(){
		WeiboParameters parameters = new WeiboParameters();
		parameters.add("client_id", mAuth.getAppKey());
	    parameters.add("response_type", "token");
	    parameters.add("redirect_uri", mAuth.getRedirectUri()); //此处回调页内容应该替换为与appkey对应的应用回调页
	    parameters.add("display", "mobile"); //移动终端类型：mobile（手机平板应用）、wap（无浏览器wap应用）、client（桌面软件应用）
	    
	    Weibo wb = ShareAuthV2.getInstance().getWeibo();
	    // A still-valid token is passed along with the authorize request.
	    if(wb.isSessionValid())
	    	parameters.add("access_token", wb.getAccessToken().getToken());
	    
	    // response_type=token asks for an implicit grant, so the token returns in the redirect URL
	    // that LoginDialogListener parses.
	    return Weibo.URL_OAUTH2_ACCESS_AUTHORIZE + "?" + Utility.encodeUrl(parameters);
	}
    @Override
    public void login(Activity activity){
    	try{
    		// Dropping the old token first means a cancelled or failed login leaves no earlier
    		// session behind.
    		mAuth.logout();

    		//internal模式
    		Utility.setAuthorization(new Oauth2AccessTokenHeader());
    		new AuthDialog(activity, this, mAuth.getRedirectUri(), new LoginDialogListener()).show();
            
		} catch (Exception e) {			
			XLog.error("SinaApi.login error: ", e);
		}
    }
    
    @Override
    public void logout(){
    	ShareAuthV2.getInstance().logout();
    }
    
	//第三步：发送微博
    @Override
    public void send(){

		Weibo wb = ShareAuthV2.getInstance().getWeibo();
		WeiboParameters bundle = new WeiboParameters();
		bundle.add("source", Weibo.getAppKey());
		bundle.add("status", getText());
		try{
			// Blocking request on the calling thread; the response body is only logged, and
			// reaching the next lines counts as success.
			String str = wb.request(getContext(), URL_UPDATE, bundle, "POST", wb.getAccessToken());
			XLog.debug("SianApi.send: "+str);
			setSendResult(0);
		}catch(WeiboException e){			
			XLog.error("SianApi.send error: ", e);
			// Error code 40025 becomes DATA_REPEAT, 21301 becomes UNAUTHORIZED, and every other
			// code becomes UNKNOWN, each with the server message.
			if(40025 == e.getStatusCode())
				setSendResult(XException.DATA_REPEAT, e.getMessage());
			else if(21301 == e.getStatusCode())
				setSendResult(XException.UNAUTHORIZED, e.getMessage());
			else
				setSendResult(XException.UNKNOWN, e.getMessage());
		}
    }
	
	//第三步：发送微博的回调
    public void onComplete(String arg0) {
    	// The response text is ignored; any completion is reported as success.
    	setSendResult(0);
    }
    public void onError(WeiboException err) {
    	// Unlike send, 21301 is not singled out here and falls through to UNKNOWN.
    	if(40025 == err.getStatusCode())
    		setSendResult(XException.DATA_REPEAT, err.getMessage());
    	else
    		setSendResult(XException.UNKNOWN, err.getMessage());
    }
    public void onIOException(IOException err) {
    	setSendResult(XException.CONNECTION, err.getMessage());
    }

    //第二步：认证的回调
    class AuthDialogListener implements WeiboDialogListener {
        public void onComplete(Bundle values) {
        	XLog.debug("Sina AuthDialogListener.onComplete()");
        	// The bundle is expected to hold access_token and expires_in as strings, which
        	// ShareAuthV2.setAccessToken reads.
        	if(ShareAuthV2.getInstance().setAccessToken(values))
        		asyncSend();
        	else{
        		XLog.debug("Sina LoginDialogListener.onError: "+values.toString());
        		showAlert(R.string.err_connetion);
        	}
        }
		
        /**
         * Dialog and Weibo errors only show an alert; they set no send result.
         */
        public void onError(DialogError e) {
			XLog.error("Sina AuthDialogListener.onError: ", e);
			showAlert(e.getMessage());
        }

        public void onCancel() {
        	XLog.debug("Sina AuthDialogListener.onCancel()");
        	setSendResult(XException.CANCEL);
        }

        public void onWeiboException(WeiboException e) {
        	XLog.error("Sina AuthDialogListener.onWeiboException: ", e);
        	showAlert(e.getMessage());
        }
    }
    
    private final class LoginDialogListener implements AuthDialog.DialogListener {
        @Override
        public void onComplete(String url) {
			XLog.debug("Sina LoginDialogListener.onComplete: "+url);
    		//取access_token和expires_in, 设置给mWeibo管理
  			Bundle values = Utility.parseUrl(url);
  			String error = values.getString("error"); 
  			String error_code = values.getString("error_code");
  			if (error == null && error_code == null) { // 登录成功并设置access_token 
  				mAuth.setAccessToken(values);
  				asyncSend();
  			} else {
  				// access_denied is treated as the user declining, so it is reported as CANCEL.
  				// Other errors are reported as UNKNOWN with error_code and error joined, and a
  				// missing part appears as "null".
  				if ("access_denied".equals(error)) { // 登录失败
  					setSendResult(XException.CANCEL);
  				} else { // 其他错误
  					XLog.debug("Sina LoginDialogListener.onError: "+error+error_code);
  					setSendResult(XException.UNKNOWN, error_code+error);
  				}
  			}
        }

        @Override
        public void onError(int error, String msg) {
			XLog.debug("Sina LoginDialogListener.onError: "+msg);
			// Load errors only alert the user; no send result is set.
			showAlert(R.string.err_connetion);
        }

        @Override
        public void onCancel() {
        	XLog.debug("Sina LoginDialogListener.onCancel()");
        	setSendResult(XException.CANCEL);
        }
    }
}

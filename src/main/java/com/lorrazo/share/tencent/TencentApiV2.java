/*
 * Posts a text status to Tencent Weibo as a ShareApi back end, using the shared tencent
 * ShareAuthV2. mAuth is assigned only in isAuth, so isAuth must run before getLoginUrl, login,
 * send or the callbacks. login clears the old token and opens an AuthDialog; its listener passes
 * the finished URL to ShareAuthV2.setAccessToken and then calls asyncSend. authCallback instead
 * accepts an OAuthV2 returned through an activity result.
 */
package com.lorrazo.share.tencent;

import android.app.Activity;
import android.content.Intent;

import com.tencent.weibo.api.TAPI;
import com.tencent.weibo.oauthv2.OAuthV2;
import com.tencent.weibo.oauthv2.OAuthV2Client;
import com.lorrazo.share.AuthDialog;
import com.lorrazo.share.ShareApi;
import com.lorrazo.ui.R;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xlib.util.XLog;

import org.json.JSONObject;

//第三步：发送文字微博，使用form表单的post方式：
public class TencentApiV2 extends ShareApi {
	private ShareAuthV2 mAuth; //认证管理类

	/**
	 * 已经获得认证后或已经登录成功，发送微博前请设置好参数
	 */
	@Override
	public void authCallback(int requestCode, int resultCode, Intent data){
		// Only request code 1 with result code 2 carries an OAuthV2 in the "oauth" extra; every
		// other combination is reported as CANCEL.
		if(requestCode == 1){
			if(resultCode == 2){
				OAuthV2 oauth = (OAuthV2)data.getExtras().getSerializable("oauth");
				if(mAuth.setOAuth(oauth))
					send();
				else
					setSendResult(XException.UNKNOWN, null);
			}else{
				setSendResult(XException.CANCEL, null);
			}
		}else{
			setSendResult(XException.CANCEL, null);
		}
	}

	@Override
	public boolean isAuth(){
		if(mAuth == null)
			mAuth = ShareAuthV2.getInstance();
		return mAuth.isLogin();
	}
	
	@Override
	public String getLoginUrl(){
		String surl = null;
		try{
			// The URL is built from the OAuthV2 that init created; on an exception the error is
			// logged and null is returned.
			surl = OAuthV2Client.generateImplicitGrantUrl(mAuth.getOAuth());
		}catch(Exception e){
			XLog.error("TencentApi.login error:", e);
		}
		return surl;
	}
    @Override
    public void login(Activity activity){
		mAuth.logout();
		
		// Unlike the Sina login, this passes null for the redirect URI plus the string
		// "access_token="; the completed URL reaches LoginDialogListener.onComplete.
		new AuthDialog(activity, this, null, "access_token=", new LoginDialogListener()).show();
    }
    
    @Override
    public void logout(){
    	ShareAuthV2.getInstance().logout();
    }
    
	//第三步：发送微博
    @Override
    public void send(){
		TAPI api = new TAPI("2.a");
		try {
			String sfmt = "json";
			String strText = getText();
			String sreip = "127.0.0.1";
			String rep = api.add(mAuth.getOAuth(), sfmt, strText, sreip);
			
			// Shutting down and nulling api here keeps the catch block from shutting the
			// connection down a second time.
			api.shutdownConnection();
			api = null;
			XLog.debug("TencentActivity.send: "+rep);
			// A null response sets no send result.
			if(rep != null){
				JSONObject json = new JSONObject(rep);
				// Success is judged by a non-null "data" field; otherwise "msg" is reported as
				// UNKNOWN. If "msg" is absent, getString throws and the catch reports UNKNOWN with
				// the exception message.
				if(json.isNull("data")){
					XLog.error("TencentActivity.send error:"+rep);
					setSendResult(XException.UNKNOWN, json.getString("msg"));
				}
				else
					setSendResult(0, null);
			}
		} catch (Exception e) {
			XLog.error("TencentActivity.send error:", e);
			if(api != null)
				api.shutdownConnection();
			setSendResult(XException.UNKNOWN, e.getMessage());
		}
    }

    private final class LoginDialogListener implements AuthDialog.DialogListener {
        @Override
        public void onComplete(String url) {
			XLog.debug("Tencent LoginDialogListener.onComplete: "+url);
			// On a false parse the user only sees an alert, and no send result is set.
			if(mAuth.setAccessToken(url))
				asyncSend();
			else{
				XLog.debug("Tencent LoginDialogListener.onError: "+url);
				showAlert(R.string.err_connetion);
			}
        }

        @Override
        public void onError(int error, String msg) {
			XLog.debug("Tencent LoginDialogListener.onError: "+msg);
			showAlert(R.string.err_connetion);
        }

        @Override
        public void onCancel() {
        	XLog.debug("Tencent LoginDialogListener.onCancel()");
        	setSendResult(XException.CANCEL, null);
        }
    }
}

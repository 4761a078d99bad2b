/*
 * Implements the Facebook share channel on top of the legacy Facebook Android SDK, with the
 * session held in the ShareAuth singleton. login opens the SDK authorize dialog, and authCallback
 * passes activity results to the SDK's authorizeCallback to finish it. On success
 * LoginDialogListener saves the token and calls asyncSend. send builds a "stream.publish" request
 * whose JSON attachment holds the title, text, link and optional media and download properties. It
 * posts the request with a blocking call and reports the outcome through setSendResult with
 * XException codes.
 */
package com.lorrazo.share.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.lorrazo.share.ShareApi;
import com.lorrazo.ui.R;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xlib.util.XLog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookApi extends ShareApi implements AsyncFacebookRunner.RequestListener {
	@Override
	public void authCallback(int requestCode, int resultCode, Intent intent) {
		ShareAuth.getInstance().getFacebook().authorizeCallback(requestCode, resultCode, intent);
	}
	@Override
	public boolean isAuth() {
		return ShareAuth.getInstance().getFacebook().isSessionValid();
	}
	/**
	 * No login URL is used, because authorization goes through the SDK dialog started in login.
	 */
	@Override
	public String getLoginUrl() {
		return null;
	}
	@Override
	public void login(Activity context) {
		ShareAuth.getInstance().getFacebook().authorize(context, ShareAuth.PERMISSIONS, new LoginDialogListener());
	}
	@Override
	public void logout() {
		ShareAuth.getInstance().logout();
	}
	@Override
	public void send() {
		Bundle parameters = new Bundle();
        parameters.putString("method", "stream.publish");
        
        try {
			JSONObject json = new JSONObject();
			json.put("name", getTitle());
			// Caption is always sent as an empty string; name and description come from the
			// ShareApi getters.
			json.put("caption", "");
			json.put("description", getText());
			if(getLink() != null)
				json.put("href", getLink());
			// The send properties come from ShareUtil's Item.SendProps via ShareApi, and empty
			// strings below are treated the same as missing ones.
			HashMap<String,String> sendProps = getSendProps();
			String strThumbUrl = null, strThumbLink = null;
			String strDownloadUrl = null, strDownloadDesc = null;
			if(sendProps != null) {
				strThumbUrl = sendProps.get("thumbnailurl");
				if(strThumbUrl != null && strThumbUrl.length() < 1)
					strThumbUrl = null;
				strThumbLink = sendProps.get("thumbnaillink");
				if(strThumbLink != null && strThumbLink.length() < 1)
					strThumbLink = null;
				strDownloadUrl = sendProps.get("downloadurl");
				if(strDownloadUrl != null && strDownloadUrl.length() < 1)
					strDownloadUrl = null;
				strDownloadDesc = sendProps.get("downloaddesc");
				if(strDownloadDesc != null && strDownloadDesc.length() < 1)
					strDownloadDesc = null;
			}
			// A media image entry is added only when both the thumbnail URL and its target link
			// are present.
			if(strThumbLink != null && strThumbUrl != null) {
				JSONArray jsa = new JSONArray();
				JSONObject jso = new JSONObject();
				jso.put("type", "image");
				jso.put("src", strThumbUrl);
				jso.put("href", strThumbLink);
				jsa.put(jso);
				json.put("media", jsa);
			}
			// The download text and link go under an empty-string key inside "properties", and
			// both values are required.
			if(strDownloadUrl != null && strDownloadDesc != null) {
				JSONObject jso = new JSONObject(), download = new JSONObject();
				download.put("text", strDownloadDesc);
				download.put("href", strDownloadUrl);
				jso.put("", download);
				json.put("properties", jso);
			}
			XLog.debug("FacebookApi.send attachment: " + json.toString());
	        parameters.putString("attachment", json.toString());
		}
		catch (JSONException e) {
			XLog.error("FacebookActivity.send error:", e);
			setSendResult(XException.UNKNOWN, e.getMessage());
		}
        
        try {
        	Facebook fb = ShareAuth.getInstance().getFacebook();
        	// This is a blocking network call, so send must not run on the UI thread.
        	String result = fb.request(parameters);
        	XLog.debug("FacebookApi.send result: " + result);
        	// Only responses that start with '{' are parsed, so an error in the response body
        	// surfaces as a FacebookError caught below.
        	if(('{' == result.charAt(0))) {
	        	Util.parseJson(result);
        	}
        	setSendResult(0);
		}
		catch (FacebookError e) {
			XLog.error("FacebookActivity.send error:", e);
			// Error code 190 maps to UNAUTHORIZED; every other Facebook error code maps to
			// UNKNOWN.
			if(190 == e.getErrorCode())
				setSendResult(XException.UNAUTHORIZED, e.getMessage());
			else
				setSendResult(XException.UNKNOWN, e.getMessage());
		}
		catch (IOException e) {
			XLog.error("FacebookActivity.send error:", e);
			setSendResult(XException.CONNECTION, e.getMessage());
		}
		catch (Exception e) { //JSONException
			XLog.error("FacebookActivity.send error:", e);
			setSendResult(XException.UNKNOWN, e.getMessage());
		}
	}
	
	/**
	 * Ignores every callback; it is meant for requests whose outcome does not matter.
	 */
	public static class LogoutRequestListener implements AsyncFacebookRunner.RequestListener {
		public void onComplete(String response, Object state) {}
		public void onIOException(IOException e, Object state) {}
		public void onFileNotFoundException(FileNotFoundException e, Object state) {}
		public void onMalformedURLException(MalformedURLException e, Object state) {}
		public void onFacebookError(FacebookError e, Object state) {}
	}
	/**
	 * Used when this object is the listener for an asynchronous request: completion reports 0, I/O
	 * errors CONNECTION, and all other errors UNKNOWN.
	 */
	public void onComplete(String response, Object state) {
		setSendResult(0);
	}
	public void onIOException(IOException e, Object state) {
		setSendResult(XException.CONNECTION, e.getMessage());
	}
	public void onFileNotFoundException(FileNotFoundException e, Object state) {
		setSendResult(XException.UNKNOWN, e.getMessage());
	}
	public void onMalformedURLException(MalformedURLException e, Object state) {
		setSendResult(XException.UNKNOWN, e.getMessage());
	}
	public void onFacebookError(FacebookError e, Object state) {
		setSendResult(XException.UNKNOWN, e.getMessage());
	}
	
	/**
	 * Prints dialog errors and ignores cancel; subclasses must still supply onComplete.
	 */
	public abstract class BaseDialogListener implements Facebook.DialogListener {
        public void onFacebookError(FacebookError e) {
                e.printStackTrace();
        }
        public void onError(DialogError e) {
                e.printStackTrace();
        }
        public void onCancel() {}
	}
	
	private final class LoginDialogListener implements Facebook.DialogListener {
		@Override
		public void onComplete(Bundle values) {
			XLog.debug("Facebook LoginDialogListener.onComplete()");
			// The token is saved first so that ShareAuth.init can restore it in a later session,
			// and only then does the pending share run.
			ShareAuth.getInstance().saveToken();
			asyncSend();
		}
		@Override
		public void onFacebookError(FacebookError error) {
			XLog.debug("Facebook LoginDialogListener.onFacebookError()");
			showAlert(R.string.err_connetion);
		}
		@Override
		public void onError(DialogError error) {
			XLog.debug("Facebook LoginDialogListener.onError()");
			showAlert(R.string.err_connetion);
		}
		@Override
		public void onCancel() {
			XLog.debug("Facebook LoginDialogListener.onCancel()");
			setSendResult(XException.CANCEL);
		}
	}
}

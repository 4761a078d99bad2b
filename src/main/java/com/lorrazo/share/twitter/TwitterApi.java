/*
 * Twitter backend of ShareApi. login clears the session and opens an AuthDialog at the redirect
 * URI. getLoginUrl keeps the request token in mRequestToken, so onComplete or authCallback can
 * later trade it with the verifier for an access token. send posts getText() as a status. Every
 * outcome is reported through setSendResult or an alert.
 */
package com.lorrazo.share.twitter;

import android.app.Activity;
import android.content.Intent;

import com.lorrazo.share.AuthDialog;
import com.lorrazo.share.ShareApi;
import com.lorrazo.ui.R;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xlib.util.XLog;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterApi extends ShareApi {

	private RequestToken mRequestToken = null;

	/**
	 * Takes the verifier from the result intent's extras. A failed exchange leaves accessToken
	 * null and shows an alert. Result codes other than OK and CANCELED are ignored.
	 */
	public void authCallback(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			AccessToken accessToken = null;
			try {
				accessToken = ShareAuth.getInstance().getTwitter()
						.getOAuthAccessToken(mRequestToken,
								data.getExtras().getString(ShareAuth.IEXTRA_OAUTH_VERIFIER));
				ShareAuth.getInstance().setAccessToken(accessToken);
			} catch (TwitterException e) {
				XLog.error("TwittterApi authCallback error: ", e);
			}
			if (accessToken == null) {
				showAlert(R.string.err_auth_invalid);
			}
		} else if(resultCode == Activity.RESULT_CANCELED)
			setSendResult(XException.CANCEL, null);
	}

	public boolean isAuth() {
		return ShareAuth.getInstance().getAccessToken() != null;
	}

	public String getLoginUrl() {
		String url = null;
		try {
			ShareAuth helper = ShareAuth.getInstance();
			Twitter twitter = helper.getTwitter();
			// Clears any access token so the shared client starts a fresh request-token exchange.
			twitter.setOAuthAccessToken(null);
			mRequestToken = twitter.getOAuthRequestToken(helper
					.getRedirectUri());
			url = mRequestToken.getAuthorizationURL();
		} catch (Exception e) {
			XLog.error("TwittterApi getLoginUrl error: ", e);
			showAlert(e.getMessage());
		}
		return url;
	}

	@Override
	public void login(Activity activity) {
		ShareAuth helper = ShareAuth.getInstance();
		// Drops any stored token first, so every login goes through the dialog again.
		helper.logout();
		try {
			AuthDialog dialog = new AuthDialog(activity, this,
					helper.getRedirectUri(), new LoginDialogListener());
			dialog.show();
		} catch (Exception e) {
			XLog.error("TwittterApi login error: ", e);
			showAlert(e.getMessage());
		}
	}

	public void logout() {
		ShareAuth.getInstance().logout();
	}

	public void send() {
		try {
			ShareAuth.getInstance().getTwitter()
					.updateStatus(getText());
			setSendResult(0);
		} catch (TwitterException e) {
			XLog.error("TwitterApi.send error: ", e);
			// HTTP 403 is reported as a repeated post; every other Twitter error is reported as
			// UNKNOWN.
			if (403 == e.getStatusCode())
				setSendResult(XException.DATA_REPEAT, e.getMessage());
			else
				setSendResult(XException.UNKNOWN, e.getMessage());
		} catch (Throwable e) {
			XLog.error("TwitterApi.send error: ", e);
			setSendResult(XException.UNKNOWN, e.getMessage());
		}
	}

	private final class LoginDialogListener implements AuthDialog.DialogListener {

		public void onComplete(String url) {
			ShareAuth helper = ShareAuth.getInstance();
			// On a successful token exchange, the pending share continues at once through
			// asyncSend.
			if (helper.setAccessToken(mRequestToken, url)) {
				asyncSend();
			} else {
				XLog.debug("Twitter LoginDialogListener.onError: " + url);
				showAlert(R.string.err_connetion);
			}
		}

		public void onError(int error, String description) {
			XLog.debug("Twitter LoginDialogListener.onError: " + description);
			showAlert(R.string.err_connetion);
		}

		public void onCancel() {
			XLog.debug("Twitter LoginDialogListener.onCancel()");
			setSendResult(XException.CANCEL, null);
		}
	}
}

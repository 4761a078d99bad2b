/*
 * Shows a full-screen WebView with a login page and checks each URL it starts. The first URL that
 * matches the redirect prefix or contains the success keyword goes to the listener's onComplete,
 * and the dialog closes. The page URL is either passed in directly or fetched from a ShareApi
 * shortly after setup. A spinner covers loading, and the page and close button appear once a page
 * finishes loading. The back key and the close button report a cancel; a load error reports an
 * error and closes the dialog.
 */
package com.lorrazo.share;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorrazo.ui.R;
import com.lorrazo.xlib.util.XLog;

public class AuthDialog extends Dialog {

	public interface DialogListener {

		public void onComplete(String values);

		public void onError(int errorCode, String description);

		public void onCancel();
	}

	/**
	 * Set by the URL constructor, or later from the ShareApi; it stays null in the two ShareApi
	 * constructors until the delayed fetch runs.
	 */
	private String mUrl = null;
	private String mRedirectUri = null;
	private String mSuccessKeyword = null;

	private ProgressDialog mSpinner;
	private ImageView mCrossImage;
	/**
	 * Set once a redirect has been handled; after that the URL callbacks skip checkRedirect, so
	 * onComplete fires at most once.
	 */
	private boolean mIsDismiss = false;

	private FrameLayout mContent;

	private WebView mWebView;
	
	private DialogListener mListener;
	private ShareApi mApi;

	public AuthDialog(Context context, ShareApi api, String redirectUri, DialogListener listener) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);

		mApi = api;
		
		mRedirectUri = redirectUri;
		mListener = listener;
	}

	public AuthDialog(Context context, ShareApi api, String redirectUri, String successKeyword, DialogListener listener) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);

		mApi = api;
		
		mListener = listener;
		mRedirectUri = redirectUri;
		mSuccessKeyword = successKeyword;
	}
	
	public AuthDialog(Context context, String url, String redirectUri, DialogListener listener) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);

		mUrl = url;
		mRedirectUri = redirectUri;
		mListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mSpinner = new ProgressDialog(getContext());
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setMessage("Loading...");

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		mContent = new FrameLayout(getContext());

		createCrossImage();
		// Half the close icon's width becomes the margin: a 40 px icon gives a margin of 20, so
		// the container is padded 10 left, 20 top, 10 right and 1 bottom.
		int crossWidth = mCrossImage.getDrawable().getIntrinsicWidth();
		setUpWebView(crossWidth / 2);

		mContent.addView(mCrossImage, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		addContentView(mContent, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((KeyEvent.KEYCODE_BACK == keyCode)) {
			// Cancel is reported on key down, and the base dialog handling then runs as usual.
			mListener.onCancel();
			return super.onKeyDown(keyCode, event);
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private void createCrossImage() {
		mCrossImage = new ImageView(getContext());
		mCrossImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AuthDialog.this.dismiss();
				mListener.onCancel();
			}
		});
		Drawable crossDrawable = getContext().getResources().getDrawable(R.drawable.btn_close);
		mCrossImage.setImageDrawable(crossDrawable);
		mCrossImage.setVisibility(View.INVISIBLE);
	}

	private void setUpWebView(int margin) {
		LinearLayout webViewContainer = new LinearLayout(getContext());

		mWebView = new WebView(getContext());
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setWebViewClient(new TheWebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		
		if (mUrl != null) mWebView.loadUrl(mUrl);
		
		mWebView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Stays invisible behind the spinner until onPageFinished reveals it.
		mWebView.setVisibility(View.INVISIBLE);
		mWebView.getSettings().setSavePassword(false);

		webViewContainer.setPadding(margin / 2, margin, margin / 2, 1);
		webViewContainer.addView(mWebView);
		mContent.addView(webViewContainer);
		
		// 没有直接给出地址时，延迟向ShareApi获取登录地址
		if (mUrl == null && mApi != null){
			// getLoginUrl runs on the UI thread 100 ms later; a null result closes the dialog
			// without notifying the listener.
			mWebView.postDelayed(new Runnable() {	
				@Override
				public void run() {
					mUrl = mApi.getLoginUrl();
					if (mUrl != null){
						mWebView.loadUrl(mUrl);
					}else{
						dismiss();
					}
				}
			}, 100);
		}		
	}

	@Override
	public void dismiss() {
		// The spinner is closed together with the dialog, so it does not stay on screen
		// afterwards.
		mSpinner.dismiss();
		super.dismiss();
	}

	private boolean checkRedirect(String url) {
		boolean bRedirect = false;

		// An empty redirect URI is skipped here, which also keeps substring from getting an end
		// index of -1.
		if (mRedirectUri != null && mRedirectUri.length()>0
			&&(url.startsWith(mRedirectUri) || url.startsWith(mRedirectUri.substring(0, mRedirectUri.length()-1)))){
			bRedirect = true;			
			mListener.onComplete(url);
		}else if (mSuccessKeyword != null && url.indexOf(mSuccessKeyword)>=0){
			bRedirect = true;
			int nIdx = url.indexOf(mSuccessKeyword);
			mListener.onComplete(url.substring(nIdx));
		}

		return bRedirect;
	}

	private class TheWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true stops the WebView from loading url; after dismissal every later URL
			// is refused this way.
			boolean bRet = true;
			if (!mIsDismiss){
				XLog.debug("AuthDialog.shouldOverrideUrlLoading: "+url);
				if (checkRedirect(url)){
					dismiss();
					mIsDismiss = true;
				}else{
					// A URL that does not match returns false, so the WebView loads it normally.
					bRet = false;
				}
			}
			return bRet;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// The error reaches the listener before the dialog closes.
			mListener.onError(errorCode, description);
			dismiss();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (!mIsDismiss){
				XLog.debug("AuthDialog.onPageStarted: "+url);
				// A URL loaded directly by loadUrl does not go through shouldOverrideUrlLoading,
				// so the same check runs here and the load is stopped when it matches.
				if (checkRedirect(url)){
					view.stopLoading();
					dismiss();
					mIsDismiss = true;
				}else{
					super.onPageStarted(view, url, favicon);
					mSpinner.show();
				}
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (!mIsDismiss){
				mSpinner.dismiss();
	
				mContent.setBackgroundColor(Color.TRANSPARENT);
				// Each finished page shows the WebView and the close button, so they stay hidden
				// until the first page has loaded.
				mWebView.setVisibility(View.VISIBLE);
				mCrossImage.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Any certificate error cancels that load instead of letting it continue.
			handler.cancel();
		}
	}

}

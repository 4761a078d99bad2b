/*
 * Runs the app's entry screen. It prepares logging, the shared service and an optional background
 * image, then shows one of three screens: a company-account login, a user login, or a splash with
 * an optional HTML animation or video while the service loads data. Loading reports back through
 * the XPSDataListener callbacks. dataDidFinish moves on to MainActivity, and dataDidFail opens a
 * dialog keyed by the error code whose buttons retry, switch to offline mode, open an upgrade link
 * or quit. mAnimation and mWaitToMain coordinate the data load and the animation so that toMain
 * runs once both have ended.
 */
package com.lorrazo.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.VideoView;

import com.lorrazo.info.XPSChannel;
import com.lorrazo.lib.XPSConfig;
import com.lorrazo.lib.XPSDataListener;
import com.lorrazo.lib.XPSService;
import com.lorrazo.xlib.ui.Res;
import com.lorrazo.xlib.ui.XBitmapPool;
import com.lorrazo.xlib.util.CrashHandler;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xlib.util.XLog;

import dalvik.system.VMRuntime;

import java.io.File;
import java.io.IOException;

public class Launch extends Activity implements XPSDataListener,
		MediaPlayer.OnCompletionListener,MediaPlayer.OnErrorListener{
	private XPSService service = null;
	private XException mError = null;
	/**
	 * Set when data finished while an animation was still playing; onAnimationEnd then performs
	 * the deferred toMain.
	 */
	private boolean mWaitToMain = false;
	/**
	 * True while an HTML animation or launch video is showing. It keeps the loading view hidden
	 * and defers toMain.
	 */
	private boolean mAnimation = false;
	/**
	 * Last value given to setUpdateIndicator, kept so that onAnimationEnd can show the loading
	 * view once the animation clears.
	 */
	private boolean mUpdating = false;
	private VideoView mVideoView = null;
	
	/**
	 * Optional splash background read from launch.img in the app's files directory; it is recycled
	 * in onDestroy.
	 */
	Bitmap mBgImage = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		long oldHeapSize = VMRuntime.getRuntime().getMinimumHeapSize();
		// Raises the Dalvik minimum heap to 6 MB (6*1024*1024 bytes), and only when the current
		// value is lower.
		if (oldHeapSize < 6*1024*1024){
			VMRuntime.getRuntime().setMinimumHeapSize(6*1024*1024);
		}		
		// Window features must be requested before setContentView, which every branch below calls.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		XLog.setTag(getResources().getString(R.string.app_code));
		XLog.getInstance().openFile(this);
		
		service = XPSService.getInstance();
		service.init(this);
		
		String strBg = getFilesDir().getPath()+File.separator+"launch.img";
		mBgImage = XBitmapPool.getInstance().getBitmap(strBg);
		CrashHandler.getInstance().init(getApplicationContext());
		
		// Three screens are possible. The account form appears when the config asks for it, a user
		// login appears when the package has a layout named login_user, and otherwise the splash
		// appears and starts loading data at once.
		if (service.getConfig().needShowLogin()){
			setContentView(R.layout.login);
			EditText edit = (EditText)findViewById(R.id.account_content);
			edit.setText(service.getConfig().getGroup());
			Button loginBtn = (Button)findViewById(R.id.login_but1);
			loginBtn.setOnClickListener(onClicListener);
			loginBtn = (Button)findViewById(R.id.login_but2);
			loginBtn.setOnClickListener(onClicListener);
		}
		else {
			// The layout is looked up by name, so the user-login screen exists only in packages
			// that ship it; 0 means it is absent.
			if (0!=getResources().getIdentifier("login_user","layout",getPackageName())){
				XPSConfig config = service.getConfig();
				// Reloads the config for this group before prefilling the saved user name, the
				// password and the save-password box.
				config.loadConfig(getResources().getString(Res.string.app_code),config.getGroup());
				setContentView(getResources().getIdentifier("login_user","layout",getPackageName()));
				EditText edit = (EditText)findViewById(R.id.edit_user);
				// Each of these views is optional in that layout, so any that are missing are
				// skipped.
				if (null != edit)
					edit.setText(config.getUserName());
				edit = (EditText)findViewById(R.id.edit_pass);
				if (null != edit)
					edit.setText(config.getUserPass());
				CheckBox autoLogin = (CheckBox)findViewById(R.id.login_automatic);
				if (null != autoLogin)
					autoLogin.setChecked(config.isSavePass());
				Button loginBtn = (Button)findViewById(R.id.btn_logon);
				if (null != loginBtn)
					loginBtn.setOnClickListener(onClicListener);				
			}else{
				setContentView(R.layout.mlaunch);
				if (mBgImage != null)
					findViewById(R.id.lyWin).setBackgroundDrawable(new BitmapDrawable(mBgImage));
				// Both animation helpers set mAnimation before service.open below, so a fast data
				// load waits for them.
				showHtmlAnimation();
				showVideo();
				setUpdateIndicator(true);
				// Mode 1 is the normal open; loginGroup passes 2 from the connection-error
				// dialog's offline button.
				service.open(1,this);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// Only a bitmap that is still live is recycled, and the field is then cleared so it is not
		// touched again.
		if (mBgImage != null && !mBgImage.isRecycled()){
			mBgImage.recycle();
			mBgImage = null;
		}
		super.onDestroy();
	}

	@Override
	public void dataDidFail(XException error) {
		mError = error;
		// The error code doubles as the dialog id and is matched in onCreateDialog; mError keeps
		// the message for that dialog.
		showDialog(error.Code);
		setUpdateIndicator(false);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
        AlertDialog.Builder builder = null;
        DialogInterface.OnClickListener exit = new DialogInterface.OnClickListener() {  
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {  
            	Launch.this.finish();   
            	}  
        };
		// Android builds each id's dialog once and reuses it on later showDialog calls, so a
		// message read from mError reflects the first failure with that code.
		switch(id){
		// Id -2 is the upgrade offer raised by toMain. Cancelling continues to MainActivity
		// without checking again, and accepting opens the upgrade URL and closes this screen.
		case -2:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.upgrade_prompt);
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog,
						int which) {	
					toMain(false);
				}				
				
			});
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					Uri uri = Uri.parse(XPSService.getInstance().getConfig().getUpgradeUrl());
	        		Intent it = new Intent(Intent.ACTION_VIEW,uri);
	        		startActivity(it);
	        		Launch.this.finish();			
				}				
				
			});
			break;
		// An outdated version can only be upgraded or quit; there is no way to continue.
		case XException.OLD_VERSION:
            builder = new AlertDialog.Builder(this);  
            builder.setMessage(R.string.new_version_msg);  
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {  
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                	Uri uri = Uri.parse(XPSService.getInstance().getConfig().getUpgradeUrl());
            		Intent it = new Intent(Intent.ACTION_VIEW,uri);
            		startActivity(it);
            		Launch.this.finish();
                }  
            });  
            builder.setNegativeButton(R.string.cancel, exit);  
			break;	
		case XException.SERVER:
            builder = new AlertDialog.Builder(this);  
            builder.setMessage(mError.getMessage());  
            builder.setPositiveButton("重试", new DialogInterface.OnClickListener() {  
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                	// Retry resubmits through loginGroup(1), which rereads the account field when
                	// the login form is showing.
                	loginGroup(1);
                }  
            });  
            builder.setNegativeButton("退出", exit); 
            break;
		case XException.GROUP_INVAILD:
            builder = new AlertDialog.Builder(this);  
            builder.setMessage("企业帐号错误，请重新确认后再输入！");  
            // A null listener only dismisses the dialog, leaving the account form up for another
            // try.
            builder.setPositiveButton("重新输入", null);  
            builder.setNegativeButton("退出", exit); 
            break;
		case XException.CONNECTION:
            builder = new AlertDialog.Builder(this);  
            builder.setMessage("无法连接网络，请检查网络连接");  
            builder.setPositiveButton("离线阅读", new DialogInterface.OnClickListener() {  
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                	// Offline reading reopens the service in mode 2.
                	loginGroup(2);
                }  
            });  
            builder.setNegativeButton("退出", exit);
            break;
		default:
            builder = new AlertDialog.Builder(this);
            String strMsg = null;
            if (null != mError)
            	strMsg = mError.getMessage();
            // Falls back to a fixed network-error text when there is no error or its message is
            // empty.
            if ((null == strMsg)||(strMsg.length()<1))
            	strMsg = "数据载入出错，请检查网络连接";
            builder.setMessage(strMsg);  
            builder.setPositiveButton("重试", new DialogInterface.OnClickListener() {  
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {                     
                    	loginGroup(1);
                }  
            });  
            builder.setNegativeButton("退出", exit); 
            break;
		}
        if (null != builder){
            builder.setTitle(getResources().getString(R.string.alert_title));
            dialog = builder.create();
        }
		return dialog;
	}

	@Override
	public void dataDidFinish(int flag) {
		// Only flag 0 continues. If an animation is still playing, the move is deferred to
		// onAnimationEnd through mWaitToMain.
		if (flag == 0) {
			if (!mAnimation)
				toMain(true);
			else
				mWaitToMain = true;
		}
	}

	private void toMain(boolean checkUpgrade){
		mWaitToMain = false;
		// When an upgrade is available the -2 dialog shows first, and its cancel button calls back
		// here with checkUpgrade false so the offer does not repeat.
		if (checkUpgrade&&XPSService.getInstance().getConfig().hasUpgrade())
			showDialog(-2);
		else{
			// Empties the shared bitmap pool before the main screen starts. CLEAR_TOP clears any
			// activities above an existing MainActivity, and finish removes this screen.
			XBitmapPool.getInstance().clear(true);
    		Intent indexInt = new Intent();
    		indexInt.setClass(Launch.this,MainActivity.class);
    		indexInt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		startActivity(indexInt);  
    		finish();
		}
	}
	
	public void setUpdateIndicator(boolean update) {
		mUpdating = update;
		// Starting an update slides the login panel away and shows the loading view unless an
		// animation is playing; ending the update restores the login panel. Views missing from the
		// current layout are skipped.
		if (update) {
			View view = findViewById(R.id.layout_login);
			if (null != view) {
				view.startAnimation(AnimationUtils.loadAnimation(this,
						R.anim.push_down_out));
				view.setVisibility(View.GONE);
			}
			view = findViewById(R.id.layout_loading);
			if (null != view)
				view.setVisibility((!mAnimation?View.VISIBLE:View.GONE));
		} else {
			View view = findViewById(R.id.layout_loading);
			if (null != view)
				view.setVisibility(View.GONE);
			view = findViewById(R.id.layout_login);
			if (null != view)
				view.setVisibility(View.VISIBLE);
		}
	}
	
	private void loginGroup(int flag){
		// Flag 2 opens offline without touching the form. Otherwise the account field, if this
		// layout has one, must be non-empty, and it is saved with the auto-login choice before
		// opening in mode 1.
		if (2==flag){
			setUpdateIndicator(true);
			service.open(2,this);
		}
		else{
			EditText edit = (EditText)findViewById(R.id.account_content);
			if (null != edit){
				String strGroup = edit.getText().toString();
				if (strGroup.length()<1){
					Toast.makeText(this,R.string.login_show, Toast.LENGTH_SHORT).show();
				}
				else{
					XPSConfig config = XPSService.getInstance().getConfig();
					CheckBox checkbox = (CheckBox) findViewById(R.id.login_automatic);			
					config.setGroup(strGroup);
					config.setAutoLogin(checkbox.isChecked());
					setUpdateIndicator(true);
					service.open(1,this);
				}				
			}
			else{
				// A layout without the account field simply retries the open.
				setUpdateIndicator(true);
				service.open(1,this);
			}
		}
	}
	
	/**
	 * Validates the user name, then stores the name and password in the config. The name is always
	 * marked as saved and the password only when the box is ticked, then the service opens in mode
	 * 1. An empty name refocuses the field and stops.
	 */
	private void loginUser(){
		EditText edit = (EditText)findViewById(R.id.edit_user);
		if (null != edit){
			String strUser = edit.getText().toString();
			if ((null == strUser) || (strUser.length() < 1)){
				edit.requestFocus();
				Toast.makeText(this,R.string.alert_input_user, Toast.LENGTH_SHORT).show();
				return;
			}
			edit = (EditText)findViewById(R.id.edit_pass);
			XPSConfig config = XPSService.getInstance().getConfig();
			CheckBox checkbox = (CheckBox) findViewById(R.id.login_automatic);			
			config.setUserName(strUser);
			config.setSaveUser(true);
			config.setUserPass(edit.getText().toString());
			config.setSavePass(checkbox.isChecked());
			setUpdateIndicator(true);
			service.open(1,this);
		}
	}
	
	/**
	 * 显示动画效果
	 */
	private void showHtmlAnimation(){
		WebView wv = (WebView)findViewById(R.id.web_page);
		if (null != wv){
			try {
				// The animation runs only when the LaunchHtml asset folder has entries. An empty
				// folder hides the web view, and a listing failure returns with mAnimation still
				// false.
				String[] strs = getAssets().list("LaunchHtml");
				if ((null == strs)||(strs.length<1)){
					wv.setVisibility(View.GONE);
					return;
				}
			} catch (IOException e) {
				XLog.error("showHtmlAnimation error:", e);
				return;
			}
			// Set before loading so that data finishing during the animation waits for it.
			mAnimation = true;
			wv.setWebViewClient(new MyWebViewClient(this));
			wv.getSettings().setJavaScriptEnabled(true);
			wv.loadUrl("file:///android_asset/LaunchHtml/index.htm");
		}
	}
	
	/**
	 * Shared end point for the page's end signal and the video's completion or error. If data
	 * already finished, it moves on. If loading is still running, it reapplies the indicator so
	 * the loading view, hidden during the animation, now appears.
	 */
	private void onAnimationEnd(){
		mAnimation = false;
		if (mWaitToMain)
			toMain(true);
		else{
			if (mUpdating){
				setUpdateIndicator(mUpdating);
			}
		}
	}
	
	class MyWebViewClient extends WebViewClient {  
		Launch mActivity;
		public MyWebViewClient(Launch activity){
			mActivity = activity;
		}
        @Override  
        public void onPageFinished(WebView view, String url) {
        	// The web view becomes visible only after the page has loaded.
        	view.setVisibility(View.VISIBLE);
            super.onPageFinished(view, url);
        }  

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {                
            boolean ret;
            
            // 页面通过此地址通知动画结束
            if ("animationend:end".equalsIgnoreCase(url)){
            	mActivity.onAnimationEnd();
            	// Returning true stops the WebView from trying to load this pseudo URL.
            	ret = true;
                }
            else
            	ret = super.shouldOverrideUrlLoading(view, url);
            
            return ret;
        }
    } 
	//确认
	private View.OnClickListener onClicListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
	        // login_but1 opens the apply URL in WebViewActivity as a style 5 channel without a
	        // toolbar and closes this screen. login_but2 submits the account form, and btn_logon
	        // submits the user form.
	        if(R.id.login_but1 == v.getId()){
	        	
	        	XPSChannel channel = new XPSChannel();
				channel.style = 5;
				channel.link = XPSService.getInstance().getConfig().getApplyUrl();
	        	
				Intent intent = new Intent(Launch.this, WebViewActivity.class);
				intent.putExtra("x_data", channel);
				intent.putExtra("toolbar",false);
				Launch.this.startActivity(intent);
				Launch.this.finish();
	        	
	        }else if(R.id.login_but2 == v.getId()){
	        	loginGroup(1);
	        }else if(R.id.btn_logon == v.getId()){
	        	loginUser();
	        }
		}
	};
	
	private void showVideo(){
		VideoView vv = (VideoView)findViewById(R.id.VideoView01);
		if (null != vv){
			String packageName = getPackageName();
			// The launch video is an optional raw resource found by name; 0 means none is packaged
			// and nothing happens.
			int nId = getResources().getIdentifier("launch_video","raw",packageName);
			if (0 != nId){
		        // An android.resource URI built from the package name and resource id lets
		        // VideoView play the raw resource directly.
		        String strUrl = "android.resource://"+packageName+"/"+nId;
		        mAnimation = true;
		        mVideoView = vv;
				vv.setVisibility(View.VISIBLE);
				vv.setOnCompletionListener(this);
				vv.setOnErrorListener(this);
				vv.setVideoURI(Uri.parse(strUrl));
				vv.start();
			}
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// The video's end counts as the animation's end.
		onAnimationEnd();		
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (null != mVideoView)
			mVideoView.setVisibility(View.GONE);
		XLog.error("Launch MediaPlayer error: what="+what+",extra="+extra);
		onAnimationEnd();
		// Hides the failed video and ends the animation so startup continues. Returning true marks
		// the error as handled, so VideoView shows no error dialog of its own.
		return true;
	}
}

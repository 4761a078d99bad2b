/*
 * Screen where the user edits a share's title and text and sends it through the ShareApi chosen by
 * an id in the launching Intent. Pressing send starts an asynchronous send when the api is
 * authorised, and otherwise starts its login flow. The api reports back only through mHandler
 * messages, which show toasts or alerts or act on the send result. Once the screen is finishing or
 * destroyed, those messages are ignored.
 */
package com.lorrazo.share;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lorrazo.baseui.BaseActivity;
import com.lorrazo.ui.R;
import com.lorrazo.xlib.util.XException;

import java.util.HashMap;

/*
 * 各个微博发送的页面
 */
public class ShareActivity extends BaseActivity {
	
	private ShareApi mApi = null;
	
	/**
	 * Set on finish or destroy so that messages arriving late from the api do not touch a closing
	 * screen.
	 */
	private boolean mClosed = false;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// When mImpl is null, nothing is set up and mApi stays null.
		if (mImpl == null) return;
		
		setContentView(R.layout.share);

		// The same int extra serves as the title resource for setTitle and as the key for
		// ShareUtil.getShareApi; it defaults to 0.
		int nId = getIntent().getIntExtra(Intent.EXTRA_UID, 0);
		setTitle(nId);
		showNavbar();
		getTitleBar().setTitle(getTitle().toString());
		
		mApi = ShareUtil.getShareApi(nId);
		mApi.setTitle(getIntent().getStringExtra(Intent.EXTRA_TITLE)); //分享标题
		mApi.setText(getIntent().getStringExtra(Intent.EXTRA_TEXT));  //分享内容
		mApi.setLink(getIntent().getStringExtra(Intent.EXTRA_TEMPLATE)); //链接地址
		mApi.setSendProps((HashMap<String, String>) getIntent().getSerializableExtra(Intent.EXTRA_STREAM)); //特例一些参数
		// The handler has to be in place before any send or toast, because every ShareApi
		// notification is posted to it.
		mApi.setListenerHandler(mHandler);
		mApi.setContext(this);
		
		View btn = findViewById(R.id.btnSend);
		btn.setOnClickListener(mSendClickListener);
		
		// 设置输入文字
		EditText et = (EditText)findViewById(R.id.etContent);
		et.setText(mApi.getText());
		
		EditText etTitle = (EditText)findViewById(R.id.etTitle);
		// The title field appears only when a title extra was passed; its visibility later decides
		// whether send copies the title back to the api.
		if (mApi.getTitle() != null){
			etTitle.setVisibility(View.VISIBLE);
			etTitle.setText(mApi.getTitle());
		}else{
			etTitle.setVisibility(View.GONE);
		}
	}
	
	View.OnClickListener mSendClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// 发送用户编辑后的文字
			mApi.setText(((EditText)findViewById(R.id.etContent)).getText().toString());
			EditText etTitle = (EditText)findViewById(R.id.etTitle);
			if (etTitle.getVisibility() == View.VISIBLE)
				mApi.setTitle(etTitle.getText().toString());
			if (mApi.isAuth()){
				setUpdateIndicator(true);
				// The button stays disabled until a failure or unauthorised result enables it
				// again; success, cancel and repeat results close the screen instead.
				v.setEnabled(false);
				
				mApi.asyncSend();
			}else{
				// Without authorisation, the api's login flow starts instead of a send.
				mApi.login(ShareActivity.this);
			}
		}
	};
	
	protected void onDestroy(){
		super.onDestroy();
		mClosed = true;
	}
	
	Handler mHandler= new Handler(){
		@SuppressWarnings("deprecation")
		public void handleMessage(Message msg){
			if (!mClosed){
				if (ShareApi.MESSAGE_WHAT_TOAST == msg.what){
					// A null obj means arg1 holds a string resource id; otherwise obj holds the
					// text itself.
					if (msg.obj == null)
						Toast.makeText(ShareActivity.this, msg.arg1, Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(ShareActivity.this, (CharSequence)msg.obj, Toast.LENGTH_SHORT).show();
				}else if (ShareApi.MESSAGE_WHAT_ALERT == msg.what){
					AlertDialog.Builder b = new AlertDialog.Builder(ShareActivity.this);
					
					if (msg.obj == null)
						b.setMessage(msg.arg1);
					else
						b.setMessage((CharSequence)msg.obj);
					
					b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							finish();
						}
					})
					.show();
				}else if (ShareApi.MESSAGE_WHAT_SEND_RESULT == msg.what){
					// arg1 is the code given to setSendResult: 0 means success, and XException
					// codes select the other branches.
					if (XException.CANCEL == msg.arg1){
						finish();
					}else if (XException.UNAUTHORIZED == msg.arg1){
						setUpdateIndicator(false);
						findViewById(R.id.btnSend).setEnabled(true);
						mApi.login(ShareActivity.this);
					}else if (0 == msg.arg1){
						Toast.makeText(ShareActivity.this, R.string.text_send_succeed, Toast.LENGTH_LONG).show();
						finish();
					}else if (XException.DATA_REPEAT == msg.arg1){
						Toast.makeText(ShareActivity.this, R.string.err_weibo_repeat, Toast.LENGTH_LONG).show();
						finish();
					}else{
						setUpdateIndicator(false);						
						findViewById(R.id.btnSend).setEnabled(true);
						String str = (String)msg.obj;
						// A server message of five characters or fewer, or no message, falls back
						// to the generic failure text; for example, "err" shows text_send_failed.
						if (str != null && str.length() > 5)
							Toast.makeText(ShareActivity.this, str, Toast.LENGTH_LONG).show();
						else
							Toast.makeText(ShareActivity.this, R.string.text_send_failed, Toast.LENGTH_LONG).show();
					}
				}else if (ShareApi.MESSAGE_WHAT_SEND_START == msg.what){
					setUpdateIndicator(true);
				}
				super.handleMessage(msg);
			}
		}
	};
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every activity result is forwarded to the api's authCallback, whatever its request code.
		mApi.authCallback(requestCode, resultCode, data);
	}
	
	public void finish(){
		// Marked closed before finishing, so messages arriving in the meantime are ignored.
		mClosed = true;
		super.finish();
	}
}

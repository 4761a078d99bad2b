/*
 * Base for share services: holds the content to post and turns progress and results into Handler
 * messages for the screen. Subclasses supply login, authorisation and a blocking send. asyncSend
 * posts a start message and then runs send on an AsyncTask background thread. setListenerHandler
 * must be called before any show or send call, because each of them posts straight to the handler.
 */
package com.lorrazo.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

/*
 * 各个微博实现的基类
 */
public abstract class ShareApi {
	private Handler mHandler = null;
	
	/**
	 * Message what codes; ShareActivity decides what to do based on these values.
	 */
	public static final int MESSAGE_WHAT_TOAST = 1;
	public static final int MESSAGE_WHAT_ALERT = 2;
	public static final int MESSAGE_WHAT_SEND_RESULT = 3;
	public static final int MESSAGE_WHAT_SEND_START = 4;
	
	private String mText = null;
	private String mTitle = null;
	private String mLink = null;
	
	/*
	 * 特例增加的参数，由上级传递进来
	 */
	private HashMap<String, String> mSendProps = null;
	private Context mContext = null;
	

	public Context getContext() {
		return mContext;
	}

	public void setContext(Context context) {
		this.mContext = context;
	}

	/*
	 * 要发送的内容
	 */
	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}
	
	public String getText() {
		return mText;
	}

	public void setText(String pText) {
		this.mText = pText;
	}

	public String getLink() {
		return mLink;
	}

	public void setLink(String link) {
		this.mLink = link;
	}
	
	public HashMap<String, String> getSendProps() {
		return mSendProps;
	}

	public void setSendProps(HashMap<String, String> sendProps) {
		this.mSendProps = sendProps;
	}

	public void setListenerHandler(Handler handler) {
		mHandler = handler;
	}
	
	public void showToast(int res){
		// The int goes in arg1 and obj stays null, which tells the receiver to read arg1 as a
		// resource id.
		Message	msg = new Message();
		msg.what = MESSAGE_WHAT_TOAST;
		msg.arg1 = res;
		mHandler.sendMessage(msg);
	}
	
	public void showToast(CharSequence text){
		Message	msg = new Message();
		msg.what = MESSAGE_WHAT_TOAST;
		msg.obj = text;
		mHandler.sendMessage(msg);
	}
	
	public void showAlert(int res){
		Message	msg = new Message();
		msg.what = MESSAGE_WHAT_ALERT;
		msg.arg1 = res;
		mHandler.sendMessage(msg);
	}
	
	public void showAlert(CharSequence text){
		Message	msg = new Message();
		msg.what = MESSAGE_WHAT_ALERT;
		msg.obj = text;
		mHandler.sendMessage(msg);
	}
	
	/**
	 * ret travels in arg1, where 0 means success to ShareActivity; message travels in obj for
	 * display.
	 */
	public void setSendResult(int ret, String message){
		Message	msg = new Message();
		msg.what = MESSAGE_WHAT_SEND_RESULT;
		msg.arg1 = ret;
		msg.obj = message;
		mHandler.sendMessage(msg);
	}
	
	public void setSendResult(int ret){
		Message	msg = new Message();
		msg.what = MESSAGE_WHAT_SEND_RESULT;
		msg.arg1 = ret;
		mHandler.sendMessage(msg);
	}
	
	/**
	 * AuthDialog calls this when it is given no URL; a null result makes that dialog close.
	 */
	public abstract String getLoginUrl();
	
	public abstract boolean isAuth();
	
	public abstract void login(Activity pActivity);
	
	public abstract void logout();
	
	public abstract void authCallback(int requestCode, int resultCode, Intent data);
	
	/**
	 * The start message is posted before the task runs. send then runs on a background thread, and
	 * the posting methods here are how it can reach the UI.
	 */
	public void asyncSend(){
		mHandler.sendEmptyMessage(MESSAGE_WHAT_SEND_START);
		SendTask task = new SendTask();
		task.execute(this);
	}

	public abstract void send();
	
	class SendTask extends AsyncTask<ShareApi, Integer, Integer>{

		@Override
		protected Integer doInBackground(ShareApi... params) {
			ShareApi api= params[0];
			api.send();
			// The task's result is unused; the outcome reaches the UI only through handler
			// messages.
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	};
}

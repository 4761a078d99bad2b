/*
 * Routes startup to the home screen chosen by the config's home style. Style 0 or 2 opens the tab
 * layout. Style 1 opens the grid layout with a synthetic home channel whose children are the
 * service's top channels. Any other value starts nothing and leaves this activity open. The choice
 * runs on a worker thread that prepares a Looper first; Looper.loop() then keeps that thread
 * alive, and exceptions are only printed.
 */
package com.lorrazo.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.Window;

import com.lorrazo.info.XPSChannel;
import com.lorrazo.lib.XPSService;

public class MainActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
	    new Thread(){  
			public void run() { 
				try{
					Looper.prepare();
					selector(XPSService.getInstance().getConfig().getHomeStyle()); 
					Looper.loop();
				}catch(Exception ex){
					ex.printStackTrace();
				}
			} 
		}.start(); 
	    
	}
	 
	void selector(int templateid){ 
 		Intent homeIntent = new Intent();
 		switch(templateid){
 			case 0:
 			homeIntent.setClass(this, MTabLayoutActivity.class);
 			startActivity(homeIntent);
 			finish();
 			break;
 			case 1: // grid 首页
 				homeIntent.setClass(this, MGridLayoutActivity.class); 
 				// The grid screen receives this channel as x_data. Its children are the top
 				// channels exactly as the service returns them, with none of the setting-style
 				// filtering the tab layout applies.
 				XPSChannel homeChannel = new XPSChannel(1); 
 				homeChannel.title = "@home";
 				homeChannel.style = 11; 
 				homeChannel.open(2, null);
 				homeChannel.setChilds(XPSService.getInstance().getTopChannels());
 				homeIntent.putExtra("x_data", homeChannel);
 				startActivity(homeIntent);
 				finish();
 			break; 
 			case 2:
 			homeIntent.setClass(this, MTabLayoutActivity.class);
 			startActivity(homeIntent);
 			finish();
 			break;
 			default:
 			break;
 		}
	}

}

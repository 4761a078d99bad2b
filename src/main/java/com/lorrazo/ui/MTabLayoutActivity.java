/*
 * Builds the main bottom tab bar from the service's top channels and styles it from the "foot" UI
 * style. onCreate sends the user to Launch if the service is not open. Otherwise it may drop
 * setting-style channels, turns the channels into at most five tabs, and puts any overflow into a
 * synthetic "更多" list tab. applyUIStyle paints the first state and stores mStyle and the two font
 * colours, which the tab-change listener reuses to repaint every tab. Back first walks the current
 * tab's TabNavPath, then asks to quit; confirming sets mIsExit so onDestroy closes the service.
 */
package com.lorrazo.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.lorrazo.baseui.BaseActivity;
import com.lorrazo.baseui.TabNavPath;
import com.lorrazo.info.XPSChannel;
import com.lorrazo.info.XPSData;
import com.lorrazo.lib.XPSService;
import com.lorrazo.util.XPSBitmapPool;
import com.lorrazo.xlib.ui.XBitmapPool;
import com.lorrazo.xlib.ui.XUiStyle;

import java.util.ArrayList;
import java.util.List;

public class MTabLayoutActivity extends TabActivity {

	/**
	 * Set by applyUIStyle from the "foot" style; when null, every tab falls back to the
	 * tabbg0/tabbg1 drawables.
	 */
	XUiStyle mStyle = null;
	int mTabFontColor;
	/**
	 * The fontcolor with its HSV value scaled by 0.6, used for the titles of unselected tabs.
	 */
	int mTabFontColorDarker;
	/**
	 * Becomes true only in the quit dialog's OK handler, so only that exit path makes onDestroy
	 * close the shared service.
	 */
	boolean mIsExit = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {                                                                                       
		// Android requires window features to be requested before any content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);        
		super.onCreate(savedInstanceState);
		// Without an open service there are no channels to show, so this redirects to Launch and
		// returns before any service data is read.
		if(!XPSService.getInstance().isOpened()){
			super.startActivity(new Intent(this,Launch.class));
			mIsExit = false; 
			finish();
			return;
		}
		
        setContentView(R.layout.main);   
        final TabHost tabHost = getTabHost();
        final TabWidget tabWidget = tabHost.getTabWidget(); 
        final int nMax = 5;
        List<XPSChannel> topdatas = XPSService.getInstance().getTopChannels();
        // A null channel list counts as zero, which leaves only the optional "more" tab logic, and
        // that is skipped too.
        int count = topdatas != null ? topdatas.size() : 0;
        
        ArrayList<XPSData> moreDatas = null; 
        
        XUiStyle mainStyle = XPSService.getInstance().getConfig().getUiStyle("main");
        if(count > 0){
        	if(mainStyle != null){
	            // Channels whose style equals STYLE_SETTING are removed only when the main style's
	            // settingstyle is "1" or "3". count is then refreshed so that the overflow split
	            // works on the filtered list.
	            if("1".equals(mainStyle.get("settingstyle")) 
	            	|| "3".equals(mainStyle.get("settingstyle"))){// 过滤掉 style 为 -1 的栏目
	            	ArrayList<XPSChannel> cons = new ArrayList<XPSChannel>(count);
	            	for(XPSChannel con : topdatas){
	            		if(XPSChannel.STYLE_SETTING != con.style){
	            			cons.add(con);
	            		}
	            	}
	            	topdatas = cons;
	            	count = topdatas.size();
	            } 
        	}
        }
         
        // Example: with 7 channels and nMax 5, indices 4 to 6 (three channels, matching the
        // capacity 7-5+1) go to moreDatas and count becomes 4. That gives four channel tabs plus
        // "更多", five in all. With exactly 5 channels there is no overflow and all five get tabs.
        if(count > nMax){
        	moreDatas = new ArrayList<XPSData>(count - nMax+1);
        	for(int i=nMax-1;i<count;i++){
            	moreDatas.add(topdatas.get(i));
            }
        	count = nMax - 1;
        }
        
        for(int i=0;i<count;i++){            
            XPSChannel channel = topdatas.get(i); 
            
            // Tags run tab0 to tab4. The "more" tab also uses "tab4", but it only exists when
            // count was cut to 4, so the tags never clash.
            TabHost.TabSpec spec = tabHost.newTabSpec("tab"+i);             
            Intent intent = new XPSDataIntent(this,channel); 
            // onKeyDown reads this path back from the current tab activity's intent to step back
            // inside the tab before offering to quit.
            intent.putExtra("x_navpath", new TabNavPath(spec,this));
            
            // XPSDataIntent picks the target activity; only when that is WebViewActivity is the
            // toolbar extra set to false.
            if(intent.getComponent().getClassName().equals(WebViewActivity.class.getName())){
            	intent.putExtra("toolbar", false);
            }
            
            spec.setIndicator(createTabIndicator(channel));
            spec.setContent(intent); 
            tabHost.addTab(spec);
        }  
        
        if(moreDatas != null){  
        	TabHost.TabSpec spec = tabHost.newTabSpec("tab4");
        	Intent listActivity = new Intent().setClass(this, ListViewActivity.class);
        	
    		// A synthetic channel with data id -1 that carries the overflow channels as children
    		// for ListViewActivity.
    		XPSChannel con = new XPSChannel(); 
    		con.setDataId(-1);
    		con.style = 2; 
    		con.extStyle = -1;
    		con.title = "更多";  
    		con.setChilds(moreDatas);
    		
        	listActivity.putExtra("x_data", con); 
        	listActivity.putExtra("x_navpath", new TabNavPath(spec,this));
        	
        	spec.setIndicator(createTabIndicator("更多", R.drawable.more_item));
        	spec.setContent(listActivity); 
            tabHost.addTab(spec);
        }
         
        // Must run after every tab is added, because it walks the widget's children. It also sets
        // mStyle and the font colours that the listener below depends on.
        applyUIStyle(tabWidget,tabHost.getCurrentTab());
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) { 
		    	
		        // When the content frame holds more than one child, only the child at index 0 is
		        // removed.
		        if( tabHost.getTabContentView().getChildCount() > 1){ 
		        	tabHost.getTabContentView().removeViewAt(0);
		        } 
		        
		        // Repaints every tab with the same rules as applyUIStyle, so both places must
		        // change together. The selected tab gets highlightcolor, highlightimg or tabbg1
		        // and the full font colour. Other tabs become transparent, get tabbg0 unless a
		        // highlightimg is configured, and use the darker colour.
		        for(int i = 0 ; i < tabWidget.getChildCount() ; i++){
		        	View tab = tabWidget.getChildTabViewAt(i);
		        	TextView tv = (TextView)tab.findViewById(android.R.id.title);
		        	if(tabHost.getCurrentTab() == i){
		        		if(mStyle != null){
			        		if(mStyle.hasAttribute("highlightcolor")){
			        			tab.setBackgroundColor(mStyle.getColor("highlightcolor"));
			        		}
				        	if(mStyle.hasAttribute("highlightimg")){
				        		Bitmap bm = XBitmapPool.getInstance().getBitmap(mStyle.get("highlightimg"));
				        		if(bm != null){
				        			tab.setBackgroundDrawable(new BitmapDrawable(bm));
				        		}
				        	}else{
				        		tab.setBackgroundResource(R.drawable.tabbg1);
				        	}
		        		}else{
		        			tab.setBackgroundResource(R.drawable.tabbg1);
		        		} 
		        		tv.setTextColor(mTabFontColor);
		        	}else{
		        		tab.setBackgroundColor(getResources().getColor(android.R.color.transparent ));
		        		if(mStyle == null || !mStyle.hasAttribute("highlightimg")){
		        			tab.setBackgroundResource(R.drawable.tabbg0);
		        		} 
		        		tv.setTextColor(mTabFontColorDarker);
		        	}
		        	ImageView iv = (ImageView)tab.findViewById(android.R.id.icon);
		        	if(iv != null && iv.getDrawable() != null){
		        		Drawable d = iv.getDrawable();
		        		if(d != null){
		        			if(tabHost.getCurrentTab() == i){
		        				d.clearColorFilter();
		        			}else{
		    	        		// DST_OUT keeps the icon at (1 - 168/255), about 34% of its alpha,
		    	        		// so only the filter's alpha matters, not its RGB.
		    	        		// clearColorFilter above restores the selected icon.
		    	        		d.setColorFilter(Color.argb(168, 255, 75, 75), PorterDuff.Mode.DST_OUT);
		        			}
		        			 
		        		}
		        	}
		        }
		        
			}
		});
	}
	
	/**
	 * Applies the "foot" style to the widget and each tab for the given selected index, and caches
	 * the style and colours in fields for later repaints.
	 */
	private void applyUIStyle(TabWidget tabWidget,int currentTab){
		mStyle = XPSService.getInstance().getConfig().getUiStyle("foot"); 
		    	if(mStyle != null){
		    		if(mStyle.hasAttribute("bgcolor")){
		    			tabWidget.setBackgroundColor(mStyle.getColor("bgcolor"));
		    		}else{
		    			tabWidget.setBackgroundColor(getResources().getColor(android.R.color.black));
		    		}
		    		
		    		// setBackgroundResource replaces any colour set just above. bgcolor therefore
		    		// stays visible only when a background image is named but its bitmap is not
		    		// found.
		    		if(mStyle.hasAttribute("background")){
		        		Bitmap bm = XBitmapPool.getInstance().getBitmap(mStyle.get("background"));
		        		if(bm != null){
		        			tabWidget.setBackgroundDrawable(new BitmapDrawable(bm));
		        		}
		        	}else{
		        		tabWidget.setBackgroundResource(R.drawable.tabbg0);
		        	}
		    	}else{
		    		tabWidget.setBackgroundResource(R.drawable.tabbg0);
		    	}
		    	int nCount = tabWidget.getChildCount();
		    	
		    	// Defaults to white when there is no style or no fontcolor attribute.
		    	mTabFontColor = getResources().getColor(android.R.color.white); 
		    	
		    	if(mStyle != null){
		    		if(mStyle.hasAttribute("fontcolor")){
		    			mTabFontColor = mStyle.getColor("fontcolor");
		    		}
		    	}
		    	
		    	// Example: white (hue 0, saturation 0, value 1.0) becomes value 0.6, which is
		    	// 153,153,153 (0xFF999999).
		    	float hsv_f[] = new float[3];
		    	Color.colorToHSV(mTabFontColor, hsv_f);
		    	hsv_f[2] = hsv_f[2] * 0.6f;
		    	mTabFontColorDarker = Color.HSVToColor(hsv_f); 
		    	
		    	for(int i=0;i<nCount;i++){
		    		View view = tabWidget.getChildTabViewAt(i);
		    		// Horizontal padding is cleared while the vertical padding is kept, so the
		    		// indicator content uses the full tab width.
		    		view.setPadding(0, view.getPaddingTop(), 0, view.getPaddingBottom());
		    		TextView tv = (TextView)view.findViewById(android.R.id.title);
		    		// The single-argument setTextSize uses sp units.
		    		tv.setTextSize(12);
		    		tv.setGravity(Gravity.CENTER);
		    		
		    		// Every title starts in the full colour; the else branch below darkens the
		    		// unselected ones.
		    		tv.setTextColor(mTabFontColor);
		    		if(currentTab == i){ 
		    			if(mStyle != null){
		    				if(mStyle.hasAttribute("highlightcolor")){
		    					view.setBackgroundColor(mStyle.getColor("highlightcolor"));
		    				}
		    				if(mStyle.hasAttribute("highlightimg")){
				        		Bitmap bm = XBitmapPool.getInstance().getBitmap(mStyle.get("highlightimg"));
				        		if(bm != null){
				        			view.setBackgroundDrawable(new BitmapDrawable(bm));
				        		}
				        	}else{
				        		view.setBackgroundResource(R.drawable.tabbg1);
				        	}
		    			}else{
		    				view.setBackgroundResource(R.drawable.tabbg1);
		    			} 
					}else{
		    			view.setBackgroundColor(getResources().getColor(android.R.color.transparent ));
		    			if(mStyle == null || !mStyle.hasAttribute("highlightimg")){
		    				view.setBackgroundResource(R.drawable.tabbg0);
		    			}
		    			tv.setTextColor(mTabFontColorDarker);
					}
		    		ImageView iv = (ImageView)view.findViewById(android.R.id.icon);
		        	if(iv != null && iv.getDrawable() != null){
		        		Drawable d = iv.getDrawable();
		        		if(d != null){
		        			if(currentTab == i){
		        				d.clearColorFilter();
		        			}else{
		    	        		d.setColorFilter(Color.argb(168, 255, 75, 75), PorterDuff.Mode.DST_OUT);
		        			}
		        		}
		        	}
		    	}
	}
	
	/**
	 * The service is closed only after the user confirmed the quit dialog. Finishing in any other
	 * way, including the redirect to Launch, leaves it open.
	 */
	protected void onDestroy() { 
		if(mIsExit){
			XPSService.getInstance().close();
		} 
		super.onDestroy();
    } 
	
	/**
	 * For back, a TabNavPath deeper than one entry is stepped back and the method returns at once.
	 * Otherwise, at a tab's root or without a path, the quit dialog is shown. Both return false.
	 * All other keys go to TabActivity.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean handled = false;
    	if(keyCode == KeyEvent.KEYCODE_BACK){
    		Activity curr  = getCurrentActivity();
        	if(curr != null){
        		Intent intent = curr.getIntent();
        		TabNavPath navPath = (TabNavPath)intent.getSerializableExtra("x_navpath");
        		if(navPath != null && navPath.count()> 1){
        			navPath.back();
        			return false;
        		}
        	}
        	showDialog(BaseActivity.DIALOG_QUIT);
    	}else{
    		handled = super.onKeyDown(keyCode, event);
    	}
         
        return handled;
    }
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog=null;
		switch (id) {
		 
			case BaseActivity.DIALOG_QUIT: 
			dialog = new AlertDialog.Builder(this)
			.setTitle(getResources().getString(R.string.alert_title))
			.setMessage(R.string.alert_msg)
			.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					mIsExit = true;
					finish();
				}
			})
			.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

				}
			})
			.create();
			
			break;
			
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Inflates tab_indicator with the tab widget as the parent for layout params only (not
	 * attached). The channel's title is used as text, and the icon is loaded through
	 * XPSBitmapPool.
	 */
	View createTabIndicator(XPSChannel channel){
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.tab_indicator,
                getTabWidget(), // tab widget is the parent
                false); // no inflate params
        TextView tv = (TextView)view.findViewById(android.R.id.title);
      	tv.setText(channel.title);
         
      	ImageView iconView = (ImageView)view.findViewById(android.R.id.icon);
      	iconView.setImageDrawable(new BitmapDrawable(XPSBitmapPool.getInstance().getBitmap(channel.getIcon(),1,true)));
        
      	return view;
        
	}
	
	/**
	 * Same layout as the channel variant, but with a fixed title and a drawable resource. It is
	 * used for the "更多" tab.
	 */
	View createTabIndicator(String title,int iconid){
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.tab_indicator,
                getTabWidget(), // tab widget is the parent
                false); // no inflate params
        TextView tv = (TextView)view.findViewById(android.R.id.title);
      	tv.setText(title);
         
      	ImageView iconView = (ImageView)view.findViewById(android.R.id.icon);
      	iconView.setImageResource(iconid);
        
      	return view;
        
	}
}

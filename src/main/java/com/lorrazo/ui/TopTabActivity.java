/*
 * Hosts a top tab bar whose tabs each run a child activity built from the children of the
 * XPSChannel handed to this activity. onCreate builds one tab per child, passes each a TabNavPath
 * linked to this screen's nav path, then restyles the tabs according to the channel's extStyle.
 * The flat style moves an arrow view under the selected tab; the tab-change listener keeps the
 * arrow, end-cap images and dividers in step with the selection. The title bar's right button
 * refreshes whichever embedded activity is current, and every activity started from here receives
 * this screen's title.
 */
package com.lorrazo.ui;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.lorrazo.baseui.BaseActivity;
import com.lorrazo.baseui.BaseActivityImpl;
import com.lorrazo.baseui.TabNavPath;
import com.lorrazo.info.XPSChannel;
import com.lorrazo.info.XPSData;
import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.util.XLog;

import java.lang.reflect.Field;
import java.util.List;

public class TopTabActivity extends TabActivity {
	
	
	BaseActivityImpl mImpl;
	/**
	 * Copied from the parent channel; 1 gives bordered button tabs and EXTSTYLE_TAB_FLAT gives
	 * flat tabs with an arrow. Other values leave the default look.
	 */
	int mExtStyle;
	/**
	 * True only for the flat style; both onCreate and the tab-change listener check it before
	 * moving the arrow.
	 */
	boolean mShowArrow = false;
	 public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        setContentView(R.layout.toptab_activity);
	        mImpl = new BaseActivityImpl(this, null);
	        mImpl.showNavbar();
	        mImpl.getTitleBar().setRightButton(mOnRefresh);
	        final TabHost tabHost = getTabHost(); 
	        final TabWidget tabWidget = tabHost.getTabWidget();
	        // The channel comes from the intent data read by the shared implementation; its
	        // children become the tabs in order, with ids "toptab0", "toptab1" and so on.
	        XPSChannel parent = (XPSChannel)mImpl.getData();
	        mExtStyle = parent.extStyle;
	        List<IXData> items = parent.getChilds();
	        int nCount = items.size();
	        for(int i=0; i<nCount; i++){
	        	XPSData item = (XPSData)items.get(i);
	            Intent intent = new XPSDataIntent(this, item);
	            // 子页不显示标题栏
	            intent.putExtra("x_hide_title", true);
	            // Embedded web pages have their own toolbar turned off, as the tab host provides
	            // navigation.
	            if(intent.getComponent().getClassName().equals(WebViewActivity.class.getName()))
	            	intent.putExtra("toolbar", false);
	        	TabHost.TabSpec ts = tabHost.newTabSpec("toptab"+i);
	        	TabNavPath navPath = new TabNavPath(ts, this);
				navPath.setParent(mImpl.getNavPath());
	            intent.putExtra("x_navpath", navPath);
	            ts.setIndicator(createTabIndicator(item.getTitle()));
	            ts.setContent(intent);
	            tabHost.addTab(ts);
	        }
	        // Runs after all tabs are added so the strip drawables are replaced on the finished
	        // widget.
	        removeStrip(tabWidget);
	        final int tabs = tabWidget.getTabCount();
			if(XPSChannel.EXTSTYLE_TAB_FLAT == mExtStyle){
	        	mShowArrow = true;
	        	// In the flat style the tab bar fills its container with no margins, and the
	        	// end-cap images are hidden.
	        	ViewGroup parentTabbar = (ViewGroup) tabWidget.getParent();
	        	ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) parentTabbar.getLayoutParams();
	        	layoutParams.setMargins(0, 0, 0, 0);
	        	parentTabbar.setLayoutParams(layoutParams);
				layoutParams = (ViewGroup.MarginLayoutParams) tabWidget.getLayoutParams();
	        	layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
	        	layoutParams.setMargins(0, 0, 0, 0);
	        	tabWidget.setLayoutParams(layoutParams);
	        	View vLeft = tabHost.findViewById(R.id.iv_tab_left);
				View vRight = tabHost.findViewById(R.id.iv_tab_right);
				vLeft.setVisibility(View.GONE);
				vRight.setVisibility(View.GONE);
			}
	        for(int i=0; i<tabs; i++){
	        	if(1 == mExtStyle){
					View tabView = tabWidget.getChildTabViewAt(i);
		        	ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) tabView.getLayoutParams();
		        	layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
		        	// The first tab has no left margin and each later tab has a 1-pixel left
		        	// margin, leaving a 1-pixel gap between neighbouring tabs.
		        	if(i==0)
		        		layoutParams.setMargins(0, 1, 0, 1);
		        	else
		        		layoutParams.setMargins(1, 1, 0, 1);
		        	tabView.setLayoutParams(layoutParams);
					
					View vDivider = tabView.findViewById(R.id.iv_divider);
					vDivider.setVisibility(View.GONE);
					TextView tv = (TextView) tabView.findViewById(android.R.id.title);
					tv.setTextColor(getResources().getColorStateList(R.color.tab_indicator_text));
		        	tabView.setBackgroundResource(R.drawable.btn_tab_bg); 
		        }else if(XPSChannel.EXTSTYLE_TAB_FLAT == mExtStyle){
		        	View tabView = tabWidget.getChildTabViewAt(i);
		        	if(i==0){
		        		View vDivider = tabView.findViewById(R.id.iv_divider);
		        		vDivider.setVisibility(View.GONE);
		        	}
					TextView tv = (TextView) tabView.findViewById(android.R.id.title);
					tv.setTextColor(getResources().getColorStateList(R.color.tab_flat_indicator_text));
		        	tabView.setBackgroundResource(R.drawable.btn_tab_flat_bg); 
		        }
	        }
	        if(mShowArrow){
	        	
	        	showArrow(getTabHost(), getTabHost().getTabWidget());
	        }
	        else{
	        	View btnArrow = tabHost.findViewById(R.id.iv_arrow);
	        	if(btnArrow!=null)
	        		btnArrow.setVisibility(View.GONE);
	        }
	        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {  
				@Override  
				public void onTabChanged(String tabId) {  
					// Only the newest content view is kept: with more than one child, the oldest
					// is removed.
					if(tabHost.getTabContentView().getChildCount()>1)
						tabHost.getTabContentView().removeViewAt(0);	
					View vLeft = tabHost.findViewById(R.id.iv_tab_left);
					if(tabHost.getCurrentTab() == 0)
						vLeft.setBackgroundResource(R.drawable.tab_selected_left);
					else
						vLeft.setBackgroundResource(R.drawable.tab_normal_left);
					View vRight = tabHost.findViewById(R.id.iv_tab_right);
					// The right cap shows as selected only on the last tab: with 3 tabs and
					// current tab 2, 3 equals 2 + 1.
					if(tabWidget.getTabCount() == (tabHost.getCurrentTab() +1))
						vRight.setBackgroundResource(R.drawable.tab_selected_right);
					else
						vRight.setBackgroundResource(R.drawable.tab_normal_right);
					if(mShowArrow)
						showArrow(tabHost, tabWidget);					
					if(XPSChannel.EXTSTYLE_TAB_FLAT == mExtStyle){
						for(int i=0; i<tabs; i++){
				        	View tabView = tabWidget.getChildTabViewAt(i);
							// A divider is hidden on the first tab and on the selected one and
							// shown on all others, so no line sits beside the highlighted tab.
							if(i == 0 || tabView.isSelected()){
								View vDivider = tabView.findViewById(R.id.iv_divider);
								vDivider.setVisibility(View.GONE);
							}
							else{
								View vDivider = tabView.findViewById(R.id.iv_divider);
								vDivider.setVisibility(View.VISIBLE);
							}
				        }
					}
				}
	        });
	    } 
	 
   		public boolean onKeyDown(int keyCode, KeyEvent event) { 
   			if(mImpl.onKeyDown(keyCode, event))
   		        return super.onKeyDown(keyCode, event);
   			return false;
   		}
	    
	    /**
	     * Every intent started from this activity, including those from embedded tabs that route
	     * through the parent, carries this screen's title as the caller title.
	     */
	    public void startActivityForResult(Intent intent, int requestCode) {
	    	intent.putExtra("x_call_title", this.getTitle());
	    	super.startActivityForResult(intent, requestCode);
	    }
	    
		/**
		 * Swaps the TabWidget's private bottom-strip drawables for the tabline drawable through
		 * reflection; the field names differ at SDK 7 and below, and any failure is only logged.
		 */
		private void removeStrip(TabWidget tabWidget){

		    // The legacy SDK string is parsed to an int to pick the field names.
		    if(Integer.valueOf(android.os.Build.VERSION.SDK).intValue() <= 7){
		        try{
		            Field leftStrip, rightStrip;       
		            leftStrip  = tabWidget.getClass().getDeclaredField("mBottomLeftStrip"); 
		            rightStrip  = tabWidget.getClass().getDeclaredField("mBottomRightStrip"); 
		            if (!leftStrip.isAccessible())
		                leftStrip.setAccessible(true);
		            if (!rightStrip.isAccessible())
		                rightStrip.setAccessible(true);
		            Drawable d = getResources().getDrawable(R.drawable.tabline);
		            leftStrip.set(tabWidget, d);
		            rightStrip.set(tabWidget, d);
		        }catch(Exception e){
		        	XLog.error("removeStrip error: "+e.getMessage());
		        }
		    }else{
		        try{
		            Field leftStrip, rightStrip;       
		            leftStrip  = tabWidget.getClass().getDeclaredField("mLeftStrip"); 
		            rightStrip  = tabWidget.getClass().getDeclaredField("mRightStrip"); 
		            if (!leftStrip.isAccessible())
		                leftStrip.setAccessible(true);
		            if (!rightStrip.isAccessible())
		                rightStrip.setAccessible(true);
		            Drawable d = getResources().getDrawable(R.drawable.tabline);
		            leftStrip.set(tabWidget, d);
		            rightStrip.set(tabWidget, d);
		        }catch(Exception e){
		        	XLog.error("removeStrip error: "+e.getMessage());
		        }
		    }
    	}
		
		/**
		 * Sizes and places the arrow under the current tab. Once the arrow has been laid out, it
		 * copies the tab's window x position and width. Before layout it instead uses the display
		 * width divided by the tab count, e.g. 720 / 3 = 240; location is not filled in that
		 * branch, so the left margin is just half the difference of the tab and arrow widths.
		 */
		private void showArrow(TabHost tabHost, TabWidget tabWidget){
        	View btnArrow = tabHost.findViewById(R.id.iv_arrow);
        	if(btnArrow!=null){
    			int[] location = new int[2];
    			View vTab = tabWidget.getChildTabViewAt(tabHost.getCurrentTab());
    			if(vTab!=null){
        			if(btnArrow.getWidth()>0){
	    				vTab.getLocationInWindow(location);
	    				ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) btnArrow.getLayoutParams();
	    				lp.width = vTab.getWidth();
	    				lp.leftMargin = location[0];
	    				btnArrow.setLayoutParams(lp);
        			}else{
        				ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) btnArrow.getLayoutParams();
            			int nWidth = this.getWindow().getWindowManager().getDefaultDisplay().getWidth();
            			nWidth = nWidth/ tabWidget.getTabCount();
	    				lp.width = nWidth;
	    				lp.leftMargin = location[0] + (vTab.getWidth()-btnArrow.getWidth())/2;
	    				btnArrow.setLayoutParams(lp);
        			}
    			}
        	}
		}

		View.OnClickListener mOnRefresh = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Embedded tab activities belong to the local activity manager, so the current one
				// is asked to reload only if it is a BaseActivity.
				LocalActivityManager localManager = TopTabActivity.this.getLocalActivityManager();
				Activity curActivity = localManager.getCurrentActivity();
				if(curActivity!=null && curActivity instanceof BaseActivity){
					((BaseActivity)curActivity).refreshData();
				}
				
			}
		};
	    
	View createTabIndicator(String title) {
		// Inflated against the tab widget without attaching, so the view gets the widget's layout
		// params before TabHost adds it.
		View tabIndicator = getLayoutInflater().inflate(R.layout.toptab_indicator, getTabWidget(), false);
		TextView tv = (TextView)tabIndicator.findViewById(android.R.id.title); 
		tv.setText(title);
		return tabIndicator;
	}
    
}

/*
 * Shows a channel's children in a grid, either nine to a page with horizontal swipes and a row of
 * page dots, or all at once in icon style. onCreate picks the layout and adapter from the channel
 * style. onStart either opens the channel's data or reuses data that is already open, and both
 * routes end in dataDidFinish, which loads page 0 through changePage. Touches on the grid and on
 * the activity feed one GestureDetector whose fling handler steps mPageIdx. Item clicks map the
 * adapter position back to a child index using the current page offset.
 */
package com.lorrazo.ui;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorrazo.baseui.BaseActivity;
import com.lorrazo.info.XPSChannel;
import com.lorrazo.info.XPSData;
import com.lorrazo.uiadapter.XPSGridItemAapter;
import com.lorrazo.util.UIUtil;
import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.ui.widget.XGridView;

import java.util.ArrayList;
import java.util.List;

/**
 * 九宫格显示界面
 */
public class GridActivity extends BaseActivity{
	GridView mGrid = null;
	XPSGridItemAapter mItemAdapter;
	/**
	 * Minimum horizontal distance in pixels between the start and end of a fling before a page
	 * turn happens.
	 */
	final int SWIPE_MIN_DISTANCE = 120;	 
	GestureDetector mGestureDetector = null;
	/**
	 * Items per page. A value of 0 turns paging off, so changePage hands every child to the
	 * adapter at once. It is also the multiplier for the click offset.
	 */
	int mPageSize = 9;
	int mPageIdx = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (mImpl != null){
			XPSChannel channel = (XPSChannel)getData();
			int style = channel.style;
			if (XPSChannel.STYLE_GRID == style){
				setContentView(R.layout.gridactivity);
			}else{
				setContentView(R.layout.gridicon_activity);
			}
			showNavbar();
			mGrid = (GridView)findViewById(R.id.myGridView);
			mGrid.setOnTouchListener(new MyGridViewOnTouchListener());
			if (XPSChannel.STYLE_GRID == style){
				mPageSize = 9;
				mItemAdapter = new XPSGridItemAapter(this,R.layout.grid_item);
				if (mGrid instanceof XGridView){
					int space = UIUtil.getInstance().dipToPx(this, 100);
					((XGridView)mGrid).setAutoVerticalSpacing(3,space);
				}
			}else{
				// Icon style shows all children unpaged, so the click offset mPageIdx*mPageSize is
				// always 0 here.
				mPageSize = 0;
				mItemAdapter = new XPSGridItemAapter(this,R.layout.grid_item_icon);
			}
			mGrid.setAdapter(mItemAdapter);			
			mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					int nIdx = mItemAdapter.getDataIndex(position);
					// The current page's items start at mPageIdx*mPageSize among the channel's
					// children, so that offset is added back. On page 2 with 9 per page, index 1
					// becomes child 19.
					nIdx += mPageIdx*mPageSize;
					XPSDataIntent intent = new XPSDataIntent(GridActivity.this,
							(XPSChannel)GridActivity.this.getData(),
							nIdx);
					intent.open(GridActivity.this);					
				}
			
			});	
			mGestureDetector = new GestureDetector(this,new MyGestureListener());
		}
	}
	
    @Override
	protected void onStart() {
		super.onStart();	
		// A channel that is already opened skips the fetch and goes straight to the same
		// dataDidFinish path with flag 0.
		if (!getData().isOpened()){
			setUpdateIndicator(true);
			openData();
		}
		else{
			dataDidFinish(0);
		}
	}	
    
	@Override
	public void dataDidFinish(int flag) {
		// Always resets to the first page when data arrives; only flag 0 clears the loading
		// indicator.
		changePage(0);
		if (0==flag)
			setUpdateIndicator(false);
	}

	@Override  
    public boolean onTouchEvent(MotionEvent event) {      
	     // Touches outside the grid are also fed to the detector, so a fling anywhere turns pages;
	     // the detector's result is ignored and the event is always reported as handled.
	     mGestureDetector.onTouchEvent(event);  
	     return true;  
    }  	

	/**
	 * 转到指定页
	 * @param idx 页码，从0开始
	 */
    private void changePage(int idx){
    	if (mPageSize < 1){
    		mItemAdapter.setDatas(((XPSChannel)getData()).getChilds());
    		mItemAdapter.notifyDataSetChanged();
    		return;
    	}
    	List<IXData> datas = ((XPSChannel)getData()).getChilds();
    	int nCount = datas.size();
    	// The page count rounds up: 20 children at 9 per page give 20/9=2, plus 1 for the
    	// remainder, so 3 pages.
    	int nPageCount = nCount/mPageSize;
    	if (nCount%mPageSize > 0)
    		nPageCount += 1;
    	
    	// Out-of-range requests, such as swiping past the first or last page, leave the current
    	// page unchanged. With no children the page count is 0, so no page is valid and the
    	// adapter is not updated.
    	if ((idx < 0) || (idx >= nPageCount))
    		return;
    	
    	mPageIdx = idx;
    	ArrayList<XPSData> items = new ArrayList<XPSData>(mPageSize);
    	// 非最后一页时只取满一页
    	if (mPageIdx+1 < nPageCount)
    		nCount = mPageIdx*mPageSize+mPageSize;
    	
    	// On the last page nCount stays at the total, so with 20 children page 2 takes indices 18
    	// and 19.
    	for (int i = mPageIdx*mPageSize;i < nCount;i++)
    		items.add((XPSData)datas.get(i));
    	mItemAdapter.setDatas(items);
		mItemAdapter.notifyDataSetChanged();
		
    	LinearLayout layout = (LinearLayout)findViewById(R.id.layout_dots);
    	layout.removeAllViews();
    	// Dots are drawn only when the children overflow one page. There is one dot per page, and
    	// the current page's dot is the light one.
    	if (datas.size() > mPageSize){
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			params.leftMargin = 6;
			params.rightMargin = 6;
			for (int i = 0;i < nPageCount;i++){
				ImageView iv = new ImageView(this);
				if (i!= mPageIdx){
					iv.setImageResource(R.drawable.icon_dot_dark);
				}
				else{
					iv.setImageResource(R.drawable.icon_dot_light);
				}
				layout.addView(iv,params);
			}
    	}
    }
	
	private class MyGridViewOnTouchListener implements View.OnTouchListener {  
        @Override
        public boolean onTouch(View v, MotionEvent event) {    
           // Routes grid touches into the shared detector so that flings over the grid turn pages
           // too.
           return mGestureDetector.onTouchEvent(event);          
		}         
    }
	
	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener{
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			// A leftward fling (start x exceeds end x by more than 120 px) moves forward a page,
			// and a rightward one moves back. changePage ignores steps past either end.
			if ((e1.getX()-e2.getX())>SWIPE_MIN_DISTANCE){
				changePage(mPageIdx+1);
			}
			else if ((e1.getX()-e2.getX())<(-SWIPE_MIN_DISTANCE)){
				changePage(mPageIdx-1);
			}
			return false;
		}				
    }
}

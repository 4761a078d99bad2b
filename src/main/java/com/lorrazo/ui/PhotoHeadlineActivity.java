/*
 * Shows the current channel's child articles as a swipeable photo slideshow. onCreate binds a
 * PhotoSlide to the decor view with its animations and listener, then calls openData.
 * dataDidFinish loads the children into the slide and shows the current index, or the first one.
 * On each slide the listener fills in the title, publish date and an "n/total" page label. A tap
 * either starts a media download for an article with a mediaLink in an extStyle 3 channel, or
 * opens the tapped child through XPSDataIntent.
 */
package com.lorrazo.ui;

import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.TextView;

import com.lorrazo.baseui.BaseActivity;
import com.lorrazo.info.XPSArticle;
import com.lorrazo.info.XPSChannel;
import com.lorrazo.info.XPSMedia;
import com.lorrazo.util.UIUtil;
import com.lorrazo.xlib.ui.IXDataItem;
import com.lorrazo.xlib.ui.widget.PhotoSlide;

public class PhotoHeadlineActivity  extends BaseActivity {

	PhotoSlide mSlide;
	 
	PhotoSlide.SlideListener mSlideListener = new PhotoSlide.SlideListener(){
 
		public void onSlide(int idx, IXDataItem data) {
			XPSArticle headline = (XPSArticle)data;
			TextView tvTitle = (TextView)findViewById(R.id.text_title);
			tvTitle.setText(headline.getTitle()); 
			
			TextView tvPubDate = (TextView)findViewById(R.id.text_pubdate);
			tvPubDate.setText(UIUtil.getInstance().getDisplayDateTime(headline.pubDate));
			
			TextView tvPageNumber = (TextView)findViewById(R.id.text_page_number);
			// idx is zero-based, so the first of five photos shows "1/5".
			String pageText = String.valueOf(idx+1)+"/"+mSlide.count();
			tvPageNumber.setText(pageText); 
		}

		public void onClickItem(int idx, IXDataItem data) {
			XPSChannel channel = (XPSChannel)getData();
			// Only in an extStyle 3 channel does an article tap become a media download. An
			// article without a mediaLink there does nothing. All other taps open the child at
			// idx, which is skipped when getDataIntent returns null.
			if(channel.extStyle == 3 && data instanceof XPSArticle){
				XPSArticle article = (XPSArticle)data;
				if(article.mediaLink != null && article.mediaLink.length() > 0){
					XPSMedia newdata = new XPSMedia();
					newdata.name = article.title;
					newdata.url = article.mediaLink;
					// The article is wrapped as an XPSMedia using its title as the name and its
					// mediaLink as the url, then started for result.
					startActivityForResult(new XPSDataIntent(PhotoHeadlineActivity.this,newdata),0);
				}
			}else{
				final XPSDataIntent intent = XPSDataIntent.getDataIntent(PhotoHeadlineActivity.this, (XPSChannel)getData(), idx);
				if(intent != null) {
					intent.open(PhotoHeadlineActivity.this);
				}
			}
		}
		
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		 
        setContentView(R.layout.photoheadline);
        showNavbar();
        
        mSlide = new PhotoSlide(this, this.getWindow().getDecorView(), R.id.photo_switcher);
        // Going back slides in from the right and going forward slides in from the left.
        mSlide.setPrevAnimation( R.anim.right_in,R.anim.right_out);
        mSlide.setNextAnimation( R.anim.left_in,R.anim.left_out);
        mSlide.setSlideListener(mSlideListener);
        
        setUpdateIndicator(true);
		openData();
	}

	@Override
	public void dataDidFinish(int flag) { 
		mSlide.setDatas(((XPSChannel)getData()).getChilds(),0);
		// An index outside 0 to count-1 falls back to the first photo. For example, a current
		// index of 7 with 5 children shows photo 0. The photo is shown without animation in both
		// cases.
		if(mSlide.currentIdx() < 0 || mSlide.currentIdx() >= mSlide.count()){
			mSlide.showPhoto(0, false);
		}else{
			mSlide.showPhoto(mSlide.currentIdx(), false); 
		}	
		super.dataDidFinish(flag);
	}

	 /**
	  * 将触摸事件交给幻灯片的手势检测器处理，以支持左右滑动切换
	  */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mSlide.getGestureDetector().onTouchEvent(event);
		// Every touch is reported as consumed, whether or not the detector recognised a fling.
		return true;
	} 
	
}

package com.lorrazo.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.lorrazo.info.XPSBook;
import com.lorrazo.info.XPSBookcase;
import com.lorrazo.info.XPSChannel;
import com.lorrazo.info.XPSData;
import com.lorrazo.lib.XPSConfig;
import com.lorrazo.lib.XPSService;

/**
 * Shows one book from a channel as an HTML page in the inherited web view and lets the user queue
 * it for download. dataDidFinish builds the page once the data arrives, picking the child at
 * mIndex and keeping it in mChild. downloadBook then works on that same mChild.
 */
public class BookInfoActivity extends WebViewActivity {
	
	/**
	 * Injected into each page and called by the cover's onload. For example, a 640x480 image
	 * becomes 320 wide and 480*320/640 = 240 high; images 320 wide or less keep their size.
	 */
	public static String JSToImage = 
			"<script language=\"javascript\">" 
			+ "function DrawImage(ImgD){" 
					+ "var image=new Image();" 
					+ "image.src=ImgD.src;" 
					+ "if(image.width>0 && image.height>0){" 
					+ " if(image.width>320){" 
					+ "  ImgD.width=320;"
					+ "  ImgD.height=(image.height*320)/image.width;" 
					+ " }else{"
					+ "  ImgD.width=image.width;" 
					+ "  ImgD.height=image.height;"
					+ " }" 
					+ " }" 
			+ "}"
			+"</script>";
	
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	if(this.getData() != null) {
    		this.getTitleBar().setTitle(this.getData().getTitle());
    	}
    	
    	// Sets the button label, then its click handler.
    	this.getTitleBar().setRightButton("下载");
    	this.getTitleBar().setRightButton(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				downloadBook();
			}
		});
	}
	
	@Override
	public void dataDidFinish(int retCode) {
		super.dataDidFinish(retCode);
		if (0 == retCode) {
			this.setUpdateIndicator(false);
		}
		
		// Runs whatever retCode is, and assumes the activity's data is an XPSChannel.
		XPSChannel channel = (XPSChannel) this.getData();
		// 6   图书
		if(XPSData.DATA_BOOK == channel.getChildType()) {
			XPSConfig config = XPSService.getInstance().getConfig();
			// If mIndex is out of range, the page is not rebuilt and mChild is left unchanged.
			if(mIndex < channel.getChilds().size()) {
				mChild = (XPSData) channel.getChilds().get(mIndex);
				
				XPSBook book = (XPSBook) mChild;
				this.getTitleBar().setTitle(book.getTitle());
				StringBuilder sb = new StringBuilder();
				sb.append("<html>");
				sb.append("<head>");
				sb.append(JSToImage);
				sb.append("</head>");
				sb.append("<body style=\"font-size:" + config.getFontSize() + "\">");
				sb.append("<div style='background-color:#909090'>");
				// A null field prints the literal text "null". Other fields are HTML-escaped so
				// characters such as '<' show as text.
				sb.append(book.getTitle() == null ? "null" : TextUtils.htmlEncode(book.getTitle()));
				sb.append("<br>");
				sb.append("<font color='#808080'>作者：</font><font color='#0000FF'>");
				sb.append(book.author == null ? "null" : TextUtils.htmlEncode(book.author));
				sb.append("</font></div><br>");
				
				if (book.coverUrl != null && book.coverUrl.length() > 0) {
					sb.append("<center><img align='center' onload='DrawImage(this)' src='");
					sb.append(TextUtils.htmlEncode(book.coverUrl));
					sb.append("'></center><br>");
				}
				
				sb.append(book.desc == null ? "null" : TextUtils.htmlEncode(book.desc));
				sb.append("</body>");
				sb.append("</html>");
				
				// The cache base URL lets relative resources in the page resolve against the
				// cache.
				mWebView.loadDataWithBaseURL(XPSService.getInstance().getConfig().getCacheBaseUrl(), sb.toString(), "text/html", "utf-8", null);
			
			}
		}
	}
	
	private void downloadBook() {
		// Matches existing books by link, to avoid queueing a duplicate.
		XPSBook book = XPSBook.isExists(((XPSBook) mChild).link);
		// 如果已经存在
		if(book != null) {
			// Only a flag value of 2 queues the existing book again; any other value just shows a
			// toast.
			if(2 == book.downloadFlag) {
				// 添加到下载队列
				book.download();
				
				this.showToast("已加入下载队列！");
			} else {
				this.showToast("已下载！");
			}
		} else {
			// A new book is the shown mChild itself, marked as a zipped epub in the general
			// bookcase before it is queued.
			book = (XPSBook) mChild; 
			book.format = ".epub";
			book.isZiped = true;
			book.setBookcase(XPSBookcase.AREA_GENERAL);
			book.sourceFlag = XPSBook.SOURCE_SHUCANG; 
			book.download();
			
			this.showToast("已加入下载队列！");
		}
	}
}

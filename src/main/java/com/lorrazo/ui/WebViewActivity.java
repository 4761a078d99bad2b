/*
 * Shows a channel or one of its articles in a WebView, with an optional toolbar, search bar, back
 * button, comment and sharing actions. onCreate configures the view from the channel that getData
 * returns. It then either loads the channel through openData or opens the child at the intent's
 * x_index; when that finishes, dataDidFinish renders the article as generated HTML or loads the
 * channel URL. mIndex and mChild hold the current child and are shared by the prev, next, refresh,
 * share and comment handlers; onStart opens and onStop closes mChild. Links clicked in the page
 * pass through procXpsUrl and the optional OnUrlLoading hook before the WebView loads them, and
 * setAuthHeaders folds extra headers into the user agent first.
 */
package com.lorrazo.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.lorrazo.baseui.BaseActivity;
import com.lorrazo.info.XPSArticle;
import com.lorrazo.info.XPSChannel;
import com.lorrazo.info.XPSData;
import com.lorrazo.info.XPSForm;
import com.lorrazo.info.XPSMedia;
import com.lorrazo.lib.XPSService;
import com.lorrazo.share.ShareUtil;
import com.lorrazo.util.UIUtil;
import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.dataservice.XHttpHeaders;
import com.lorrazo.xlib.util.XHtmlParser;
import com.lorrazo.xlib.util.XLog;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

/**
 * Implements DownloadListener so that any download the page starts is routed to onDownloadStart
 * and opened as media instead of being saved.
 */
public class WebViewActivity extends BaseActivity implements DownloadListener {
	public static final String MIME_TYPE="text/html";
    public static final String ENCODING = "utf-8";
	public static final String EXTRA_URL="x_url";
	/**
	 * Boolean extra, default true: when true the bottom toolbar and its title-bar button are wired
	 * up; when false the toolbar is hidden and the right button refreshes.
	 */
	public static final String EXTRA_TOOLBAR="toolbar";
	/**
	 * Boolean extra, default false: when true the title bar's right button becomes the
	 * post-comment button; the toolbar comment action sets it on the comment channel it opens.
	 */
	public static final String EXTRA_COMMENT="comment";
	/**
	 * Request code of the comment form; onActivityResult reloads the page only for this code
	 * together with result code 1.
	 */
	private static final int REQ_CODE_COMMENT=9;
	
	protected WebView mWebView=null;
	/**
	 * Position of mChild among the channel's children; -1 when the channel has no children to
	 * show.
	 */
	protected int mIndex = 0;
	/**
	 * Child item currently opened, or null when the activity shows the channel itself; several
	 * handlers choose between child and page behaviour by testing it.
	 */
	protected XPSData mChild=null;
	View mToolbar=null;
	WebUtil mWebUtil=null;
	EditText mEditSearch=null;
	Button mBtnGoBack=null;
	/**
	 * Original WebView user agent, captured once so setAuthHeaders always rebuilds from it rather
	 * than from a string that already carries headers.
	 */
	String mUserAgent=null;
	
	/**
	 * Optional hook consulted by MyWebViewClient only after procXpsUrl declines a URL; a true
	 * result stops the WebView from loading it.
	 */
	protected OnUrlLoading mOnUrlLoading=null;
	public interface OnUrlLoading
	{
		/*
		 * Implements this for customize work
		 * return true if not wants to continue load url, otherwise return false
		 * */
		public boolean shouldOverrideUrlLoading(WebView view, String url);
	}
	
	/**
	 * Inflates the search bar stub and wires its button; does nothing when the stub is not found
	 * in the layout.
	 */
	private void showSearchBar() {
		ViewStub vs=(ViewStub)findViewById(R.id.vs_searchbar);
		if(vs!=null) {
			View view =vs.inflate();
			mEditSearch=(EditText)view.findViewById(R.id.edit_keyword);
			Button btn=(Button)view.findViewById(R.id.btn_search);
			btn.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					InputMethodManager imm =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					if( imm.isActive() ) {
						// Hides the soft keyboard before acting on the search.
						imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
					// When the channel's isWithSearch is 2, the search opens as a new channel
					// built from commentUrl with the keyword set; otherwise the keyword is
					// appended to the channel link and loaded in this WebView.
					if( 2 == ((XPSChannel)getData()).isWithSearch ) {
						XPSChannel channel = new XPSChannel(2);
						channel.isWithSearch = 2; 
						channel.style = 2;
						channel.extStyle = 0;
						channel.link = ((XPSChannel)getData()).commentUrl;
						channel.setSearchKeyword(mEditSearch.getText().toString());
						channel.supportPages = ((XPSChannel)getData()).supportPages;
						channel.title=getResources().getString(R.string.text_search_result);
						XPSDataIntent view_intent = new XPSDataIntent(WebViewActivity.this, channel);
						startActivityForResult(view_intent, 1);
					} else {
						String strUrl = ((XPSChannel)getData()).link;
						// Appends with & when the link already has a query, else starts one:
						// ".../s?a=1" with the keyword tea becomes ".../s?a=1&keyword=tea".
						if( strUrl.lastIndexOf('?') > 0 ) {
							strUrl += "&keyword=";
						} else {
							strUrl += "?keyword=";
						}
						strUrl += Uri.encode(mEditSearch.getText().toString());
						// Headers must be folded into the user agent before loadUrl so that this
						// request carries them.
						setAuthHeaders(strUrl);
						mWebView.loadUrl(strUrl);
					}
				}
			});
		}
	}
    @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base class left mImpl null, nothing below runs, so no layout or WebView is set
        // up.
        if(mImpl==null){
            return;
        }

        setContentView(R.layout.webview);
        showNavbar();
        
        WebView wv = (WebView)findViewById(R.id.web_page);
        boolean isWebSearch = false;
        boolean isWeb = false;
        // 检查是否是搜索网站或WEB浏览
        if( getData()!=null && XPSData.DATA_CHANNEL == getData().getDataTypeId() ) {
        	XPSChannel channel = (XPSChannel)getData();
        	isWebSearch = (XPSChannel.STYLE_WEB_SEARCH==channel.style); 	// WEB搜索
        	// isWeb starts true for a channel whose children are channels; when the
        	// article_show_zoomControls resource is "true" it is instead true for a channel of
        	// articles. It decides whether zoom and wide viewport are enabled below.
        	isWeb = (XPSData.DATA_CHANNEL == channel.getChildType());
        	
        	if(getResources().getString(R.string.article_show_zoomControls).equals("true")){
        		isWeb = (XPSData.DATA_ARTICLE == channel.getChildType());
        	}
        }
        
        // 是搜索网站背景与其它区别
    	int  nBgImageId = getResources().getIdentifier("bg_webview", "drawable", getPackageName());
        // The bg_webview drawable is optional; getIdentifier returns 0 when the app has none, so
        // web-search channels then fall back to the plain background.
        if( isWebSearch && nBgImageId != 0 ) {
        	wv.setBackgroundColor(getResources().getColor(R.color.transparence));
        	wv.setBackgroundResource(nBgImageId);
        } else {
			 wv.setBackgroundColor(getResources().getColor(R.color.bg));
        }
        wv.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY); 
        wv.setHorizontalScrollBarEnabled(false);
        wv.setHorizontalScrollbarOverlay(true);
        // 设置浏览器
        wv.setWebViewClient(new MyWebViewClient(this));
        wv.setWebChromeClient(new MyWebChromeClient());
        // JavaScript is enabled for every page, including the article HTML generated in
        // dataDidFinish.
        wv.getSettings().setJavaScriptEnabled(true);
        wv.setDownloadListener(this);
        
        if(isWeb) {
			 wv.getSettings().setUseDoubleTree(true);
			 wv.getSettings().setUseWideViewPort(true);
			 wv.getSettings().setBuiltInZoomControls(true);
			 wv.getSettings().setSupportZoom(true);
       }	
        
        // Stored only after configuration; the clients, handlers and setAuthHeaders use mWebView
        // from here on.
        mWebView = wv;

       // 设置工具栏
        if( getIntent().getBooleanExtra(EXTRA_TOOLBAR, true)) {
        	// The title-bar right button and the toolbar buttons all dispatch through
        	// onToolbarClick, which tells them apart by view id.
        	mToolbar=findViewById(R.id.layout_toolbar);
        	
        	getTitleBar().setRightButton(null, R.drawable.btn_toolbar);
        	getTitleBar().setRightButton(toolbarListener);
        	
        	mToolbar.findViewById(R.id.btn_next).setOnClickListener(toolbarListener);
        	mToolbar.findViewById(R.id.btn_prev).setOnClickListener(toolbarListener);
        	mToolbar.findViewById(R.id.btn_refresh).setOnClickListener(toolbarListener);
        	mToolbar.findViewById(R.id.btn_share).setOnClickListener(toolbarListener);
        	mToolbar.findViewById(R.id.btn_view_comment).setOnClickListener(toolbarListener);
        	
        	// Registering the toolbar lets the share button open the share context menu on it.
        	registerForContextMenu(mToolbar);
        } 
        else {
			findViewById(R.id.layout_toolbar).setVisibility(View.GONE);
        	// Both branches install a refresh listener; the refresh drawable is set only when the
        	// title bar is not already showing a right button.
        	if( ! getTitleBar().isShowRightButton()) {
	        	getTitleBar().setRightButton(null, R.drawable.btn_refresh);		
	        	getTitleBar().setRightButton(new View.OnClickListener(){
					public void onClick(View view) {
						refreshData();
					}
				});
        	}
			else
			getTitleBar().setRightButton(new View.OnClickListener(){
				public void onClick(View view) {
					refreshData();
				}
			});
        }
        
        //后退按钮
        int nGoBackImageId = getResources().getIdentifier("btn_goback", "drawable", getPackageName()); //尝试去读后退按钮
        // The back button is used only when the title bar shows its util button and the app ships
        // a btn_goback drawable; it starts disabled until onPageFinished finds history.
        if( getTitleBar().isShowUtilButton() && nGoBackImageId != 0 ) { 
        	Button btn=getTitleBar().getUtilButton();
        	btn.setBackgroundResource(nGoBackImageId);
        	
        	btn.setEnabled(false);
        	btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mWebView.goBack();
				}
			});
        	
        	// mutate gives this button its own drawable so the colour filter does not tint other
        	// views sharing the resource; a disabled button is faded with a DST_OUT filter.
        	Drawable drawable=btn.getBackground().mutate();
        	if(drawable!=null) {
        		if(btn.isEnabled()) {
        			drawable.clearColorFilter();
        		} else {
        			drawable.setColorFilter(Color.argb(168, 255, 75, 75), Mode.DST_OUT);
        		}
        		btn.setBackgroundDrawable(drawable);
        	}
        	mBtnGoBack=btn;
    	}
        
        // Runs after the toolbar wiring, so the comment button replaces whatever right button was
        // configured above.
        if( getIntent().getBooleanExtra(EXTRA_COMMENT, false)) {
        	getTitleBar().setRightButton(null, R.drawable.btn_post_comment);
        	getTitleBar().setRightButton(commentListener);
        }
        
        int nChildType = 0;
        if( getData()!=null && XPSData.DATA_CHANNEL == getData().getDataTypeId() ) {
        	XPSChannel channel=(XPSChannel)getData();
        	// A web-search channel only shows the search bar here and starts no load.
        	if( XPSChannel.STYLE_WEB_SEARCH == channel.style ) {
        		showSearchBar();
    		} else {
            	nChildType = channel.getChildType();
            	if( 1 == nChildType ) { // 应该是WEB浏览
            		if( 2 == channel.isWithSearch ) {
            			showSearchBar();
            		}
            		wv.getSettings().setSupportZoom(true);
            		wv.getSettings().setBuiltInZoomControls(true);
        			// openData loads the channel itself; the result arrives in dataDidFinish.
        			setUpdateIndicator(true);
            		openData();
            	} else {
            		if( channel.getChilds().size()>0) {
			        	// The x_index extra must be present and must be a valid child index; the
			        	// opened child reports back through dataDidFinish.
			        	mIndex=getIntent().getExtras().getInt("x_index");
			            mChild = (XPSData)channel.getChilds().get(mIndex);
			            setUpdateIndicator(true);
		            	mChild.open(0, this);
		            } else {
		            	// -1 marks that there is no child to show.
		            	mIndex=-1;
		            }
            	}
            }
	        if(mToolbar!=null) {
	        	ImageButton btn=(ImageButton)mToolbar.findViewById(R.id.btn_view_comment);
	        	if(btn!=null) {
	        		// The comment button is hidden when isWithSearch is 2 or the comment URL is
	        		// null or empty; a channel with a util form shows the btn_sign image instead.
	        		if( 2 == channel.isWithSearch || channel.commentUrl==null || channel.commentUrl.length()<1 ) {
	        			btn.setVisibility(View.GONE);
	        		} else {
	        			btn.setVisibility(View.VISIBLE);
	        			if(channel.getUtilForm()!=null) {
	        				btn.setImageResource(R.drawable.btn_sign);
	        			}
	        		}
	        	}
	        }
        }
    }
    
	/**
	 * Reloads the page after the comment form started with REQ_CODE_COMMENT returns result 1;
	 * every other result passes straight to the base class.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if( REQ_CODE_COMMENT==requestCode && 1==resultCode ) {
			mWebView.reload();
		}
    	super.onActivityResult(requestCode, resultCode, data);
    }
      
    @Override
	protected void onStart() {
		super.onStart();
		// Pairs with the close in onStop, so the child is opened again whenever the activity
		// returns to the foreground.
		if( mChild != null ) {
			setUpdateIndicator(true);	
			mChild.open(0, this);
		}
		
		if( getData()!=null && XPSData.DATA_CHANNEL == getData().getDataTypeId() ) {
			if( 15 == ((XPSChannel)getData()).style ) { // 富媒体WebSearch手动设定搜索查询
			} else {
				mWebView.requestFocus();
        	}
		}
	}
    
	@Override
	protected void onStop() {
		if( mChild != null ) {
			mChild.close();
		}
		super.onStop();
	}

	/**
	 * Called when the channel or child finishes loading. It renders in one of three ways: the
	 * current article as generated HTML, the cache URL of a custom-style channel, or the channel
	 * link.
	 */
	@Override
	public void dataDidFinish(int errorCode) {
		// The update indicator is cleared only on success; after an error it is left as it was.
		if( errorCode==0 ) {
			setUpdateIndicator(false);
		}
		XPSChannel channel=(XPSChannel)getData();
		if(XPSData.DATA_ARTICLE==channel.getChildType()) {
			int nCount = channel.getChilds().size();
			// An index past the end leaves the page unchanged and also skips the toolbar update at
			// the end.
			if( mIndex >= nCount ) {
				return;
			}
			// Shows the 1-based position, e.g. mIndex 2 of 5 children gives "3 / 5".
			String strTitle = "" + (mIndex+1) + " / " + nCount;
			setTitle(strTitle);
			getTitleBar().setTitle(strTitle);
			
	        mWebView.getSettings().setDefaultFontSize(XPSService.getInstance().getConfig().getFontSize());
			// mChild is fetched from the list again because prev and next may have changed mIndex.
			mChild = (XPSData)channel.getChilds().get(mIndex);
	    	XPSArticle article = (XPSArticle)mChild;
	    	
	    	StringBuilder sb=new StringBuilder();
	    	sb.append("<html><header><style>a{text-transform: none; text-decoration: none;}</style></header>");
	    	sb.append("<body style='padding:1px;margin:1px;'>");
	    	sb.append("<div>");
	    	// Only links longer than 10 characters turn the title into a hyperlink; title and link
	    	// are HTML-escaped, while the description is inserted as HTML.
	    	if( article.link != null && article.link.length() > 10 ) {
		    	sb.append("<a href='");
		    	sb.append(TextUtils.htmlEncode(article.link));
		    	sb.append("'>");
		    	sb.append("<font color=black size=4>");
		    	sb.append(article.title == null ? "null" : TextUtils.htmlEncode(article.title));
		    	sb.append("</font></a><br>");
	    	} else {
		    	sb.append("<font color=black size=4>");
		    	sb.append(article.title == null ? "null" : TextUtils.htmlEncode(article.title));
		    	sb.append("</font><br>");
	    	}
	    	if( article.pubDate != null ) {
                sb.append("<font color='gray' size=2>时间：");
                sb.append(UIUtil.getInstance().getDisplayDateTime(article.pubDate));
                sb.append("</font>");
	    	}
	    	sb.append("</div><br>");
	    	sb.append(article.getDescription());
	    	sb.append("</body>");
	    	sb.append("</html>");
	    	
	    	// Network images stay blocked for the article page; shouldOverrideUrlLoading lifts the
	    	// block once a link is followed.
	    	mWebView.getSettings().setBlockNetworkImage(true);
	    	// The configured cache base URL lets relative references in the description resolve
	    	// against it.
	    	mWebView.loadDataWithBaseURL(XPSService.getInstance().getConfig().getCacheBaseUrl(), sb.toString(), 
    			    WebViewActivity.MIME_TYPE, WebViewActivity.ENCODING, null);
		} 
		else if( XPSChannel.STYLE_CUSTOM == channel.style ) {
			// A custom-style channel loads its cache URL only on success.
			if( 0 == errorCode ) {
            	mWebView.loadUrl(channel.getCacheUrl());
			}
		} 
		else {
	    	// A channel whose link is media is handed to the media viewer, and this activity
	    	// finishes.
	    	if( XPSMedia.isMedia(channel.link) ) {
	    		XPSMedia media=new XPSMedia();
	    		media.name=channel.getTitle();
	    		media.url=channel.link; 
	    		startActivity(new XPSDataIntent(this, media));
	    		finish();
	    		return;
	    	}
	    	setAuthHeaders(channel.link);
			mWebView.loadUrl(channel.link);
		}
		
		if(mToolbar!=null) {
			// Prev is enabled past index 0 and next while another child follows; both look
			// disabled when there is no child.
			setToolbarButtonEnabled(R.id.btn_prev, mChild!=null && mIndex>0);
			setToolbarButtonEnabled(R.id.btn_next, mChild!=null && (mIndex+1)<channel.getChildCount());
		}
	}

	/**
	 * With no child, a channel of channels is reloaded through the base class when custom-styled,
	 * or otherwise by reloading the page; other child types return false. With a child, it is
	 * reopened through open(3, this).
	 */
	@Override
	public boolean refreshData() {
		boolean b=true;
		if(mChild==null) {
			XPSChannel channel=(XPSChannel)getData();
			if(XPSData.DATA_CHANNEL==channel.getChildType()) {
				if(XPSChannel.STYLE_CUSTOM==channel.style) {
					super.refreshData();
				} else {
					mWebView.reload();
				}
			} else b=false;
		} else {
			setUpdateIndicator(true);
			mChild.open(3, this);
		}
		return b;
	}
	
	/**
	 * Handles every toolbar button and the title-bar toolbar button, told apart by view id.
	 */
	void onToolbarClick(View view) {
		List<IXData> articles =((XPSChannel)getData()).getChilds(); 
		if( R.id.btn_refresh == view.getId() ) {
			if( mChild != null ) {
				setUpdateIndicator(true);
				mChild.open(3, this);
			} else {
				mWebView.reload();
			}
		}
		else if( R.id.btn_prev == view.getId() ) {
			// Prev and next close the current child before opening the neighbour, so only one
			// child is open at a time; dataDidFinish then renders it and updates the buttons.
			if( mIndex > 0 ) {
				mIndex--;
				if( mChild != null ) {
					mChild.close();
				}
				mChild = (XPSData)articles.get(mIndex);
				setUpdateIndicator(true);
				mChild.open(0, this);
			}
		}
		else if( R.id.btn_next == view.getId() ) {
			if( (mIndex+1) < articles.size() ) {
				mIndex++;
				if( mChild != null ) {
					mChild.close();
				}
				mChild = (XPSData)articles.get(mIndex);
				setUpdateIndicator(true);
				mChild.open(0, this);
			}
		}
		else if( R.id.btn_share == view.getId() ) {
			// Opens the share menu that onCreateContextMenu builds.
			openContextMenu(mToolbar);
		}
		else if( R.id.top_refrush == view.getId() ) {
			View bar=findViewById(R.id.layout_toolbar);
			if(bar!=null) {
				// Toggles the toolbar between visible and gone.
				bar.setVisibility(bar.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE);
			}
		}
		else if( R.id.btn_view_comment == view.getId() ) {
			if(mChild!=null) {
				XPSChannel channel=(XPSChannel)getData();
				// With a util form, the form opens for the child at once, unless the child has a
				// scope property; then a location check runs first, and the location listener
				// opens the form when the device is in range.
				if(channel.getUtilForm()!=null) {
					boolean bShowForm=true;
					if(mChild.extProps!=null && mChild.extProps.hasProp("scope")) 
					{
						bShowForm=false;
						LocationManager lm=(LocationManager)getSystemService(Context.LOCATION_SERVICE);
						if(lm!=null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ) 
						{
							// mLocating marks an active request; whichever of the listener and the
							// timeout runnable sees it first clears it, so only one of them acts.
							mLocating=true;
							// Updates are requested from both GPS and network providers at a 200
							// ms minimum interval; the runnable checks last-known fixes after 2
							// seconds.
							lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 200, 0, mLocationListener);
							lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 200, 0, mLocationListener);
							view.postDelayed(mLocationRunnable, 2000);
							mImpl.showLoading(getResources().getString(R.string.text_locating));
						}
						else
						{
							showMessage(getResources().getString(R.string.text_locate_failed));
						}
					}
					if(bShowForm)
					{
						XPSForm form=channel.getUtilForm();
						form.formTarget=mChild;
						XPSDataIntent intent=new XPSDataIntent(this, form); 
						startActivityForResult(intent, 0);
					}
				}
				else
				{
					// Without a util form, a comment channel is built from commentUrl plus the
					// child's link as a URL-encoded link parameter, treating mChild as an
					// XPSArticle. It is opened with EXTRA_COMMENT so that activity shows the
					// post-comment button.
					XPSChannel comment=new XPSChannel(-9999);
					comment.title=getResources().getString(R.string.text_comment);
					comment.style=6;
                    String url=((XPSChannel)getData()).commentUrl;
                    try {
                    	// If encoding throws, the URL is used without the link parameter.
                    	if( url.lastIndexOf('?') > 0 ) 
                    		url += "&link=" + URLEncoder.encode(((XPSArticle)mChild).link, "UTF-8");
                    	else
                    		url += "?link=" + URLEncoder.encode(((XPSArticle)mChild).link, "UTF-8");
					} catch (Exception e) {
					}
					comment.link=url;
					
					XPSDataIntent intent=new XPSDataIntent(this, comment);
					intent.putExtra(EXTRA_COMMENT, true);
					startActivityForResult(intent, 0);
				}
			}
		}
	}
	
	OnClickListener toolbarListener=new OnClickListener() { 
		public void onClick(View view) {
			onToolbarClick(view);
		}
	};
	
	/**
	 * A logged-out user is sent to form "1" when it exists, and no comment starts. Otherwise form
	 * 2 opens with REQ_CODE_COMMENT, so a successful post reloads the page.
	 */
	OnClickListener commentListener=new OnClickListener() { 
		public void onClick(View view) {
			XPSForm form=null;
			if(!XPSService.getInstance().isUserLogon())
			{
				form=XPSService.getInstance().getForm("1");
				if(form!=null)
				{
					XPSDataIntent intent=new XPSDataIntent(WebViewActivity.this, form);
					startActivityForResult(intent, 0);
					return;
				}
			}
			form=XPSService.getInstance().getForm(2);
			if(form!=null)
			{
				XPSDataIntent intent=new XPSDataIntent(WebViewActivity.this, form);
				startActivityForResult(intent, REQ_CODE_COMMENT);
			}
		}
	};
	
	/**
	 * Changes only the appearance: the button stays clickable, and onToolbarClick checks the index
	 * bounds itself.
	 */
	void setToolbarButtonEnabled(int id, boolean b) {
		if(mToolbar!=null) {
			View btn=mToolbar.findViewById(id);
			if(btn!=null) {
				Drawable drawable=btn.getBackground().mutate();
				if(drawable!=null) {
					if(b) drawable.clearColorFilter();
					else drawable.setColorFilter(Color.argb(168, 255, 75, 75), Mode.DST_OUT);
					btn.setBackgroundDrawable(drawable);
				}
			}
		}
	}

	/**
	 * Copies the page's title into the title bar, ignoring null or empty titles.
	 */
	class MyWebChromeClient extends WebChromeClient {
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			if( title!=null && title.length()>0 ) getTitleBar().setTitle(title);
		}
	}

	class MyWebViewClient extends WebViewClient {
		
		public MyWebViewClient(WebViewActivity activity) {
			mActivity=activity;
		}
		WebViewActivity mActivity=null;
            
        /**
         * Clears the indicator only when onPageStarted set it, so an indicator owned by a data
         * load is left alone.
         */
        @Override
        public void onPageFinished (WebView view, String url) {
        	super.onPageFinished(view, url);
    		if(bShowUpdating) {
    			bShowUpdating=false;
    			setUpdateIndicator(false);
    		}
    		if(mBtnGoBack!=null) {
    			// Keeps the back button in step with the WebView history after each page.
    			mBtnGoBack.setEnabled(view.canGoBack());
    			Drawable drawable=mBtnGoBack.getBackground().mutate();
            	if(drawable!=null) {
            		if(mBtnGoBack.isEnabled()) {
            			drawable.clearColorFilter();
            		} else {
            			drawable.setColorFilter(Color.argb(168, 255, 75, 75), Mode.DST_OUT);
            		}
            		mBtnGoBack.setBackgroundDrawable(drawable);
            	}
    		}
        }
        
    	/**
    	 * True while this client owns the update indicator, from onPageStarted until
    	 * onPageFinished.
    	 */
    	boolean bShowUpdating=false;
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        	super.onPageStarted(view, url, favicon);
        	if(!getTitleBar().isUpdateIndicator()) {
        		bShowUpdating=true;
        		setUpdateIndicator(true);
        	}
        }
        
        /**
         * Returns true, so the WebView skips the URL, when procXpsUrl handles it or the
         * OnUrlLoading hook claims it. Otherwise images are unblocked, headers are folded in and
         * the default decision applies.
         */
        @Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	boolean b=true;
        	if( ! procXpsUrl(url) ) {
        		if( mOnUrlLoading==null || ! mOnUrlLoading.shouldOverrideUrlLoading(view, url) ) {
        			view.getSettings().setBlockNetworkImage(false);
        			setAuthHeaders(url);
        			b=super.shouldOverrideUrlLoading(view, url);
        		}
        	}
			return b;
        }
	}

	/**
	 * Shared by the comment location flow, the location listener and the timeout runnable.
	 */
	boolean mLocating=false;
	
	
	/**
	 * Returns true when the URL was handled outside the page: by WebUtil.execute, as media, or as
	 * an rtsp or youtube.com watch link passed to another app. A null URL or one shorter than 6
	 * characters is never handled.
	 */
	private boolean procXpsUrl(String url) { 
		boolean bProced = true;
		if( url == null || url.length() < 6 ) {
			bProced = false;
		} else {
			// WebUtil is created on first use and reused afterwards.
			if(mWebUtil==null) mWebUtil=new WebUtil(this);
			if(!mWebUtil.execute(url, mChild)) {
				if( XPSMedia.isMedia(url) ) {
	                XPSMedia media = new XPSMedia();
	                if( mChild != null ) {
	                	media.name = mChild.getTitle();
	                } else {
		                if( getData() != null ) {
		                	media.name = getData().getTitle();
		                }
	                }
	                media.url=url;
	                Intent intent = new XPSDataIntent(WebViewActivity.this, media);
	                startActivityForResult(intent, 0);
				}
				else if(url.toLowerCase().startsWith("rtsp://")) {
                    // When no app can view the link, startActivityForResult throws, and the
                    // failure is shown as a toast.
                    try {
                    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivityForResult(intent, 1);
                    } catch (Exception e) {
                    	Toast.makeText(this, "您的手机上没有安装在线播放器.", Toast.LENGTH_LONG).show();
                    }
				}
				else if( url.toLowerCase().indexOf(".youtube.com/watch?") > 0 ) { // youtube 视频
                    try {
                    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivityForResult(intent, 1);
                    } catch (Exception e) {
                    	Toast.makeText(this, "您的手机上不支持YouTube.", Toast.LENGTH_LONG).show();
                    }
				} 
				else {
					bProced = false;
				}
			}
		}
		return bProced;
	}
	
    /**
     * Treats every download as media named after the child or channel. When no child is open and
     * the URL is the channel's own link, the media viewer replaces this activity, because the page
     * itself was the download.
     */
    public void onDownloadStart(String url, String userAgent,
            String contentDisposition, String mimetype,
            long contentLength) {
    	XLog.debug("onDownloadStart: " + url);
    	XLog.debug(contentDisposition + "\t" + mimetype);
        XPSMedia media = new XPSMedia();
        if( mChild != null ) {
        	media.name = mChild.getTitle();
        } else if( getData() != null ) {
        	media.name = getData().getTitle();
        }
        media.url=url;
        if( mChild == null && XPSData.DATA_CHANNEL == getData().getDataTypeId() && url.equals(((XPSChannel)getData()).link) ) { 
        	// 首页加载
        	startActivity(new XPSDataIntent(WebViewActivity.this, media));
	        finish();
        } else {
	        startActivityForResult(new XPSDataIntent(WebViewActivity.this, media), 0);
        }
    }
    
    /**
     * Does nothing for non-http URLs or when set_use_web_auth is "false". Extra headers from
     * XHttpHeaders are appended to the original user agent as CRLF-separated "name: value" lines,
     * skipping any User-Agent entry: agent A with header X-K: v becomes "A\r\nX-K: v". The setting
     * stays on the WebView for later loads.
     */
    private void setAuthHeaders(String url) {
		if(url!=null && url.toLowerCase().startsWith("http")) {
			String auth=getResources().getString(R.string.set_use_web_auth);
			if(!"false".equals(auth)) {
				HashMap<String, String> headers=XHttpHeaders.getHeaders(url);
				if(headers!=null && headers.size()>0) {
					// Captured only on the first call, before the user agent is ever replaced.
					if(mUserAgent==null) {
						mUserAgent=mWebView.getSettings().getUserAgentString();
					}
					StringBuilder sb=new StringBuilder(128);
					sb.append(mUserAgent);
					for(String key:headers.keySet()) {
						if(!"User-Agent".equalsIgnoreCase(key)) {
							if(sb.length()>0) sb.append("\r\n");
							sb.append(key).append(": ").append(headers.get(key));
						}
					}
					mWebView.getSettings().setUserAgentString(sb.toString());
				}
			}
		}
	}
    
    /**
     * Two-phase timeout. The first run, 2 seconds after the request, uses a last-known GPS or
     * network fix when there is one; otherwise it runs again 30 seconds later, and that run
     * cancels the request and reports a timeout if no fix arrived.
     */
    Runnable mLocationRunnable=new Runnable() {
		// Selects which phase the next run performs; reset after the timeout phase.
		boolean mIsWait=false;

		public void run() {
			LocationManager lm=(LocationManager)getSystemService(Context.LOCATION_SERVICE);
			if(lm!=null) {
				if(!mIsWait) {
					Location loc=lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					if(loc ==null) loc=lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					if(loc==null) {
						mIsWait=true;
						getWindow().getDecorView().postDelayed(mLocationRunnable, 30000);
					} else {
						// A last-known fix is passed to the listener as if it had just arrived.
						mLocationListener.onLocationChanged(loc);
					}
				}
				else
				{
					if(mLocating) {
						mLocating=false;
						lm.removeUpdates(mLocationListener);
						dismissDialog(DIALOG_LOADING);
						showMessage(getResources().getString(R.string.text_locate_timeout));
					}
					mIsWait=false;
				}
			}
		}
	};

	LocationListener mLocationListener=new LocationListener() {
		
		public void onStatusChanged(String provider, int status, Bundle extras) {
			XLog.debug("LocationListener.onStatusChanged " + provider + status);			
		}
		
		public void onProviderEnabled(String provider) {
			XLog.debug("onProviderEnabled " + provider);
		}
		
		public void onProviderDisabled(String provider) {
			XLog.debug("onProviderDisabled " + provider);
		}
		
		// Acts only on the first fix while mLocating is set. It stops updates, reads the target
		// and scope from the child's extProps and compares the distance in metres with scope: a
		// fix 450 m away with scope 500 opens the util form, while a larger distance reports being
		// out of the area.
		public void onLocationChanged(Location location) {
			if(mLocating) {
				mLocating=false;
				LocationManager lm=(LocationManager)getSystemService(Context.LOCATION_SERVICE);
				lm.removeUpdates(mLocationListener);
				dismissDialog(DIALOG_LOADING);
				
				// latitude and longitude are expected in extProps alongside scope, and all three
				// must parse as numbers.
				double la=Double.parseDouble(mChild.extProps.getString("latitude"));
				double lo=Double.parseDouble(mChild.extProps.getString("longitude"));
				double scope=Double.parseDouble(mChild.extProps.getString("scope"));
				
				Location distLoc=new Location(LocationManager.GPS_PROVIDER);
				distLoc.setLatitude(la);
				distLoc.setLongitude(lo);
	    		float distance=location.distanceTo(distLoc);
	    		if(distance>scope) {
	    			XLog.debug("Distance: " + distance);	
	    			showMessage(getResources().getString(R.string.text_not_in_ares));	    			
	    		} else {
					XPSForm form=((XPSChannel)getData()).getUtilForm();
					form.formTarget=mChild;
					XPSDataIntent intent=new XPSDataIntent(WebViewActivity.this, form); 
					startActivityForResult(intent, 0);
	    		}
			}
		}
	};			
	
	/**
	 * Created with the first context menu; onContextItemSelected returns false while it is still
	 * null.
	 */
	private ShareUtil mShareUtil=null;
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		if(mShareUtil==null) {
			mShareUtil=new ShareUtil();
			mShareUtil.init(this);
		}
		// Each share option's string resource id serves as both the item id and its title, so the
		// selected item id picks the share target.
		menu.setHeaderTitle(R.string.text_share);
		List<Integer> list=mShareUtil.getShareTextResIds();
		if(list!=null)
			for(int id:list)
				menu.add(0, id, 0, id);
	}
	
	/**
	 * With a child, its title is shared; for an article, its link and its description reduced to
	 * plain text are shared too. If parsing throws, whatever was gathered before is kept. Without
	 * a child, the title-bar title and the current page URL are shared with no content.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		String strLink = null;
		String strTitle = null;
		String strContent = null;
		if( mChild != null ) {
			try {
				XHtmlParser parser = new XHtmlParser();
				if( XPSData.DATA_ARTICLE == mChild.getDataTypeId() ) 
				{
					strContent = parser.getPlainText(((XPSArticle)mChild).description,-1);
					strLink = ((XPSArticle)mChild).link;
				}
				strTitle = mChild.getTitle();
			} catch (Exception e) {
				XLog.error("WebViewActivity onContextItemSelected error:", e);
			}
		} 
		else 
		{
			strTitle = getTitleBar().getTitle();
			strLink = mWebView.getUrl();			
		}
		ShareUtil.Params params = new ShareUtil.Params();
		params.Link = strLink;
		params.Title = strTitle;
		params.Content = strContent;
		return (mShareUtil!=null && mShareUtil.share(this, item.getItemId(), params));
	}
}

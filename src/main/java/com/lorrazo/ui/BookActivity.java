/*
 * Shows a text or HTML e-book one chapter at a time in a single TextView, treating each page as a
 * fixed block of EachPageLineCount lines and scrolling the view to that block's first line.
 * onCreate shows a waiting dialog and starts ParseThread, which builds the chapter list and loads
 * bookmarks off the UI thread, then posts a message whose handler runs initView. initView restores
 * the saved text settings and opens either the first record in recent.dat or the first chapter.
 * changeText measures a chapter to count its lines and pages, and turnPage, setPageTo and
 * gotoBookMark move among those pages, crossing chapter edges through changeChapter. A new text
 * size, a turned screen or a record saved under other settings triggers a recount, and onStop
 * writes the current position back to recent.dat.
 */
package com.lorrazo.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrazo.baseui.BaseActivity;
import com.lorrazo.ebook.ParseEpub;
import com.lorrazo.ebook.ParseTxt;
import com.lorrazo.ebook.XPSBookChapter;
import com.lorrazo.ebook.XPSBookMark;
import com.lorrazo.info.XPSBook;
import com.lorrazo.info.XPSDataArrayStore;
import com.lorrazo.lib.XPSBookRecent;
import com.lorrazo.lib.XPSService;
import com.lorrazo.uiadapter.XPSListItemAdapter;
import com.lorrazo.util.UIUtil;
import com.lorrazo.xlib.ui.XUiStyle;

import java.io.File;
import java.util.ArrayList;

public class BookActivity extends BaseActivity{
	/**
	 * Set in onCreate to the display size minus 20 pixels, and static, so every instance shares
	 * the value from the latest onCreate.
	 */
	public static int DEVICE_WIDTH = 0;
	public static int DEVICE_HEIGHT = 0;
	/**
	 * Message codes that ParseThread sends to handler. The handler runs on the UI thread, so views
	 * are only touched there.
	 */
	private static final int MESSAGE_ID_PARSE_FINISH = 1;
	private static final int MESSAGE_ID_BOOK_NOTEXIST = 2;
	private static final int MESSAGE_ID_BOOK_NOCONTENT = 3;
	XPSBook mBook = null;
	/**
	 * Dialog id passed to showDialog, dismissDialog and onCreateDialog for the progress dialog
	 * shown while the book is parsed.
	 */
	private static final int WAITING_DIALOG = 1;
	/**
	 * Filled from bookmark.dat by ParseThread once parsing succeeds. It stays null if parsing
	 * stops early, so addBookMark creates it on demand and showMarkList and the edit button check
	 * it.
	 */
	XPSDataArrayStore<XPSBookMark> mBookMarks;

	ArrayList<XPSBookChapter> cataloguelist = null;
	int currentChapterIndex = 0; // 所选章节（包括卷）的索引
	/**
	 * currentChapterTotalLine is the wrapped line count from the last measure, and
	 * currentChapterPageCount is that count divided by lines per page, rounded up.
	 */
	int currentChapterPageCount = 0;
	int currentChapterTotalLine = 0;
	int currentPageStartLine = 0;
	int currentPageIndex = 1;
	ImageButton ibtnOption = null;// 设置
	FrameLayout llpagesbar = null; // 翻页条
	LinearLayout llbottombar = null;// 下部工具条
	LinearLayout llbg = null;// book’s bg;
	LinearLayout llcatalogue = null; // Catalogue list;
	XPSListItemAdapter adapter = null;
	ListView lvCatalogue = null;
	WebView web = null;

	LinearLayout llbookmark = null; // Books mark list;
	ListView lvBookMarks = null;
	XPSListItemAdapter bmarkAdapter = null;
	Button btnmarkback = null;
	Button btnBackShelf = null;
	TextView tvbookname = null;
	Button btnbookname = null;
	ImageButton ibtnbookname = null;
	Button btnedit = null;
	Button btnfinish = null;

	TextView tvcontent = null;
	int pagelineCount = 0;

	SeekBar sbar = null;
	FrameLayout topBar = null;
	FrameLayout flmarktop = null;
	FrameLayout flcataloguetop = null;
	TextView tvpagecount = null;

	SharedPreferences sharepXPS = null;
	/**
	 * Lines per page, indexed by the text size index: {35, 24, 16} in portrait and {20, 14, 9} in
	 * landscape. onCreate and cfgChanged replace it whenever the orientation is read.
	 */
	public int[] BookPageLineCountArray = null;

	/**
	 * Starts from the static DEVICE_WIDTH at construction. onCreate and cfgChanged reassign it
	 * before a chapter is measured with it as the exact width.
	 */
	public int CONTENT_WIDTH = DEVICE_WIDTH;
	/**
	 * WINDOWS_WIDTH sets the tap zones in onTouchEvent and the wrap width in getShowLines.
	 * calculateWindowSize recomputes both values from the current display.
	 */
	int WINDOWS_WIDTH;
	int WINDOWS_HEIGHT;
	public boolean isVertical = true;

	TextPaint paint;

	/**
	 * These indexes are static, so they carry over between openings of this screen. They are
	 * compared with BookSettingActivity's values to find out which settings changed, and
	 * oldTextSizeIndex selects both the font size and the lines per page.
	 */
	private static int oldTextSizeIndex = 1;
	private static int oldTextColorIndex = 0;
	private static int oldBookBgColorIndex = 0;
	/**
	 * Lines per page now in force. The default of 24 is the portrait value for size index 1.
	 * initView, reCalculatePages and cfgChanged reassign it from BookPageLineCountArray.
	 */
	static int EachPageLineCount = 24;

	public static String Prefix_LoadBook = "content://com.android.htmlfileprovider";

	public static String PreferenceName = "Sharep_XPS";
	/**
	 * Request code for BookSettingActivity. onActivityResult only acts on results carrying this
	 * code.
	 */
	public static int RCodeSetting = 1;

	public String strLast = null;
	/**
	 * Each flag holds what the next tap does: when it is true, that tap shows the bar, and then
	 * the flag flips.
	 */
	private boolean ifShowPageBar = true;
	private boolean ifShowToolBar = true;

	/**
	 * Null until changeChapter first succeeds. cfgChanged and addBookMark treat null as "no
	 * chapter is shown yet".
	 */
	public XPSBookChapter currentChapter = null;

	static ArrayList<String> currentPageList = new ArrayList<String>();

	/**
	 * Called from ParseThread's worker thread. handler was created with this activity on the UI
	 * thread, so handleMessage runs there.
	 */
	private void sendMessage(int what) {
		Message message = new Message();
		message.what = what;
		handler.sendMessage(message);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		cfgChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (RCodeSetting == requestCode) {
			if (resultCode == RESULT_OK) {
				if (oldTextColorIndex != BookSettingActivity.textColor) {
					tvcontent.setTextColor(getResources().getColor(
							BookSettingActivity.TextColorIdArray[BookSettingActivity.textColor]));
					oldTextColorIndex = BookSettingActivity.textColor;
				}
				if (oldBookBgColorIndex != BookSettingActivity.bookBgColor) {
					llbg.setBackgroundResource(BookSettingActivity.BookBgColorIdArray[BookSettingActivity.bookBgColor]);
					tvcontent.setBackgroundResource(BookSettingActivity.BookBgColorIdArray[BookSettingActivity.bookBgColor]);
					oldBookBgColorIndex = BookSettingActivity.bookBgColor;
				}
				if (oldTextSizeIndex != BookSettingActivity.textSize) {
					boolean enlarged = oldTextSizeIndex < BookSettingActivity.textSize;
					oldTextSizeIndex = BookSettingActivity.textSize;
					XPSBookMark mark = null;
					String strPath = mBook.path	+ File.separator + "recent.dat";
					XPSDataArrayStore<XPSBookMark> marks = new XPSDataArrayStore<XPSBookMark>(strPath, this);
					marks.load();
					if (marks.size() > 0) {
						mark = marks.get(0);
					}
					reCalculatePages(mark, enlarged, oldTextSizeIndex);
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    		// BaseActivity supplies the book. Without one there is nothing to show.
	    		if(getData() == null){
	    			Toast.makeText(this, "找不到当前电子书。", Toast.LENGTH_SHORT).show();
	    			finish();
	    			return;
	    		}
	    		mBook = (XPSBook) getData();
	    		int nBookType = mBook.getBookType();
	    		// When the ebook resource flag is not "true", or the book is neither text nor
	    		// HTML, the file is handed to an outside viewer and this screen closes.
	    		if(!"true".equals(getResources().getString(R.string.ebook)) 
	    
	    		        || (XPSBook.TYPE_TXT != nBookType && XPSBook.TYPE_HTML != nBookType)){
	    			// 非电子书，直接打开文件
	    			UIUtil.getInstance().openFile(mBook.getFile(), this);
	    			finish();
	    			return;
	    		}
	    		
			DisplayMetrics dm = new DisplayMetrics();
			// 取得窗口属性
			this.getWindowManager().getDefaultDisplay().getMetrics(dm);
			// 窗口的宽度
			DEVICE_WIDTH = dm.widthPixels - 20;
			DEVICE_HEIGHT = dm.heightPixels - 20;

			Log.v("path", "DEVICE_WIDTH=" + DEVICE_WIDTH + ";DEVICE_HEIGHT="
					+ DEVICE_HEIGHT);
			
		
			// The lines-per-page table depends on the orientation at start. cfgChanged repeats
			// this choice after rotation.
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {// 横向
				BookPageLineCountArray = new int[] { 20, 14, 9 };
				CONTENT_WIDTH = DEVICE_WIDTH;
				isVertical = false;
				Log.i("info", "landscape");
			} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {// 竖向
				BookPageLineCountArray = new int[] { 35, 24, 16 };
				CONTENT_WIDTH = DEVICE_WIDTH;
				isVertical = true;
				Log.i("info", "portrait");
			}

			// The handler and initView dismiss it once parsing ends.
			showDialog(WAITING_DIALOG);
			sharepXPS = this.getSharedPreferences(PreferenceName, Context.MODE_PRIVATE);

			XPSBookRecent.getInstance().addBookId(mBook.getDataId());
			
	    	// The parse thread starts before the layout is inflated. Its finish message can only
	    	// be handled on the UI thread after onCreate returns, by which time findViewsById has
	    	// set every view that initView uses.
	    	if(XPSBook.TYPE_TXT == nBookType || XPSBook.TYPE_HTML == nBookType){
			new ParseThread(mBook).start();

			this.setContentView(R.layout.book);
			tvcontent = (TextView) findViewById(R.id.TextView01);
			calculateWindowSize(true);
			findViewsById();
	    	
	    	// The title is set here and set again in initView once parsing ends.
	    	setTitle(mBook.title);
	    	
	    	tvbookname.setText(mBook.title);
	    	}
	    	else{
	    		Toast.makeText(this, "暂不支持当前电子书格式！", Toast.LENGTH_SHORT).show();
	    		finish();
	    	}
	}

	/**
	 * Parses the book file into chapters on a worker thread. It writes cataloguelist and
	 * mBookMarks on the activity and then reports back through handler. EPUB books need readOPF
	 * before readNCX, and a null chapter list from readNCX is reported as empty content. Any other
	 * format is read as plain text.
	 */
	private class ParseThread extends Thread {
		XPSBook mBook = null;

		public ParseThread(XPSBook book) {
			this.mBook = book;
		}

		@Override
		public void run() {
			File file = new File(mBook.file);        
			if(!file.exists()){
				sendMessage(MESSAGE_ID_BOOK_NOTEXIST);
				return;
			}
			if (".epub".equalsIgnoreCase(mBook.format)) {
				ParseEpub parser = new ParseEpub(mBook.file);
				parser.readOPF();
				cataloguelist = parser.readNCX();
				if(cataloguelist == null){
					sendMessage(MESSAGE_ID_BOOK_NOCONTENT);
					return;
				}
			} else {
				cataloguelist = ParseTxt.readTXT(mBook.file);
			}

			// Bookmarks live in bookmark.dat in the book's own directory, and the last reading
			// position lives in recent.dat in the same place.
			String strPath = mBook.path + File.separator + "bookmark.dat";
			mBookMarks = new XPSDataArrayStore<XPSBookMark>(strPath, BookActivity.this);
			mBookMarks.load();
			sendMessage(MESSAGE_ID_PARSE_FINISH);
		}
	}

	// 查找控件
	private void findViewsById() {
	    	
	    	// Header text and background colors come from the "header" UI style in the service
	    	// config. Without that style they fall back to white text on black.
	    	int nHeaderFontColor = 0;
	    	int nHeaderBgColor = 0;
	    	XUiStyle style = XPSService.getInstance().getConfig().getUiStyle("header");
	    	if(style != null){
	    		nHeaderFontColor = UIUtil.getInstance().stringToColor(style.get("fontcolor"));
	    		nHeaderBgColor = UIUtil.getInstance().stringToColor(style.get("bgcolor"));
	    	}
	    	else{
	    		nHeaderFontColor = UIUtil.getInstance().stringToColor("#FFFFFF");
	    			nHeaderBgColor = UIUtil.getInstance().stringToColor("#000000");
	    	}
	    	
		llbg = (LinearLayout) findViewById(R.id.llbg);
		flmarktop = (FrameLayout) findViewById(R.id.flmarktop);
		flmarktop.setBackgroundColor(nHeaderBgColor);
		flcataloguetop = (FrameLayout) findViewById(R.id.fltitle);
		flcataloguetop.setBackgroundColor(nHeaderBgColor);

		topBar = (FrameLayout) findViewById(R.id.fltopbar);
		topBar.setBackgroundColor(nHeaderBgColor);
		ibtnOption = (ImageButton) findViewById(R.id.imgbtnoption);
		ibtnOption.setOnClickListener(listener);
		
		btnBackShelf = (Button) findViewById(R.id.btnbackshelf);
		btnBackShelf.setTextColor(nHeaderFontColor);
		btnBackShelf.setOnClickListener(listener);
		
		tvbookname = (TextView) findViewById(R.id.tvtitle);
		tvbookname.setTextColor(nHeaderFontColor);
		
		
		TextView tvcataloguetitle = (TextView) findViewById(R.id.TextView02);
		tvcataloguetitle.setTextColor(nHeaderFontColor);
		btnbookname = (Button) findViewById(R.id.btnbackbook);
		btnbookname.setTextColor(nHeaderFontColor);
		btnbookname.setOnClickListener(listener);

		tvpagecount = (TextView) findViewById(R.id.tvpage);

		web = (WebView) findViewById(R.id.myweb);
		
		llpagesbar = (FrameLayout) findViewById(R.id.llchangepage);

		llbottombar = (LinearLayout) findViewById(R.id.llbottombar);

		sbar = (SeekBar) findViewById(R.id.SeekBar01);

		sbar.setOnSeekBarChangeListener(barListener);

		llcatalogue = (LinearLayout) findViewById(R.id.llcatalogue);
		lvCatalogue = (ListView) findViewById(R.id.lvcatalogue);
		adapter = new XPSListItemAdapter(this);
		lvCatalogue.setOnItemClickListener(new ListView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions from the list include header rows, so they are shifted to adapter
				// positions, and the adapter then maps each position to a chapter index.
				position = position - lvCatalogue.getHeaderViewsCount();
				currentChapterIndex = adapter.getDataIndex(position);
				if (changeChapter()) {
					changeText(true);
					sbar.setProgress(currentPageIndex);
					tvpagecount.setText(String.valueOf(currentPageIndex) + "/"
							+ String.valueOf(currentChapterPageCount));
					// The scroll is posted so it runs after the layout pass requested by setText
					// and setLines. The bounds check skips it when the start line lies outside the
					// new layout.
					tvcontent.post(new Runnable() {
						public void run() {
							if (currentPageStartLine >= 0
									&& currentPageStartLine < tvcontent
											.getLineCount()) {
								int offset = tvcontent.getLayout()
										.getLineTop(currentPageStartLine);
								tvcontent.scrollTo(0, offset);
							}
						}
					});
					llcatalogue.setVisibility(View.GONE);
				}
			}
		});
		
		// enableEdit gives the adapter this click listener, so an item's delete button reaches the
		// btn_delete_item branch with its bookmark as the view tag.
		bmarkAdapter = new XPSListItemAdapter(this);
		bmarkAdapter.enableEdit(listener);
		
		llbookmark = (LinearLayout) findViewById(R.id.llbookmarks);
		lvBookMarks = (ListView) findViewById(R.id.lvbookmark);
		lvBookMarks
				.setOnItemClickListener(new ListView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						// The adapter index is mapped back to the bookmark's index in mBookMarks
						// before the jump.
						position = position - lvBookMarks.getHeaderViewsCount();
						int nIdx = bmarkAdapter.getDataIndex(position);
						XPSBookMark mark = mBookMarks.get(nIdx);
						gotoBookMark(mark);
						llbookmark.setVisibility(View.GONE);
					}
				});
		TextView marktitle = (TextView) findViewById(R.id.TextView03);
		marktitle.setTextColor(nHeaderFontColor);
		btnmarkback = (Button) findViewById(R.id.btnmarkback);
		btnmarkback.setTextColor(nHeaderFontColor);
		btnmarkback.setOnClickListener(listener);

		btnedit = (Button) findViewById(R.id.btnedit);
		btnedit.setTextColor(nHeaderFontColor);
		btnedit.setOnClickListener(listener);
		btnfinish = (Button) findViewById(R.id.btnfinish);
		btnfinish.setTextColor(nHeaderFontColor);
		btnfinish.setOnClickListener(listener);

		ImageButton imgbleft = (ImageButton) findViewById(R.id.ibtnleft);
		imgbleft.setOnClickListener(listener);

		ImageButton imgbright = (ImageButton) findViewById(R.id.ibtnright);
		imgbright.setOnClickListener(listener);

		ImageView imgvcatalogue = (ImageView) findViewById(R.id.imgvcatalogue);
		imgvcatalogue.setOnClickListener(listener);

		ImageView imgvbookmark = (ImageView) findViewById(R.id.imgvbmarks);
		imgvbookmark.setOnClickListener(listener);

		ImageView imgvaddbookmark = (ImageView) findViewById(R.id.imgvbookmark);
		imgvaddbookmark.setOnClickListener(listener);

		ImageView imgvshowpagebar = (ImageView) findViewById(R.id.imgvshowpagebar);
		imgvshowpagebar.setOnClickListener(listener);

	}

	/**
	 * One listener serves every button and image on the page, branching on the clicked view's id.
	 */
	View.OnClickListener listener = new View.OnClickListener() {

		public void onClick(View v) {

		    	int viewId = v.getId();
		    	
			// 点击设置
		    	if(viewId == R.id.imgbtnoption){
				// Saves the current position to recent.dat before settings open, so that a text
				// size change can find the same text again in onActivityResult.
				addBookMark(true);
				Intent option = new Intent(BookActivity.this,BookSettingActivity.class);
				startActivityForResult(option, RCodeSetting);
			}
			// 点击BookActivity上目录
			else if(viewId == R.id.btnbackbook){
				llcatalogue.setVisibility(View.GONE);
			}
			// 点击左上返回
			else if (viewId == R.id.btnbackshelf){
				BookActivity.this.finish();
			}
			// 点击翻页条的左
			else if(viewId == R.id.ibtnleft){
				turnPage(false);
			}
			// 点击翻页条的右
			else if (viewId == R.id.ibtnright){
				turnPage(true);
			}
			// 点击翻页条上目录按钮
			else if (viewId == R.id.imgvcatalogue){
				llcatalogue.setVisibility(View.VISIBLE);
			}
			// 点击翻页条上BookMark
			else if (viewId == R.id.imgvbmarks){
				showMarkList(false);
			}
			// 点击翻页条做Bookmark
			else if (viewId == R.id.imgvbookmark){
				addBookMark(false);
				Toast.makeText(BookActivity.this, "添加书签成功！",
						Toast.LENGTH_SHORT).show();
			}
			// 点击显示/隐藏翻页条
			else if (viewId == R.id.imgvshowpagebar){
				if (ifShowPageBar) {
					llpagesbar.setVisibility(View.VISIBLE);
					ifShowPageBar = ifShowPageBar ? false : true;
				} else {
					llpagesbar.setVisibility(View.GONE);
					ifShowPageBar = ifShowPageBar ? false : true;
				}
			}
			// 点击BookMark上目录
			else if (viewId == R.id.btnmarkback){
				llbookmark.setVisibility(View.GONE);
			}
			// 点击BookMark上编辑
			else if (viewId == R.id.btnedit){
				btnfinish.setVisibility(View.VISIBLE);
				btnedit.setVisibility(View.GONE);
				// Edit mode is only entered once bookmarks have been loaded.
				if(null != mBookMarks){
					bmarkAdapter.setEditMode(true);
					bmarkAdapter.notifyDataSetInvalidated();
					lvBookMarks.invalidateViews();
				}
			}
			// 点击BookMark上完成
			else if (viewId == R.id.btnfinish){
				btnedit.setVisibility(View.VISIBLE);
				btnfinish.setVisibility(View.GONE);
				bmarkAdapter.setEditMode(false);
				bmarkAdapter.notifyDataSetInvalidated();
				lvBookMarks.invalidateViews();
			}
			// 点击BookMark中删除一项
			else if(viewId == R.id.btn_delete_item){
				// The view tag is the bookmark to drop. The list is rebound to show the removal,
				// and the store is then written to bookmark.dat.
				mBookMarks.remove(v.getTag());
				showMarkList(true);
				mBookMarks.save();
			}
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case WAITING_DIALOG:
			ProgressDialog waitDlg = new ProgressDialog(this);
			dialog = waitDlg;
			waitDlg.setCancelable(true);
			waitDlg.setTitle(getResources().getString(R.string.alert_title));
			waitDlg.setMessage(getResources().getString(R.string.dataloading));
			waitDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Usable window size: 20 pixels less than the display in width, and 70 pixels less in height.
	 * The metrics are read fresh, so after rotation they give the turned size.
	 */
	public void calculateWindowSize(boolean isvertical) {
		DisplayMetrics dis = getResources().getDisplayMetrics();
		WINDOWS_WIDTH = dis.widthPixels - 20;
		WINDOWS_HEIGHT = dis.heightPixels - 20
				- 50;
	}

	/**
	 * Error codes close the dialog and the screen. On success initView dismisses the dialog itself
	 * after the first page is placed.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MESSAGE_ID_PARSE_FINISH:
				initView();
				break;
			case MESSAGE_ID_BOOK_NOTEXIST:
				Toast.makeText(BookActivity.this, "您选择的文件不存在，请重新查看或检查是否有SDCard。", Toast.LENGTH_SHORT).show();
				dismissDialog(WAITING_DIALOG);
				finish();
				break;
			case MESSAGE_ID_BOOK_NOCONTENT:
				Toast.makeText(BookActivity.this, "您选择的文件内容为空。", Toast.LENGTH_SHORT).show();
				dismissDialog(WAITING_DIALOG);
				finish();
				break;
			}
		}
	};

	private void initView() {
		// An EPUB without its navigation file or chapter list only drops the dialog and shows
		// nothing.
		if(mBook.format.equalsIgnoreCase(".epub")){
			if(ParseEpub.ncxAtRootPath == null || cataloguelist == null){
				dismissDialog(WAITING_DIALOG);
				return;
			}
		}
		tvbookname.setText(mBook.title);
		tvbookname.setSelected(true);
		String strName = mBook.title;
		// The shorter label on the back buttons keeps the first five characters plus "..". For
		// example, "A Tale of Two Cities" becomes "A Tal..".
		if(strName != null && strName.length() > 5){
			strName = strName.substring(0, 5) + "..";
		}
		btnbookname.setText(strName);
		btnmarkback.setText(strName);
		
		adapter.setDatas(cataloguelist);
		lvCatalogue.setAdapter(adapter);

		// 获取最后一次设置的内容和书的状态（Size，textColor，BgColor）
		if (sharepXPS != null) {
			// Restores the text color, text size and background index saved under text_color,
			// text_size and bookbg, falling back to BookSettingActivity's defaults.
			oldTextColorIndex = sharepXPS.getInt("text_color",
					BookSettingActivity.DEFAULT_TEXTCOLOR_INDEX);
			tvcontent.setTextColor(getResources().getColor(
					BookSettingActivity.TextColorIdArray[oldTextColorIndex]));
			oldTextSizeIndex = sharepXPS.getInt("text_size",
					BookSettingActivity.DEFAULT_TEXTSIZE_INDEX);
			tvcontent.setTextSize(BookSettingActivity.TextSizeArray[oldTextSizeIndex]);
			// Lines per page must match the saved text size before gotoBookMark or startFirst
			// measure the chapter.
			EachPageLineCount = BookPageLineCountArray[oldTextSizeIndex];
			oldBookBgColorIndex = sharepXPS.getInt("bookbg",
					BookSettingActivity.DEFAULT_BOOKBG_COLOR_INDEX);
			tvcontent.setBackgroundResource(BookSettingActivity.BookBgColorIdArray[oldBookBgColorIndex]);
			llbg.setBackgroundResource(BookSettingActivity.BookBgColorIdArray[oldBookBgColorIndex]);
		}
		// 获取RecentData
		String strPath = mBook.path	+ File.separator + "recent.dat";
		XPSDataArrayStore<XPSBookMark> marks = new XPSDataArrayStore<XPSBookMark>(strPath, this);
		marks.load();
		if (marks.size() > 0) {
			XPSBookMark mark = marks.get(0);
			gotoBookMark(mark);
		} else {
			startFirst();
		}
		dismissDialog(WAITING_DIALOG);

	}
	// 跳转书签
	private void gotoBookMark(XPSBookMark mark) {

		// When the saved chapter index is outside the chapter list, changeChapter shows a toast
		// and returns false, and nothing here changes the text.
		currentChapterIndex = mark.chapter;
		if (changeChapter()) {
			changeText(true);
			// A page number only means the same text at the same size and orientation. Otherwise the
			// page is found again by searching for the saved startString: forward for a larger size,
			// or for landscape's fewer lines at the same size.
			if (oldTextSizeIndex == mark.fontSize && isVertical == mark.isvertical) {
				currentPageIndex = mark.page;
				currentPageStartLine = (currentPageIndex - 1)
						* EachPageLineCount;
				sbar.setProgress(currentPageIndex);
				tvcontent.post(new Runnable() {
					public void run() {
						if (currentPageStartLine >= 0
								&& currentPageStartLine < tvcontent
										.getLineCount()) {
							int offset = tvcontent.getLayout().getLineTop(
									currentPageStartLine);
							tvcontent.scrollTo(0, offset);
						}
					}
				});
				tvpagecount.setText(String.valueOf(currentPageIndex) + "/"
						+ String.valueOf(currentChapterPageCount));
			} else if (oldTextSizeIndex < mark.fontSize
					|| (oldTextSizeIndex == mark.fontSize && isVertical)) {
				reCalculatePages(mark, false, oldTextSizeIndex);
			} else {
				reCalculatePages(mark, true, oldTextSizeIndex);
			}
		}
	}
	// 跳转当前章节的第一页
	private void startFirst() {
		if (changeChapter()) {
			changeText(true);
			sbar.setProgress(currentPageIndex);
			tvpagecount.setText(String.valueOf(currentPageIndex) + "/"
					+ String.valueOf(currentChapterPageCount));
			tvcontent.post(new Runnable() {
				public void run() {
					if (currentPageStartLine >= 0
							&& currentPageStartLine < tvcontent.getLineCount()) {
						int offset = tvcontent.getLayout().getLineTop(
								currentPageStartLine);
						tvcontent.scrollTo(0, offset);
					}
				}
			});
		} else {
			dismissDialog(WAITING_DIALOG);
		}

	}
	// 切换章节
	private boolean changeChapter() {

		boolean bRet = true;
		if (currentChapterIndex >= cataloguelist.size()) {
			bRet = false;
			Toast.makeText(this, "已经是最后页面，不能再翻页", Toast.LENGTH_SHORT).show();
		} else if (currentChapterIndex < 0) {
			bRet = false;
			Toast.makeText(this, "已经是最开始页面，不能再翻页", Toast.LENGTH_SHORT).show();
		} else {
			currentChapter = cataloguelist.get(currentChapterIndex);
			if (currentChapter == null) {
				bRet = false;
			}
		}

		return bRet;
	}
	// 在当前章节跳转页地址
	private void setPageTo(int endpage) {
		currentPageStartLine = (endpage - 1) * EachPageLineCount;
		currentPageIndex = endpage;
		sbar.setProgress(currentPageIndex);
		tvpagecount.setText(String.valueOf(currentPageIndex) + "/"
				+ String.valueOf(currentChapterPageCount));
		tvcontent.post(new Runnable() {
			public void run() {
				if (currentPageStartLine >= 0
						&& currentPageStartLine < tvcontent.getLineCount()) {
					int offset = tvcontent.getLayout().getLineTop(
							currentPageStartLine);
					tvcontent.scrollTo(0, offset);
				}
			}
		});

	}
	// 当前章节一共几页
	private int calculatePageCount(int totalLineCount, int eachPageLineCount) {
		// Ceiling division. For example, 50 lines at 24 per page gives 2 with a remainder of 2, so
		// 3 pages. An empty chapter of 0 lines gives 0 pages.
		int count = 0;
		int mod = totalLineCount % eachPageLineCount;
		count = totalLineCount / eachPageLineCount;
		if (mod != 0) {
			count = count + 1;
		}
		return count;
	}
	// 显示书签列表
	private void showMarkList(boolean reflash) {
		// The adapter is rebound on every call, so a deletion shows up immediately.
		if (mBookMarks == null) {
			Toast.makeText(this, "书签内容为空，请先添加。", Toast.LENGTH_SHORT).show();
		} else {
			bmarkAdapter.setDatas(mBookMarks);
			lvBookMarks.setAdapter(bmarkAdapter);
			llbookmark.setVisibility(View.VISIBLE);
		}
	}
	// 翻页
	private void turnPage(boolean isforward) {
		boolean bContinue = true;
		if (isforward) {
			currentPageIndex++;
		} else {
			currentPageIndex--;
		}
		currentPageStartLine = (currentPageIndex - 1) * EachPageLineCount;
		if (currentPageStartLine >= currentChapterTotalLine) {
			currentChapterIndex++;
			if (changeChapter()) {
				// changeText replaces the page index and start line that were just computed.
				changeText(true);
			} else {
				// no next chapter: stay on the last page
				currentChapterIndex--;
				currentPageIndex--;
				currentPageStartLine -= EachPageLineCount;
				bContinue = false;
				return;
			}
		} else if (currentPageStartLine < 0) {
			currentChapterIndex--;
			if (changeChapter()) {
				changeText(false);
			} else {
				// no previous chapter: stay on the first page
				currentChapterIndex++;
				currentPageIndex++;
				currentPageStartLine += EachPageLineCount;
				bContinue = false;
				return;
			}
		}
		if (bContinue) {
			sbar.setProgress(currentPageIndex);
			tvpagecount.setText(String.valueOf(currentPageIndex) + "/"
					+ String.valueOf(currentChapterPageCount));
			tvcontent.post(new Runnable() {
				public void run() {
					if (currentPageStartLine >= 0
							&& currentPageStartLine < tvcontent.getLineCount()) {
						int offset = tvcontent.getLayout().getLineTop(
								currentPageStartLine);
						tvcontent.scrollTo(0, offset);
					}
				}
			});
		}
	}
	// 改变章节的显示信息
	private void changeText(boolean bnextChapter) {

		tvcontent.setText(currentChapter.lines);
		tvcontent.setLines(EachPageLineCount);

		tvcontent.measure(View.MeasureSpec.makeMeasureSpec(CONTENT_WIDTH,
				View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		currentChapterTotalLine = tvcontent.getLineCount();
		currentChapterPageCount = calculatePageCount(currentChapterTotalLine,
				EachPageLineCount);
		sbar.setMax(currentChapterPageCount);
		sbar.refreshDrawableState();
		// Progress is cleared here, and every caller sets it again after choosing the page.
		sbar.setProgress(0);
		if (bnextChapter) {
			currentPageStartLine = 0;
			currentPageIndex = 1;
		} else {
			currentPageStartLine = (currentChapterPageCount - 1)
					* EachPageLineCount;
			currentPageIndex = currentChapterPageCount;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back closes the screen, and onStop then records the position.
			this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// When onCreate stopped early without a book, onStart skips openData.
		if(mBook != null)
			openData();
	}
	// 重新计算页数
	private void reCalculatePages(XPSBookMark mark, boolean ifbigger,
			int newsizeindex) {
		EachPageLineCount = BookPageLineCountArray[newsizeindex];
		tvcontent.setText(currentChapter.lines);
		tvcontent.setLines(EachPageLineCount);

		tvcontent.setTextSize(BookSettingActivity.TextSizeArray[newsizeindex]);

		tvcontent.measure(View.MeasureSpec.makeMeasureSpec(CONTENT_WIDTH,
				View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		currentChapterTotalLine = tvcontent.getLineCount();
		StaticLayout layout = (StaticLayout) tvcontent.getLayout();
		if (mark != null) {
			String markline = mark.startString;
			int pindex = mark.page;
			currentChapterPageCount = calculatePageCount(
					currentChapterTotalLine, EachPageLineCount);
			int start = 0;
			int end = 0;
			if (ifbigger) {
				for (int i = pindex; i <= currentChapterPageCount; i++) {
					start = layout.getLineStart((i - 1) * EachPageLineCount);
					if (i * EachPageLineCount > (currentChapterTotalLine - 1)) {
						end = layout.getLineStart(currentChapterTotalLine - 1);
					} else {
						end = layout.getLineStart(i * EachPageLineCount);
					}
					String s = currentChapter.lines.substring(start, end);
					if (s.contains(markline)) {
						pindex = i;
						break;
					}
				}
			} else {
				// Counting down starts no higher than the new page count, so the line offsets stay
				// inside the layout.
				for (int i = Math.min(pindex, currentChapterPageCount); i > 0; i--) {
					start = layout.getLineStart((i - 1) * EachPageLineCount);
					if (i * EachPageLineCount > (currentChapterTotalLine - 1)) {
						end = layout.getLineStart(currentChapterTotalLine - 1);
					} else {
						end = layout.getLineStart(i * EachPageLineCount);
					}
					String s = currentChapter.lines.substring(start, end);
					if (s.contains(markline)) {
						pindex = i;
						break;
					}
				}
			}
			if (pindex > currentChapterPageCount) {
				pindex = currentChapterPageCount;
			}
			if (pindex == 0) {
				pindex = 1;
			}
			currentPageIndex = pindex;
			currentPageStartLine = (pindex - 1) * EachPageLineCount;
			tvpagecount.setText(String.valueOf(currentPageIndex) + "/"
					+ String.valueOf(currentChapterPageCount));
			sbar.setMax(currentChapterPageCount);
			sbar.setProgress(currentPageIndex);
			tvcontent.post(new Runnable() {
				public void run() {
					if (currentPageStartLine >= 0
							&& currentPageStartLine < tvcontent.getLineCount()) {
						int offset = tvcontent.getLayout().getLineTop(
								currentPageStartLine);
						tvcontent.scrollTo(0, offset);
					}
				}
			});
		}
	}

	/**
	 * Re-wraps the shown chapter after rotation at the current text size. The page number is kept
	 * and clamped to the new page count rather than searched for by text, so the same number may
	 * now show different words. For example, page 9 becomes page 7 when only 7 pages remain.
	 */
	private void cfgChanged() {

		// The tap zones and the text width follow the turned window.
		calculateWindowSize(isVertical);
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			BookPageLineCountArray = new int[] { 20, 14, 9 };
			CONTENT_WIDTH = WINDOWS_WIDTH;
			isVertical = false;
			Log.i("info", "landscape");
		} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			BookPageLineCountArray = new int[] { 35, 24, 16 };
			CONTENT_WIDTH = WINDOWS_WIDTH;
			isVertical = true;
			Log.i("info", "portrait");
		}
		// Still parsing: initView lays out the first chapter with these counts.
		if (currentChapter == null) {
			return;
		}
		EachPageLineCount = BookPageLineCountArray[oldTextSizeIndex];
		tvcontent.setText(currentChapter.lines);
		tvcontent.setLines(EachPageLineCount);

		tvcontent.setTextSize(BookSettingActivity.TextSizeArray[oldTextSizeIndex]);
		tvcontent.measure(View.MeasureSpec.makeMeasureSpec(CONTENT_WIDTH,
				View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		currentChapterTotalLine = tvcontent.getLineCount();

		currentChapterPageCount = calculatePageCount(currentChapterTotalLine,
				EachPageLineCount);
		tvpagecount.setText(String.valueOf(currentPageIndex) + "/"
				+ String.valueOf(currentChapterPageCount));
		if (currentPageIndex > currentChapterPageCount) {
			currentPageIndex = currentChapterPageCount;
		}
		currentPageStartLine = (currentPageIndex - 1) * EachPageLineCount;
		sbar.setMax(currentChapterPageCount);
		sbar.setProgress(currentPageIndex);
		tvcontent.post(new Runnable() {
			public void run() {
				if (currentPageStartLine >= 0
						&& currentPageStartLine < tvcontent.getLineCount()) {
					int offset = tvcontent.getLayout().getLineTop(
							currentPageStartLine);
					tvcontent.scrollTo(0, offset);
				}
			}
		});

	}

	@Override
	protected void onStop() {
		super.onStop();
		// Every stop, including leaving for settings, saves the position to recent.dat for the
		// next opening.
		addBookMark(true);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {

			float x = event.getX();
			event.getY();

			if (x > WINDOWS_WIDTH / 2 + 30) {
				turnPage(true);
			} else if (x < WINDOWS_WIDTH / 2 - 30) {
				turnPage(false);
			} else if ((WINDOWS_WIDTH / 2 - 30) < x
					&& x < (WINDOWS_WIDTH / 2 + 30)) {
				if (ifShowToolBar) {
					llbottombar.setVisibility(View.GONE);
					ifShowToolBar = ifShowToolBar ? false : true;
				} else {
					llbottombar.setVisibility(View.VISIBLE);
					ifShowToolBar = ifShowToolBar ? false : true;
				}
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void dataDidFinish(int flag){
		
	}
	
	
	SeekBar.OnSeekBarChangeListener barListener = new SeekBar.OnSeekBarChangeListener() {

		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Dragging only logs the progress. The page changes on release.
			Log.v("onProgressChanged()", String.valueOf(progress) + ", "
					+ String.valueOf(fromUser));
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
			Log.v("onStopTrackingTouch()", String.valueOf(seekBar.getProgress()));
			// Progress is used directly as the 1-based page number.
			setPageTo(seekBar.getProgress());
		}
	};

	/**
	 * Width of the text laid out on one unbroken line.
	 */
	public float getShowWidth(String text, TextPaint paint) {
		return Layout.getDesiredWidth(text, paint); // 实际画的宽度
	}

	/**
	 * Counts the wrapped lines needed for text at WINDOWS_WIDTH, rounding up and never returning
	 * fewer than 1. For example, a width of 1000 at 460 gives 2 with a remainder, so 3, while
	 * exactly 920 gives 2.
	 */
	public int getShowLines(String text) {
		int showLines = 0;
		if (text == null || text.length() == 0
				|| getShowWidth(text, paint) < WINDOWS_WIDTH) {
			showLines = 1;
		} else if (getShowWidth(text, paint) % WINDOWS_WIDTH == 0) {
			showLines = (int) (getShowWidth(text, paint) / WINDOWS_WIDTH);
		} else if (getShowWidth(text, paint) % WINDOWS_WIDTH > 0) {
			showLines = (int) (getShowWidth(text, paint) / WINDOWS_WIDTH) + 1;
		}
		return showLines;
	}

	/**
	 * Returns the first length/2 - 1 characters. For example, "abcdefgh" has length 8, so it
	 * returns substring(0, 3), which is "abc".
	 */
	public String getHalfStr(String str) {
		String string = "";
		if (str != null && !str.equalsIgnoreCase("") && str.length() != 0) {
			string = str.substring(0, str.length() / 2 - 1);
		} else {
			string = "";
		}
		return string;
	}

	/**
	 * Records the page now shown as a bookmark, or as the recent position when recent is true, and
	 * returns the result of the store's save. Nothing is written until a chapter is shown and the
	 * start line lies inside it.
	 */
	public boolean addBookMark(boolean recent) {
		boolean bRet = false;
		if (tvcontent == null || currentChapter == null
				|| currentChapter.lines == null) {
			return bRet;
		}
		if(currentPageStartLine < 0 || currentPageStartLine >= currentChapterTotalLine)
			return bRet;
		
		XPSBookMark mark = new XPSBookMark();
		mark.chapter = currentChapterIndex;
		mark.page = currentPageIndex;
		// The size index and orientation are stored so that gotoBookMark can tell whether the page
		// number still fits the current settings.
		mark.fontSize = oldTextSizeIndex;
		mark.isvertical = isVertical;
		mark.location = currentPageStartLine;
		StaticLayout layout = (StaticLayout) tvcontent.getLayout();
		int start = layout.getLineStart(currentPageStartLine);
		// About ten characters from the top of the page become startString, the text
		// reCalculatePages searches for. Near the chapter's end the cut stops at length - 1.
		int end = start + 10;
		if (end >= currentChapter.lines.length()) {
			end = currentChapter.lines.length() - 1;
		}
		mark.startString = currentChapter.lines.substring(
				layout.getLineStart(currentPageStartLine), end);
		if (recent) {
			// Recent positions go into a fresh store that is not loaded before the add.
			String strPath = mBook.path + File.separator + "recent.dat";
			XPSDataArrayStore<XPSBookMark> marks = new XPSDataArrayStore<XPSBookMark>(strPath, this);
			marks.add(mark);
			bRet = marks.save();
		} else {
			// Loads the existing bookmarks first when parsing never set them, so the save does not
			// start from an empty list.
			if (mBookMarks == null) {
				String strPath = mBook.path + File.separator + "bookmark.dat";
				mBookMarks = new XPSDataArrayStore<XPSBookMark>(strPath, this);
				mBookMarks.load();
			}
			mBookMarks.add(mark);
			bRet = mBookMarks.save();
		}
		return bRet;
	}

}

/*
 * Shows the books of one bookcase area and adds searching or editing depending on the area.
 * onCreate makes sure the activity data is an XPSBookcase, wrapping a plain XPSChannel if needed.
 * The shucang area gets a search header whose keyword starts bookcase.search with this activity as
 * the callback. Every other area gets an edit toggle whose delete clicks remove books. When a
 * search finishes, dataDidFinish swaps the search results in as the bookcase's children.
 */
package com.lorrazo.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lorrazo.info.XPSBook;
import com.lorrazo.info.XPSBookcase;
import com.lorrazo.info.XPSChannel;
import com.lorrazo.uiadapter.XPSDownloadItemAdapter;

public class BookcaseActivity extends ListViewActivity {

	/**
	 * Set when a search starts and never cleared in this class, so every later completion copies
	 * search results into the children.
	 */
	private boolean mOnlineSearching = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		XPSBookcase bookcase;
		// Storing the wrapper with setData lets later getData calls be cast to XPSBookcase.
		if (XPSBookcase.class.isInstance(getData()) == false) {
			bookcase = new XPSBookcase((XPSChannel) getData());
			setData(bookcase);
		} else {
			bookcase = (XPSBookcase) getData();
		}
		
		// area 5: online search, area 4: downloads
		if (XPSBookcase.AREA_SHUCANG == bookcase.area) {
			// The adapter is detached and reattached around addHeaderView, since older Android
			// versions reject adding a header after an adapter is set.
			mList.setAdapter(null);
			addOnlineSearchBar();
			mList.setAdapter(mItemAdapter);
			if (bookcase.getSearchKeyword() != null) {
				EditText et = (EditText) findViewById(R.id.edit_keyword);
				et.setText(bookcase.getSearchKeyword());
			}
		} else if (XPSBookcase.AREA_DOWNLOADING == bookcase.area) {
			mItemAdapter = new XPSDownloadItemAdapter(this,mList);
			mList.setAdapter(mItemAdapter);
			mList.setOnItemClickListener(null);
		}
		
		// Applies to every area except shucang, so the downloading area gets the edit toggle too.
		if (XPSBookcase.AREA_SHUCANG != bookcase.area) {
			getTitleBar().setRightButton("编辑");
			getTitleBar().setRightButton(new View.OnClickListener() {
				public void onClick(View v) {
					if (mItemAdapter.isEditMode()) {
						mItemAdapter.setEditMode(false);
						getTitleBar().setRightButton("编辑");
					} else {
						mItemAdapter.setEditMode(true);
						getTitleBar().setRightButton("完成");
					}
				}
			});

			// Each delete view's tag holds its XPSBook. The row leaves the list only if
			// book.remove() returns true.
			mItemAdapter.enableEdit(new View.OnClickListener() {
				public void onClick(View v) {
					if (v.getTag() != null) {
						XPSBook book = (XPSBook) v.getTag();
						if (book != null) {
							if (book.remove()) {
								mItemAdapter.removeItem(mItemAdapter.findItem(book));
								mItemAdapter.notifyDataSetChanged();
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Search results become the children before the call to super, so the update that follows
	 * shows them. After a load with flag 0 and no search running, a stored non-empty keyword
	 * starts a search.
	 */
	public void dataDidFinish(int flag) {
		if (mOnlineSearching) {
			XPSBookcase bookcase = (XPSBookcase) getData();
			bookcase.setChilds(bookcase.getSearchResult());
			if (bookcase.getChildCount() < 1) {
				showMessage("没有找到书籍。");
			}
		}
		super.dataDidFinish(flag);
		
		if (flag == 0 && mOnlineSearching == false) {
			XPSBookcase bookcase = (XPSBookcase) getData();
			if (bookcase.getSearchKeyword()!= null && bookcase.getSearchKeyword().length() > 0) {
				setUpdateIndicator(true);
				mOnlineSearching = true;
				bookcase.search(bookcase.getSearchKeyword(), this);
			}
		}
	}

	private void addOnlineSearchBar() {
		View view = getLayoutInflater().inflate(R.layout.searchbar, null);
		Button btnSearch = (Button) view.findViewById(R.id.btn_search);
		Button btnClear = (Button) view.findViewById(R.id.btn_clear);
		EditText et = (EditText) view.findViewById(R.id.edit_keyword);

		mList.addHeaderView(view);
		btnSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onlineSearch();
			}
		});
		btnClear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EditText et = (EditText) findViewById(R.id.edit_keyword);
				et.setText("");
				et.setFocusable(true);
			}
		});
		et.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (KeyEvent.KEYCODE_ENTER == keyCode) {
					onlineSearch();
				}
				// Returning false leaves the key event for the EditText to handle as well.
				return false;
			}
		});
	}

	private void onlineSearch() {
		EditText et = (EditText) findViewById(R.id.edit_keyword);
		String strText = et.getText().toString();
		// An empty keyword shows a toast instead of searching.
		if (strText.length() < 1) {
			showToast("请输入关键字！");
			et.setFocusable(true);
		} else {
			et.clearFocus();
			setUpdateIndicator(true);
			mOnlineSearching = true;
			XPSBookcase bookcase = (XPSBookcase) getData();
			bookcase.search(strText, this);
		}
	}
}

/*
 * Keeps a flat list of list-view rows, where each row either wraps a data item or is a header row
 * flagged FLAG_CLASSIFY that carries only a title. setDatas rebuilds the rows, inserting headers
 * when a classify layout is set, and addDatas appends a titled group. The position-based accessors
 * return null data or an id of -1 for header rows. For editing, enableEdit builds one shared click
 * listener that opens the delete button on one row holder at a time, tracked in mEditing, while
 * setEditMode switches the edit controls on or off and rebinds the list.
 */
package com.lorrazo.xlib.ui.adapter;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.BaseAdapter;

import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.ui.IXDataItem;
import com.lorrazo.xlib.ui.Res;
import com.lorrazo.xlib.ui.XBitmapPool;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseArrayAdapter extends BaseAdapter {
	private View.OnClickListener mDeleteClickListener;
    private View.OnClickListener mEditClickListener;

    /**
     * One row entry; Data is null for header rows, and the other methods use that to tell headers
     * from data rows.
     */
    public class Item {
    	IXDataItem Data;
    	
    	String Title = null;
    	int Flags = 0;

		public Item(IXDataItem data) {
			super();
			Data = data;
		}
    }
    
    /**
     * Stays null until setDatas first runs; getCount and the accessors treat null as empty.
     */
    private ArrayList<Item> mItems = null;
    
    public final static int FLAG_CLASSIFY = 1;
    
    protected boolean mEditMode = false;
    
    /**
     * A value of 0 turns grouping off; any nonzero layout id makes setDatas insert header rows,
     * and subclasses inflate it for those rows.
     */
    protected int mClassifyLayout = 0;
    
    public void useClassify(int classifyLayout) {
    	mClassifyLayout = classifyLayout;
    }
    
    /**
     * Reuses the existing list by clearing it, and does not call notifyDataSetChanged. Example:
     * items classified A, A, B give five rows: header A, item, item, header B, item.
     */
    public void setDatas(List<? extends IXData> datas) {
    	int nCount = ((datas != null) ? (datas.size()) : (0));
    	if(mItems == null) {
			if(nCount > 0)
				mItems = new ArrayList<Item>(nCount);
			else
				mItems = new ArrayList<Item>();
		}
    	else
    		mItems.clear();
    	
    	if(datas == null || nCount < 1)
    	return ;
    	
    	if(this.mClassifyLayout == 0) {
	    	for(IXData item : datas)
	    		mItems.add(new Item((IXDataItem) item));
    	}
    	else {
	    	String strClassify = null, strClassifyB;
	    	Item classifyItem;
	    	// Headers mark only consecutive runs, so A, B, A yields three headers. A null
	    	// classification leaves strClassify null, so every such item gets its own header with
	    	// a null title.
	    	for(IXData item : datas) {
	    		// Each element must implement IXDataItem, or the cast throws ClassCastException.
	    		strClassifyB = getDataClassify((IXDataItem) item);
	    		// insert a header item whenever the classification changes
	    		if(strClassify == null || !strClassify.equals(strClassifyB)) {
	    			strClassify = strClassifyB;
	    			mItems.add(new Item(null));
	    			classifyItem = mItems.get(mItems.size() - 1);
	    			classifyItem.Flags = FLAG_CLASSIFY;
	    			classifyItem.Title = strClassify;
	    		}
	    		
	    		mItems.add(new Item((IXDataItem) item));
	    	}
    	}
    }
    
    /**
     * Always adds a header, even for an empty list. mItems must already exist, so setDatas has to
     * be called first.
     */
    public void addDatas(String categoryTitle, List<? extends IXData> datas) {
    	Item classifyItem = new Item(null);
    	mItems.add(classifyItem);
		classifyItem.Flags = FLAG_CLASSIFY;
		classifyItem.Title = categoryTitle;
		
    	for(IXData item : datas)
    		mItems.add(new Item((IXDataItem) item));
    }
    
    /**
     * idx is a row position counted with headers; the caller must notify the view of the change.
     */
    public boolean removeItem(int idx) {
    	boolean ret = false;
    	if(idx >= 0 && idx < mItems.size()) {
    		mItems.remove(idx);
    		ret = true;
    	}
    	
    	return ret;
    }
    
    @Override
	public int getCount() {
		return ((mItems == null) ? (0) : (mItems.size()));
	}

	@Override
	public Object getItem(int position) {
		if(mItems == null || position < 0 || mItems.size() <= position)
			return null;
		
		return mItems.get(position);
	}

	/**
	 * Header rows and out-of-range positions both return -1.
	 */
	@Override
	public long getItemId(int position) {
		if(mItems == null || position < 0 || mItems.size() <= position)
			return -1;
		
		Item item = mItems.get(position);
		if(item.Data == null) return -1;
		
		return item.Data.getDataId();
	}
	
	public IXDataItem getItemData(int nIdx) {
		if(mItems == null || nIdx < 0 || mItems.size() <= nIdx)
			return null;
		
		return mItems.get(nIdx).Data;
	}
	
	/**
	 * The shared listener reads a SimpleViewHolder from the edit button's tag, which
	 * setEditListener sets. A first click on row A opens it (delete shown, drag hidden, pressed
	 * background); a second click on A closes it; a click on B closes A and opens B. Passing null
	 * turns editing off, so canEdit returns false.
	 */
	public void enableEdit(View.OnClickListener deleteClickListener) {
		mDeleteClickListener = deleteClickListener;
        if(deleteClickListener != null) {
        	mEditClickListener = new View.OnClickListener() { 
    			public void onClick(View v) { 
    				if(v.getTag() != null) {
    					SimpleViewHolder vh = (SimpleViewHolder) v.getTag(); 
    					if(mEditing == null) {
    						mEditing = vh;
    						vh.btnDelete.setVisibility(View.VISIBLE);
    						if(vh.ivDrag != null) vh.ivDrag.setVisibility(View.GONE);
    						vh.btnEdit.setBackgroundResource(Res.drawable.btn_edit_item_2);
    					}
    					else {
    						if(mEditing.ivDrag != null && mDropListener != null)
    							mEditing.ivDrag.setVisibility(View.VISIBLE);
    						mEditing.btnDelete.setVisibility(View.GONE);
    						mEditing.btnEdit.setBackgroundResource(Res.drawable.btn_edit_item_1);
    						if(vh != mEditing) {
    							mEditing = vh;
	    						vh.btnDelete.setVisibility(View.VISIBLE);
    							if(vh.ivDrag != null) vh.ivDrag.setVisibility(View.GONE);
    							vh.btnEdit.setBackgroundResource(Res.drawable.btn_edit_item_2);
    						}
    						else
    							mEditing = null;
    					}
    				}
    			} 
    		};
        }
        else
        	mEditClickListener = null;
	}
	
	public boolean canEdit() {
		return mEditClickListener != null;
	}
	
	public boolean isEditMode() {
		return mEditMode;
	}
	private boolean mOrderChanged = false;
	
	/**
	 * Entering edit mode clears mOrderChanged. Any open row is closed, and notifying makes getView
	 * apply showEdit to every visible row again.
	 */
	public void setEditMode(boolean edit) {
		if(edit)
		mOrderChanged = false;
		mEditMode = edit;
		if(mEditing != null) this.cancelEditing();
		this.notifyDataSetChanged();
	}
	
	/**
	 * The holder is stored in the edit button's tag so the single shared listener can find which
	 * row was clicked.
	 */
	public void setEditListener(BaseViewHolder vh) {
		vh.btnEdit.setTag(vh);
		vh.btnEdit.setOnClickListener(mEditClickListener); 
		vh.btnDelete.setOnClickListener(mDeleteClickListener);
	}
	
	private SimpleViewHolder mEditing;
	
	/**
	 * The delete button's tag gets the row's data, or null for a header, so the delete listener
	 * can tell which item to remove. The drag handle shows only in edit mode with a drop listener
	 * present.
	 */
	public void showEdit(BaseViewHolder vh, int position) {
		if(this.canEdit()) {
        	if(vh.btnEdit != null) {
        		vh.btnEdit.setVisibility(mEditMode ? View.VISIBLE : View.GONE);
        		vh.btnDelete.setTag(getItemData(position));
        	}
        	if(vh.ivDrag != null)
        		vh.ivDrag.setVisibility((mEditMode && mDropListener != null) ? View.VISIBLE : View.GONE);
        }
	}
	
	/**
	 * The drag handle comes back only while edit mode is still on.
	 */
	public void cancelEditing() {
		if(mEditing != null) {
			if(mEditing.ivDrag != null && mEditMode && mDropListener != null)
				mEditing.ivDrag.setVisibility(View.VISIBLE);
			mEditing.btnDelete.setVisibility(View.GONE);
			mEditing.btnEdit.setBackgroundResource(Res.drawable.btn_edit_item_1);
			mEditing = null;
		}
	}
	
	public boolean isOrderChanged() {
		return this.mOrderChanged;
	}
	
	/**
	 * Compares by reference, not equals; findItem(null) returns the index of the first header row.
	 */
	public int findItem(IXDataItem data) {
		if(mItems != null) {
			int nIdx = 0;
			for(Item item : mItems) {
				if(data == item.Data)
					return nIdx;
				
				nIdx++;
			}
		}
		
		return -1;
	}
	
	/**
	 * Each header contributes a null entry, so the result is as long as the row list.
	 */
	public List<IXData> getDatas() {
		if(mItems == null)
			return null;
		
		ArrayList<IXData> datas = new ArrayList<IXData>(mItems.size());
		for(Item item : mItems)
			datas.add(item.Data);
		
		return datas;
	}
	
	protected String getDataTitle(int nIdx) {
		IXDataItem data = getItemData(nIdx);
		return (data == null) ? (null) : (data.getTitle());
	}

	protected Bitmap getDataIcon(int nIdx) {
		IXDataItem data = getItemData(nIdx);
		// The bitmap is looked up in the shared XBitmapPool by the item's icon string.
		return (data == null) ? (null) : (XBitmapPool.getInstance().getBitmap(data.getIcon()));
	}
	
	protected boolean hasDataIcon(int nIdx) {
		IXDataItem data = getItemData(nIdx);
		if(data == null)
			return false;
		
		String strIcon = data.getIcon();
		return (strIcon != null && strIcon.length() > 0);
	}
	
	protected String getDataSummary(int nIdx) {
		IXDataItem data = getItemData(nIdx);
		return getDataSummary(data);
	}
	
	public abstract String getDataClassify(IXDataItem data);
	
	public abstract String getDataSummary(IXDataItem data);

	private Object mDropListener = null;
}

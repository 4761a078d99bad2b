/*
 * Wraps a base array adapter with keyword filtering and per-type summary text for XPSData items.
 * setData with a non-empty filter keeps only items whose searchText matches, hands that reduced
 * list to the base class, and records each kept item's position in the unfiltered list.
 * getDataIndex uses that record to turn a displayed position back into an original one. setDatas,
 * or an empty or null filter, clears the record. Subclasses supply the row views.
 */
package com.lorrazo.uiadapter;

import com.lorrazo.info.XPSArticle;
import com.lorrazo.info.XPSBook;
import com.lorrazo.info.XPSChannel;
import com.lorrazo.info.XPSData;
import com.lorrazo.util.UIUtil;
import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.data.XDataArray;
import com.lorrazo.xlib.ui.IXDataItem;
import com.lorrazo.xlib.ui.adapter.BaseArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class XPSDataArrayAdapter extends BaseArrayAdapter {
    public boolean showChildCount = true;
    /**
     * Null means no filter is active, so displayed and original positions are equal; otherwise
     * entry k holds the original index of the k-th displayed item.
     */
    private ArrayList<Integer> mFilterIdxs = null; ////关键字过滤时的正确索引
	/**
	 * 设置数据列表，清除过滤状态
	 * @param datas
	 */
	@Override
	public void setDatas(List<? extends IXData> datas) {
		mFilterIdxs = null;
		super.setDatas(datas);
	}
	/**
	 * 根据关键字，设置过滤后的数据
	 * @param datas
	 * @param filter
	 */
	public void setData(List<? extends IXData> datas, String filter) {
		if (filter != null && filter.length() > 0) {
			int nCount = datas.size();
			// Capacity covers the case where every item matches.
			mFilterIdxs = new ArrayList<Integer>(nCount);
			XDataArray<IXData> adds = null;
			if (nCount > 0)
				adds = new XDataArray<IXData>(nCount);
			else
				adds = new XDataArray<IXData>();
			for (int i=0; i<nCount; i++) {
				// Every item must be an XPSData, or the cast throws ClassCastException.
				XPSData item = (XPSData)datas.get(i);
				if (item.searchText(filter)) {
					adds.add(item);
					mFilterIdxs.add(new Integer(i));
				}
			}
			// Calls the base version directly, because this class's setDatas would null the index
			// list just built.
			super.setDatas(adds);
		}
		else
			setDatas(datas);
	}
	/**
	 * 根据相对索引号，获取原始数据列表的索引
	 * @param idx
	 * @return
	 */
	public int getDataIndex(int idx) {
		// Example: for an original list a, b, c where the filter matches b and c, the list is 1,
		// 2, so getDataIndex(1) returns 2.
		if (mFilterIdxs != null)
			return mFilterIdxs.get(idx);
		else
			return idx;
	}
	/**
	 * 取显示描述，文章取发布日期时间，书籍取更新时间，频道取记录数，其它类返回null
	 */
	@Override
	public String getDataSummary(IXDataItem item) {
		if (item != null) {
			XPSData data = (XPSData)item;
			switch (data.getDataTypeId()) {
			case XPSData.DATA_ARTICLE: {
				return UIUtil.getInstance().getDisplayDateTime(((XPSArticle)data).pubDate);
			}
			case XPSData.DATA_BOOK: {
				return UIUtil.getInstance().getDisplayDateTime(((XPSBook)data).updateTime);
			}
			default:
				// Channels are matched by instance rather than by type id, so any XPSChannel whose
				// id is neither article nor book gets a count summary.
				if (XPSChannel.class.isInstance(data)) {
                    if (!showChildCount)
                        return "";
					XPSChannel channel = (XPSChannel)data;
					if (channel.getChildCount() < 1)
						return "";
					// Example: a channel with 3 children and a pubDate yields 3条记录 followed by its
					// display date in parentheses.
					StringBuilder sb = new StringBuilder();
					sb.append(channel.getChildCount()).append("条记录");
                    if (channel.pubDate != null)
					    sb.append("(").append(UIUtil.getInstance().getDisplayDateTime(channel.pubDate)).append(')');
					return sb.toString();
				}
				return null;
			}
		}
		return null;
	}

    /**
	 * 取指定数据索引的分类，默认返回null
	 */
	@Override
	public String getDataClassify(IXDataItem data) {
		return null;
	}
	/**
	 * 取文章内容的描述
	 * @param idx
	 * @return 
	 */
	public String getDataDesc(int idx) {
		XPSData data = (XPSData)getItemData(idx);
		if (data != null && XPSData.DATA_ARTICLE == data.getDataTypeId()) {
			return ((XPSArticle)data).getDescription();
		}
		else
			return null;
	}
	/**
	 * True only for articles with a non-empty author; every other type, and a null item, gives
	 * false.
	 */
	public boolean hasDataAuthor(int idx) {
		XPSData data = (XPSData)getItemData(idx);
		if (data != null && XPSData.DATA_ARTICLE == data.getDataTypeId()) {
			String author = ((XPSArticle)data).author;
			return (author != null && author.length()>0);
		}
		else
			return false;		
	}

}

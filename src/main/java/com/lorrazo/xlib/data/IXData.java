/*
 * Contract for a record that the data layer tracks by numeric id, parent id, guid and sequence,
 * marks with an update state and page after a sync, tags with bit flags, and converts to and from
 * a string attribute map.
 */
package com.lorrazo.xlib.data;

import java.util.HashMap;

public interface IXData {
	/**
	 * Passing this to setDataId makes XDataImpl swap in a temporary id from the store.
	 */
	public static final int TMP_DATA_ID = -9999;
	
	//数据更新标志
	public static final int UPDATE_FLAG_NO = 0;  //未更新
	public static final int UPDATE_FLAG_NEW = 1; //新增
	public static final int UPDATE_FLAG_DELETE = 2; //刪除
	public static final int UPDATE_FLAG_MODIFY = 3; //修改
	public static final int UPDATE_FLAG_SEQ = 4; //顺序变化
	public static final int UPDATE_FLAG_ALL = 16; //全部新增
	public static final int UPDATE_FLAG_FINISH = 32;  //更新完成
	public static final int UPDATE_FLAG_REFRESH = 64;  //刷新
	
	/**
	 * These are bit values for getFlag and setFlag, so both can be set at once.
	 */
	public static final int DATA_FLAG_CACHED = 2;  //已缓存
	public static final int DATA_FLAG_READED = 1;  //已阅读
	
	public static final String IMAGE_LOADING = "loading";
	
	public int getDataId();
	public void setDataId(int id);
	
	public int getParentId();
	public void setParentId(int id);
	
	public int getUpdateFlag();
	public void setUpdateFlag(int flag);
	public int getUpdatePage();
	public void setUpdatePage(int page);
	public String getUpdatePageId();
	public void setUpdatePageId(String pageId);
	
	public String getGuid();
 	public int getSeq();
	
	/**
	 * Returns one of the UPDATE_FLAG values; XDataArray.updateByGuid counts the item as changed
	 * whenever the result is not UPDATE_FLAG_NO.
	 */
	public int updateData(IXData newData);
	
	boolean getFlag(int flag);
	void setFlag(int flag, boolean value);
	
	public String getTableName();
	public String getDataType();
	
	void getAttributes(HashMap<String, String> attributes);
	void setAttributes(HashMap<String, String> attributes);
}

/*
 * Base record implementation holding the ids, update state and page, and a public bit-flag word,
 * with the type name taken from getTableName or the class name and the attribute map conversion
 * delegated to XDataUtil.
 */
package com.lorrazo.xlib.data;

import com.lorrazo.xlib.dataservice.XDataService;
import com.lorrazo.xlib.dataservice.XDataUtil;

import java.io.Serializable;
import java.util.HashMap;

public abstract class XDataImpl implements  IXData, Serializable{
	private static final long serialVersionUID = 1L;
	
	int mDataId = 0;  //数据ID
	int mParentId = 0; //上级ID
	int mUpdateFlag = 0;  //更新标志 0 无变化 1 新增 2 删除 3 修改
	int mUpdatePage = 0;
	String mUpdatePageId = null;
	
	public int Flags = 0;
	
	public XDataImpl() {
	}
	
	public boolean getFlag(int pos) {
		// True only when every bit in pos is set, so Flags 3 with DATA_FLAG_CACHED (2) gives true,
		// and pos 0 always gives true.
		return pos == (Flags & pos);
	}
	
	public void setFlag(int pos, boolean val) {
		if (val) {
			Flags |= pos;
		} else {
			Flags &= ~pos;
		}
	}	

	public int getDataId() {
		return mDataId;
	}

	public int getParentId() {
		return mParentId;
	}
	
	public String getTableName() {
		return null;
	}
	
	public String getDataType() {
		String strType = getTableName();
		if (strType == null) {
			// With no table name the lowercased class name is used and cut after its last '.', so
			// com.x.NewsItem gives "newsitem".
			strType = this.getClass().getName().toLowerCase();
		}
		
		int nIdx = strType.lastIndexOf('.');
		if (nIdx > 0) {
			strType = strType.substring(nIdx + 1);
		}
		return strType;
	}

	public int getUpdateFlag() {
		return mUpdateFlag;
	}

	
	public void setDataId(int nDataId) {
		// The sentinel is swapped for a temporary id from the store; XDataArray.updateByGuid later
		// maps such ids to the incoming ids through setIdByTmpId.
		if (IXData.TMP_DATA_ID == nDataId) {
			this.mDataId = XDataService.getInstance().getStore().genTmpId();
		} else {
			this.mDataId = nDataId;
		}
	}

	public void setParentId(int nParentId) {
		this.mParentId = nParentId;
	}

	public void setUpdateFlag(int mUpdateFlag) {
		this.mUpdateFlag = mUpdateFlag;
	}
	
	public int getUpdatePage() {
		return mUpdatePage;
	}

	public void setUpdatePage(int mUpdatePage) {
		this.mUpdatePage = mUpdatePage;
	}	
	
	
	public String getUpdatePageId() {
		return mUpdatePageId;
	}

	public void setUpdatePageId(String updatePageId) {
		this.mUpdatePageId = updatePageId;
	}

	public void setAttributes(HashMap<String, String> attributes) {
		XDataUtil.getInstance().attributesToData(attributes, this);
	}
	
	public void getAttributes(HashMap<String, String> attributes) {
		XDataUtil.getInstance().dataToAttributes(this, attributes);
	}
}

/*
 * List of data records with linear lookups by guid or id, a merge that marks each record's update
 * state against a freshly loaded list, and an in-place sort by sequence.
 */
package com.lorrazo.xlib.data;

import com.lorrazo.xlib.dataservice.XDataService;
import com.lorrazo.xlib.dataservice.XStore;

import java.util.ArrayList;
import java.util.List;

public class XDataArray<E extends IXData> extends ArrayList<E> {

	private static final long serialVersionUID = 1L;
	
	public XDataArray() {
		super();
	}
	
	public XDataArray(int initialCapacity) {
		super(initialCapacity);
	}

	public E findByGuid(String guid) {
		if (guid == null) {
			return null;
		}
		
		int nCount = size();
		for(int i=0;i<nCount;i++) {			
			if (guid.equals(get(i).getGuid())) {
				return get(i);
			}
		}

		return null;
	}
	
	public E findById(int nDataId) {
		int nCount = size();
		for(int i=0;i<nCount;i++) {
			if (nDataId == get(i).getDataId()) {
				return get(i);
			}
		}

		return null;
	}

	public int indexByGuid(String guid) {
		if (guid == null) {
			return -1;
		}
		
		int nCount = size();
		for(int i=0;i<nCount;i++) {
			if (guid.equals(get(i).getGuid())) {
				return i;
			}
		}

		return -1;
	}
	
	public int indexById(int nDataId) {
		int nCount = size();
		for(int i=0;i<nCount;i++) {
			if (nDataId == get(i).getDataId()) {
				return i;
			}
		}

		return -1;
	}	
	
	/**
	 * Merges by guid: each existing item, which needs a non-null guid, is searched for in items
	 * from the end; a match maps its temporary id to the new id in the store, merges via
	 * updateData and is removed from items, while an unmatched item stays in the list flagged
	 * DELETE. Leftovers are appended flagged NEW and items is cleared, so it must be mutable.
	 * {A,B} merged with {B,C} flags A deleted and C new, and B only if changed, returning 2 or 3.
	 */
	public int updateByGuid(List<? extends IXData> items) {
		
		IXData newItem = null;
		boolean bDelete = true;
		int nCount = 0;
		XStore store = XDataService.getInstance().getStore();
		
		for (E item : this) {
			bDelete = true;
			String guid = item.getGuid();
			for (int i= items.size() - 1; i >= 0; i--) {
				newItem = items.get(i);
				if (guid.equals(newItem.getGuid())) {
					store.setIdByTmpId(item.getDataId(), newItem.getDataId());
					bDelete = false;
					int nFlag = item.updateData(newItem);
					if (nFlag != IXData.UPDATE_FLAG_NO) {
						nCount += 1;
						item.setUpdateFlag(nFlag);						
					}
					
					items.remove(i);
					break;
				}	
			}
			if (bDelete) {
				nCount += 1;
				item.setUpdateFlag(IXData.UPDATE_FLAG_DELETE);
			}
		}

		for (IXData tmpItem : items) {
			nCount += 1;
			tmpItem.setUpdateFlag(IXData.UPDATE_FLAG_NEW);
			add((E)tmpItem);
		}
		items.clear();
		
		return nCount;
	}

	/**
	 * Skips a null list and adds each element with an unchecked cast to E.
	 */
	public void addAll(List<? extends IXData> items) {
		if (items != null) {
			for (IXData item : items) {
				add((E)item);
			}
			
		}
	}
	
	public void sortBySeq() {
		int nLastSeq = -999;
		int nCount = this.size();

		ArrayList<E> items = new ArrayList<E>(this);
		this.clear();

		// Rebuilds by insertion: an item whose seq is at least the last appended one goes to the
		// end, otherwise before the first item with a larger seq, so equal seqs keep their order.
		// Seqs 3,1,2 give [3], [1,3], [1,2,3].
		for (E item : items) {
			if (-999 == nLastSeq) {
				this.add(item);
				nLastSeq = item.getSeq();
			} else if (item.getSeq() >= nLastSeq) {
				this.add(item);
				nLastSeq = item.getSeq();
			} else {
				nCount = this.size();
				for (int i = 0; i < nCount; i++) {
					E xiItem = this.get(i);
					if (item.getSeq() < xiItem.getSeq()) {
						this.add(i, item);
						break;
					}
				}
			}
		}
	}
}

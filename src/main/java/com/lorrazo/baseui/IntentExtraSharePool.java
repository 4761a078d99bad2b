/*
 * Reference-counted static pool that lets activities share an XPSData object by passing only its
 * hashCode in an extra. pushData stores it or adds a reference, getData looks it up without
 * counting, and popData drops one reference, removing the entry when the count falls below 1.
 */
package com.lorrazo.baseui;

import com.lorrazo.info.XPSData;

import java.util.HashMap;

public class IntentExtraSharePool {
	static class Item {
		int mRef = 1;
		XPSData mData;

		public Item(XPSData data) {
			mData = data;
		}
	}

	/**
	 * Keys are the hash as a string, so objects with equal hash codes share one entry holding the
	 * first pushed.
	 */
	private static HashMap<String, Item> mPool = null;

	public static synchronized int pushData(XPSData data) {
		if (mPool == null) {
			mPool = new HashMap<String, Item>(8);
		}
		int nHash = data.hashCode();
		Item item = mPool.get(String.valueOf(nHash));
		if (item == null) {
			item = new Item(data);
			mPool.put(String.valueOf(nHash), item);
		} else {
			item.mRef++;
		}

		return nHash;
	}

	public static XPSData getData(int hash) {
		if (mPool != null) {
			Item item = mPool.get(String.valueOf(hash));
			if (item != null)
				return item.mData;
		}
		return null;
	}

	public static XPSData popData(int hash) {
		if (mPool != null) {
			Item item = mPool.get(String.valueOf(hash));
			if (item != null) {
				item.mRef--;
				if (item.mRef < 1)
					mPool.remove(String.valueOf(hash));
				return item.mData;
			}
		}

		return null;
	}
}

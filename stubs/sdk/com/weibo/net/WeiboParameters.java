// Stand-in for the Sina Weibo sign-in/share service SDK (com.weibo.net), written for this
// project. It holds only the members the app calls.
package com.weibo.net;

import java.util.ArrayList;

/**
 * Ordered request parameters.
 */
public class WeiboParameters {
	private ArrayList<String> mKeys = new ArrayList<String>();
	private ArrayList<String> mValues = new ArrayList<String>();

	public WeiboParameters() {
	}

	/** Adds a parameter. A null value is skipped. */
	public void add(String key, String value) {
		if (key == null || value == null)
			return;
		mKeys.add(key);
		mValues.add(value);
	}

	int size() {
		return mKeys.size();
	}

	String getKey(int i) {
		return mKeys.get(i);
	}

	String getValue(int i) {
		return mValues.get(i);
	}
}

/*
 * Group-level data item whose title is the current group name, read from the shared service config
 * at each call.
 */
package com.lorrazo.info;

import com.lorrazo.lib.XPSService;

/**
 * 集团配置：更新时从 url-conf 取配置、表单和频道树.
 * Update flag 64 ignores the HTTP cache of the config.
 */
public class XPSGroup extends XPSData {

	private static final long serialVersionUID = 1L;

	public String getTitle() {
		return XPSService.getInstance().getConfig().getGroup();
	}
}

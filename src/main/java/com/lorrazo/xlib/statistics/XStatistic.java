/*
 * Times how long each data item stays open and stores one record per visit. begin registers a
 * timer in a static map keyed by the item's hashCode. end turns the elapsed time into whole
 * seconds and saves the record through the data service's store, and endAll does the same for
 * every open timer. toXml writes one record as a single item element.
 */
package com.lorrazo.xlib.statistics;

import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.data.XDataImpl;
import com.lorrazo.xlib.dataservice.XDataService;
import com.lorrazo.xlib.dataservice.XStore;
import com.lorrazo.xlib.util.XCoder;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * 统计某一数据项的阅读时间
 *
 */
public class XStatistic extends XDataImpl {
	private static final long serialVersionUID = 1L;
	/**
	 * Open timers keyed by data hashCode, so two items with equal hashCode share one timer.
	 */
	private static HashMap<Integer, XStatistic> statistics =  new HashMap<Integer, XStatistic>(8);

	public String type;	
	public String guid;
	public int duration;
	public Date beginDate;

	public void toXml(OutputStream out){
		SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
		StringBuilder sb = new StringBuilder(256);
		sb.append("<item type=\"");
		sb.append(type);
		sb.append("\" date=\"");
		sb.append(df.format(beginDate));
		sb.append("\" duration=\"" + duration);
		sb.append("\">");
		if(guid != null){
			sb.append(XCoder.getInstance().encodeXml(guid));
		}
		sb.append("</item>");
		
		// Encoding and write errors are swallowed.
		try{
			out.write(sb.toString().getBytes("UTF-8"));
		}catch (Exception e) {
		}
	}

	/**
	 * 开始
	 */
	protected static XStatistic begin(IXData data){
		XStatistic item = null;
		if(data == null){
			item = null;
		}else{
			Integer nKey = new Integer(data.hashCode());
			// A second begin for the same key returns the running timer unchanged, so beginDate
			// keeps the first start time.
			if(statistics.containsKey(nKey)){
				item = statistics.get(nKey);
			}else{
				item = new XStatistic();
				item.setDataId(IXData.TMP_DATA_ID);
				item.type = data.getDataType();				
				item.guid = data.getGuid();
				item.beginDate = new Date();
				statistics.put(nKey, item);				
			}
		}

		return item;
	}

	/**
	 * 结束
	 */
	protected static void end(IXData data){

		if(data != null){			
			Integer nKey = new Integer(data.hashCode());
			XStatistic item = statistics.get(nKey);
			if(item != null){
				// Whole seconds, e.g. 90500 ms elapsed gives 90. The timer is removed even when
				// the store is closed, and then that visit is not saved.
				item.duration = (int)(System.currentTimeMillis() - item.beginDate.getTime()) / 1000;
				if(XDataService.getInstance().getStore().isOpen()){
					XDataService.getInstance().getStore().saveData(item, XStore.FLAG_NEW);
				}
				statistics.remove(nKey);
			}
		}
	}

	/**
	 * 结束所有
	 */
	protected static void endAll(){
		Collection<XStatistic> data = statistics.values();

		long endTime = System.currentTimeMillis();
		XStore store = XDataService.getInstance().getStore();
		if(store.isOpen()){	
			for (XStatistic item : data) {
				item.duration = (int)(endTime - item.beginDate.getTime()) / 1000;				
				store.saveData(item, XStore.FLAG_NEW);
			}
		}
		// Cleared whether or not the store was open.
		statistics.clear();
	}

	@Override
	public String getGuid() {
		return guid;
	}

	//排序忽略
	@Override
	public int getSeq() {
		return 0;
	}

	//统计项忽略更新
	@Override
	public int updateData(IXData data) {
		return 0;
	}
}

/*
 * Runs queued XPSData updates one at a time on this background thread through an XPSDataProcessor
 * and reports each result to its listener through a Handler, so listener callbacks run on the
 * thread that built this object. updateData appends an item and its listener and starts the thread
 * on the first call. run takes the head item, processes it, posts a finish or fail message, and
 * only then removes the item. When the queue is empty, run sleeps in 20-second rounds; on every
 * fifth idle round it may refresh the group data and post statistics on a configured interval. The
 * Handler drops a listener after a failure or after a finish with flag 0.
 */
package com.lorrazo.lib;

import android.os.Handler;
import android.os.Message;

import com.lorrazo.info.XPSData;
import com.lorrazo.info.XPSGroup;
import com.lorrazo.xlib.dataservice.XDataUtil;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xlib.util.XLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class XPSDataThread extends Thread {
	
	/**
	 * Set by stopThread; ends the run loop and makes the Handler drop every later message.
	 */
	private boolean stop = false;
	/**
	 * A Thread can be started only once, so this guards the start() in updateData.
	 */
	private boolean started = false;
	private ArrayList<XPSData> datas;
	/**
	 * Keyed by the item itself, so queuing the same item twice keeps only the last listener.
	 */
	private HashMap<XPSData, XPSDataListener> listeners;
	private XPSDataProcessor mProcessor = null;
	
	final private int MSG_FINISH = 1;
	final private int MSG_FAIL = 2;
	
	public XPSDataThread() {
		super("XPSDataThread");
		
		mProcessor = new XPSDataProcessor();
		mProcessor.setThread(this);
	}
	
	public void stopThread() {
		stop = true;
		mProcessor.stop();
	}
	
	/**
	 * The lists are created before start(), because run reads datas without a null check.
	 */
	public synchronized void updateData(XPSData data, XPSDataListener listener) {
		
		if (datas == null) {
			datas = new ArrayList<XPSData>(4);
			listeners = new HashMap<XPSData, XPSDataListener>(4);
		}
		datas.add(data);
		listeners.put(data, listener);
		
		if (!started) {
			started = true;
			
			this.start();
		}
	}
	
	protected void sendMessage(int arg1, MessageData data) {
		Message msg = handler.obtainMessage();
		msg.arg1 = arg1;
		msg.obj = data;
		handler.sendMessage(msg);
	}
	
	/**
	 * A finish with a nonzero flag leaves the listener registered, so further calls for the same
	 * item still reach it.
	 */
	protected void notifyFinish(XPSData data, int flag) {
		Message msg = handler.obtainMessage();
		msg.arg1 = this.MSG_FINISH;
		msg.obj = new MessageData(data, flag);
		handler.sendMessage(msg);
	}
	
	@Override
	public void run() {
		// nSleepCount counts consecutive idle rounds of about 20 s. bCheckConnectDelay is set on
		// every idle round, so checkConnectDelay runs once before the first item of each new
		// batch.
		int nSleepCount = 0;
		boolean bUsedNetword = false;
		boolean bCheckConnectDelay = true;
		while(!stop) {
			if (datas.size() < 1) {
				bCheckConnectDelay = true;
				
				// 100 × 200 ms is 20 s, but the wait ends early on stop or new data.
				for (int j = 0; j < 100; j++) { // sleep 20 seconds
					try {
						sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (stop || datas.size() > 0)
						break;
				}
				
				//
				// statistics
				//
				if (bUsedNetword && nSleepCount == 0 && !stop && datas.size() < 1 && -1 == XPSService.getInstance().getConfig().getIntConfig("url-statistics-interval", 0)) {
					// Only on the first idle round after a batch that used the network, and only
					// when the interval config is -1.
					mProcessor.postStatistics();
				}
				
				//
				// every fifth idle round
				//
				if (nSleepCount > 0 && nSleepCount % 5 == 0) {
					//
					// update group
					//
					if (!stop && datas.size() < 1 && XPSService.getInstance().getConfig().needUpdate(false)) {
						// Runs on idle rounds 5, 10, 15…, which is about every 100 s of idleness.
						mProcessor.updateData(new XPSGroup());
					}
					
					XPSConfig config = XPSService.getInstance().getConfig();
					int nInterval = config.getIntConfig("url-statistics-interval", 0);
					if (!stop && datas.size() < 1 && nInterval > 0) {
						Date updateTime = XDataUtil.getInstance().stringToDate(config.getStrConfig("statistics-update-time"));
						// With an interval of 30, a post is due once the stored time plus
						// 1,800,000 ms is past. With no stored time it is due at once. The time is
						// saved only on result 0, so a failed post is retried on the next fifth
						// round.
						if (updateTime == null || updateTime.getTime() + 60000 * nInterval <= System.currentTimeMillis()) {
							//
							// post statistics to server
							//
							if (mProcessor.postStatistics() == 0) {
								config.setConfig("statistics-update-time", XDataUtil.getInstance().dateToString(new Date()));
							}
						}
					}
				}
				
				// Checked again because data may have arrived during the work above. Clearing
				// bUsedNetword stops the post-batch statistics from repeating.
				if (datas.size() < 1) {
					nSleepCount ++;
					bUsedNetword = false;
					continue;
				}
			}
			nSleepCount = 0;
			if (bCheckConnectDelay) {
				bCheckConnectDelay = false;
				mProcessor.checkConnectDelay();
			}
			XPSData item;

			while (!stop && datas.size() > 0) {
				int nError = -1;
				String strMsg = null;
				// The item stays at the head until its result is sent, so updateData keeps
				// appending behind it.
				synchronized (this) {
					item = datas.get(0);
				}
				
				try {
					nError = mProcessor.updateData(item);
					
					if (mProcessor.hasUsedNetword()) {
						bUsedNetword = true;
					}
					
					strMsg = mProcessor.getMessage();
				} catch (Throwable e) {
					XLog.error("XPSDataThread run error: ", e);
					nError = XException.UNKNOWN;
					strMsg = e.getMessage();
				}
				
				if (nError == 0) {
					sendMessage(this.MSG_FINISH, new MessageData(item, 0));
				} else {
					sendMessage(this.MSG_FAIL, new MessageData(item, new XException(nError, strMsg)));
				}

				synchronized (this) {
					datas.remove(0);
				}
			}
		}
	}
	
	Handler handler = new Handler() {
		@Override  
		public void handleMessage(Message msg) {
			if (stop) return;
			Object objData = msg.obj;
			if (objData == null) return;
			MessageData data = (MessageData)objData;
			
			// Results for items whose listener is gone, or was never given, are ignored.
			XPSDataListener listener = listeners.get(data.data);
			if (listener == null) return;
			
			if (MSG_FINISH == msg.arg1) {
				listener.dataDidFinish(data.flag);
				
				if(data.flag == 0) {
					listeners.remove(data.data);
				}
			} else if (MSG_FAIL == msg.arg1) {
				listener.dataDidFail(data.error);
				
				listeners.remove(data.data);
			}
		}
   };
   
   /**
    * flag is set only for finish messages and error only for fail messages.
    */
   class MessageData {
	   public int flag;
	   public Object data;
	   public XException error;
	   
	   public MessageData(Object anData, int anFlag) {
		   data = anData;
		   flag = anFlag;
	   }
	   
	   public MessageData(Object anData, XException err) {
		   data = anData;
		   error = err;
	   }
   }
	
}

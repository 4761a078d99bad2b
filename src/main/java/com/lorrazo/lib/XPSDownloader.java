/*
 * A process-wide queue of XPSDownloadable tasks that one worker thread downloads in order. addTask
 * and addTasks append to the queue and then start the worker or wake it. run takes the head task
 * and streams its URL into a ".tmp" file beside the target, renaming it into place when the
 * download completes. Start, size, progress, finish and fail events are posted to a Handler, which
 * passes them to the task's listener on the thread that built this object. removeTask cancels the
 * running download if it is the current task; stopThread clears the queue and detaches the worker
 * so that it exits.
 */
package com.lorrazo.lib;

import android.os.Handler;
import android.os.Message;

import com.lorrazo.info.XPSBook;
import com.lorrazo.xlib.dataservice.XHttpHeaders;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xlib.util.XLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class XPSDownloader implements Runnable {
	private static XPSDownloader instance = null;
	
	private ArrayList<XPSDownloadable> tasks = null;
	/**
	 * Starts true and is cleared only when startThread creates a new worker.
	 */
	private boolean stop = true;
	/**
	 * Polled by downloadFile after each read; when set, the download aborts with CANCEL.
	 */
	private boolean breakCurr = false;
	private Thread thread = null;
	/**
	 * Every posted message is tagged with this task, and removeTask compares against it.
	 */
	private XPSDownloadable currTask = null;
	private boolean mWaitStart = false;
	
	final private int MSG_START = 1;
	final private int MSG_FINISH = 2;
	final private int MSG_FAIL = 3;
	final private int MSG_PROGRESS = 4;
	final private int MSG_SIZE = 5;
	
	private XPSDownloader() {
		tasks = new ArrayList<XPSDownloadable>(4);
	}
	
	private void sendMessage(int arg1, int arg2, XException err) {
		Message msg = handler.obtainMessage();
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		msg.obj = new MessageData(currTask, err);
		handler.sendMessage(msg);
	}
	
	//
	// get singleton
	//
	public static synchronized XPSDownloader getInstance() {
		if (instance == null) {
			instance = new XPSDownloader();
		}
		return instance;
	}
	
	/**
	 * The worker runs the singleton itself. The wake-up notify locks the Thread object, which is
	 * the same monitor run waits on.
	 */
	private void startThread() {
		if (thread == null) {
			stop = false;
			thread = new Thread(instance, "XPSDownloadThread");
			thread.start();
		} else {
			synchronized (thread) {
				thread.notify();
			}
		}
	}
	
	public void setWaitStart(boolean wait) {
		mWaitStart = wait;
	}
	
	public void addTask(XPSDownloadable item) {
		if (item != null) {
			tasks.add(item);
			startThread();
		}
	}
	
	public void addTasks(List<? extends XPSDownloadable> items) {
		if (items != null && items.size() > 0) {
			tasks.addAll(items);
			startThread();
		}
	}
	
	/**
	 * Removing the current task makes the later remove in run a no-op, while the download stops at
	 * its next read.
	 */
	public void removeTask(XPSDownloadable item) {
		if (item == currTask) {
			breakCurr = true;
		}
		tasks.remove(item);
	}
	
	/**
	 * Setting thread to null makes the old worker fail its loop check even if a later add clears
	 * stop while starting a new worker.
	 */
	public void stopThread() {
		stop = true; // stop
		tasks.clear();
		if (thread != null) {
			synchronized (thread) {
				thread.notify();
			}
			thread = null;
		}
	}
	
	public List<XPSDownloadable> getTasks() {
		return tasks;
	}

	@Override
	public void run() {
		final Thread self = Thread.currentThread();
		try {
			// Read once when a worker starts, to delay its first download by 20 s.
			if (mWaitStart) {
				Thread.sleep(20000);
			}
		} catch (Exception e) {
		}
		
		// A worker runs while it is the current `thread`: after stopThread a later add starts a
		// new worker, and this one ends.
		while (!stop && thread == self) {
			// wait a new task. The queue is checked again under the lock that add's notify takes.
			if (tasks.size() < 1) {
				try {
					synchronized (self) {
						if (tasks.size() < 1)
							self.wait();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The worker may wake with an empty queue after stopThread, or after it has been
			// replaced; in both cases it rechecks the loop condition.
			if (tasks.size() < 1 || thread != self) {
				continue;
			}

			breakCurr = false;
			XPSDownloadable item = tasks.get(0);
			currTask = item;
			
			try {
				sendMessage(MSG_START, 0, null);
				// SOURCE_SHUCANG books are sent with a fixed User-Agent; all others get the
				// default headers from XHttpHeaders.
				if (XPSBook.class.isInstance(item) && XPSBook.SOURCE_SHUCANG == ((XPSBook)item).sourceFlag) {
					// xtown resourcce
					downloadFile(item.getUrl(), item.getFile(), "Xtown XPS");
				} else {
					downloadFile(item.getUrl(), item.getFile(), null);
				}
				item.downloadFinish();
				sendMessage(MSG_FINISH, 0, null);
			} catch (XException e) {
				item.downloadFail(e);
				if (XException.CANCEL != e.Code) {
					sendMessage(MSG_FAIL, 0, e);
				}
			}
			tasks.remove(currTask);
			currTask = null;
		}
		
		// A newer worker may already be stored in thread, so the field is cleared only if it still
		// holds this one.
		if (thread == self)
			thread = null;
	}
	
	/**
	 * Keeps the target untouched until the whole body is read, and deletes the partial ".tmp" file
	 * on any failure. Errors that are not an XException are rethrown as CONNECTION.
	 */
	private void downloadFile(String url, String file, String userAgent) throws XException
	{
		XLog.debug("XPSDownloader.downloadFile: " + url);
		HttpURLConnection http = null;
		InputStream in = null;
		URL aUrl;
		FileOutputStream out = null;
		boolean delLocal = true;
		File fileTmp = null;
		byte[] buffer = new byte[4096];
		
        try {
        	aUrl = new URL(url);
        	http = (HttpURLConnection) aUrl.openConnection();
        	if (null == http) throw new XException(XException.URL_INVAILD, url);
        	http.setDoInput(true);
        	http.setDoOutput(false);
        	http.setRequestMethod("GET");
        	if (userAgent != null && userAgent.length() > 0) {
        		http.setRequestProperty("User-Agent", userAgent);
        	} else {
        		XHttpHeaders.setHeaders(http);
        	}
        	
        	try {
        		http.connect();
        	} catch (Exception err) {
        		XLog.error("downloadFile", err);
        		throw new XException(XException.CONNECTION, err.getMessage());
        	}
        	
        	// Any status other than 200 fails as SERVER, for example "http 404".
        	int nCode = http.getResponseCode();
        	if (HttpURLConnection.HTTP_OK != nCode) {
        		throw new XException(XException.SERVER, "http " + nCode);
        	}
        	
        	fileTmp = new File(file + ".tmp");
        	
        	in = http.getInputStream();
        	
        	int nTotal = 0, nSubtotal = 0;
        	// This is -1 when the server gives no length, and MSG_SIZE passes that -1 to the task.
        	int nLength = http.getContentLength();
        	sendMessage(MSG_SIZE, nLength, null);
        	out = new FileOutputStream(fileTmp);
        	int nProgressStep = 0;
        	// Progress is sent about every 1/30 of the length, e.g. 3,000,000 bytes gives a
        	// message every 100,000 bytes. When the length is unknown, nProgressStep stays 0 and no
        	// progress is sent.
        	if (nLength > 0) nProgressStep = nLength / 30;
        	int nSize = 0;
        	while ((nSize = in.read(buffer)) >= 0) {
        		if (nSize > 0){
            		out.write(buffer, 0, nSize);
            		out.flush();
            		nTotal += nSize;
            		nSubtotal+=nSize;
            		
            		if (nProgressStep > 0 && nSubtotal >= nProgressStep 
            				|| nProgressStep < 0 && nSubtotal > 1024) {
            			sendMessage(MSG_PROGRESS, nTotal, null);
            			nSubtotal = 0;
            		}
        		}
        		
        		// Cancellation takes effect after at most one more buffer of 4096 bytes, or one
        		// blocking read.
        		if (stop || breakCurr) {
        			throw new XException(XException.CANCEL, "cancel");
        		}
        	}

        	out.close();
        	out = null;
        	
        	// File.renameTo with an existing target behaves differently across platforms, so the
        	// old file is deleted first.
        	File f = new File(file);
        	if (f.exists()) {
        		f.delete();
        	}
        	
        	fileTmp.renameTo(f);
        	// Both steps keep the finally block from deleting the finished file.
        	delLocal = false;
        	fileTmp = null;
		} catch (XException err) {
			XLog.error("downloadFile:", err);
			throw err;
		} catch (Exception err) {
    		XLog.error("downloadFile:", err);
			throw new XException(XException.CONNECTION, err.getMessage());
		} finally {
			try {
				if (out != null) out.close();
				if (in != null) in.close();
			} catch (Exception err) { }
			
			if (delLocal && null != fileTmp && fileTmp.exists()) {
				fileTmp.delete();
			}
		}
	}

	Handler handler = new Handler() {
		@Override  
		public void handleMessage(Message msg) {
			MessageData data = (MessageData)msg.obj;
			// MSG_SIZE is applied to the task even when it has no listener; the other events need
			// one.
			if (data.task == null) return;
			XPSDownloadListener listener = data.task.getDownloadListener();
			
			if (MSG_SIZE == msg.arg1) {
				data.task.setDownloadSize(msg.arg2);
			} else if (listener != null) {
				if (MSG_PROGRESS == msg.arg1) {
					listener.downloadProgress(data.task, msg.arg2);
				} else if (MSG_START == msg.arg1) {
					listener.downloadStart(data.task);
				} else if (MSG_FINISH == msg.arg1) {
					listener.downloadFinish(data.task);
				} else if (MSG_FAIL == msg.arg1) {
					listener.downloadFail(data.task, data.error);
				} else if (MSG_SIZE == msg.arg1) {
					data.task.setDownloadSize(msg.arg2);
				}
			}
		}
	};
	
	private class MessageData {
		public XPSDownloadable task;
		public XException error;
		
		MessageData(XPSDownloadable anTask, XException err) {
			task = anTask;
			error = err;
		}
	}
}

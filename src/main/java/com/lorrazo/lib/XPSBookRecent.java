/*
 * Keeps the ids of recently opened books as one process-wide list, most recent first, mirrored to
 * bookrecent.dat in the private store path. The list is read once when the instance is created.
 * Every change through addBookId, removeBookId or the cleanup in getRecents rewrites the whole
 * file straight away.
 */
package com.lorrazo.lib;

import com.lorrazo.info.XPSBook;
import com.lorrazo.xlib.util.XLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 最近访问的电子书.
 */
public class XPSBookRecent 
{
	private ArrayList<Integer> bookIds;
	private static XPSBookRecent instance;

	private XPSBookRecent() {
		load();
	}
	
	public static synchronized XPSBookRecent getInstance() {
		if (null == instance) {
			instance = new XPSBookRecent();
		}
		return instance;
	}
	
	/**
	 * Returns null, not an empty list, when no ids are stored; ids whose book no longer resolves
	 * are dropped from the list and the file is rewritten.
	 */
	public List<XPSBook> getRecents() {
		List<XPSBook> books = null; 
		if (bookIds.size() >= 1) {
			books = new ArrayList<XPSBook>(bookIds.size());
			ArrayList<Integer> invalids = new ArrayList<Integer>(4);
			for (Integer id : bookIds) {
				XPSBook book = XPSBook.getBook(id);
				if (book != null) {
					book.setParentId(0);
					books.add(book);
				} else {
					invalids.add(id);
				}
			}
			// 清除已不存在的书
			if (invalids.size() > 0) {
				bookIds.removeAll(invalids);
				save();
			}
		}
		return books;
	}
	
	public void addBookId(int bookId) {
		Integer id = new Integer(bookId);
		// Removing by Integer object rather than int index drops any earlier copy so the id
		// appears once; e.g. [3,5,7] plus 5 gives [5,3,7].
		bookIds.remove(id);
		bookIds.add(0, id);
		save();
	}
	
	public void removeBookId(int bookId) {
		bookIds.remove(new Integer(bookId));
		save();
	}
	
	private void load() {
		bookIds = new ArrayList<Integer>(8);
		
		StringBuilder sb = new StringBuilder(256);
		sb.append(XPSService.getInstance().getConfig().getPrivateStorePath());
		sb.append("bookrecent.dat");

		FileInputStream fin = null;
		try {
			File file = new File(sb.toString());
			if (!file.exists()) return;
			fin = new FileInputStream(file);
			ObjectInputStream objIn = new ObjectInputStream(fin);
			// The file holds an int count followed by that many int ids; a missing file leaves the
			// list empty, and a read error keeps the ids read so far.
			int nCount = objIn.readInt();
			if (nCount > 0) {
				for (int j = 0; j < nCount; ++j) {
					bookIds.add(new Integer(objIn.readInt()));
				}
			}
			objIn.close();
			fin.close();
			fin = null;
		} catch (Exception e) {
			XLog.error("XPSBookRecent.save error:", e);
		} finally {
			if (fin != null) {
				try {
					fin.close();
				} catch (IOException e1) {}
			}
		}
	}
	
	private void save() {
		StringBuilder sb = new StringBuilder(256);
		sb.append(XPSService.getInstance().getConfig().getPrivateStorePath());
		sb.append("bookrecent.dat");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(sb.toString());	
			ObjectOutputStream objOut = new ObjectOutputStream(out);
			objOut.writeInt(bookIds.size());
			for (Integer id : bookIds) {
				objOut.writeInt(id.intValue());
			}
			objOut.flush();
			objOut.close();
			out.close();
			out = null;
		} catch (Exception e) {
			XLog.error("XPSBookRecent.save error:", e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e1) {}
			}
		}
	}	
}

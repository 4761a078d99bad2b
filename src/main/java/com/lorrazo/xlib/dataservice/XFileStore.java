/*
 * Persists a list, or a map with String keys, of serializable objects to one file under the
 * private store path using Java object streams. The file holds an int count followed by that many
 * objects; for a map, each object is preceded by its key written with writeUTF. A file must be
 * read back by the loadFromFile overload that matches the saveToFile overload that wrote it.
 * Errors are logged and reported as a false return rather than thrown.
 */
package com.lorrazo.xlib.dataservice;

import com.lorrazo.xlib.util.XLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.List;

/** DataSet / Data caching & persistence*/
public class XFileStore {
	
	private String mFilePath;
	public XFileStore(String fileName) {
		// The path is fixed when the object is built, so XDataService's config must already
		// provide the private store path.
		mFilePath = XDataService.getInstance().getConfig().getPrivateStorePath()+fileName;
	}
	
	/** load data from the local file written by saveToFile */
	public <T> boolean loadFromFile(List<T> items)
	{
		boolean bRet=false;
		final File file = new File(mFilePath);
		// A missing file returns false without touching the list.
		if( file.exists() )
		{
			ObjectInputStream in=null;
			try
			{
				in=new ObjectInputStream(new FileInputStream(file));
				int nCount = in.readInt();
				// Reads exactly the saved count. Objects are appended to what the list already
				// holds, and any read before a failure stay in it.
				while( nCount>0 )
				{
					// The cast is unchecked, so a stored object of another type fails only later,
					// when the caller uses it as T.
					T obj = (T) in.readObject();
					items.add(obj);
					nCount--;
				}
				bRet=true;
			}catch(Exception e){
				XLog.error("loadFromFile "+mFilePath,e);
			}finally{
				try{
					if( in!=null )
						in.close();
				}catch(IOException e){}
			}
		}
		return bRet;
	}
	
	/** save data to the local file*/
	public <T> boolean saveToFile(List<T> items)
	{
		boolean bRet=false;
		ObjectOutputStream out=null;
		try
		{
			// Passing false to FileOutputStream overwrites any earlier file instead of appending
			// to it.
			out=new ObjectOutputStream(new FileOutputStream(mFilePath,false));
			int nCount = items.size();
			// The count goes first so that the loader knows how many objects follow.
			out.writeInt(nCount);
			for( T p : items )
			{
				out.writeObject(p);
			}
			out.flush();
			bRet=true;
		}catch(Exception e){
			XLog.error("saveToFile "+mFilePath,e);
		}finally{
			try{
				if( out!=null )
					out.close();
			}catch(IOException e){}
		}
		return bRet;
	}
	/** load data from the local file with key-value struct */
	public <T> boolean loadFromFile(HashMap<String, T> map)
	{
		boolean bRet=false;
		final File file = new File(mFilePath);
		if( file.exists() )
		{
			ObjectInputStream in=null;
			try
			{
				in=new ObjectInputStream(new FileInputStream(file));
				int nCount = in.readInt();
				while( nCount>0 )
				{
					// Each entry is a key followed by its object, the same order saveToFile(map)
					// writes.
					String key = in.readUTF();
					T obj = (T) in.readObject();
					// A key that is already in the map has its value replaced.
					map.put(key, obj);
					nCount--;
				}
				bRet=true;
			}catch(Exception e){
				XLog.error("loadFromFile "+mFilePath,e);
			}finally{
				try{
					if( in!=null )
						in.close();
				}catch(IOException e){}
			}
		}
		return bRet;
	}
	
	/** save data to the local file with key-value struct */
	public <T> boolean saveToFile(HashMap<String, T> map)
	{
		boolean bRet=false;
		ObjectOutputStream out=null;
		try
		{
			out=new ObjectOutputStream(new FileOutputStream(mFilePath,false));
			int nCount = map.size();
			out.writeInt(nCount);
			// Entries are written in HashMap iteration order, which does not matter because
			// loading rebuilds a map.
			for( String key : map.keySet() )
			{
				out.writeUTF(key);
				out.writeObject(map.get(key));
			}
			out.flush();
			bRet=true;
		}catch(Exception e){
			XLog.error("saveToFile "+mFilePath,e);
		}finally{
			try{
				if( out!=null )
					out.close();
			}catch(IOException e){}
		}
		return bRet;
	}
	
}

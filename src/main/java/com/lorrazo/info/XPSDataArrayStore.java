/*
 * Keeps a list of XPSData items that saves itself to one file with Java serialization. The
 * constructor fixes the file path once. save writes an int count and then each element. load reads
 * that count back and appends that many objects to the list, so the two methods must keep the same
 * format.
 */
package com.lorrazo.info;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class XPSDataArrayStore<T extends XPSData> extends ArrayList<T>
{
	private static final long serialVersionUID = 1L;
	private String mPath;

	public XPSDataArrayStore(String path, Context ctx)
	{
		// A bare name with no separator goes into a data subfolder of the app's files directory,
		// so "x.dat" becomes <filesDir>/data/x.dat. Any path that contains a separator is used as
		// given.
		if (path.indexOf(File.separator)<0)
		{
			StringBuilder sbTmp = new StringBuilder(256);
			sbTmp.append(ctx.getFilesDir().getPath()).append(File.separatorChar).append("data").append(File.separatorChar).append(path);
			mPath = sbTmp.toString();
		}else
		{
			mPath = path;
		}
	}
	
	public boolean load()
	{
		boolean bRet = false;
		
		File fObj = new File(mPath);
		if(fObj.exists()==true)
		{
			ObjectInputStream oIn = null;
			try
			{
				oIn = new ObjectInputStream(new FileInputStream(fObj));
				
				int len = oIn.readInt();
				// Items are added to whatever the list already holds. If reading fails partway,
				// the items read so far stay in the list and false is returned.
				while(len-->0)
				{
					@SuppressWarnings("unchecked")
					T obj = (T)oIn.readObject();
					this.add(obj);
				}
				
				bRet = true;
			}catch(Exception e)
			{
				e.printStackTrace();
			}finally
			{
				if(oIn!=null)
				{
					try
					{
						oIn.close();
					}catch(IOException ioe)
					{
						
					}
				}
			}
		}
		
		return bRet;
	}
	
	public boolean save()
	{
		boolean bRet = false;

		ObjectOutputStream oOut = null;
		try
		{
			oOut = new ObjectOutputStream(new FileOutputStream(mPath, false));
			
			int len = this.size();
			oOut.writeInt(len);
				
			for (T obj : this)
			{
				oOut.writeObject(obj);
			} 
			oOut.flush();
		
			bRet = true;
		}catch(Exception e)
		{
			e.printStackTrace();
		}finally
		{
			if(oOut!=null)
			{
				try
				{
					oOut.close();
				}catch(IOException ioe)
				{
					
				}
			}
		}
		
		return bRet;
	}
}

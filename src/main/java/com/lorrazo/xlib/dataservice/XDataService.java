/*
 * Keeps one lazily created service that owns an XConfig and an XStore and, once init has been
 * given a Context, hands that context and the configured paths to the rest of the library. It
 * sizes and clears the private store and cache folders and checks for a connected WiFi network. It
 * also installs offline data bundled as the asset "offline.zip": it copies the asset to tmp.zip in
 * the cache path, unzips it there, moves the unpacked "private" folder's entries into the private
 * store path, and deletes the temporary file. init must run before installOfflineData and
 * isWiFiActive, because both read the context it stores.
 */
package com.lorrazo.xlib.dataservice;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lorrazo.xlib.ui.Res;
import com.lorrazo.xlib.util.XLog;
import com.lorrazo.xlib.util.XZip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** data service main class */
public class XDataService
{
	/**
	 * Created on the first getInstance call and then returned by every later call.
	 */
	protected static XDataService mInstance=null;
	protected XConfig mConfig=null;
	protected XStore mStore=null;
	private Context mContext;

	/**
	 * The config starts with a null context; init passes the real one in later.
	 */
	protected XDataService() {
		mConfig = new XConfig(null);
		mStore = new XStore();
	}
	
	public static XDataService getInstance()
	{
		if( mInstance==null )
			mInstance = new XDataService();
		return mInstance;
	}
	
	public void init(Context context)
	{
		mContext = context;
		Res.init(context);
		// The context is handed to the config before loadDeviceInfo is called.
		mConfig.setContext(context);
		mConfig.loadDeviceInfo();
	}
	
	public Context getContext() { return mContext; }
	public XStore getStore() { return mStore; }
	public XConfig getConfig() { return mConfig; }
	
	/** get the total size of the private store and cache folders, excluding the store size */
	public long calculateCacheSize()
	{
		long nFileSize=0;
		final File fStore = new File(getConfig().getPrivateStorePath());
		nFileSize += fileSize(fStore);
		final File fCache = new File(getConfig().getCachePath());
		nFileSize += fileSize(fCache);
		// Both folder totals are added and then the store's own size is subtracted. For example,
		// 5000 bytes of store folder plus 3000 bytes of cache with a store size of 1000 gives
		// 7000.
		return nFileSize - getStore().getSize();
	}
	
	/** clear all the cache data */
	public void clearCache()
	{
		// Passing false empties both folders but keeps the folders themselves.
		XDataUtil.deleteFolder(new File(getConfig().getPrivateStorePath()),false);
		XDataUtil.deleteFolder(new File(getConfig().getCachePath()),false);
	}	
	/** get size of path, or file if the path is a file */
	public long fileSize(final File f) {
		if( f==null )
			return 0;
		long nFileSize=0;
		// A plain file, or a path that does not exist, counts by File.length, which gives 0 for a
		// missing file.
		if( !f.isDirectory() )
			nFileSize += f.length();
		else
		{
			final File[] files = f.listFiles();
			for( final File ff : files )
			{
				if( ff.isFile() )
					nFileSize += ff.length();
				else
				if( ff.isDirectory() )
					nFileSize += fileSize(ff);
			}
		}
		return nFileSize;
	}

	/** true if WIFI enable*/
	public boolean isWiFiActive()
	{
		boolean bRet = false;
		final ConnectivityManager connectivity = (ConnectivityManager)getConfig().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {	
			final NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					// Only a network whose type name is "WIFI" and which is connected counts; the
					// loop stops at the first one found.
					if( info[i].getTypeName().equals("WIFI") && info[i].isConnected() )
					{
						bRet=true;
						break;
					}
				}
			}
		}
		return bRet;
	}
	
	/** check if has offline install data, and install it.
	 * @return true if found & installed sucessfully*/
	public boolean installOfflineData()
	{
		InputStream inRes = null;
		FileOutputStream fout = null;
		boolean bRet=false;
		final String strCachePath = getConfig().getCachePath();
		File fTmp = null;
		try
		{
			// If the asset is missing, open throws, the catch block runs and the method returns
			// false.
			inRes=mContext.getAssets().open("offline.zip");
			if( inRes!=null )
			{
				XLog.debug("installOfflineData...");
				// The name is joined directly to the cache path, so the cache path must end with a
				// separator for tmp.zip to land inside it.
				fTmp = new File(strCachePath+"tmp.zip");
				fout = new FileOutputStream(fTmp);
				int nLen=1;
				final byte[] buf=new byte[4096];
				// Copies in 4096-byte chunks until read returns -1 at the end of the asset.
				while( nLen>0 )
				{
					nLen = inRes.read(buf);
					if( nLen>0 )
						fout.write(buf,0,nLen);
				}
				fout.flush();
				fout.close();
				inRes.close();		//release asset res
				inRes=null;
				bRet = fTmp.exists();
			}
		}
		catch(Exception e){
			// On any failure a partly written temp file is deleted and bRet stays false, so the
			// unzip step is skipped.
			if( fTmp!=null )
			{
				if( fTmp.exists() )
					fTmp.delete();
				fTmp=null;
			}
		}
		finally
		{
			try{
				if( fout!=null )
					fout.close();
				if( inRes!=null )
					inRes.close();
			}
			catch(IOException e){}
		}
		if( bRet )
		{
			XLog.debug("installOfflineData unzip ...");
			// The unzip result becomes the overall result, so a failed unzip also skips moving the
			// private entries.
			bRet = XZip.unzipFileTo(fTmp.getAbsolutePath(), strCachePath);
		}

		//copy preserve data
		if( bRet )
		{
			String strPath;
			// Entries under the archive's "private" folder belong in the private store path rather
			// than the cache.
			strPath = strCachePath+"private";
			File dir = new File(strPath);
			if( dir.exists() && dir.isDirectory() )
			{
				String[] files = dir.list();
				strPath = strPath+"/";
				final String strPrivate = this.getConfig().getPrivateStorePath();
				for( String item : files )
				{					
					XStore.moveFile(strPath+item, strPrivate+item);
				}
				// File.delete removes only an empty directory, so this succeeds only if every move
				// emptied it.
				dir.delete();
			}
		}		
		//clean up
		if( fTmp!=null && fTmp.exists() )
		{
			fTmp.delete();
		}
		if( bRet )
			XLog.debug("installOfflineData OK");
		return bRet;
	}
}

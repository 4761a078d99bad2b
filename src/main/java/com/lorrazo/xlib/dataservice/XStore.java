/*
 * Keeps IXData objects in a single SQLite file named "x.db" inside a store directory, one table
 * per data class, named by the lower-cased simple class name or by getTableName(). Callers run
 * init first, then either create (new file) or open (existing file), and only then load, save or
 * delete. Rows travel as string maps: getColumns supplies a table's column names, getValues reads
 * them from a cursor and toValue writes them back, turning path-like columns between absolute
 * paths under the cache path and stored relative ones. Real ids come from a per-table counter in
 * the idset table, and unsaved objects carry negative temporary ids that saveData maps to real
 * ones. The _transaction flag lets saveDatas and deleteData nest, so only the call that began a
 * transaction commits it.
 */
package com.lorrazo.xlib.dataservice;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.data.IXDataWithChilds;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xlib.util.XLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class XStore
{
	/**
	 * Bit flags for saveData. FLAG_NEW inserts a row, FLAG_ATTRIBUTES updates an existing row, and
	 * FLAG_CHILDS also saves the object's child list. If both of the first two are set, FLAG_NEW
	 * is used.
	 */
	public static final int FLAG_NEW = 0x01;
	public static final int FLAG_ATTRIBUTES = 0x02;
	public static final int FLAG_CHILDS = 0x10;
	
	String _databasePath;
	String _cachePath;
	SQLiteDatabase _database;
	/**
	 * Starts at -1 and counts down, so the first genTmpId call returns -2.
	 */
	int _tmpIdSeq;
	/**
	 * Maps temporary negative ids to generated ids. It is created on the first setIdByTmpId call.
	 */
	HashMap<Integer,Integer> _idsByTmpId;
	/**
	 * True while a transaction begun by transaction() is open. A second transaction() call returns
	 * false instead of starting a nested one.
	 */
	boolean _transaction;
	
	/**
	 * Keys are lower-cased table names. open() adds every existing table with a null value,
	 * meaning the table exists but its columns are not read yet. getColumns fills the list in
	 * later. deleteData uses containsKey to check whether a child's table exists.
	 */
	HashMap<String, ArrayList<String>> mColumnCache;

	/**
	 * Copies in 4 KB chunks and returns true only after the whole source has been written. Any
	 * exception is logged and gives false. Both streams are closed in finally, and errors while
	 * closing are ignored.
	 */
	public static boolean copyFile(String srcPath, String dstPath)
	{
		final int FILE_BUF_SIZE = 1024 * 4;
		byte[] buffer = new byte[FILE_BUF_SIZE];
		int nCount;
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try
		{
            fis = new FileInputStream(srcPath);
            fos = new FileOutputStream (dstPath);
            // read returns -1 at end of stream, which ends the loop.
            while ((nCount = fis.read(buffer)) >= 1)
            {
            	fos.write(buffer, 0, nCount);
            	fos.flush();
            }
            
            return true;
		}
        catch(Exception e)
        {
        	XLog.error("copyFile error: %@", e);
        }
        finally{
			try{
				if(fos!=null)
					fos.close();
				if(fis!=null)
					fis.close();
			}
			catch(Exception e1){}
		}
		
		return false;
	}

	/**
	 * Deletes the source only after a successful copy. If the source is missing or the copy fails,
	 * the source stays and the result is false.
	 */
	public static boolean moveFile(String srcPath, String dstPath)
	{
		File f = new File(srcPath);
		if(f.exists() && copyFile(srcPath, dstPath))
		{
			f.delete();
			return true;
		}
		return false;
	}
	
	public XStore()
	{
		_databasePath = null;
		_cachePath = null;
		_database = null;
		_tmpIdSeq = -1;
		_transaction = false;
		
		mColumnCache = new HashMap<String, ArrayList<String>>(4);
	}
	
	/**
	 * The store path is joined directly with "x.db", so it must end with a separator:
	 * "/data/store/" gives "/data/store/x.db". The cache path comes from the service config and is
	 * the prefix used by getValues and toValue.
	 */
	public void init(String storePath)
	{
		File f = new File(storePath);
		if(!f.exists())
			f.mkdirs();
		_databasePath = storePath + "x.db";
		XLog.info("Store in: " + _databasePath);
		_cachePath = XDataService.getInstance().getConfig().getCachePath();
	}
	
	/**
	 * True if the database is already open, or else if its file exists on disk.
	 */
	public boolean exists()
	{
		if(_database != null)
			return true;
		String strDb = _databasePath;
		File f = new File(strDb);
		return f.exists();
	}
	
	public long getSize()
	{
		String strDb = _databasePath;
		File f = new File(strDb);
		if(f.exists())
			return f.length();
		return 0;
	}
	
	public boolean isOpen()
	{
		if(_database==null)
			return false;
		return _database.isOpen();
	}

	/**
	 * Returns 0 when the database is open afterwards, XException.OLD_VERSION when a positive
	 * version differs from the file's version (the database is closed again), and XException.STORE
	 * when the file is missing or opening fails. An open store returns 0 without reopening. This
	 * method never creates the file; create() does that.
	 */
	public int open(int version)
	{
		int nRet = XException.STORE;
		if(_database == null)
		{
			try
			{
				String strDb = _databasePath;
				File f = new File(strDb);
				if(!f.exists())
					return nRet;

				_database = SQLiteDatabase.openDatabase(strDb, null, SQLiteDatabase.OPEN_READWRITE);
				if(version > 0 && version != _database.getVersion())
				{
					close();
					return XException.OLD_VERSION;
				}
				
				Cursor cursor = null;
				try
				{
					// Records every existing table name with no column list yet. Column lists are
					// read lazily by getColumns.
					cursor = _database.rawQuery("select name from sqlite_master where type='table'", null);
					if(cursor!=null && cursor.moveToFirst())
					{
						while(!cursor.isAfterLast())
			        	{
			        		mColumnCache.put(cursor.getString(0).toLowerCase(), null);
			        		cursor.moveToNext();
			        	}
					}
				}
				catch(Exception e)
				{
					XLog.error("XStore.loadData error: ", e);
				}
				finally
				{
					if(cursor!=null)
						cursor.close();
				}
			}
			catch(Exception e)
			{
				
			}
		}
		if(isOpen())
			nRet = 0;
		return nRet;
	}
	
	public void close()
	{
		if(isOpen())
		{
			_database.close();
			_database = null;
		}
	}

	/**
	 * Builds the fixed tables and the caller's statements in one transaction, and sets the version
	 * only when it is positive. On any failure, the transaction ends without success, the database
	 * is closed and the file is deleted, so no half-built store is left. The xstatistic statement
	 * is appended to the caller's own sqls list.
	 */
	public boolean create(int version, ArrayList<String> sqls)
	{
		try
		{
			_database = SQLiteDatabase.openOrCreateDatabase(_databasePath, null);
			_database.beginTransaction();
			
			//id generator
			_database.execSQL("CREATE TABLE idset (name TEXT PRIMARY KEY, value INTEGER)");
			_database.execSQL("CREATE TABLE xurlcache (dataid INTEGER, uri TEXT PRIMARY KEY, etag TEXT, timeout TEXT, file TEXT, filetime TEXT)");
			sqls.add("CREATE TABLE xstatistic (dataid INTEGER PRIMARY KEY, type TEXT, guid TEXT, begindate TEXT, duration INTEGER)");
			
			for(String sql : sqls)
	        	_database.execSQL(sql);
			
	        if(version > 0)
	        	_database.setVersion(version);
	        
	        _database.setTransactionSuccessful();
	        _database.endTransaction();
	        XLog.debug("Create Store OK!");
	        
	        return true;
		}
		catch(Throwable e)
		{
			XLog.error("XStore.create", e);
			if(_database != null)
			{
				_database.endTransaction();
				close();
			}
			final File f = new File(_databasePath);
			if(f.exists())
				f.delete();
		}
		return false;
	}
	
	public void clear()
	{
		final File f = new File(_databasePath);
		if(f.exists())
			f.delete();
	}
	
	/**
	 * Returns true only when this call began the transaction. Callers commit only in that case, so
	 * inner calls join an outer transaction instead of ending it early.
	 */
	public boolean transaction()
	{
		if(_transaction || _database==null)
			return false;
		_transaction = true;
		_database.beginTransaction();
		return true;
	}
	
	/**
	 * Marks the open transaction successful and ends it. rollback below ends it without marking
	 * it, which discards its changes.
	 */
	public boolean commit()
	{
		if(_transaction && _database!=null)
		{
			_database.setTransactionSuccessful();
			_database.endTransaction();
			_transaction = false;
			return true;
		}
		return false;
	}
	
	public boolean rollback()
	{
		if(_transaction && _database!=null)
		{
			_database.endTransaction();
			_transaction = false;
			return true;
		}
		return false;
	}
	
	/**
	 * SQL errors are logged and reported as XException.STORE instead of being thrown.
	 */
	public int execSQL(String sql)
	{
		int nRet = 0;
		try
		{
			_database.execSQL(sql);
		}
		catch(Exception e)
		{
			nRet = XException.STORE;
			XLog.error("execSQL: " + sql, e);
		}
		return nRet;
	}
	
	/**
	 * Increments the table's counter row in idset and reads the new value back. When the table has
	 * no row yet, nothing is updated and the query finds nothing, so a row with 100 is inserted
	 * and 100 is returned; the next call returns 101. Returns -1 when the database is closed or
	 * the insert fails.
	 */
	public int genId(String table)
	{
		int nId = -1;
        
        if(_database!=null)
        {
	        final String sql = "UPDATE idset SET value=1+value WHERE name=?";
	        _database.execSQL(sql, new Object[] {table});

	        Cursor cursor = _database.query("idset", new String[] {"value"}, "name=?", new String[] {table}, null, null, null);
	        if(cursor != null)
	        {
	        	// On an empty cursor, moveToFirst leaves it after the last row, so the isAfterLast
	        	// check covers the no-row case.
	        	cursor.moveToFirst();
	        	if(!cursor.isAfterLast())
		        {
		            nId = cursor.getInt(0);
		        }
	        	cursor.close();
	        }
	        
	        if(-1 == nId)
	        {
	        	nId = 100;
	        	ContentValues initialValues = new ContentValues(2);
		    	initialValues.put("name", table);
		    	initialValues.put("value", nId);
		    	if(_database.insert("idset", null, initialValues) < 1)
		        	nId = -1;
	        }
        }
        
        if(nId<1)
        	XLog.error("genId error: " + nId);
        
        return nId;
	}
	
	/**
	 * Gives -2, -3, and so on. saveData treats any negative dataid as a temporary id that needs a
	 * real one.
	 */
	public int genTmpId()
	{
		_tmpIdSeq--;
		return _tmpIdSeq;
	}
	
	/**
	 * A later call for the same tmpId replaces the earlier mapping.
	 */
	public void setIdByTmpId(int id, int tmpId)
	{
		if(_idsByTmpId == null)
			_idsByTmpId = new HashMap<Integer, Integer>(8);
		_idsByTmpId.put(new Integer(tmpId), new Integer(id));
	}
	
	/**
	 * An unknown tmpId is returned unchanged, so an unmapped negative id passes through as it is.
	 */
	public int getIdByTmpId(int tmpId)
	{
		if(_idsByTmpId != null)
		{
			Integer val = _idsByTmpId.get(new Integer(tmpId));
			if(val != null)
				return val;
		}
		return tmpId;
	}
	
	/**
	 * Keeps only the text after the last dot and lower-cases it: "com.a.Foo" gives "foo". The same
	 * is done to a name from getTableName.
	 */
	public String getTable(IXData obj)
	{
		String name = obj.getTableName();
		if(name == null)
		{
			name = obj.getClass().getName();
		}
		int nIdx = name.lastIndexOf('.');
		return (nIdx>0) ? name.substring(nIdx+1).toLowerCase() : name.toLowerCase();
	}
	
	/**
	 * Same rule as above, but based only on the class name; getTableName is not consulted.
	 */
	public String getTable(Class<?> dataClass)
	{
		String name = dataClass.getName();
		int nIdx = name.lastIndexOf('.');
		return (nIdx>0) ? name.substring(nIdx+1).toLowerCase() : name.toLowerCase();
	}
	
	/**
	 * Column names come back lower-cased and are cached per table name as passed in. The first
	 * call runs a query that matches no rows but still reports the table's columns. A query error
	 * returns null and caches nothing. When ret is given, each column is added as a key with a
	 * null value, so the map can serve as a template for getAttributes.
	 */
	public List<String> getColumns(String table, HashMap<String, String> ret)//key is lowercase
	{
		ArrayList<String> retList = mColumnCache.get(table);
		if(retList == null)
		{
			Cursor cursor = null;
			try
			{
				StringBuilder sql = new StringBuilder(256);
		        sql.append("SELECT * FROM ");
				sql.append(table);
				sql.append(" WHERE 1=0");
				cursor = _database.rawQuery(sql.toString(), null);
				if(cursor != null && cursor.getColumnCount()>0)
				{
					final int nCount = cursor.getColumnCount();
					retList = new ArrayList<String>(nCount);
					for(int i=0; i<nCount; i++)
						retList.add(cursor.getColumnName(i).toLowerCase());
				}
		    }
			catch(Exception e)
			{
				XLog.error("XStore.getColumns error: ", e);
				return null;
			}
			finally
			{
				if(cursor!=null)
					cursor.close();
			}
			mColumnCache.put(table, retList);
		}
		
		if(ret != null)
		{
			for(String c : retList)
			{
				ret.put(c, null);
			}
		}
		
		return retList;
	}
	
	/**
	 * Copies every column of the cursor's current row into the map as a string, keyed by column
	 * name.
	 */
	private void getValues(HashMap<String, String> attributes, Cursor cursor)
	{
		final int nCount = cursor.getColumnCount();
		for(int i=0; i<nCount; i++)
        {
        	final String key = cursor.getColumnName(i);
        	final String icon = "icon";
        	// Columns named "icon" or ending in "file" or "path" hold paths. A non-empty value not
        	// starting with '/' gets the cache path in front: cache "/sdcard/c/" and value
        	// "12/a.jpg" give "/sdcard/c/12/a.jpg".
        	if(icon.equals(key) || key.endsWith("file") || key.endsWith("path"))
        	{
        		String val = cursor.getString(i);
        		if(val!=null && val.length()>0 && '/'!=val.charAt(0))
        			val = _cachePath + val;
        		attributes.put(key, val);
        	}
        	else
        		attributes.put(key, cursor.getString(i));
        }
	}
	
	/**
	 * Reverses getValues for one column. For path-like columns, a leading cache path is removed so
	 * the stored value is relative again: "/sdcard/c/12/a.jpg" is stored as "12/a.jpg". Other
	 * columns, and null values, are copied as they are.
	 */
	private void toValue(HashMap<String, String> attributes, ContentValues initialValues, String name)
	{
		final String icon = "icon";
		if(icon.equals(name) || name.endsWith("file") || name.endsWith("path"))
    	{
    		String val = attributes.get(name);
    		if(val!=null && val.startsWith(_cachePath))
    			val = val.substring(_cachePath.length());
    		initialValues.put(name, val);
    	}
		else
			initialValues.put(name, attributes.get(name));
	}

	public int loadData(IXData data)
	{
		return loadData(data, null);
	}
	
	/**
	 * Selects the row by dataid, or by guid (bound as a parameter) when dataid is 0. targetFields
	 * goes into the SQL text as given. Only the first row is used. If no row matches, data is left
	 * untouched and 0 is still returned. XException.STORE means the query failed or the store is
	 * closed.
	 */
	public int loadData(IXData data, String targetFields)
	{
		if(!isOpen())
			return XException.STORE;
		
		int nResult = 0;
		Cursor cursor = null;
        try
        {
        	StringBuilder sql = new StringBuilder(256);
        	String[] args = null;
			if(targetFields != null)
        	{
				sql.append("SELECT ");
				sql.append(targetFields);
				sql.append(" FROM ");
        	}
			else
			{
				sql.append("SELECT * FROM ");
			}
			
			sql.append(getTable(data));
			if(data.getDataId()==0)
			{
				sql.append(" WHERE guid=?");
				args = new String[] {String.valueOf(data.getGuid())};
			}
			else
				sql.append(" WHERE dataid=" + data.getDataId());
			
			cursor = _database.rawQuery(sql.toString(), args);
        }
        catch(Exception e)
        {
        	nResult = XException.STORE;
			XLog.error("XStore.loadData error: ", e);
        }
        
        if(cursor!=null && cursor.moveToFirst())
        {
        	final int nCount = cursor.getColumnCount();
			HashMap<String, String> attributes = new HashMap<String, String>(nCount);
			getValues(attributes, cursor);
			data.setAttributes(attributes);
        }
        if(cursor!=null)
        	cursor.close();
        
        return nResult;
	}
	
	/**
	 * Same as the loader above, but with the caller's where clause placed into the SQL text as
	 * given and no parameters bound.
	 */
	public int loadData(IXData data, String targetFields, String where)
	{
		if(!isOpen())
			return XException.STORE;
		
		int nResult = 0;
		Cursor cursor = null;
        try
        {
        	StringBuilder sql = new StringBuilder(256);
			if(targetFields != null)
        	{
				sql.append("SELECT ");
				sql.append(targetFields);
				sql.append(" FROM ");
        	}
			else
			{
				sql.append("SELECT * FROM ");
			}
			
			sql.append(getTable(data));
			sql.append(" WHERE ");
			sql.append(where);
			cursor = _database.rawQuery(sql.toString(), null);
			
        }
        catch(Exception e)
        {
        	nResult = XException.STORE;
			XLog.error("XStore.loadData error: ", e);
        }
        
        if(cursor!=null && cursor.moveToFirst())
        {
        	final int nCount = cursor.getColumnCount();
			HashMap<String, String> attributes = new HashMap<String, String>(nCount);
			getValues(attributes, cursor);
			data.setAttributes(attributes);
        }
        if(cursor!=null)
        	cursor.close();
        
        return nResult;
	}
	
	public int loadDatas(Class<?> dataClass, int parentId, List<IXData> retList)
	{
		return loadDatas(dataClass, parentId, null, 0, retList);
	}
	
	/**
	 * ignoreFields is a comma list compared case-insensitively but without trimming, so "a, b"
	 * ignores "a" and " b". Example: columns dataid,parentid,name,data with ignoreFields "data"
	 * give "SELECT dataid,parentid,name FROM t". A parentId of 0 loads all rows, and a max of 0 or
	 * less means no LIMIT.
	 */
	public int loadDatas(Class<?> dataClass, int parentId, String ignoreFields, int max, List<IXData> retList)
	{
		if(!isOpen())
			return XException.STORE;
		
		int nResult = 0;
		Cursor cursor = null;
        try
        {
        	StringBuilder sql = new StringBuilder(256);
        	if(ignoreFields != null)
        	{
        		sql.append("SELECT ");
        		
        		final ArrayList<String> ignoredColumns = new ArrayList<String>();
        		StringTokenizer tokenizer = new StringTokenizer(ignoreFields.toLowerCase(), ",");
				while (tokenizer.hasMoreTokens())
				{
					ignoredColumns.add(tokenizer.nextToken());
				}
				
				List<String> columns = getColumns(getTable(dataClass), null);
				boolean bFirst = true;
				for(String item : columns)
				{
					if(ignoredColumns.contains(item))
						continue;
					if(bFirst)
						bFirst = false;
					else
						sql.append(',');
					sql.append(item);
				}
				
        		sql.append(" FROM ");
        	}
        	else
        		sql.append("SELECT * FROM ");
			sql.append(getTable(dataClass));
			
			if(parentId!=0)
				sql.append(" WHERE parentid=" + parentId);
			if(max>0)
				sql.append(" LIMIT "+ max);
			cursor = _database.rawQuery(sql.toString(), null);
			
        }
        catch(Exception e)
        {
        	nResult = XException.STORE;
			XLog.error("XStore.loadDatas error: ", e);
        }
        
        if(cursor!=null && cursor.moveToFirst())
        {
        	final int nCount = cursor.getColumnCount();
			while(!cursor.isAfterLast())
	        {
				IXData item;
				try
				{
					// Each row needs a fresh object from the class's no-argument constructor. If
					// that fails, the loop stops and the rows already added stay in retList.
					item = (IXData)dataClass.newInstance();
				}
				catch(Exception e)
				{
					XLog.error("XStore.loadDatas error: ", e);
					break;
				}
				retList.add(item);
				HashMap<String, String> attributes = new HashMap<String, String>(nCount);
				getValues(attributes, cursor);
				item.setAttributes(attributes);
	        	cursor.moveToNext();
	        }
        }
        if(cursor!=null)
        	cursor.close();
        
        return nResult;
	}
	
	public int loadDatas(Class<?> dataClass, String where, List<IXData> retList)
	{
		return loadDatas(dataClass, where, null, retList);
	}
	
	/**
	 * Loads every column of the matching rows. whereArgs fill the "?" placeholders in where, and a
	 * null where loads the whole table.
	 */
	public int loadDatas(Class<?> dataClass, String where, String[] whereArgs, List<IXData> retList)
	{
		if(!isOpen())
			return XException.STORE;
		
		int nResult = 0;
		Cursor cursor = null;
        try
        {
        	StringBuilder sql = new StringBuilder(256);

        	sql.append("SELECT * FROM ");
			sql.append(getTable(dataClass));
			if(where != null)
			{
				sql.append(" WHERE ");
				sql.append(where);
			}
			cursor = _database.rawQuery(sql.toString(), whereArgs);
        }
        catch(Exception e)
        {
        	nResult = XException.STORE;
			XLog.error("XStore.loadDatas error: ", e);
        }
        
        if(cursor!=null && cursor.moveToFirst())
        {
        	final int nCount = cursor.getColumnCount();
			while(!cursor.isAfterLast())
	        {
				IXData item;
				try
				{
					item = (IXData)dataClass.newInstance();
				}
				catch(Exception e)
				{
					XLog.error("XStore.loadDatas error: ", e);
					break;
				}
				retList.add(item);
				HashMap<String, String> attributes = new HashMap<String, String>(nCount);
				getValues(attributes, cursor);
				item.setAttributes(attributes);
	        	cursor.moveToNext();
	        }
        }
        if(cursor!=null)
        	cursor.close();
        
        return nResult;
	}
	 
	/**
	 * Returns the row count, or XException.STORE if the query fails. A null or empty where counts
	 * every row.
	 */
	public int getDataCount(Class<?> dataClass, String where)
	{
		int nRet = 0;
		Cursor cursor = null;
	    try
	    {
        	StringBuilder sql = new StringBuilder(256);
			sql.append("SELECT COUNT(*) FROM ");
			sql.append(getTable(dataClass));
			if(where!=null && where.length()>0)
				sql.append(" WHERE " + where);
        	
        	cursor = _database.rawQuery(sql.toString(), null);
			
	    }
	    catch(Exception e)
	    {
	    	nRet = XException.STORE;
			XLog.error("XStore.getDataCount error", e);
	    }
	    
	    if(cursor!=null && cursor.moveToFirst())
        {
	    	nRet = cursor.getInt(0);
        }
	    if(cursor!=null)
	    	cursor.close();
		return nRet;
	}
	
	/**
	 * For an insert, a negative dataid is replaced by a new id and the mapping is recorded. For
	 * example, -2 becomes 107 with -2→107 stored, so a later child with parentid -2 is saved with
	 * 107. The attribute map is seeded with the table's columns before getAttributes, and only
	 * those columns are written. An update succeeds only when exactly one row with this dataid
	 * changes.
	 */
	public int saveData(IXData data, int flags)
	{
		int nRet = XException.STORE;
		final String strTable = getTable(data);
		if(FLAG_NEW == (flags & FLAG_NEW))
		{
			//replace a temporary (negative) id by a generated one
			if(data.getDataId() < 0)
			{
				final int nTmpId = data.getDataId();
				data.setDataId(genId(strTable));
				setIdByTmpId(data.getDataId(), nTmpId);
			}
			// The parent is resolved after the object's own id, so a parent saved earlier through
			// this store instance is found even when the parent sits in the same list.
			if(data.getParentId() < 0)
				data.setParentId(getIdByTmpId(data.getParentId()));
			
			HashMap<String, String> attributes = new HashMap<String, String>();
			List<String> columns = getColumns(strTable, attributes);
			if(columns == null)
				return nRet;
			data.getAttributes(attributes);
        	
        	final int nCount = attributes.size();
        	ContentValues initialValues = new ContentValues(nCount);
        	for(String name : columns)
        	{
	        	toValue(attributes, initialValues, name);
        	}
	        
	        if(_database.insert(strTable, null, initialValues) > 0)
	        	nRet = 0;
		}
		else if(FLAG_ATTRIBUTES == (flags & FLAG_ATTRIBUTES))
		{
			if(data.getParentId() < 0)
				data.setParentId(getIdByTmpId(data.getParentId()));
			
			HashMap<String, String> attributes = new HashMap<String, String>();
			List<String> columns = getColumns(strTable, attributes);
			if(columns == null)
				return nRet;
			data.getAttributes(attributes);
        	
        	final int nCount = attributes.size();
        	ContentValues initialValues = new ContentValues(nCount);
        	for(String name : columns)
        	{
	        	toValue(attributes, initialValues, name);
        	}
	        if(1 == _database.update(strTable, initialValues, "dataid=" + data.getDataId(), null))
	        	nRet = 0;
		}
		
		// With FLAG_CHILDS, data must implement IXDataWithChilds. The returned code then comes
		// from saving the children, or is 0 when there are none, and the object's own result is
		// neither returned nor logged.
		if(FLAG_CHILDS == (flags & FLAG_CHILDS))
		{
			nRet = 0;
			List<IXData> childs = ((IXDataWithChilds)data).getChilds();
			if(childs != null)
			{
				nRet = saveDatas(childs);
			}
		}
		else if(nRet != 0)
			XLog.error(String.format("XStore saveData %s %d error: %d", strTable, data.getDataId(), nRet));
		
		return nRet;
	}
	
	/**
	 * Chooses the operation from each item's update flag: NO is skipped, DELETE removes the row,
	 * SEQ rewrites only the seq column, MODIFY updates the row, and any other flag inserts it. All
	 * work runs in one transaction unless a caller already opened one.
	 */
	public int saveDatas(List<? extends IXData> datas)
	{
		if(datas==null || datas.size()<1)
			return 0;

		int nRet = 0;
		boolean bTran = transaction();
		try
		{
			for(IXData item : datas)
			{
				if(item.getUpdateFlag() == IXData.UPDATE_FLAG_NO)
					continue;
				else if(IXData.UPDATE_FLAG_DELETE == item.getUpdateFlag())
					nRet = deleteData(item);
				else if(IXData.UPDATE_FLAG_SEQ == item.getUpdateFlag())
					nRet = saveDataFields(item, "seq");
				else
				{
					int nFlag = FLAG_NEW;
					if(IXData.UPDATE_FLAG_MODIFY == item.getUpdateFlag())
						nFlag = FLAG_ATTRIBUTES;
				
					nRet = saveData(item, nFlag);
				}
				// The first failing item (or one that throws) ends the loop; items written before it
				// are still committed below.
				if(nRet != 0)
				{
					String strMsg = String.format("XStore saveDatas %d(%d) error: %d", item.getUpdateFlag(), item.getDataId(), nRet);
					XLog.debug(strMsg);
					break;
				}
			}
		}
		finally
		{
			if(bTran)
				commit();
		}
		
		// Runs backwards so remove(i) never shifts an index not yet visited. Every remaining item,
		// including any after a failure, ends with UPDATE_FLAG_NO, and DELETE items leave the
		// list.
		for(int i=datas.size()-1; i>=0; i--)
		{
			if(IXData.UPDATE_FLAG_DELETE == datas.get(i).getUpdateFlag())
				datas.remove(i);
			else
				datas.get(i).setUpdateFlag(IXData.UPDATE_FLAG_NO);
		}
		
		return nRet;
	}
	
	/**
	 * fields is a comma list, lower-cased. Names that are not columns of the table are dropped:
	 * "Seq,Title" on a table with only seq updates seq alone. If no named field exists, 0 is
	 * returned and nothing is written. An empty fields string gives XException.STORE. Success
	 * needs exactly one row with this dataid to change.
	 */
	public int saveDataFields(IXData data, String fields)
	{
		int nRet = XException.STORE;
		String strTable = getTable(data);

		HashMap<String, String> attributes = new HashMap<String, String>();
		getColumns(strTable, attributes);
		
		StringTokenizer tokenizer = new StringTokenizer(fields.toLowerCase(), ",");
		final int nCount = tokenizer.countTokens();
		if(nCount<1)
			return nRet;
		
		HashMap<String, String> fieldAttrs = new HashMap<String, String>(nCount);
		while (tokenizer.hasMoreTokens())
		{
			String name = tokenizer.nextToken();
			if(attributes.containsKey(name))
				fieldAttrs.put(name, attributes.get(name));
		}
		attributes = fieldAttrs;
		if(attributes.size()<1)
			return 0;

		data.getAttributes(attributes);
    	ContentValues initialValues = new ContentValues(attributes.size());
    	Iterator<String> toName = attributes.keySet().iterator();
    	while(toName.hasNext())
    	{
    		final String strName = toName.next();
    		toValue(attributes, initialValues, strName);
    	}
        
        if(1 == _database.update(strTable, initialValues, "dataid=" + data.getDataId(), null))
        	nRet = 0;

        return nRet;
	}
	
	/**
	 * Same field filtering as saveDataFields, but the rows are chosen by the caller's where
	 * clause. Success needs that clause to match exactly one row.
	 */
	public int updateDataFields(IXData data, String fields, String where)
	{
		int nRet = XException.STORE;
		String strTable = getTable(data);

		HashMap<String, String> attributes = new HashMap<String, String>();
		getColumns(strTable, attributes);
		
		StringTokenizer tokenizer = new StringTokenizer(fields.toLowerCase(), ",");
		final int nCount = tokenizer.countTokens();
		if(nCount<1)
			return nRet;
		
		HashMap<String, String> fieldAttrs = new HashMap<String, String>(nCount);
		while (tokenizer.hasMoreTokens())
		{
			String name = tokenizer.nextToken();
			if(attributes.containsKey(name))
				fieldAttrs.put(name, attributes.get(name));
		}
		attributes = fieldAttrs;
		if(attributes.size()<1)
			return 0;

		data.getAttributes(attributes);
    	final ContentValues initialValues = new ContentValues(attributes.size());
    	Iterator<String> toName = attributes.keySet().iterator();
    	while(toName.hasNext())
    	{
    		final String strName = toName.next();
    		toValue(attributes, initialValues, strName);
    	}
        
        if(1 == _database.update(strTable, initialValues, where, null))
        	nRet = 0;

        return nRet;
	}
	
	/**
	 * Deletes the object's own row, then every file or folder in its cache folder whose name
	 * starts with its resource prefix, then its children. If the first child has the same class as
	 * data, no children are deleted and the per-id folder is kept. Each child is deleted
	 * recursively only when its table is in mColumnCache.
	 */
	public int deleteData(IXData data)
	{
		int nRet = 0;
		List<IXData> items = null;
		boolean bCheckChilds = data instanceof IXDataWithChilds;
		if(bCheckChilds)
		{
			items = ((IXDataWithChilds)data).getChilds();
			if(items != null && items.size()>0 && items.get(0).getClass()==data.getClass())
			{
				bCheckChilds = false;
				items = null;
			}
		}
		
		final String strTable = getTable(data);
		// Any result other than exactly one deleted row counts as failure, and the file and child
		// cleanup is skipped.
		if(1 != _database.delete(strTable, "dataid=" + data.getDataId(), null))
			nRet = XException.STORE;
		
		if(nRet == 0)
		{
			//delete resources
			final String strResDir = XDataUtil.getDataCacheFdr(data);
			final String strResPrefix = XDataUtil.getDataCacheFileName(data, -1);
			File dir = new File(strResDir);
			// Accepts names that start with the prefix set below.
			class MyFilenameFilter implements FilenameFilter
			{
				public String prefix = null;
				public boolean accept(File dir, String fileName)
				{
					return fileName.startsWith(prefix);
				}
			}
			final MyFilenameFilter filter = new MyFilenameFilter();
			filter.prefix = strResPrefix;
			final File[] files = dir.listFiles(filter);
			if(files != null)
			{
				for(File f : files)
				{
					if(f.isDirectory())
						XDataUtil.deleteFolder(f, true);
					else
						f.delete();
				}
			}
			
			//delete childs
			if (items != null && items.size() > 0)
			{
				boolean bTran = transaction();
				try
				{
					for(IXData item : items)
					{
						if (mColumnCache.containsKey(getTable(item)))
						{
							deleteData(item);
						}
					}
				}
				finally
				{
					if(bTran)
						commit();
				}
			}
	        
			// File.delete removes a folder only when it is empty, so this succeeds only after the
			// cleanup above has emptied it.
			if (bCheckChilds)
			{
				StringBuilder sb = new StringBuilder(512);
				sb.append(strResDir);
				sb.append(data.getDataId());
				File dir2 = new File(sb.toString());
				if (dir2.exists())
					dir2.delete();
			}
		}
		else{
			nRet = XException.STORE;
		}
		
        return nRet;
	}
	
	/**
	 * A null where deletes every row of the table. Only SQL errors are reported; the number of
	 * deleted rows is not returned.
	 */
	public int deleteDatas(Class<?> dataClass, String where)
	{
		int nRet = 0;
		try
		{
        	StringBuilder sql = new StringBuilder(256);
			sql.append("DELETE FROM ");
			sql.append(getTable(dataClass));
			if(where!=null)
			{
				sql.append(" WHERE ");
				sql.append(where);
			}
			
			_database.execSQL(sql.toString());
		}
		catch(Exception e)
		{
			nRet = XException.STORE;
			XLog.error("XStore.deleteDatas error: ", e);
		}
		
		return nRet;
	}
	
	/**
	 * Deletes all rows of childClass whose parentid is this object's id, and on success removes
	 * the folder at cache path plus that id, together with its contents. Rows of grandchildren in
	 * other tables are not touched.
	 */
	public int clearChilds(IXData data, Class<?> childClass)
	{
		int nRet = 0;
		try
		{
        	StringBuilder sql = new StringBuilder(256);
			sql.append("DELETE FROM ");
			sql.append(getTable(childClass));
			sql.append(" WHERE parentid=" + data.getDataId());
			_database.execSQL(sql.toString());
		}
		catch (Exception e)
		{
			nRet = XException.STORE;
			XLog.error("XStore.clearChilds error: ", e);
		}
        
		if (0 == nRet)
		{
			StringBuilder sb = new StringBuilder(512);
			sb.append(XDataService.getInstance().getConfig().getCachePath());
			sb.append(String.valueOf(data.getDataId()));
	        File dir = new File(sb.toString());
	        if(dir.exists() && dir.isDirectory())
	        {
	        	XDataUtil.deleteFolder(dir, true);
	        }
		}
		else
			nRet = XException.STORE;
		return nRet;
	}
}

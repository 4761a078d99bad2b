/*
 * Records in the data store which items have been read, keyed by guid and data type. isReaded and
 * setReaded query on those two columns and use this object as the row buffer, so its data id shows
 * whether a row was loaded. clearTimeout deletes flags older than a configured number of days.
 */
package com.lorrazo.info;

import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.data.XDataImpl;
import com.lorrazo.xlib.dataservice.XDataService;
import com.lorrazo.xlib.dataservice.XStore;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class XPSReadFlag extends XDataImpl
{
	private static final long serialVersionUID = 1L;
	public String guid;
	public String dataType;
	public Date flagTime;
	
	@Override
	public String getGuid()
	{
		return null;
	}

	@Override
	public int getSeq()
	{
		return 0;
	}

	@Override
	public int updateData(IXData data)
	{
		return 0;
	}
	
	private static String sqlLiteral(String str)
	{
		// Doubles single quotes for use inside a quoted SQL literal. A null string becomes the
		// text "null".
		return String.valueOf(str).replace("'", "''");
	}
	
	public boolean isReaded(XPSData data)
	{
		setDataId(0);
		
		StringBuilder sbSql = new StringBuilder(32);
		sbSql.append("guid='").append(sqlLiteral(data.getGuid())).append("' AND datatype='").append(sqlLiteral(data.getDataType())).append('\'');
		
		XDataService xds = XDataService.getInstance();
		xds.getStore().loadData(this, null, sbSql.toString());
		
		// Because the id was reset to 0 beforehand, it stays 0 only when no matching row was
		// loaded.
		return (0!=getDataId());
	}
	
	public void setReaded(XPSData data, boolean bReaded)
	{
		setDataId(0);
		
		StringBuilder sbSql = new StringBuilder(32);
		sbSql.append("guid='").append(sqlLiteral(data.getGuid())).append("' AND datatype='").append(sqlLiteral(data.getDataType())).append('\'');
		
		XDataService xds = XDataService.getInstance();
		if(bReaded)
		{
			xds.getStore().loadData(this, null, sbSql.toString());
			if(0==getDataId())
			{
				// A new row is saved only when none exists, with its parent id set to the read
				// item's id.
				setDataId(IXData.TMP_DATA_ID);
				setParentId(data.getDataId());
				
				guid = data.getGuid();
				dataType = data.getDataType();
				flagTime = new Date();
				
				xds.getStore().saveData(this, XStore.FLAG_NEW);
			}
		}else
		{
			xds.getStore().deleteDatas(XPSReadFlag.class, sbSql.toString());
		}
	}
	
	public void clearTimeout()
	{
		XDataService xds = XDataService.getInstance();
		int nLimit = xds.getConfig().getIntConfig("readflag-limit", 0);
		if(nLimit>0)
		{
			Calendar c = Calendar.getInstance();
			c.add(Calendar.DAY_OF_YEAR, -nLimit);
			
			Date dLimit = new Date(c.getTimeInMillis());
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
			StringBuilder sbSql = new StringBuilder(32);
			// With a limit of 7, rows whose flagtime text sorts before the timestamp from seven
			// days ago are deleted. A limit of 0 or less keeps all flags.
			sbSql.append("flagtime<'").append(sdf.format(dLimit)).append('\'');
			
			xds.getStore().deleteDatas(XPSReadFlag.class, sbSql.toString());
		}
	}
}

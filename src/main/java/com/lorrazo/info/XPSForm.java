/*
 * A form channel whose fields come from a cached XML file and whose remembered field values are
 * kept in a properties file beside it. loadChilds rebuilds the child list from the .xml cache,
 * applies the postform node's attributes through setAttributes, and then fills remembered fields
 * from the .dat file. saveRemember writes those fields back to the same .dat path. Every path is
 * built from the same XDataUtil folder and file name for this object, so all methods must compute
 * it the same way.
 */
package com.lorrazo.info;

import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.data.XDataArray;
import com.lorrazo.xlib.dataservice.XDataUtil;
import com.lorrazo.xlib.dataservice.XXmlParser;
import com.lorrazo.xlib.util.XLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

public class XPSForm extends XPSChannel 
{
	private static final long serialVersionUID = 1L;
	public static final String GUID_REGISTER = "2";
	public static final String GUID_LOGIN = "1";
	public static final int TYPE_USER_SETTING = 1;
	public static final int TYPE_COMMENT = 2;
	public static final int TYPE_SIGN = 3;
	
	public int uiType;
	public String action;
	public String background;
	public String backgroundUrl;
	public XPSData formTarget;
	public String url;
	public boolean toPost = false;
	
	/**
	 * With no channel, the form gets a temporary data id and parent 0. Otherwise it takes the
	 * channel's ids and copies its other fields.
	 */
	public XPSForm(XPSChannel ch)
	{
		super();
		
		if (null==ch)
		{
			style = STYLE_FORM;
			setDataId(IXData.TMP_DATA_ID);
			setParentId(0);
		}else
		{
			setDataId(ch.getDataId());
			setParentId(ch.getParentId());
			
			super.copyFrom(ch, false);
		}
	}
	
	@Override
	public String getTableName()
	{
		return "xpschannel";
	}
	
	public void loadChilds()
	{		
		// The list is replaced on every call, so a missing or unparsable XML file leaves the form
		// with no fields.
		mChilds = new XDataArray<IXData>(8);
		
		StringBuilder sbFile = new StringBuilder(128);
		sbFile.append(XDataUtil.getDataCacheFdr(this)).append(XDataUtil.getDataCacheFileName(this, -1)).append(".xml");
		
		File fObj = new File(sbFile.toString());
		if(fObj.exists()==true)
		{
			XXmlParser parser = new XXmlParser();
			FileInputStream fIn = null;
			try
			{
				fIn = new FileInputStream(fObj);
				
				XXmlParser.XDataHandler handler = new XXmlParser.XDataHandler(3, "field", XPSFormField.class);
				handler.setParseOtherNode("postform");
				
				// On a parse failure or an exception the method returns before any remembered
				// values are applied.
				if(!parser.parseDatas(fIn, handler))
				{
					return;
				}
				mChilds.addAll(handler.getDatas());
				setAttributes(handler.getOtherNodes("postform"));
			}catch(Exception e)
			{
				return;
			}finally
			{
				try
				{
					if(fIn!=null)
					{
						fIn.close();
					}
				} catch (IOException e)
				{
				}
			}
		}
		
		sbFile.delete(0, sbFile.length());
		sbFile.append(XDataUtil.getDataCacheFdr(this)).append(XDataUtil.getDataCacheFileName(this, -1)).append(".dat");
	
		//load remembered values
		Properties ppValues = new Properties();
		try(FileInputStream fValues = new FileInputStream(sbFile.toString()))
		{
			ppValues.load(fValues);
		} catch (Exception e)
		{
			// A missing or unreadable .dat file just means no values are restored.
			ppValues = null;
		}
		
		if(ppValues!=null && ppValues.size()>0)
		{
			for(IXData xd : mChilds)
			{
				// Every child here comes from the handler built with XPSFormField.class, so this
				// cast holds for lists loaded by this method.
				XPSFormField ff = (XPSFormField)xd;
				if(ff.remember)
				{
					ff.setValue(ppValues.getProperty(ff.name));
				}
			}
		}
	}
	
	public void saveRemember()
	{
		if(mChilds==null || mChilds.size()<1) return;
		
		Properties ppValues = new Properties();
		for(IXData xd : mChilds)
		{
			XPSFormField ff = (XPSFormField)xd;
			// Fields with a null value are left out. The file is overwritten, so only the values
			// collected in this call remain.
			if(ff.remember && ff.getValue()!=null)
			{
				ppValues.setProperty(ff.name, ff.getValue());
			}
		}
		
		StringBuilder sbFile = new StringBuilder();
		sbFile.append(XDataUtil.getDataCacheFdr(this)).append(XDataUtil.getDataCacheFileName(this, -1)).append(".dat");
		FileOutputStream fOut = null;
		try
		{
			fOut = new FileOutputStream(sbFile.toString());
			ppValues.store(fOut, null);
			fOut.flush();
		} catch (Exception e)
		{
			XLog.error("XPSFeedback.saveValues", e);
		}finally
		{
			try
			{
				if(null!=fOut) fOut.close();
			} catch (IOException e)
			{
			}
		}
	}
	
	@Override
	public void setAttributes(HashMap<String, String> attributes)
	{
		super.setAttributes(attributes);

		action = attributes.get("action");
		
		String str = attributes.get("type");
		if(str!=null)
		{
			extStyle = Integer.parseInt(str);
		}
		
		str = attributes.get("uitype");
		if(str!=null)
		{
			uiType = Integer.parseInt(str);
		}
		
		background = attributes.get("background");
		if(background!=null && background.indexOf("://")>0)
		{
			// remote background: keep the url, point background at the local cache file
			StringBuilder sbFile = new StringBuilder(128);
			sbFile.append(XDataUtil.getDataCacheFdr(this)).append(XDataUtil.getDataCacheFileName(this, -1)).append("bg.img");
			backgroundUrl = background;
			background = sbFile.toString();
		}else
		{
			backgroundUrl = null;
		}
		
		url = attributes.get("url");
	}
}

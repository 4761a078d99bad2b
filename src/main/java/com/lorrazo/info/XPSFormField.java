/*
 * Describes one form field read from XML attributes and prepares its value for submission.
 * setAttributes maps the style attribute to a TYPE_ constant and sets title, desc and remember.
 * getEncodeValue turns password, photo, camera and hand-sign values into an MD5 digest or a base64
 * file body. It caches that result, with its type and name, until setValue changes the value.
 * getOptionList parses the option JSON once into name/value items.
 */
package com.lorrazo.info;

import android.graphics.Bitmap;

import com.lorrazo.lib.XPSService;
import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.data.XDataImpl;
import com.lorrazo.xlib.data.XItem;
import com.lorrazo.xlib.ui.UIUtil;
import com.lorrazo.xlib.ui.XBitmapPool;
import com.lorrazo.xlib.util.XCoder;
import com.lorrazo.xlib.util.XLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XPSFormField extends XDataImpl
{
	private static final long serialVersionUID = 1L;
	public static final int TYPE_TEXT = 0;
	public static final int TYPE_URL = 1;
	public static final int TYPE_NUMBER = 2;
	public static final int TYPE_PHONE = 3;
	public static final int TYPE_EMAIL = 4;
	public static final int TYPE_PHOTO = 5;
	public static final int TYPE_CONTENT = 6;
	public static final int TYPE_PASSWORD = 8;
	public static final int TYPE_CAMERA = 9;
	public static final int TYPE_HIDDEN = 10;
	public static final int TYPE_GPS = 11;
	public static final int TYPE_CHECKBOX = 12;
	public static final int TYPE_RADIOBOX = 13;
	public static final int TYPE_SELECT = 14;
	public static final int TYPE_HANDSIGN = 15;
	public static final int TYPE_REGISTER = 16;
	public static final int TYPE_LABEL = 7;
	
	public String title;
	public String name;
	public String option;
	public String desc;
	public int type;
	public int minLength;
	public int maxLength;
	public boolean required;
	public boolean remember;

	/**
	 * Built lazily by getOptionList and reused after that.
	 */
	private ArrayList<XItem> mOptions;
	
	public String getTitle()
	{
		return title;
	}
	
	public String getValue()
	{
		return value;
	}
	
	public void setValue(String val)
	{
		value = val;
		// Clearing the cached encoding makes the next getEncodeValue call recompute it from the
		// new value.
		mEncodeValue = null;
	}
	
	private String value;
	
	@Override
	public String getGuid()
	{
		// The field name is its identity, so a label field, whose name is cleared, has a null
		// guid.
		return name;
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
	
	@Override
	public void setAttributes(HashMap<String, String> attributes)
	{
		// A node that carries only its text supplies the description, and the title too when none
		// is set yet. The other attributes are not touched.
		if(1==attributes.size() && attributes.containsKey("@text"))
		{
			desc = attributes.get("@text");
			if(title==null ||title.length()<1)
			{
				title = desc;
			}
		}else
		{
			super.setAttributes(attributes);
			
			String str = attributes.get("default");
			// Any non-empty default attribute marks the field as one whose value XPSForm saves and
			// restores.
			remember = (str!=null && str.length()>0);
			
			desc = attributes.get("@text");
			if(title==null ||title.length()<1)
			{
				title = desc;
			}
			
			str = attributes.get("style");
			if(str!=null) str = str.toLowerCase();
			// An unknown or missing style leaves type unchanged. Matching ignores case because the
			// style was lowercased above.
			if("text".equals(str))
			{
				type = TYPE_TEXT;
			}else if("content".equals(str))
			{
				type = TYPE_CONTENT;
			}else if("number".equals(str))
			{
				type = TYPE_NUMBER;
			}else if("email".equals(str))
			{
				type = TYPE_EMAIL;
			}else if("url".equals(str))
			{
				type = TYPE_URL;
			}else if("phone".equals(str))
			{
				type = TYPE_PHONE;
			}else if("password".equals(str))
			{
				type = TYPE_PASSWORD;
			}else if("photo".equals(str))
			{
				type = TYPE_PHOTO;
			}else if("camera".equals(str))
			{
				type = TYPE_CAMERA;
			}else if("checkbox".equals(str))
			{
				type = TYPE_CHECKBOX;
			}else if("select".equals(str))
			{
				type = TYPE_SELECT;
			}else if("hide".equals(str))
			{
				type = TYPE_HIDDEN;
			}else if("radiobox".equals(str))
			{
				type = TYPE_RADIOBOX;
			}else if("gps".equals(str))
			{
				type = TYPE_GPS;
			}else if("handsign".equals(str))
			{
				type = TYPE_HANDSIGN;
			}else if("register".equals(str))
			{
				type = TYPE_REGISTER;
			}else if("label".equals(str))
			{
				type = TYPE_LABEL;
				name = null;
			}
		}
	}
	
	private String mEncodeValue;
	private String mEncodeType;
	private String mEncodeName;
	
	public boolean isEncode()
	{
		return (TYPE_PHOTO==type || TYPE_CAMERA==type || TYPE_HANDSIGN==type || TYPE_PASSWORD==type);
	}
	
	public String getEncodeType()
	{
		// Runs getEncodeValue first so the type matches the current value.
		getEncodeValue();
		return mEncodeType;
	}
	
	public String getEncodeName()
	{
		getEncodeValue();
		return mEncodeName;
	}
	
	public String getEncodeValue()
	{		
		if(mEncodeValue!=null)
		{
			return mEncodeValue;
		}
		
		if(isEncode())
		{
			// An empty value gives null and nothing is cached, so later calls try again.
			if(value==null || value.length()<1) return null;
			
			if(TYPE_PASSWORD==type)
			{
				mEncodeType = "MD5";
				
				mEncodeValue = XCoder.getInstance().getMD5(value);
				mEncodeName = "";
			}else
			{
				String strTmpFile = null;
				String strFile = value;
				// A positive maxLength is a width cap for images. For example, a 2000-pixel-wide
				// photo with maxLength 800 is passed to shrinkImage with 800 and written to a
				// temporary JPEG in the cache folder. That JPEG is encoded instead and then
				// deleted.
				if(maxLength>0)
				{
					Bitmap bmp = XBitmapPool.getInstance().loadBitmap(value);
					if(bmp!=null && bmp.getWidth()>maxLength)
					{
						strTmpFile = new StringBuilder().append(XPSService.getInstance().getConfig().getCachePath()).append("tmp_form_img.jpg").toString();
						if(UIUtil.getInstance().shrinkImage(bmp, maxLength, 0, strTmpFile))
						{
							strFile = strTmpFile;
						}else
						{
							strTmpFile = null;
						}
					}
					if(bmp!=null && (!bmp.isRecycled()))
					{
						// The decoded bitmap is needed only for measuring and shrinking, so it is
						// recycled here.
						bmp.recycle();
					}
				}
				
				mEncodeValue = XCoder.getInstance().base64Encode(new File(strFile));
				if(mEncodeValue!=null)
				{
					mEncodeType = "BASE64";
					int nIdx = value.lastIndexOf('/');
					// The name sent is the part of the original value after its last slash, even
					// when a shrunk copy was encoded.
					mEncodeName = value.substring(nIdx+1);
				}
				
				if(strTmpFile!=null)
				{
					File f = new File(strTmpFile);
					f.delete();
				}
			}
		}

		return mEncodeValue;
	}
	
	public List<XItem> getOptionList()
	{
		if(mOptions!=null)
		{
			return mOptions;
		}
		
		// The option text is a JSON array. A plain element gives an item whose name and value are
		// both its text. An object element such as {"m":"Male"} gives name m and value Male from
		// its first key.
		if(option!=null && option.length()>0)
		{
			try
			{
				JSONArray json = new JSONArray(option);
				int nCount = json.length();
				mOptions = new ArrayList<XItem>(nCount);
				for(int i=0; i<nCount; i++)
				{
					Object obj = json.get(i);
					if(obj==null) continue;
					
					XItem item = new XItem();
					if(obj instanceof JSONObject)
					{
						JSONObject oo = (JSONObject)obj;
						@SuppressWarnings("rawtypes")
						Iterator it = oo.keys();
						if(it.hasNext())
						{
							item.Name = it.next().toString();
							item.Value = oo.getString(item.Name);
						}
					}else
					{
						item.Name = obj.toString();
						item.Value = obj.toString();
					}
					mOptions.add(item);
				}
			} catch (JSONException e)
			{
				// On a parse error the result is null if the array itself could not be read;
				// otherwise it holds the items collected so far.
				XLog.error("XPSFormField.getOptionList error: ", e);
			}
		}
		
		return mOptions;
	}
}

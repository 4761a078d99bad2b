/*
 * Wraps a parsed JSON object as a map whose keys are stored in lower case, dropping null and JSON
 * null values, so lookups ignore key case. The typed getters lowercase the key and go through a
 * private get that follows '/'-separated paths, building a fresh JsonPropSet from each nested
 * JSONObject on the way.
 */
package com.lorrazo.xlib.data;

import com.lorrazo.xlib.util.XLog;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonPropSet extends HashMap<String, Object>{

	private static final long serialVersionUID = 1L;

	public JsonPropSet(int capacity) {
		super(capacity);
	}	
	
	public JsonPropSet(JSONObject jObj) {
		setValues(jObj);
	}
		
	public static JsonPropSet getInstance(String jsonString) {
		JsonPropSet propSet = null;
		
		// Null or empty text, and text that fails to parse, give null rather than an empty set.
		if (jsonString == null || jsonString.length() < 1) {
			return propSet;
		}
		
		try {
			JSONObject jObj = new JSONObject(jsonString);
			propSet = new JsonPropSet(jObj.length());			
			propSet.setValues(jObj);			
			
		} catch (JSONException e) {
			XLog.error("getInstance json error:", e);
		}
				
		return propSet;
	}
	
	public void setValues(JSONObject jObj) {
		if (jObj != null) {
			try {
				Iterator<?> iter = jObj.keys();
				
				while (iter.hasNext()) {
					String key = (String) iter.next();
					Object value = jObj.get(key);
					
					if (value == null || value == JSONObject.NULL) {
						continue;
					}
					
					// Keys are lowercased here and again in every getter; keys differing only in
					// case collapse into one, keeping whichever comes later in iteration.
					super.put(key.toLowerCase(), value);
				}				
				
			} catch (JSONException e) {
				XLog.error("JsonPropSet json error:", e);
			}			
		}	
	}
	
	private Object get(String key) {
		Object rtv = null;
		if (key != null) {
			// A path such as "user/name" resolves "user" to a nested set and then looks up "name"
			// in it; a missing segment gives null, and a leading '/' (index 0) is treated as part
			// of a plain key.
			int nIdx = key.indexOf('/');
			if (nIdx > 0) {
				JsonPropSet obj = this;
				while(nIdx > 0) {
					obj = obj.getPropSet(key.substring(0, nIdx));
					if (obj == null) {
						break;
					} else {
						key = key.substring(nIdx + 1);
						nIdx = key.indexOf('/');
					}		
				}
				if (obj != null) {
					return obj.get(key);
				}
			} else {
				rtv = super.get(key);
			}
		}
		
		return rtv;
	}
	
	public boolean hasProp(String key) {
		return (get(key.toLowerCase()) != null);
	}

	public boolean getBoolean(String key) {
		boolean rtv = false;
		Object obj = get(key.toLowerCase());
		if (obj != null) {
			if (obj instanceof String) {
				// Strings count as true only for "true" in any case or "1"; any non-String value
				// is cast to Boolean, so a JSON number here throws ClassCastException.
				rtv = "true".equalsIgnoreCase(obj.toString())
						|| "1".equals(obj);
			} else {
				rtv = ((Boolean) obj).booleanValue();
			}
		}
		return rtv;
	}
	
	public boolean getBoolean(String key, boolean defValue) {
		boolean rtv = defValue;
		Object obj = get(key.toLowerCase());
		if (obj != null) {
			if (obj instanceof String) {
				String sv = obj.toString();
				// An empty string keeps the default instead of reading as false.
				if (sv.length() >= 1) {
					rtv = "true".equalsIgnoreCase(obj.toString())
							|| "1".equals(obj);
				}
			} else {
				rtv = ((Boolean)obj).booleanValue();
			}
		}
		return rtv;
	}
	
	public int getInt(String key, int defValue) {
		int rtv = defValue;
		Object obj = get(key.toLowerCase());
		if (obj != null) {
			if (obj instanceof String) {
				String sv = obj.toString();
				if (sv.length() >= 1) {
					// Decimal strings such as "1.5" make parseInt throw; numeric values are
					// truncated by intValue, so 2.9 gives 2.
					rtv = Integer.parseInt(sv);
				}
			} else {
				rtv = ((Number)obj).intValue();
			}
		}
		return rtv;		
	}
	
	public String getString(String key) {
		Object obj = get(key.toLowerCase());
		
		return obj == null ? null : obj.toString();
	}	

	public JsonPropSet getPropSet(String key) {
		JsonPropSet propSet = null;
		Object obj = get(key.toLowerCase());
		
		// Only a JSONObject value yields a set; a JSONArray or scalar gives null, and each call
		// builds a new copy.
		if ((obj != null) && (obj instanceof JSONObject)) {
			JSONObject jobj = (JSONObject)obj;
			propSet = new JsonPropSet(jobj.length());
			propSet.setValues(jobj);
		}
		
		return propSet;
	}	
	
}

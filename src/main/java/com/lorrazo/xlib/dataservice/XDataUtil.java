/*
 * Converts between IXData objects and string attribute maps by reflection. It matches each public,
 * non-final, non-array field's lowercased name against the map's keys and parses or formats the
 * value by the field's type. It also parses and formats date strings, builds cache file and folder
 * names from a data object's lowercased class name, its ids and the cache path from XDataService,
 * and deletes or sizes folder trees. The per-class field lists and the two date formats live in
 * the one shared instance that getInstance creates.
 */
package com.lorrazo.xlib.dataservice;

import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.data.JsonPropSet;
import com.lorrazo.xlib.util.XCoder;
import com.lorrazo.xlib.util.XLog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/** Utilities for data call */
public class XDataUtil {
	// --------------------------------- variables
	private static XDataUtil mInstance = null;

	/**
	 * Synchronized so that the first call creates the instance, its date formats and its field
	 * cache exactly once.
	 */
	public static synchronized XDataUtil getInstance() {
		if (mInstance == null) {
			mInstance = new XDataUtil();
			mInstance.mDfDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// The 'T' and the first 'Z' are literal text; the unquoted Z after them parses a
			// numeric zone offset such as +0100.
			mInstance.mDfDateTimeZ = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss'Z'Z");
			mInstance.mFieldsCache = new HashMap<Class<?>, ArrayList<Field>>(4);
		}
		return mInstance;
	}

	private SimpleDateFormat mDfDateTime;
	private SimpleDateFormat mDfDateTimeZ;

	/**
	 * Field list cache for data class.
	 */
	private HashMap<Class<?>, ArrayList<Field>> mFieldsCache;

	private ArrayList<Field> getFields(final Class<?> clazz) {
		// The first lookup for a class scans its public fields, including inherited ones, and
		// stores the list; later lookups reuse it.
		Object result = mFieldsCache.get(clazz);
		if (null == result) {
			final ArrayList<Field> fields = new ArrayList<Field>();
			final Field[] fs = clazz.getFields();
			int i = 0;
			for (i = 0; i < fs.length; i++) {
				// Array and final fields are left out, so neither conversion direction ever reads
				// or writes them.
				if (!fs[i].getType().isArray()
						&& !Modifier.isFinal(fs[i].getModifiers()))
					fields.add(fs[i]);
			}
			mFieldsCache.put(clazz, fields);
			result = fields;
		}
		return (ArrayList<Field>) result;
	}

	/** update IXData object by JSON parsed response data from the server */
	public void attributesToData(final HashMap<String, String> attributes,
			final IXData data) {
		// A null or empty map returns at once and leaves the data object unchanged.
		if (attributes == null) {
			return;
		}
		int nCount = attributes.size();
		if (nCount < 1) {
			return;
		}
		final List<Field> fs = getFields(data.getClass());
		for (final Field f : fs) {
			// Keys are matched against the lowercased field name, so the key "title" fills a field
			// named Title or title.
			final String key = f.getName().toLowerCase();
			if (!attributes.containsKey(key))
				continue;
			try {
				if (String.class == f.getType())
					f.set(data, attributes.get(key));
				else if ("int".equals(f.getType().getName())
						|| Integer.class == f.getType()) {
					final String val = attributes.get(key);
					// A null or empty value sets 0; a non-numeric value throws, is logged, and
					// leaves the field unchanged. set unboxes for an int field.
					if (val == null || val.length() < 1)
						f.set(data, 0);
					else
						f.set(data, Integer.parseInt(val));
				} else if (Date.class == f.getType())
					f.set(data, stringToDate(attributes.get(key)));
				else if ("boolean".equals(f.getType().getName())) {
					final String val = attributes.get(key);
					// Any non-null value other than "0" gives true, so "1" and "yes" both set the
					// field to true.
					f.setBoolean(data, val != null && !"0".equals(val));
				} else if (JsonPropSet.class == f.getType())
					f.set(data, JsonPropSet.getInstance(attributes.get(key)));
				else
					f.set(data, attributes.get(key));
			} catch (Exception e) {
				XLog.error("XDataUtil attributesToData error on field: " + key,
						e);
			}
		}

		// The id parsing sits outside the try, so a non-numeric dataid or parentid throws
		// NumberFormatException to the caller.
		if (attributes.containsKey("dataid"))
			data.setDataId(Integer.parseInt(attributes.get("dataid")));
		if (attributes.containsKey("parentid"))
			data.setParentId(Integer.parseInt(attributes.get("parentid")));
	}

	/** get IXData to JSON object */
	public void dataToAttributes(final IXData data,
			HashMap<String, String> attributes) {
		// Only keys already in the map are filled, so the caller chooses which fields to export by
		// the keys it puts in first.
		if (attributes == null || attributes.size() < 1)
			return;
		final List<Field> fs = this.getFields(data.getClass());
		for (final Field f : fs) {
			final String key = f.getName().toLowerCase();
			if (!attributes.containsKey(key))
				continue;
			try {
				// Only the primitive int type matches here; a boxed Integer field goes through the
				// generic branch.
				if (int.class == f.getType())
					attributes.put(key, String.valueOf(f.getInt(data)));
				else if (Date.class == f.getType())
					attributes.put(key, dateToString((Date) f.get(data)));
				else if (JsonPropSet.class == f.getType()) {
					attributes.put(key, XCoder.getInstance().objectToJson(
							f.get(data)));
				} else {
					Object obj = f.get(data);
					if (obj != null)
						attributes.put(key, obj.toString());
					else
						attributes.put(key, null);
				}
			} catch (Exception e) {
				XLog.error("XDataUtil attributesToData error on field: " + key,
						e);
			}
		}
		// The ids come from the getters and overwrite any value a same-named field wrote above.
		if (attributes.containsKey("dataid"))
			attributes.put("dataid", String.valueOf(data.getDataId()));
		if (attributes.containsKey("parentid"))
			attributes.put("parentid", String.valueOf(data.getParentId()));
	}

	/**
	 * utility to accept the date string formated as follows: 'yyyy-MM-dd
	 * HH:mm:ss'
	 * 
	 * @return Date or null
	 */
	public Date stringToDate(final String str) {
		Date date = null;
		if (str != null && str.length() >= 1) {
			SimpleDateFormat df;
			// A 'T' after the first character selects the zoned format; other strings use the
			// plain format.
			if (str.indexOf('T') > 0) {
				df = mDfDateTimeZ;
				final int nCount = str.length();
				// A colon third from the end is dropped so that the offset matches the Z pattern;
				// for example, a string ending "Z+01:00" is parsed as ending "Z+0100".
				if (':' == str.charAt(nCount - 3)) {
					String s = str.substring(0, nCount - 3)
							+ str.substring(nCount - 2);
					date = null;
					try {
						date = df.parse(s);
					} catch (ParseException e) {
						XLog.error("XStore.stringToDate", e);
					}
					return date;
				}
			} else
				df = mDfDateTime;
			try {
				date = df.parse(str);
			} catch (ParseException e) {
				XLog.error("XStore.stringToDate", e);
			}
		}
		return date;
	}

	/**
	 * utility to return the date string formated as follows: 'yyyy-MM-dd
	 * HH:mm:ss'
	 * 
	 * @param date
	 *            Date object to be converted to string
	 * @return String
	 */
	public String dateToString(Date date) {
		// Formatting always uses the plain format, so output never carries the zoned form that
		// stringToDate also accepts.
		return date == null ? "" : mDfDateTime.format(date);
	}

	/**
	 * @param seq
	 *            for cache single item, use -1
	 */
	public static String getDataCacheFileName(final IXData data, int seq) {
		// For class Foo with data id 12 this gives "foo_12_3" when seq is 3, and "foo_12_" when
		// seq is -1.
		final StringBuilder sb = new StringBuilder(256);
		final String strType = XDataUtil.getDataType(data);
		sb.append(strType);
		sb.append('_');
		if (-1 != seq)
			sb.append(String.valueOf(data.getDataId()) + "_" + seq);
		else
			sb.append(String.valueOf(data.getDataId()) + "_");
		return sb.toString();
	}

	/**
	 * @param data
	 *            get the data cache folder
	 * @return cache folder name
	 */
	public static String getDataCacheFdr(final IXData data) {
		final StringBuilder sb = new StringBuilder(256);
		sb.append(XDataService.getInstance().getConfig().getCachePath());
		// A nonzero parent id adds a subfolder named by that id; for parent 7 the result is the
		// cache path plus "7/". mkdir creates only that one level.
		if (data.getParentId() != 0) {
			sb.append(String.valueOf(data.getParentId()));
			File fdr = new File(sb.toString());
			if (!fdr.exists())
				fdr.mkdir();
			sb.append(File.separatorChar);
		}
		return sb.toString();
	}

	/**
	 * @return relative cache path
	 */
	public static String getRelativeCachePath(String path) {
		String strRoot = XDataService.getInstance().getConfig().getCachePath();
		// The prefix is removed only when the path is longer than the cache root and starts with
		// it; otherwise, including a path equal to the root, it comes back unchanged.
		if (path != null && path.length() > strRoot.length()
				&& path.startsWith(strRoot))
			return path.substring(strRoot.length());
		else
			return path;
	}

	/**
	 * @return object type
	 */
	public static String getDataType(final Object obj) {
		final String name = obj.getClass().getName();
		// Keeps the text after the last dot and lowercases it, so "a.b.Item" gives "item"; a name
		// with no dot is just lowercased.
		int nIdx = name.lastIndexOf('.');
		if (nIdx > 0)
			return name.substring(nIdx + 1).toLowerCase();
		else
			return name.toLowerCase();
	}

	/**
	 * @return data class type
	 */
	public static String getDataType(final Class<?> dataClass) {
		// Same rule as the object overload, applied to the class directly.
		final String name = dataClass.getName();
		int nIdx = name.lastIndexOf('.');
		if (nIdx > 0)
			return name.substring(nIdx + 1).toLowerCase();
		else
			return name.toLowerCase();
	}

	/**
	 * find icon information in the data object
	 * 
	 * @return icon or null
	 */
	public static String getDataIcon(final IXData data) {
		try {
			// getMethod throws when there is no public getIcon; the empty catch turns that, or a
			// failing invoke, into a null result.
			final Method m = data.getClass().getMethod("getIcon");
			if (m != null) {
				final Object obj = m.invoke(data);
				if (obj != null) {
					return obj.toString();
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

	/** delete a folder */
	public static void deleteFolder(File folder, boolean isSelf) {
		File[] files = folder.listFiles();
		// Subfolders are removed with isSelf true, so only the top folder survives when isSelf is
		// false.
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory())
				XDataUtil.deleteFolder(files[i], true);
			else
				files[i].delete();
		}
		if (isSelf)
			folder.delete();
	}

	/** get total folder size */
	public static long getFolderSize(File folder) {
		long nSize = 0;
		if (folder == null) {
			return nSize;
		}
		File[] files = folder.listFiles();
		// Adds file lengths through the whole tree by recursion.
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory())
				nSize += XDataUtil.getFolderSize(files[i]);
			else
				nSize += files[i].length();
		}
		return nSize;
	}
}

/*
 * Plain mutable pair with public fields and no checks; either field can be null.
 */
package com.lorrazo.xlib.data;

/**
 * A name and value pair, e.g. an option of a form field: Name is shown, Value is posted.
 */
public class XItem {

	public String Name;
	public String Value;
}

/*
 * Implemented by preferences that take an XPreferenceSkin to restyle their bound views.
 */
package com.lorrazo.preference;

public interface IXPreference {

	public void setSkin(XPreferenceSkin skin);
}

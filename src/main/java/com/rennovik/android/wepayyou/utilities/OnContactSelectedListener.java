/*
 * Callback that passes a selected contact's phone number, as a string, to whoever implements it.
 */
package com.rennovik.android.wepayyou.utilities;

public interface OnContactSelectedListener {
	public abstract void onContactSelected(String contactNumber);
}

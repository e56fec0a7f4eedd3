/*
 * Loads the app's regular and medium Fira Sans fonts from assets, creating a new Typeface on every
 * call with no caching.
 */
package com.jaltanex.smoocci.utils;

import android.graphics.Typeface;

import com.jaltanex.smoocci.TheApp;

public class FontUtils {
	public static Typeface getTypeface() {
		return Typeface.createFromAsset(TheApp.getStaticApplicationContext().getAssets(), "fonts/FiraSans-Regular.otf");
	}
	public static Typeface getBoldTypeface() {
		return Typeface.createFromAsset(TheApp.getStaticApplicationContext().getAssets(), "fonts/FiraSans-Medium.otf");
	}
}

/*
 * Lazily created singleton that stores the screen size in pixels, with width as the short side and
 * height as the long side. It also sets the chat thumbnail size to half of the short side. The
 * getters for current orientation, dp size and density read the live configuration or metrics on
 * every call.
 */
package com.jaltanex.smoocci.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.jaltanex.smoocci.TheApp;

public class DinamicDimensions {
    private static final String LOG_TAG = "DinamicDimensions";
	/**
	 * Built on the first getInstance call, which needs the static application context to be
	 * available.
	 */
	private static DinamicDimensions mInstance;
	/**
	 * These defaults are replaced by calcDisplayDims in the constructor.
	 */
	private int mDisplayWidth = 600;
	private int mDisplayHeight = 800;
	public int AVATAR_STANDART_WIDTH = 1024;
	public int AVATAR_STANDART_HEIGHT = 1536;
	public int AVATAR_SMALL_WIDTH = 100;
	public int AVATAR_SMALL_HEIGHT = 100;
	public int CHAT_IMAGE_THUMB_WIDTH = 500;
	public int CHAT_IMAGE_THUMB_HEIGHT = 500;
	public int CHAT_IMAGE_FULL_WIDTH = 1000;
	public int CHAT_IMAGE_FULL_HEIGHT = 1000;
	
	private DinamicDimensions() {
		calcDisplayDims(TheApp.getStaticApplicationContext().getResources());
        Log.e(LOG_TAG,"AVATAR_STANDART_WIDTH="+AVATAR_STANDART_WIDTH);

		// For a 1080x1920 screen, both thumbnail sides become 540. The full image size stays at
		// 1000.
		CHAT_IMAGE_THUMB_HEIGHT = CHAT_IMAGE_THUMB_WIDTH = (int)(getDisplayMinWidth()*0.5f);
	}
	
	public static DinamicDimensions getInstance() {
		if (mInstance==null) {
			mInstance = new DinamicDimensions();
		}
		return mInstance;
	}

	private void calcDisplayDims(Resources resources) {
	    DisplayMetrics displaymetrics = resources.getDisplayMetrics();
	    // Taking the min and max makes the stored values independent of the orientation at
	    // construction time.
	    mDisplayWidth = Math.min(displaymetrics.widthPixels, displaymetrics.heightPixels);
	    mDisplayHeight = Math.max(displaymetrics.widthPixels, displaymetrics.heightPixels);
	}
	public int getDisplayWidth() {
		return mDisplayWidth;
	}
	public int getDisplayHeight() {
		return mDisplayHeight;
	}
	/**
	 * Because calcDisplayDims already stores the min and max, this returns the same value as
	 * getDisplayWidth, and getDisplayMaxWidth matches getDisplayHeight.
	 */
	public int getDisplayMinWidth() {
		return Math.min(mDisplayWidth,mDisplayHeight);
	}
	public int getDisplayMaxWidth() {
		return Math.max(mDisplayWidth,mDisplayHeight);
	}
	
	public float getDisplayDensity() {
		return TheApp.getStaticApplicationContext().getResources().getDisplayMetrics().density;
	}
	
	// display size for the current orientation
	public int getCurrentDisplayWidth() {
		// Portrait uses the short side as the width, and any other orientation, including
		// undefined, uses the long side.
		if (TheApp.getStaticApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			return Math.min(mDisplayWidth,mDisplayHeight);
		} else {
			return Math.max(mDisplayWidth,mDisplayHeight);
		}
	}
	public int getCurrentDisplayHeight() {
		if (TheApp.getStaticApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			return Math.max(mDisplayWidth,mDisplayHeight);
		} else {
			return Math.min(mDisplayWidth,mDisplayHeight);
		}
	}
	
	/**
	 * Pixels divided by density follow the current orientation. For example, 1080 px at density
	 * 3.0 gives 360.
	 */
	public float getCurrentDisplayDpiWidth() {
		DisplayMetrics displayMetrics = TheApp.getStaticApplicationContext().getResources().getDisplayMetrics();
		return displayMetrics.widthPixels / displayMetrics.density;
	}
	public float getCurrentDisplayDpiHeight() {
		DisplayMetrics displayMetrics = TheApp.getStaticApplicationContext().getResources().getDisplayMetrics();
		return displayMetrics.heightPixels / displayMetrics.density;
	}
	
    /**
     * Treats any device whose phone type is none as a tablet.
     */
    public boolean isTablet(Context context) {
	    return (((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType()== TelephonyManager.PHONE_TYPE_NONE);
    }
    
    public boolean isTabletScreen(Activity mainActivity) {
        DisplayMetrics dm = new DisplayMetrics();
        mainActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        // Dividing by densityDpi gives inches. For example, 1080x1920 at 480 dpi gives 2.25 by 4.0
        // inches, a diagonal near 4.59, so the result is false.
        double wi = (double) width / (double) dm.densityDpi;
        double hi = (double) height / (double) dm.densityDpi;
        double x = Math.pow(wi, 2);
        double y = Math.pow(hi, 2);
        double screenInches = Math.sqrt(x + y);
        Log.e(LOG_TAG, "screenInches=" + screenInches);
        return screenInches>=5.0;
    }
	
}

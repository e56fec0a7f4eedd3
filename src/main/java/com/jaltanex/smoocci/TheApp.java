/*
 * Application subclass that stores itself in a static field at onCreate so static helpers can
 * reach the application context. It keeps a weak reference to one registered activity and posts
 * work to the main thread through a single Handler. Every static helper that touches the context
 * needs onCreate to have run first.
 */
package com.jaltanex.smoocci;

import android.app.Application;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;

import com.jaltanex.smoocci.ui.BasicActivity;

import java.lang.ref.WeakReference;

public class TheApp extends Application {

    private static TheApp mInstance;
    private static WeakReference<BasicActivity> mSavedContext;

    private Handler mHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        mHandler = new Handler(Looper.getMainLooper());
    }

    public static TheApp getInstance() {
        return mInstance;
    }

    public static Context getStaticApplicationContext() {
        return mInstance.getApplicationContext();
    }

    public static void setSavedContext(BasicActivity activity) {
        // The reference is weak, so a closed activity can still be garbage-collected;
        // getSavedContext then returns null.
        mSavedContext = new WeakReference<>(activity);
    }

    public static BasicActivity getSavedContext() {
        // Null both when nothing was ever saved and when the activity has been collected.
        return mSavedContext == null ? null : mSavedContext.get();
    }

    public void runOnUiThread(Runnable r) {
        // Queued on the main looper even when called from the main thread, so r runs after the
        // current message finishes.
        mHandler.post(r);
    }

    public void runOnUiThread(Runnable r, long delayMs) {
        mHandler.postDelayed(r, delayMs);
    }

    public ProgressBar getNetProgress() {
        return null;
    }

    public static boolean isDemoMode() {
        return false;
    }

    public static boolean isTesting() {
        return false;
    }

    public static boolean isAPI21OrLater() {
        return Build.VERSION.SDK_INT >= 21;
    }

    /**
     * Returns the resolved colour value, not a resource id.
     */
    public static int getColorResId(int colorRes) {
        return getStaticApplicationContext().getColor(colorRes);
    }

    public static Drawable getDrawableResId(int drawableRes) {
        return getStaticApplicationContext().getDrawable(drawableRes);
    }

    public static ColorStateList getPressedColorSelector(int normalColor, int pressedColor) {
        // ColorStateList uses the first state set that matches. Pressed, focused or activated
        // gives pressedColor, and the empty set, which matches anything, must come last to give
        // normalColor.
        return new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_pressed},
                        new int[]{android.R.attr.state_focused},
                        new int[]{android.R.attr.state_activated},
                        new int[]{}
                },
                new int[]{pressedColor, pressedColor, pressedColor, normalColor});
    }
}

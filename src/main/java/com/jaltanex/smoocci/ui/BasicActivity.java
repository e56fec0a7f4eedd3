/*
 * Base screen for the app's activities. On creation it registers itself with TheApp and, on newer
 * Android, tints the status and navigation bars. It also provides an in-layout dialog overlay
 * built on a LinearLayout with id dialog_placeholder. showWaitDialog and showMessageDialog each
 * clear that layout, make it visible and inflate one dialog layout into it, and removeCustomDialog
 * empties and hides it again. Subclasses must include dialog_placeholder in their content view, or
 * the dialog methods silently do nothing.
 */
package com.jaltanex.smoocci.ui;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaltanex.smoocci.R;
import com.jaltanex.smoocci.TheApp;

public abstract class BasicActivity extends FragmentActivity {
    protected static final int DURATION0 = 1000;
    /**
     * 1300 ms, so an animation of this length started after DURATION0 ends 2300 ms after it was
     * scheduled.
     */
    protected static final int DURATION1 = DURATION0 + 300;
    protected static final int DURATION2 = 500;

    private static final String TAG = "myTag/BasicActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TheApp.setSavedContext(this);
        // setNavigationBarColor and setStatusBarColor exist only from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setNavigationBarColor(TheApp.getColorResId(R.color.colorStatusBar));
            getWindow().setStatusBarColor(TheApp.getColorResId(R.color.colorStatusBar));
        }

    }

    /**
     * The lookup is cached lazily, so call this only after setContentView. A null result is not
     * cached, so each call retries the lookup, and every dialog method treats null as "no
     * overlay".
     */
    protected LinearLayout getDialogView() {
        if (dialog_placeholder == null)
            dialog_placeholder = (LinearLayout) findViewById(R.id.dialog_placeholder);
        return dialog_placeholder;
    }

    public void removeCustomDialog() {
        if (getDialogView() != null) {
            getDialogView().removeAllViews();
            getDialogView().setVisibility(View.GONE);
        }
    }

    public void showWaitDialog() {
        if (getDialogView() != null) {
            getDialogView().removeAllViews();
            getDialogView().setVisibility(View.VISIBLE);
            View wait_View = getLayoutInflater().inflate(R.layout.dialog_wait, null);
            getDialogView().addView(wait_View);
        }
    }

    /**
     * Used when showMessageDialog gets no listener: closing just hides the overlay.
     */
    private View.OnClickListener mDefaultOnClose = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            removeCustomDialog();
        }
    };

    /**
     * The same listener goes on the dialog, the backdrop placeholder and the ok button, so a tap
     * anywhere closes the message.
     */
    public void showMessageDialog(String msg, View.OnClickListener onClose) {
        if (onClose == null)
            onClose = mDefaultOnClose;

        if (getDialogView() != null) {
            getDialogView().removeAllViews();
            getDialogView().setVisibility(View.VISIBLE);
            View dialog_View = getLayoutInflater().inflate(R.layout.dialog_msg, null);
            getDialogView().addView(dialog_View);
            dialog_View.setOnClickListener(onClose);
            getDialogView().setOnClickListener(onClose);

            TextView msg_view = (TextView) dialog_View.findViewById(R.id.msg);
            msg_view.setText(msg);
            dialog_View.findViewById(R.id.ok).setOnClickListener(onClose);
        }
    }

    private static long back_pressed;



    private LinearLayout dialog_placeholder;

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed()");
        super.onBackPressed();
    }
}

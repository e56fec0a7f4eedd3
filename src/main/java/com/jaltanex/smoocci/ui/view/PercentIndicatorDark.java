/*
 * A percent indicator with dark drawables: it overrides init, so its constructors build the dark
 * ripple and background drawables in place of the white ones and otherwise draw the same ring and
 * percentage.
 */
package com.jaltanex.smoocci.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.RippleDrawable;
import android.util.AttributeSet;

import com.jaltanex.smoocci.R;
import com.jaltanex.smoocci.TheApp;

public class PercentIndicatorDark extends PercentIndicator {

    public PercentIndicatorDark(Context context) {
        super(context);
    }

    public PercentIndicatorDark(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init() {
        if (mButtonBg == null) {
            if (TheApp.isAPI21OrLater()) {
                mButtonBg = new RippleDrawable(TheApp.getPressedColorSelector(Color.RED, Color.BLUE), TheApp.getDrawableResId(R.drawable.percent_indicator_dark_bg), null);
            } else {
                mButtonBg = TheApp.getDrawableResId(R.drawable.percent_indicator_dark_bg);
            }
        }
        this.setBackgroundResource(R.drawable.percent_indicator_dark_bg_ripple);
    }
}

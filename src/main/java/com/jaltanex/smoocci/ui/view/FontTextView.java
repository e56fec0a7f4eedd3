/*
 * A TextView that applies the typeface from FontUtils.getTypeface after the framework constructor
 * has run; the one-argument constructor delegates to the two-argument one with null attributes, so
 * every subclass gets the font before its own setup.
 */
package com.jaltanex.smoocci.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.jaltanex.smoocci.utils.FontUtils;

public class FontTextView extends TextView {


    public FontTextView(Context context) {
        this(context, null);
    }

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(FontUtils.getTypeface());
    }
}

/*
 * An EditText that applies the typeface from FontUtils.getTypeface after the framework constructor
 * has run; the one-argument constructor delegates to the two-argument one with null attributes, so
 * both paths end in the same setTypeface call.
 */
package com.jaltanex.smoocci.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.jaltanex.smoocci.utils.FontUtils;

public class FontEditText extends EditText {


    public FontEditText(Context context) {
        this(context, null);
    }

    public FontEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(FontUtils.getTypeface());
    }
}

/*
 * A TextView that always uses the bold typeface from FontUtils, whichever constructor creates it.
 */
package com.jaltanex.smoocci.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.jaltanex.smoocci.utils.FontUtils;

public class FontBoldTextView extends TextView {
    public FontBoldTextView(Context context) {
        // Passes null attributes to the two-argument constructor, so both ways of creating the
        // view set the bold typeface.
        this(context, null);
    }

    public FontBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setTypeface( FontUtils.getBoldTypeface() );
    }
}

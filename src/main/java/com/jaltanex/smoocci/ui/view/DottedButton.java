/*
 * A button with its text exactly centred and no arrow.
 */
package com.jaltanex.smoocci.ui.view;

import android.content.Context;
import android.util.AttributeSet;

public class DottedButton extends ColorButton {

    public DottedButton(Context context) {
        super(context);
    }

    public DottedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected int getTextDX()
    {
        return 0;
    }

    protected int getTextDY()
    {
        return 0;
    }

    protected boolean isArrow()
    {
        return false;
    }

}

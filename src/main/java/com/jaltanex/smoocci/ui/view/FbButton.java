/*
 * A button with its text raised above centre and the arrow always shown.
 */
package com.jaltanex.smoocci.ui.view;

import android.content.Context;
import android.util.AttributeSet;

public class FbButton extends ColorButton {

    public FbButton(Context context) {
        super(context);
    }

    public FbButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getTextDX() {
        return 0;
    }

    @Override
    protected int getTextDY() {
        // Lifts the text by 15% of the height. For example, a 100px-tall button gives an offset of
        // -15.
        return (int)(-getHeight()*0.15f);
    }

    @Override
    protected boolean isArrow() {
        return true;
    }
}

/*
 * A button whose text sits above centre and whose arrow can be turned on or off.
 */
package com.jaltanex.smoocci.ui.view;

import android.content.Context;
import android.util.AttributeSet;

public class DialogButton extends ColorButton {

    private boolean mIsArrow = false;

    public DialogButton(Context context) {
        super(context);
    }

    public DialogButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected int getTextDX()
    {
        return 0;
    }

    protected int getTextDY()
    {
        // Lifts the text by 17% of the height. For example, a 100px-tall button gives an offset of
        // -17.
        return (int)(-getHeight()*0.17f);
    }

    /**
     * Changes whether the arrow shows and asks for a redraw so the change appears at once.
     */
    public void setArrow(boolean mode)
    {
        mIsArrow = mode;
        invalidate();
    }

    protected boolean isArrow()
    {
        return mIsArrow;
    }

}

/*
 * Adjusts ColorButton with no horizontal text offset, a vertical offset of minus 17% of the
 * height, and true from isArrow.
 */
package com.jaltanex.smoocci.ui.view;

import android.content.Context;
import android.util.AttributeSet;

public class RedButton extends ColorButton {

    public RedButton(Context context) {
        super(context);
    }

    public RedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getTextDY() {
        // For a height of 100 this returns -17.
        return (int) (-getHeight()*0.17f);
    }

    @Override
    protected int getTextDX() {
        return 0;
    }

	@Override
	protected boolean isArrow() {
		return true;
	}
}

/*
 * A square text button that can also draw a counter number below and to the right of its centre.
 * setCounter stores the value and invalidates; until it is called mCounter stays null and no
 * counter is drawn. getTextDX and getTextDY supply the counter offsets and are open to override.
 */
package com.jaltanex.smoocci.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.jaltanex.smoocci.utils.DinamicDimensions;
import com.jaltanex.smoocci.utils.ImageUtils;

public class QuarterButton extends FontBoldTextView {

    /**
     * Null means no counter was ever set, which keeps a count of 0 distinct from no counter.
     */
    private Integer mCounter = null;

	public QuarterButton(Context context) {
		super(context);
		init();
	}

	public QuarterButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
	}

    public void setCounter(int count) {
        mCounter = count;
        invalidate();
    }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// For a smaller display width of 1080 the button is 216 by 216, whatever the parent
		// allows.
		int width = DinamicDimensions.getInstance().getDisplayMinWidth() / 5;
		int height = width;

		setMeasuredDimension(width, height);
	}

    protected int getTextDX() {
        // For a 216-pixel view this gives 64 to the right and, below, 45 downward from the centre.
        return (int) (getWidth()*0.30f);
    }
    protected int getTextDY() {
        return (int) (getHeight()*0.21f);
    }

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
        if (mCounter != null) {
            TextPaint textPaint = getPaint();
            textPaint.setColor(getCurrentTextColor());
            textPaint.drawableState = getDrawableState();
            ImageUtils.drawTextCentred(canvas, ""+mCounter, getWidth() / 2 + getTextDX(), getHeight() / 2 + getTextDY(), textPaint);
        }
	}
}

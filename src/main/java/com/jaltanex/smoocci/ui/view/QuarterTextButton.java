/*
 * A quarter button that fits its background into the top 70% of the view, with its label centred
 * in the bottom 30% and an optional red dot near the background's top-right corner. onDraw
 * replaces the parent drawing entirely, so the counter from QuarterButton is not drawn here.
 * setIndicator stores the flag and redraws.
 */
package com.jaltanex.smoocci.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.jaltanex.smoocci.R;
import com.jaltanex.smoocci.TheApp;
import com.jaltanex.smoocci.utils.ImageUtils;

public class QuarterTextButton extends QuarterButton {

    private static final float TEXT_SPACE = 0.3f;
    /**
     * Null and false both hide the dot, and only true shows it.
     */
    private Boolean mIndicator = null;
    private Paint mIndicatorPaint;

	public QuarterTextButton(Context context) {
		super(context);
        init();
	}

    public QuarterTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * This is a private method separate from QuarterButton's private init, so both run: the
     * parent's from its constructor, then this one.
     */
    private void init() {
        mIndicatorPaint = new Paint();
        mIndicatorPaint.setColor(TheApp.getColorResId(R.color.textRed));
    }

    public void setIndicator(boolean isOn) {
        mIndicator = isOn;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        Drawable btnBg = getBackground();
        if (btnBg != null) {
            // For a 200-pixel square: height is 140 and paddings is 30, so the background spans x
            // 30 to 170 and y 0 to 140.
            int height = (int) (getHeight() * (1-TEXT_SPACE));
            int paddings = getWidth()/2 - height/2;
            btnBg.setBounds(0+paddings, 0, getWidth()-paddings, height);
            btnBg.draw(canvas);

            if (mIndicator != null && mIndicator.booleanValue()) {
                // With those numbers the dot has radius 14, its centre at x 144 and y 21.
                int sizeCircle = (int) ((getWidth()-paddings)*0.17f);
                int marginRight = (int) ((getWidth()-paddings)*0.85f);
                int marginTop = (int) (height * 0.15f);
                canvas.drawCircle(marginRight, marginTop, sizeCircle/2, mIndicatorPaint);
            }
        }

        TextPaint textPaint = getPaint();
        textPaint.setColor(getCurrentTextColor());
        textPaint.drawableState = getDrawableState();
        int dx = 0;
        int dy = 0;
        // The label's centre is half of the bottom text band above the bottom edge, for example
        // 200 - 30 = 170.
        ImageUtils.drawTextCentred(canvas, getText().toString(), getWidth() / 2 + dx, getHeight() - (TEXT_SPACE * getHeight()) / 2f + dy, textPaint);
    }
}

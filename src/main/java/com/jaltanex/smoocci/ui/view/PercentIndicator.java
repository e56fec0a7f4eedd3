/*
 * A square view that draws a clockwise white ring arc for a fraction from 0 to 1, with the rounded
 * percentage centred inside it. init builds mButtonBg only once and sets the ripple background,
 * and onDraw draws the ring and text only while mButtonBg is non-null. setPercent caps the value
 * and triggers a redraw, and onMeasure fixes the size to a share of the current display width.
 * Subclasses can override init to choose other drawables.
 */
package com.jaltanex.smoocci.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.jaltanex.smoocci.R;
import com.jaltanex.smoocci.TheApp;
import com.jaltanex.smoocci.utils.DinamicDimensions;
import com.jaltanex.smoocci.utils.ImageUtils;

public class PercentIndicator extends FontTextView {

    /**
     * Non-null here is what selects the custom ring-and-text drawing in onDraw.
     */
    protected Drawable mButtonBg = null;
    private float mPercent;

    public PercentIndicator(Context context) {
        super(context);
        init();
    }

    public PercentIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * The constructors call this method, so an override in a subclass runs instead of this one.
     */
    protected void init() {
        if (mButtonBg == null) {
            if (TheApp.isAPI21OrLater()) {
                mButtonBg = new RippleDrawable(TheApp.getPressedColorSelector(Color.RED, Color.BLUE), TheApp.getDrawableResId(R.drawable.percent_indicator_white_bg), null);
            } else {
                mButtonBg = TheApp.getDrawableResId(R.drawable.percent_indicator_white_bg);
            }
        }
        this.setBackgroundResource(R.drawable.percent_indicator_white_bg_ripple);
    }

    public void setPercent(float percent) {
        // Values above 1 are capped at 1. There is no lower bound, so a negative value stays
        // negative and the arc sweeps the other way.
        mPercent = Math.min(percent, 1f);
        invalidate();
    }

    protected String getPercentAsString() {
        // The fraction is rounded to the nearest whole percent, for example 0.456 becomes "46%".
        return (Math.round(mPercent*100f))+"%";
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // For a current display width of 1080 the side is (int)129.6 = 129, whatever the measure
        // specs allow.
        int width = (int) (DinamicDimensions.getInstance().getCurrentDisplayWidth() * 0.12f);

        setMeasuredDimension(width, width);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mButtonBg != null) {
            // The radian angle is turned back into degrees below, so the sweep works out to
            // mPercent * 360, for example 0.25 gives 90 degrees.
            double angle = mPercent * Math.PI * 2;

            Paint paint = new Paint();
            paint.setColor(TheApp.getColorResId(R.color.white));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(5);
            paint.setAntiAlias(true);

            // The 4-pixel inset keeps the 5-pixel stroke from being clipped at the view edges.
            RectF oval = new RectF(4, 4, getWidth() - 4, getHeight() - 4); // left, top, right, bottom
            // A start angle of -90 begins the arc at the top of the ring and sweeps clockwise.
            canvas.drawArc(oval, -90, (float) ((angle / Math.PI) * 180d), false, paint);

            TextPaint textPaint = getPaint();
            textPaint.setColor(getCurrentTextColor());
            // This changes the text size on the view's own paint, so the text size set through the
            // TextView is replaced each time the view draws.
            textPaint.setTextSize(getHeight()*0.40f);
            textPaint.drawableState = getDrawableState();
            // The text centre is raised by one eighth of the height above the middle of the view.
            ImageUtils.drawTextCentred(canvas, getPercentAsString(), getWidth() / 2, getHeight() / 2-getHeight()/8, textPaint);
        } else {
            super.onDraw(canvas);
        }
    }
}

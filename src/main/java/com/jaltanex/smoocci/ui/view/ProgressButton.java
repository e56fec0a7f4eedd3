/*
 * A square button that draws a clockwise progress arc in the primary colour over its ripple
 * background. The background drawable is held in a static field, so the first instance created
 * builds it and every later instance shares it. onMeasure sets both the size and the border and
 * stroke widths, and onDraw reads them, so the arc sizes come from the last measure pass.
 */
package com.jaltanex.smoocci.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.jaltanex.smoocci.R;
import com.jaltanex.smoocci.TheApp;
import com.jaltanex.smoocci.utils.DinamicDimensions;

public class ProgressButton extends View {

    /**
     * A static field, so it is shared by all instances and stays set after the first init.
     */
    private static Drawable mButtonBg = null;

    private float mProgress;
    private int border = 0;
    private int strokeWidth = 0;

    public ProgressButton(Context context) {
        super(context);
        init();
    }

    public ProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProgressButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        if (mButtonBg == null) {
            if (TheApp.isAPI21OrLater()) {
                mButtonBg = new RippleDrawable(TheApp.getPressedColorSelector(Color.RED, Color.BLUE), TheApp.getDrawableResId(R.drawable.progress_button_bg), null);
            } else {
                mButtonBg = TheApp.getDrawableResId(R.drawable.progress_button_bg);
            }
        }

        this.setBackgroundResource(R.drawable.progress_button_bg_ripple);
    }

    public void setProgress(float progress) {
        // Values above 1 are capped at 1, and the arc is redrawn on the next frame.
        mProgress = Math.min(progress, 1f);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // For a current display width of 1080 the size is 240, the border is (int)8.4 = 8 and the
        // stroke width is (int)5.76 = 5.
        int size = (int) (DinamicDimensions.getInstance().getCurrentDisplayWidth() / 4.5);

        border = (int) (size*0.035f);
        strokeWidth = (int) (size*0.024f);

        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mButtonBg != null) {
            // The sweep works out to mProgress * 360 degrees, starting at the top of the ring.
            double angle = mProgress * Math.PI * 2;

            Paint paint = new Paint();
            paint.setColor(TheApp.getColorResId(R.color.colorPrimary));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setAntiAlias(true);

            // The border inset keeps the stroke inside the view bounds.
            RectF oval = new RectF(border, border, getWidth() - border, getHeight() - border); // left, top, right, bottom
            canvas.drawArc(oval, -90, (float) ((angle / Math.PI) * 180d), false, paint);
        } else {
            super.onDraw(canvas);
        }
    }
}

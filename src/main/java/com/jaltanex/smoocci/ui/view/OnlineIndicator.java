/*
 * A small dot that is visible only while the online state is set. setOnline stores the flag and
 * invalidates, and the next onDraw fills a circle in the online colour, or draws nothing while the
 * flag is false. The view is always a square whose side comes from a dimension resource, whatever
 * the layout asks for.
 */
package com.jaltanex.smoocci.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.jaltanex.smoocci.R;
import com.jaltanex.smoocci.TheApp;

public class OnlineIndicator extends View {

    private Paint mPaintOnline;
    private boolean mIsOnline = false;

    public OnlineIndicator(Context context) {
        super(context);
        init();
    }

    public OnlineIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // A new Paint uses the fill style, so the circle is drawn solid.
        mPaintOnline = new Paint();
        mPaintOnline.setColor(TheApp.getColorResId(R.color.online));
    }

    public void setOnline(boolean isOnline) {
        mIsOnline = isOnline;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The cast truncates the pixel dimension, and the same value is used for width and height,
        // so the radius of getWidth()/2 fits the view exactly.
        int diameter = (int) getResources().getDimension(R.dimen.online_indicator_width_height);
        setMeasuredDimension(diameter, diameter);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mIsOnline) {
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth()/2, mPaintOnline);
        }
    }
}

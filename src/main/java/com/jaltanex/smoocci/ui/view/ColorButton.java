/*
 * A base for text buttons whose height follows the aspect ratio of their background drawable. Each
 * button paints its background and centred text itself. Subclasses supply a text offset and choose
 * whether a small arrow is drawn to the right of the text, in line with it.
 */
package com.jaltanex.smoocci.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.jaltanex.smoocci.R;
import com.jaltanex.smoocci.TheApp;
import com.jaltanex.smoocci.utils.ImageUtils;

public abstract class ColorButton extends FontTextView {

    /**
     * Loaded once in the static block and shared by every button. All arrows use the same
     * drawable, with bounds reset on each draw.
     */
    private static Drawable mArrow;

    protected abstract int getTextDX();

    protected abstract int getTextDY();

    protected abstract boolean isArrow();

    static {
        mArrow = TheApp.getDrawableResId(R.drawable.arrow);
    }

    public ColorButton(Context context) {
        super(context);
        init();
    }

    public ColorButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    protected void init()
    {
        // Makes the button clickable by default.
        setClickable(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = getDefaultSize( getSuggestedMinimumWidth(),  widthMeasureSpec );
        int h = getDefaultSize( getSuggestedMinimumHeight(),  heightMeasureSpec );

        Drawable background = getBackground();
        if (background!=null)
            h = w * background.getIntrinsicHeight() / background.getIntrinsicWidth();
        setMeasuredDimension( w, h );
    }

    @Override
    public void onDraw(Canvas canvas) {
        Drawable background = getBackground();
        if (background!=null)
        {
            // The background is stretched to the view's current size on each draw, matching the
            // height worked out in onMeasure.
            background.setBounds(0, 0, getWidth(), getHeight());
            background.draw(canvas);
        }

        TextPaint paint = getPaint();
        paint.setColor(getCurrentTextColor());
        paint.drawableState = getDrawableState();
        // Text is centred at the view's centre plus the subclass offsets. super.onDraw is not
        // called, so TextView's own text layout is not drawn.
        ImageUtils.drawTextCentred(canvas, getText().toString(), getWidth() / 2 + getTextDX(), getHeight() / 2 + getTextDY(), paint);


        if (isArrow())
        {
            // The arrow size is 20% of the height. For example, a 300x100 button gives a 20px
            // arrow with its left edge at 300 - 46 = 254. It is centred vertically on the same
            // line as the text, offset by getTextDY.
            int arrowDiam = (int)(getHeight() * 0.2f);

            int left = (int)(getWidth() - arrowDiam*2.3f);
            mArrow.setBounds(left, getHeight() / 2 + getTextDY() - arrowDiam/2, left + arrowDiam, getHeight() / 2 + getTextDY() + arrowDiam/2);
            mArrow.draw(canvas);
        }
    }

}

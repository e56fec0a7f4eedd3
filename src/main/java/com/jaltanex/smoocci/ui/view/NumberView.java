/*
 * A fixed-size digit tile that shows a long number centred on its background drawable. The
 * constructor chain sets the font first, and init then sets the background, the dark text colour
 * and the large pixel text size. onMeasure picks a size from the display's smaller width, whatever
 * the parent offers, and onDraw paints the background and centred text itself rather than using
 * the TextView layout.
 */
package com.jaltanex.smoocci.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.jaltanex.smoocci.R;
import com.jaltanex.smoocci.TheApp;
import com.jaltanex.smoocci.utils.DinamicDimensions;
import com.jaltanex.smoocci.utils.ImageUtils;

public class NumberView extends FontTextView {

    public NumberView(Context context) {
        super(context);
        init();
    }

    public NumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setBackgroundResource(R.drawable.number_bg);
        setTextColor(TheApp.getColorResId(R.color.textDark));
        // The dimension is already in pixels, so COMPLEX_UNIT_PX stops it from being scaled a
        // second time.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.huge_textsize));
    }

    public void setNumber(long number) {
        // String concatenation gives the plain decimal form, for example 42 becomes "42".
        setText("" + number);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The size ignores the measure specs: for a smaller display width of 1080, width is
        // (int)97.2 = 97 and height is (int)(97 * 1.63) = 158.
        int width = (int) (0.09f * DinamicDimensions.getInstance().getDisplayMinWidth());
        int height = (int) (width * 1.63f);

        setMeasuredDimension(width, height);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // super.onDraw is not called, so only this background and the centred text appear, and the
        // normal TextView text layout is skipped.
        Drawable bg = getBackground();
        bg.draw(canvas);

        TextPaint textPaint = getPaint();
        textPaint.setColor(getCurrentTextColor());
        textPaint.drawableState = getDrawableState();
        // The horizontal centre is shifted one pixel to the left of the true middle.
        ImageUtils.drawTextCentred(canvas, getText().toString(), getWidth() / 2 - 1, getHeight() / 2, textPaint);
    }
}

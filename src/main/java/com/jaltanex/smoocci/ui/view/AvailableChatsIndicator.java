/*
 * Draws a filled circle in the "online" colour with the view's text centred on top of it, at a
 * fixed square size that ignores the parent's layout limits. Text colour and size are set once at
 * construction, and onDraw paints the circle before the text.
 */
package com.jaltanex.smoocci.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.jaltanex.smoocci.R;
import com.jaltanex.smoocci.TheApp;
import com.jaltanex.smoocci.utils.ImageUtils;

public class AvailableChatsIndicator extends FontTextView {

    private Paint mPaint;

    public AvailableChatsIndicator(Context context) {
        super(context);
        init();
    }

    public AvailableChatsIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Horizontal offset in pixels added to the text centre. It returns 0 here and is protected so
     * subclasses can shift the label.
     */
    protected int getTextDX()
    {
        return 0;
    }

    /**
     * Vertical offset in pixels added to the text centre, 0 here, applied the same way as
     * getTextDX.
     */
    protected int getTextDY()
    {
        return 0;
    }

    private void init()
    {
        setTextColor(TheApp.getColorResId(R.color.textWhite));
        setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.big_textsize));
        // The fill paint is created once and reused on every draw. Anti-aliasing smooths the
        // circle edge.
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(TheApp.getColorResId(R.color.online));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The super call is kept so TextView finishes its own measuring. The result is then
        // replaced by a fixed square, so wrap_content and match_parent have no effect. For an
        // avatar dimension of 60px the square is (int)(60*0.7) = 42px.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int dim = (int)(getResources().getDimension(R.dimen.avatar_width_height) * 0.7f);
        setMeasuredDimension(dim, dim);
    }

    public void onDraw(Canvas canvas)
    {
        // The radius is half the width, so the circle touches the view's edges. The square size
        // from onMeasure keeps it round.
        canvas.drawCircle(getWidth()/2, getHeight()/2, getWidth() / 2, mPaint);

        TextPaint paint = getPaint();
        paint.setColor( getCurrentTextColor() );
        paint.drawableState = getDrawableState();
        // drawTextCentred centres the text on the view's centre plus the subclass offsets. The
        // circle is drawn first so the text stays visible on top of it.
        ImageUtils.drawTextCentred(canvas, getText().toString(), getWidth() / 2 + getTextDX(), getHeight() / 2 + getTextDY(), paint);
    }

}

/*
 * Shows a large image stretched over the whole view, with an optional small circular-badge image
 * in the bottom-left corner on an accent-coloured disc. The view's height always follows a fixed
 * width-to-height ratio taken from DinamicDimensions. Setting either image stores it and asks for
 * a redraw. If neither image is set, drawing falls back to the normal ImageView.
 */
package com.jaltanex.smoocci.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.jaltanex.smoocci.R;
import com.jaltanex.smoocci.TheApp;
import com.jaltanex.smoocci.model.AvatarStore;
import com.jaltanex.smoocci.utils.DinamicDimensions;

public class BigImageView extends ImageView {
    private Bitmap mSmallImage;
    private Bitmap mBigImage;

    /**
     * Accent-coloured paint for the disc behind the small image.
     */
    private Paint mPaint;

    public BigImageView(Context context) {
        super(context);
        init();
    }

    public BigImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BigImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setColor(TheApp.getColorResId(R.color.colorAccent));
        mPaint.setAntiAlias(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the width comes from the parent. The height is derived from it, and the height spec
        // is ignored.
        int w = getDefaultSize( getSuggestedMinimumWidth(),  widthMeasureSpec );

        // The multiplication happens before the division, which keeps integer precision. For
        // example, with a standard size of 300x200 and a width of 600, the height is 200*600/300 =
        // 400.
        setMeasuredDimension( w, DinamicDimensions.getInstance().AVATAR_STANDART_HEIGHT*w / DinamicDimensions.getInstance().AVATAR_STANDART_WIDTH );
    }

    public void setBigImage(Bitmap bitmap)
    {
        mBigImage = bitmap;
        invalidate();
    }

    public void setSmallImage(Bitmap bitmap)
    {
        // The small image is passed through AvatarStore's pre-processing with a null first
        // argument, and only the processed result is kept.
        mSmallImage = AvatarStore.getInstance().ImagePreProcess(null, bitmap);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBigImage==null && mSmallImage==null)
            super.onDraw(canvas);
        else
        {
            if (mBigImage!=null) {
                // The source rectangle is the whole bitmap and the target is the whole view. The
                // big image is scaled to fill the view even if that changes its aspect ratio.
                Rect srcRect = new Rect(0, 0, mBigImage.getWidth(), mBigImage.getHeight());
                Rect dstRect = new Rect(0, 0, getWidth(), getHeight());

                canvas.drawBitmap(mBigImage, srcRect, dstRect, null);
            }

            if (mSmallImage!=null)
            {
                int margin = (int)(getResources().getDimension(R.dimen.border_margin));
                int dia = (int)(getResources().getDimension(R.dimen.avatar_width_height));
                Rect srcRect = new Rect(0, 0, mSmallImage.getWidth(), mSmallImage.getHeight());
                // The small image goes in a square with sides equal to the avatar dimension, inset
                // from the left and bottom edges by border_margin. For example, with a margin of
                // 10 and a dia of 60 in a 400px-tall view, the square is (10, 330) to (70, 390).
                Rect dstRect = new Rect(margin, getHeight() - margin - dia, margin + dia, getHeight() - margin);
                // The radius is 0.55 of the square's width, so the disc is 10% wider than the
                // image. It shows as a thin accent ring around a round avatar. The disc is drawn
                // before the bitmap so it stays behind it.
                canvas.drawCircle(dstRect.centerX(), dstRect.centerY(), dstRect.width()*0.55f, mPaint);
                canvas.drawBitmap(mSmallImage, srcRect, dstRect, null);
            }
        }
    }
}

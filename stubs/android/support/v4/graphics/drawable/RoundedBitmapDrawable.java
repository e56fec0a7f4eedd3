// Stand-in for the support library's RoundedBitmapDrawable: draws its bitmap stretched to the bounds,
// clipped to a rectangle with rounded corners; not the real library.
package android.support.v4.graphics.drawable;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class RoundedBitmapDrawable extends Drawable {

    private final Bitmap mBitmap;
    private final BitmapShader mShader;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Matrix mShaderMatrix = new Matrix();
    private final RectF mBitmapRect = new RectF();
    private final RectF mDstRect = new RectF();
    private float mCornerRadius;

    RoundedBitmapDrawable(Bitmap bitmap) {
        mBitmap = bitmap;
        if (bitmap != null) {
            mShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            mPaint.setShader(mShader);
            mBitmapRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        } else {
            mShader = null;
        }
    }

    public void setCornerRadius(float cornerRadius) {
        mCornerRadius = cornerRadius;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (mBitmap == null || bounds.isEmpty()) {
            return;
        }
        mDstRect.set(bounds);
        mShaderMatrix.setRectToRect(mBitmapRect, mDstRect, Matrix.ScaleToFit.FILL);
        mShader.setLocalMatrix(mShaderMatrix);
        canvas.drawRoundRect(mDstRect, mCornerRadius, mCornerRadius, mPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    /**
     * Always TRANSLUCENT here; the support library's drawable reports OPAQUE for an opaque bitmap
     * at full alpha with no corner radius.
     */
    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}

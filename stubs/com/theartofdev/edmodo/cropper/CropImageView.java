// Stand-in for Android-Image-Cropper's CropImageView: shows a bitmap under a fixed, centred crop frame (rectangle or
// oval) and crops that window on a background thread; the frame cannot be moved by touch; not the real library.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class CropImageView extends View {

    public enum CropShape { RECTANGLE, OVAL }

    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    public static class CropResult {
        private final Bitmap mBitmap;

        CropResult(Bitmap bitmap) {
            mBitmap = bitmap;
        }

        public Bitmap getBitmap() {
            return mBitmap;
        }
    }

    private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint mDimPaint = new Paint();
    private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap mBitmap;
    private int mAspectX = 1;
    private int mAspectY = 1;
    private boolean mFixedAspectRatio;
    private CropShape mCropShape = CropShape.RECTANGLE;
    private OnCropImageCompleteListener mListener;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDimPaint.setColor(0x99000000);
        mFramePaint.setColor(0xFFFFFFFF);
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
    }

    public void setImageBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        invalidate();
    }

    /**
     * The ratio set here takes effect only once setFixedAspectRatio(true) is called, whereas the
     * library's setAspectRatio also turns the fixed aspect ratio on.
     */
    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        mAspectX = aspectRatioX;
        mAspectY = aspectRatioY;
        invalidate();
    }

    public void setFixedAspectRatio(boolean fixedAspectRatio) {
        mFixedAspectRatio = fixedAspectRatio;
        invalidate();
    }

    public void setCropShape(CropShape cropShape) {
        mCropShape = cropShape;
        invalidate();
    }

    /**
     * The flag is ignored in this stub, where the frame never moves, unlike the library, whose
     * crop window can be dragged and resized by touch and where this switch enables two-finger
     * resizing.
     */
    public void setMultiTouchEnabled(boolean multiTouchEnabled) {
        // the crop frame is not editable by touch here, so there is nothing to enable
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        mListener = listener;
    }

    public void getCroppedImageAsync() {
        final Bitmap source = mBitmap;
        final Rect window = source != null ? cropWindow(source.getWidth(), source.getHeight()) : null;
        final boolean oval = mCropShape == CropShape.OVAL;
        new Thread(() -> {
            final Bitmap cropped = source != null ? crop(source, window, oval) : null;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (mListener != null) {
                    mListener.onCropImageComplete(CropImageView.this, new CropResult(cropped));
                }
            });
        }).start();
    }

    // The largest centred window of the aspect ratio (the whole image when the ratio is not fixed), in bitmap pixels.
    private Rect cropWindow(int width, int height) {
        int w = width;
        int h = height;
        if (mFixedAspectRatio && mAspectX > 0 && mAspectY > 0) {
            if ((long) width * mAspectY > (long) height * mAspectX) {
                w = (int) Math.max(1, (long) height * mAspectX / mAspectY);
            } else {
                h = (int) Math.max(1, (long) width * mAspectY / mAspectX);
            }
        }
        int left = (width - w) / 2;
        int top = (height - h) / 2;
        return new Rect(left, top, left + w, top + h);
    }

    private static Bitmap crop(Bitmap source, Rect window, boolean oval) {
        int w = window.width();
        int h = window.height();
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, window.left, window.top, w, h);
        if (oval) {
            float rx = w / 2f;
            float ry = h / 2f;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    float dx = (x + 0.5f - rx) / rx;
                    float dy = (y + 0.5f - ry) / ry;
                    if (dx * dx + dy * dy > 1f) {
                        pixels[y * w + x] = 0;
                    }
                }
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap == null) {
            return;
        }
        int bw = mBitmap.getWidth();
        int bh = mBitmap.getHeight();
        int cw = getWidth() - getPaddingLeft() - getPaddingRight();
        int ch = getHeight() - getPaddingTop() - getPaddingBottom();
        if (bw <= 0 || bh <= 0 || cw <= 0 || ch <= 0) {
            return;
        }
        float scale = Math.min((float) cw / bw, (float) ch / bh);
        float left = getPaddingLeft() + (cw - bw * scale) / 2;
        float top = getPaddingTop() + (ch - bh * scale) / 2;
        RectF image = new RectF(left, top, left + bw * scale, top + bh * scale);
        canvas.drawBitmap(mBitmap, null, image, mBitmapPaint);

        Rect window = cropWindow(bw, bh);
        RectF frame = new RectF(left + window.left * scale, top + window.top * scale,
                left + window.right * scale, top + window.bottom * scale);
        Path outside = new Path();
        outside.setFillType(Path.FillType.EVEN_ODD);
        outside.addRect(image, Path.Direction.CW);
        if (mCropShape == CropShape.OVAL) {
            outside.addOval(frame, Path.Direction.CW);
            canvas.drawPath(outside, mDimPaint);
            canvas.drawOval(frame, mFramePaint);
        } else {
            outside.addRect(frame, Path.Direction.CW);
            canvas.drawPath(outside, mDimPaint);
            canvas.drawRect(frame, mFramePaint);
        }
    }
}

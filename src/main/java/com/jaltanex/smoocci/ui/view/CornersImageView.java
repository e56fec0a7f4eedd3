/*
 * An image view that draws its picture with rounded corners and lays a gray fog drawable over the
 * lower half. Setting a resource or bitmap builds a new rounded drawable that onDraw paints
 * itself. Until one is set, normal ImageView drawing is used.
 */
package com.jaltanex.smoocci.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.DrawableRes;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.jaltanex.smoocci.R;
import com.jaltanex.smoocci.TheApp;

public class CornersImageView extends ImageView {

    /**
     * The rounded drawable this view paints, built from the last non-null bitmap or non-zero
     * resource.
     */
    private RoundedBitmapDrawable mDrawable = null;

    /**
     * One shared fog drawable for all instances. It is created by the first instance, using that
     * instance's resources.
     */
    private static RoundedBitmapDrawable mFog = null;

    public CornersImageView(Context context) {
        super(context);
        init();
    }

    public CornersImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init()
    {
        if (mFog==null)
        {
            // The resource must be a bitmap drawable, because the result is cast to BitmapDrawable
            // to get its bitmap.
            mFog = RoundedBitmapDrawableFactory.create(getResources(), ((BitmapDrawable)TheApp.getDrawableResId(R.drawable.card_fog_gray)).getBitmap());
            mFog.setCornerRadius(getResources().getDimension(R.dimen.rounded_corners));
        }
    }

    @Override
    public void setImageResource( @DrawableRes int resId) {
        // An id of 0 is ignored and the previous image stays. super is not called, so ImageView's
        // own drawable is not changed.
        if (resId!=0) {
            // As with the fog, the resource must be a BitmapDrawable or the cast fails.
            mDrawable = RoundedBitmapDrawableFactory.create(getResources(), ((BitmapDrawable) TheApp.getDrawableResId(resId)).getBitmap());
            mDrawable.setCornerRadius(getResources().getDimension(R.dimen.rounded_corners));
            invalidate();
        }
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // A null bitmap is ignored rather than clearing the image.
        if (bitmap!=null) {
            mDrawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
            mDrawable.setCornerRadius(getResources().getDimension(R.dimen.rounded_corners));
            invalidate();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mDrawable!=null)
        {
            Log.d("myTag/CornerImageView", "onDraw");
            // The picture is stretched to the view's full size, and the corner radius comes from
            // the rounded_corners dimension.
            mDrawable.setBounds(0, 0, getWidth(), getHeight());
            mDrawable.draw(canvas);

            // The fog covers only the bottom half, from half the height down to the bottom.
            mFog.setBounds(0, getHeight()/2, getWidth(), getHeight());
            mFog.draw(canvas);
        }
        else
            super.onDraw(canvas);
    }
}

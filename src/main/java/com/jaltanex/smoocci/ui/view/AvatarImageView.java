/*
 * Shows a user's avatar image and, while that user is online, draws a small dot with a contrasting
 * ring in its bottom-right corner. setUserId ties the view to a user id and subscribes it to
 * IsOnlineStorage. Each change reported through OnIsOnlineChanged triggers a redraw, and onDraw
 * asks the store for the current state.
 */
package com.jaltanex.smoocci.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.jaltanex.smoocci.R;
import com.jaltanex.smoocci.TheApp;
import com.jaltanex.smoocci.model.IsOnlineStorage;

public class AvatarImageView extends ImageView implements IsOnlineStorage.OnIsOnlineListener {

    /**
     * -1 means no user is set yet, and onDraw skips the online check in that case.
     */
    private long mUserId = -1;

    /**
     * The static paint is shared by every instance. It is built in the static block, so TheApp
     * must be able to resolve colours before the class first loads.
     */
    private static Paint mOnlinePaint;
    private Paint mBgPaint = null;

    static {
        mOnlinePaint = new Paint();
        mOnlinePaint.setColor(TheApp.getColorResId(R.color.online));
    }

    public AvatarImageView(Context context)
    {
        super(context);
        init();
    }

    public AvatarImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init()
    {
        mBgPaint = new Paint();
        mBgPaint.setColor(Color.WHITE);
    }

    public void setUserId(long id)
    {
        mUserId = id;
        // The subscription starts the change callbacks. Calling this again with another id
        // subscribes again without unsubscribing the earlier id.
        IsOnlineStorage.getInstance().subscribeForUpdates(id, this);
    }

    public void setBgColor(int color)
    {
        // The colour used for the ring behind the online dot. It should match whatever sits behind
        // the avatar.
        mBgPaint.setColor(color);
    }

    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if (mUserId!=-1 && IsOnlineStorage.getInstance().isOnline(mUserId))
        {
            // For a 100px-wide view: diameter is 17, bgDiameter is 23 and margin is 15. Both
            // circles are then centred at (85, 85) when the height is also 100. Integer halving
            // gives a ring radius of 11 around a dot of radius 8.
            int diameter = (int)(getWidth() * 0.17f);
            int bgDiameter = (int)(getWidth() * 0.23f);
            int margin = (int)(getWidth() * 0.15f);

            // The larger background circle is drawn first, so the online dot shows inside a ring
            // of background colour.
            canvas.drawCircle(getWidth() - margin, getHeight() - margin, bgDiameter/2, mBgPaint);
            canvas.drawCircle(getWidth() - margin, getHeight() - margin, diameter / 2, mOnlinePaint);
        }
    }

    @Override
    public void OnIsOnlineChanged(boolean isOnline) {
        // Only a redraw is requested. The isOnline flag passed in is ignored, and onDraw reads the
        // state from the store again.
        invalidate();
    }
}

/*
 * Shows a caller-supplied view inside a popup window with a pointer arrow aimed at a target
 * rectangle. The constructor inflates the popup frame, inserts the view and keeps both arrow
 * images. Each show overload reduces its target to a screen rectangle, and the Rect version
 * measures the content. It then places the popup below the target when the target lies in the
 * upper half of the screen and above it otherwise, keeps it within the screen width, and shifts
 * the visible arrow to point at the target's center. preShow sets up the window and fires listener
 * callbacks before each display.
 */
package com.jaltanex.smoocci.ui.popup;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.jaltanex.smoocci.R;

public class ChromePopup {
    protected ShowListener showListener;
    protected Context mContext;
    protected PopupWindow mWindow;
    protected View mView;
    protected WindowManager mWindowManager;
    protected Drawable mBackgroundDrawable = null;

    private ImageView mUpImageView;
    private ImageView mDownImageView;

    /**
     * The given view is added to the popup's container, so it must not already have a parent.
     */
    public ChromePopup(Context context, View view) {
        mContext = context;
        mWindow = new PopupWindow(context);
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup, null);
        mWindow.setContentView(mView);
        LinearLayout container = (LinearLayout) mView.findViewById(R.id.container);
        container.addView(view);
        mUpImageView = (ImageView) mView.findViewById(R.id.arrow_up);
        mDownImageView = (ImageView) mView.findViewById(R.id.arrow_down);
    }

    public void show(View anchor) {
        int[] xy = new int[2];
        anchor.getLocationOnScreen(xy);
        // Builds the target from the anchor's on-screen position and size.
        show(anchor, new Rect(xy[0], xy[1], xy[0] + anchor.getWidth(), xy[1] + anchor.getHeight()));
    }

    public void show(View anchor, Point point){
        // A single point becomes a zero-size rectangle, so the popup aims its arrow exactly at
        // that point.
        show(anchor, new Rect(point.x, point.y, point.x, point.y));
    }

    public void show(View anchor, Rect rect) {
        preShow();

        mView.measure(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        int viewHeight = mView.getMeasuredHeight();
        int viewWidth = mView.getMeasuredWidth();

        int screenWidth = mWindowManager.getDefaultDisplay().getWidth();
        int screenHeight = mWindowManager.getDefaultDisplay().getHeight();

        int arrowUp = 0;
        int on_top = rect.top - viewHeight;

        // With a screen height of 1920 and a target top of 300 (below 960), the popup's top is the
        // target's bottom and the up arrow is shown. A target top of 1200 instead places the
        // popup's top at 1200 minus its height, with the down arrow.
        if (rect.top < screenHeight / 2) {
            on_top = rect.bottom;
            arrowUp = 1;
        }

        int arrowId = (arrowUp == 1) ? R.id.arrow_up : R.id.arrow_down;
        int x = rect.centerX();

        ImageView showArrow = (arrowId == R.id.arrow_up) ? mUpImageView : mDownImageView;
        ImageView hideArrow = (arrowId == R.id.arrow_up) ? mDownImageView : mUpImageView;

        // Read after mView.measure, which also measures the arrow images inside the frame.
        int arrowWidth = showArrow.getMeasuredWidth();

        showArrow.setVisibility(View.VISIBLE);

        ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) showArrow.getLayoutParams();

        hideArrow.setVisibility(View.INVISIBLE);

        int on_left;

        // Screen width 1080, content width 400: a target from 500 centered at 540 gives on_left
        // 540 - 200 = 340. A target starting at 800 overflows (1200 > 1080), so on_left becomes
        // 680. A target starting at 150 gives 150 - 200 < 0, so the popup starts at 150.
        if (rect.left + viewWidth > screenWidth) {
            on_left = screenWidth - viewWidth;
        } else if (rect.left - viewWidth / 2 < 0) {
            on_left = rect.left;
        } else {
            on_left = rect.centerX() - viewWidth / 2;
        }

        // Moves the arrow relative to the popup's left edge so its middle lines up with the target
        // center. In the 340 case this gives 540 - 340 - arrowWidth/2.
        param.leftMargin = x - on_left - arrowWidth / 2;

        mWindow.setAnimationStyle(R.style.ChromePopupAnimation);

        mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, on_left, on_top);

        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.float_anim);
        mView.setAnimation(animation);
    }

    /**
     * Runs before every display: it rejects a missing content view, then calls onPreShow and
     * onShow ahead of the actual showAtLocation. It also sets a background (a blank BitmapDrawable
     * when none was supplied), wrap-content size, and focusable, touchable and outside-touchable
     * behavior.
     */
    protected void preShow() {
        if (mView == null) throw new IllegalStateException("view undefined");
        if (showListener != null) {
            showListener.onPreShow();
            showListener.onShow();
        }
        if (mBackgroundDrawable == null) {
            mWindow.setBackgroundDrawable(new BitmapDrawable());
        } else {
            mWindow.setBackgroundDrawable(mBackgroundDrawable);
        }
        mWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        mWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        mWindow.setTouchable(true);
        mWindow.setFocusable(true);
        mWindow.setOutsideTouchable(true);

        mWindow.setContentView(mView);
    }

    /**
     * The listener's onDismiss fires only through this method, after the window is dismissed.
     */
    public void dismiss() {
        mWindow.dismiss();
        if (showListener != null) showListener.onDismiss();
    }

    public void setShowListener(ShowListener listener) {
        showListener = listener;
    }

    public interface ShowListener {
        void onPreShow();
        void onShow();
        void onDismiss();
    }
}

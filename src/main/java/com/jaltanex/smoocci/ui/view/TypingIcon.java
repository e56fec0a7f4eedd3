/*
 * Draws a three-dot typing indicator whose dots bounce up and down endlessly. Three ValueAnimators
 * are started in init and staggered by DELAY; each writes one of dy0..dy2 and invalidates. onDraw
 * turns each value into its dot's vertical position, using the sizes computed in onMeasure.
 */
package com.jaltanex.smoocci.ui.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.AnticipateInterpolator;
import android.widget.LinearLayout;

import com.jaltanex.smoocci.R;
import com.jaltanex.smoocci.TheApp;

public class TypingIcon extends LinearLayout {
    private Drawable mDrawable;
    /**
     * Gap between dots and edges, and the dot diameter; both are set in onMeasure.
     */
    private int mBorder;
    private int mCircleWidth;
    /**
     * Animated progress of each dot: 0 rests at the bottom and 1 is the top.
     */
    private float dy0 = 0;
    private float dy1 = 0;
    private float dy2 = 0;
    private static final int DURATION = 800;
    /**
     * 160 ms phase offset between neighbouring dots.
     */
    private static final int DELAY = (int) (DURATION*0.2f);
    private ValueAnimator[] mAnimators;

    public TypingIcon(Context context) {
        super(context);
        init();
    }

    public TypingIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TypingIcon(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * 점 세 개의 애니메이션을 초기화한다.
     */
    private void init() {
        // LinearLayout skips onDraw by default when it has no background; this enables drawing so
        // the dots appear.
        setWillNotDraw(false);
        mDrawable = TheApp.getDrawableResId(R.drawable.typing_circle);

        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                dy0 = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        valueAnimator.setRepeatMode(ValueAnimator.REVERSE);
        valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
        // AnticipateInterpolator pulls the value slightly below 0 before rising, so each dot dips
        // under its rest spot before jumping.
        valueAnimator.setInterpolator(new AnticipateInterpolator());
        valueAnimator.setDuration(DURATION);
        valueAnimator.start();

        ValueAnimator valueAnimator2 = ValueAnimator.ofFloat(0, 1);
        valueAnimator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                dy1 = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        valueAnimator2.setRepeatMode(ValueAnimator.REVERSE);
        valueAnimator2.setRepeatCount(ValueAnimator.INFINITE);
        valueAnimator2.setInterpolator(new AnticipateInterpolator());
        valueAnimator2.setDuration(DURATION);
        // The start delay applies once per start, so the 160 ms offset carries through every
        // reversed repeat.
        valueAnimator2.setStartDelay(DELAY);
        valueAnimator2.start();

        ValueAnimator valueAnimator3 = ValueAnimator.ofFloat(0, 1);
        valueAnimator3.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                dy2 = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        valueAnimator3.setRepeatMode(ValueAnimator.REVERSE);
        valueAnimator3.setRepeatCount(ValueAnimator.INFINITE);
        valueAnimator3.setInterpolator(new AnticipateInterpolator());
        valueAnimator3.setDuration(DURATION);
        valueAnimator3.setStartDelay(DELAY*2);
        valueAnimator3.start();

        mAnimators = new ValueAnimator[] {valueAnimator, valueAnimator2, valueAnimator3};
    }

    // The dots run forever: they stop when the view leaves its window and run again when it comes back.
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        for (ValueAnimator animator : mAnimators) {
            if (!animator.isStarted())
                animator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        for (ValueAnimator animator : mAnimators) {
            animator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size is fixed whatever the specs say: height comes from a dimension and width is 0.6
        // of it. Example: height 50 px gives width 30, border 3 and dot diameter (30-12)/3 = 6,
        // which fits four gaps and three dots.
        int measuredHeight = (int) getResources().getDimension(R.dimen.small_icon_width_height);
        int measuredWidth = (int) (measuredHeight * (0.6f));

        mBorder = measuredWidth / 10;
        mCircleWidth = (measuredWidth - mBorder * 4) / 3;
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // With the sizes above, realHeight is 41 and top = 35 - 32*dy, so a dot sits at y 35 for
        // dy 0 and at y 3 for dy 1.
        int realHeight = getHeight() - mCircleWidth - mBorder;

        if (mDrawable != null) {
            //0번째 셀
            int top = (int) (realHeight - mCircleWidth - (realHeight - mCircleWidth - mBorder) * dy0);
            // Dots sit at x = border + i*(border + diameter), which is 3, 12 and 21 in the
            // example.
            mDrawable.setBounds(mBorder, top, mBorder + mCircleWidth, top + mCircleWidth);
            mDrawable.draw(canvas);
            //1번째 셀
            top = (int) (realHeight - mCircleWidth - (realHeight - mCircleWidth - mBorder) * dy1);
            mDrawable.setBounds(mCircleWidth + mBorder + mBorder, top, mBorder + mCircleWidth + mBorder + mCircleWidth, top + mCircleWidth);
            mDrawable.draw(canvas);
            //2번째 셀
            top = (int) (realHeight - mCircleWidth - (realHeight - mCircleWidth - mBorder) * dy2);
            mDrawable.setBounds(mCircleWidth * 2 + mBorder * 2 + mBorder, top, mBorder + mCircleWidth * 2 + mBorder * 2 + mCircleWidth, top + mCircleWidth);
            mDrawable.draw(canvas);
        }

    }

}

// Stand-in for the aigestudio WheelPicker (the fork with WheelItem): a vertical wheel of WheelItems that is dragged
// from onTouchEvent (by Y deltas only) and settles on the nearest item when released; not the real library.
package com.aigestudio.wheelpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

public class WheelPicker extends View {

    public interface OnWheelChangeListener {
        void onWheelScrolled(int offset);
        void onWheelSelected(int position);
        void onWheelScrollStateChanged(int state);
    }

    // states passed to onWheelScrollStateChanged
    private static final int STATE_IDLE = 0;
    private static final int STATE_DRAGGING = 1;

    private static final int COLOR_SELECTED = 0xFF333333;
    private static final int COLOR_OTHER = 0xFF999999;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mTouchSlop;
    private List<WheelItem> mData = new ArrayList<>();
    private int mVisibleCount = 5;
    private int mSelected;
    private float mDragOffset; // pixels the current drag moved the wheel (down = positive, shows earlier items)
    private float mDownY;
    private boolean mDragging;
    private OnWheelChangeListener mListener;

    public WheelPicker(Context context) {
        this(context, null);
    }

    public WheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22, getResources().getDisplayMetrics()));
    }

    public void setData(List<WheelItem> data) {
        mData = data != null ? data : new ArrayList<WheelItem>();
        mSelected = clamp(mSelected);
        mDragOffset = 0;
        requestLayout();
        invalidate();
    }

    public void setVisibleItemCount(int count) {
        mVisibleCount = Math.max(1, count);
        requestLayout();
        invalidate();
    }

    public void setTypeface(Typeface typeface) {
        mPaint.setTypeface(typeface);
        requestLayout();
        invalidate();
    }

    public void setSelectedItemPosition(int position) {
        mSelected = clamp(position);
        mDragOffset = 0;
        invalidate();
    }

    public void setOnWheelChangeListener(OnWheelChangeListener listener) {
        mListener = listener;
    }

    private int clamp(int position) {
        return Math.max(0, Math.min(position, mData.size() - 1));
    }

    private float rowHeight() {
        return mPaint.getTextSize() * 1.6f;
    }

    private float itemHeight() {
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        return h > 0 ? (float) h / mVisibleCount : rowHeight();
    }

    private float iconSize(float itemHeight) {
        return itemHeight * 0.6f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float row = rowHeight();
        float icon = iconSize(row);
        float maxWidth = 0;
        for (WheelItem item : mData) {
            float w = mPaint.measureText(item.text) + (item.icon != null ? icon * 4 / 3 : 0);
            maxWidth = Math.max(maxWidth, w);
        }
        int width = (int) Math.ceil(maxWidth) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(row * mVisibleCount) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mData.isEmpty()) {
            return;
        }
        float h = itemHeight();
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float center = mSelected - mDragOffset / h; // fractional position shown at the centre line
        int half = mVisibleCount / 2 + 1;
        int first = Math.max(0, (int) Math.floor(center) - half);
        int last = Math.min(mData.size() - 1, (int) Math.ceil(center) + half);
        int current = Math.round(center);
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        float iconSize = iconSize(h);
        for (int i = first; i <= last; i++) {
            WheelItem item = mData.get(i);
            float y = cy + (i - center) * h;
            float fade = Math.max(0.2f, 1f - Math.abs(i - center) / half);
            mPaint.setColor(i == current ? COLOR_SELECTED : COLOR_OTHER);
            mPaint.setAlpha((int) (255 * fade));
            float textWidth = mPaint.measureText(item.text);
            float x = cx - (textWidth + (item.icon != null ? iconSize * 4 / 3 : 0)) / 2;
            if (item.icon != null) {
                item.icon.setBounds((int) x, (int) (y - iconSize / 2), (int) (x + iconSize), (int) (y + iconSize / 2));
                item.icon.draw(canvas);
                x += iconSize * 4 / 3;
            }
            canvas.drawText(item.text, x, y - (fm.ascent + fm.descent) / 2, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = event.getY();
                mDragOffset = 0;
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - mDownY;
                if (!mDragging && Math.abs(dy) > mTouchSlop) {
                    mDragging = true;
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    if (mListener != null) {
                        mListener.onWheelScrollStateChanged(STATE_DRAGGING);
                    }
                }
                if (mDragging) {
                    float h = itemHeight();
                    // keep the centre line between the first and the last item
                    mDragOffset = Math.max((mSelected - (mData.size() - 1)) * h, Math.min(dy, mSelected * h));
                    invalidate();
                    if (mListener != null) {
                        mListener.onWheelScrolled(Math.round(mSelected * h - mDragOffset));
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    // Release snaps straight to the nearest item and reports idle, whereas the
                    // library's picker flings with the release speed and reports a scrolling state
                    // until it stops.
                    settle();
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    performClick();
                }
                mDragging = false;
                break;
        }
        return true;
    }

    private void settle() {
        int position = clamp(Math.round(mSelected - mDragOffset / itemHeight()));
        mSelected = position;
        mDragOffset = 0;
        invalidate();
        if (mListener != null) {
            mListener.onWheelScrollStateChanged(STATE_IDLE);
            if (!mData.isEmpty()) {
                mListener.onWheelSelected(position);
            }
        }
    }
}

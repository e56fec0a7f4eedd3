/*
 * ListView that lets a row be dragged sideways and reports a long enough horizontal swipe to a
 * listener. handleSwipe serves both onInterceptTouchEvent and onTouchEvent. DOWN picks the row
 * under the finger, MOVE decides whether the gesture is a swipe and shifts that row with the
 * finger, and UP or CANCEL moves the row back. On UP only, it also tells the listener the
 * position, id and direction.
 */
package com.jaltanex.smoocci.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.jaltanex.smoocci.R;

public class SideSwipeListView extends ListView {

    public enum SwipeState { NONE, SWIPED_LEFT, SWIPED_RIGHT }

    public interface OnSideSwipeListener {
        void onSideSwipe(int position, long id, SwipeState state);
    }

    /**
     * Both are false by default, so no row moves until setSideSwipes enables a direction.
     */
    private boolean mSwipeLeft;
    private boolean mSwipeRight;
    private OnSideSwipeListener mListener;

    /**
     * Gesture state set on ACTION_DOWN and read by the later MOVE and UP events of the same touch.
     */
    private float mDownX;
    private float mDownY;
    private int mPosition = INVALID_POSITION;
    private View mRow;
    private boolean mSwiping;

    public SideSwipeListView(Context context) {
        super(context);
    }

    public SideSwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SideSwipeListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setSideSwipes(boolean left, boolean right) {
        mSwipeLeft = left;
        mSwipeRight = right;
    }

    public void setOnSideSwipeListener(OnSideSwipeListener listener) {
        mListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Clears any sideways offset on the rows now shown before the adapter changes, so no view
        // starts out shifted.
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).setTranslationX(0);
        super.setAdapter(adapter);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Once a swipe starts this returns true, so the list takes the rest of the gesture away
        // from the row's own views.
        return handleSwipe(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return handleSwipe(ev) || super.onTouchEvent(ev);
    }

    private boolean handleSwipe(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mSwiping = false;
                mPosition = pointToPosition((int) mDownX, (int) mDownY);
                // The child index is the position minus the first visible position; for example,
                // position 12 with position 10 first visible is child 2.
                mRow = mPosition == INVALID_POSITION ? null : getChildAt(mPosition - getFirstVisiblePosition());
                // Only a row tagged with Boolean.TRUE can move. Any other tag leaves mRow null,
                // and the touch scrolls the list as usual.
                if (mRow != null && !Boolean.TRUE.equals(mRow.getTag(R.id.IS_SIDESWIPABLE)))
                    mRow = null;
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - mDownX;
                if (mRow == null)
                    return false;
                // A swipe starts only when the horizontal move passes the touch slop, is larger
                // than the vertical move and goes in an enabled direction (for example, dx -30 and
                // dy 10 with left enabled). After that, the row follows the finger either way.
                if (!mSwiping && Math.abs(dx) > ViewConfiguration.get(getContext()).getScaledTouchSlop()
                        && Math.abs(dx) > Math.abs(ev.getY() - mDownY) && ((dx < 0 && mSwipeLeft) || (dx > 0 && mSwipeRight))) {
                    mSwiping = true;
                    requestDisallowInterceptTouchEvent(true);
                }
                if (mSwiping)
                    mRow.setTranslationX(dx);
                return mSwiping;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!mSwiping)
                    return false;
                mSwiping = false;
                mRow.setTranslationX(0);
                float distance = ev.getX() - mDownX;
                // Only a release past a third of the width is reported, using integer division: a
                // width of 1080 needs more than 360 px. A cancel is never reported.
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(distance) > getWidth() / 3 && mListener != null)
                    mListener.onSideSwipe(mPosition, getItemIdAtPosition(mPosition),
                            distance < 0 ? SwipeState.SWIPED_LEFT : SwipeState.SWIPED_RIGHT);
                // Consumed so the ListView does not also treat the release as a click.
                return true;
        }
        return false;
    }
}

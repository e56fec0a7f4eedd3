// Stand-in for the swipecardlib SwipeCardView (the fork whose onScroll also gets the card view): a stack of the
// adapter's next few cards; the top one is dragged sideways and flung out left or right, or tapped; not the real library.
package in.arjsna.swipecardlib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.FrameLayout;

public class SwipeCardView extends FrameLayout {

    public interface OnCardFlingListener {
        void onCardExitLeft(Object dataObject);
        void onCardExitRight(Object dataObject);
        void onAdapterAboutToEmpty(int itemsInAdapter);
        void onScroll(float scrollProgressPercent, View view);
        /**
         * Only left and right exits happen in this stub, because a drag starts only when the
         * movement is mostly sideways, whereas the library also flings cards out through the top
         * and bottom and reports them through onCardExitTop and onCardExitBottom.
         */
        void onCardExitTop(Object dataObject);
        void onCardExitBottom(Object dataObject);
    }

    public interface OnItemClickListener {
        void onItemClicked(int itemPosition, Object dataObject);
    }

    private static final int MAX_VISIBLE = 3;
    private static final int MIN_ADAPTER_STACK = 2;
    private static final long ANIMATION_DURATION = 300;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            fillCards();
        }

        @Override
        public void onInvalidated() {
            fillCards();
        }
    };

    private final int mTouchSlop;
    private Adapter mAdapter;
    private OnCardFlingListener mFlingListener;
    private OnItemClickListener mItemClickListener;
    private int mTopPosition;     // adapter position of the top card
    private int mCount;           // the adapter's count at the last fill
    private View mTopView;
    private boolean mDragging;
    private boolean mMoved;       // the finger went past the touch slop, so this is not a tap
    private boolean mAnimating;
    private boolean mRefillPending; // the adapter changed while the top card was moving
    private float mDownX;
    private float mDownY;

    public SwipeCardView(Context context) {
        this(context, null);
    }

    public SwipeCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(Adapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        mTopPosition = 0;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        fillCards();
    }

    public void setFlingListener(OnCardFlingListener listener) {
        mFlingListener = listener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    public Object getSelectedItem() {
        if (mAdapter == null || mTopPosition >= mAdapter.getCount()) {
            return null;
        }
        return mAdapter.getItem(mTopPosition);
    }

    public int getSelectedItemPosition() {
        return mTopPosition;
    }

    public void throwLeft() {
        if (mTopView == null || mDragging || mAnimating) {
            return;
        }
        flingOut(-1);
    }

    // Rebuilds the stack: the cards from mTopPosition on, the top card added last so that it is drawn on top; data that
    // was reloaded (fewer cards) starts again from the first card. Few cards left are reported, as the library does.
    private void fillCards() {
        if (mDragging || mAnimating) {
            mRefillPending = true;
            return;
        }
        mRefillPending = false;
        removeAllViews();
        mTopView = null;
        if (mAdapter == null) {
            return;
        }
        if (mAdapter.getCount() < mCount) {
            mTopPosition = 0;
        }
        mCount = mAdapter.getCount();
        int end = Math.min(mCount, mTopPosition + MAX_VISIBLE);
        for (int position = end - 1; position >= mTopPosition; position--) {
            View card = mAdapter.getView(position, null, this);
            addView(card);
            mTopView = card;
        }
        int remaining = Math.max(0, mCount - mTopPosition);
        if (mFlingListener != null && remaining <= MIN_ADAPTER_STACK) {
            mFlingListener.onAdapterAboutToEmpty(remaining);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(event);
                return false;
            case MotionEvent.ACTION_MOVE:
                trackMove(event);
                return mDragging;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mTopView == null || mAnimating) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                trackMove(event);
                if (mDragging) {
                    float dx = event.getX() - mDownX;
                    mTopView.setTranslationX(dx);
                    reportScroll(dx);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    mDragging = false;
                    release(event.getX() - mDownX);
                } else if (!mMoved && mItemClickListener != null) {
                    mItemClickListener.onItemClicked(mTopPosition, getSelectedItem());
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    release(0);
                }
                break;
        }
        return true;
    }

    private void startTouch(MotionEvent event) {
        mDownX = event.getX();
        mDownY = event.getY();
        mDragging = false;
        mMoved = false;
    }

    private void trackMove(MotionEvent event) {
        float dx = event.getX() - mDownX;
        float dy = event.getY() - mDownY;
        if (Math.hypot(dx, dy) > mTouchSlop) {
            mMoved = true;
            if (!mDragging && mTopView != null && !mAnimating && Math.abs(dx) > Math.abs(dy)) {
                mDragging = true;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
            }
        }
    }

    private float halfWidth() {
        return Math.max(1f, getWidth() / 2f);
    }

    // Progress in -1..1: below 0 while the card is moved left, above 0 while it is moved right.
    private void reportScroll(float translationX) {
        if (mFlingListener != null) {
            float progress = Math.max(-1f, Math.min(1f, translationX / halfWidth()));
            mFlingListener.onScroll(progress, mTopView);
        }
    }

    private void release(float dx) {
        if (Math.abs(dx) > halfWidth() / 2) {
            flingOut(dx < 0 ? -1 : 1);
        } else {
            animateTopCard(0, null);
        }
    }

    private void flingOut(final int direction) {
        float distance = Math.max(getWidth(), mTopView.getWidth()) * 1.5f;
        animateTopCard(direction * distance, () -> onCardExit(direction));
    }

    private void animateTopCard(float toX, final Runnable onEnd) {
        final View card = mTopView;
        mAnimating = true;
        ValueAnimator animator = ValueAnimator.ofFloat(card.getTranslationX(), toX);
        animator.setDuration(ANIMATION_DURATION);
        animator.addUpdateListener(animation -> {
            float x = (Float) animation.getAnimatedValue();
            card.setTranslationX(x);
            reportScroll(x);
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mAnimating = false;
                if (onEnd != null) {
                    onEnd.run();
                } else if (mRefillPending) {
                    fillCards();
                }
            }
        });
        animator.start();
    }

    private void onCardExit(int direction) {
        Object item = getSelectedItem();
        mTopPosition++;
        fillCards();
        if (mFlingListener == null) {
            return;
        }
        if (direction < 0) {
            mFlingListener.onCardExitLeft(item);
        } else {
            mFlingListener.onCardExitRight(item);
        }
    }
}

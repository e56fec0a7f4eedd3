// Stand-in for the support library's ViewPager: keeps the pages around the current one alive (offscreen
// limit), shows only the current page's view at full size, and moves between pages by setCurrentItem
// (no swipe gestures); not the real library.
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class ViewPager extends ViewGroup {

    public interface OnPageChangeListener {

        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    private static class ItemInfo {
        Object object;
        View view;
    }

    private PagerAdapter mAdapter;
    private final TreeMap<Integer, ItemInfo> mItems = new TreeMap<>();
    private int mCurItem;
    private int mOffscreenPageLimit = 1;
    private OnPageChangeListener mOnPageChangeListener;
    private boolean mInPopulate;
    private boolean mPopulatePending;

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(PagerAdapter adapter) {
        PagerAdapter old = mAdapter;
        mAdapter = adapter;
        mCurItem = 0;
        if (old != null) {
            old.mViewPager = null;
            for (Map.Entry<Integer, ItemInfo> e : new ArrayList<>(mItems.entrySet())) {
                old.destroyItem(this, e.getKey(), e.getValue().object);
            }
            mItems.clear();
        }
        if (adapter != null) {
            adapter.mViewPager = this;
            populate();
        }
    }

    public PagerAdapter getAdapter() {
        return mAdapter;
    }

    public void setOffscreenPageLimit(int limit) {
        limit = Math.max(1, limit);
        if (limit != mOffscreenPageLimit) {
            mOffscreenPageLimit = limit;
            populate();
        }
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        mOnPageChangeListener = listener;
    }

    public int getCurrentItem() {
        return mCurItem;
    }

    public void setCurrentItem(int item) {
        setCurrentItem(item, true);
    }

    /**
     * smoothScroll is ignored and the page changes at once; the listener gets only onPageSelected,
     * never the onPageScrolled and onPageScrollStateChanged calls the support library's pager
     * sends.
     */
    public void setCurrentItem(int item, boolean smoothScroll) {
        if (mAdapter == null || mAdapter.getCount() <= 0) {
            return;
        }
        item = Math.max(0, Math.min(item, mAdapter.getCount() - 1));
        boolean changed = item != mCurItem;
        mCurItem = item;
        populate();
        if (changed && mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageSelected(item);
        }
    }

    // Called by PagerAdapter.notifyDataSetChanged(): asks the position of every live page, then re-populates.
    void dataSetChanged() {
        PagerAdapter adapter = mAdapter;
        for (Map.Entry<Integer, ItemInfo> e : new ArrayList<>(mItems.entrySet())) {
            if (mAdapter != adapter) {
                return;
            }
            if (mItems.get(e.getKey()) != e.getValue()) {
                continue;
            }
            // Only POSITION_NONE is acted on; a page whose adapter reports a new index keeps its
            // old key here, whereas the support library's pager moves it to the new position.
            int newPosition = adapter.getItemPosition(e.getValue().object);
            if (mAdapter != adapter) {
                return;
            }
            if (newPosition == PagerAdapter.POSITION_NONE && mItems.get(e.getKey()) == e.getValue()) {
                mItems.remove(e.getKey());
                adapter.destroyItem(this, e.getKey(), e.getValue().object);
            }
        }
        populate();
    }

    // Page code run from here (onCreateView, update()) may change the adapter, its count or the current
    // item; such nested requests are queued and the pass is repeated.
    private void populate() {
        if (mInPopulate) {
            mPopulatePending = true;
            return;
        }
        mInPopulate = true;
        try {
            do {
                mPopulatePending = false;
                populateOnce();
            } while (mPopulatePending);
        } finally {
            mInPopulate = false;
        }
    }

    private void populateOnce() {
        PagerAdapter adapter = mAdapter;
        if (adapter == null) {
            return;
        }
        // No check against the count seen before; the support library's pager throws
        // IllegalStateException when the adapter's contents change without notifyDataSetChanged.
        int count = adapter.getCount();
        int current = Math.max(0, Math.min(mCurItem, count - 1));
        boolean clamped = current != mCurItem;
        mCurItem = current;
        int first = Math.max(0, current - mOffscreenPageLimit);
        int last = Math.min(count - 1, current + mOffscreenPageLimit);

        for (Map.Entry<Integer, ItemInfo> e : new ArrayList<>(mItems.entrySet())) {
            if (e.getKey() < first || e.getKey() > last) {
                mItems.remove(e.getKey());
                adapter.destroyItem(this, e.getKey(), e.getValue().object);
            }
        }
        for (int i = first; i <= last; i++) {
            if (mItems.containsKey(i)) {
                continue;
            }
            ItemInfo info = new ItemInfo();
            info.object = adapter.instantiateItem(this, i);
            if (mAdapter != adapter) {
                adapter.destroyItem(this, i, info.object);
                return;
            }
            for (int c = 0; c < getChildCount(); c++) {
                if (adapter.isViewFromObject(getChildAt(c), info.object)) {
                    info.view = getChildAt(c);
                }
            }
            mItems.put(i, info);
            if (mPopulatePending) {
                return;
            }
        }

        for (Map.Entry<Integer, ItemInfo> e : mItems.entrySet()) {
            View view = e.getValue().view;
            if (view == null) {
                continue;
            }
            if (e.getKey() == current) {
                if (view.getParent() == null) {
                    addView(view);
                }
            } else if (view.getParent() == this) {
                removeView(view);
            }
        }
        if (clamped && mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageSelected(current);
        }
        if (mItems.containsKey(current)) {
            adapter.setPrimaryItem(this, current, mItems.get(current).object);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        int width = Math.max(0, getMeasuredWidth() - getPaddingLeft() - getPaddingRight());
        int height = Math.max(0, getMeasuredHeight() - getPaddingTop() - getPaddingBottom());
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.layout(getPaddingLeft(), getPaddingTop(),
                        getPaddingLeft() + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
            }
        }
    }
}

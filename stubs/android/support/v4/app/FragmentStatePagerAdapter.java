// Stand-in for the support library's FragmentStatePagerAdapter: pages are Fragments from getItem, attached to
// the FragmentManager's activity, their view made once by onCreateView and put into the pager; not the real library.
package android.support.v4.app;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public abstract class FragmentStatePagerAdapter extends PagerAdapter {

    private final FragmentManager mFragmentManager;
    private Fragment mCurrentPrimaryItem;

    public FragmentStatePagerAdapter(FragmentManager fm) {
        mFragmentManager = fm;
    }

    public abstract Fragment getItem(int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = getItem(position);
        FragmentActivity host = mFragmentManager.mActivity;
        if (fragment.mHost != host || fragment.mView == null) {
            fragment.mHost = host;
            // Always passes a null saved state, whereas the support library restores a page's
            // saved state here.
            fragment.mView = fragment.onCreateView(host.getLayoutInflater(), container, null);
        }
        View view = fragment.mView;
        if (view != null && view.getParent() != container) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            container.addView(view);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only the view is removed, whereas the support library also removes the fragment and
        // keeps its saved state.
        View view = ((Fragment) object).mView;
        if (view != null && view.getParent() == container) {
            container.removeView(view);
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != mCurrentPrimaryItem) {
            if (mCurrentPrimaryItem != null) {
                mCurrentPrimaryItem.setUserVisibleHint(false);
            }
            mCurrentPrimaryItem = fragment;
            fragment.setUserVisibleHint(true);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).mView == view;
    }
}

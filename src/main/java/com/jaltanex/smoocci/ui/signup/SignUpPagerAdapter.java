/*
 * Feeds the sign-up pages to the ViewPager while limiting how many can be reached: count starts at
 * 1 and grows by one each time a page accepts its data. It is the FragmentListener of every page
 * it creates and passes button and count changes on to the activity through AdapterListener.
 * getTotalCount gives the full flow length for the dot row, independent of count.
 */
package com.jaltanex.smoocci.ui.signup;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class SignUpPagerAdapter extends FragmentStatePagerAdapter implements SignUpPageFragment.FragmentListener {


    /**
     * Number of reachable pages; until the first page accepts data only it is reachable.
     */
    private int count = 1;
    private AdapterListener mAdapterListener;

    @Override
    public void onDataAccepted(SignUpPageFragment fragment) {
        unlockNextScreen();
    }

    @Override
    public void showNextButton(boolean visible) {
        if (mAdapterListener != null) {
            mAdapterListener.showNextButton(visible);
        }
    }


    public interface AdapterListener {

        void onCountChanged();

        void needToUpdatePager();

        void showNextButton(boolean visible);
    }

    public SignUpPagerAdapter(FragmentManager fm, AdapterListener adapterListener) {
        super(fm);
        mAdapterListener = adapterListener;
    }

    @Override
    public Fragment getItem(int position) {
        SignUpPageFragment fragment;
        fragment = SignUpPageFragment.newInstance(position, mAdapterListener);
        if (fragment != null) {
            fragment.setFragmentListener(this);
        }

        return fragment;
    }

    public int getTotalCount() {
        int totalCount = SignUpPageFragment.PAGE_COUNT;
        // 8 pages, minus one when geolocated and one with a Facebook id, e.g. 6 with both.
        if (SignUpData.getInstance() != null && SignUpData.getInstance().isGeolocated()) {
            totalCount--;
        }

        if (SignUpData.getInstance() != null && SignUpData.getInstance().isFacebookIdExists()) {
            totalCount--;
        }
        return totalCount;
    }

    @Override
    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public int getItemPosition(Object object) {
        // Each notifyDataSetChanged runs every page's update(), letting pages refresh from
        // SignUpData; the default result keeps them in place.
        SignUpPageFragment fragment = (SignUpPageFragment) object;
        fragment.update();
        return super.getItemPosition(object);
    }

    public void unlockNextScreen() {
        // The count rises before notifying, so the new page is counted when the activity rechecks
        // the button.
        count++;
        try {
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mAdapterListener != null) {
            mAdapterListener.onCountChanged();
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return null;
    }
}

/*
 * Base class for the sign-up pages, plus the static rules that map a pager position to a page.
 * Indices run name, age, gender, zodiac, geolocation, email, city and photo; email is dropped when
 * a Facebook id exists and city once the user is geolocated, so every index depends on the current
 * SignUpData. newInstance builds the page for a position, and acceptData reports once per fragment
 * to its listener, the pager adapter.
 */
package com.jaltanex.smoocci.ui.signup;

import android.support.v4.app.Fragment;
import android.view.View;

public abstract class SignUpPageFragment extends Fragment {

    public interface FragmentListener {

        void onDataAccepted(SignUpPageFragment fragment);

        void showNextButton(boolean visible);
    }

    protected SignUpPagerAdapter.AdapterListener mAdapterListener;
    /**
     * Length of the flow before any page is dropped; SignUpPagerAdapter subtracts from it.
     */
    public static final int PAGE_COUNT = 8;

    private FragmentListener mFragmentListener;
    protected View rootView;

    protected boolean mIsAccepted = false;

    public static int getNameIndex() {
        return 0;
    }

    public static int getAgeIndex() {
        return getNameIndex() + 1;
    }

    public static int getGenderIndex() {
        return getAgeIndex() + 1;
    }

    public static int getZodiacIndex() {
        return getGenderIndex() + 1;
    }

    public static int getGeoIndex() {
        return getZodiacIndex() + 1;
    }

    /**
     * Returns -1 when a Facebook id exists, so no position matches the email page.
     */
    public static int getEmailIndex() {
        SignUpData data = SignUpData.getInstance();
        if(data.isFacebookIdExists()){
            return -1;
        }

        return getGeoIndex() + 1;
    }

    /**
     * The city page is 6 without a Facebook id and 5 with one, and -1 when geolocated.
     */
    public static int getCityIndex() {
        if (SignUpData.getInstance().isGeolocated())
            return -1;
        if (getEmailIndex() != -1)
            return getEmailIndex() + 1;
        return getGeoIndex() + 1;
    }


    /**
     * The photo page follows the last page still in the flow: geolocated gives 6, or 5 with
     * Facebook; otherwise 7, or 6 with Facebook.
     */
    public static int getPhotoIndex() {
        if (SignUpData.getInstance().isGeolocated()) {
            if (getEmailIndex() != -1)
                return getEmailIndex() + 1;
            return getGeoIndex() + 1;
        }

        return getCityIndex() + 1;
    }

    public static SignUpPageFragment newInstance(int position, SignUpPagerAdapter.AdapterListener adapterListener) {
        SignUpPageFragment fragment;

        // Positions past the photo page get a FragmentZero. Only the geolocation and city pages
        // receive the adapter listener, since their answers change which pages exist.
        if (position == getNameIndex()) {
            fragment = FragmentName.create();
        } else if (position == getAgeIndex()) {
            fragment = FragmentAge.create();
        } else if (position == getGenderIndex()) {
            fragment = FragmentGender.create();
        } else if (position == getZodiacIndex()) {
            fragment = FragmentZodiac.create();
        } else if (position == getEmailIndex()) {
            fragment = FragmentEmail.create();
        } else if (position == getGeoIndex()) {
            fragment = FragmentGeolocation.create();
            fragment.setAdapterListener(adapterListener);
        } else if (position == getCityIndex()) {
            fragment = FragmentCity.create();
            fragment.setAdapterListener(adapterListener);
        } else if (position == getPhotoIndex()) {
            fragment = FragmentPhoto.create();
        } else {
            fragment = new FragmentZero();
        }
        return fragment;
    }

    public static void destroyFragments(){
        FragmentName.mInstance = null;
        FragmentAge.mInstance = null;
        FragmentGender.mInstance = null;
        FragmentZodiac.mInstance = null;
        FragmentEmail.mInstance = null;
        FragmentGeolocation.mInstance = null;
        FragmentCity.mInstance = null;
        FragmentPhoto.mInstance = null;
    }

    public void update() {
    }

    public void setAdapterListener(SignUpPagerAdapter.AdapterListener adapterListener) {
        mAdapterListener = adapterListener;
    }

    public SignUpActivity getSignUpActivity() {
        return (SignUpActivity) getActivity();
    }

    protected void acceptData() {
        // mIsAccepted limits the report to once per fragment instance, so the adapter unlocks one
        // page for it.
        if (!mIsAccepted) {
            mIsAccepted = true;
            if (mFragmentListener != null) {
                mFragmentListener.onDataAccepted(this);
            }
        }
    }

    protected void showNextButton(boolean visible) {
        if (mFragmentListener != null) {
            mFragmentListener.showNextButton(visible);
        }
    }

    public void setFragmentListener(FragmentListener listener) {
        mFragmentListener = listener;
    }
}

/*
 * Sign-up page that, once shown, reads the device's last known coarse location into SignUpData,
 * asking for the location permission first if it is missing. With a location it accepts the page
 * and asks the pager to refresh; with none it still accepts and moves sign-up on to the next page.
 * create reuses one instance while anything still holds it strongly.
 */
package com.jaltanex.smoocci.ui.signup;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jaltanex.smoocci.R;

import java.lang.ref.WeakReference;

public class FragmentGeolocation extends SignUpPageFragment {

    private static final int REQUEST_LOCATION = 5;

    protected static WeakReference<SignUpPageFragment> mInstance;

    protected static SignUpPageFragment create() {
        if (mInstance==null || mInstance.get()==null) {
            mInstance = new WeakReference<SignUpPageFragment>(new FragmentGeolocation());
        }
        return mInstance.get();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.signup_geolocation, container, false);
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Runs only until the page is accepted, so returning to the page neither locates again nor
        // asks again.
        if (isVisibleToUser && !mIsAccepted) {
            if (hasPermission()) {
                // Runs locate on a later pass of the main thread rather than inside this callback.
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        locate();
                    }
                });
            }
            else {
                // The answer arrives in onRequestPermissionsResult under REQUEST_LOCATION.
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
            }
        }
    }

    private boolean hasPermission() {
        return ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void locate() {
        if (mIsAccepted) {
            return;
        }
        Location location = null;
        if (hasPermission()) {
            LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            // Only enabled providers are asked. The first non-null fix wins; later providers are
            // still queried, but their results are ignored.
            for (String provider : locationManager.getProviders(true)) {
                if (location == null) {
                    location = locationManager.getLastKnownLocation(provider);
                }
            }
        }

        // The page is accepted before the branch, so a missing location never blocks sign-up.
        acceptData();
        if (location != null) {
            SignUpData.getInstance().setGeoLocation(new SignUpData.CityLocation(location));
            mAdapterListener.needToUpdatePager();
        }
        else {
            getSignUpActivity().onNext();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_LOCATION) {
            // Called whether or not permission was granted. If it was denied, locate finds no
            // location and moves on to the next page.
            locate();
        }
    }
}

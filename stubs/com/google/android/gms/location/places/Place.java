// Stand-in for the Places Place: a city from the stand-in's city table; not the real SDK.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public final class Place {

    private final String mId;
    private final String mName;
    private final LatLng mLatLng;

    Place(String id, String name, LatLng latLng) {
        mId = id;
        mName = name;
        mLatLng = latLng;
    }

    public String getId() {
        return mId;
    }

    public CharSequence getName() {
        return mName;
    }

    public LatLng getLatLng() {
        return mLatLng;
    }
}

// Stand-in for the Places AutocompletePrediction: one city from the stand-in's city table; not the real SDK.
package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

public final class AutocompletePrediction {

    private final String mPlaceId;
    private final String mName;

    AutocompletePrediction(String placeId, String name) {
        mPlaceId = placeId;
        mName = name;
    }

    public CharSequence getPrimaryText(CharacterStyle matchStyle) {
        return mName;
    }

    public String getPlaceId() {
        return mPlaceId;
    }
}

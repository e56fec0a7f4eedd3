// Stand-in for the Places AutocompletePrediction: one city from the stand-in's city table; not the real SDK.
package com.google.android.gms.location.places;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

public final class AutocompletePrediction {

    private final String mPlaceId;
    private final String mName;
    private final int mMatchLength;

    AutocompletePrediction(String placeId, String name, int matchLength) {
        mPlaceId = placeId;
        mName = name;
        mMatchLength = matchLength;
    }

    /** The city name, with the part that matched the typed text marked with {@code matchStyle}. */
    public CharSequence getPrimaryText(CharacterStyle matchStyle) {
        SpannableString text = new SpannableString(mName);
        if (matchStyle != null && mMatchLength > 0) {
            text.setSpan(CharacterStyle.wrap(matchStyle), 0, mMatchLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }

    public String getPlaceId() {
        return mPlaceId;
    }
}

// Stand-in for the Places PlaceBuffer: a status and a list of places; not the real SDK.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class PlaceBuffer implements Iterable<Place> {

    private final Status mStatus;
    private final List<Place> mPlaces;

    PlaceBuffer(Status status, List<Place> places) {
        mStatus = status;
        mPlaces = new ArrayList<>(places);
    }

    public Status getStatus() {
        return mStatus;
    }

    @Override
    public Iterator<Place> iterator() {
        return mPlaces.iterator();
    }

    /** Frees the buffer; it is empty afterwards. */
    public void release() {
        mPlaces.clear();
    }
}

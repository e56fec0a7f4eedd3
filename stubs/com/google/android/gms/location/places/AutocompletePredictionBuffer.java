// Stand-in for the Places AutocompletePredictionBuffer: a status and a list of predictions; not the real SDK.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class AutocompletePredictionBuffer implements Iterable<AutocompletePrediction> {

    private final Status mStatus;
    private final List<AutocompletePrediction> mPredictions;

    AutocompletePredictionBuffer(Status status, List<AutocompletePrediction> predictions) {
        mStatus = status;
        mPredictions = new ArrayList<>(predictions);
    }

    public Status getStatus() {
        return mStatus;
    }

    @Override
    public Iterator<AutocompletePrediction> iterator() {
        return mPredictions.iterator();
    }

    /** Frees the buffer; it is empty afterwards. */
    public void release() {
        mPredictions.clear();
    }
}

// Stand-in for Play services' GoogleApiClient: records the APIs it is built with and reports the
// connection on the main thread; requests are served locally, before or after onConnected; not the real SDK.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public final class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final List<Api> mApis = new ArrayList<>();
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder addApi(Api api) {
            mApis.add(api);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        // The stand-in's connection cannot fail, so the listener is never called.
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(mApis, mCallbacks);
        }
    }

    private final List<Api> mApis;
    private final List<ConnectionCallbacks> mCallbacks;
    private volatile boolean mConnectRequested;

    private GoogleApiClient(List<Api> apis, List<ConnectionCallbacks> callbacks) {
        mApis = new ArrayList<>(apis);
        mCallbacks = new ArrayList<>(callbacks);
    }

    public void connect() {
        mConnectRequested = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!mConnectRequested) {
                    return;
                }
                for (ConnectionCallbacks callbacks : mCallbacks) {
                    callbacks.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        mConnectRequested = false;
    }

    /** Whether a request for {@code api} can be served: connect() was called and the API was added. */
    public boolean canServe(Api api) {
        return mConnectRequested && mApis.contains(api);
    }
}

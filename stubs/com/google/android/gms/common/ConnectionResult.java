// Stand-in for Play services' ConnectionResult: the status code constant the app checks; not the real SDK.
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}

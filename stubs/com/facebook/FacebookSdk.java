// Stand-in for FacebookSdk: remembers that the SDK was initialized; not the real SDK (no network).
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static volatile Context sApplicationContext;

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
        sApplicationContext = context.getApplicationContext();
    }

    public static boolean isInitialized() {
        return sApplicationContext != null;
    }
}

// Stand-in for FacebookSdk: nothing to set up, since the stand-in has no network; not the real SDK.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    public static void sdkInitialize(Context context) {
    }
}

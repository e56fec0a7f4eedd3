// Stand-in for AppEventsLogger: logs the app activation event locally; not the real SDK (no network).
package com.facebook.appevents;

import android.app.Application;
import android.util.Log;

public final class AppEventsLogger {

    private AppEventsLogger() {
    }

    public static void activateApp(Application application) {
        Log.d("AppEventsLogger", "activateApp " + application.getPackageName());
    }
}

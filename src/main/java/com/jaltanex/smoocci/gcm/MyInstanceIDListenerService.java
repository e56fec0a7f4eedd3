/*
 * Answers a token refresh by starting RegistrationIntentService, whose worker thread fetches the
 * new token and sends it to the server.
 */
package com.jaltanex.smoocci.gcm;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * Restarts token registration when the system refreshes the tokens.
 */
public class MyInstanceIDListenerService extends InstanceIDListenerService {

    private static final String TAG = "MyInstanceIDLS";

    @Override
    public void onTokenRefresh() {
        Log.e(TAG, RegistrationIntentService.GLTAG + "onTokenRefresh");
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }


}

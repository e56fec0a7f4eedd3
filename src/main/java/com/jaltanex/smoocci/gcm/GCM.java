/*
 * Starts GCM token registration from an activity and listens, through LocalBroadcastManager, for
 * the completion broadcast that RegistrationIntentService sends. register checks Google Play
 * Services first and starts the registration service only when they are available. It then
 * registers the shared receiver once, and unregister removes it. The receiver reads the Prefs flag
 * the service has just written and logs whether the token reached the server.
 */
package com.jaltanex.smoocci.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.jaltanex.smoocci.Prefs;

public class GCM {

    private static GCM mInstance;

    /**
     * The activity reaches the constructor only on the first call, and the constructor ignores it;
     * every later call returns that same instance.
     */
    public static GCM getInstance(Activity activity) {
        if (mInstance == null) {
            mInstance = new GCM(activity);
        }
        return mInstance;
    }

    private GCM(Activity activity) {
    }

    public void register(Activity activity) {
        if (checkPlayServices(activity)) {
            Intent intent = new Intent(activity, RegistrationIntentService.class);
            activity.startService(intent);
        }
        // The receiver is registered even when the service was not started here.
        registerReceiver(activity);
    }

    private boolean isReceiverRegistered;

    private void registerReceiver(Activity activity) {
        // The flag keeps repeated register calls from adding the receiver twice.
        if (!isReceiverRegistered) {
            LocalBroadcastManager.getInstance(activity).registerReceiver(mRegistrationBroadcastReceiver,
                    new IntentFilter(RegistrationIntentService.REGISTRATION_COMPLETE));
            isReceiverRegistered = true;
        }
    }

    public void unregister(Activity activity) {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mRegistrationBroadcastReceiver);
        isReceiverRegistered = false;
    }

    // BroadcastReceiver

    private BroadcastReceiver mRegistrationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Prefs pref = new Prefs();
            // The service writes this flag before it sends the broadcast, so the flag reflects the
            // attempt that just ended.
            if (pref.isGcmTokenSendedToServer()) {
                Log.e("GCM", RegistrationIntentService.GLTAG + "gcm_send_message");
            } else {
                Log.e("GCM", RegistrationIntentService.GLTAG + "token_error_message");
            }
        }
    };

    // Google Play Services

    private boolean checkPlayServices(Activity activity) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                // A resolvable problem shows the Play Services error dialog. In either case false
                // is returned and no registration starts.
                apiAvailability.getErrorDialog(activity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i("GCM", RegistrationIntentService.GLTAG + "This device is not supported.");
            }
            return false;
        }
        return true;
    }


}

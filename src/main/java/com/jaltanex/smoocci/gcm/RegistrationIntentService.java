/*
 * As an IntentService, this runs onHandleIntent on a worker thread. It gets a token for the sender
 * id stored in the string resources and hands it to ServerAPI with the current user's id. It then
 * records the outcome in Prefs and broadcasts REGISTRATION_COMPLETE locally whatever the outcome.
 */
package com.jaltanex.smoocci.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.jaltanex.smoocci.Prefs;
import com.jaltanex.smoocci.R;
import com.jaltanex.smoocci.model.User;
import com.jaltanex.smoocci.network.ServerAPI;

import java.io.IOException;

/**
 * Fetches the GCM token, sends it to the server and broadcasts completion.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegistrationService";
    /**
     * GLTAG is prefixed to log messages throughout these GCM classes.
     */
    public static final String GLTAG = "GCMGCMGCM: ";

    public static final String REGISTRATION_COMPLETE = "registrationComplete";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

            Log.i(TAG, GLTAG + "GCM Registration Token received");
            sendRegistrationToServer(token);

            Prefs pref = new Prefs();
            // The flag turns true once user_set_push_token returns. Only an IOException, which
            // getToken throws before anything is sent, stores false.
            pref.gcmTokenSendedToServer(true);
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG, GLTAG + "Failed to complete token refresh", e);
            Prefs pref = new Prefs();
            pref.gcmTokenSendedToServer(false);
        }
        // The broadcast goes out after either branch, so a registered receiver in GCM hears about
        // every attempt.
        Intent registrationComplete = new Intent(REGISTRATION_COMPLETE);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    private void sendRegistrationToServer(String token) {
        Log.e(TAG, GLTAG + "sendRegistrationToServer " + "user_id=" + User.getInstance().getUserId());
        ServerAPI.getInstance().user_set_push_token(User.getInstance().getUserId(), token, null);
    }
}

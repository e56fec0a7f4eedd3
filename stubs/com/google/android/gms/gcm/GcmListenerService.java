// Stand-in for GcmListenerService: a started service that hands each delivered push intent's extras
// to onMessageReceived on a background thread, then stops itself; not the real SDK.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class GcmListenerService extends Service {

    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Delivers an intent with action com.google.android.c2dm.intent.RECEIVE (or no action) and no
     * "message_type" or "message_type" = "gcm": the sender is the "from" extra and the data are the
     * other extras.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String action = intent.getAction();
        final Bundle data = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String messageType = data.getString("message_type");
                    if ((action == null || ACTION_RECEIVE.equals(action))
                            && (messageType == null || "gcm".equals(messageType))) {
                        String from = data.getString("from");
                        data.remove("from");
                        data.remove("message_type");
                        onMessageReceived(from, data);
                    }
                } finally {
                    stopSelf(startId);
                }
            }
        }, "GcmListenerService").start();
        return START_NOT_STICKY;
    }

    public void onMessageReceived(String from, Bundle data) {
    }
}

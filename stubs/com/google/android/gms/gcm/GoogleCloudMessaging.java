// Stand-in for GoogleCloudMessaging: the token scope the app registers with; not the real SDK.
package com.google.android.gms.gcm;

public final class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";

    private GoogleCloudMessaging() {
    }
}

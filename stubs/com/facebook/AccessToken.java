// Stand-in for AccessToken: a signed-in session, bound to the profile it was signed in with; the
// current token is the one of the signed-in session (null once logged out); not the real SDK.
package com.facebook;

import org.json.JSONObject;

public final class AccessToken {

    private static volatile AccessToken sCurrent;

    private final JSONObject mProfile;

    public AccessToken(JSONObject profile) {
        mProfile = profile;
    }

    public static AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        sCurrent = token;
    }

    JSONObject getProfile() {
        return mProfile;
    }
}

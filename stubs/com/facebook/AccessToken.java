// Stand-in for AccessToken: a signed-in session, bound to the profile it was signed in with; not the real SDK.
package com.facebook;

import org.json.JSONObject;

public final class AccessToken {

    private final JSONObject mProfile;

    public AccessToken(JSONObject profile) {
        mProfile = profile;
    }

    JSONObject getProfile() {
        return mProfile;
    }
}

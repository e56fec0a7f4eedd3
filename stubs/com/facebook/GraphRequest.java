// Stand-in for GraphRequest: a "me" request answered from the profile the access token was signed in
// with, keeping the requested "fields" (id always; id and name when none are asked); the callback runs
// on the main thread and gets null when the token is not the signed-in session's; not the real SDK.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public final class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken mToken;
    private final GraphJSONObjectCallback mCallback;
    private Bundle mParameters = new Bundle();

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        mToken = token;
        mCallback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        mParameters = parameters;
    }

    public void executeAsync() {
        final JSONObject object = me();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mCallback.onCompleted(object, new GraphResponse());
            }
        });
    }

    private JSONObject me() {
        if (mToken == null || mToken != AccessToken.getCurrentAccessToken()) {
            return null;
        }
        String fields = mParameters.getString("fields");
        String[] names = (fields == null ? "id,name" : "id," + fields).split(",");
        JSONObject profile = mToken.getProfile();
        JSONObject object = new JSONObject();
        try {
            for (String name : names) {
                Object value = profile.opt(name.trim());
                if (value != null) {
                    object.put(name.trim(), value);
                }
            }
        } catch (JSONException e) {
            return null;
        }
        return object;
    }
}

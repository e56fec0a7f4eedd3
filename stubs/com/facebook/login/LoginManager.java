// Stand-in for LoginManager: logs in with the account a test set through setTestProfile (no account:
// the login is cancelled) and reports to the registered callback on the main thread; not the real SDK
// (no network, no login screen).
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import org.json.JSONObject;

import java.util.Collection;

public final class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();
    private static volatile JSONObject sTestProfile;

    private FacebookCallback<LoginResult> mCallback;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * Test hook: the Facebook account the next logins sign in with, as the Graph "me" object (keys id,
     * name, email, birthday as MM/dd/yyyy, gender, location {name}); null means no account.
     */
    public static void setTestProfile(JSONObject profile) {
        sTestProfile = profile;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        mCallback = callback;
    }

    public void logOut() {
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final FacebookCallback<LoginResult> callback = mCallback;
        JSONObject profile = sTestProfile;
        Runnable outcome;
        if (profile == null) {
            outcome = new Runnable() {
                @Override
                public void run() {
                    callback.onCancel();
                }
            };
        } else {
            final AccessToken token = new AccessToken(profile);
            outcome = new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(new LoginResult(token));
                }
            };
        }
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(outcome);
        }
    }
}

// Stand-in for Firebase Auth: a local sign-in by custom token (any non-empty token signs in
// a user whose uid is the token), with auth state listeners called on the main thread;
// not the real SDK.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAuth
{
    public interface AuthStateListener
    {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static final FirebaseAuth sInstance = new FirebaseAuth();

    private final List<AuthStateListener> mListeners = new ArrayList<>();
    private volatile FirebaseUser mCurrentUser;

    public static FirebaseAuth getInstance()
    {
        return sInstance;
    }

    public FirebaseUser getCurrentUser()
    {
        return mCurrentUser;
    }

    /**
     * Firebase calls a newly added listener once right away; this stub only calls it on later
     * changes.
     */
    public synchronized void addAuthStateListener(AuthStateListener listener)
    {
        mListeners.add(listener);
    }

    public synchronized void removeAuthStateListener(AuthStateListener listener)
    {
        mListeners.remove(listener);
    }

    public Task<AuthResult> signInWithCustomToken(String token)
    {
        if (token == null || token.isEmpty())
        {
            return new Task<AuthResult>(null, new IllegalArgumentException("The custom token is empty")) { };
        }
        mCurrentUser = new FirebaseUser(token);
        notifyListeners();
        return new Task<AuthResult>(new AuthResult(), null) { };
    }

    public void signOut()
    {
        mCurrentUser = null;
        notifyListeners();
    }

    private synchronized void notifyListeners()
    {
        Handler handler = new Handler(Looper.getMainLooper());
        for (AuthStateListener listener : mListeners)
            handler.post(() -> listener.onAuthStateChanged(this));
    }
}

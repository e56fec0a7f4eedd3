// Stand-in for the Firebase Realtime Database's OnDisconnect: the removal is remembered and
// done when the app calls goOffline(); not the real SDK.
package com.google.firebase.database;

public class OnDisconnect
{
    private final String mPath;

    OnDisconnect(String path)
    {
        mPath = path;
    }

    public void removeValue()
    {
        FirebaseDatabase.removeOnDisconnect(mPath);
    }
}

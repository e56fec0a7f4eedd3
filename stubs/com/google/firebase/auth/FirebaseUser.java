// Stand-in for Firebase Auth's FirebaseUser: the signed-in user, whose uid is the custom
// token it signed in with; not the real SDK.
package com.google.firebase.auth;

public class FirebaseUser
{
    private final String mUid;

    FirebaseUser(String uid)
    {
        mUid = uid;
    }

    public String getUid()
    {
        return mUid;
    }
}

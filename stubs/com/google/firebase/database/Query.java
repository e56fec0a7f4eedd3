// Stand-in for the Firebase Realtime Database's Query: a location of the in-memory tree,
// optionally limited to its last n children in key order (see FirebaseDatabase); not the
// real SDK.
package com.google.firebase.database;

public class Query
{
    final String mPath;
    final int    mLimit;    // 0: every child

    Query(String path, int limit)
    {
        mPath  = FirebaseDatabase.cleanPath(path);
        mLimit = limit;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener)
    {
        FirebaseDatabase.addChildListener(new DatabaseReference(mPath), mLimit, listener);
        return listener;
    }

    /** On a plain reference this also removes the listener from every limitToLast query at the location. */
    public void removeEventListener(ChildEventListener listener)
    {
        FirebaseDatabase.removeListener(mPath, mLimit, listener);
    }
}

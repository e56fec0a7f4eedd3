// Stand-in for the Firebase Realtime Database's DatabaseReference: a slash-separated path
// into the in-memory tree (see FirebaseDatabase); not the real SDK.
package com.google.firebase.database;

public class DatabaseReference extends Query
{
    DatabaseReference(String path)
    {
        super(path, 0);
    }

    public DatabaseReference child(String path)
    {
        return new DatabaseReference(mPath + "/" + path);
    }

    /** A new child whose key is unique and sorts after every key pushed before it. */
    public DatabaseReference push()
    {
        return child(FirebaseDatabase.nextPushKey());
    }

    /** The last path segment, or null for the root. */
    public String getKey()
    {
        return mPath.isEmpty() ? null : mPath.substring(mPath.lastIndexOf('/') + 1);
    }

    public Query limitToLast(int limit)
    {
        return new Query(mPath, limit);
    }

    /** Safe from any thread. null or an empty map removes the data. */
    public void setValue(Object value)
    {
        FirebaseDatabase.write(mPath, value);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener)
    {
        FirebaseDatabase.addValueListener(this, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener)
    {
        FirebaseDatabase.removeListener(mPath, 0, listener);
    }

    public OnDisconnect onDisconnect()
    {
        return new OnDisconnect(mPath);
    }

    @Override
    public String toString()
    {
        return "/" + mPath;
    }
}

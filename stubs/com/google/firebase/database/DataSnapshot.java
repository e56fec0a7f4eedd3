// Stand-in for the Firebase Realtime Database's DataSnapshot: the data at a location of the
// in-memory tree at the time of an event (see FirebaseDatabase); not the real SDK.
package com.google.firebase.database;

public class DataSnapshot
{
    private final DatabaseReference mRef;
    private final Object            mNode;

    DataSnapshot(DatabaseReference ref, Object node)
    {
        mRef  = ref;
        mNode = node;
    }

    /** HashMap, ArrayList, Long, Double, Boolean, String, or null when there is no data. */
    public Object getValue()
    {
        return FirebaseDatabase.toPublic(mNode);
    }

    public <T> T getValue(Class<T> valueType)
    {
        Object value = getValue();
        if (value instanceof Number)
        {
            Number number = (Number) value;
            if (valueType == Integer.class)
                value = number.intValue();
            else if (valueType == Long.class)
                value = number.longValue();
            else if (valueType == Double.class)
                value = number.doubleValue();
        }
        return valueType.cast(value);
    }

    public String getKey()
    {
        return mRef.getKey();
    }

    public DataSnapshot child(String path)
    {
        return new DataSnapshot(mRef.child(path), FirebaseDatabase.read(mNode, FirebaseDatabase.cleanPath(path)));
    }

    public DatabaseReference getRef()
    {
        return mRef;
    }

    @Override
    public String toString()
    {
        return "DataSnapshot { key = " + getKey() + ", value = " + getValue() + " }";
    }
}

// Stand-in for the Firebase Realtime Database's DatabaseError. The in-memory tree never
// cancels a listener, so none is ever created; not the real SDK.
package com.google.firebase.database;

public class DatabaseError
{
    private final String mMessage;

    DatabaseError(String message)
    {
        mMessage = message;
    }

    public RuntimeException toException()
    {
        return new RuntimeException(mMessage);
    }

    @Override
    public String toString()
    {
        return "DatabaseError: " + mMessage;
    }
}

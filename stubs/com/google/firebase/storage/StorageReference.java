// Stand-in for Firebase Storage's StorageReference: a slash-separated object path in the
// bucket (see FirebaseStorage); not the real SDK.
package com.google.firebase.storage;

import java.io.IOException;

public class StorageReference
{
    private final FirebaseStorage mStorage;
    private final String          mPath;

    StorageReference(FirebaseStorage storage, String path)
    {
        mStorage = storage;
        mPath    = path;
    }

    public StorageReference child(String path)
    {
        return new StorageReference(mStorage, mPath.isEmpty() ? path : mPath + "/" + path);
    }

    /** Keeps a copy of the bytes; the task's snapshot gives the URL they are served at. */
    public UploadTask putBytes(byte[] bytes)
    {
        try
        {
            return new UploadTask(new UploadTask.TaskSnapshot(mStorage.store(mPath, bytes)), null);
        }
        catch (IOException e)
        {
            return new UploadTask(null, e);
        }
    }
}

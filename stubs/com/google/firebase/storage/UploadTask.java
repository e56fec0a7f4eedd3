// Stand-in for Firebase Storage's UploadTask: an upload that is finished when it is
// returned (see FirebaseStorage); not the real SDK.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

public class UploadTask extends Task<UploadTask.TaskSnapshot>
{
    public static class TaskSnapshot
    {
        private final Uri mDownloadUrl;

        TaskSnapshot(Uri downloadUrl)
        {
            mDownloadUrl = downloadUrl;
        }

        public Uri getDownloadUrl()
        {
            return mDownloadUrl;
        }
    }

    UploadTask(TaskSnapshot snapshot, Exception exception)
    {
        super(snapshot, exception);
    }
}

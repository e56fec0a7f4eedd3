// Stand-in for Play services' Task: the outcome of an operation that the stand-ins finish
// at once (a result, or an exception). Listeners are called on the main thread, also when
// added after completion; not the real library.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public abstract class Task<TResult>
{
    private final TResult   mResult;
    private final Exception mException;

    /** A finished task: it failed when exception is not null. */
    protected Task(TResult result, Exception exception)
    {
        mResult    = result;
        mException = exception;
    }

    public boolean isSuccessful()
    {
        return mException == null;
    }

    public Exception getException()
    {
        return mException;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener)
    {
        onMainThread(() -> listener.onComplete(this));
        return this;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener)
    {
        if (isSuccessful())
            onMainThread(() -> listener.onSuccess(mResult));
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener)
    {
        if (!isSuccessful())
            onMainThread(() -> listener.onFailure(mException));
        return this;
    }

    private static void onMainThread(Runnable runnable)
    {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}

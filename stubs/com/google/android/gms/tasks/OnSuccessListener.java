// Stand-in for Play services' OnSuccessListener (see Task); not the real library.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult>
{
    void onSuccess(TResult result);
}

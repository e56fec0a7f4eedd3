/*
 * Base class for multipart queries: doInBackground delegates to the subclass's onQuery, which
 * fills multipart and mResult, and its boolean decides which OnResponseListener method
 * onPostExecute calls.
 */
package com.jaltanex.smoocci.network;

import com.jaltanex.smoocci.utils.AsyncParralelTask;

public abstract class QueryMultipart extends AsyncParralelTask<Void, Void, Boolean>
{
    protected OnResponseListener onFinish;
    protected MultipartUtility multipart;
    protected Object mResult = null;

    public QueryMultipart(OnResponseListener onFinish)
    {
        this.onFinish = onFinish;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return onQuery();
    }

    protected abstract boolean onQuery();

    @Override
    protected void onPostExecute(Boolean result) {
        if (result)
        {
            if (onFinish != null)
                onFinish.OnResponse(mResult);
        }
        else
        {
            // If onQuery failed before creating multipart, the listener receives SC_NONE and a
            // null body.
            if (onFinish != null)
                onFinish.OnErrorResponse(
                        (multipart != null) ? multipart.getHTTPStatus() : HTTPQuery.StatusCode.SC_NONE,
                        (multipart != null) ? multipart.getJSONResponse() : null
                );
        }
    }
}

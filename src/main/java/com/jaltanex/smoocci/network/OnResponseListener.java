/*
 * Callback pair: a success result, or an HTTP status with its error body.
 */
package com.jaltanex.smoocci.network;

import org.json.JSONObject;

public interface OnResponseListener
{
    void OnResponse(Object result);
    void OnErrorResponse(int status, JSONObject response);
}

/*
 * Builds HTTP requests on HttpURLConnection, sends them and wraps the status and body in a
 * Response. Parameters holds name/value pairs in one JSONObject and renders them in one of three
 * ways, chosen by ParametersType: as a URL query string, as raw concatenated body bytes, or as a
 * JSON body. Headers adds authorization, application and language headers. query runs
 * queryInThisThread on an AsyncParralelTask and passes the Response to a ResponseListener, first
 * on the background thread and then on the main thread. Static flags shared by every query drive a
 * single network ProgressBar, and downloadBitmap separately streams a GET response into a file.
 */
package com.jaltanex.smoocci.network;

import android.net.Uri;
import android.os.Build;
import android.support.v4.util.Pair;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.jaltanex.smoocci.TheApp;
import com.jaltanex.smoocci.model.User;
import com.jaltanex.smoocci.utils.AsyncParralelTask;
import com.jaltanex.smoocci.utils.FileUtils;
import com.jaltanex.smoocci.utils.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Класс отправки запроса любого типа через HTTP протокол.
 */
public class HTTPQuery {

    // -------------------------------------------- InnerClasses  ----------------------------------------------------


    public static interface ResponseListener {
        /**
         * Called in Background Thread.
         */
        boolean onResponseBackgroundThread(Response response);

        /**
         * Called in Main Thread
         */
        void onResponseMainThread(Response response, boolean backgroundResult);
    }

    /**
     * The constant name is passed as-is to setRequestMethod, so each constant must match an HTTP
     * verb exactly.
     */
    public enum Method {
        POST, GET
    }

    /**
     * Every header is added in the constructor and stored as a string, so getPairs can read all
     * values back with getString.
     */
    public static class Headers extends Parameters {
        public Headers(String token) {
            if (token != null) {
                add("Authorization", "Bearer " + token);
            }
            add("ApplicationID", "YOUR_APPLICATION_ID");
            // Only the locale "ru_RU" is rewritten, to "ru_Ru"; any other locale is sent as
            // Locale.toString(), for example "en_US".
            if (Locale.getDefault().toString().equals("ru_RU")) {
                add("ApplicationLanguage", "ru_Ru");
            } else {
                add("ApplicationLanguage", Locale.getDefault().toString());
            }
            Log.e(HTTPQuery.LOG_TAG, "Locale=" + Locale.getDefault().toString());
        }

        @Override
        public Headers add(String name, String sValue) {
            super.add(name, sValue);
            return this;
        }

        /**
         * Each stored name is paired with its value in the order names() returns them. A
         * JSONException stops the loop, and only the pairs collected so far are returned.
         */
        public ArrayList<Pair<String, String>> getPairs() {
            ArrayList<Pair<String, String>> ret = new ArrayList<Pair<String, String>>();
            JSONArray ar = mParams.names();
            if (ar != null) {
                try {
                    for (int i = 0; i < ar.length(); ++i) {
                        ret.add(new Pair<String, String>(ar.getString(i), mParams.getString(ar.getString(i))));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return ret;
        }
    }

    /**
     * Values live in one JSONObject, so adding a name a second time replaces the earlier value
     * instead of adding a duplicate.
     */
    public static class Parameters {

        // -------------------------------------------- Declare  ----------------------------------------------------

        protected JSONObject mParams = new JSONObject();

        // -------------------------------------------- Create  ----------------------------------------------------

        /**
         * Create parameters by JSON
         */
        public static Parameters createParametersByJSON(JSONObject params) {
            final Parameters ret = new Parameters();
            // The passed object is used directly, not copied, so later add calls also change the
            // caller's JSONObject.
            ret.mParams = params;
            return ret;
        }

        public Parameters() {
        }

        // -------------------------------------------- Append  ----------------------------------------------------

        public Parameters add(String name, String sValue) {
            try {
                // Every add overload swallows a JSONException by printing it, so a rejected value
                // is silently missing from the request while chaining still works.
                mParams.put(name, sValue);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        public Parameters add(String name, int iValue) {
            try {
                mParams.put(name, iValue);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        public Parameters add(String name, long lValue) {
            try {
                mParams.put(name, lValue);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        public Parameters add(String name, double dValue) {
            try {
                // JSONObject rejects NaN and infinite doubles with a JSONException, so such a
                // value is dropped here.
                mParams.put(name, dValue);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        public Parameters add(String name, int[] arr) {
            // The raw array object is stored, and getURLWithParam checks for int[] and long[] to
            // expand it into repeated name[] entries.
            try {
                mParams.put(name, arr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        public Parameters add(String name, long[] arr) {
            try {
                mParams.put(name, arr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        public Parameters add(String name, JSONObject obj) {
            try {
                mParams.put(name, obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        public Parameters add(String name, JSONArray arr) {
            try {
                mParams.put(name, arr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        // -------------------------------------------- Get ----------------------------------------------------

        public int getCount() {
            // names() returns null for an empty object, which is why an empty parameter set counts
            // as 0.
            final JSONArray ar = mParams.names();
            return ar == null ? 0 : ar.length();
        }

        public JSONObject toJSONObject() {
            return mParams;
        }

        public String getURLWithParam(String url) {
            String ret = new String(url);
            final JSONArray ar = mParams.names();
            if (ar != null) {
                try {
                    for (int i = 0; i < ar.length(); ++i) {
                        final Object obj = mParams.get(ar.getString(i));
                        if (obj instanceof int[]) {
                            final int[] tmpInt = (int[]) obj;
                            for (int k = 0; k < tmpInt.length; ++k) {
                                // "?" goes only before the first entry of the first name, and
                                // every later entry is joined with "&".
                                ret += (i == 0) && k == 0 ? "?" : "&";
                                ret += ar.getString(i) + "[]=" + tmpInt[k];
                            }
                        } else if (obj instanceof long[]) {
                            final long[] tmpIntL = (long[]) obj;
                            for (int k = 0; k < tmpIntL.length; ++k) {
                                ret += (i == 0) && k == 0 ? "?" : "&";
                                ret += ar.getString(i) + "[]=" + tmpIntL[k];
                            }
                        } else {
                            ret += (i == 0) ? "?" : "&";
                            ret += ar.getString(i) + "=" + Uri.encode(mParams.getString(ar.getString(i)));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return ret;
        }

        /**
         * Names and values joined together, used as the request body for IN_BODY
         */
        public byte[] getBytes() {
            // Names and values are joined with no separators, so {a:"1", b:"2"} becomes "a1b2",
            // encoded with the platform default charset.
            String ret = new String();
            final JSONArray ar = mParams.names();
            if (ar != null) {
                try {
                    for (int i = 0; i < ar.length(); ++i) {
                        ret += ar.getString(i) + mParams.getString(ar.getString(i));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The flattened body is logged only when TheApp reports testing mode.
            if (TheApp.isTesting()) {
                Log.i(HTTPQuery.LOG_TAG, "getBytes params=" + ret);
            }
            return ret.getBytes();
        }
    }

    /**
     * IN_URL appends the parameters to the path. IN_BODY writes getBytes() as the body, and
     * IN_JSONBODY writes the JSON text as the body.
     */
    public enum ParametersType {
        IN_URL, IN_BODY, IN_JSONBODY,
    }

    /**
     * A fresh Response has status SC_NONE, empty raw data and no JSON. queryInThisThread fills in
     * the body only for a 200 or 201 status.
     */
    public static class Response {
        private StatusCode mStatusCode = new StatusCode();
        private String mRawData = "";
        private JSONObject mJson;

        public Response() {
        }

        public void setStatus(StatusCode status) {
            mStatusCode = status;
        }

        public StatusCode getStatusCode() {
            return mStatusCode;
        }

        public void setRawData(InputStream is) {
            mRawData = TextUtils.InputStreamToString(is);
            // The JSON is cleared before parsing, so a body that is not a JSON object leaves
            // getJSONResponse() null instead of keeping an earlier result.
            mJson = null;
            try {
                mJson = new JSONObject(mRawData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public String getRawData() {
            return mRawData;
        }

        public JSONObject getJSONResponse() {
            return mJson;
        }

        /**
         * True only for a 200 or 201 status whose body parsed as a JSON object containing a
         * "success" key, whatever that key's value is.
         */
        public boolean isSuccessQuery() {
            return mStatusCode.isSuccess() && mJson != null && mJson.has("success");
        }

        public boolean isSuccessJson() {
            try {
                // getBoolean accepts a boolean or the strings "true"/"false"; a missing key or any
                // other value throws and is reported as false.
                return mJson.getBoolean("success");
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        }

        /**
         * isSuccessQuery is checked first, and the short-circuit keeps isSuccessJson from running
         * when there is no parsed JSON.
         */
        public boolean isSuccessFull() {
            return isSuccessQuery() && isSuccessJson();
        }
    }

    /**
     * Wraps a raw status code. Negative codes are set locally and do not come from a server: -1
     * means no response code was read, and -10 marks an SSL handshake failure.
     */
    public static class StatusCode {
        public static int SC_NONE = -1;
        public static int SC_SUCCESS = 200;
        public static int SC_Created = 201;
        public static int SC_MembershipExpired = 403;
        public static int SC_TokenExpired = 401;
        public static int SC_UnprocessableEntity = 422;
        public static int SC_ServerError = 500;
        public static int SC_SSLHandshakeException = -10;
        private final int mCode;

        public StatusCode() {
            mCode = SC_NONE;
        }

        public StatusCode(int code) {
            mCode = code;
        }

        public boolean isSuccess() {
            // Only 200 and 201 count as success; every other code, including the local negative
            // ones, is a failure.
            return mCode == SC_SUCCESS || mCode == SC_Created;
        }

        public int getCode() {
            return mCode;
        }

        @Override
        public String toString() {
            return "" + mCode;
        }
    }

    public interface OnBitmapDownloadedListener {
        void OnBitmapDownloaded();
    }

    // -------------------------------------------- Constants ----------------------------------------------------

    private static final String LOG_TAG = "HTTPQuery";

    /**
     * За основу взят netProgressBar
     */
    private static boolean sIsNetProgressNow = false;
    /**
     * These counters are shared by every HTTPQuery and by the checker. The running flag keeps more
     * than one checker chain from being scheduled at the same time.
     */
    private static boolean sIsNetProgressCheckRunned = false;
    private static int sNetProgressCheckCount = 0;

    // ---------------------------------------- Static ----------------------------------------------------

    private static Runnable sNetProgressChecker = new Runnable() {

        @Override
        public void run() {
            // Hides the bar only after the network has stayed idle through several delayed runs.
            // Example: after the last query ends, runs at about 1 s, 2 s and 3 s raise the count
            // to 1, 2 and 3 and reschedule, and the run at about 4 s hides the bar and resets the
            // count.
            final ProgressBar pb = TheApp.getInstance().getNetProgress();
            if (pb != null) {
                // If a query started again before this run, the chain ends here without hiding the
                // bar.
                if (!sIsNetProgressNow) {
                    sNetProgressCheckCount++;
                    if (sNetProgressCheckCount <= 3) {
                        sIsNetProgressCheckRunned = true;
                        TheApp.getInstance().runOnUiThread(sNetProgressChecker, 1000);
                        return;
                    } else {
                        pb.setVisibility(View.INVISIBLE);
                        sNetProgressCheckCount = 0;
                    }
                }
            }

            // Clearing the flag lets the next setNetworkActivityVisible(false) start a new chain.
            sIsNetProgressCheckRunned = false;
        }
    };

    // -------------------------------------------- Declare  ----------------------------------------------------

    private Method mMethod;
    private String mPath;
    private Parameters mParams = new Parameters();
    private Headers mHeaders = null;
    /**
     * Without setParametersType, parameters are sent in the URL.
     */
    private ParametersType mParametersType = ParametersType.IN_URL; // default

    // ---------------------------------------- Constructor -----------------------------------------------------

    public HTTPQuery(Method method, String path) {
        mMethod = method;
        mPath = path;
    }

    // -------------------------------------------- Append  ----------------------------------------------------

    public HTTPQuery addParameters(Parameters params) {
        // The given object replaces the current parameters; it is not merged with them.
        mParams = params;
        return this;
    }

    // -------------------------------------------- Get ----------------------------------------------------

    public int getParamsCount() {
        return mParams.getCount();
    }

    private JSONObject getJSONObjectParams() {
        return mParams.toJSONObject();
    }

    public String getURLWithParam(String path) {
        if (mParams != null) return mParams.getURLWithParam(path);
        else return path;
    }

    // -------------------------------------------- Set  ----------------------------------------------------

    public void setHeaders(Headers headers) {
        mHeaders = headers;
    }

    // -------------------------------------------- Create  ----------------------------------------------------

    public void query(final ResponseListener listener) {
        query(listener, false);
    }


    /**
     * With noLoginCheck false, the request is sent only while User.getInstance() is non-null. The
     * listener's background callback runs on the worker thread, and its boolean is handed to the
     * main-thread callback.
     */
    public void query(final ResponseListener listener, final boolean noLoginCheck) {
        new AsyncParralelTask<Void, Void, Response>() {

            boolean mBackgroundResult = false;

            @Override
            protected Response doInBackground(Void... params) {
                // If the login check fails here, nothing is sent and null is passed on to
                // onPostExecute.
                if (noLoginCheck ||
                        (User.getInstance() != null)) {
                    Response resp = queryInThisThread();
                    mBackgroundResult = listener.onResponseBackgroundThread(resp);
                    return resp;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Response result) {
                // The check runs again on the main thread. A user who is gone by now gets no
                // callback, and a user who appeared meanwhile gets a null Response with
                // backgroundResult false.
                if (noLoginCheck ||
                        (User.getInstance() != null)) {
                    listener.onResponseMainThread(result, mBackgroundResult);
                }
            }

            ;
        }.NetworkQueryExecute();
    }

    // ---------------------------------------- Public -------------------------------------------------

    public void setParametersType(ParametersType type) {
        mParametersType = type;
    }

    // ---------------------------------------- Protected ---------------------------------------------------

    public Response queryInThisThread() {
        Log.i(LOG_TAG, "doConnection" + mMethod.name() + " HttpURLConnection");

        setNetworkActivityVisible(true);
        final Response ret = new Response();
        HttpURLConnection con = null;
        InputStream is = null;
        try {
            // Only IN_URL puts the parameters into the URL; the body types keep the bare path.
            final String path = mParametersType == ParametersType.IN_URL ? getURLWithParam(mPath) : mPath;
            Log.d(LOG_TAG, "NETWORK queryInThisThread path=" + path);
            final URL url = new URL(path);
            con = (HttpURLConnection) url.openConnection();
            Log.i(LOG_TAG + mMethod.name(), "url=" + path);
            con.setUseCaches(false);
            con.setDoInput(true);
            // Output is enabled only for the two body types, so a GET with IN_URL opens no request
            // body.
            con.setDoOutput(mParametersType == ParametersType.IN_JSONBODY || mParametersType == ParametersType.IN_BODY);
            con.setRequestMethod(mMethod.name());
            // Headers must be set before getOutputStream or connect, because both of these open
            // the connection, and request properties can no longer be changed after that.
            if (mHeaders != null) {
                for (final Pair<String, String> pair : mHeaders.getPairs()) {
                    con.setRequestProperty(pair.first, pair.second);
                }
            }

            if (mParametersType == ParametersType.IN_JSONBODY) {
                // With no parameters, no body is written for IN_JSONBODY, while IN_BODY below
                // always writes, even when the body is empty.
                if (getParamsCount() > 0) {
                    byte[] buffer = getJSONObjectParams().toString().getBytes();
                    final OutputStream os = con.getOutputStream();
                    if (getParamsCount() > 0) {
                        Log.i(LOG_TAG + con.getRequestMethod(), "params=" + getJSONObjectParams().toString());
                        os.write(buffer);
                    }
                    os.close();
                }

            } else if (mParametersType == ParametersType.IN_BODY) {
                final OutputStream os = con.getOutputStream();

                Log.i(LOG_TAG + con.getRequestMethod(), "params=" + mParams.toJSONObject().toString());
                Log.i(LOG_TAG + con.getRequestMethod(), "params.getBytes()=" + new String(mParams.getBytes()));

                os.write(mParams.getBytes());
                os.close();
            }


            Log.i(LOG_TAG + con.getRequestMethod(), "connect");
            // After a body has been written, getOutputStream has already connected, so this call
            // does nothing; for requests without a body, it opens the connection.
            con.connect();

            final StatusCode code = new StatusCode(con.getResponseCode());
            Log.i(LOG_TAG + con.getRequestMethod(), "ResponseCode=" + code);
            Log.e(LOG_TAG, "Response: " + con.getResponseMessage());

            // For error statuses such as 404, getInputStream throws FileNotFoundException. It is
            // caught so that the status code is still stored below.
            try {
                is = con.getInputStream();
            } catch (final FileNotFoundException ex) {
                ex.printStackTrace();
            }
            // The status is stored before the body is read, so an exception during gzip or body
            // reading leaves the real code with empty data.
            ret.setStatus(code);
            if (code.isSuccess()) {
                String gzip = null;
                gzip = con.getHeaderField("Content-Encoding");
                // The body is unzipped here only when the server declares gzip in
                // Content-Encoding.
                if (gzip != null && gzip.equalsIgnoreCase("gzip")) {
                    Log.i(LOG_TAG + con.getRequestMethod(), "gzip");
                    is = new GZIPInputStream(is);
                    Log.i(LOG_TAG + con.getRequestMethod(), "gziped");
                }
                ret.setRawData(is);
            }
        } catch (final MalformedURLException ex) {
            ex.printStackTrace();
        } catch (final SSLHandshakeException ex) {
            ex.printStackTrace();
            // Only on API level 24 (VERSION_CODES.N) does a handshake failure get the -10 status;
            // on other versions, it stays SC_NONE.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
                ret.setStatus(new StatusCode(StatusCode.SC_SSLHandshakeException));
            }
        } catch (final UnsupportedEncodingException ex) {
            ex.printStackTrace();
        } catch (final IOException ex) {
            ex.printStackTrace();
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
        } catch (final Exception ex) {
            ex.printStackTrace();
        } finally {
            // Closing the stream before disconnecting releases the body first. A failing close is
            // only printed, and disconnect is skipped.
            try {
                if (is != null) {
                    is.close();
                    is = null;
                }
                if (con != null) {
                    con.disconnect();
                    Log.i(LOG_TAG + con.getRequestMethod(), "disconnect");
                }
            } catch (final IOException ex) {
                ex.printStackTrace();
            }
        }
        // Every exception and OutOfMemoryError is caught above, so the bar is released on those
        // paths and the returned Response carries whatever status was set.
        setNetworkActivityVisible(false);
        return ret;
    }

    // ---------------------------------------- Private ---------------------------------------------------

    private static void setNetworkActivityVisible(boolean isNow) {
        // Showing is posted to the UI thread at once. Hiding is deferred to sNetProgressChecker,
        // so a query that starts soon after keeps the bar visible.
        sIsNetProgressNow = isNow;

        final ProgressBar pb = TheApp.getInstance().getNetProgress();
        if (pb != null) {
            if (sIsNetProgressNow) {
                TheApp.getInstance().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        pb.setVisibility(View.VISIBLE);
                    }
                });
            } else if (!sIsNetProgressCheckRunned) {
                // The flag is set before posting, so repeated finishing calls within the delay do
                // not start more checker chains.
                sIsNetProgressCheckRunned = true;
                TheApp.getInstance().runOnUiThread(sNetProgressChecker, 1000);
            }
        }
    }

    /**
     * Saves the response body of a GET to bmpFile when the status is exactly 200, unzipping it if
     * it is gzip. The network progress bar is not touched here.
     */
    public static void downloadBitmap(final String path, final File bmpFile, final OnBitmapDownloadedListener onFinish, final boolean networkQuery) {
        AsyncParralelTask<String, Void, Void> downloadTP = new AsyncParralelTask<String, Void, Void>() {

            @Override
            protected Void doInBackground(String... params) {

                // When ServerAPI refuses requests, nothing is downloaded, and onPostExecute below
                // also skips the callback.
                if (!ServerAPI.getInstance().canRequest()) return null;


                String path = params[0];

                Log.d(LOG_TAG, "NETWORK downloadBitmapInThisThread path=" + path);
                HttpURLConnection con = null;
                InputStream is = null;
                try {
                    final URL url = new URL(path);
                    con = (HttpURLConnection) url.openConnection();
                    Log.i("HTTPQueryPOST", "downloadBitmapInThisThread url=" + path);
                    con.setUseCaches(false);
                    con.setDoInput(true);
                    con.setDoOutput(false);
                    con.setRequestMethod(Method.GET.name());
                    Log.i(LOG_TAG, "downloadBitmapInThisThread connect");
                    con.connect();

                    int responseCode = con.getResponseCode();
                    Log.i(LOG_TAG, "downloadBitmapInThisThreadResponseCode=" + responseCode);
                    Log.e(LOG_TAG, "downloadBitmapInThisThread Response: " + con.getResponseMessage());

                    // Unlike queryInThisThread, a 201 status is not saved here.
                    if (responseCode == StatusCode.SC_SUCCESS) {
                        try {
                            is = con.getInputStream();
                        } catch (final FileNotFoundException ex) {
                            ex.printStackTrace();
                        }
                        String gzip = con.getHeaderField("Content-Encoding");
                        if (gzip != null && gzip.equalsIgnoreCase("gzip")) {
                            Log.i(LOG_TAG + con.getRequestMethod(), "gzip");
                            is = new GZIPInputStream(is);
                            Log.i(LOG_TAG + con.getRequestMethod(), "gziped");
                        }
                        FileUtils.InputStreamToFile(is, bmpFile);
                    }
                } catch (final MalformedURLException ex) {
                    ex.printStackTrace();
                } catch (final UnsupportedEncodingException ex) {
                    ex.printStackTrace();
                } catch (final IOException ex) {
                    ex.printStackTrace();
                } catch (OutOfMemoryError ex) {
                    ex.printStackTrace();
                } catch (final Exception ex) {
                    ex.printStackTrace();
                } finally {
                    try {
                        if (is != null) {
                            is.close();
                            is = null;
                        }
                        if (con != null) {
                            con.disconnect();
                            Log.i(LOG_TAG + con.getRequestMethod(), "downloadBitmapInThisThread disconnect");
                        }
                    } catch (final IOException ex) {
                        ex.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // The callback runs even when the download failed or wrote nothing, so callers
                // cannot treat it as proof that bmpFile exists.
                if (onFinish != null && ServerAPI.getInstance().canRequest())
                    onFinish.OnBitmapDownloaded();
            }

            ;
        };

        // networkQuery chooses which of AsyncParralelTask's two execute methods runs the task.
        if (networkQuery) downloadTP.NetworkQueryExecute(path);
        else downloadTP.NetworkDownloadExecute(path);
    }


}

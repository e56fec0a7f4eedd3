/*
 * Builds and sends a multipart/form-data POST over HttpURLConnection, writing each part onto the
 * connection's output stream as soon as it is added. Call order: the constructor opens the
 * connection and stream, then fields and files are added, then finish is called once. finish
 * writes the closing boundary, reads the status and body, and tries to parse the body as JSON.
 * Afterwards, getHTTPStatus, getHTTPMessage, getJSONResponse and isOK report the result. Text goes
 * through a PrintWriter while file bytes go straight to the underlying stream, so the writer is
 * flushed around each file.
 */
package com.jaltanex.smoocci.network;

import android.util.Log;

import com.jaltanex.smoocci.utils.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MultipartUtility
{
    private static final String LOG_TAG = "MultipartUtility";
    /**
     * Separates the parts in the body; it appears in the Content-Type header and must match every
     * "--" line written below.
     */
    private final String boundary;
    private static final String LINE_FEED = "\r\n";
    private HttpURLConnection httpConn;
    private String charset;
    private OutputStream outputStream;
    private PrintWriter writer;
    private JSONObject mResponse;
    /**
     * Stays SC_NONE until finish gets a response code.
     */
    private int mStatus = HTTPQuery.StatusCode.SC_NONE;
    private String mMessage;

    /**
     * This constructor initializes a new HTTP POST request with content type
     * is set to multipart/form-data
     * @throws IOException
     */
    public MultipartUtility(String requestURL, String charset)
            throws IOException {
        this.charset = charset;
        Log.d(LOG_TAG, "url="+requestURL);

        // creates a unique boundary based on time stamp
        boundary = "Boundary+" + System.currentTimeMillis();

        URL url = new URL(requestURL);
        httpConn = (HttpURLConnection) url.openConnection();
        httpConn.setUseCaches(false);
        // Enables writing a request body; with HttpURLConnection this turns the default GET into a
        // POST.
        httpConn.setDoOutput(true); // indicates POST method
        httpConn.setDoInput(true);
        httpConn.setRequestProperty("Content-Type",
                "multipart/form-data; boundary=" + boundary);
        httpConn.setRequestProperty("ApplicationID", "YOUR_APPLICATION_ID");
        httpConn.setRequestProperty("ApplicationLanguage", Locale.getDefault().toString());

        // Opening the output stream connects, so every request header must be set above this line.
        outputStream = httpConn.getOutputStream();
        // Autoflush only acts on println, printf and format, not append, which is why each method
        // here flushes explicitly.
        writer = new PrintWriter(new OutputStreamWriter(outputStream, charset),
                true);
    }

    /**
     * Adds a form field to the request
     * @param name field name
     * @param value field value
     */
    public void addFormField(String name, String value)
    {
        writer.append("--" + boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"" + name + "\"")
                .append(LINE_FEED);
        writer.append("Content-Type: text/plain; charset=" + charset).append(
                LINE_FEED);
        writer.append(LINE_FEED);
        writer.append(value).append(LINE_FEED);
        writer.flush();
        Log.d(LOG_TAG, "MultipartUtilityaddFormField("+name+", "+value+")");
    }

    /**
     * The numeric overloads convert via string concatenation, so 2.5f is sent as "2.5" and 7L as
     * "7".
     */
    public void addFormField(String name, int value)
    {
        addFormField(name, ""+value);
    }

    public void addFormField(String name, long value)
    {
        addFormField(name, ""+value);
    }

    public void addFormField(String name, float value)
    {
        addFormField(name, ""+value);
    }

    public void addFormField(String name, double value)
    {
        addFormField(name, ""+value);
    }


    /**
     * Adds a upload file section to the request
     * @param fieldName name attribute in <input type="file" name="..." />
     * @param uploadFile a File to be uploaded
     * @throws IOException
     */
    public void addFilePart(String fieldName, File uploadFile) throws IOException
    {
        String fileName = uploadFile.getName();
        String contentType = URLConnection.guessContentTypeFromName(fileName);
        writer.append("--" + boundary).append(LINE_FEED);
        writer.append(
                "Content-Disposition: form-data; name=\"" + fieldName
                        + "\"; filename=\"" + fileName + "\""
        ).append(LINE_FEED);
        writer.append(
                "Content-Type: "
                        + (contentType != null ? contentType : "application/octet-stream")
        ).append(LINE_FEED);
        writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
        writer.append(LINE_FEED);
        writer.flush();

        FileInputStream inputStream = new FileInputStream(uploadFile);
        try {
            byte[] buffer = new byte[4096];
            int bytesRead = -1;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();
        } finally {
            inputStream.close();
        }

        // The CRLF after the bytes ends the part before the next boundary.
        writer.append(LINE_FEED);
        writer.flush();
        Log.d(LOG_TAG, "MultipartUtilityaddFilePart("+fieldName+", "+uploadFile.getName()+")");
    }

    /**
     * Adds a header field to the request.
     * @param name - name of the header field
     * @param value - value of the header field
     */
    public void addHeaderField(String name, String value)
    {
        writer.append(name + ": " + value).append(LINE_FEED);
        writer.flush();
    }

    /**
     * Completes the request and receives response from the server.
     * @return true if the server returned status OK, false otherwise
     */
    public boolean finish()
    {
        try {
            writer.flush();
            // The closing boundary carries a trailing "--"; closing the writer also closes the
            // connection's output stream.
            writer.append("--" + boundary + "--").append(LINE_FEED);
            writer.close();

            // checks server's status code first
            mStatus = httpConn.getResponseCode();
            if (mStatus == HttpURLConnection.HTTP_OK) {

                mMessage = TextUtils.InputStreamToString(httpConn.getInputStream());

                mResponse = null;
                Log.d(LOG_TAG, "MultipartUtility mMessage="+mMessage);
                try
                {
                    // A body that is not JSON leaves mResponse null, but finish still returns
                    // true.
                    mResponse = new JSONObject(mMessage);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                httpConn.disconnect();
                return true;
            } else {
                // Any failure while reading or parsing the error body is swallowed, leaving
                // mResponse null.
                try
                {
                    mMessage = TextUtils.InputStreamToString(httpConn.getErrorStream());
                    Log.e(LOG_TAG, "MultipartUtility message="+mMessage);
                    mResponse = new JSONObject(mMessage);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                httpConn.disconnect();
                return false;
            }

        } catch (IOException e) {
            // An I/O failure returns false; mStatus keeps whatever value was reached before the
            // failure.
            e.printStackTrace();
            httpConn.disconnect();
            return false;
        }
    }

    public int getHTTPStatus() {
        return mStatus;
    }

    public String getHTTPMessage() {
        return mMessage;
    }

    public JSONObject getJSONResponse()
    {
        return mResponse;
    }

    /**
     * Stricter than finish: it needs a parsed body, a status equal to SC_SUCCESS and "success" set
     * to true. A "success" value that cannot be read as a boolean gives false.
     */
    public boolean isOK()
    {
        try {
            return mResponse != null &&
                    mStatus == HTTPQuery.StatusCode.SC_SUCCESS &&
                    mResponse.has("success") &&
                    mResponse.getBoolean("success");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }
}

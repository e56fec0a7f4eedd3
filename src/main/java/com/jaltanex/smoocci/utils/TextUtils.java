/*
 * Reads a whole input stream into a UTF-8 string and writes debug text into timestamped files in
 * the temporary directory.
 */
package com.jaltanex.smoocci.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class TextUtils {

    private static final String LOG_TAG = "TextUtils";

    /**
     * A null stream gives "". A read error also gives "" and drops the bytes already read. A
     * non-null stream is closed in the finally block on both paths.
     */
    public static String InputStreamToString(InputStream is) {
        if (is == null)
            return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            int count;
            // Reads in chunks of up to 8192 bytes until read returns -1 at end of stream.
            while ((count = is.read(buffer)) != -1)
                out.write(buffer, 0, count);
        } catch (IOException e) {
            Log.e(LOG_TAG, "InputStreamToString", e);
            return "";
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                Log.e(LOG_TAG, "InputStreamToString", e);
            }
        }
        // Decoding waits until all bytes are collected, so a multibyte UTF-8 character split
        // across two chunks still decodes correctly.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    public static void saveStringToDebugFile(String tag, String text) {
        // Tag "login" gives login_<current millis>.txt. Two calls with the same tag in the same
        // millisecond produce the same name.
        FileUtils.writeStringAsFile(text, new File(StoreUtils.getTmpDir(), tag + "_" + System.currentTimeMillis() + ".txt"));
    }
}

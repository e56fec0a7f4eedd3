/*
 * Builds the app's storage locations from the application context, and every getter calls mkdirs
 * first so the directory exists before a file path is handed out. Temporary JPEGs go to external
 * cache storage when the platform provides it and to the internal cache otherwise. Chat, big and
 * avatar images are named by an int key inside the internal cache.
 */
package com.jaltanex.smoocci.utils;

import com.jaltanex.smoocci.TheApp;

import java.io.File;

public class StoreUtils {

    /**
     * The mkdirs result is ignored, so the same File comes back whether the directory was created,
     * already existed or could not be made.
     */
    private static File dir(File dir) {
        dir.mkdirs();
        return dir;
    }

    public static File getStoreDir() {
        return dir(TheApp.getStaticApplicationContext().getFilesDir());
    }

    private static File getCacheDir() {
        return dir(TheApp.getStaticApplicationContext().getCacheDir());
    }

    public static File getTmpDir() {
        File dir = TheApp.getStaticApplicationContext().getExternalCacheDir();
        // getExternalCacheDir returns null when shared storage is unavailable, and then the
        // internal cache is used instead.
        return dir != null ? dir(dir) : getCacheDir();
    }

    public static String getTempJpgFilename() {
        return getTempJpgFilename(0);
    }

    public static String getTempJpgFilename(int index) {
        // For example, index 2 gives "<tmp dir>/temp2.jpg", and the same index always gives the
        // same path, so a later write replaces the earlier file.
        return new File(getTmpDir(), "temp" + index + ".jpg").getAbsolutePath();
    }

    public static File getChatThumbImageFile(int key) {
        // The prefix keeps image kinds apart under one key: key 7 gives chat_thumb_7.jpg here and
        // chat_full_7.jpg below.
        return new File(getCacheDir(), "chat_thumb_" + key + ".jpg");
    }

    public static File getChatFullImageFile(int key) {
        return new File(getCacheDir(), "chat_full_" + key + ".jpg");
    }

    public static File getBigImageFile(int key) {
        return new File(getCacheDir(), "big_" + key + ".jpg");
    }

    public static File getAvatarImageFile(int key) {
        return new File(getCacheDir(), "avatar_" + key + ".jpg");
    }
}

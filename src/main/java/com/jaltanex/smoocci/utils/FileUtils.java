/*
 * Static helpers that copy bytes between assets, files and streams in 1024-byte chunks, resolve a
 * content URI to a file path through MediaStore, and write or read a whole string. copy and
 * InputStreamToFile throw IOException to the caller. copyAssetFile, writeStringAsFile and
 * getRealPathFromURI swallow errors, and readFileToString returns null when the file is missing.
 */
package com.jaltanex.smoocci.utils;

import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.jaltanex.smoocci.TheApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    /**
     * Does nothing when the target exists and overwrite is false, and a failure can leave the
     * target absent or partly written without reporting it.
     */
    public static void copyAssetFile(String assetPath, File toPath, boolean overwrite) {
        InputStream in = null;
        if (overwrite || !toPath.exists()) {
            try {
            	AssetManager assetManager = TheApp.getStaticApplicationContext().getAssets();
                in = assetManager.open(assetPath);
                InputStreamToFile(in,toPath);
            } catch (IOException e) {
            	;
			} finally {
                if (in != null) {
                    try {
                        in.close();
                    }
                    catch (IOException e) {
                    	; 
                    }
                }
            }
        }
    }
    
	public static void copy(File src, File dst) throws IOException {
	    // The input is opened before the try block, so if the output cannot be created, the
	    // finally block still closes it.
	    InputStream in = new FileInputStream(src);
	    OutputStream out = null;
	    try {
	        out = new FileOutputStream(dst);
	
	        // Transfer bytes from in to out
	        byte[] buf = new byte[1024];
	        int len;
	        // The loop ends when read returns -1 at the end of the stream.
	        while ((len = in.read(buf)) > 0) {
	            out.write(buf, 0, len);
	        }
	    } finally {
	        in.close();
	        if (out != null) out.close();
	    }
	}
	
    /**
     * Overwrites the file and always closes the given stream, so the caller must not reuse it. A
     * failure while closing the output is printed, not thrown.
     */
    public static void InputStreamToFile(InputStream stream, File file) throws IOException   {
        try{

            OutputStream output = new FileOutputStream(file);

            //create a buffer...
            byte[] buffer = new byte[1024];
            int bytesRead = 0;
            try {
                while((bytesRead = stream.read(buffer)) != -1){
                    output.write(buffer, 0, bytesRead);

                }
                output.flush();
            }
            finally{
                try {
                    output.close();
                }
                catch(Exception e) {
                	e.printStackTrace();
                }
            }
        }
        finally{
            stream.close();
        }
    }
    
    public static String getRealPathFromURI(Uri contentUri) {

        Cursor cursor = null;
        try {
            // Asks only for the DATA column and returns its value from the first row.
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = TheApp.getStaticApplicationContext().getContentResolver().query(
            		contentUri, proj, null, null, null);
            if (cursor == null) {
            	return null;
            } else {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                // The result of moveToFirst is not checked. On an empty cursor, getString throws,
                // and the catch turns that into null.
                cursor.moveToFirst();
                return cursor.getString(column_index);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
		} finally {
			if (cursor != null) {
				cursor.close();
	        }
		}
    }
    
    /**
     * Replaces the file's contents using FileWriter's default charset. IO errors are printed and
     * the caller gets no signal.
     */
    public static void writeStringAsFile(final String fileContents, File file) {
		Log.e("FileUtils","FileUtils saveToFile "+file.getAbsolutePath());
        try {
            FileWriter out = new FileWriter(file);
            try {
                out.write(fileContents);
            } finally {
                out.close();
            }
        } catch (IOException e) {
        	e.printStackTrace();
        }
    }
    public static String readFileToString(File file) {
    	Log.e("FileUtils","FileUtils loadFromFile "+file.getAbsolutePath());
        try {
    		// Only a missing file gives null here. Other behavior depends on
    		// TextUtils.InputStreamToString.
    		return TextUtils.InputStreamToString(new FileInputStream(file));
        } catch (FileNotFoundException e) {
        	e.printStackTrace();
        	return null;
        }
    }
}

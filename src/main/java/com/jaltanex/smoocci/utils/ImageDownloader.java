/*
 * Downloads a URL to a local file on a background thread, reports percent progress while it runs,
 * and reports success or failure at the end. doInBackground calls downloadImage, which streams the
 * response in 1024-byte chunks into the file. As it goes, it updates the fileLength and current
 * fields, which onProgressUpdate forwards to the listener along with the percent. onPostExecute
 * passes the boolean result and the filename to the listener. Callers start the task with execute,
 * which hands off to the parent's NetworkDownloadExecute.
 */
package com.jaltanex.smoocci.utils;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ImageDownloader extends AsyncParralelTask <Void, Integer, Boolean> {

	private String URL;
	private String filename;
	private final static String LOG_TAG = "ImageDownloader";
	private OnFinishDownloadListener mOnFinish = null;
	
	/**
	 * Written by the background download and read in onProgressUpdate, so the listener gets byte
	 * counts alongside the percent.
	 */
	private long fileLength, current = 0;
	
	public interface OnFinishDownloadListener {
		public void onFinishDownload(boolean success, String filename);
		public void onProgressPercent(int percent, long total, long current);
	}
	
	public ImageDownloader(String URLPath, String filename, OnFinishDownloadListener mOnFinish) {
		super();
		this.URL = URLPath;
		this.filename = filename;
		this.mOnFinish = mOnFinish;
	}

	public Boolean downloadImage(boolean showProgressPercent) {
		try {
			Log.d(LOG_TAG, "Downloading from " + URL + "...");
			java.net.URL url = new URL(URL);
		    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		    urlConnection.setDoInput(true);
		    urlConnection.connect();
		    InputStream input = urlConnection.getInputStream();
		    // getContentLength returns -1 when the server sends no length, which the next check
		    // replaces.
		    fileLength = urlConnection.getContentLength();
		    // Unknown content length: assume a large size for progress reporting
		    if (fileLength == -1) fileLength = 30000000;

		    InputStream bInput = new BufferedInputStream(input);
		    
			OutputStream output = new FileOutputStream(filename);
			byte data[] = new byte[1024];
			int thisread = 0;
			current = 0;
			boolean isCancelled = false;
			
			// Cancellation is sampled only after a read, so the chunk just read is still counted
			// and written before the loop stops.
			while (!isCancelled && (thisread = bInput.read(data)) != -1) {
				isCancelled = isCancelled();
				current += thisread;
				
				// Multiplying before dividing keeps integer precision, e.g. current 512000 of
				// fileLength 2048000 gives 51200000 / 2048000 = 25.
				if (showProgressPercent)
					publishProgress((int) (((current * 100) / fileLength)));
				output.write(data, 0, thisread);
			}
			// A cancelled download leaves no partial file behind, and the method returns false
			// through !isCancelled.
			if (isCancelled) {
				new File(filename).delete();
			}
			
		    output.flush();
		    output.close();

		    bInput.close();
			input.close();
			Log.d(LOG_TAG, "Downloaded OK from " + URL);
			return !isCancelled;
		} catch (MalformedURLException e) {
			Log.d(LOG_TAG, "MalformedURLException");
			e.printStackTrace();
			return false;
		} catch (FileNotFoundException e){
			Log.d(LOG_TAG, "FileNotFoundException");
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			// An I/O failure partway through removes the partial file, so a failed download leaves
			// no half-written image.
			new File(filename).delete();
			return false;
		}
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		Boolean result;
		try {
			// Any unchecked exception escaping downloadImage becomes false, so onPostExecute still
			// reports to the listener.
			result = downloadImage(true);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return result;
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		mOnFinish.onProgressPercent(values[0], fileLength, current);
	}
	
    /**
     * Runs with doInBackground's result; the filename is passed back so one listener can tell
     * several downloads apart.
     */
    protected void onPostExecute(Boolean result) {
    	mOnFinish.onFinishDownload(result, filename);
    }

	public AsyncTask<Void, Integer, Boolean> execute() {
		return this.NetworkDownloadExecute();
	}
}

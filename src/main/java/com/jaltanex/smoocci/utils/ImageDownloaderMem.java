/*
 * Fetches an image from a URL and decodes it straight into an in-memory Bitmap on a background
 * thread, without writing a file. doInBackground calls downloadImage. The decoded Bitmap, or null
 * on any failure, goes to onPostExecute and then to the listener. Callers start the task with
 * execute, which hands off to the parent's NetworkQueryExecute.
 */
package com.jaltanex.smoocci.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ImageDownloaderMem extends AsyncParralelTask <Void, Integer, Bitmap> {

	private String URL;
	private final static String LOG_TAG = "ImageDownloaderMem";
	private OnFinishDownloadListener listener = null;
	
	private long fileLength, current = 0;
	
	public interface OnFinishDownloadListener {
		public void onFinishDownload(Bitmap image);
		public void onProgressPercent(int percent, long total, long current);
	}
	
	public ImageDownloaderMem(String URLPath, OnFinishDownloadListener listener) {
		super();
		this.URL = URLPath;
		this.listener = listener;
	}

	public Bitmap downloadImage(boolean showProgressPercent) {
		try {
			Log.d(LOG_TAG, "Downloading from " + URL + "...");
			java.net.URL url = new URL(URL);
		    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		    urlConnection.setDoInput(true);
		    urlConnection.connect();
		    InputStream input = urlConnection.getInputStream();
		    // Only used for progress reporting; decoding does not depend on it.
		    fileLength = urlConnection.getContentLength();
		    // Unknown content length: assume a large size for progress reporting
		    if (fileLength == -1) fileLength = 30000000;

		    InputStream bInput = new BufferedInputStream(input);
			
		    // decodeStream reads the whole response and returns null if the bytes are not a
		    // decodable image, so null also reaches the listener for bad data.
		    Bitmap bitmap = BitmapFactory.decodeStream(bInput);
		    bInput.close();
			
			input.close();
			Log.d(LOG_TAG, "Downloaded OK from " + URL);
			return bitmap;
		} catch (MalformedURLException e) {
			Log.d(LOG_TAG, "MalformedURLException");
			e.printStackTrace();
			return null;
		} catch (FileNotFoundException e){
			Log.d(LOG_TAG, "FileNotFoundException");
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	@Override
	protected Bitmap doInBackground(Void... params) {
		Bitmap result;
		try {
			result = downloadImage(true);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return result;
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		listener.onProgressPercent(values[0], fileLength, current);
	}
	
    /**
     * The listener receives null both for network failures and for undecodable data, and must
     * treat it as failure.
     */
    protected void onPostExecute(Bitmap result) {
    	listener.onFinishDownload(result);
    }

	public AsyncTask<Void, Integer, Bitmap> execute() {
		return this.NetworkQueryExecute();
	}
}

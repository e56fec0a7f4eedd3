/*
 * Keeps decoded bitmaps for image URLs in a memory cache, backed by one file per URL on disk, and
 * downloads missing files on demand. Each URL is reduced to its hashCode, which keys the memory
 * cache, the download flags, the waiting listeners and the file the subclass returns from
 * getImageFile. getImage checks memory, then the file, and otherwise queues the caller's listener
 * and starts at most one download per key. When the download ends, the callback calls getImage
 * again to decode the new file and hands the result, or null on failure, to every queued listener.
 * Subclasses supply the file location, target size, log tag and an optional post-decode step.
 */
package com.jaltanex.smoocci.model;

import android.graphics.Bitmap;
import android.util.Log;
import android.util.LruCache;
import android.util.SparseArray;

import com.jaltanex.smoocci.utils.ImageDownloader;
import com.jaltanex.smoocci.utils.ImageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class AImageStore {
	
	/**
	 * Uses the default entry size of one, so it holds at most 15 bitmaps and evicts the least
	 * recently used one beyond that.
	 */
	protected LruCache<Integer, Bitmap>	mMemCache = new LruCache<Integer, Bitmap>(15);
	
	/**
	 * Per-key download flag; a missing entry reads as not downloading, so keys never seen need no
	 * setup.
	 */
	private HashMap<Integer, Boolean>	mIsDownloading = new HashMap<Integer, Boolean>();
	protected boolean isDownloading(int key){
		Boolean v = mIsDownloading.get(key);
		if(v == null){
			return false;
		}
		return v;
	}
	protected void startDownload(int key){
		mIsDownloading.put(key, true);
	}
	protected void stopDownload(int key){
		mIsDownloading.put(key, false);
	}
	
	protected Bitmap	getMemCache(int key){
		Bitmap	bmp = mMemCache.get(key);
		Log.e(LOG_TAG(), LOG_TAG()+" getMemCache MEM key="+key+" SUCCESS="+(bmp != null));
		return bmp;
	}
	protected void		putMemCache(int key, Bitmap bmp){
		mMemCache.put(key, bmp);		
		Log.e(LOG_TAG(), LOG_TAG()+" putMemCache MEM key="+key);
	}

	/**
	 * Listeners waiting for a key's download; the whole list for a key is removed when it is
	 * notified, so each queued listener is called once.
	 */
	private SparseArray<ArrayList<OnImageReadyListener>> mListeners = new SparseArray<ArrayList<OnImageReadyListener>>(); 
	
	protected void addListener(int key, OnImageReadyListener listner){
		ArrayList<OnImageReadyListener> listners = mListeners.get(key);
		if(listners == null) listners = new ArrayList<OnImageReadyListener>();
		listners.add(listner);
		mListeners.put(key, listners);
	}
	/**
	 * Removes the list before calling out, so a listener registered during a callback starts a new
	 * list. Null entries, which getImage adds when called without a listener, are skipped.
	 */
	protected void allListeners_OnBigImageReady(int key, Bitmap bmp){
		ArrayList<OnImageReadyListener> listners = mListeners.get(key);
		if(listners != null){
			mListeners.remove(key);
			for(OnImageReadyListener l : listners){
				if(l!=null){
					l.OnImageReady(bmp);
				}
			}
		}
	}
	
	public abstract File getImageFile(int key);
	
	protected abstract String LOG_TAG();
	/**
	 * Reports availability without decoding or downloading: true when the bitmap is in memory or
	 * its file exists.
	 */
	public boolean isImageReady(String url){
		int key = url.hashCode();

		Bitmap bmp = getMemCache(key);
		if(bmp != null){
			return true;
		}
		
		File file = getImageFile(key);
		if(file == null  ||  !file.exists()){
			return false;
		}
		return true;
	}
	
	public void resetMemCach(String url){
		if(url == null){
			return;
		}
		int key = url.hashCode();
		mMemCache.remove(key);
	}
	
	public static interface OnImageReadyListener{
		public void OnImageReady(Bitmap bmp);
	}
	
	
	/**
	 * Returns the bitmap at once when it is cached or its file exists; otherwise returns null and
	 * the listener receives the bitmap later. The listener is queued even while a download for the
	 * same key is already running, so concurrent callers share one download.
	 */
	protected Bitmap getImage(final String url, 
								   final String debugTag,
								   final OnImageReadyListener listener){
		
		if(url == null){
			return null;
		}
		int key = url.hashCode();

		Bitmap bmp = getMemCache(key);
		if(bmp != null){
			return bmp;
		}
		
		File file = getImageFile(key);
		
		if(file == null  ||  !file.exists()){
			//downloading
			Log.w(LOG_TAG(), LOG_TAG()+" getBigImage("+debugTag+") ImageDownloader "+url+" isDownloading(key)="+isDownloading(key));
			
			addListener(key, listener);
			if(!isDownloading(key)){
				startDownload(key);
				download(url, key, file, debugTag);
			}
			return null;
		}
		
		// Decodes at the subclass's width and height, then applies ImagePreProcess; only a
		// non-null result goes into the memory cache.
		bmp = ImageUtils.decodeSampledBitmapFromFile(file.getAbsolutePath(), getImageWidth(), getImageHeight());
		
		bmp = ImagePreProcess(url, bmp);
		if(bmp != null){
			putMemCache(key, bmp);
		}
		
		return bmp;
	}

	protected abstract int getImageHeight();
	protected abstract int getImageWidth();

	protected void download(final String url, final int key, final File file, final String debugTag){
		
		ImageDownloader downloader;

		downloader = new ImageDownloader(url, file.getAbsolutePath(), 
				new ImageDownloader.OnFinishDownloadListener() {
					
					@Override
					public void onProgressPercent(int percent, long contentLength,
							long totalBytesRead) {
						Log.d(LOG_TAG(), "getBigImage("+debugTag+") onProgressPercent percent="+percent);
					}
					
					@Override
					public void onFinishDownload(boolean status, String resultFileName) {
						if(status){
							
							Log.d(LOG_TAG(), LOG_TAG()+" getBigImage("+debugTag+") ImageDownloader OK "+url);
							
							// Reading back through getImage with no listener decodes and caches
							// the downloaded file before the waiting listeners are given the
							// bitmap.
							allListeners_OnBigImageReady(key,
									getImage(url,
											debugTag,
											null));
							
						}
						else{
							Log.d(LOG_TAG(), LOG_TAG()+" getBigImage("+debugTag+") ImageDownloader ERROR "+url);
							allListeners_OnBigImageReady(key, null);
						}
						// Cleared only after the listeners have run, so a getImage call made
						// during those callbacks does not start a second download.
						stopDownload(key);
					}
				});

		downloader.execute();
	}

	/**
	 * Writes the bitmap as the key's JPEG file and drops any cached copy, so the next getImage
	 * decodes the new file at the store's size.
	 */
	public File saveLocalImage(String url, Bitmap bmp){
		int key = url.hashCode();
		File file = getImageFile(key);
		
		ImageUtils.BitmapToJpgFile(bmp, file);
		
		resetMemCach(url);
		
		return file;
	}
	
	/**
	 * Hook applied to each bitmap decoded from a file before it is cached; here it returns the
	 * bitmap unchanged.
	 */
	protected Bitmap ImagePreProcess(final String url, Bitmap bmp){
		return bmp;
	}
}

/*
 * Caches chat images as small thumbnails and keeps a larger copy in a separate file keyed by the
 * same URL hash. Its download fetches the image into memory and scales it to the full-size bounds,
 * saving that as the full file. It then scales the image again to thumbnail bounds and writes the
 * result to the thumbnail file that getImageFile returns. The base class then decodes that file
 * through getImage and passes the bitmap to the waiting listeners.
 */
package com.jaltanex.smoocci.model;

import android.graphics.Bitmap;
import android.util.Log;

import com.jaltanex.smoocci.utils.DinamicDimensions;
import com.jaltanex.smoocci.utils.ImageDownloaderMem;
import com.jaltanex.smoocci.utils.ImageUtils;
import com.jaltanex.smoocci.utils.StoreUtils;

import java.io.File;

public class ChatImageStore extends AImageStore{
	
	private static ChatImageStore mInstance;
	
	@Override
	protected int getImageHeight() {
		return DinamicDimensions.getInstance().CHAT_IMAGE_THUMB_HEIGHT;
	}
	@Override
	protected int getImageWidth() {
		return DinamicDimensions.getInstance().CHAT_IMAGE_THUMB_WIDTH;
	}

	public static ChatImageStore getInstance(){
		if(mInstance == null){
			mInstance = new ChatImageStore();
		}
		return mInstance;
	}
	
	@Override
	public File getImageFile(int key){
		return StoreUtils.getChatThumbImageFile(key);
	}
	protected File getThumbImageFile(String url){
		return StoreUtils.getChatThumbImageFile(url.hashCode());
	}
	protected File getFullImageFile(String url){
		return StoreUtils.getChatFullImageFile(url.hashCode());
	}
	
	public Bitmap getChatThumbImage(String url, final OnImageReadyListener listener){
		
		return getImage(url, "", listener);
	}
	
	@Override
	protected void download(final String url, final int key, final File file, final String debugTag){
		new ImageDownloaderMem(url, new ImageDownloaderMem.OnFinishDownloadListener() {
			
			
			@Override
			public void onProgressPercent(int percent, long length, long ready) {
				Log.d(LOG_TAG(), "getBigImage("+debugTag+") onProgressPercent percent="+percent);
			}
			
			@Override
			public void onFinishDownload(Bitmap bmp) {
				// The thumbnail is written before getImage is called, so getImage finds the file
				// and decodes it instead of queueing another download.
				if(bmp != null){
					ImageUtils.BitmapToJpgFile(ImageAfretDownloadProcess(url, bmp), file);
					Log.d(LOG_TAG(), LOG_TAG()+" getBigImage("+debugTag+") ImageDownloader OK "+url);
					allListeners_OnBigImageReady(key,
							getImage(url,
									debugTag,
									null));
				}
				else{
					Log.d(LOG_TAG(), LOG_TAG()+" getBigImage("+debugTag+") ImageDownloader ERROR "+url);
					allListeners_OnBigImageReady(key, null);
					stopDownload(key);
				}
				
			}
		}).execute();
	}
	
	/**
	 * Returns the thumbnail and saves the full-size copy along the way. The full bounds are
	 * applied first, so the thumbnail is scaled from the already reduced bitmap; both sets of
	 * bounds come from DinamicDimensions.
	 */
	protected Bitmap ImageAfretDownloadProcess(final String url, Bitmap bmp){
		if(bmp == null){
			return null;
		}
		bmp = ImageUtils.scaleBitmapToFit(bmp, DinamicDimensions.getInstance().CHAT_IMAGE_FULL_WIDTH, DinamicDimensions.getInstance().CHAT_IMAGE_FULL_HEIGHT);
		// 1) save to the full image file
		File fullImageFile = getFullImageFile(url);
		bmp = ImageUtils.debugMarkBitmap(bmp);
		ImageUtils.BitmapToJpgFile(bmp, fullImageFile);
		
		// 2) resize bmp
		bmp = ImageUtils.scaleBitmapToFit(bmp, DinamicDimensions.getInstance().CHAT_IMAGE_THUMB_WIDTH, DinamicDimensions.getInstance().CHAT_IMAGE_THUMB_HEIGHT);
		bmp = ImageUtils.debugMarkBitmap(bmp);
		
		return bmp;
	}
		
	/**
	 * Writes the thumbnail through the base method and the full-size bitmap to its own file, then
	 * returns the full-size file rather than the thumbnail file.
	 */
	public File saveLocalImage(String url, Bitmap bmp, Bitmap fullImageBmp){
		saveLocalImage(url, bmp);
		File file = getFullImageFile(url);
		ImageUtils.BitmapToJpgFile(fullImageBmp, file);
		
		resetMemCach(url);
		
		return file;
	}
		
	@Override
	protected String LOG_TAG(){
		return "ChatImageStore";
	}
	
	@Override
	protected Bitmap ImagePreProcess(final String url, final Bitmap bmp){
		return bmp;
	}
	
}

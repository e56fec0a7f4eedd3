/*
 * Serves avatar-sized images through the shared cache, stored in the big-image files from
 * StoreUtils, with one instance created on first use.
 */
package com.jaltanex.smoocci.model;

import android.graphics.Bitmap;

import com.jaltanex.smoocci.network.ServerAPI;
import com.jaltanex.smoocci.utils.DinamicDimensions;
import com.jaltanex.smoocci.utils.StoreUtils;

import java.io.File;

public class BigImageStore extends AImageStore{
	
	private static BigImageStore mInstance;
	
	@Override
	protected int getImageHeight() {
		return DinamicDimensions.getInstance().AVATAR_STANDART_HEIGHT;
	}
	@Override
	protected int getImageWidth() {
		return DinamicDimensions.getInstance().AVATAR_STANDART_WIDTH;
	}
	
	public static BigImageStore getInstance(){
		if(mInstance == null){
			mInstance = new BigImageStore();
		}
		return mInstance;
	}
	
	/**
	 * Expands the given path to a full URL first, so the cache key is the hash of the full URL.
	 */
	public Bitmap getBigImage(String _url, 
								   final String debugTag,
								   final OnImageReadyListener listener){
		
		String url = ServerAPI.getBigImageFullUrl(_url);
		
		return getImage(url, debugTag, listener);
	}
	
	@Override
	public File getImageFile(int key) {
		return StoreUtils.getBigImageFile(key);
	}
	
	@Override
	protected String LOG_TAG() {
		return "BigImageStore";
	}
	
}

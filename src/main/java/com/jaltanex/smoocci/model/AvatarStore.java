/*
 * Singleton image store for small avatars. getAvatar turns a stored avatar path into a full server
 * URL and loads it through AImageStore. The overridden hooks supply the small-avatar size, the
 * avatar cache file and a crop to a centred circle.
 */
package com.jaltanex.smoocci.model;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.jaltanex.smoocci.network.ServerAPI;
import com.jaltanex.smoocci.utils.DinamicDimensions;
import com.jaltanex.smoocci.utils.StoreUtils;

import java.io.File;

public class AvatarStore extends AImageStore{
	
	private static AvatarStore mInstance;
	
	@Override
	protected int getImageHeight() {
		return DinamicDimensions.getInstance().AVATAR_SMALL_HEIGHT;
	}
	@Override
	protected int getImageWidth() {
		return DinamicDimensions.getInstance().AVATAR_SMALL_WIDTH;
	}
	
	public static AvatarStore getInstance(){
		if(mInstance == null){
			mInstance = new AvatarStore();
		}
		return mInstance;
	}
	
	public Bitmap getAvatar(String _url, final OnImageReadyListener listener){
		// A null or empty path returns null at once; no load starts and the listener is not
		// called.
		if(_url == null || _url.length() == 0){
			return null;
		}
		String url = ServerAPI.getAvatarFullUrl(_url);
		
		return getImage(url, "avatar", listener);
	}
	
	@Override
	public Bitmap ImagePreProcess(final String url, Bitmap bmp){
		if(bmp == null){
			return null;
		}
		// The output is the largest centred square, masked to a circle with transparent corners.
		// For a 200x100 bitmap, size is 100 and the canvas shifts 50 left, so the circle drawn at
		// (100,50) with radius 50 lands at (50,50) in the 100x100 result.
		int size = Math.min(bmp.getWidth(), bmp.getHeight());
		Bitmap round = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		BitmapShader shader = new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		paint.setShader(shader);
		Canvas canvas = new Canvas(round);
		canvas.translate(-(bmp.getWidth() - size) / 2f, -(bmp.getHeight() - size) / 2f);
		canvas.drawCircle(bmp.getWidth() / 2f, bmp.getHeight() / 2f, size / 2f, paint);
		return round;
	}
	
	@Override
	public File getImageFile(int key) {
		return StoreUtils.getAvatarImageFile(key);
	}
	
	@Override
	protected String LOG_TAG() {
		return "AvatarStore";
	}
	
}

/*
 * Holds one answer parsed from JSON and shows its icon in an ImageView, downloading the icon into
 * memory once and reusing that bitmap on later calls.
 */
package com.jaltanex.smoocci.model;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.jaltanex.smoocci.network.ServerAPI;
import com.jaltanex.smoocci.utils.ImageDownloaderMem;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class Answer {
	private int answer_id;
	private String answer;
	private String icon;
	
	private Bitmap		mBmp;
	
	/**
	 * answer and icon are required and throw JSONException when absent; when both answer_id and
	 * question_id are present, question_id is read last and its value is kept.
	 */
	public Answer(JSONObject obj) throws JSONException {
		if(obj.has("answer_id")){
			answer_id = obj.getInt("answer_id");
		}
		if(obj.has("question_id")){
			answer_id = obj.getInt("question_id");
		}
		answer = obj.getString("answer");
		icon = obj.getString("icon");
		
	}

	public int getId(){
		return answer_id;
	}
	public String getText(){
		return answer;
	}
	
	public void setImage(final ImageView image) {
		
		// With no icon, the view is left as it is.
		if(icon == null  ||  icon.length() == 0){
			return;
		}
		
		if(mBmp != null){
			image.setImageBitmap(mBmp);
		}
		else{
			// The pending download holds only a weak reference, so it does not keep the view
			// alive; if the view is gone on completion, the bitmap is not kept and a later call
			// downloads it again.
			final WeakReference<ImageView> imageWR = new WeakReference<ImageView>(image);
			new ImageDownloaderMem(ServerAPI.getImageFullUrl(icon), new ImageDownloaderMem.OnFinishDownloadListener() {
	    		
	    		@Override
	    		public void onProgressPercent(int percent, long allByteCount, long loadedByteCount) {
	    		}
	    		
	    		@Override
	    		public void onFinishDownload(final Bitmap bmp) {
	    			if(bmp !=null)
	    				if(imageWR != null  &&  imageWR.get() != null){
	    					mBmp = bmp;
	    					imageWR.get().setImageBitmap(bmp);
	    				}
	    		}
	    	}).execute();
		}
		
    }
}

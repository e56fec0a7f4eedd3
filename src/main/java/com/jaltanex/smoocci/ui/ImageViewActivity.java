/*
 * Full-screen zoomable viewer for an image file whose absolute path arrives as an intent extra. It
 * decodes the file into a bitmap, attaches PhotoViewAttacher for pinch and pan, and finishes at
 * once if the file is missing or can't be decoded. The bitmap is recycled on destroy. show() and
 * onBackPressed pair a slide-up entry with a slide-down exit.
 */
package com.jaltanex.smoocci.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;

import com.jaltanex.smoocci.R;

import java.io.File;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageViewActivity extends BasicActivity {
	private static final String LOG_TAG = "ImageViewActivity";
	private static final String FILE_ID = "file";
	
	private File mFile = null;
	private Bitmap mBitmap = null;
	private PhotoViewAttacher mAttacher;
	private ImageView mImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_view);

		mImageView = (ImageView) findViewById(R.id.imageview);
		mImageView.setBackgroundColor(Color.WHITE);

		// The extra must be present: new File(null) throws NullPointerException. show() always
		// supplies it.
		mFile = new File(getIntent().getStringExtra(FILE_ID));
		
		if (mFile.exists()) {
			mBitmap = BitmapFactory.decodeFile(mFile.getAbsolutePath());
			if (mBitmap != null) {
				mImageView.setImageBitmap(mBitmap);
				// The attacher is created only after the bitmap is set, so it measures the real
				// image.
				mAttacher = new PhotoViewAttacher(mImageView);
				mAttacher.update();
			} else {
			    finish();
			}
		} else {
		    finish();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Frees the decoded pixels once the view is gone, because a full image can be large.
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The Up button goes through onBackPressed so it gets the same slide-down animation.
		case android.R.id.home:
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, R.anim.hide_translate_down);
    }

    public static void show(Activity activity, File file) {
        // Silently does nothing when the activity or file is null or the file doesn't exist.
        if (activity != null && file != null && file.exists()) {
            Intent intent = new Intent(activity, ImageViewActivity.class);
            intent.putExtra(FILE_ID, file.getAbsolutePath());
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.show_translate_up, 0);
        }
    }
}

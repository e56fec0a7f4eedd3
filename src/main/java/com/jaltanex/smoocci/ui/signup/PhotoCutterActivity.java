/*
 * Lets the user crop an image file and returns the cropped copy to the caller through the activity
 * result. A show overload starts it for a result with REQUEST_ID, passing the file path and a
 * circle flag as extras. onCreate decodes the file downsampled to the display width, fixes the
 * crop frame's proportions and shape from the flag, and wires the buttons. Done starts an
 * asynchronous crop whose listener writes the bitmap to the temp directory and finishes with
 * RESULT_OK, echoing the flag; back finishes with RESULT_CANCELED.
 */
package com.jaltanex.smoocci.ui.signup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.jaltanex.smoocci.R;
import com.jaltanex.smoocci.ui.BasicActivity;
import com.jaltanex.smoocci.utils.DinamicDimensions;
import com.jaltanex.smoocci.utils.ImageUtils;
import com.jaltanex.smoocci.utils.StoreUtils;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;

public class PhotoCutterActivity extends BasicActivity {

    /**
     * The launch intent and the result intent use the same keys, so the caller reads the result
     * with these constants.
     */
    public static final String IS_CIRCLE_ID = "isCircle";
    public static final String FILE_ID = "file";
    public static int REQUEST_ID = 2317;

    private File mBmpFile;

    private CropImageView mCropImageView;
    private boolean mIsCircle;

    private TextView mTitle;

    /**
     * Launching from the fragment sends the result to that fragment's onActivityResult; bmpFile
     * must not be null because its path is read here.
     */
    public static void show(Fragment fragment, File bmpFile, boolean isCircle) {
        Intent intent = new Intent(fragment.getContext(), PhotoCutterActivity.class);
        intent.putExtra(FILE_ID, bmpFile.getAbsolutePath());
        intent.putExtra(IS_CIRCLE_ID, isCircle);
        fragment.startActivityForResult(intent, REQUEST_ID);
    }

    public static void show(Activity activity, File bmpFile, boolean isCircle) {
        Intent intent = new Intent(activity, PhotoCutterActivity.class);
        intent.putExtra(FILE_ID, bmpFile.getAbsolutePath());
        intent.putExtra(IS_CIRCLE_ID, isCircle);
        activity.startActivityForResult(intent, REQUEST_ID);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_cutter);

        mBmpFile = new File(getIntent().getStringExtra(FILE_ID));
        // Without the flag the activity uses the rectangular mode.
        mIsCircle = getIntent().getBooleanExtra(IS_CIRCLE_ID, false);
        mTitle = (TextView) findViewById(R.id.title);
        mCropImageView = (CropImageView) findViewById(R.id.cropImageView);
        int maxDimension = DinamicDimensions.getInstance().getDisplayMaxWidth();
        // Sampling against a square bound of the display's max width limits bitmap memory for
        // large photos.
        mCropImageView.setImageBitmap(ImageUtils.decodeSampledBitmapFromFile(mBmpFile.getAbsolutePath(), maxDimension, maxDimension));
        // Circle mode uses the small avatar proportions in an oval frame, the other mode the
        // standard avatar proportions in a rectangle, matching the sizes SignUpData scales avatars
        // to.
        if (mIsCircle) {
            mCropImageView.setAspectRatio(DinamicDimensions.getInstance().AVATAR_SMALL_WIDTH, DinamicDimensions.getInstance().AVATAR_SMALL_HEIGHT);
            mCropImageView.setCropShape(CropImageView.CropShape.OVAL);
            mTitle.setText(R.string.cut_avatar_title);
        } else {
            mCropImageView.setAspectRatio(DinamicDimensions.getInstance().AVATAR_STANDART_WIDTH, DinamicDimensions.getInstance().AVATAR_STANDART_HEIGHT);
            mCropImageView.setCropShape(CropImageView.CropShape.RECTANGLE);
            mTitle.setText(R.string.cut_bigimage_title);
        }
        mCropImageView.setMultiTouchEnabled(true);
        mCropImageView.setFixedAspectRatio(true);
        mCropImageView.setOnCropImageCompleteListener(new CropImageView.OnCropImageCompleteListener() {
            @Override
            public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {
                // The name depends only on the mode, so a later crop in the same mode overwrites
                // this file.
                File cropedFile = new File(StoreUtils.getTmpDir(), "croped_" + (mIsCircle? "avatar" : "bigimage") + ".png");
                ImageUtils.BitmapToJpgFile(result.getBitmap(), cropedFile);
                Intent data = new Intent();
                data.putExtra(IS_CIRCLE_ID, mIsCircle);
                data.putExtra(FILE_ID, cropedFile.getAbsolutePath());
                setResult(RESULT_OK, data);
                finish();
            }
        });

        final View done_button = findViewById(R.id.done_button);
        done_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled before the asynchronous crop so repeated taps cannot start a second
                // one; the activity finishes from the listener, so the button is not re-enabled.
                done_button.setEnabled(false);
                mCropImageView.getCroppedImageAsync();
            }
        });

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}

/*
 * Lets the sign-up user take or choose an avatar picture, crop it and then submit the sign-up.
 * Tapping a panel runs a permission check, launches the camera or gallery and records that source
 * in mLastAction. onActivityResult decodes the returned picture and crop-scales it to the standard
 * avatar size. CutAvatar saves it to mBitmapFile and opens PhotoCutterActivity for the big image,
 * and that result reopens the cutter on the same file for the small avatar. Both images go into
 * the shared SignUpData singleton and onto the BigImageView; the apply button sends SignUpData to
 * the server and closes the activity on success.
 */
package com.jaltanex.smoocci.ui.signup;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltanex.smoocci.R;
import com.jaltanex.smoocci.TheApp;
import com.jaltanex.smoocci.model.User;
import com.jaltanex.smoocci.network.OnResponseListener;
import com.jaltanex.smoocci.network.ServerAPI;
import com.jaltanex.smoocci.ui.BasicActivity;
import com.jaltanex.smoocci.ui.view.BigImageView;
import com.jaltanex.smoocci.utils.AsyncParralelTask;
import com.jaltanex.smoocci.utils.DinamicDimensions;
import com.jaltanex.smoocci.utils.FileUtils;
import com.jaltanex.smoocci.utils.ImageUtils;
import com.jaltanex.smoocci.utils.StoreUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentPhoto extends SignUpPageFragment {
    private static final String LOG_TAG = "FragmentPhoto";
    /**
     * Weak reference, so the cached page can be garbage-collected once nothing else holds it;
     * create() then builds a new one.
     */
    protected static WeakReference<SignUpPageFragment> mInstance = null;
    private BigImageView photo;
    private View photo_bg,camera_panel,gallery_panel;
    private TextView change_photo_button,apply_photo_button;
    private ImageView photo_center;
    /**
     * Which source, CAPTURE_REQUEST_ID or GALLERY_REQUEST_ID, was launched last; it is -1 until
     * one is. A cancelled crop uses it to reopen that same source.
     */
    private int mLastAction=-1;

    /**
     * Codes 1 and 2 tag startActivityForResult calls, while 3 and 4 tag permission requests and
     * are matched in onRequestPermissionsResult. The cutter's own code,
     * PhotoCutterActivity.REQUEST_ID, is checked first in onActivityResult.
     */
    private final static int CAPTURE_REQUEST_ID = 1;
    private final static int GALLERY_REQUEST_ID = 2;
    private final static int REQUEST_WRITE_STORAGE = 3;
    private final static int REQUEST_CAMERA = 4;
    /**
     * The JPEG written by CutAvatar and handed to the cutter. It is kept so the circle crop can
     * start on the same file after the first crop returns.
     */
    private File mBitmapFile;

    public FragmentPhoto() {
    }

    /**
     * Returns the cached page while the weak reference still resolves, otherwise creates a new
     * FragmentPhoto and caches it, so repeated calls share one instance as long as something else
     * keeps it alive.
     */
    protected static SignUpPageFragment create() {
        if (mInstance == null || mInstance.get() == null) {
            mInstance = new WeakReference<SignUpPageFragment>(new FragmentPhoto());
        }
        return mInstance.get();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.signup_photo, container, false);

        camera_panel=rootView.findViewById(R.id.camera_panel);
        camera_panel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                checkCameraPermissions();
            }
        });

        gallery_panel=rootView.findViewById(R.id.gallery_panel);
        gallery_panel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // On JELLY_BEAN and later, storage permissions are checked first; older versions
                // open the gallery directly.
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
                    Log.d("myTag", "android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN");
                    checkGalleryPermissions();
                }
                else
                    onAddPictureGallery();
            }
        });

        change_photo_button=(TextView)rootView.findViewById(R.id.change_photo_button);
        change_photo_button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                showHidePanels();
            }
        });

        apply_photo_button=(TextView)rootView.findViewById(R.id.apply_photo_button);

        photo_bg=rootView.findViewById(R.id.photo_bg);
        photo=(BigImageView)rootView.findViewById(R.id.photo);

        photo_bg.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                showHidePanels();
            }
        });

        photo_center=(ImageView)rootView.findViewById(R.id.photo_center);

        // When the page is rebuilt after an avatar was made, both images are restored, the
        // placeholder is hidden and apply is enabled, matching the state set after the first crop
        // in onActivityResult.
        if (SignUpData.getInstance().isAvatarExists()) {
            photo.setBigImage(SignUpData.getInstance().getBigImage());
            photo.setSmallImage(SignUpData.getInstance().getSmallAvatar());
            photo_center.setVisibility(View.GONE);
            change_photo_button.setVisibility(View.VISIBLE);
            apply_photo_button.setEnabled(true);
        }
        // Fits photo inside photo_bg at the avatar aspect ratio by shortening whichever side is
        // too long. With a ratio of 0.75 and a 1080x1200 background, 0.9 > 0.75, so the width
        // becomes 1200*0.75 = 900 and the photo is 900x1200; with 600x1200, 0.5 is smaller, so the
        // height becomes 600/0.75 = 800. If the background height is still 0, the float division
        // gives infinity or NaN and the size comes out as 0x0.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int h=photo_bg.getWidth();
                int v=photo_bg.getHeight();
                float ratio=(float)DinamicDimensions.getInstance().AVATAR_STANDART_WIDTH/DinamicDimensions.getInstance().AVATAR_STANDART_HEIGHT;
                if ((float)h/v>ratio)
                    h=(int)(v*ratio);
                else
                    v=(int)(h/ratio);
                // Params are replaced only when the size differs. setLayoutParams requests a new
                // layout and this listener fires again after each layout pass, so without the
                // check it would keep starting new passes.
                if (photo.getWidth()!=h||photo.getHeight()!=v)
                {
                    RelativeLayout.LayoutParams layoutParams=new RelativeLayout.LayoutParams(h,v);
                    layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    photo.setLayoutParams(layoutParams);
                }
            }
        });
        apply_photo_button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){

                ((BasicActivity)getActivity()).showWaitDialog();
                // Sends the whole SignUpData to the server. Both callbacks stop when the fragment
                // is no longer attached, because getActivity() is then null and the casts below
                // would fail.
                ServerAPI.getInstance().signup(SignUpData.getInstance(),new OnResponseListener() {
                    @Override
                    public void OnResponse(Object response) {
                        if (getActivity()==null)
                            return;
                        ((BasicActivity)getActivity()).removeCustomDialog();
                        // Must run before destroyInstance so that takeData reads the data that was
                        // just sent; the activity is told about the finish before it is closed.
                        User.getInstance().takeData(SignUpData.getInstance());
                        SignUpData.destroyInstance();
                        ((SignUpActivity)getActivity()).onFinishSignup();
                        getActivity().finish();
                    }

                    @Override
                    public void OnErrorResponse(int code, JSONObject response) {
                        if (getActivity()==null)
                            return;
                        ((BasicActivity)getActivity()).removeCustomDialog();
                        // The server's own text is shown only when the error body has a message
                        // field and TheApp has a saved context. A missing body, a missing field or
                        // an unreadable value all fall back to the generic network_error string.
                        if (response!=null&&response.has("message")&& TheApp.getSavedContext()!=null) {
                            try {
                                String s = response.getString("message");
                                ((SignUpActivity) getActivity()).showMessageDialog(s, null);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                ((SignUpActivity) getActivity()).showMessageDialog(getString(R.string.network_error), null);
                            }
                        }
                        else
                        {
                            ((SignUpActivity) getActivity()).showMessageDialog(getString(R.string.network_error), null);
                        }

                    }
                });
            }
        });

        return rootView;
    }


    /**
     * Slides the camera panel out to the left and the gallery panel out to the right. Each panel
     * becomes GONE only in onAnimationEnd, so it stays drawn while it moves.
     */
    private void panelsHide()
    {
        Animation cameraAnimation=AnimationUtils.loadAnimation(getContext(), R.anim.hide_translate_left);
        cameraAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                camera_panel.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        camera_panel.startAnimation(cameraAnimation);

        Animation galleryAnimation=AnimationUtils.loadAnimation(getContext(), R.anim.hide_translate_right);
        galleryAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                gallery_panel.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        gallery_panel.startAnimation(galleryAnimation);
    }
    /**
     * Toggles both source panels, using camera_panel's visibility as the shared state. With no
     * avatar yet, the photo_center placeholder fades in as the panels leave and fades out, ending
     * GONE, as they arrive; once an avatar exists, the placeholder is left alone.
     */
    private void showHidePanels()
    {
        if (camera_panel.getVisibility()==View.VISIBLE)
        {
            panelsHide();
            if (!SignUpData.getInstance().isAvatarExists()) {
                photo_center.setVisibility(View.VISIBLE);
                photo_center.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.show_alpha));
            }
        }
        else
        {
            camera_panel.setVisibility(View.VISIBLE);
            camera_panel.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.show_translate_right));
            gallery_panel.setVisibility(View.VISIBLE);
            gallery_panel.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.show_translate_left));
            if (!SignUpData.getInstance().isAvatarExists()) {

                photo_center.setVisibility(View.VISIBLE);
                Animation anim=AnimationUtils.loadAnimation(getContext(), R.anim.hide_alpha);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        photo_center.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                photo_center.startAnimation(anim);
            }
        }
    }

    /**
     * The gallery needs both storage permissions. If either is missing, both are requested under
     * REQUEST_WRITE_STORAGE and onRequestPermissionsResult opens the gallery once they are
     * granted. Below JELLY_BEAN the method does nothing.
     */
    private void checkGalleryPermissions()
    {
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN)
        {
            boolean hasPermission = (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)&&
                    (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
            if (!hasPermission) {
                Log.d("myTag", "!hasPermission");
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN)
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE);
            } else {
                Log.d("myTag", "hasPermission");
                onAddPictureGallery();
            }
        }
    }
    /**
     * The camera needs both storage permissions plus CAMERA. If any is missing, all three are
     * requested under REQUEST_CAMERA; otherwise the camera starts at once. Below JELLY_BEAN the
     * method does nothing.
     */
    private void checkCameraPermissions()
    {
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
            boolean hasPermission = (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)&&
                    (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)&&
                    (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
            if (!hasPermission) {
                Log.d("myTag", "!hasPermission");
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, REQUEST_CAMERA);
            } else {
                Log.d("myTag", "hasPermission");
                onAddPictureCamera();
            }
        }
    }
    private void onAddPictureGallery() {
        Log.d("myTag", "onAddPictureGallery");
        panelsHide();
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        mLastAction=GALLERY_REQUEST_ID;
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), GALLERY_REQUEST_ID);
    }

    private void onAddPictureCamera() {
        panelsHide();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Launches only when some app can handle the capture intent; otherwise nothing starts and
        // mLastAction keeps its previous value. The photo goes to the path from
        // StoreUtils.getTempJpgFilename(), which the capture branch of onActivityResult calls
        // again to read it back.
        if (intent.resolveActivity(getContext().getPackageManager()) != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(StoreUtils.getTempJpgFilename())));
            mLastAction=CAPTURE_REQUEST_ID;
            startActivityForResult(intent, CAPTURE_REQUEST_ID);
        }
    }

    /**
     * Starts the photo_center spinner, writes the bitmap to for_crop.jpg in the temp directory
     * inside doInBackground, then opens PhotoCutterActivity on that file with false. The spinner
     * is cleared in onActivityResult when the cutter returns RESULT_OK.
     */
    private void CutAvatar(Bitmap bitmap)
    {
        showProgressDialog();
        new AsyncParralelTask<Bitmap, Void, File>() {
            @Override
            protected File doInBackground(Bitmap... params) {
                mBitmapFile = new File(StoreUtils.getTmpDir(), "for_crop.jpg");
                ImageUtils.BitmapToJpgFile(params[0], mBitmapFile);
                return mBitmapFile;
            }

            @Override
            protected void onPostExecute(File result) {
                PhotoCutterActivity.show(FragmentPhoto.this, result, false);
            }
        }.execute(bitmap);
    }

    /**
     * Shows no dialog: the photo_center image itself is animated with mirror_anim as a busy
     * indicator, and hideProgressDialog just clears that animation.
     */
    private void showProgressDialog()
    {
        Animation spinnerAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.mirror_anim);
        photo_center.startAnimation(spinnerAnimation);
    }
    private void hideProgressDialog()
    {
        photo_center.clearAnimation();
    }
    /**
     * Handles results in order: cutter, gallery, camera. Any other request code, or a gallery or
     * camera result that is not RESULT_OK, goes to the superclass, so a cancelled pick stores
     * nothing and starts no spinner.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Log.e(LOG_TAG, "FragmentPhoto onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
        // A RESULT_OK from the cutter decodes the cropped file named in FILE_ID. A non-circle
        // result stores the big image, reveals the change and apply buttons, and reopens the
        // cutter with true on mBitmapFile, so the small avatar is cut from the same picture.
        if (requestCode == PhotoCutterActivity.REQUEST_ID) {
            if (resultCode == Activity.RESULT_OK) {
                String filename = data.getStringExtra(PhotoCutterActivity.FILE_ID);
                Log.e(LOG_TAG, "FragmentPhoto onActivityResult filename=" + filename);
                Bitmap bmp = ImageUtils.decodeSampledBitmapFromFile(filename);
                Log.e(LOG_TAG, "FragmentPhoto onActivityResult bmp=" + bmp);

                // IS_CIRCLE_ID defaults to false, so a result without the extra is treated as the
                // big-image crop.
                if (data.getBooleanExtra(PhotoCutterActivity.IS_CIRCLE_ID, false)) {
                    // The image shown is the value that SignUpData's setter returns, not bmp
                    // itself.
                    photo.setSmallImage(SignUpData.getInstance().setSmallAvatar(bmp));
                    hideProgressDialog();
                } else {
                    photo.setBigImage(SignUpData.getInstance().setBigImage(bmp));
                    hideProgressDialog();
                    photo_center.setVisibility(View.GONE);
                    change_photo_button.setVisibility(View.VISIBLE);
                    apply_photo_button.setEnabled(true);
                    PhotoCutterActivity.show(this, mBitmapFile, true);
                }
            }
            else if (resultCode == Activity.RESULT_CANCELED) {
                // A cancelled crop restarts the source recorded in mLastAction, going through the
                // same permission check as a panel tap; with -1, nothing is reopened.
                if (mLastAction!=-1)
                {
                    if (mLastAction==GALLERY_REQUEST_ID)
                        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
                            Log.d("myTag", "android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN");
                            checkGalleryPermissions();
                        }
                        else
                            onAddPictureGallery();
                    else if (mLastAction==CAPTURE_REQUEST_ID)
                        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
                            Log.d("myTag", "android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN");
                            checkCameraPermissions();
                        }
                        else
                            onAddPictureCamera();
                }
            }

        } else if (requestCode == GALLERY_REQUEST_ID && resultCode == Activity.RESULT_OK) {
                // Gallery pick: the spinner runs while the image at data.getData() is decoded and
                // sized, and onPostExecute stops it whatever the outcome.
                showProgressDialog();
                new AsyncParralelTask<Uri, Void, Bitmap>() {

                    @Override
                    protected Bitmap doInBackground(Uri... uris) {
                        Bitmap bitmap = null;
                        String imagePath = null;
                        // A file: URI carries its path directly; any other URI is resolved to a
                        // path by FileUtils.
                        if ("file".equals(uris[0].getScheme())) {
                            imagePath = uris[0].getPath();
                            Log.d(LOG_TAG, "imagePath[file]=" + imagePath);
                        } else {
                            imagePath = FileUtils.getRealPathFromURI(uris[0]);
                            Log.d(LOG_TAG, "imagePath[cursor]=" + imagePath);
                        }
                        // With no path, the full image is loaded through the ContentResolver. A
                        // failed load is only logged, which leaves bitmap null so no cutter is
                        // opened.
                        if (imagePath == null) {
                            try {
                                bitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), uris[0]);
                            } catch (FileNotFoundException e) {

                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else
                            bitmap = ImageUtils.decodeSampledBitmapFromFile(
                                    imagePath,
                                    DinamicDimensions.getInstance().AVATAR_STANDART_WIDTH,
                                    DinamicDimensions.getInstance().AVATAR_STANDART_HEIGHT);

                        Log.e("AvatarChanger", "mImageUri=" + uris + " imagePath=" + imagePath);
                        if (bitmap != null) {

                            // Crop-scales to the standard avatar size. The original is recycled
                            // only when a different bitmap came back; if scaleBitmapCrop returned
                            // the same object, recycling it would destroy the result.
                            Bitmap scaledBitmap = ImageUtils.scaleBitmapCrop(bitmap,
                                    DinamicDimensions.getInstance().AVATAR_STANDART_WIDTH,
                                    DinamicDimensions.getInstance().AVATAR_STANDART_HEIGHT);
                            if (scaledBitmap != bitmap) {
                                bitmap.recycle();
                                bitmap = scaledBitmap;
                            }
                        }
                        return bitmap;
                    }

                    @Override
                    protected void onPostExecute(Bitmap bmp) {
                        hideProgressDialog();
                        // A null bitmap ends the flow here, with the spinner stopped and nothing
                        // stored.
                        if (bmp != null)
                            CutAvatar(bmp);

                    }
                }.FileworkExecute(data.getData());

        } else if (requestCode == CAPTURE_REQUEST_ID && resultCode == Activity.RESULT_OK) {
                // Camera shot: decodes the temp JPEG the camera app wrote, sampled for the avatar
                // size, then crop-scales and recycles it the same way as the gallery branch.
                showProgressDialog();
                new AsyncParralelTask<String, Void, Bitmap>() {

                    @Override
                    protected Bitmap doInBackground(String... files) {
                        Bitmap bitmap = ImageUtils.decodeSampledBitmapFromFile(
                                files[0],
                                DinamicDimensions.getInstance().AVATAR_STANDART_WIDTH,
                                DinamicDimensions.getInstance().AVATAR_STANDART_HEIGHT);
                        if (bitmap != null) {
                            Bitmap scaledBitmap = ImageUtils.scaleBitmapCrop(bitmap,
                                    DinamicDimensions.getInstance().AVATAR_STANDART_WIDTH,
                                    DinamicDimensions.getInstance().AVATAR_STANDART_HEIGHT);
                            if (scaledBitmap != bitmap) {
                                bitmap.recycle();
                                bitmap = scaledBitmap;
                            }
                        }
                        return bitmap;
                    }

                    @Override
                    protected void onPostExecute(Bitmap bmp) {
                        hideProgressDialog();
                        if (bmp != null)
                            CutAvatar(bmp);

                    }
                }.FileworkExecute(StoreUtils.getTempJpgFilename());
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d("myTag","onRequestPermissionsResult , requestCode: "+requestCode);
        // Only grantResults[0] is checked, which is WRITE_EXTERNAL_STORAGE because it comes first
        // in both request arrays. An empty array, as when the request is interrupted, counts as
        // denied and shows the grant_uses_permission toast.
        switch (requestCode) {

            case REQUEST_WRITE_STORAGE: {
                Log.d("myTag","REQUEST_WRITE_STORAGE");
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("myTag","PERMISSION_GRANTED");
                    onAddPictureGallery();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.grant_uses_permission), Toast.LENGTH_LONG).show();
                }
                return;
            }
            case REQUEST_CAMERA:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("myTag","REQUEST_CAMERA");
                    Log.d("myTag","PERMISSION_GRANTED");
                    onAddPictureCamera();
                }
                else
                    Toast.makeText(getActivity(), getString(R.string.grant_uses_permission), Toast.LENGTH_LONG).show();
                return;
        }
    }



} // класс FragmentPhoto

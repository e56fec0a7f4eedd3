/*
 * Lets the signed-in user edit name, password, sex orientation, zodiac, age, city, photo and
 * interests on a working copy of the User singleton, then sends the changed profile fields to the
 * server in one update. Each control writes into mChangedUser and raises its own changed flag.
 * isSomeChanged combines those flags with the password and name fields to decide whether Done or
 * Back sends, asks first, or simply closes. The singleton gets the edits and Prefs gets the new
 * password in the success callback of the update request, while interest deletions go to the
 * server directly. Camera or gallery photos are decoded and cropped in the background, then pass
 * through PhotoCutterActivity twice: first for the big image, then for the circular small avatar.
 */
package com.jaltanex.smoocci.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.aigestudio.wheelpicker.WheelPicker;
import com.jaltanex.smoocci.Prefs;
import com.jaltanex.smoocci.R;
import com.jaltanex.smoocci.TheApp;
import com.jaltanex.smoocci.model.Answer;
import com.jaltanex.smoocci.model.QuestionStore;
import com.jaltanex.smoocci.model.User;
import com.jaltanex.smoocci.network.OnResponseListener;
import com.jaltanex.smoocci.network.ServerAPI;
import com.jaltanex.smoocci.ui.questions.QuestionActivity;
import com.jaltanex.smoocci.ui.signup.FragmentAge;
import com.jaltanex.smoocci.ui.signup.FragmentZodiac;
import com.jaltanex.smoocci.ui.signup.PhotoCutterActivity;
import com.jaltanex.smoocci.ui.signup.SignUpData;
import com.jaltanex.smoocci.ui.view.BigImageView;
import com.jaltanex.smoocci.ui.view.CascadeLayout;
import com.jaltanex.smoocci.ui.view.SwitcherView;
import com.jaltanex.smoocci.utils.AsyncParralelTask;
import com.jaltanex.smoocci.utils.DinamicDimensions;
import com.jaltanex.smoocci.utils.FileUtils;
import com.jaltanex.smoocci.utils.FontUtils;
import com.jaltanex.smoocci.utils.Geo;
import com.jaltanex.smoocci.utils.ImageUtils;
import com.jaltanex.smoocci.utils.StoreUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends BasicActivity {
    private static final String LOG_TAG = "SettingsActivity";
    /**
     * Request code that show() starts this screen with; the caller receives RESULT_LOGOUT under it
     * when the user logs out here.
     */
    public static final int REQUEST_ID = 2242;



    public static final int RESULT_LOGOUT = 24;

    /**
     * Request codes for the camera and gallery pickers; onActivityResult tests
     * PhotoCutterActivity.REQUEST_ID before these, so they must stay distinct from it and from
     * each other, and mLastAction stores one of them.
     */
    private static final int CAPTURE_REQUEST_ID = 1;
    private static final int GALLERY_REQUEST_ID = CAPTURE_REQUEST_ID + 1;


    private EditText old_password;
    private EditText name;
    private EditText new_password;
    private View change_photo_button;
    private View photo_bg;
    private View camera_panel;
    private View gallery_panel;
    private ImageView old_password_show_hide;
    private ImageView new_password_show_hide;
    /**
     * Whether each password field currently shows plain text; flipped by its eye icon after the
     * input type is switched.
     */
    private boolean mIsOldPasswordVisible = false;
    private boolean mIsNewPasswordVisible = false;
    private SwitcherView sw_sex_orientation;
    /**
     * Set once the matching control or dialog changes mChangedUser; save() sends a field only when
     * its flag is set, and isSomeChanged() reads all five. Nothing here resets them to false, so
     * picking the original value again still counts as a change.
     */
    private boolean mIsPhotoChanged = false;
    private boolean mIsAgeChanged = false;
    private boolean mIsCityChanged = false;
    private boolean mIsSexChanged = false;
    private boolean mIsZodiacChanged = false;


    private ImageView zodiac_icon;
    private TextView zodiac_title;
    private TextView age_title;


    private BigImageView photo;
    private ImageView photo_center;
    /**
     * Working copy of User.getInstance() made in onCreate; every edit lands here, and the
     * singleton receives the edited profile through setDataFrom after the server accepts the
     * update.
     */
    private User mChangedUser;

    /**
     * JPEG written by CutAvatar for cropping; kept so the second, circular crop in
     * onActivityResult can reopen the same source file.
     */
    private File mBitmapFile;

    private CascadeLayout mInterestsLayout;
    private View mInterestsTitle;

    private View mPredictionLayout;
    /**
     * Four suggestion rows of the city dialog and the place list they display; row tag i selects
     * mPredictionList.get(i). Both are reassigned each time the city dialog opens.
     */
    private TextView[] mPrediction;
    private List<Geo.PlaceItem> mPredictionList;


    /**
     * Request code of the last picker launched, or -1 before any; when the cropper is cancelled,
     * onActivityResult reopens this picker so the user can choose another picture.
     */
    private int mLastAction = -1;

    private TextView city_title;


    /**
     * Starts the screen for a result so the caller can react to RESULT_LOGOUT.
     */
    public static void show(Activity activity) {
        Intent intent = new Intent(activity, SettingsActivity.class);

        activity.startActivityForResult(intent, REQUEST_ID);
    }


    /**
     * True when any flag is set, either password field holds text, or the name field differs from
     * the singleton's name; back navigation and save() use it to decide whether there is anything
     * to apply.
     */
    private boolean isSomeChanged() {
        return mIsPhotoChanged || mIsAgeChanged || mIsCityChanged || mIsSexChanged || mIsZodiacChanged ||
                isPasswordEntered() || isNameChanged();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        // Edits go to a copy so that leaving without saving leaves the singleton untouched; if the
        // copy cannot be built from JSON, the screen closes at once instead of running without a
        // user.
        try {
            mChangedUser = User.copyUser(User.getInstance());
        } catch (JSONException e) {
            e.printStackTrace();

            finish();
            return;
        }

        name = (EditText) findViewById(R.id.name);
        name.setText(mChangedUser.getName());

        old_password = (EditText) findViewById(R.id.et_old_pwd);
        new_password = (EditText) findViewById(R.id.et_pwd1);

        old_password_show_hide = (ImageView) findViewById(R.id.old_password_show_hide);
        old_password_show_hide.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // getSelectionStart() is -1 when the field has no selection; the position is saved
                // here and restored after the input type changes.
                final int position = old_password.getSelectionStart();

                if (mIsOldPasswordVisible) {
                    // hide password
                    old_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    // The typeface is set again after setInputType, so the field keeps the app
                    // font in both modes.
                    old_password.setTypeface(FontUtils.getTypeface());
                    old_password_show_hide.setImageResource(R.drawable.password_hide);
                } else {
                    // show password
                    old_password.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    old_password.setTypeface(FontUtils.getTypeface());
                    old_password_show_hide.setImageResource(R.drawable.password_show);
                }

                // Restores the saved cursor only when a position was recorded and the field is not
                // empty.
                if (position != -1) {
                    if (old_password.getText() != null && old_password.getText().length() != 0) {
                        old_password.setSelection(position);
                    }
                }
                mIsOldPasswordVisible = !mIsOldPasswordVisible;

            }
        });

        new_password_show_hide = (ImageView) findViewById(R.id.new_password_show_hide);
        new_password_show_hide.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Same show/hide toggle as for the old password, applied to the new-password field
                // and its own flag.
                final int position = new_password.getSelectionStart();

                if (mIsNewPasswordVisible) {
                    // hide password
                    new_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    new_password.setTypeface(FontUtils.getTypeface());
                    new_password_show_hide.setImageResource(R.drawable.password_hide);
                } else {
                    // show password
                    new_password.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    new_password.setTypeface(FontUtils.getTypeface());
                    new_password_show_hide.setImageResource(R.drawable.password_show);
                }

                if (position != -1) {
                    if (new_password.getText() != null && new_password.getText().length() != 0) {
                        new_password.setSelection(position);
                    }
                }
                mIsNewPasswordVisible = !mIsNewPasswordVisible;
            }
        });

        sw_sex_orientation = (SwitcherView) findViewById(R.id.sw_sex_orientation);
        sw_sex_orientation.setNoBorder();
        // Orientation ids 1, 2 and 3 are what setSexOrientationId stores and save() sends.
        sw_sex_orientation.setItems(new SwitcherView.Item[]{
                new SwitcherView.Item(1, getString(R.string.hetero)),
                new SwitcherView.Item(2, getString(R.string.bi)),
                new SwitcherView.Item(3, getString(R.string.gay))
        });

        // Any switch, even back to the starting item, marks orientation as changed.
        sw_sex_orientation.setOnSwitchListener(new SwitcherView.OnSwitchListener() {
            @Override
            public void OnSwitch(int position, SwitcherView.Item item) {
                mChangedUser.setSexOrientationId(item.id);
                mIsSexChanged = true;
            }
        });

        // When the profile has no orientation, the copy gets id 1 without raising mIsSexChanged,
        // so this default alone neither triggers a save nor brings up the apply-changes dialog.
        if (mChangedUser.isSexOrientationIdExists()) {
            sw_sex_orientation.setSelectedId(mChangedUser.getSexOrientationId());
        } else {
            // if there is no info on sex_orientation - mark as hetero
            mChangedUser.setSexOrientationId(1);
        }


        zodiac_icon = (ImageView) findViewById(R.id.zodiac_icon);
        zodiac_title = (TextView) findViewById(R.id.zodiac_title);
        // Zodiac, age and city labels are filled from the copy here and refreshed later by
        // mOnCloseDialog for zodiac and age, or by setCity for the city.
        updateZodiac();

        findViewById(R.id.zodiac_panel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showZodiacDialog();
            }
        });


        age_title = (TextView) findViewById(R.id.age_title);
        updateAge();
        findViewById(R.id.age_panel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAgeDialog();
            }
        });


        city_title = (TextView) findViewById(R.id.city_title);
        updateCity();
        findViewById(R.id.city_panel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCityDialog();
            }
        });


        photo = (BigImageView) findViewById(R.id.photo);

        photo_center = (ImageView) findViewById(R.id.photo_center);
        change_photo_button = findViewById(R.id.change_photo_button);

        photo_bg = findViewById(R.id.photo_bg);
        camera_panel = findViewById(R.id.camera_panel);
        gallery_panel = findViewById(R.id.gallery_panel);

        // Camera button
        camera_panel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAddPictureCamera();
            }
        });
        // Gallery button
        gallery_panel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAddPictureGallery();
            }
        });

        // Photo background click
        photo_bg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHidePhotoPanels();
            }
        });

        // Change photo button click
        change_photo_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHidePhotoPanels();
            }
        });

        // Runs after the photo views are looked up, since updatePhoto switches between the
        // placeholder icon and the change-photo button.
        updatePhoto();


        mInterestsLayout = (CascadeLayout) findViewById(R.id.interests_layout);
        mInterestsTitle = findViewById(R.id.interests_title);

        updateInterests();


        // Logout acts on the singleton at once and drops any unsaved edits; RESULT_LOGOUT tells
        // the caller that started this screen through show().
        findViewById(R.id.logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                User.getInstance().logout();

                setResult(RESULT_LOGOUT);
                finish();
            }
        });


        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                onBackPressed();
            }
        });

        // Done: when either password field has text, the old password must match the one in Prefs,
        // or the error dialog appears and the screen stays open; otherwise save() starts the
        // request and the screen closes without waiting for its answer.
        findViewById(R.id.done_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (isPasswordEntered()) {
                    final Prefs prefs = new Prefs();
                    String strOldPsw = prefs.getPwd();
                    String strDataOldPsw = old_password.getText().toString();
                    if (!strOldPsw.equals(strDataOldPsw)) {
                        showPasswordErrorDialog();
                        return;
                    }
                }

                save();
                finish();
            }
        });

    }


    @Override
    public void onResume() {
        super.onResume();

        // Answers are fetched again on every resume, including the return from QuestionActivity
        // after an interest is deleted.
        updateInterestsFromServer();
    }

    private void updateInterestsFromServer() {
        // Only an ArrayList response is used; it replaces the answers of both the singleton and
        // the working copy so the two stay in step, and the list is then redrawn. Errors are
        // ignored.
        ServerAPI.getInstance().user_get_answers(User.getInstance().getUserId(), new OnResponseListener() {
            @Override
            public void OnResponse(Object response) {

                if (response != null) {
                    if (response instanceof ArrayList) {
                        User.getInstance().setAnswers((ArrayList<Answer>) response);
                        mChangedUser.setAnswers((ArrayList<Answer>) response);

                        updateInterests();
                    }
                }


            }

            @Override
            public void OnErrorResponse(int statusCode, JSONObject response) {

            }
        });
    }

    /**
     * True when either field has text; one filled field is enough to require the old-password
     * check on Done.
     */
    private boolean isPasswordEntered() {
        return old_password.getText().length() > 0 ||
                new_password.getText().length() > 0;
    }


    /**
     * Stricter than isPasswordEntered: the old field must equal the password in Prefs and the new
     * field must be non-empty. Example: old matches and new is empty gives false, so no password
     * change is sent, yet isSomeChanged() still reports a change.
     */
    private boolean isPasswordEnteredCorrect() {

        if( isPasswordEntered() ) {
            final Prefs prefs = new Prefs();
            String strOldPsw = prefs.getPwd();
            String strDataOldPsw = old_password.getText().toString();
            if (strOldPsw.equals(strDataOldPsw) && new_password.getText().length() > 0) {
                return true;
            }
        }

        return false;
    }


    /**
     * Compares against the singleton, not the copy, so the result stays true after save() copies
     * the new name into mChangedUser.
     */
    private boolean isNameChanged() {
        return !name.getText().toString().equals(
                User.getInstance().getName() );
    }


    /**
     * Call for saving changes
     */
    private void save() {

        // With nothing to send it returns without a request; both callers still finish the screen.
        if(! isSomeChanged() ) {
            return;
        }

        // Read before the request so the success callback stores the same new password that was
        // sent.
        final String new_pwd = new_password.getText().toString();

        // Collects the fields whose flag or check says they changed; fields left unset are not
        // part of the update.
        SignUpData data = new SignUpData();

        if( isNameChanged() ) {
            mChangedUser.setName(name.getText().toString());
            data.setName( mChangedUser.getName() );
        }

        // The photo is written to disk from the copy right away, before the server answers.
        if( mIsPhotoChanged ) {
            data.setBigImage  ( mChangedUser.getBigImage() );
            data.setSmallAvatar  ( mChangedUser.getSmallAvatar() );

            mChangedUser.saveImagesToDisk();
        }

        if( mIsAgeChanged ) {
            data.setAge( mChangedUser.getAge() );
        }

        // The city is sent as coordinates; its name stays in mChangedUser.
        if( mIsCityChanged ) {
            data.setGeoLocation( new SignUpData.CityLocation(
                    mChangedUser.getGeoLocation().getLatitude(),
                    mChangedUser.getGeoLocation().getLongitude()
            ) );
        }

        if( mIsSexChanged ) {
            data.setSexOrientationId( mChangedUser.getSexOrientationId() );
        }

        if( mIsZodiacChanged ) {
            data.setZodiacId( mChangedUser.getZodiacId() );
        }

        // A password change goes out only with a matching old password and a non-empty new one;
        // otherwise the fields are left out even though they made isSomeChanged() true.
        if( isPasswordEnteredCorrect() ) {
            data.setPwdChangeInfo(
                    old_password.getText().toString(), new_pwd);
        }


        // Both callers finish the activity right after save(), so these callbacks run while the
        // screen is closing; the success path reads the password fields again, writes Prefs and
        // updates the singleton.
        ServerAPI.getInstance().user_update_data( mChangedUser.getUserId(), data, new OnResponseListener() {

            @Override
            public void OnResponse(Object response) {

                // Re-runs the check on the field contents; when it holds, Prefs gets the new
                // password captured in new_pwd.
                if( isPasswordEnteredCorrect() ) {
                    final Prefs prefs = new Prefs();
                    prefs.setPwd( new_pwd );
                }

                // Copies the edited profile into the singleton and persists it; a JSON failure is
                // printed and not reported to the user.
                try {
                    User.getInstance().setDataFrom( mChangedUser );
                    User.getInstance().saveToDisk();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


            @Override
            public void OnErrorResponse(int statusCode, JSONObject response) {
                // the screen is closed: say why the changes were not saved (this answer comes on the
                // network thread first, then on the main thread, which shows it)
                if (Looper.myLooper() == Looper.getMainLooper())
                    Toast.makeText(TheApp.getStaticApplicationContext(), response != null && response.has("message")
                            ? response.optString("message") : getString(R.string.server_error_msg), Toast.LENGTH_LONG).show();
            }

        });
    }

    /**
     * Looks up the icon and title resources for the copy's zodiac id through FragmentZodiac.
     */
    private void updateZodiac() {
        final int id = mChangedUser.getZodiacId();

        zodiac_icon.setImageResource(FragmentZodiac.getZodiacIconResId(id));
        zodiac_title.setText(FragmentZodiac.getZodiacTitleResId(id));
    }

    /**
     * Shows the copy's age as plain text.
     */
    private void updateAge() {
        final int age = mChangedUser.getAge();

        age_title.setText(""+age);
    }

    private void updateCity() {
        String cityName = mChangedUser.getCityName();

        city_title.setText(cityName);
    }


    /**
     * Tapping the card, the wheel or the backdrop closes the dialog through mOnCloseDialog; the
     * wheel writes into mChangedUser as soon as a position is selected, so the choice holds even
     * without pressing OK.
     */
    private void showZodiacDialog() {
        getDialogView().removeAllViews();
        getDialogView().setVisibility(View.VISIBLE);

        final View view = getLayoutInflater().inflate(R.layout.dialog_zodiac, null);
        getDialogView().addView(view);

        view.setOnClickListener(mOnCloseDialog);
        getDialogView().setOnClickListener(mOnCloseDialog);

        WheelPicker zodiacPicker = (WheelPicker) view.findViewById(R.id.zodiac_wheel);
        FragmentZodiac.fillWheel(zodiacPicker);
        // Wheel positions start at 0 while zodiac ids start at 1: id 5 is position 4, and
        // selecting position 4 stores id 5.
        zodiacPicker.setSelectedItemPosition(mChangedUser.getZodiacId() - 1);
        zodiacPicker.setOnWheelChangeListener(new WheelPicker.OnWheelChangeListener() {
            @Override
            public void onWheelScrolled(int offset) {
            }

            @Override
            public void onWheelSelected(int position) {
                mChangedUser.setZodiacId( position + 1 );

                mIsZodiacChanged = true;
            }

            @Override
            public void onWheelScrollStateChanged(int state) {
            }
        });
        zodiacPicker.setOnClickListener(mOnCloseDialog);

        view.findViewById(R.id.card_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnCloseDialog.onClick( view );
            }
        });

    }


    /**
     * Same layout and closing rules as the zodiac dialog, applied to age.
     */
    private void showAgeDialog() {
        getDialogView().removeAllViews();
        getDialogView().setVisibility(View.VISIBLE);

        final View view = getLayoutInflater().inflate(R.layout.dialog_age, null);
        getDialogView().addView(view);

        view.setOnClickListener(mOnCloseDialog);
        getDialogView().setOnClickListener(mOnCloseDialog);

        WheelPicker agePicker = (WheelPicker) view.findViewById(R.id.age_wheel);
        FragmentAge.fillWheel(agePicker);
        // Position 0 is FragmentAge.MIN_AGE, so the wheel index is the age minus MIN_AGE;
        // selecting position 7 stores MIN_AGE + 7.
        agePicker.setSelectedItemPosition(mChangedUser.getAge() - FragmentAge.MIN_AGE);
        agePicker.setOnWheelChangeListener(new WheelPicker.OnWheelChangeListener() {
            @Override
            public void onWheelScrolled(int offset) {
            }

            @Override
            public void onWheelSelected(int position) {
                mChangedUser.setAge( position + FragmentAge.MIN_AGE );

                mIsAgeChanged = true;
            }

            @Override
            public void onWheelScrollStateChanged(int state) {
            }
        });
        agePicker.setOnClickListener(mOnCloseDialog);

        view.findViewById(R.id.card_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnCloseDialog.onClick( view );
            }
        });
    }


    /**
     * Builds the city search: typed text queries Geo, up to four suggestions appear, and picking
     * one sets the city and closes the dialog.
     */
    private void showCityDialog() {
        getDialogView().removeAllViews();
        getDialogView().setVisibility(View.VISIBLE);

        View view = getLayoutInflater().inflate(R.layout.dialog_city, null);
        getDialogView().addView(view);

        view.setOnClickListener(mOnCloseDialog);
        getDialogView().setOnClickListener(mOnCloseDialog);

        // This lookup and the ones below go through the activity, so they find the dialog's views
        // because the dialog was added to the container above.
        et_city = (TextView) findViewById(R.id.et_city);

        // Replaces the close listener set on the card just before, so tapping the card hides
        // suggestions while a tap on the backdrop still closes the dialog.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hidePredictionLayout();
            }
        });

        mPredictionLayout = findViewById(R.id.prediction_layout);

        // Exactly four rows; the loop that fills them stops at this length, so further predictions
        // are never shown.
        mPrediction = new TextView[4];
        mPrediction[0] = (TextView) findViewById(R.id.prediction0);
        mPrediction[1] = (TextView) findViewById(R.id.prediction1);
        mPrediction[2] = (TextView) findViewById(R.id.prediction2);
        mPrediction[3] = (TextView) findViewById(R.id.prediction3);

        // Shared by the four rows: the Integer tag picks the entry, and a tag past the end of the
        // current list only hides the suggestions.
        View.OnClickListener predictionClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object objIndex = v.getTag();
                if( objIndex != null && objIndex instanceof Integer) {
                    Integer index = (Integer) objIndex;

                    if( mPredictionList != null ) {
                        if(mPredictionList.size() > index) {
                            Geo.PlaceItem item = mPredictionList.get(index);

                            setCity(item);
                        }
                    }

                    hidePredictionLayout();
                }
            }
        };

        mPrediction[0].setTag(0);
        mPrediction[1].setTag(1);
        mPrediction[2].setTag(2);
        mPrediction[3].setTag(3);

        mPrediction[0].setOnClickListener(predictionClickListener);
        mPrediction[1].setOnClickListener(predictionClickListener);
        mPrediction[2].setOnClickListener(predictionClickListener);
        mPrediction[3].setOnClickListener(predictionClickListener);

        // Puts the current city in the field before the watcher is attached, so this text does not
        // start a query.
        updateCityInDialog();

        et_city.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Queries need at least three characters, and text equal to mPlacedCity is skipped
                // so the text set by setCity does not search again. Example: typing 'Pa' hides
                // suggestions, 'Par' starts a query.
                if( s.length() >= 3 && !s.toString().equals(
                        mPlacedCity)) {

                    Geo.getInstance().query( s.toString(), new Geo.OnPredictionsReadyListener() {
                        @Override
                        public void OnPredictionsReady(List<Geo.PlaceItem> predictions) {

                            // Hides the previous suggestions first; a null or empty result leaves
                            // them hidden.
                            hidePredictionLayout();

                            if (predictions != null && predictions.size() > 0) {

                                showPredictionLayout();

                                mPredictionList = predictions;
                                // Fills as many rows as the smaller of the list size and four:
                                // with six predictions rows 0 to 3 show the first four; with two,
                                // rows 2 and 3 keep whatever visibility they already had.
                                for (int i = 0; i < mPredictionList.size() &&
                                        i < mPrediction.length; i++) {
                                    mPrediction[i].setText(mPredictionList.get(i).title );

                                    mPrediction[i].setVisibility(View.VISIBLE);
                                }
                            }

                        }
                    });



                } else {
                    hidePredictionLayout();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    /**
     * City field of the open dialog and the title last picked from suggestions; mPlacedCity
     * suppresses the query that its own setText would otherwise cause.
     */
    private TextView et_city;
    private String mPlacedCity = null;

    /**
     * Stores name and coordinates in the copy, updates the screen label directly because
     * mOnCloseDialog does not refresh the city, marks the city changed, then hides the keyboard
     * and closes the dialog.
     */
    private void setCity(Geo.PlaceItem item) {
        mPlacedCity = item.title;
        et_city.setText( mPlacedCity );
        mChangedUser.setCityName(mPlacedCity, new SignUpData.CityLocation( item.latitude, item.longitude ) );

        city_title.setText( mPlacedCity );

        mIsCityChanged = true;

        // Hiding the keyboard takes the window token of the focused view, so some view must hold
        // focus at this point.
        setKeyboardVisibility(false);
        removeCustomDialog();
    }

    /**
     * When the dialog opens, shows the stored city if there is one and hides the suggestions
     * without animation.
     */
    private void updateCityInDialog() {
        Log.d("myTag/SettingsAct", "updateCityInDialog");

        if( mChangedUser.isCityNameExists() ) {
            et_city.setText(mChangedUser.getCityName());
        }

        hidePredictionLayoutForced();

    }



    /**
     * Makes the suggestion panel visible before starting its scale animation; the caller makes the
     * individual rows visible.
     */
    private void showPredictionLayout() {
        mPredictionLayout.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.show_scale_down);
        mPredictionLayout.startAnimation(animation);
    }

    /**
     * Hides the panel and all four rows at once; used when the dialog opens and at the end of the
     * animated hide.
     */
    private void hidePredictionLayoutForced() {

        mPredictionLayout.setVisibility(View.INVISIBLE);

        for( TextView tv:mPrediction ) {
            tv.setVisibility(View.INVISIBLE );
        }

    }


    /**
     * Showing toggles the soft keyboard with SHOW_FORCED; hiding needs a focused view for its
     * window token.
     */
    public void setKeyboardVisibility(boolean show) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if(show) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        } else {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Skips the animation when the panel is already hidden, so repeated calls from the watcher do
     * not restart it; the rows are hidden only when the animation ends.
     */
    private void hidePredictionLayout() {
        if(mPredictionLayout.getVisibility() != View.VISIBLE) {
            return;
        }
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.hide_scale_up);
        animation.setAnimationListener( new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                hidePredictionLayoutForced();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mPredictionLayout.startAnimation(animation);
    }


    /**
     * Draws both images of the copy into the photo view; with an avatar the change-photo button
     * shows, otherwise the centered placeholder.
     */
    private void updatePhoto() {
        mChangedUser.showBigAndSmallImage(photo);

        if( mChangedUser.isAvatarExists() ) {
            photo_center.setVisibility(View.GONE);
            change_photo_button.setVisibility(View.VISIBLE);
        } else {
            photo_center.setVisibility(View.VISIBLE);
            change_photo_button.setVisibility(View.GONE);
        }

    }


    /**
     * Animation making all photo panels invisible
     */
    private void panelsHide() {
        Log.d("myTag/SettingsAct", "panelsHide");
        // Each panel becomes GONE only when its slide-out animation ends, so it still reads as
        // VISIBLE while the animation runs.
        Animation cameraAnimation = AnimationUtils.loadAnimation(this, R.anim.hide_translate_left);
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

        Animation galleryAnimation = AnimationUtils.loadAnimation(this, R.anim.hide_translate_right);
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
     * Switches photo panels visibility
     */
    private void showHidePhotoPanels() {

        // camera_panel's visibility is the toggle state, and gallery_panel is shown and hidden
        // with it. When closing without an avatar, the placeholder fades back in.
        if (camera_panel.getVisibility() == View.VISIBLE) {

            panelsHide();
            if( !mChangedUser.isAvatarExists() ) {
                photo_center.setVisibility(View.VISIBLE);
                Animation cameraAnimation = AnimationUtils.loadAnimation(this, R.anim.show_alpha);
                photo_center.startAnimation(cameraAnimation);
            }

        } else {


            // Opening: both panels slide in from opposite sides; without an avatar the placeholder
            // fades out and is set GONE when its fade ends.
            camera_panel.setVisibility(View.VISIBLE);
            Animation cameraAnimation = AnimationUtils.loadAnimation(this, R.anim.show_translate_right);
            camera_panel.startAnimation(cameraAnimation);

            gallery_panel.setVisibility(View.VISIBLE);
            Animation galleryAnimation = AnimationUtils.loadAnimation(this, R.anim.show_translate_left);
            gallery_panel.startAnimation(galleryAnimation);

            if( !mChangedUser.isAvatarExists()) {
                photo_center.setVisibility(View.VISIBLE);
                Animation alphaAnimation = AnimationUtils.loadAnimation(this, R.anim.hide_alpha);
                alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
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
                photo_center.startAnimation(alphaAnimation);
            }
        }
    }


    /**
     * Hides the panels, remembers the gallery as the source to retry after a cancelled crop, and
     * opens a chooser for any image type.
     */
    private void onAddPictureGallery() {
        panelsHide();
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        mLastAction = GALLERY_REQUEST_ID;
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), GALLERY_REQUEST_ID);
    }

    /**
     * When no app can take pictures, nothing happens beyond hiding the panels; otherwise the photo
     * goes to StoreUtils' temporary JPEG path, which the CAPTURE_REQUEST_ID branch decodes later.
     */
    private void onAddPictureCamera() {
        panelsHide();
        Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        if( cameraIntent.resolveActivity(getPackageManager()) != null ) {
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(StoreUtils.getTempJpgFilename())));
            mLastAction = CAPTURE_REQUEST_ID;
            startActivityForResult(cameraIntent, CAPTURE_REQUEST_ID);
        }
    }


    /**
     * Shows the wait indicator, writes the bitmap to for_crop.jpg in the temporary directory off
     * the main thread, then opens PhotoCutterActivity on that file for the rectangular crop
     * (false). The file stays in mBitmapFile for the circular crop that follows.
     */
    private void CutAvatar(Bitmap bitmap) {
        showProgressDialog();

        new AsyncParralelTask<Bitmap, Void, File>() {
            @Override
            @SuppressWarnings({"ResultOfMethodCallIgnored", "WeakerAccess"})
            protected File doInBackground(Bitmap... params) {
                mBitmapFile = new File(StoreUtils.getTmpDir(), "for_crop.jpg");
                ImageUtils.BitmapToJpgFile(params[0], mBitmapFile);
                return mBitmapFile;
            }

            @Override
            protected void onPostExecute(File file) {
                PhotoCutterActivity.show(SettingsActivity.this,
                        file,
                        false);
            }
        }.execute(bitmap);
    }




    /**
     * Shown on back when there are unsaved changes: discard closes without sending; apply calls
     * save() and closes without the old-password check Done performs, so a wrong old password just
     * leaves the password out of the update.
     */
    private void showApplyChangesDialog() {
        getDialogView().removeAllViews();
        getDialogView().setVisibility(View.VISIBLE);

        View view = getLayoutInflater().inflate(R.layout.dialog_apply_changes, null);
        getDialogView().addView(view);

        view.setOnClickListener( mOnCloseDialog );
        getDialogView().setOnClickListener(mOnCloseDialog);

        view.findViewById(R.id.discard_changes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        view.findViewById(R.id.apply_changes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();

                finish();
            }
        });

    }



    /**
     * Shows dialog with password error message
     */
    private void showPasswordErrorDialog() {
        // Uses mOnCloseDialog, so dismissing the message also refreshes the zodiac and age labels.
        showMessageDialog( getString( R.string.pwd_error ), mOnCloseDialog );
    }


    /**
     * Rebuilds the interest rows from the copy's answers between begin() and end() of the cascade
     * layout; with no answers the title is hidden. Each row opens the delete confirmation for its
     * own answer.
     */
    @SuppressWarnings("ConstantConditions")
    private void updateInterests() {
        ArrayList<Answer> answers = mChangedUser.getAnswers();

        mInterestsLayout.begin();

        if(answers != null && answers.size() > 0 ) {
            mInterestsTitle.setVisibility(View.VISIBLE);

            for (final Answer answer:answers) {
                View view = getLayoutInflater().inflate(R.layout.row_interest, null);

                final ImageView avatar = (ImageView) view.findViewById(R.id.icon);
                answer.setImage( avatar );

                ((TextView) view.findViewById(R.id.text)).setText(answer.getText() );

                mInterestsLayout.addView(view);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showDeleteInterestDialog(answer);
                    }
                });
            }

        } else {
            mInterestsTitle.setVisibility(View.GONE);
        }
        mInterestsLayout.end();
    }


    /**
     * OK deletes the interest and closes the dialog; cancel, the card and the backdrop close it
     * without deleting.
     */
    private void showDeleteInterestDialog(final Answer answer) {
        getDialogView().removeAllViews();
        getDialogView().setVisibility(View.VISIBLE);

        View view = getLayoutInflater().inflate(R.layout.dialog_delete_interest, null);

        getDialogView().addView(view);

        view.setOnClickListener(mOnCloseDialog);
        getDialogView().setOnClickListener(mOnCloseDialog);


        view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteInterest(answer);

                removeCustomDialog();
            }
        });

        view.findViewById(R.id.cancel).setOnClickListener(mOnCloseDialog);
    }

    /**
     * Removes the answer from the copy and redraws at once, before the server answers; a failed
     * request is ignored, so the row stays gone on screen. On success the answers are fetched
     * again, the question store is reset and rebuilt, and QuestionActivity opens from its
     * callback.
     */
    private void deleteInterest(final Answer answer) {
        mChangedUser.removeAnswer(answer);

        updateInterests();

        ServerAPI.getInstance().user_delete_interest(
                User.getInstance().getUserId(), answer, new OnResponseListener() {

            @Override
            public void OnResponse(Object response) {
                updateInterestsFromServer();

                QuestionStore.reset();
                QuestionStore.getInstance(new Runnable() {
                    @Override
                    public void run() {
                        QuestionActivity.show(SettingsActivity.this);
                    }
                });



            }

            @Override
            public void OnErrorResponse(int statusCode, JSONObject response) {

            }

        });

    }




    /**
     * Order matters: an open custom dialog closes first; only with no dialog open do unsaved
     * changes bring up the apply-changes dialog.
     */
    @Override
    public void onBackPressed() {
        if (getDialogView() != null && getDialogView().getVisibility() == View.VISIBLE) {
            removeCustomDialog();
        } else {
            if( isSomeChanged() ) {

                showApplyChangesDialog();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Shows the wait indicator
     */
    private void showProgressDialog() {
        findViewById(R.id.wait_dialog).setVisibility(View.VISIBLE);
    }

    /**
     * Hides the wait indicator
     */
    private void hideProgressDialog() {
        findViewById(R.id.wait_dialog).setVisibility(View.GONE);
    }


    /**
     * Handles three flows: cropper results, gallery picks and camera shots. Picker results are
     * decoded and cropped to the avatar size in the background, then passed to CutAvatar for the
     * cropper. Other request codes go to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        Log.e(LOG_TAG, "SettingsActivity onActivityResult requestCode=" + requestCode + " resultCode="+resultCode);

        if( requestCode == PhotoCutterActivity.REQUEST_ID ) {
            if (resultCode == RESULT_OK) {
                String filename = data.getStringExtra(PhotoCutterActivity.FILE_ID);
                Log.e(LOG_TAG, "SettingsActivity onActivityResult filename=" + filename );

                Bitmap bitmap = ImageUtils.decodeSampledBitmapFromFile( filename );

                Log.e(LOG_TAG, "SettingsActivity onActivityResult bmp=" + bitmap);

                // The cropper reports which crop it made. The first, rectangular result becomes
                // the big image and marks the photo changed, then the same source file goes back
                // for the circular crop, whose result becomes the small avatar.
                if (data.getBooleanExtra(PhotoCutterActivity.IS_CIRCLE_ID, false)) {
                    photo.setSmallImage( mChangedUser.setSmallAvatar(bitmap) );

                    hideProgressDialog();
                } else {
                    photo.setBigImage( mChangedUser.setBigImage(bitmap) );

                    hideProgressDialog();
                    photo_center.setVisibility(View.GONE);
                    change_photo_button.setVisibility(View.VISIBLE);

                    mIsPhotoChanged = true;

                    PhotoCutterActivity.show(SettingsActivity.this, mBitmapFile, true);
                }


            } else if (resultCode == RESULT_CANCELED && mLastAction != -1) {
                // A cancelled crop reopens the picker the image came from so the user can choose
                // again; with mLastAction still -1 nothing happens.
                hideProgressDialog();
                if(mLastAction==GALLERY_REQUEST_ID) {
                    onAddPictureGallery();
                } else if(mLastAction==CAPTURE_REQUEST_ID) {
                    onAddPictureCamera();
                }
            }
        } else if (requestCode == GALLERY_REQUEST_ID && resultCode == RESULT_OK) {
            showProgressDialog();
            new AsyncParralelTask<Uri, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Uri... params) {

                    String imagePath;
                    // A file: URI already holds a path; other URIs are resolved through FileUtils,
                    // and when that gives no path the bitmap is read through the content resolver
                    // at full size, with a read failure giving null.
                    if ("file".equals(params[0].getScheme())) {
                        imagePath = params[0].getPath();
                        Log.d("SettingsActivity", "imagePath[file]=" + imagePath);
                    } else {
                        imagePath = FileUtils.getRealPathFromURI(params[0]);
                        Log.d("SettingsActivity", "imagePath[cursor]=" + imagePath);
                    }

                    Bitmap bmp = null;
                    if (imagePath == null) {
                        try {
                            bmp = MediaStore.Images.Media.getBitmap(getContentResolver(), params[0]);

                        } catch (FileNotFoundException e1) {
                            e1.printStackTrace();
                            bmp = null;
                        } catch (IOException e) {
                            e.printStackTrace();
                            bmp = null;
                        }
                    } else {
                        bmp = ImageUtils.decodeSampledBitmapFromFile(
                                imagePath,
                                DinamicDimensions.getInstance().AVATAR_STANDART_WIDTH,
                                DinamicDimensions.getInstance().AVATAR_STANDART_HEIGHT);
                    }

                    Log.e("AvatarChanger", "mImageUri=" + params + " imagePath=" + imagePath);
                    if (bmp != null) {
                        // Scales and crops to the standard avatar size; the source is recycled
                        // only when a new bitmap came back, since recycling the returned one would
                        // leave nothing to show.
                        Bitmap centerBitmap = ImageUtils.scaleBitmapCrop(bmp,
                                DinamicDimensions.getInstance().AVATAR_STANDART_WIDTH,
                                DinamicDimensions.getInstance().AVATAR_STANDART_HEIGHT);

                        if (centerBitmap != bmp) {
                            bmp.recycle();
                        }

                        return centerBitmap;
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    hideProgressDialog();
                    // A null bitmap only hides the indicator, and the cropper is not opened.
                    if (bitmap != null) {
                        CutAvatar(bitmap);
                    }
                }
            }.FileworkExecute(data.getData());
        } else if (requestCode == CAPTURE_REQUEST_ID && resultCode == RESULT_OK) {
            showProgressDialog();

            // Reads the camera's output from the temporary JPEG path passed as EXTRA_OUTPUT and
            // applies the same decode and crop as the gallery branch.
            new AsyncParralelTask<String, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(String... params) {
                    Bitmap bmp = ImageUtils.decodeSampledBitmapFromFile(
                            params[0],
                            DinamicDimensions.getInstance().AVATAR_STANDART_WIDTH,
                            DinamicDimensions.getInstance().AVATAR_STANDART_HEIGHT);

                    if (bmp != null) {
                        Bitmap centerBitmap = ImageUtils.scaleBitmapCrop( bmp,
                                DinamicDimensions.getInstance().AVATAR_STANDART_WIDTH,
                                DinamicDimensions.getInstance().AVATAR_STANDART_HEIGHT);

                        if (centerBitmap != bmp) {
                            bmp.recycle();
                        }

                        return centerBitmap;
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    hideProgressDialog();
                    if (bitmap != null) {
                        CutAvatar(bitmap);
                    }
                }
            }.FileworkExecute(StoreUtils.getTempJpgFilename());
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Shared dismiss action for the custom dialogs here; refreshing zodiac and age afterwards is
     * how wheel choices reach the screen labels.
     */
    private View.OnClickListener mOnCloseDialog = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            removeCustomDialog();

            updateZodiac();
            updateAge();
        }
    };

}

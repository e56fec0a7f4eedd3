/*
 * Decides on launch whether to resume a saved session or show the entry screen, and wires up the
 * Facebook, e-mail and sign-up entry points. onCreate builds the terms-of-use link, then asks the
 * server for the demo status: a returned Date switches to the demo layout, while null hands over
 * to tryLogin, which retries stored e-mail/password or Facebook credentials before falling back to
 * the regular buttons. Both entry screens call facebookInit, whose login callback fills the shared
 * SignUpData from the Graph profile and asks the server whether the Facebook id is known. The
 * result then routes to PreCardsActivity or SignUpActivity.
 */
package com.jaltanex.smoocci.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.jaltanex.smoocci.Prefs;
import com.jaltanex.smoocci.R;
import com.jaltanex.smoocci.TheApp;
import com.jaltanex.smoocci.model.User;
import com.jaltanex.smoocci.network.OnResponseListener;
import com.jaltanex.smoocci.network.ServerAPI;
import com.jaltanex.smoocci.ui.cards.PreCardsActivity;
import com.jaltanex.smoocci.ui.signup.SignUpActivity;
import com.jaltanex.smoocci.ui.signup.SignUpData;
import com.jaltanex.smoocci.utils.DinamicDimensions;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends BasicActivity {

    /**
     * Intent extra key holding an int chat id; tryLogin copies it into User, or -1 when the extra
     * is absent.
     */
    public static final String GO_TO_CHAT_WITH_ID = "GO_TO_CHAT_WITH_ID";

    private View logo;
    private TextView terms_text;
    private TextView terms_link;
    private TextView facebook_button;
    private TextView signup_button;
    private TextView signin_button;
    /**
     * Created in facebookInit and fed by onActivityResult; it stays null until facebookInit has
     * run.
     */
    private CallbackManager callbackManager;


    public static void show(Context context){
        context.startActivity(new Intent(context, StartActivity.class));
    }

    /**
     * Used to restart the entry flow after a failed auto-login: CLEAR_TOP removes activities above
     * an existing StartActivity, and SINGLE_TOP reuses that instance instead of stacking a new one
     * on top.
     */
    public static void showAndClearTop(Context context){

        Intent intent = new Intent(context,StartActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);

        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        terms_text = (TextView) findViewById(R.id.terms_text);
        terms_link = (TextView) findViewById(R.id.terms_link);
        String terms_text_string = getString(R.string.terms_of_use_text1);
        // A non-empty first text means the lead-in and link are combined into one HTML string in
        // terms_link. With an empty text, the separate terms_text view is hidden and the
        // alternative text0 is used instead. LinkMovementMethod is needed in both cases for the
        // anchor to respond to taps.
        if(terms_text_string.length()>0){
            terms_link.setClickable(true);
            terms_link.setMovementMethod(LinkMovementMethod.getInstance());
            terms_text_string += " <a href='http://termsapp.example/termsofuse.html'>"+getString(R.string.terms_of_use_link)+"</a>";
            terms_link.setText(Html.fromHtml(terms_text_string));
        } else {
            terms_text.setVisibility(View.GONE);
            terms_link.setClickable(true);
            terms_link.setMovementMethod(LinkMovementMethod.getInstance());
            terms_text_string = getString(R.string.terms_of_use_text0);
            terms_text_string += " <a href='http://termsapp.example/termsofuse.html'>"+getString(R.string.terms_of_use_link)+"</a>";
            terms_link.setText(Html.fromHtml(terms_text_string));
        }


        // The listener's data decides the flow: null means no demo, so stored credentials are
        // tried. Any other value is cast to the demo end Date and passed on to facebookInit and
        // the sign-up screens.
        ServerAPI.getInstance().demo_status(new OnResponseListener() {
            @Override
            public void OnResponse(final Object data) {
                if(data==null){
                    tryLogin();
                } else {
                    // Replacing the layout means the buttons below must be looked up after this
                    // call, since they belong to the demo layout.
                    setContentView(R.layout.activity_start_demo);
                    startingAnim();

                    facebookInit(true,(Date) data);

                    facebook_button = (TextView) findViewById(R.id.facebook_button);
                    facebook_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Logging out first drops any cached Facebook session, so the login
                            // prompt runs again and onSuccess receives a fresh token.
                            LoginManager.getInstance().logOut();
                            LoginManager.getInstance().logInWithReadPermissions(StartActivity.this, Arrays.asList("public_profile", "user_location","email", "user_birthday"));
                        }
                    });

                    signin_button = (TextView) findViewById(R.id.signin_button);
                    signin_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Recreates the shared SignUpData before the demo or sign-up screen
                            // opens, so values from an earlier Facebook attempt are not carried
                            // over.
                            SignUpData.createInstance();

                            if(TheApp.isDemoMode()){
                                DemoInfoActivity.show(StartActivity.this,(Date) data);
                            } else {
                                SignUpActivity.show(StartActivity.this,true,(Date) data);
                            }
                            // Finishing here means back navigation from the next screen does not
                            // return to this one.
                            StartActivity.this.finish();
                        }
                    });
                }
            }

            @Override
            public void OnErrorResponse(int errorResponse, JSONObject jo) {
                // Without a demo status the screen cannot choose a layout, so it closes after the
                // toast.
                Toast.makeText(StartActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                StartActivity.this.finish();
            }
        });


//Отладка - выведем хэш для добавления в Facebook
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    "com.jaltanex.smoocci",
                    PackageManager.GET_SIGNATURES);

            // Logs one Base64-encoded SHA digest for each signing certificate of the package. A
            // failed lookup or a missing algorithm is only logged and does not affect startup.
            for (Signature signature: info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("StartActivity","PackageManager.NameNotFoundException e");
        } catch (NoSuchAlgorithmException e) {
            Log.d("StartActivity","NoSuchAlgorithmException e");
        }
    }

    /**
     * Tries three paths in order: stored e-mail and password that pass validation, then a stored
     * Facebook id, and otherwise the regular start screen with its buttons. On either auto-login
     * path, a failure logs the user out, finishes this instance and relaunches StartActivity
     * through showAndClearTop.
     */
    private void tryLogin() {
        Log.d("myTag/StartAct","tryLogin");
        Prefs prefs = new Prefs();
        final String email = prefs.getLogin();
        final String password = prefs.getPwd();
        final String fb_id = prefs.getFacebookId();

        Log.d("StartAct","fb_id: "+fb_id+"; email: "+email);

        final Intent intent = getIntent();
        // The chat id is recorded before any login attempt. -1 marks that no chat should be
        // opened, both when the extra is absent and as the getIntExtra default.
        if(intent.hasExtra(GO_TO_CHAT_WITH_ID)){
            User.setGoToChatWithId(intent.getIntExtra(GO_TO_CHAT_WITH_ID,-1));
        } else {
            User.setGoToChatWithId(-1);
        }

        // The null check on password comes before isPasswordValid, so validation never receives
        // null.
        if(prefs.isLogined() && User.isEmailValid(email) && password!=null && User.isPasswordValid(password)){
            ServerAPI.getInstance().login(email, password, new OnResponseListener() {
                @Override
                public void OnResponse(Object data) {
                    // A successful login goes straight to the cards; any response data is ignored.
                    PreCardsActivity.show(StartActivity.this);
                    StartActivity.this.finish();
                }

                @Override
                public void OnErrorResponse(int errorResponse, JSONObject jo) {
                    User.getInstance().logout();
                    // The current instance finishes before the relaunch, so only the new
                    // StartActivity remains.
                    StartActivity.this.finish();
                    StartActivity.showAndClearTop(StartActivity.this);
                }
            });
        } else if(prefs.isLogined() && fb_id!=null){
            Log.d("myTag/StartAct","prefs.isLogined() && fb_id!=null");
            ServerAPI.getInstance().check_facebook_id(fb_id, email, new OnResponseListener() {
                @Override
                public void OnResponse(Object data) {
                    // Only a Boolean true counts as a known Facebook account. Null, a non-Boolean
                    // value or false all lead to logout and relaunch.
                    if(data!=null && data instanceof Boolean && ((Boolean)data)){
                        Log.d("myTag/StartAct","OnResponse");
                        PreCardsActivity.show(StartActivity.this);
                        StartActivity.this.finish();
                    } else {
                        User.getInstance().logout();
                        StartActivity.this.finish();
                        StartActivity.showAndClearTop(StartActivity.this);
                    }
                }

                @Override
                public void OnErrorResponse(int errorResponse, JSONObject jo) {
                    Log.d("myTag/StartAct","OnErrorResponse");
                    User.getInstance().logout();
                    StartActivity.this.finish();
                    StartActivity.showAndClearTop(StartActivity.this);
                }
            });
        } else {
            // No usable session: run the intro animation, start from a fresh SignUpData and set up
            // Facebook login outside demo mode.
            startingAnim();

            SignUpData.createInstance();

            facebookInit(false, null);

            facebook_button = (TextView) findViewById(R.id.facebook_button);
            facebook_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoginManager.getInstance().logOut();
                    LoginManager.getInstance().logInWithReadPermissions(StartActivity.this, Arrays.asList("public_profile", "user_location","email", "user_birthday"));
                }
            });

            signin_button = (TextView) findViewById(R.id.signin_button);
            signin_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sign-in opens LoginActivity without finishing this screen, so back returns
                    // here.
                    LoginActivity.show(StartActivity.this);
                }
            });

            signup_button = (TextView) findViewById(R.id.signup_button);
            signup_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    SignUpData.createInstance();
                    SignUpActivity.show(StartActivity.this, false, null);
                }
            });

            logo = findViewById(R.id.logo);
            View logo_fake = findViewById(R.id.logo_fake);

            // The logo is 70% of the display's smaller side, with its height kept at a 417:874
            // ratio. For example, 1080 gives a width of 756 and a height of 756*417/874 = 360
            // after integer division. Multiplying before dividing keeps the truncation to a single
            // step. logo_fake gets the same params, so both take up identical space.
            int logo_width = (int) (DinamicDimensions.getInstance().getDisplayMinWidth() *0.7f);
            int logo_height = logo_width * 417 / 874;
            LinearLayout.LayoutParams logo_layout_params = new LinearLayout.LayoutParams(logo_width,logo_height);
            logo.setLayoutParams(logo_layout_params);
            logo_fake.setLayoutParams(logo_layout_params);
        }
    }

    /**
     * Slides the logo panel from its current Y to the border_margin dimension over DURATION1,
     * makes the buttons panel visible, then fades that panel from transparent to opaque over
     * DURATION2. The outer runnable is handed DURATION0 and the inner one DURATION1, which matches
     * the slide's length, so the fade is timed to follow the slide.
     */
    private void startingAnim() {
        TheApp.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final View buttons_panel = findViewById(R.id.buttons_panel);
                final View logo_panel = findViewById(R.id.logo_panel);
                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(logo_panel, View.Y, logo_panel.getY(), StartActivity.this.getResources().getDimension(R.dimen.border_margin));
                objectAnimator.setDuration(DURATION1);

                objectAnimator.start();
                buttons_panel.setVisibility(View.VISIBLE);

                TheApp.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(buttons_panel, View.ALPHA, 0f, 1f);
                        objectAnimator.setDuration(DURATION2);
                        objectAnimator.start();
                    }
                }, DURATION1);

            }
        }, DURATION0);
    }

    /**
     * isDemoMode and demoEndDate are only passed on to SignUpActivity, and only when the server
     * does not recognise the Facebook id. Each call creates a new CallbackManager and registers
     * the login callback on the LoginManager singleton.
     */
    private void facebookInit(final boolean isDemoMode, final Date demoEndDate) {
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(TheApp.getInstance());

        callbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(callbackManager,new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {

                        // The token is stored before the profile request, so SignUpData holds it
                        // even if the profile yields nothing.
                        SignUpData.getInstance().setFacebookToken(loginResult.getAccessToken());
                        Log.d("StartActivity","loginResult mFacebookToken received");

                        GraphRequest request = GraphRequest.newMeRequest(
                                loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(final JSONObject object, GraphResponse response) {
                                        Log.d("StartActivity","GraphRequest object==["+((object==null)?"NULL":object.toString())+"]");


                                        // With a null profile, nothing is stored and no navigation
                                        // happens, so the user stays on this screen.
                                        if(object!=null){
                                            final SignUpData data = SignUpData.getInstance();

                                            // Each field is guarded separately with has() and its
                                            // own try, so a missing or malformed value skips only
                                            // that field and the rest are still read.
                                            if(object.has("id")){
                                                try {
                                                    data.setFacebookId(object.getString("id"));
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            if(object.has("name")){
                                                try {
                                                    data.setName(object.getString("name"));
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            if(object.has("email")){
                                                try {
                                                    data.setEmail(object.getString("email"));
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            if(object.has("location")){
                                                try {
                                                    if(object.getJSONObject("location").has("name")){

                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            if(object.has("birthday")){
                                                try {
                                                    data.setBirthday(object.getString("birthday"));
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            if(object.has("gender")){
                                                try {
                                                    // Any gender string other than exactly "male" maps
                                                    // to 2: "male" gives 1, while "female" or any other
                                                    // text gives 2.
                                                    data.setGenderId("male".equals(object.getString("gender")) ? 1:2);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            // The server check runs only when an id was stored.
                                            // The Boolean handling matches tryLogin: true opens
                                            // PreCardsActivity, and anything else opens
                                            // SignUpActivity with the demo values. This activity
                                            // is not finished on either path.
                                            if(data.isFacebookIdExists()){

                                                Log.d("myTag/StartAct","data.isFacebookIdExists()");
                                                ServerAPI.getInstance().check_facebook_id(data.getFacebookId(), data.getEmail(), new OnResponseListener() {
                                                    @Override
                                                    public void OnResponse(Object data) {
                                                        if(data!=null && data instanceof Boolean && ((Boolean)data)){
                                                            PreCardsActivity.show(StartActivity.this);
                                                        } else {
                                                            SignUpActivity.show(StartActivity.this, isDemoMode, demoEndDate);
                                                        }
                                                    }

                                                    @Override
                                                    public void OnErrorResponse(int errorResponse, JSONObject jo) {
                                                        Toast.makeText(StartActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                            }
                                        }
                                    }
                                });

                        Bundle parameters = new Bundle();
                        // This field list decides which keys onCompleted can find. Some requested
                        // fields, such as picture, link and age_range, are not read there.
                        parameters.putString("fields", "id,name,link,email,location,age_range,birthday,gender,picture");
                        request.setParameters(parameters);
                        request.executeAsync();



                    }

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onError(FacebookException error) {
                        Log.d("StartActivity","GraphRequest onError error==["+((error==null)?"NULL":error.toString())+"]");
                    }
                });
    }

    /**
     * Relays the result of the Facebook login screen to the callback manager created in
     * facebookInit, which routes it to the callback registered there. facebookInit therefore has
     * to run before a login result arrives.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

}

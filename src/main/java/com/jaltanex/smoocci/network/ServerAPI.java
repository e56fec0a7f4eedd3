/*
 * Sends the app's REST requests to the server and turns the replies into model state or listener
 * callbacks. ServerAPI is a lazily created singleton, and getInstance also builds the shared
 * header set that many calls reuse; other calls build a bare JSON content-type header of their
 * own. Most calls follow one shape. They build an HTTPQuery, then onResponseBackgroundThread
 * parses the body into a model singleton such as User, ContactStore, CardsStorage or QuestionStore
 * and returns a success flag. onResponseMainThread then branches on that flag to OnResponse or
 * OnErrorResponse, usually adding a toast through checkResponse. Signup and profile updates
 * instead upload form fields and images through QueryMultipart.
 */
package com.jaltanex.smoocci.network;

import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.jaltanex.smoocci.Prefs;
import com.jaltanex.smoocci.R;
import com.jaltanex.smoocci.TheApp;
import com.jaltanex.smoocci.firebase.FirebaseStorage;
import com.jaltanex.smoocci.model.Answer;
import com.jaltanex.smoocci.model.CardsStorage;
import com.jaltanex.smoocci.model.ContactStore;
import com.jaltanex.smoocci.model.GroupId;
import com.jaltanex.smoocci.model.Message;
import com.jaltanex.smoocci.model.QuestionStore;
import com.jaltanex.smoocci.model.User;
import com.jaltanex.smoocci.ui.BasicActivity;
import com.jaltanex.smoocci.ui.signup.SignUpData;
import com.jaltanex.smoocci.utils.ImageUtils;
import com.jaltanex.smoocci.utils.StoreUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All request methods are instance methods, so callers reach them through getInstance, which sets
 * the static headers field before returning the instance that any of them could read it from.
 */
public class ServerAPI {

    private static final String LOG_TAG = "ServerAPI";
    /**
     * Created on the first getInstance call; nothing in this class resets it, so the same object
     * and the same headers serve every later call.
     */
    private static ServerAPI instance = null;
    /**
     * Lets canRequest answer true even when no user is loaded; nothing in this class assigns it
     * after its initializer, so as shown canRequest depends only on the User singleton.
     */
    private static boolean isAlwaysRequest = false;
    /**
     * Shared Content-type and ApplicationLanguage headers, built once in getInstance together with
     * the instance. Calls that pass this object all send the same header set, while login and
     * several other calls build a fresh header with only the content type and therefore send no
     * language header.
     */
    private static HTTPQuery.Headers headers;

    /**
     * One purchasable entry of a shop group. The constructor needs title, desc and sku as JSON
     * strings and throws JSONException if any is missing; ShopGroup catches that per item, so one
     * bad entry does not drop its whole group.
     */
    public static class ShopItem
    {
        public String title;
        public String desc;
        public String sku;

        public ShopItem(JSONObject raw) throws JSONException {
            title = raw.getString("title");
            desc = raw.getString("desc");
            sku = raw.getString("sku");
        }
    }

    /**
     * One shop category with its items. The category name and the items array are required: if
     * either is missing the constructor throws, and shop_get then skips the whole group.
     */
    public static class ShopGroup
    {
        public String name;
        public ArrayList<ShopItem> items = new ArrayList<>();

        public ShopGroup(JSONObject raw) throws JSONException {

            name = raw.getString("category");

            // Each item is parsed on its own. A malformed item is logged through printStackTrace
            // and skipped while the rest still load, so items can end up empty but is never null.
            JSONArray arr = raw.getJSONArray("items");
            for (int i = 0; i < arr.length(); i++) {
                try {
                    // An item whose sku equals this one hard-coded value is logged and left out of
                    // the list, so the shop never offers it; every other sku is kept.
                    if (arr.getJSONObject(i).getString("sku").equals("com.smocci.buy20chat"))
                    {
                        Log.d("myTag", "NO NEED THIS SHIT!");
                    }
                    else {
                        items.add(new ShopItem(arr.getJSONObject(i)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Server root, read once at class load from the smoocci.server system property, with the
     * built-in default used when the property is unset. Image URLs hang directly off this root,
     * while API calls add the /api/v1/ prefix through getBaseURL.
     */
    private static final String BASE_URL = System.getProperty("smoocci.server", "http://dating-api.example");
    private static String getBaseURL() {
        return BASE_URL + "/api/v1/";
    }

    /**
     * Appends an endpoint path to the API root with no separator check, so paths must not start
     * with a slash: getBaseURL("user/login") gives BASE_URL + "/api/v1/user/login".
     */
    private static String getBaseURL(String url_path) {
        return getBaseURL() + url_path;
    }

    /**
     * Makes a server-relative image path absolute by adding a leading slash when it lacks one:
     * "a/1.jpg" becomes BASE_URL + "/a/1.jpg", and "/a/1.jpg" is used as is. A null part skips the
     * check and is appended by string concatenation as the text null.
     */
    public static String getAvatarFullUrl(String urlPart){
        if(urlPart != null && !urlPart.startsWith("/")){
            urlPart = "/" + urlPart;
        }
        return BASE_URL + urlPart;
    }

    /**
     * Uses the same slash handling as getAvatarFullUrl, so for the same input all three image
     * helpers return the same URL.
     */
    public static String getBigImageFullUrl(String urlPart){
        if(urlPart != null && !urlPart.startsWith("/")){
            urlPart = "/" + urlPart;
        }
        return BASE_URL + urlPart;
    }

    /**
     * Also identical to getAvatarFullUrl, so which of the three helpers a caller picks has no
     * effect on the resulting URL.
     */
    public static String getImageFullUrl(String urlPart){
        if(urlPart != null && !urlPart.startsWith("/")){
            urlPart = "/" + urlPart;
        }
        return BASE_URL + urlPart;
    }

    /**
     * Creates the singleton on first use and builds the shared headers in the same step. The
     * language header is chosen once from the device's default locale: a language code containing
     * "ru" gives ru_Ru, and anything else gives en_En. Because this block runs only while instance
     * is null, a later locale change is not picked up.
     */
    public static ServerAPI getInstance() {
        if ( instance == null ) {
            instance = new ServerAPI();

            String appLang = "en_En";
            String lang = Locale.getDefault().getLanguage();
            if (lang.contains("ru"))
                appLang = "ru_Ru";

            headers = new HTTPQuery.Headers(null)
                    .add("Content-type", "application/json")
                    .add("ApplicationLanguage", appLang);
        }
        return instance;
    }

    /**
     * True when a user object is loaded or when isAlwaysRequest is set. It only checks
     * User.getInstance() for null and says nothing about network state. None of the request
     * methods here call it themselves, so a caller that needs this check has to make it.
     */
    public boolean canRequest() {
        Log.e(LOG_TAG, "canRequest isAlwaysRequest=" +  isAlwaysRequest + " getCurrentUser=" + (User.getInstance() != null) );
        return isAlwaysRequest || User.getInstance() != null;
    }


    /**
     * Shows one toast for a failed response. If the JSON body has a "message" field, its text is
     * shown; otherwise the generic server_error_msg string is shown. The SC_ServerError branch and
     * the final fallback show the same string, so any failure without a readable message ends in
     * the generic toast. Every toast needs a saved activity, and with none nothing is shown; a
     * null response returns at once.
     */
    private void checkResponse(HTTPQuery.Response r) {
        if (r == null)
            return;
        Log.e(LOG_TAG, "checkResponse message="+r.getRawData());
        if (r.getJSONResponse() != null && r.getJSONResponse().has("message"))
        {
            BasicActivity context = TheApp.getSavedContext();
            if (context != null)
            {
                // If message cannot be read as a string, the exception is logged and control falls
                // through to the generic toast below.
                try {
                    Toast.makeText(context, r.getJSONResponse().getString("message"), Toast.LENGTH_LONG).show();

                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if (r.getStatusCode().getCode() == HTTPQuery.StatusCode.SC_ServerError)
        {
            BasicActivity context = TheApp.getSavedContext();
            if (context != null)
            {
                Toast.makeText(context, TheApp.getStaticApplicationContext().getString(R.string.server_error_msg), Toast.LENGTH_LONG).show();
                return;
            }
        }

        BasicActivity context = TheApp.getSavedContext();
        if (context != null)
            Toast.makeText(context, TheApp.getStaticApplicationContext().getString(R.string.server_error_msg), Toast.LENGTH_LONG).show();
    }

    /**
     * Registers a new account by multipart upload. The big image and the small avatar are first
     * written to two different temp JPEG files (the default name and index 1), so the second save
     * does not overwrite the first. On an OK reply the credentials go to Prefs and the body is
     * parsed into the User singleton. That parse result becomes onQuery's return value. An image
     * that failed to save is simply left out of the form.
     */
    public void signup(final SignUpData signUpData, final OnResponseListener onFinish) {
        Log.e(LOG_TAG,   "ServerAPI --------------------------- signup -------------------------------------");

        new QueryMultipart(onFinish) {

            @Override
            protected boolean onQuery() {
                File bigImgFile = new File(StoreUtils.getTempJpgFilename());
                boolean isSaved = ImageUtils.BitmapToJpgFile(signUpData.getBigImage(), bigImgFile);
                File smallImgFile = new File(StoreUtils.getTempJpgFilename(1));
                boolean isSmallSaved = ImageUtils.BitmapToJpgFile(signUpData.getSmallAvatar(), smallImgFile);

                Log.e("FragmentPhoto", "signup ImageUtils.BitmapToFile isSaved=" + isSaved);
                Log.e("FragmentPhoto","signup ImageUtils.BitmapToFile isSmallSaved=" + isSmallSaved);


                try {
                    multipart = new MultipartUtility(getBaseURL("user/signup"), "UTF-8");

                    multipart.addFormField("name", signUpData.getName());
                    // A Facebook signup sends fb_id, plus the email when one is known, but no
                    // password. Otherwise email and password are both sent. Which branch runs
                    // depends only on isFacebookIdExists.
                    if(signUpData.isFacebookIdExists()){
                        multipart.addFormField("fb_id", signUpData.getFacebookId());
                        if(signUpData.isEmailExists()){
                            multipart.addFormField("email", signUpData.getEmail());
                        }

                    } else {
                        multipart.addFormField("email", signUpData.getEmail());
                        multipart.addFormField("password", signUpData.getPassword());
                    }
                    multipart.addFormField("age", signUpData.getAge());
                    multipart.addFormField("gender", signUpData.getGenderId());
                    multipart.addFormField("sex_orientation", signUpData.getSexOrientationId());
                    multipart.addFormField("zodiac", signUpData.getZodiacId());
                    // Coordinates are optional: with no location, the lat and lng fields are left
                    // out of the form rather than sent as zero.
                    if (signUpData.getGeoLocation() != null)
                    {
                        Log.d("myTag/ServerAPI", "signUpData.getGeoLocation()!=null");
                        multipart.addFormField("lat", signUpData.getGeoLocation().getLatitude());
                        multipart.addFormField("lng", signUpData.getGeoLocation().getLongitude());

                        Log.d("myTag/ServerAPI", "signUpData.getGeoLocation().getLatitude(): " + signUpData.getGeoLocation().getLatitude());
                        Log.d("myTag/ServerAPI", "signUpData.getGeoLocation().getLongitude(): " + signUpData.getGeoLocation().getLongitude());
                    }

                    // A new random UUID is generated on every signup call, so the server sees a
                    // different device_id each time, even from the same device.
                    String uuid = UUID.randomUUID().toString();
                    multipart.addFormField("device_id", uuid);

                    if (isSaved) {
                        multipart.addFilePart("image0", bigImgFile);
                    }
                    if (isSmallSaved) {
                        multipart.addFilePart("image1", smallImgFile);
                    }

                    // finish() sends the request, and false means the exchange did not complete,
                    // so no JSON body is read. isOK then separates a completed but rejected
                    // request from a successful one.
                    boolean finished = multipart.finish();
                    if(finished) {
                        int status = multipart.getHTTPStatus();
                        JSONObject jso = multipart.getJSONResponse();
                        if(multipart.isOK()) {
                            Log.e(LOG_TAG, "ServerAPI --------------------------- signup ----- OK status=" + status);
                            Log.e(LOG_TAG, "ServerAPI signup SERVER REPLIED: " + jso.toString());
                            // Save login and pwd

                            new Prefs().setLoginPwd(signUpData.getFacebookId(), signUpData.getEmail(), signUpData.getPassword());

                            // The credentials were handed to Prefs before this parse, so they stay
                            // stored even if newFromJson rejects the reply. The user is written to
                            // disk only after a successful parse, and that same flag is what
                            // onQuery returns.
                            boolean userSuccess = User.getInstance().newFromJson(jso.toString());
                            if (userSuccess)
                                User.getInstance().saveToDisk();

                            return userSuccess;

                        } else {
                            Log.e(LOG_TAG, "ServerAPI --------------------------- signup ----- ERROR " + multipart.getHTTPStatus());
                            Log.e(LOG_TAG, "ServerAPI signup SERVER REPLIED: " + jso.toString());
                        }
                    } else {
                        Log.e(LOG_TAG, "ServerAPI --------------------------- signup ----- ERROR " + multipart.getHTTPStatus());
                    }

                } catch (IOException e) {
                    // A file or network error while building or sending the form is logged, and
                    // the call then reports false through the return below.
                    e.printStackTrace();
                }
                return false;
            }
        }.NetworkQueryExecute();
    }

    /**
     * Facebook login: delegates to the private overload with no email or password, so only fb_id
     * is sent.
     */
    public void login(final String fb_id, final OnResponseListener onFinish){
        Log.d("ServerApi", "LOGIN, fbId = " + fb_id);

        login(fb_id, null, null, onFinish);
    }

    /**
     * Email login: passes a null fb_id, so the private overload takes the email and password
     * branch.
     */
    public void login(final String email, final String password, final OnResponseListener onFinish){
        login(null, email, password, onFinish);
    }

    /**
     * Sends the login as a JSON body. A non-null fb_id takes precedence, and email and password
     * are then not sent even if given. The request builds its own content-type header instead of
     * using the shared one, so no ApplicationLanguage header goes with it. On success, all three
     * arguments, including the unused nulls, are handed to Prefs.setLoginPwd.
     */
    private void login(final String fb_id, final String email, final String password, final OnResponseListener onFinish){
        Log.e(LOG_TAG,   "ServerAPI --------------------------- login -------------------------------------");
        HTTPQuery q = new HTTPQuery(HTTPQuery.Method.POST, getBaseURL("user/login"));

        q.setHeaders(new HTTPQuery.Headers(null).add("Content-type", "application/json"));
        q.setParametersType(HTTPQuery.ParametersType.IN_JSONBODY);
        if(fb_id != null) {
            Log.d("myTag/ServAPI", "fb_id!=null");
            q.addParameters(new HTTPQuery.Parameters().add("fb_id", fb_id));
        } else {
            Log.d("myTag/ServAPI", "fb_id==null");
            q.addParameters(new HTTPQuery.Parameters().add("email", email).add("password", password));
        }

        Log.d(LOG_TAG, "login query");

        q.query(new HTTPQuery.ResponseListener() {
            @Override
            public boolean onResponseBackgroundThread(HTTPQuery.Response r) {
                Log.e(LOG_TAG, "login.onResponseBackgroundThread statusCode=" + r.getStatusCode().toString() + " raw=" + r.getRawData());
                // Only a full success is parsed into User, and the return value is the parse
                // result. A successful reply whose body User rejects therefore still ends in the
                // error branch on the main thread.
                if(r.isSuccessFull()) {
                    boolean newUserJSON = User.getInstance().newFromJson(r.getRawData());
                    if (newUserJSON)
                    {
                        // The credentials and the saved user are stored before the answers are
                        // requested, so a failing follow-up answers call leaves the login itself
                        // in place.
                        new Prefs().setLoginPwd(fb_id, email, password);
                        User.getInstance().saveToDisk();

                        //additionally we load user answers right after this round
                        user_get_answers(User.getInstance().getUserId(), new OnResponseListener() {
                            @Override
                            public void OnResponse(Object o) {
                                // Answers are stored only when the follow-up delivers a list. A
                                // null list, which comes back when the answers array is missing,
                                // or an error response leaves the user's answers untouched. Errors
                                // are ignored because the login result has already been decided.
                                if ( o != null && o instanceof ArrayList) {
                                    ArrayList<Answer> answers = (ArrayList<Answer>) o;
                                    User.getInstance().setAnswers(answers);
                                }
                            }

                            @Override
                            public void OnErrorResponse(int code, JSONObject result) {

                            }
                        });
                    }
                    return newUserJSON;
                }
                return false;
            }

            @Override
            public void onResponseMainThread(HTTPQuery.Response r, boolean backgroundResult) {
                Log.e(LOG_TAG, "login.onResponseMainThread statusCode=" + r.getStatusCode().toString()+ " raw=" + r.getRawData());
                // Success reports OnResponse(null): the logged-in user is read from the User
                // singleton, not from the callback argument. Failure reports the status code and
                // JSON body, then shows a toast through checkResponse.
                if(backgroundResult) {
                    onFinish.OnResponse(null);
                } else {
                    onFinish.OnErrorResponse(r.getStatusCode().getCode(), r.getJSONResponse());
                    checkResponse(r);
                }
            }
        }, true);
    }

    /**
     * Looks up an account by Facebook email with a GET query parameter; fb_id itself is not sent
     * and is only stored in Prefs alongside the email. Unlike login, the background step returns
     * true for any query that isSuccessQuery accepts, even if the body does not parse into a User.
     * The listener then gets r.isSuccessJson() rather than the parse result. No toast is shown on
     * failure.
     */
    public void check_facebook_id(final String fb_id, String fb_email, final OnResponseListener onFinish){
        Log.e(LOG_TAG,   "ServerAPI --------------------------- check_facebook_id -------------------------------------");
        HTTPQuery q = new HTTPQuery(HTTPQuery.Method.GET, getBaseURL("user/check-facebook-email"));
        q.setHeaders(new HTTPQuery.Headers(null).add("Content-type", "application/json"));
        q.setParametersType(HTTPQuery.ParametersType.IN_URL);
        q.addParameters(new HTTPQuery.Parameters().add("fb_email", fb_email));


        Log.d(LOG_TAG, "check_facebook_id query");

        q.query(new HTTPQuery.ResponseListener() {
            @Override
            public boolean onResponseBackgroundThread(HTTPQuery.Response r) {
                Log.e(LOG_TAG, "check_facebook_id.onResponseBackgroundThread statusCode=" + r.getStatusCode().toString() + " raw=" + r.getRawData());
                if(r.isSuccessQuery()) {
                    boolean newUserJSON = User.getInstance().newFromJson(r.getRawData());
                    // A parsed user triggers the same credential save, disk write and answers
                    // follow-up as login, with a null password handed to Prefs because none exists
                    // on this path.
                    if (newUserJSON)
                    {
                        new Prefs().setLoginPwd(fb_id, fb_email, null);
                        User.getInstance().saveToDisk();

                        //additionally we load user answers right after this round
                        user_get_answers(User.getInstance().getUserId(), new OnResponseListener() {
                            @Override
                            public void OnResponse(Object o) {
                                if ( o != null && o instanceof ArrayList) {
                                    ArrayList<Answer> answers = (ArrayList<Answer>) o;
                                    User.getInstance().setAnswers(answers);
                                }
                            }

                            @Override
                            public void OnErrorResponse(int code, JSONObject result) {

                            }
                        });
                    }
                    return true;
                }
                return false;
            }

            @Override
            public void onResponseMainThread(HTTPQuery.Response r, boolean backgroundResult) {
                Log.e(LOG_TAG, "check_facebook_id.onResponseMainThread statusCode=" + r.getStatusCode().toString() + " raw=" + r.getRawData());
                if(backgroundResult) {
                    onFinish.OnResponse(r.isSuccessJson());
                } else {
                    onFinish.OnErrorResponse(r.getStatusCode().getCode(), r.getJSONResponse());
                }
            }
        }, true);
    }

    /**
     * Asks whether an email is still free for signup. The listener gets a Boolean: the not_used
     * flag from the reply, or true when that key is absent or cannot be read as a boolean.
     * Failures go to OnErrorResponse without a toast.
     */
    public void validate_email(final String email, final OnResponseListener onFinish){
        Log.e(LOG_TAG,   "ServerAPI --------------------------- validate_email -------------------------------------");
        HTTPQuery q = new HTTPQuery(HTTPQuery.Method.GET, getBaseURL("user/validate-email"));
        q.setHeaders(new HTTPQuery.Headers(null).add("Content-type", "application/json"));
        q.setParametersType(HTTPQuery.ParametersType.IN_URL);
        q.addParameters(new HTTPQuery.Parameters().add("email", email));


        Log.d(LOG_TAG, "validate_email query");

        q.query(new HTTPQuery.ResponseListener() {
            @Override
            public boolean onResponseBackgroundThread(HTTPQuery.Response r) {
                Log.e(LOG_TAG, "validate_email.onResponseBackgroundThread statusCode=" + r.getStatusCode().toString() + " raw=" + r.getRawData());
                if(r.isSuccessFull()) {
                    return true;
                }
                return false;
            }

            @Override
            public void onResponseMainThread(HTTPQuery.Response r, boolean backgroundResult) {
                Log.e(LOG_TAG, "validate_email.onResponseMainThread statusCode=" + r.getStatusCode().toString() + " raw=" + r.getRawData());
                if(backgroundResult) {
                    boolean emailUnique = true;
                    try {
                        JSONObject jso = r.getJSONResponse();
                        if(jso.has("not_used"))
                            emailUnique = jso.getBoolean("not_used");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    onFinish.OnResponse(emailUnique);
                } else {
                    onFinish.OnErrorResponse(r.getStatusCode().getCode(), r.getJSONResponse());
                }
            }
        }, true);
    }

    /**
     * Requests a password reset for the given email. The address is percent-encoded with
     * Uri.encode before being appended to the query string, so characters such as + or & reach the
     * server intact instead of being split or read as spaces.
     */
    public void user_reset_password(final String email, final OnResponseListener onFinish) {
        Log.e(LOG_TAG, "ServerAPI --------------------------- user_reset_password -------------------------------------");
        HTTPQuery q = new HTTPQuery(HTTPQuery.Method.GET, getBaseURL("user/reset-password") + "?email=" + Uri.encode(email));
        q.setHeaders(new HTTPQuery.Headers(null).add("Content-type", "application/json"));

        Log.d(LOG_TAG, "user_reset_password query");

        q.query(new HTTPQuery.ResponseListener() {
            @Override
            public boolean onResponseBackgroundThread(HTTPQuery.Response r) {
                Log.e(LOG_TAG, "user_reset_password.onResponseBackgroundThread statusCode=" + r.getStatusCode().toString() + " raw=" + r.getRawData());
                if (r.isSuccessFull()) {
                    return true;
                }
                return false;
            }

            @Override
            public void onResponseMainThread(HTTPQuery.Response r, boolean backgroundResult) {
                Log.e(LOG_TAG, "user_reset_password.onResponseMainThread statusCode=" + r.getStatusCode().toString() + " raw=" + r.getRawData());
                if (backgroundResult) {
                    onFinish.OnResponse(true);
                } else {
                    onFinish.OnErrorResponse(r.getStatusCode().getCode(), r.getJSONResponse());
                    checkResponse(r);
                }
            }
        }, true);
    }

    /**
     * Fetches profile info for a set of users and appends it to ContactStore. A null or empty id
     * array short-circuits with OnResponse(false) and sends no request. A reply without users_info
     * still reports true with the store unchanged, because the JSON error is only logged.
     */
    public void user_get_info(long[] userIds, final OnResponseListener onFinish) {
        Log.d(LOG_TAG, "user_get_info, userIds: " + userIds);
        if(userIds == null || userIds.length == 0) {
            if(onFinish != null)
                onFinish.OnResponse(false);
            return;
        }

        Log.e(LOG_TAG,   "ServerAPI --------------------------- user_get_info -------------------------------------");
        HTTPQuery q = new HTTPQuery(HTTPQuery.Method.GET, getBaseURL("user/get-info"));
        q.setHeaders(headers);
        q.setParametersType(HTTPQuery.ParametersType.IN_URL);
        q.addParameters(new HTTPQuery.Parameters().add("user_ids", userIds));

        Log.d(LOG_TAG, "user_get_info query");

        q.query(new HTTPQuery.ResponseListener() {
            @Override
            public boolean onResponseBackgroundThread(HTTPQuery.Response r) {
                Log.e(LOG_TAG, "user_get_info.onResponseBackgroundThread statusCode=" + r.getStatusCode().toString() + " raw=" + r.getRawData());
                if(r.isSuccessFull()) {
                    try {
                        JSONObject jso = new JSONObject(r.getRawData());
                        ContactStore.getInstance().appendFromJson(jso.getJSONArray("users_info"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                return false;
            }

            @Override
            public void onResponseMainThread(HTTPQuery.Response r, boolean backgroundResult) {
                Log.e(LOG_TAG, "user_get_info.onResponseMainThread statusCode=" + r.getStatusCode().toString() + " raw=" + r.getRawData());
                if(backgroundResult)
                    onFinish.OnResponse(true);
                else {
                    onFinish.OnErrorResponse(r.getStatusCode().getCode(), r.getJSONResponse());
                    checkResponse(r);
                }
            }
        }, true);
    }

    /**
     * The constant's name is sent verbatim as the show parameter of user_get_cards, so renaming a
     * constant changes the value the server receives (city, country or all).
     */
    public enum CardZone{city, country, all}

    /**
     * Loads one page of cards starting at offset for the given zone and adds them to CardsStorage.
     * The listener receives the count returned by addCards, boxed as an Integer. A failed request
     * adds nothing and goes to the error path with a toast.
     */
    public void user_get_cards(long userId, final int offset, final CardZone zone, final OnResponseListener onFinish) {
        Log.e(LOG_TAG, "ServerAPI --------------------------- user_get_carts offset=" + offset + " -------------------------------------");
        HTTPQuery q = new HTTPQuery(HTTPQuery.Method.GET, getBaseURL("user/get-cards"));
        q.setHeaders(headers);
        q.setParametersType(HTTPQuery.ParametersType.IN_URL);
        Log.d("myTag/ServerAPI", "zone.name: " + zone.name());
        q.addParameters(new HTTPQuery.Parameters().add("offset", offset).add("user_id", userId).add("show", zone.name()));
        Log.d(LOG_TAG, "user_get_carts query");

        q.query(new HTTPQuery.ResponseListener() {
            // Set on the background thread and read on the main thread by the same listener
            // object; it stays 0 if addCards is never reached.
            private int count;

            @Override
            public boolean onResponseBackgroundThread(HTTPQuery.Response r) {
                Log.e(LOG_TAG, "user_get_carts.onResponseBackgroundThread (" + offset + ", " + zone + ") statusCode=" + r.getStatusCode().toString() + " raw=" + r.getRawData());
                if (r.isSuccessFull()) {
                    Log.d("myTag/ServerAPI", "response.isSuccessFull()");
                    // addCards parses the raw body itself, so this method never checks the JSON
                    // shape; its returned count is kept for the main-thread callback.
                    count = CardsStorage.getInstance().addCards(r.getRawData());
                    return true;
                }
                else
                {
                    Log.d("myTag/ServerAPI", "!!!response.isSuccessFull()");
                }

                return false;
            }

            @Override
            public void onResponseMainThread(HTTPQuery.Response r, boolean backgroundResult) {
                if (backgroundResult) {
                    Log.d("myTag/ServerAPI", "onResponseMainThread, backgroundResult");
                    onFinish.OnResponse(count);
                } else {
                    Log.d("myTag/ServerAPI", "onResponseMainThread, OnErrorResponse");
                    onFinish.OnErrorResponse(r.getStatusCode().getCode(), r.getJSONResponse());
                    checkResponse(r);

                }
            }
        }, true);
    }

    /**
     * Loads the starting question set. user_id is a long appended straight into the URL, which
     * needs no encoding. Parsed questions go to QuestionStore.addStartQuestions, and a missing
     * questions array is logged but still reported as success.
     */
    public void question_get_start_questions(long userId, final OnResponseListener onFinish) {
        Log.e(LOG_TAG, "ServerAPI --------------------------- question_get_start_questions -------------------------------------");
        HTTPQuery q = new HTTPQuery(HTTPQuery.Method.GET, getBaseURL("question/get-start-questions") + "?user_id=" + userId);
        q.setHeaders(headers);
        Log.d(LOG_TAG, "question_get_start_questions query");

        q.query(new HTTPQuery.ResponseListener() {
            @Override
            public boolean onResponseBackgroundThread(HTTPQuery.Response r) {
                Log.e(LOG_TAG, "question_get_start_questions.onResponseBackgroundThread statusCode=" + r.getStatusCode().toString() + " raw=" + r.getRawData());
                if (r.isSuccessFull()) {
                    try {
                        JSONObject jso = new JSONObject(r.getRawData());
                        QuestionStore.getInstance().addStartQuestions(jso.getJSONArray("questions"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                return false;
            }

            @Override
            public void onResponseMainThread(HTTPQuery.Response r, boolean backgroundResult) {
                Log.e(LOG_TAG, "question_get_start_questions.onResponseMainThread statusCode=" + r.getStatusCode().toString() + " raw=" + r.getRawData());
                if (backgroundResult) {
                    onFinish.OnResponse(true);
                } else {
                    onFinish.OnErrorResponse(r.getStatusCode().getCode(), r.getJSONResponse());
                    checkResponse(r);
                }
            }
        }, true);
    }

    /**
     * Same flow as question_get_start_questions, but the questions go through addQuestions, so the
     * two question lists are filled by separate calls.
     */
    public void question_get(long userId, final OnResponseListener onFinish) {
        Log.e(LOG_TAG, "ServerAPI --------------------------- question_get -------------------------------------");
        HTTPQuery q = new HTTPQuery(HTTPQuery.Method.GET, getBaseURL("question/get") + "?user_id=" + userId);
        q.setHeaders(headers);

        Log.d(LOG_TAG, "question_get query");

        q.query(new HTTPQuery.ResponseListener() {
            @Override
            public boolean onResponseBackgroundThread(HTTPQuery.Response r) {
                Log.e(LOG_TAG, "question_get.onResponseBackgroundThread statusCode=" + r.getStatusCode().toString() + " raw=" + r.getRawData());
                if(r.isSuccessFull()) {
                    try {
                        JSONObject jso = new JSONObject(r.getRawData());
                        QuestionStore.getInstance().addQuestions(jso.getJSONArray("questions"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                return false;
            }

            @Override
            public void onResponseMainThread(HTTPQuery.Response r, boolean backgroundResult) {
                Log.e(LOG_TAG, "question_get.onResponseMainThread statusCode=" + r.getStatusCode().toString() + " raw=" + r.getRawData());
                if(backgroundResult) {
                    onFinish.OnResponse(true);
                } else {
                    onFinish.OnErrorResponse(r.getStatusCode().getCode(), r.getJSONResponse());
                    checkResponse(r);
                }
            }
        }, true);
    }

    /**
     * Posts one chosen answer as a JSON body holding the user, question and answer ids. The
     * listener only learns success, and the local answers list is not changed here.
     */
    public void question_save_answer(long userId, long questionId, long answerId, final OnResponseListener onFinish) {
        Log.e(LOG_TAG, "ServerAPI --------------------------- question_save_answer -------------------------------------");
        HTTPQuery q = new HTTPQuery(HTTPQuery.Method.POST, getBaseURL("question/save-answer"));
        q.setHeaders(headers);
        q.setParametersType(HTTPQuery.ParametersType.IN_JSONBODY);
        q.addParameters(new HTTPQuery.Parameters().add("user_id", userId).add("question_id", questionId).add("answer_id", answerId));
        Log.d(LOG_TAG, "question_save_answer query");

        q.query(new HTTPQuery.ResponseListener() {
            @Override
            public boolean onResponseBackgroundThread(HTTPQuery.Response r) {
                Log.e(LOG_TAG, "question_save_answer.onResponseBackgroundThread statusCode=" + r.getStatusCode().toString() + " raw=" + r.getRawData());
                if(r.isSuccessFull()) {
                    return true;
                }
                return false;
            }

            @Override
            public void onResponseMainThread(HTTPQuery.Response r, boolean backgroundResult) {
                Log.e(LOG_TAG, "question_save_answer.onResponseMainThread statusCode=" + r.getStatusCode().toString() + " raw=" + r.getRawData());
                if(backgroundResult) {
                    onFinish.OnResponse(true);
                } else {
                    onFinish.OnErrorResponse(r.getStatusCode().getCode(), r.getJSONResponse());
                    checkResponse(r);
                }
            }
        }, true);
    }

    /**
     * Fetches the user's saved answers into a list handed to the listener. mAnswers stays null
     * when the answers array is missing, and if an entry fails to parse, the list keeps only the
     * entries read before it. Both listener calls check onFinish for null, so login and
     * check_facebook_id can use this as a follow-up request.
     */
    public void user_get_answers(long userId, final OnResponseListener onFinish) {
        Log.e(LOG_TAG, "ServerAPI --------------------------- user_get_answers -------------------------------------");
        HTTPQuery q = new HTTPQuery(HTTPQuery.Method.GET, getBaseURL("user/get-answers") + "?user_id=" + userId);
        q.setHeaders(headers);
        Log.d(LOG_TAG, "user_get_answers query");

        q.query(new HTTPQuery.ResponseListener() {
            // Filled on the background thread and read on the main thread by this one listener
            // instance, so each call gets its own list.
            ArrayList<Answer> mAnswers;

            @Override
            public boolean onResponseBackgroundThread(HTTPQuery.Response r) {
                Log.e(LOG_TAG, "user_get_answers.onResponseBackgroundThread statusCode=" + r.getStatusCode().toString() + " raw=" + r.getRawData());
                if(r.isSuccessFull()) {
                    try{
                        JSONObject jso = new JSONObject(r.getRawData());
                        JSONArray rawAnswers = jso.getJSONArray("answers");
                        mAnswers = new ArrayList<>();
                        for(int i = 0; i < rawAnswers.length(); i++)
                            mAnswers.add(new Answer(rawAnswers.getJSONObject(i)));
                    }
                    catch(JSONException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                return false;
            }

            @Override
            public void onResponseMainThread(HTTPQuery.Response r, boolean backgroundResult) {
                Log.e(LOG_TAG, "user_get_answers.onResponseMainThread statusCode=" + r.getStatusCode().toString() + " raw=" + r.getRawData());
                if(backgroundResult) {
                    if(onFinish != null)
                        onFinish.OnResponse(mAnswers);
                } else {
                    if(onFinish != null)
                        onFinish.OnErrorResponse(r.getStatusCode().getCode(), r.getJSONResponse());
                    checkResponse(r);
                }
            }
        }, true);
    }

    /**
     * Sends a GET with user_id and the given answer's id as question_id. The local answers list is
     * not touched here.
     */
    public void user_delete_interest(long userId, Answer answer, final OnResponseListener onFinish) {
        Log.e(LOG_TAG, "ServerAPI --------------------------- user_delete_interest -------------------------------------");
        HTTPQuery q = new HTTPQuery(HTTPQuery.Method.GET,
                getBaseURL("user/delete-interest") + "?user_id=" + userId + "&question_id=" + answer.getId());
        q.setHeaders(new HTTPQuery.Headers(null).add("Content-type", "application/json"));
        Log.d(LOG_TAG, "user_delete_interest query");

        q.query(new HTTPQuery.ResponseListener() {
            @Override
            public boolean onResponseBackgroundThread(HTTPQuery.Response r) {
                Log.e(LOG_TAG, "user_delete_interest.onResponseBackgroundThread statusCode=" + r.getStatusCode().toString() + " raw=" + r.getRawData());
                if(r.isSuccessFull()) {
                    return true;
                }
                return false;
            }

            @Override
            public void onResponseMainThread(HTTPQuery.Response r, boolean backgroundResult) {
                Log.e(LOG_TAG, "user_delete_interest.onResponseMainThread statusCode=" + r.getStatusCode().toString() + " raw=" + r.getRawData());
                if(backgroundResult) {
                    if(onFinish != null)
                        onFinish.OnResponse(true);
                }
                else {
                    if(onFinish != null)
                        onFinish.OnErrorResponse(r.getStatusCode().getCode(), r.getJSONResponse());
                    checkResponse(r);
                }
            }
        }, true);
    }

    /**
     * Asks whether the chat in groupId is new for the opponent, with group_id sent as
     * groupId.toString(). The listener gets the forOpponentIsNewChat Boolean, or null when the
     * reply lacks that key, because a parse error still counts as success.
     */
    public void chat_is_new(long userId, GroupId groupId, final OnResponseListener onFinish) {
        Log.d(LOG_TAG, "chat_is_new, user_is: " + userId + "; groupId: " + groupId);

        Log.e(LOG_TAG, "ServerAPI --------------------------- chat_is_new -------------------------------------");
        HTTPQuery q = new HTTPQuery(HTTPQuery.Method.GET, getBaseURL("chat/is-new"));
        q.setHeaders(new HTTPQuery.Headers(null).add("Content-type", "application/json"));
        q.setParametersType(HTTPQuery.ParametersType.IN_JSONBODY);
        q.addParameters(new HTTPQuery.Parameters().add("user_id", userId).add("group_id", groupId.toString()));
        Log.d(LOG_TAG, "chat_is_new query");

        q.query(new HTTPQuery.ResponseListener() {
            // Boxed so that a missing flag can be told apart from false; it stays null unless the
            // reply is parsed.
            private Boolean forOpponentIsNewChat = null;

            @Override
            public boolean onResponseBackgroundThread(HTTPQuery.Response r) {
                Log.e(LOG_TAG, "chat_is_new.onResponseBackgroundThread statusCode=" + r.getStatusCode().toString() + " raw=" + r.getRawData());
                if(r.isSuccessFull()) {
                    try {
                        JSONObject jso = new JSONObject(r.getRawData());

                        forOpponentIsNewChat = jso.getBoolean("forOpponentIsNewChat");


                        Log.d("myTag/ServerAPI", "forOpponentIsNewChat: " + forOpponentIsNewChat);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                return false;
            }

            @Override
            public void onResponseMainThread(HTTPQuery.Response r, boolean backgroundResult) {
                Log.e(LOG_TAG, "chat_is_new.onResponseMainThread statusCode=" + r.getStatusCode().toString() + " raw=" + r.getRawData());
                if(backgroundResult) {
                    if(onFinish != null)
                        onFinish.OnResponse(forOpponentIsNewChat);
                } else {
                    if(onFinish != null)
                        onFinish.OnErrorResponse(r.getStatusCode().getCode(), r.getJSONResponse());
                    checkResponse(r);
                }
            }
        }, true);
    }

    /**
     * Reads the chat expiry time and stores it in FirebaseStorage. The server value is in seconds
     * and is multiplied by 1000 into milliseconds, so 86400 becomes 86400000.
     */
    public void chat_get_expired_time(long userId, final OnResponseListener onFinish) {

        Log.e(LOG_TAG, "ServerAPI --------------------------- chat_get_expired_time -------------------------------------");
        HTTPQuery q = new HTTPQuery(HTTPQuery.Method.GET, getBaseURL("chat/get-expired-time"));
        q.setHeaders(new HTTPQuery.Headers(null).add("Content-type", "application/json"));
        q.setParametersType(HTTPQuery.ParametersType.IN_URL);
        q.addParameters(new HTTPQuery.Parameters().add("user_id", userId));
        Log.d(LOG_TAG, "chat_get_expired_time query");

        q.query(new HTTPQuery.ResponseListener() {
            private Boolean forOpponentIsNewChat = null;

            @Override
            public boolean onResponseBackgroundThread(HTTPQuery.Response r) {
                Log.e(LOG_TAG, "chat_get_expired_time.onResponseBackgroundThread statusCode=" + r.getStatusCode().toString() + " raw=" + r.getRawData());
                if(r.isSuccessFull()) {
                    try {
                        JSONObject jso = new JSONObject(r.getRawData());
                        long expiredTime = jso.getLong("expired_time");
                        // expiredTime is a long, so the multiplication by 1000 is done in long
                        // arithmetic and cannot overflow for second values below about 9.2e15.
                        FirebaseStorage.getInstance().setExpiredTime(expiredTime * 1000);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                return false;
            }

            @Override
            public void onResponseMainThread(HTTPQuery.Response r, boolean backgroundResult) {
                Log.e(LOG_TAG, "chat_get_expired_time.onResponseMainThread statusCode=" + r.getStatusCode().toString() + " raw=" + r.getRawData());
                if(backgroundResult) {
                    if(onFinish != null)
                        onFinish.OnResponse(forOpponentIsNewChat);
                } else {
                    if(onFinish != null)
                        onFinish.OnErrorResponse(r.getStatusCode().getCode(), r.getJSONResponse());
                    checkResponse(r);
                }
            }
        }, true);
    }

    /**
     * Asks the server to push a chat message to the opponent. sender_id always comes from the
     * current User singleton, not from an argument, so a user has to be loaded first. The message
     * travels as a nested JSON object built by Message.toJSONObject.
     */
    public void chat_send_push(long opponentId, Message message, final OnResponseListener onFinish) {

        Log.e(LOG_TAG, "ServerAPI --------------------------- chat_send_push -------------------------------------");
        HTTPQuery q = new HTTPQuery(HTTPQuery.Method.POST, getBaseURL("chat/send-push"));
        q.setHeaders(headers);
        q.setParametersType(HTTPQuery.ParametersType.IN_JSONBODY);
        q.addParameters(new HTTPQuery.Parameters().add("sender_id", User.getInstance().getUserId()).add("opponent_id", opponentId).add("message", message.toJSONObject()));
        Log.d(LOG_TAG, "chat_send_push query");

        q.query(new HTTPQuery.ResponseListener() {
            @Override
            public boolean onResponseBackgroundThread(HTTPQuery.Response r) {
                Log.e(LOG_TAG, "chat_send_push.onResponseBackgroundThread statusCode=" + r.getStatusCode().toString() + " raw=" + r.getRawData());
                if(r.isSuccessFull()) {

                    return true;
                }
                return false;
            }

            @Override
            public void onResponseMainThread(HTTPQuery.Response r, boolean backgroundResult) {
                Log.e(LOG_TAG, "chat_send_push.onResponseMainThread statusCode=" + r.getStatusCode().toString() + " raw=" + r.getRawData());
                if(backgroundResult) {
                    if(onFinish != null)
                        onFinish.OnResponse(true);
                } else {
                    if(onFinish != null)
                        onFinish.OnErrorResponse(r.getStatusCode().getCode(), r.getJSONResponse());
                    checkResponse(r);
                }
            }
        }, true);


    }
    /**
     * Registers the push token for this user with device_type android. A fresh random uuid is
     * generated on every call, so repeated registrations from one device send different uuid
     * values.
     */
    public void user_set_push_token(long userId, String pushToken, final OnResponseListener onFinish) {
        Log.e(LOG_TAG, "ServerAPI --------------------------- user_set_push_token -------------------------------------");
        HTTPQuery q = new HTTPQuery(HTTPQuery.Method.POST, getBaseURL("user/set-push-token"));
        q.setHeaders(new HTTPQuery.Headers(null).add("Content-type", "application/json"));
        q.setParametersType(HTTPQuery.ParametersType.IN_JSONBODY);
        q.addParameters(new HTTPQuery.Parameters().add("user_id", userId).add("device_type", "android").add("token", pushToken).add("uuid", UUID.randomUUID().toString()));
        Log.d(LOG_TAG, "user_set_push_token query");

        q.query(new HTTPQuery.ResponseListener() {
            @Override
            public boolean onResponseBackgroundThread(HTTPQuery.Response r) {
                Log.e(LOG_TAG, "user_set_push_token.onResponseBackgroundThread statusCode=" + r.getStatusCode().toString() + " raw=" + r.getRawData());
                if(r.isSuccessFull()) {
                    return true;
                }
                return false;
            }

            @Override
            public void onResponseMainThread(HTTPQuery.Response r, boolean backgroundResult) {
                Log.e(LOG_TAG, "user_set_push_token.onResponseMainThread statusCode=" + r.getStatusCode().toString() + " raw=" + r.getRawData());
                if(backgroundResult) {
                    if(onFinish != null)
                        onFinish.OnResponse(true);
                } else {
                    if(onFinish != null)
                        onFinish.OnErrorResponse(r.getStatusCode().getCode(), r.getJSONResponse());
                    checkResponse(r);
                }
            }
        }, true);


    }

    /**
     * Updates the profile through a multipart form, sending only the fields that were set. Unlike
     * signup, the result is reported from inside onQuery itself: OnResponse(true) on an OK reply,
     * and OnErrorResponse with the HTTP status and body on a rejected one. A finish that fails
     * gives SC_NONE with a null body. An IOException reports nothing here and only returns false.
     */
    public void user_update_data(final long user_id, final SignUpData signUpData, final OnResponseListener listener) {
        Log.e(LOG_TAG, "ServerAPI --------------------------- user_update_data -------------------------------------");

        // multipart and onFinish are declared neither here nor in ServerAPI, so the anonymous
        // subclass reads them from QueryMultipart.
        new QueryMultipart(listener) {
            @Override
            protected boolean onQuery() {

                File tempFile = null;
                boolean isSaved = false;

                // Images are optional on update. A null bitmap skips the temp file entirely,
                // leaving tempFile null and isSaved false, so no image part is added below.
                if(signUpData.getBigImage() != null) {
                    tempFile = new File(StoreUtils.getTempJpgFilename());
                    isSaved = ImageUtils.BitmapToJpgFile(signUpData.getBigImage(), tempFile);
                    Log.e("FragmentPhoto", "user_update_data ImageUtils.BitmapToFile isSaved=" + isSaved);
                }

                File smallTempFile = null;
                boolean isSmallSaved = false;
                if(signUpData.getSmallAvatar() != null) {
                    smallTempFile = new File(StoreUtils.getTempJpgFilename(1));
                    isSmallSaved = ImageUtils.BitmapToJpgFile(signUpData.getSmallAvatar(), smallTempFile);
                    Log.e("FragmentPhoto", "user_update_data ImageUtils.BitmapToFile isSmallSaved=" + isSmallSaved);
                }

                try {
                    multipart = new MultipartUtility(getBaseURL("user/update-data"), "UTF-8");

                    multipart.addFormField("user_id", user_id);

                    // -1 marks a value that was not set
                    if (signUpData.getName() != null)
                        multipart.addFormField("name", signUpData.getName());
                    if (signUpData.getAge() != -1)
                        multipart.addFormField("age", signUpData.getAge());
                    if (signUpData.getGenderId() != -1)
                        multipart.addFormField("gender", signUpData.getGenderId());
                    if (signUpData.getSexOrientationId() != -1)
                        multipart.addFormField("sex_orientation", signUpData.getSexOrientationId());
                    if (signUpData.getZodiacId() != -1)
                        multipart.addFormField("zodiac", signUpData.getZodiacId());
                    if(signUpData.getGeoLocation() != null) {
                        multipart.addFormField("lat", signUpData.getGeoLocation().getLatitude());
                        multipart.addFormField("lng", signUpData.getGeoLocation().getLongitude());
                    }
                    // The password change is sent only when both the old and new values are
                    // present; either one alone is dropped rather than sent half-filled.
                    if (signUpData.getOldPwd() != null && signUpData.getNewPwd() != null ) {
                        multipart.addFormField("old_pass", signUpData.getOldPwd());
                        multipart.addFormField("new_pass", signUpData.getNewPwd());
                    }

                    // Image parts follow the text fields. image0 carries the big image and image1
                    // the small avatar, the same part names signup uses.
                    if (isSaved) {
                        multipart.addFilePart("image0", tempFile);
                    }

                    if (isSmallSaved) {
                        multipart.addFilePart("image1", smallTempFile);
                    }

                    boolean finished = multipart.finish();

                    if(finished) {
                        int status = multipart.getHTTPStatus();
                        JSONObject jso = multipart.getJSONResponse();
                        if(multipart.isOK()) {
                            Log.e(LOG_TAG, "ServerAPI --------------------------- user_update_data ----- OK status=" + status);
                            Log.e(LOG_TAG, "ServerAPI user_update_data SERVER REPLIED: " + jso.toString());

                            // The listener is called directly here, before onQuery returns true.
                            if(onFinish != null)
                                onFinish.OnResponse(true);

                            return true;

                        } else {
                            Log.e(LOG_TAG, "ServerAPI --------------------------- user_update_data ----- ERROR " + multipart.getHTTPStatus());
                            Log.e(LOG_TAG, "ServerAPI user_update_data SERVER REPLIED: " + jso.toString());

                            if(onFinish != null)
                                onFinish.OnErrorResponse(status, jso);
                        }
                    } else {
                        Log.e(LOG_TAG, "ServerAPI --------------------------- user_update_data ----- ERROR " + multipart.getHTTPStatus());
                        if(onFinish != null)
                            onFinish.OnErrorResponse(HTTPQuery.StatusCode.SC_NONE, null);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            }
        }.NetworkQueryExecute();
    }

    /**
     * Posts user_id, group_id and the opponent id, the last two both taken from the same GroupId,
     * to change which chats are available. The listener only learns success.
     */
    public void chat_change_available_chats(long userId, GroupId groupId, final OnResponseListener onFinish) {
        Log.d(LOG_TAG, "chat_change_available_chats, user_id: " + userId + "; opponetId: " + groupId.getOpponentId());

        Log.e(LOG_TAG, "ServerAPI --------------------------- chat_change_available_chats -------------------------------------");
        HTTPQuery q = new HTTPQuery(HTTPQuery.Method.POST, getBaseURL("chat/change-available-chats"));
        q.setHeaders(headers);
        q.setParametersType(HTTPQuery.ParametersType.IN_JSONBODY);
        q.addParameters(new HTTPQuery.Parameters().add("user_id", userId).add("group_id", groupId.toString()).add("opponent_id", groupId.getOpponentId()));
        Log.d(LOG_TAG, "chat_change_available_chats query");

        q.query(new HTTPQuery.ResponseListener() {
            @Override
            public boolean onResponseBackgroundThread(HTTPQuery.Response r) {
                Log.e(LOG_TAG, "chat_change_available_chats.onResponseBackgroundThread statusCode=" + r.getStatusCode().toString() + " raw=" + r.getRawData());
                if(r.isSuccessFull()) {
                    return true;
                }
                return false;
            }

            @Override
            public void onResponseMainThread(HTTPQuery.Response r, boolean backgroundResult) {
                Log.e(LOG_TAG, "chat_change_available_chats.onResponseMainThread statusCode=" + r.getStatusCode().toString() + " raw=" + r.getRawData());
                if(backgroundResult) {
                    if(onFinish != null)
                        onFinish.OnResponse(true);
                } else {
                    if(onFinish != null)
                        onFinish.OnErrorResponse(r.getStatusCode().getCode(), r.getJSONResponse());
                    checkResponse(r);
                }
            }
        }, true);


    }

    /**
     * Removes a chat by its group id string. Success gives OnResponse(true), and failure gives the
     * error callback plus a toast. No local chat state is changed here.
     */
    public void chat_remove(long userId, String groupId, final OnResponseListener onFinish) {
        Log.e(LOG_TAG, "ServerAPI --------------------------- chat_remove -------------------------------------");
        HTTPQuery q = new HTTPQuery(HTTPQuery.Method.POST, getBaseURL("chat/remove"));
        q.setHeaders(new HTTPQuery.Headers(null).add("Content-type", "application/json"));
        q.setParametersType(HTTPQuery.ParametersType.IN_JSONBODY);
        q.addParameters(new HTTPQuery.Parameters().add("user_id", userId).add("group_id", groupId));
        Log.d(LOG_TAG, "chat_remove query");

        q.query(new HTTPQuery.ResponseListener() {
            @Override
            public boolean onResponseBackgroundThread(HTTPQuery.Response r) {
                Log.e(LOG_TAG, "chat_remove.onResponseBackgroundThread statusCode=" + r.getStatusCode().toString() + " raw=" + r.getRawData());
                if(r.isSuccessFull()) {
                    return true;
                }
                return false;
            }

            @Override
            public void onResponseMainThread(HTTPQuery.Response r, boolean backgroundResult) {
                Log.e(LOG_TAG, "chat_remove.onResponseMainThread statusCode=" + r.getStatusCode().toString() + " raw=" + r.getRawData());
                if(backgroundResult) {
                    if(onFinish != null)
                        onFinish.OnResponse(true);
                }
                else {
                    if(onFinish != null)
                        onFinish.OnErrorResponse(r.getStatusCode().getCode(), r.getJSONResponse());
                    checkResponse(r);
                }
            }
        }, true);
    }

    /**
     * Blocks blockedId for userId within groupId, with all three sent in one JSON body. Like
     * chat_remove, it only reports success or failure and changes no local state.
     */
    public void user_block(long userId, String groupId, long blockedId,  final OnResponseListener onFinish) {
        Log.e(LOG_TAG, "ServerAPI --------------------------- user_block -------------------------------------");
        HTTPQuery q = new HTTPQuery(HTTPQuery.Method.POST, getBaseURL("user/block"));
        q.setHeaders(new HTTPQuery.Headers(null).add("Content-type", "application/json"));
        q.setParametersType(HTTPQuery.ParametersType.IN_JSONBODY);
        q.addParameters(new HTTPQuery.Parameters().add("user_id", userId).add("group_id", groupId).add("blocked_id", blockedId));
        Log.d(LOG_TAG, "user_block query");

        q.query(new HTTPQuery.ResponseListener() {
            @Override
            public boolean onResponseBackgroundThread(HTTPQuery.Response r) {
                Log.e(LOG_TAG, "user_block.onResponseBackgroundThread statusCode=" + r.getStatusCode().toString() + " raw=" + r.getRawData());
                if(r.isSuccessFull()) {
                    return true;
                }
                return false;
            }

            @Override
            public void onResponseMainThread(HTTPQuery.Response r, boolean backgroundResult) {
                Log.e(LOG_TAG, "user_block.onResponseMainThread statusCode=" + r.getStatusCode().toString() + " raw=" + r.getRawData());
                if(backgroundResult) {
                    if(onFinish != null)
                        onFinish.OnResponse(true);
                }
                else {
                    if(onFinish != null)
                        onFinish.OnErrorResponse(r.getStatusCode().getCode(), r.getJSONResponse());
                    checkResponse(r);
                }
            }
        }, true);
    }

    /**
     * Checks whether the user is blocked. As in check_facebook_id, the background step accepts any
     * response isSuccessQuery passes, and the listener receives r.isSuccessJson() as its Boolean
     * result.
     */
    public void user_is_blocked(long userId, final OnResponseListener onFinish) {
        Log.e(LOG_TAG, "ServerAPI --------------------------- user_is_blocked -------------------------------------");
        HTTPQuery q = new HTTPQuery(HTTPQuery.Method.GET, getBaseURL("user/is-blocked"));
        q.setHeaders(new HTTPQuery.Headers(null).add("Content-type", "application/json"));
        q.setParametersType(HTTPQuery.ParametersType.IN_URL);
        q.addParameters(new HTTPQuery.Parameters().add("user_id", userId));
        Log.d(LOG_TAG, "user_is_blocked query");

        q.query(new HTTPQuery.ResponseListener() {
            @Override
            public boolean onResponseBackgroundThread(HTTPQuery.Response r) {
                Log.e(LOG_TAG, "user_is_blocked.onResponseBackgroundThread statusCode=" + r.getStatusCode().toString() + " raw=" + r.getRawData());
                if(r.isSuccessQuery()) {
                    return true;
                }
                return false;
            }

            @Override
            public void onResponseMainThread(HTTPQuery.Response r, boolean backgroundResult) {
                Log.e(LOG_TAG, "user_is_blocked.onResponseMainThread statusCode=" + r.getStatusCode().toString() + " raw=" + r.getRawData());
                if(backgroundResult) {
                    if(onFinish != null)
                        onFinish.OnResponse(r.isSuccessJson());
                }
                else {
                    if(onFinish != null)
                        onFinish.OnErrorResponse(r.getStatusCode().getCode(), r.getJSONResponse());
                    checkResponse(r);
                }
            }
        }, true);
    }

    /**
     * Loads the shop catalogue as a list of ShopGroup. Bad groups and bad items are skipped one at
     * a time, and a missing shop array leaves the list empty. The call is still reported as
     * success in these cases, so the listener can receive an empty list.
     */
    public void shop_get(final OnResponseListener onFinish) {
        Log.e(LOG_TAG, "ServerAPI --------------------------- shop_get -------------------------------------");
        HTTPQuery q = new HTTPQuery(HTTPQuery.Method.GET, getBaseURL("shop/get"));
        q.setHeaders(headers);
        Log.d(LOG_TAG, "shop_get query");

        q.query(new HTTPQuery.ResponseListener() {
            // Created together with the listener, so on success the listener never gets null, only
            // a possibly empty list.
            ArrayList<ShopGroup> mShopGroups = new ArrayList<>();

            @Override
            public boolean onResponseBackgroundThread(HTTPQuery.Response r) {
                Log.e(LOG_TAG, "shop_get.onResponseBackgroundThread statusCode=" + r.getStatusCode().toString() + " raw=" + r.getRawData());
                if(r.isSuccessFull()) {
                    try{
                        JSONObject jso = new JSONObject(r.getRawData());
                        JSONArray rawGroups = jso.getJSONArray("shop");
                        for(int i = 0; i < rawGroups.length(); i++)
                            try{
                                mShopGroups.add(new ShopGroup(rawGroups.getJSONObject(i)));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                    }
                    catch(JSONException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                return false;
            }

            @Override
            public void onResponseMainThread(HTTPQuery.Response r, boolean backgroundResult) {
                Log.e(LOG_TAG, "shop_get.onResponseMainThread statusCode=" + r.getStatusCode().toString() + " raw=" + r.getRawData());
                if(backgroundResult) {
                    if(onFinish != null)
                        onFinish.OnResponse(mShopGroups);
                } else {
                    if(onFinish != null)
                        onFinish.OnErrorResponse(r.getStatusCode().getCode(), r.getJSONResponse());
                    checkResponse(r);
                }
            }
        }, true);
    }

    /**
     * Reports a chat purchase by sku to the server; the listener only learns whether the server
     * accepted it.
     */
    public void buy_chat(long userId, String sku, final OnResponseListener onFinish) {
        Log.e(LOG_TAG, "ServerAPI --------------------------- buy_chat sku=" + sku + " -------------------------------------");
        HTTPQuery q = new HTTPQuery(HTTPQuery.Method.POST, getBaseURL("buy/chat"));
        q.setHeaders(new HTTPQuery.Headers(null).add("Content-type", "application/json"));
        q.setParametersType(HTTPQuery.ParametersType.IN_JSONBODY);
        q.addParameters(new HTTPQuery.Parameters().add("user_id", userId).add("sku", sku));
        Log.d(LOG_TAG, "buy_chat query");

        q.query(new HTTPQuery.ResponseListener() {



            @Override
            public boolean onResponseBackgroundThread(HTTPQuery.Response r) {
                Log.e(LOG_TAG, "buy_chat.onResponseBackgroundThread statusCode=" + r.getStatusCode().toString() + " raw=" + r.getRawData());
                if(r.isSuccessFull()) {

                    return true;
                }
                return false;
            }

            @Override
            public void onResponseMainThread(HTTPQuery.Response r, boolean backgroundResult) {
                Log.e(LOG_TAG, "buy_chat.onResponseMainThread statusCode=" + r.getStatusCode().toString() + " raw=" + r.getRawData());
                if(backgroundResult) {
                    if(onFinish != null)
                        onFinish.OnResponse(true);
                } else {
                    if(onFinish != null)
                        onFinish.OnErrorResponse(r.getStatusCode().getCode(), r.getJSONResponse());
                    checkResponse(r);
                }
            }
        }, true);
    }

    /**
     * Same as buy_chat but for the vip-account endpoint; both send user_id and sku in a JSON body
     * with the bare content-type header.
     */
    public void buy_vip_account(long userId, String sku, final OnResponseListener onFinish) {
        Log.e(LOG_TAG, "ServerAPI --------------------------- buy_vip_account sku=" + sku + " -------------------------------------");
        HTTPQuery q = new HTTPQuery(HTTPQuery.Method.POST, getBaseURL("buy/vip-account"));
        q.setHeaders(new HTTPQuery.Headers(null).add("Content-type", "application/json"));
        q.setParametersType(HTTPQuery.ParametersType.IN_JSONBODY);
        q.addParameters(new HTTPQuery.Parameters().add("user_id", userId).add("sku", sku));
        Log.d(LOG_TAG, "buy_vip_account query");

        q.query(new HTTPQuery.ResponseListener() {



            @Override
            public boolean onResponseBackgroundThread(HTTPQuery.Response r) {
                Log.e(LOG_TAG, "buy_vip_account.onResponseBackgroundThread statusCode=" + r.getStatusCode().toString() + " raw=" + r.getRawData());
                if(r.isSuccessFull()) {

                    return true;
                }
                return false;
            }

            @Override
            public void onResponseMainThread(HTTPQuery.Response r, boolean backgroundResult) {
                Log.e(LOG_TAG, "buy_vip_account.onResponseMainThread statusCode=" + r.getStatusCode().toString() + " raw=" + r.getRawData());
                if(backgroundResult) {
                    if(onFinish != null)
                        onFinish.OnResponse(true);
                } else {
                    if(onFinish != null)
                        onFinish.OnErrorResponse(r.getStatusCode().getCode(), r.getJSONResponse());
                    checkResponse(r);
                }
            }
        }, true);
    }

    /**
     * Reads the app status and derives a demo end date for the listener. No success check comes
     * first, so the body is parsed whatever the HTTP status, and any JSON body with a status field
     * counts as success. A demo status gives the server's date. Otherwise local demo mode supplies
     * an end date, and in any other case the listener gets null.
     */
    public void demo_status(final OnResponseListener onFinish) {
        Log.e(LOG_TAG, "ServerAPI --------------------------- demo_status -------------------------------------");
        HTTPQuery q = new HTTPQuery(HTTPQuery.Method.GET, getBaseURL("app/status"));
        q.setHeaders(headers);
        Log.d(LOG_TAG, "demo_status query");

        q.query(new HTTPQuery.ResponseListener() {
            // Stays null unless one of the two branches below sets it.
            private Date mDate;

            @Override
            public boolean onResponseBackgroundThread(HTTPQuery.Response r) {
                Log.e(LOG_TAG, "demo_status.onResponseBackgroundThread statusCode=" + r.getStatusCode().toString() + " raw=" + r.getRawData());
                try{
                    JSONObject jso = new JSONObject(r.getRawData());
                    String status = jso.getString("status");
                    // Only the exact string demo selects the server date. The date comes in
                    // seconds and becomes milliseconds for Date, so 1000 becomes 1000000.
                    if ("demo".equals(status)) {
                        long date = jso.getLong("date");
                        mDate = new Date(date * 1000);
                        Log.e(LOG_TAG, "demo_status status=" + status + " date=" + date + " Date=" + mDate.toString());
                    } else {
                        // in local demo mode the demo period ends five days from now
                        if (TheApp.isDemoMode())
                            mDate = new Date(System.currentTimeMillis() + (1000 * 60 * 60 * 24 * 5) + 20000);

                    }

                    // In local demo mode the end date is now plus 1000*60*60*24*5 = 432,000,000
                    // ms, plus 20,000 ms. That product is computed in int arithmetic and stays
                    // below Integer.MAX_VALUE, so it adds correctly to the long timestamp.
                    return true;
                }
                catch(JSONException e) {
                    // A body that is not JSON or lacks status ends up here and returns false, so
                    // the main thread takes the error branch with a toast.
                    e.printStackTrace();
                }

                return false;
            }

            @Override
            public void onResponseMainThread(HTTPQuery.Response r, boolean backgroundResult) {
                Log.e(LOG_TAG, "demo_status.onResponseMainThread statusCode=" + r.getStatusCode().toString() + " raw=" + r.getRawData());
                if(backgroundResult) {
                    if(onFinish != null)
                        onFinish.OnResponse(mDate);
                } else {
                    if(onFinish != null)
                        onFinish.OnErrorResponse(r.getStatusCode().getCode(), r.getJSONResponse());
                    checkResponse(r);
                }
            }
        }, true);
    }
}

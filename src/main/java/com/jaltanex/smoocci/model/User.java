/*
 * Keeps the signed-in user as a lazily built singleton that is saved as JSON in the store
 * directory. It also parses two JSON shapes into the same fields: login responses, which carry a
 * nested "user" object plus a top-level "token", and flat user records. getInstance reads the file
 * on first use, and saveToDisk writes toJSONObject's flat shape, so a reload always goes through
 * the flat branch of newFromJson. The image methods first use bitmaps already held in memory by
 * SignUpData. Otherwise they ask AvatarStore or BigImageStore, which can return a bitmap at once
 * or deliver it later through OnImageReadyListener. logout clears the prefs, the file and Firebase
 * auth, then drops the singleton.
 */
package com.jaltanex.smoocci.model;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.jaltanex.smoocci.Prefs;
import com.jaltanex.smoocci.R;
import com.jaltanex.smoocci.firebase.FirebaseStorage;
import com.jaltanex.smoocci.network.ServerAPI;
import com.jaltanex.smoocci.ui.cards.OnInitFinishedListener;
import com.jaltanex.smoocci.ui.signup.SignUpData;
import com.jaltanex.smoocci.ui.view.BigImageView;
import com.jaltanex.smoocci.utils.FileUtils;
import com.jaltanex.smoocci.utils.StoreUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class User extends SignUpData
{
    /**
     * Null until the first getInstance call, and again after logout.
     */
    private static User mInstance = null;
    /**
     * Static, so it is shared by every User and survives logout and the singleton being rebuilt;
     * -1 is its starting value.
     */
    private static long sGoToChatWithId = -1;

    private long mUserId;
    private String mFirebaseToken;
    private String mAvatarHref;
    private String mBigImageHref;
    /**
     * Null until setAnswers is called; copyUser and setDataFrom share this list reference instead
     * of cloning it.
     */
    private ArrayList<Answer> mAnswers;

    /**
     * If user.json exists and newFromJson accepts it, the parsed user is kept. If the file is
     * missing, empty or fails to parse, a fresh empty User replaces any half-filled one.
     */
    public static User getInstance()
    {
        if (mInstance == null)
        {
            File file = getUserFile();
            if (file.exists())
            {
                String userStr = FileUtils.readFileToString(file);
                if (userStr != null && userStr.length() > 0)
                {
                    // Assigned before parsing; if the parse fails, the reassignment below discards
                    // the partly filled object.
                    mInstance = new User();
                    if (mInstance.newFromJson(userStr))
                        return mInstance;
                }
            }
            mInstance = new User();
        }
        return mInstance;
    }

    private static File getUserFile()
    {
        return new File(StoreUtils.getStoreDir(), "user.json");
    }

    /**
     * The login password is cleared first, then the file is deleted, then Firebase auth is
     * dropped, then all prefs. Because the file is gone, the next getInstance returns an empty
     * User.
     */
    public void logout()
    {
        new Prefs().clearLoginPwd();
        File file = getUserFile();
        file.delete();
        FirebaseStorage.getInstance().unauth();
        new Prefs().clear();

        mInstance = null;
    }

    public static boolean isEmailValid(String email)
    {
        // Only checks that both characters appear somewhere, so "a.b@" passes; a null email
        // throws.
        return email.contains("@") && email.contains(".");
    }
    public static boolean isPasswordValid(String password)
    {
        // Requires at least 7 characters: "abcdef" (6) is rejected, "abcdefg" passes.
        return password.length() > 6;
    }

    public void setUserId(long userId)
    {
        this.mUserId = userId;
    }
    public long getUserId()
    {
        return this.mUserId;
    }

    public void setFirebaseToken(String firebaseToken)
    {
        this.mFirebaseToken = firebaseToken;
    }
    public boolean isFirebaseTokenExists()
    {
        // Only null counts as absent; an empty string is treated as a token and passed to
        // FirebaseStorage.auth in newFromJson.
        return mFirebaseToken != null;
    }
    public String getFirebaseToken()
    {
        return this.mFirebaseToken;
    }

    public void setAvatarHrefs(String bigHref, String smallHref)
    {
        mBigImageHref = bigHref;
        mAvatarHref = smallHref;
    }
    public String getAvatarHref()
    {
        return mAvatarHref;
    }

    public void setBigImage(String src)
    {
        this.mBigImageHref = src;
    }

    public String getBigImageHref()
    {
        return mBigImageHref;
    }

    @Override
    public boolean isAvatarExists()
    {
        // True once the server has given a non-empty big image href, even if no bitmap has been
        // loaded yet.
        return super.isAvatarExists() || 
                (mBigImageHref != null && mBigImageHref.length() > 0);
    }

    /**
     * onFinish gets true either from an immediate bitmap or from the store's later callback; a
     * null bitmap causes no call at all, so only success is ever reported.
     */
    public void downloadBigImage(final OnInitFinishedListener onFinish)
    {
        Bitmap bitmap = BigImageStore.getInstance().getBigImage(this.mBigImageHref, getName(), new AImageStore.OnImageReadyListener() {
            @Override
            public void OnImageReady(Bitmap bitmap) {
                if (bitmap != null)
                    onFinish.OnInitFinished(true);
            }
        });
        if (bitmap != null)
            onFinish.OnInitFinished(true);
    }

    public boolean isBigImageReady()
    {
        return BigImageStore.getInstance().isImageReady(mBigImageHref);
    }

    public void showAvatar(final ImageView imageView)
    {
        // An in-memory avatar wins and goes through ImagePreProcess. Otherwise a placeholder is
        // shown until the store callback replaces it.
        if (mSmallAvatar != null)
        {
            imageView.setImageBitmap(AvatarStore.getInstance().ImagePreProcess(null, mSmallAvatar));

            return;
        }
        Bitmap avatar = AvatarStore.getInstance().getAvatar(this.mAvatarHref, new AImageStore.OnImageReadyListener() {
            @Override
            public void OnImageReady(Bitmap bitmap) {
                imageView.setImageBitmap(bitmap);
            }
        });
        if (avatar != null)
            imageView.setImageBitmap(avatar);
        else
            imageView.setImageResource(R.drawable.avatar_placeholder);
    }

    public void showBigImage(final ImageView imageView)
    {
        // The in-memory big bitmap is shown as it is, without the preprocessing showAvatar
        // applies.
        if (mBigAvatar != null)
        {
            imageView.setImageBitmap(mBigAvatar);

            return;
        }
        Bitmap bitmap = BigImageStore.getInstance().getBigImage(this.mBigImageHref, getName(), new AImageStore.OnImageReadyListener() {
            @Override
            public void OnImageReady(Bitmap bitmap) {
                imageView.setImageBitmap(bitmap);
                // Forces a redraw, since this callback may arrive after the view was laid out with
                // the placeholder.
                imageView.invalidate();
            }
        });


        if (bitmap != null)
        {
            imageView.setImageBitmap(bitmap);
        }
        else {
            imageView.setImageResource(R.drawable.big_image_placeholder);
        }
    }

    /**
     * The big and small halves are resolved independently, each from memory first and then from
     * its store.
     */
    public void showBigAndSmallImage(final BigImageView imageView)
    {
        if (mBigAvatar != null)
        {
            imageView.setBigImage(mBigAvatar);
        }
        else
        {
            Bitmap bitmap = BigImageStore.getInstance().getBigImage(this.mBigImageHref, getName(), new AImageStore.OnImageReadyListener() {
                @Override
                public void OnImageReady(Bitmap bitmap) {
                    imageView.setBigImage(bitmap);
                }
            });

            if (bitmap != null) {
                imageView.setBigImage(bitmap);
            } else {
                imageView.setImageResource(R.drawable.big_image_placeholder);
            }
        }

        if (mSmallAvatar != null)
        {
            imageView.setSmallImage(mSmallAvatar);
        }
        else {
            Bitmap avatar = AvatarStore.getInstance().getAvatar(this.mAvatarHref, new AImageStore.OnImageReadyListener() {
                @Override
                public void OnImageReady(Bitmap bitmap) {
                    imageView.setSmallImage(bitmap);
                }
            });
            if (avatar != null)
                imageView.setSmallImage(avatar);
            else
                imageView.setImageResource(R.drawable.avatar_placeholder);
        }
    }

    public void saveImagesToDisk()
    {
        // Writes to the cache only when both the bitmap and its href are known, keyed by the full
        // URL built from the href.
        if (getBigImage() != null && mBigImageHref != null)
            BigImageStore.getInstance().saveLocalImage(ServerAPI.getBigImageFullUrl(this.mBigImageHref), getBigImage());

        if (getSmallAvatar() != null && mAvatarHref != null)
            AvatarStore.getInstance().saveLocalImage(ServerAPI.getAvatarFullUrl(this.mAvatarHref), getSmallAvatar());

    }

    /**
     * A JSON error is printed and swallowed, leaving any earlier file in place; returns this for
     * chaining.
     */
    public User saveToDisk()
    {
        try
        {
            FileUtils.writeStringAsFile(toJSONObject().toString(), getUserFile());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * A JSON round trip copies the profile fields that toJSONObject writes; the User-only fields
     * are then copied directly. The bitmaps and the answers list are shared, not cloned, and the
     * parse also re-runs Firebase auth when a token is present.
     */
    public static User copyUser(User mSignUpData) throws JSONException {
        User result = User.createFromJson(mSignUpData.toJSONObject());
        result.mUserId = mSignUpData.mUserId;
        result.mFirebaseToken = mSignUpData.mFirebaseToken;
        result.mBigImageHref = mSignUpData.mBigImageHref;
        result.mAvatarHref = mSignUpData.mAvatarHref;
        result.mAnswers = mSignUpData.mAnswers;
        result.mBigAvatar = mSignUpData.mBigAvatar;
        result.mSmallAvatar = mSignUpData.mSmallAvatar;
        return result;
    }

    /**
     * Same as copyUser but fills this object, and it leaves this object's in-memory bitmaps
     * untouched.
     */
    public void setDataFrom(User mSignUpData) throws JSONException
    {
        this.newFromJson(mSignUpData.toJSONObject());

        this.mUserId = mSignUpData.mUserId;
        this.mFirebaseToken = mSignUpData.mFirebaseToken;
        this.mBigImageHref = mSignUpData.mBigImageHref;
        this.mAvatarHref = mSignUpData.mAvatarHref;
        this.mAnswers = mSignUpData.mAnswers;
    }

    /**
     * Ignores the parse result, so a failed parse still returns a partly filled User; the String
     * overload below returns null instead.
     */
    public static User createFromJson(JSONObject json)
    {
        User user = new User();
        user.newFromJson(json);
        return user;
    }

    public static User createFromJson(String json)
    {
        User user = new User();
        if (user.newFromJson(json))
            return user;
        return null;
    }

    public boolean newFromJson(String json)
    {
        try {

            return newFromJson(new JSONObject(json));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * In the nested "user" shape, every listed key is required, and one missing key aborts with
     * false after earlier setters have already run. In the flat shape, only an id is required and
     * the other keys are optional. "token" is read from the top level in both shapes.
     */
    public boolean newFromJson(JSONObject json) {

        try
        {
            if (json.has("token"))
                this.setFirebaseToken(json.getString("token"));

            if (json.has("user"))
            {
                JSONObject jUser = json.getJSONObject("user");
                // Read with getInt, so the id must fit in an int before it is widened to long.
                setUserId(jUser.getInt("id"));
                setName(jUser.getString("name"));
                setAge(jUser.getInt("age"));
                setGenderId(jUser.getInt("gender"));
                setSexOrientationId(jUser.getInt("sexOrientation"));

                // "zodiac" takes precedence over "zodiac_id"; if neither is present, the zodiac is
                // left unchanged.
                if (jUser.has("zodiac"))
                    setZodiacId(jUser.getInt("zodiac"));
                else
                if (jUser.has("zodiac_id"))
                    this.setZodiacId(jUser.getInt("zodiac_id"));

                setCityName(jUser.getString("city"), null);

                setFacebookId(jUser.getString("facebookId"));

                setAvatarHrefs(jUser.getString("big_image"), jUser.getString("small_image"));
            }
            else
            {
                // "user_id", which is what toJSONObject writes, is preferred over the server's
                // "id".
                if (json.has("user_id"))
                    setUserId(json.getInt("user_id"));
                else
                    setUserId(json.getInt("id"));

                if (json.has("name"))
                    setName(json.getString("name"));

                if (json.has("age"))
                    setAge(json.getInt("age"));

                if (json.has("gender"))
                    setGenderId(json.getInt("gender"));

                if (json.has("sexOrientation"))
                    setSexOrientationId(json.getInt("sexOrientation"));

                if (json.has("zodiac"))
                    setZodiacId(json.getInt("zodiac"));
                else
                if (json.has("zodiac_id"))
                    this.setZodiacId(json.getInt("zodiac_id"));

                // "image" is preferred over "small_image". Passing null as the first argument
                // clears any big href, which is why "big_image" is checked afterwards.
                if (json.has("image"))
                    setAvatarHrefs(null, json.getString("image"));
                else
                if (json.has("small_image"))
                    setAvatarHrefs(null, json.getString("small_image"));

                if (json.has("big_image"))
                    setBigImage(json.getString("big_image"));

                // Falls back from "city" to "city_en" to "city_ru"; only the first key present is
                // used.
                if (json.has("city"))
                    setCityName(json.getString("city"), null);
                else
                if (json.has("city_en"))
                    setCityName(json.getString("city_en"), null);
                else
                if (json.has("city_ru"))
                    setCityName(json.getString("city_ru"), null);

                if (json.has("facebookId"))
                    setFacebookId(json.getString("facebookId"));
            }

            // Runs after every successful parse, including a reload from disk, so loading a stored
            // user with a token re-authenticates Firebase.
            if (this.isFirebaseTokenExists())
                FirebaseStorage.getInstance().auth(this.getFirebaseToken());

            return true;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Writes the flat shape that newFromJson's else branch reads back. org.json drops keys whose
     * value is null, so a null href or token stays null after a reload.
     */
    private JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("user_id", getUserId());

        json.put("name", getName());
        json.put("age", getAge());
        json.put("gender", getGenderId());
        json.put("sexOrientation", getSexOrientationId());
        json.put("zodiac", getZodiacId());
        json.put("image", this.mAvatarHref);
        json.put("big_image", this.mBigImageHref);
        json.put("city", getCityName());
        json.put("token", getFirebaseToken());
        json.put("facebookId", getFacebookId());
        return json;
    }

    public void setAnswers(ArrayList<Answer> answerArrayList) {
        mAnswers = answerArrayList;
    }

    public ArrayList<Answer> getAnswers() {
        return mAnswers;
    }

    public void removeAnswer(Answer mAnswer) {
        // Throws if setAnswers was never called, because the list is still null.
        mAnswers.remove(mAnswer);
    }

    /**
     * Copies both bitmaps from the sign-up data, then caches them to disk; the caching only
     * happens if the hrefs have already been set.
     */
    public void takeData(SignUpData signUpData) {
        if (signUpData == null )
            return;

        setSmallAvatar( signUpData.getSmallAvatar() );
        setBigImage( signUpData.getBigImage() );
        saveImagesToDisk();
    }

    public static void setGoToChatWithId(long chatWith)
    {
        sGoToChatWithId = chatWith;
    }

    public static long getGoToChatWithId() {
        return sGoToChatWithId;
    }

    @Override
    public String toString() {
        return "User("+mUserId+", "+getName()+")";
    }
}

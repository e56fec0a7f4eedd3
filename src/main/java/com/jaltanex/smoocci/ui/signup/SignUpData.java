/*
 * Holds the answers collected across the sign-up pages in one process-wide instance, created on
 * the first getInstance and dropped by destroyInstance. Each answer has a setter, a getter and an
 * exists check, with -1 for int fields and null for object fields meaning not set. The location is
 * kept with a flag telling whether it came from a chosen city or from device geolocation; the page
 * and adapter classes read this to decide whether the city page exists. Avatars are scaled when
 * assigned, and the object also carries Facebook login data and old and new passwords for a
 * password change.
 */
package com.jaltanex.smoocci.ui.signup;

import android.graphics.Bitmap;
import android.location.Location;

import com.facebook.AccessToken;
import com.jaltanex.smoocci.utils.DinamicDimensions;
import com.jaltanex.smoocci.utils.ImageUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SignUpData {

    private String mName;
    /**
     * Each isXExists compares against -1, so -1 cannot be stored as a real answer.
     */
    private int mAge = -1;
    private int mZodiacId = -1;
    private int mGenderId = -1;
    private Date mBirthday;
    private String mEmail;
    private String mCityName;
    private int mSexOrientationId = -1;


    /**
     * True when mGeoLocation came from setCityName rather than from device geolocation.
     */
    private boolean mIsCityLocation = false;
    private CityLocation mGeoLocation;

    private AccessToken mFacebookToken;
    private String mFacebookId;

    protected Bitmap mBigAvatar;
    protected Bitmap mSmallAvatar;

    //Change password data
    private String mOldPwd;
    private String mNewPwd;

    private String mPassword;

    private static SignUpData mInstance;

    /**
     * Replaces any current instance, discarding all collected answers.
     */
    public static void createInstance() {
        mInstance = new SignUpData();
    }

    public static void destroyInstance() {
        mInstance = null;
    }

    /**
     * Creates the instance on first use, so callers get a non-null object.
     */
    public static SignUpData getInstance() {
        if (mInstance == null) {
            createInstance();
        }
        return mInstance;
    }

    public void setName(String name) {
        // Strips carriage returns and line feeds so the name stays on one line; name must not be
        // null, since replace is called on it.
        mName = name.replace("\r","").replace("\n","");
    }

    public boolean isNameExists() {
        return mName != null;
    }

    public String getName() {
        return mName;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public boolean isEmailExists() {
        return mEmail != null;
    }

    public String getEmail() {
        return mEmail;
    }


    public void setPassword(String password) {
        mPassword = password;
    }

    public boolean isPasswordExists() {
        return mPassword != null;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setBirthday(String birthday) {
        // Expects month, day and four-digit year separated by slashes; on a parse failure the
        // stack trace is printed and the previous birthday stays.
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
        try {
            mBirthday = format.parse(birthday);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setBirthday(Date birthday) {
        mBirthday = birthday;
    }

    public boolean isBirthdayExists() {
        return mBirthday != null;
    }

    public Date getBirthday() {
        return mBirthday;
    }

    public void setAge(int age) {
        mAge = age;
    }

    public int getAge() {
        return mAge;
    }

    public boolean isAgeExists() {
        return mAge != -1;
    }

    public void setZodiacId(int zodiacId) {
        mZodiacId = zodiacId;
    }

    public int getZodiacId() {
        return mZodiacId;
    }

    public boolean isZodiacIdExists() {
        return mZodiacId != -1;
    }

    public void setGenderId(int genderId) {
        mGenderId = genderId;
    }

    public int getGenderId() {
        return mGenderId;
    }

    public boolean isGenderExists() {
        return mGenderId != -1;
    }

    public void setSexOrientationId(int sexOrientationId) {
        this.mSexOrientationId = sexOrientationId;
    }

    public int getSexOrientationId() {
        return mSexOrientationId;
    }

    public boolean isSexOrientationIdExists() {
        return mSexOrientationId != -1;
    }


    public void setGeoLocation(CityLocation geoLocation) {
        mGeoLocation = geoLocation;
        // A location set directly counts as device geolocation.
        mIsCityLocation = false;
    }


    public CityLocation getGeoLocation() {
        return mGeoLocation;
    }

    /**
     * True only for a non-null location not set through setCityName; when true the city page is
     * left out of the flow.
     */
    public boolean isGeolocated() {
        return !mIsCityLocation && mGeoLocation != null;
    }

    public void setCityName(String cityName, CityLocation location) {
        this.mCityName = cityName;
        // setGeoLocation clears the city flag, so it must run before the flag is set back to true.
        setGeoLocation(location);
        mIsCityLocation = true;
    }

    public boolean isCityNameExists() {
        return mCityName != null;
    }

    public String getCityName() {
        return mCityName;
    }

    /**
     * Stores and returns a copy fitted to the standard avatar size, the proportions the
     * rectangular crop uses.
     */
    public Bitmap setBigImage(Bitmap bigImage) {
        mBigAvatar = ImageUtils.scaleBitmapToFit(bigImage, DinamicDimensions.getInstance().AVATAR_STANDART_WIDTH, DinamicDimensions.getInstance().AVATAR_STANDART_HEIGHT);
        return mBigAvatar;
    }

    public Bitmap setSmallAvatar(Bitmap smallImage) {
        mSmallAvatar = ImageUtils.scaleBitmapToFit(smallImage, DinamicDimensions.getInstance().AVATAR_SMALL_WIDTH, DinamicDimensions.getInstance().AVATAR_SMALL_HEIGHT);
        return mSmallAvatar;
    }

    /**
     * Only the big image is checked; the small avatar may still be null.
     */
    public boolean isAvatarExists() {
        return mBigAvatar != null;
    }

    public Bitmap getBigImage() {
        return mBigAvatar;
    }

    public Bitmap getSmallAvatar() {
        return mSmallAvatar;
    }


    public void setFacebookToken(AccessToken facebookToken) {
        this.mFacebookToken = facebookToken;
    }

    public boolean isFacebookTokenExists() {
        return mFacebookToken != null;
    }

    public AccessToken getFacebookToken() {
        return mFacebookToken;
    }


    public void setFacebookId(String facebookId) {
        this.mFacebookId = facebookId;
    }

    public boolean isFacebookIdExists() {
        return mFacebookId != null;
    }

    public String getFacebookId() {
        return mFacebookId;
    }

    public void setPwdChangeInfo(String oldPwd, String newPwd){
        mOldPwd = oldPwd;
        mNewPwd = newPwd;
    }

    public String getOldPwd() {
        return mOldPwd;
    }

    public String getNewPwd() {
        return mNewPwd;
    }

    public static class CityLocation {

        public double latitude;
        public double longitude;
        public long time;
        public float accuracy;
        public String provider;

        /**
         * Used for a city picked by name: time, accuracy and provider stay 0, 0 and null.
         */
        public CityLocation(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        /**
         * Copies each field out of the platform Location.
         */
        public CityLocation(Location location) {
            this.latitude = location.getLatitude();
            this.longitude = location.getLongitude();
            this.time = location.getTime();
            this.accuracy = location.getAccuracy();
            this.provider = location.getProvider();
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public long getTime() {
            return time;
        }

        public float getAccuracy() {
            return accuracy;
        }

        public String getProvider() {
            return provider;
        }
    }

}

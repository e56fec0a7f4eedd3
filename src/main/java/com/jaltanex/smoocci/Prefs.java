/*
 * Keeps login data, answered-question flags, the available chat count and the push-token flag in
 * one private SharedPreferences file, and maps each chat group to a background. Every write uses
 * its own editor finished with apply, and every read supplies a default for a missing key. A Prefs
 * can only be built after TheApp.onCreate has run, because the file is opened through TheApp's
 * static context.
 */
package com.jaltanex.smoocci;

import android.content.Context;
import android.content.SharedPreferences;

import com.jaltanex.smoocci.firebase.FirebaseStorage;
import com.jaltanex.smoocci.model.GroupId;

public class Prefs {

    private static final String PREFS_NAME = "smoocci";

    private static final String KEY_FACEBOOK_ID = "facebook_id";
    private static final String KEY_LOGIN = "login";
    private static final String KEY_PWD = "pwd";
    private static final String KEY_LOGINED = "logined";
    private static final String KEY_ANSWERED = "answered_";
    private static final String KEY_AVAILABLE_CHATS = "available_chats";
    private static final String KEY_GCM_TOKEN_SENDED = "gcm_token_sended";

    private static final int[] CHAT_BACKGROUNDS = {R.drawable.chat_bg_0, R.drawable.chat_bg_1, R.drawable.chat_bg_2};

    private final SharedPreferences mPrefs;

    public Prefs() {
        mPrefs = TheApp.getStaticApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A null value deletes the key rather than storing null, so later reads get the getter's
     * default: an empty login or password, or a null Facebook id.
     */
    private static SharedPreferences.Editor putOrRemove(SharedPreferences.Editor editor, String key, String value) {
        return value == null ? editor.remove(key) : editor.putString(key, value);
    }

    public void setLoginPwd(String fbId, String email, String pwd) {
        SharedPreferences.Editor editor = mPrefs.edit();
        putOrRemove(editor, KEY_FACEBOOK_ID, fbId);
        putOrRemove(editor, KEY_LOGIN, email);
        putOrRemove(editor, KEY_PWD, pwd);
        // The logged-in flag is set even if all three values are null, and apply saves the four
        // changes as one edit.
        editor.putBoolean(KEY_LOGINED, true).apply();
    }

    public String getLogin() {
        return mPrefs.getString(KEY_LOGIN, "");
    }

    public String getPwd() {
        return mPrefs.getString(KEY_PWD, "");
    }

    public void setPwd(String pwd) {
        mPrefs.edit().putString(KEY_PWD, pwd).apply();
    }

    public String getFacebookId() {
        return mPrefs.getString(KEY_FACEBOOK_ID, null);
    }

    public boolean isLogined() {
        return mPrefs.getBoolean(KEY_LOGINED, false);
    }

    public void clearLoginPwd() {
        // Removes only the login keys. Answered questions, the chat count and the token flag stay,
        // unlike clear().
        mPrefs.edit().remove(KEY_FACEBOOK_ID).remove(KEY_LOGIN).remove(KEY_PWD).remove(KEY_LOGINED).apply();
    }

    public void clear() {
        mPrefs.edit().clear().apply();
    }

    public boolean isQuestionAnswered(int questionId) {
        // Each question gets its own key; for example, id 7 reads "answered_7". An id never marked
        // reads false.
        return mPrefs.getBoolean(KEY_ANSWERED + questionId, false);
    }

    public void markAsAnswered(int questionId) {
        mPrefs.edit().putBoolean(KEY_ANSWERED + questionId, true).apply();
    }

    public void setAvailableChatsCount(Integer count) {
        // Null removes the stored count, so getAvailableChatsCount falls back to
        // FirebaseStorage.MAX_AVAILABLE_CHAT_COUNT.
        if (count == null)
            mPrefs.edit().remove(KEY_AVAILABLE_CHATS).apply();
        else
            mPrefs.edit().putInt(KEY_AVAILABLE_CHATS, count).apply();
    }

    public int getAvailableChatsCount() {
        return mPrefs.getInt(KEY_AVAILABLE_CHATS, FirebaseStorage.MAX_AVAILABLE_CHAT_COUNT);
    }

    public int getBackgroundResId(GroupId groupId) {
        // The same group always gets the same background. The remainder keeps the hash's sign, so
        // abs is needed: a hash of -7 gives -7 % 3 = -1, abs gives 1, and the result is chat_bg_1.
        return CHAT_BACKGROUNDS[Math.abs(groupId.toString().hashCode() % CHAT_BACKGROUNDS.length)];
    }

    public boolean isGcmTokenSendedToServer() {
        return mPrefs.getBoolean(KEY_GCM_TOKEN_SENDED, false);
    }

    public void gcmTokenSendedToServer(boolean sended) {
        mPrefs.edit().putBoolean(KEY_GCM_TOKEN_SENDED, sended).apply();
    }
}

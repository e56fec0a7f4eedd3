/*
 * Exercises the settings screen with native graphics, so photos are told apart by the colour
 * actually drawn at a view's centre. Helpers send raw touch events to drag wheels and press the
 * orientation switcher, write single-colour JPEGs as gallery or camera photos, and run
 * PhotoCutterActivity and return its result to the settings. Saves are checked by counting POST
 * user/update-data requests and then by logging in again and reopening settings. The tests cover
 * saving edits, back with discard or apply, password rules, a refused update, cancelling the photo
 * flow and deleting an interest.
 */
package com.jaltanex.smoocci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jaltanex.smoocci.model.User;
import com.jaltanex.smoocci.network.OnResponseListener;
import com.jaltanex.smoocci.network.ServerAPI;
import com.jaltanex.smoocci.ui.SettingsActivity;
import com.jaltanex.smoocci.ui.cards.CardsActivity;
import com.jaltanex.smoocci.ui.questions.QuestionActivity;
import com.jaltanex.smoocci.ui.signup.PhotoCutterActivity;
import com.jaltanex.smoocci.ui.signup.SignUpData;
import com.jaltanex.smoocci.utils.ImageUtils;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest extends AppTestBase {

    /** The colour the user sees in the middle of a view. */
    private static int centerColor(View view) {
        // The bitmap matches the view's size, so the view must already be laid out:
        // Bitmap.createBitmap throws IllegalArgumentException for a width or height of 0.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Samples one pixel at the centre, e.g. (150, 225) for a 300 by 450 view, which falls
        // inside the photo rather than on its edges.
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    /**
     * Builds a single-pointer event with the same down and event time and no meta state,
     * dispatches it straight to the view and recycles it, since MotionEvent objects are pooled.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Drags a wheel up by the given number of rows, as a finger does. */
    private static void dragWheel(View wheel, int rows) {
        runFor(100);
        // Treats the wheel as five rows high: on a 250-pixel wheel a row is 50 pixels, so dragging
        // 2 rows moves the finger 100 pixels up from the centre.
        float row = wheel.getHeight() / 5f;
        float x = wheel.getWidth() / 2f;
        float y = wheel.getHeight() / 2f;
        touch(wheel, MotionEvent.ACTION_DOWN, x, y);
        touch(wheel, MotionEvent.ACTION_MOVE, x, y - row * rows);
        touch(wheel, MotionEvent.ACTION_UP, x, y - row * rows);
    }

    /**
     * Writes a 300 by 450 picture of one colour as a JPEG into the app's cache directory, where
     * the settings can read it as a picked or shot photo.
     */
    private static File jpeg(String name, int color) {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(300, 450, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ImageUtils.BitmapToJpgFile(bitmap, file);
        return file;
    }

    /** Cuts the picture in the PhotoCutterActivity the settings started and hands its result back. */
    private static void cut(SettingsActivity settings) {
        // The intent the settings started for the cutter both builds it and goes back with the
        // result, as startActivityForResult pairs them.
        Intent intent = waitForStartedActivity(PhotoCutterActivity.class);
        PhotoCutterActivity cutter = Robolectric.buildActivity(PhotoCutterActivity.class, intent).setup().get();
        cutter.findViewById(R.id.done_button).performClick();
        // The result code and data are only read once the cutter has finished.
        waitUntil("cut", cutter::isFinishing);
        shadowOf(settings).receiveResult(intent, shadowOf(cutter).getResultCode(), shadowOf(cutter).getResultIntent());
    }

    private static SettingsActivity openSettings() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /**
     * Per-channel tolerance of under 40, since JPEG and scaling shift colours slightly: Color.RED
     * (255, 0, 0) matches a drawn (230, 12, 8) but not (200, 0, 0), where red is off by 55.
     */
    private static boolean isColor(int expected, int actual) {
        return Math.abs(Color.red(expected) - Color.red(actual)) < 40 && Math.abs(Color.green(expected) - Color.green(actual)) < 40
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40;
    }

    @Test
    public void settingsFromCardsShowsProfileAndDoneSavesTheChanges() throws Exception {
        // Baseline count so only this test's saves are checked.
        int updates = requestCount("POST user/update-data");
        createUser("other1@example.com", "secret123", "Bob", 1, 55.75, 37.62);
        createUser("set1@example.com", "secret123", "Ann", 2, 55.75, 37.62);
        logIn("set1@example.com", "secret123");
        // The old photo href, to show after saving that the server holds a new one.
        String oldPhoto = User.getInstance().getBigImageHref();
        CardsActivity cards = Robolectric.buildActivity(CardsActivity.class).setup().get();
        cards.findViewById(R.id.settings_btn).performClick();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                waitForStartedActivity(SettingsActivity.class)).setup().get();

        View photo = settings.findViewById(R.id.photo);
        // The user's photo starts out drawing as blue, which lets the red and green replacements
        // be told from it.
        waitUntil("photo", () -> isColor(Color.BLUE, centerColor(photo)));
        assertEquals("Ann", text(settings, R.id.name));
        assertEquals("25", text(settings, R.id.age_title));
        assertEquals("Taurus", text(settings, R.id.zodiac_title));
        assertEquals("Moscow", text(settings, R.id.city_title));

        ((EditText) settings.findViewById(R.id.name)).setText("Anna");

        settings.findViewById(R.id.age_panel).performClick();
        // Two rows up on the age wheel turns 25 into 27, and one row on the zodiac wheel below
        // turns Taurus into Gemini.
        dragWheel(settings.findViewById(R.id.age_wheel), 2);
        settings.findViewById(R.id.card_ok).performClick();
        assertEquals("27", text(settings, R.id.age_title));

        settings.findViewById(R.id.zodiac_panel).performClick();
        dragWheel(settings.findViewById(R.id.zodiac_wheel), 1);
        settings.findViewById(R.id.card_ok).performClick();
        assertEquals("Gemini", text(settings, R.id.zodiac_title));

        View orientation = settings.findViewById(R.id.sw_sex_orientation);
        centerColor(orientation); // drawn, the switcher knows where its items are
        // 5/6 of the width is the middle of the switcher's right third; after saving, the
        // orientation reads back as 3.
        touch(orientation, MotionEvent.ACTION_DOWN, orientation.getWidth() * 5 / 6f, orientation.getHeight() / 2f);
        touch(orientation, MotionEvent.ACTION_UP, orientation.getWidth() * 5 / 6f, orientation.getHeight() / 2f);

        settings.findViewById(R.id.city_panel).performClick();
        EditText city = settings.findViewById(R.id.et_city);
        shadowOf(settings).setCurrentFocus(city); // the field the user types in has the focus
        // Three letters are enough for Kazan to come first in the predictions.
        city.setText("Kaz");
        waitUntil("city predictions", () -> shown(settings, R.id.prediction0));
        assertEquals("Kazan", text(settings, R.id.prediction0));
        settings.findViewById(R.id.prediction0).performClick();
        assertEquals("Kazan", text(settings, R.id.city_title));

        settings.findViewById(R.id.change_photo_button).performClick();
        settings.findViewById(R.id.gallery_panel).performClick();
        Intent gallery = nextStartedActivity();
        // Other activities may be started before the chooser, so intents are skipped until the
        // gallery chooser is found.
        while (!Intent.ACTION_CHOOSER.equals(gallery.getAction()))
            gallery = nextStartedActivity();
        shadowOf(settings).receiveResult(gallery, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(jpeg("red.jpg", Color.RED))));
        // The photo goes through the cutter twice: after the first result the settings start
        // another PhotoCutterActivity, and each is cut and handed back in turn.
        cut(settings);
        cut(settings);
        waitUntil("new photo", () -> isColor(Color.RED, centerColor(photo)));

        settings.findViewById(R.id.done_button).performClick();
        // Done finishes the screen at once; the save follows as one update-data request.
        assertTrue(settings.isFinishing());
        waitUntil("update-data", () -> requestCount("POST user/update-data") == updates + 1);
        runFor(300);

        // Logging out and in again reloads the profile from the server, so every field below is
        // checked as saved, not as still held by the screen.
        User.getInstance().logout();
        logIn("set1@example.com", "secret123");
        assertEquals(3, User.getInstance().getSexOrientationId());
        assertNotEquals(oldPhoto, User.getInstance().getBigImageHref());
        SettingsActivity again = openSettings();
        View photo2 = again.findViewById(R.id.photo);
        waitUntil("saved photo", () -> isColor(Color.RED, centerColor(photo2)));
        assertEquals("Anna", text(again, R.id.name));
        assertEquals("27", text(again, R.id.age_title));
        assertEquals("Gemini", text(again, R.id.zodiac_title));
        assertEquals("Kazan", text(again, R.id.city_title));
    }

    @Test
    public void leavingWithChangesAsksAndDiscardKeepsTheOldProfile() throws Exception {
        int updates = requestCount("POST user/update-data");
        createUser("set2@example.com", "secret123", "Ann", 2, 55.75, 37.62);
        logIn("set2@example.com", "secret123");
        installCamera();

        SettingsActivity settings = openSettings();
        View photo = settings.findViewById(R.id.photo);
        waitUntil("photo", () -> isColor(Color.BLUE, centerColor(photo)));
        ((EditText) settings.findViewById(R.id.name)).setText("Changed");
        settings.findViewById(R.id.change_photo_button).performClick();
        settings.findViewById(R.id.camera_panel).performClick();
        Intent shot = nextStartedActivity();
        while (!MediaStore.ACTION_IMAGE_CAPTURE.equals(shot.getAction()))
            shot = nextStartedActivity();
        // The capture intent names where the picture must be written; the green JPEG is moved
        // there as a camera app would save its shot, and RESULT_OK comes with no data.
        Uri output = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(jpeg("shot.jpg", Color.GREEN).renameTo(new File(output.getPath())));
        shadowOf(settings).receiveResult(shot, Activity.RESULT_OK, null);
        cut(settings);
        cut(settings);
        waitUntil("new photo", () -> isColor(Color.GREEN, centerColor(photo)));

        settings.findViewById(R.id.back_button).performClick();
        // Back with unsaved changes keeps the screen open and asks what to do with them.
        assertFalse(settings.isFinishing());
        settings.findViewById(R.id.discard_changes).performClick();
        assertTrue(settings.isFinishing());
        // No update-data request is sent even after waiting, so discard throws the edits away.
        runFor(500);
        assertEquals(updates, requestCount("POST user/update-data"));

        SettingsActivity again = openSettings();
        View photo2 = again.findViewById(R.id.photo);
        // The photo is still the old blue one and the name still Ann.
        waitUntil("old photo", () -> isColor(Color.BLUE, centerColor(photo2)));
        assertEquals("Ann", text(again, R.id.name));

        ((EditText) again.findViewById(R.id.name)).setText("Annie");
        again.findViewById(R.id.back_button).performClick();
        // Apply on the back dialog saves like done: the screen finishes and one update-data
        // request follows.
        again.findViewById(R.id.apply_changes).performClick();
        assertTrue(again.isFinishing());
        waitUntil("update-data", () -> requestCount("POST user/update-data") == updates + 1);
        User.getInstance().logout();
        logIn("set2@example.com", "secret123");
        assertEquals("Annie", User.getInstance().getName());
    }

    @Test
    public void passwordChangeNeedsTheSavedOldOneAndWorksOnNextLogin() throws Exception {
        int updates = requestCount("POST user/update-data");
        createUser("set3@example.com", "secret123", "Ann", 2, 55.75, 37.62);
        logIn("set3@example.com", "secret123");
        SettingsActivity settings = openSettings();
        ((EditText) settings.findViewById(R.id.et_old_pwd)).setText("wrongpass1");
        ((EditText) settings.findViewById(R.id.et_pwd1)).setText("newsecret1");
        settings.findViewById(R.id.done_button).performClick();
        assertFalse(settings.isFinishing());
        // A wrong old password shows pwd_error in the message view, keeps the screen open and
        // sends nothing.
        assertEquals(settings.getString(R.string.pwd_error), text(settings, R.id.msg));
        runFor(300);
        assertEquals(updates, requestCount("POST user/update-data"));

        // Dismisses the message before the retry with the right old password.
        settings.findViewById(R.id.ok).performClick();
        ((EditText) settings.findViewById(R.id.et_old_pwd)).setText("secret123");
        settings.findViewById(R.id.done_button).performClick();
        assertTrue(settings.isFinishing());
        // The new password is stored in Prefs once the server accepts it, and the login below uses
        // it.
        waitUntil("new password saved", () -> new Prefs().getPwd().equals("newsecret1"));
        assertEquals(updates + 1, requestCount("POST user/update-data"));

        User.getInstance().logout();
        logIn("set3@example.com", "newsecret1");

        // the right old password with no new one leaves the password as it is
        SettingsActivity again = openSettings();
        ((EditText) again.findViewById(R.id.et_old_pwd)).setText("newsecret1");
        again.findViewById(R.id.done_button).performClick();
        // An update is still sent, the second in this test, and the login after it with newsecret1
        // shows the password stayed the same.
        waitUntil("update-data", () -> requestCount("POST user/update-data") == updates + 2);
        runFor(300);
        User.getInstance().logout();
        logIn("set3@example.com", "newsecret1");
    }

    @Test
    public void anUpdateTheServerRefusesSaysWhy() throws Exception {
        long id = createUser("set5@example.com", "secret123", "Ann", 2, 55.75, 37.62);
        logIn("set5@example.com", "secret123");
        SignUpData elsewhere = new SignUpData(); // the password is changed on another phone
        // Changing the password straight through ServerAPI, with no listener, leaves the settings'
        // saved old password out of date.
        elsewhere.setPwdChangeInfo("secret123", "elsewhere1");
        int updates = requestCount("POST user/update-data");
        ServerAPI.getInstance().user_update_data(id, elsewhere, null);
        waitUntil("update-data", () -> requestCount("POST user/update-data") == updates + 1);

        SettingsActivity settings = openSettings();
        ((EditText) settings.findViewById(R.id.name)).setText("Annie");
        ((EditText) settings.findViewById(R.id.et_old_pwd)).setText("secret123");
        ((EditText) settings.findViewById(R.id.et_pwd1)).setText("newsecret1");
        settings.findViewById(R.id.done_button).performClick();
        // The screen finishes before the server answers; the refusal then reaches the user only as
        // the server's toast.
        assertTrue(settings.isFinishing());
        waitUntil("the server's answer", () -> "Wrong password".equals(lastToast()));
    }

    @Test
    public void cancellingTheCutterAndThenTheGalleryLeavesNoWaitIndicator() throws Exception {
        createUser("set6@example.com", "secret123", "Ann", 2, 55.75, 37.62);
        logIn("set6@example.com", "secret123");
        SettingsActivity settings = openSettings();
        settings.findViewById(R.id.change_photo_button).performClick();
        settings.findViewById(R.id.gallery_panel).performClick();
        Intent gallery = nextStartedActivity();
        while (!Intent.ACTION_CHOOSER.equals(gallery.getAction()))
            gallery = nextStartedActivity();
        shadowOf(settings).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg("red.jpg", Color.RED))));
        // Cancelling the cutter sends the user back to a new chooser, and cancelling that too must
        // leave no wait dialog shown.
        shadowOf(settings).receiveResult(waitForStartedActivity(PhotoCutterActivity.class), Activity.RESULT_CANCELED, null);
        Intent reopened = nextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, reopened.getAction());
        shadowOf(settings).receiveResult(reopened, Activity.RESULT_CANCELED, null);
        assertFalse(shown(settings, R.id.wait_dialog));
    }

    @Test
    public void deletingAnInterestAsksItsQuestionAgain() throws Exception {
        int deletes = requestCount("GET user/delete-interest");
        long id = createUser("set4@example.com", "secret123", "Ann", 2, 55.75, 37.62);
        logIn("set4@example.com", "secret123");
        boolean[] saved = new boolean[1];
        // Saves an answer through ServerAPI so the profile has an interest, Friendship, for the
        // settings to list.
        ServerAPI.getInstance().question_save_answer(id, 1, 101, new OnResponseListener() {
            @Override
            public void OnResponse(Object data) {
                saved[0] = true;
            }

            @Override
            public void OnErrorResponse(int code, JSONObject response) {
            }
        });
        waitUntil("answer saved", () -> saved[0]);

        SettingsActivity settings = openSettings();
        View interests = settings.findViewById(R.id.interests_layout);
        waitUntil("interest", () -> interests.findViewById(R.id.text) != null);
        TextView interest = interests.findViewById(R.id.text);
        assertEquals("Friendship", interest.getText().toString());

        ((View) interest.getParent()).performClick();
        settings.findViewById(R.id.ok).performClick();
        waitUntil("delete-interest", () -> requestCount("GET user/delete-interest") == deletes + 1);
        // The interest is gone from the list, and QuestionActivity opens to ask its question
        // again.
        assertNull(interests.findViewById(R.id.text));
        QuestionActivity question = Robolectric.buildActivity(QuestionActivity.class,
                waitForStartedActivity(QuestionActivity.class)).setup().get();
        assertEquals("What are you looking for here?", text(question, R.id.question_text));
    }
}

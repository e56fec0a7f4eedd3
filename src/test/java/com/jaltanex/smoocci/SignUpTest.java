/*
 * Walks the sign-up pager as a user would: from the start screen's sign-up button, through touch
 * drags on wheels, taps on switchers, typed fields, and answered permission, picker and cutter
 * intents, then checks what the server stored. openSignUp sets the shared controller and activity,
 * and closeSignUp tears them down after each test, so every test must open sign-up first. Intents
 * the activity starts for result are taken from the shadow queue by startedForResult and answered
 * with receiveResult. runFor after each step lets posted work run. Page numbers depend on
 * location: when the device location is known, the city page is dropped and the photo page becomes
 * page 6.
 */
package com.jaltanex.smoocci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jaltanex.smoocci.model.User;
import com.jaltanex.smoocci.ui.StartActivity;
import com.jaltanex.smoocci.ui.WelcomeActivity;
import com.jaltanex.smoocci.ui.cards.PreCardsActivity;
import com.jaltanex.smoocci.ui.signup.PhotoCutterActivity;
import com.jaltanex.smoocci.ui.signup.SignUpActivity;
import com.jaltanex.smoocci.utils.ImageUtils;

import java.io.File;
import java.io.OutputStream;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

public class SignUpTest extends AppTestBase {

    /**
     * Set by openSignUp; closeSignUp uses it after every test, so each test has to call
     * openSignUp.
     */
    private ActivityController<SignUpActivity> controller;
    private SignUpActivity activity;

    @After
    public void closeSignUp() {
        controller.pause().stop().destroy();           // as the system does with the finished activity
    }

    @Test
    public void newUserSignsUpThroughAllPagesAndCanLogInAgain() throws Exception {
        openSignUp();
        // Eight pages while the location is unknown, the city page included.
        assertEquals(8, dots());
        // The next button stays hidden until a name is typed.
        assertPage(0, false);

        type(R.id.et_name, "Alice");
        assertPage(0, true);
        next();
        drag(R.id.age_wheel, -3);                      // three rows up from 27
        next();
        tap(R.id.sw_gender, 2, 2);                     // woman
        tap(R.id.sw_sex_orientation, 2, 3);            // bi
        next();
        assertPage(3, true);
        // Back returns one page inside the activity; the gender choices are kept, so next still
        // shows.
        activity.onBackPressed();
        assertPage(2, true);
        next();
        drag(R.id.zodiac_wheel, 2);                    // two rows down from Libra (10)
        next();

        // geolocation page asks for the permission; granted, but the device knows no location: on to the email page
        assertPage(4, false);
        // The geolocation page's request must ask for exactly coarse location. No last known
        // location is set, so after the grant the page moves on to email.
        grant(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertPage(5, false);

        // The nanoTime suffix keeps the address unique across runs against the same server.
        String email = "alice" + System.nanoTime() + "@mail.example";
        type(R.id.et_email, email);
        type(R.id.et_pwd, "secret12");
        assertPage(5, true);
        next();

        assertPage(6, false);
        type(R.id.et_city, "San");
        // prediction3 showing means four rows are filled.
        waitUntil("four cities", () -> shown(activity, R.id.prediction3));
        type(R.id.et_city, "San D");                  // fewer cities: no row keeps an earlier one
        waitUntil("one city", () -> "San Diego".equals(text(activity, R.id.prediction0)));
        assertFalse(shown(activity, R.id.prediction1));
        // pickCity types a new prefix and clicks the first prediction, which must be the expected
        // city.
        pickCity("Kaz", "Kazan");
        assertPage(6, true);
        next();

        assertPage(7, false);
        assertEquals(8, dots());
        // Apply stays disabled until a photo has been chosen and cut.
        assertFalse(activity.findViewById(R.id.apply_photo_button).isEnabled());
        pickFromGallery();
        activity.findViewById(R.id.apply_photo_button).performClick();

        // Robolectric does not launch started activities, so the welcome activity is built from
        // the intent the sign-up activity started.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, waitForStartedActivity(WelcomeActivity.class)).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(welcome.getString(R.string.welcome_msg_f, "Alice"), text(welcome, R.id.welcome_msg));
        assertNotNull(((ImageView) welcome.findViewById(R.id.avatar)).getDrawable());
        welcome.findViewById(R.id.progress_button).performClick();
        assertNotNull(waitForStartedActivity(PreCardsActivity.class));

        // Logs in with the new credentials; the asserts below compare the user singleton with the
        // choices made on each page.
        logIn(email, "secret12");
        User user = User.getInstance();
        assertEquals("Alice", user.getName());
        // 30 comes from the age wheel starting at 27 and dragging three rows up (rows = -3), so a
        // row up adds a year.
        assertEquals(30, user.getAge());
        // Gender and orientation are both item 2, tapped on a two-item and a three-item switcher.
        assertEquals(2, user.getGenderId());
        assertEquals(2, user.getSexOrientationId());
        // 8 is Libra (10) moved two rows down, so a row down lowers the id by one.
        assertEquals(8, user.getZodiacId());
        assertEquals("Kazan", user.getCityName());
        assertTrue(user.getAvatarHref().length() > 0 && user.getBigImageHref().length() > 0);
    }

    @Test
    public void deviceLocationSkipsTheCityPageAndCameraPhotoSignsUp() throws Exception {
        // With the permission already granted, no request intent appears. A network fix is
        // planted, and its city is asserted at the end.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(59.94);
        here.setLongitude(30.31);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        openSignUp();
        type(R.id.et_name, "Boris");
        // Four clicks pass the name, age, gender and zodiac pages with their initial wheel and
        // switcher values.
        for (int i = 0; i < 4; i++)
            next();

        // the page located the device and went on by itself: no city page, one dot less
        assertPage(5, false);
        // The city page is gone: seven dots, and the photo page is page 6.
        assertEquals(7, dots());
        type(R.id.et_email, "boris" + System.nanoTime() + "@mail.example");
        type(R.id.et_pwd, "secret12");
        next();
        assertPage(6, false);
        takeWithCamera();
        activity.findViewById(R.id.apply_photo_button).performClick();

        waitForStartedActivity(WelcomeActivity.class);
        // The city name comes from the planted coordinates, with no city typed.
        assertEquals("Saint Petersburg", User.getInstance().getCityName());
    }

    @Test
    public void emailPageAcceptsOnlyValidDataAndTakenEmailShowsServerMessage() throws Exception {
        String taken = "taken" + System.nanoTime() + "@mail.example";
        // Registered before sign-up, so the server already knows this email.
        createUser(taken, "password1", "Olga", 2, 55.75, 37.61);
        // the permission is there, but the device knows no location: the geolocation page goes on to the email page
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        openSignUp();
        type(R.id.et_name, "Carol");
        for (int i = 0; i < 4; i++)
            next();
        assertPage(5, false);

        type(R.id.et_email, "carol@mail");
        // Moving focus to the password checks the email: "carol@mail" is marked as an error, and
        // so is the five-character password.
        type(R.id.et_pwd, "12345");                    // leaving the email field
        assertBackground(R.id.et_email, R.drawable.edit_bg_error);
        assertBackground(R.id.et_pwd, R.drawable.edit_bg_error);
        assertPage(5, false);
        // An eight-character password clears its error, but next stays hidden while the email is
        // invalid.
        type(R.id.et_pwd, "secret12");
        assertBackground(R.id.et_pwd, R.drawable.edit_bg);
        assertPage(5, false);

        type(R.id.et_email, taken);
        // A well-formed email shows next at once; the server's taken check only reports once focus
        // leaves the field.
        assertPage(5, true);
        activity.findViewById(R.id.et_pwd).requestFocus();
        waitUntil("email taken toast", () -> "Email занят!!!".equals(lastToast()));
        // The toast and error background do not hide next, so the sign-up goes on and the server
        // refuses it only at the final submit.
        assertBackground(R.id.et_email, R.drawable.edit_bg_error);

        next();
        pickCity("Mos", "Moscow");
        next();
        pickFromGallery();
        activity.findViewById(R.id.apply_photo_button).performClick();
        waitUntil("server message", () -> shown(activity, R.id.msg));
        assertEquals("This email is already taken", text(activity, R.id.msg));
        // On the server's refusal the activity stays open on the sign-up pages.
        assertFalse(activity.isFinishing());
    }

    /** A phone whose shared storage is removed or unmounted: the app gets no external cache folder. */
    @Implements(Environment.class)
    public static class ShadowNoSharedStorage extends ShadowEnvironment {
        /**
         * An empty array of app cache dirs makes getExternalCacheDir return null, which the test
         * asserts before going on.
         */
        @Implementation
        protected static File[] buildExternalStorageAppCacheDirs(String packageName) {
            return new File[0];
        }
    }

    @Test
    @Config(shadows = ShadowNoSharedStorage.class)
    public void withoutSharedStorageAGalleryPhotoSignsUp() throws Exception {
        // Permission granted but no location, so the pages match the email test and no permission
        // request appears.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        openSignUp();
        // Confirms the shadow is active before a photo is picked.
        assertNull(RuntimeEnvironment.getApplication().getExternalCacheDir());
        type(R.id.et_name, "Dora");
        for (int i = 0; i < 4; i++)
            next();
        type(R.id.et_email, "dora" + System.nanoTime() + "@mail.example");
        type(R.id.et_pwd, "secret12");
        next();
        pickCity("Kaz", "Kazan");
        next();
        // The gallery picture is written to the internal cache dir, which this shadow leaves in
        // place.
        pickFromGallery();
        activity.findViewById(R.id.apply_photo_button).performClick();
        waitForStartedActivity(WelcomeActivity.class);
    }

    // ---------------------------------------- the user's hands ----------------------------------------

    private void openSignUp() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The sign-up button is only clicked once the start screen shows its buttons panel.
        waitUntil("start buttons", () -> shown(start, R.id.buttons_panel));
        start.findViewById(R.id.signup_button).performClick();
        // Built from the intent that StartActivity started, so SignUpActivity gets the same
        // extras.
        controller = Robolectric.buildActivity(SignUpActivity.class, waitForStartedActivity(SignUpActivity.class)).setup();
        activity = controller.get();
        runFor(100);
    }

    private void next() {
        // progress_button is the next button whose visibility assertPage checks.
        activity.findViewById(R.id.progress_button).performClick();
        runFor(100);
    }

    private void type(int id, String text) {
        EditText field = activity.findViewById(id);
        // Focus first, so the field that had focus loses it and its checks run, as when a user
        // taps another field.
        field.requestFocus();
        field.setText(text);
        runFor(100);
    }

    /** Drags the page's wheel (through its touch area) by the given number of rows (positive: down) and lets go. */
    private void drag(int wheel, int rows) {
        View view = activity.findViewById(R.id.touch_view);
        // A row is one fifth of the wheel's height. For a 500-pixel wheel a row is 100 pixels, and
        // rows = -3 ends 300 pixels above the middle of the touch area.
        float row = activity.findViewById(wheel).getHeight() / 5f;
        float y = view.getHeight() / 2f;
        // Events go to the touch_view overlay, not the wheel. The move is made in two steps,
        // half-way and then full, before letting go at the end point.
        touch(view, MotionEvent.ACTION_DOWN, 10, y);
        touch(view, MotionEvent.ACTION_MOVE, 10, y + rows * row / 2);
        touch(view, MotionEvent.ACTION_MOVE, 10, y + rows * row);
        touch(view, MotionEvent.ACTION_UP, 10, y + rows * row);
        runFor(100);
    }

    /** Taps item (1-based) of a switcher with the given number of items. */
    private void tap(int id, int item, int count) {
        View view = activity.findViewById(id);
        // Nothing is shown: the off-screen bitmap only runs the switcher's own drawing code once
        // before it is touched.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        // x is the middle of the item's slot. Item 2 of 3 on a 300-pixel view gives 300*3/6 = 150,
        // and item 2 of 2 gives 300*3/4 = 225.
        float x = view.getWidth() * (2 * item - 1) / (2f * count);
        touch(view, MotionEvent.ACTION_DOWN, x, view.getHeight() / 2f);
        touch(view, MotionEvent.ACTION_UP, x, view.getHeight() / 2f);
        runFor(100);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Returns the event to the MotionEvent pool once it has been dispatched.
        event.recycle();
    }

    private void pickCity(String typed, String city) {
        type(R.id.et_city, typed);
        waitUntil("city predictions", () -> shown(activity, R.id.prediction0));
        assertEquals(city, text(activity, R.id.prediction0));
        activity.findViewById(R.id.prediction0).performClick();
        // The longer wait lets the page apply the chosen city.
        runFor(500);
    }

    private void takeWithCamera() throws Exception {
        installCamera();

        activity.findViewById(R.id.camera_panel).performClick();
        // The camera panel asks for storage and camera access in one request, and grant checks
        // that the set matches.
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        Intent capture = startedForResult(MediaStore.ACTION_IMAGE_CAPTURE).intent;
        // The app supplies the output Uri, and the test writes a JPEG there as a camera app would.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            picture().compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // No data intent is needed: the photo is already at the output Uri.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        // Two cutter rounds follow each photo, first a non-circle cut and then a circle cut.
        cut(false);
        cut(true);
    }

    private static Bitmap picture() {
        // A solid 600x800 image; only that it encodes and decodes matters.
        Bitmap bitmap = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.MAGENTA);
        return bitmap;
    }

    private void pickFromGallery() throws Exception {
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.jpg");
        ImageUtils.BitmapToJpgFile(picture(), picture);
        // Checked before the click because grant waits for a request, which only appears while
        // storage access is missing.
        boolean granted = activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        activity.findViewById(R.id.gallery_panel).performClick();
        if (!granted)
            grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowActivity.IntentForResult chooser = startedForResult(Intent.ACTION_CHOOSER);
        // Answers the chooser as a gallery would, with a file Uri to the saved picture.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        cut(false);
        cut(true);
    }

    /** Answers the cutter the photo page started: done, and its result back to the sign-up activity. */
    private void cut(boolean circle) {
        Intent started = startedForResult(PhotoCutterActivity.class.getName()).intent;
        // The default is the opposite of the expected value, so a missing extra fails the assert.
        assertEquals(circle, started.getBooleanExtra(PhotoCutterActivity.IS_CIRCLE_ID, !circle));
        PhotoCutterActivity cutter = Robolectric.buildActivity(PhotoCutterActivity.class, started).setup().get();
        cutter.findViewById(R.id.done_button).performClick();
        waitUntil("crop", cutter::isFinishing);
        // The cutter's own result code and intent go back to the sign-up activity, as if the
        // cutter had returned.
        shadowOf(activity).receiveResult(started, shadowOf(cutter).getResultCode(), shadowOf(cutter).getResultIntent());
        runFor(200);
    }

    /** The user grants the permissions the activity asks for, answered as the system answers. */
    private void grant(String... permissions) {
        Intent request = startedForResult(PackageManager.ACTION_REQUEST_PERMISSIONS).intent;
        String[] asked = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // Order does not matter here, and Set.of would throw if either array held a duplicate.
        assertEquals(Set.of(permissions), Set.of(asked));
        // Also granted in the shadow application, so later checkSelfPermission calls see the
        // grant.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[asked.length]));
        runFor(200);
    }

    /** Waits for the activity to start an intent for result with the given action or component class. */
    private ShadowActivity.IntentForResult startedForResult(String actionOrClass) {
        // A one-element array lets the lambda hand the match back out.
        final ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
        waitUntil(actionOrClass, () -> {
            ShadowActivity.IntentForResult started;
            // Each poll drains the queue, and non-matching intents are dropped, so an intent that
            // was passed over cannot be found by a later call.
            while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
                Intent intent = started.intent;
                // && binds tighter than ||: a match is an equal action, or a component whose class
                // name is equal.
                if (actionOrClass.equals(intent.getAction()) || intent.getComponent() != null && actionOrClass.equals(intent.getComponent().getClassName())) {
                    found[0] = started;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private void assertBackground(int id, int drawable) {
        // Compares the resource id the background was created from, not the drawable object.
        assertEquals(drawable, shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId());
    }

    private int dots() {
        return ((LinearLayout) activity.findViewById(R.id.dots_layout)).getChildCount();
    }

    /** The pager shows the page, its dot is the selected one, and the next button shows when it should. */
    private void assertPage(int page, boolean nextShown) {
        assertEquals(page, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        LinearLayout dots = activity.findViewById(R.id.dots_layout);
        for (int i = 0; i < dots.getChildCount(); i++) {
            int res = shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId();
            // Only the dot at the page index may use round_selected, and every other dot must be
            // round_unselected.
            assertEquals("dot " + i, i == page ? R.drawable.round_selected : R.drawable.round_unselected, res);
        }
        assertEquals("next button on page " + page, nextShown, shown(activity, R.id.progress_button));
    }
}

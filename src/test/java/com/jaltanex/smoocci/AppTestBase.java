/*
 * Base class for the Robolectric tests. Before each test it starts the backend replacement if none
 * is running yet, publishes its URL as a system property, and gives the app package a signature.
 * The helpers advance the main looper in short steps while background threads run, then report
 * what the app did: started activities, toasts, view texts and how often the server saw a given
 * request. logIn and signUp go through the app's ServerAPI, while createUser posts a multipart
 * sign-up straight to the server. installCamera makes image capture resolvable and registers a
 * provider for the media authority.
 */
package com.jaltanex.smoocci;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.jaltanex.backend.SmoocciServer;
import com.jaltanex.smoocci.network.MultipartUtility;
import com.jaltanex.smoocci.network.OnResponseListener;
import com.jaltanex.smoocci.network.ServerAPI;
import com.jaltanex.smoocci.ui.signup.SignUpData;
import com.jaltanex.smoocci.utils.ImageUtils;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Starts the backend replacement once per test JVM and points the app at it; waits for the app's work. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static SmoocciServer server;

    /**
     * Protected and non-static, so a subclass can override it to start the server another way.
     */
    protected SmoocciServer startServer() {
        return SmoocciServer.start();
    }

    @Before
    public void pointAppAtServer() {
        // The property is set only when the server is first started. Later tests reuse both the
        // server and the URL.
        if (server == null) {
            server = startServer();
            System.setProperty("smoocci.server", server.getUrl());
        }
        // an installed app is signed; Robolectric's package has no signatures until the host gives one
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.jaltanex.smoocci").signatures = new Signature[]{new Signature("00")};
    }

    /** Runs the main looper (advancing its clock) until the condition holds, letting background threads work. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        // The deadline is 20 seconds of wall-clock time. fail throws an AssertionError, which ends
        // the loop.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            // Each round moves the looper clock 50 ms and runs the tasks that are then due. The 10
            // ms real sleep gives background threads time to work, so app timers run faster than
            // real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interruption is rethrown unchecked, so callers need no throws clause.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Unlike waitUntil, this runs for the full time with no exit condition. runFor(200) makes at
     * most about 20 rounds, which advances the looper clock by up to about a second.
     */
    protected static void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static Intent nextStartedActivity() {
        // Each call removes and returns the next recorded start intent, or null once the queue is
        // empty.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    protected static Intent waitForStartedActivity(Class<? extends Activity> cls) {
        // The result is held in a one-element array because the lambda can only capture
        // effectively final variables.
        final Intent[] found = new Intent[1];
        waitUntil("start of " + cls.getSimpleName(), () -> {
            Intent intent;
            // Draining the queue throws away intents for other activities, so a later call cannot
            // see them.
            while ((intent = nextStartedActivity()) != null) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        // Non-null here, because waitUntil fails the test if no matching intent ever appears.
        return found[0];
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static String text(Activity activity, int id) {
        // Throws if the id is missing or the view is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        // A missing view counts as not shown. isShown also requires every ancestor to be visible.
        return view != null && view.isShown();
    }

    protected static int requestCount(String request) {
        // Counts exact matches in the server's request log, for example "POST chat/is-new".
        int count = 0;
        for (String r : server.getRequests())
            if (r.equals(request))
                count++;
        return count;
    }

    /** Logs in through the app's own ServerAPI, as the login form does, and waits for the answer. */
    protected static void logIn(String email, String password) {
        // A one-element array lets the anonymous listener set a flag that the wait condition
        // reads.
        final boolean[] done = new boolean[1];
        ServerAPI.getInstance().login(email, password, new OnResponseListener() {
            @Override
            public void OnResponse(Object data) {
                done[0] = true;
            }

            @Override
            public void OnErrorResponse(int code, JSONObject response) {
                fail("login failed: " + code + " " + response);
            }
        });
        waitUntil("login of " + email, () -> done[0]);
    }

    /** A camera app on the phone, and the media scanner the framework asks about its file output. */
    protected static void installCamera() {
        // Framework calls to the MediaStore authority now reach MediaScanner instead of finding no
        // provider.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // Makes ACTION_IMAGE_CAPTURE resolve to a camera activity, so app code that looks for a
        // camera finds one.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    /**
     * Only call does real work: it returns the given path as a file Uri under EXTRA_STREAM. The
     * other methods are no-op stubs that return null or 0.
     */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Sends the sign-up as the photo page does, after the pages filled the data (a photo and a Moscow location added). */
    protected static void signUp(SignUpData data) {
        data.setGeoLocation(new SignUpData.CityLocation(55.75, 37.61));
        // One blank 60x90 bitmap serves as both the big image and the small avatar.
        Bitmap photo = Bitmap.createBitmap(60, 90, Bitmap.Config.ARGB_8888);
        data.setBigImage(photo);
        data.setSmallAvatar(photo);
        final boolean[] signedUp = new boolean[1];
        ServerAPI.getInstance().signup(data, new OnResponseListener() {
            @Override
            public void OnResponse(Object response) {
                signedUp[0] = true;
            }

            @Override
            public void OnErrorResponse(int code, JSONObject response) {
            }
        });
        waitUntil("sign-up", () -> signedUp[0]);
    }

    /** Signs a user up with the backend replacement as the app's sign-up does; answers the user id. */
    protected static long createUser(String email, String password, String name, int gender, double lat, double lng) throws Exception {
        // A 20x30 solid blue JPEG in the cache is uploaded as both image0 and image1.
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "user.jpg");
        Bitmap bitmap = Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ImageUtils.BitmapToJpgFile(bitmap, image);
        MultipartUtility multipart = new MultipartUtility(server.getUrl() + "/api/v1/user/signup", "UTF-8");
        multipart.addFormField("name", name);
        multipart.addFormField("email", email);
        multipart.addFormField("password", password);
        // The age is fixed at 25, which is why the chat list rows read "Name, 25".
        multipart.addFormField("age", 25);
        multipart.addFormField("gender", gender);
        multipart.addFormField("sex_orientation", 1);
        multipart.addFormField("zodiac", 5);
        multipart.addFormField("lat", lat);
        multipart.addFormField("lng", lng);
        multipart.addFilePart("image0", image);
        multipart.addFilePart("image1", image);
        // finish ends the multipart body, and the user id is read from the JSON answer's user.id.
        multipart.finish();
        JSONObject json = multipart.getJSONResponse();
        return json.getJSONObject("user").getLong("id");
    }
}

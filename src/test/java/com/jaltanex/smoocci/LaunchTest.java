/*
 * Launches with nothing saved: the start screen sends exactly one GET app/status and shows the
 * Facebook, sign-in and sign-up buttons and a terms link holding the terms_of_use_link text.
 */
package com.jaltanex.smoocci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jaltanex.smoocci.ui.StartActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends AppTestBase {

    @Test
    public void freshInstallShowsStartScreen() {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        waitUntil("start buttons", () -> shown(activity, R.id.buttons_panel));

        assertEquals(1, requestCount("GET app/status"));
        assertTrue(shown(activity, R.id.facebook_button));
        assertTrue(shown(activity, R.id.signin_button));
        assertTrue(shown(activity, R.id.signup_button));
        assertTrue(text(activity, R.id.terms_link).contains(activity.getString(R.string.terms_of_use_link)));
    }
}

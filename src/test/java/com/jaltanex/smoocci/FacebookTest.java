/*
 * Runs Facebook sign-in with the profile passed to LoginManager.setTestProfile, counting GET
 * user/check-facebook-email requests to see whether the app looked the email up. A new profile
 * leads into sign-up with its name, age, gender and email filled in and is recognised on the next
 * sign-in; a known email with a plus goes straight to PreCards; a saved Facebook login the server
 * rejects at launch logs out; a null profile leaves the start screen as it was.
 */
package com.jaltanex.smoocci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.facebook.login.LoginManager;
import com.jaltanex.smoocci.model.User;
import com.jaltanex.smoocci.ui.StartActivity;
import com.jaltanex.smoocci.ui.cards.CardsActivity;
import com.jaltanex.smoocci.ui.cards.PreCardsActivity;
import com.jaltanex.smoocci.ui.signup.SignUpActivity;
import com.jaltanex.smoocci.ui.signup.SignUpData;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Facebook sign-in with the profile the test sets on the Facebook stand-in. */
public class FacebookTest extends AppTestBase {

    /**
     * Opens a new start screen, waits for its buttons and taps the Facebook button; the activity
     * is returned so a caller can check it stayed.
     */
    private static StartActivity facebookSignIn() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        waitUntil("start buttons", () -> shown(start, R.id.buttons_panel));
        start.findViewById(R.id.facebook_button).performClick();
        return start;
    }

    @Test
    public void newUserSignsUpPrefilledAndIsKnownNextTime() throws Exception {
        // Olga exists so that the cards screen has a card to show once the Facebook user gets
        // there.
        createUser("fb.other@mail.example", "secret-pwd", "Olga", 1, 55.75, 37.61);
        // A birthday 30 years and 10 days back has already passed this year, so the age computed
        // from it is 30, checked after the first page, not 29.
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -30);
        birthday.add(Calendar.DATE, -10);
        LoginManager.setTestProfile(new JSONObject().put("id", "fb-1001").put("name", "Anna Petrova")
                .put("email", "anna.fb@mail.example").put("gender", "female")
                .put("birthday", new SimpleDateFormat("MM/dd/yyyy").format(birthday.getTime())));

        int checks = requestCount("GET user/check-facebook-email");
        facebookSignIn();
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class, waitForStartedActivity(SignUpActivity.class)).setup().get();
        assertEquals(checks + 1, requestCount("GET user/check-facebook-email"));
        assertEquals("Anna Petrova", text(signUp, R.id.et_name));
        assertEquals(7, ((ViewGroup) signUp.findViewById(R.id.dots_layout)).getChildCount()); // no email page
        // Each progress click moves one page on: after one click the age from the birthday is in
        // SignUpData, after two the gender from "female" (id 2) and the Facebook email.
        signUp.findViewById(R.id.progress_button).performClick();
        runFor(300);
        SignUpData data = SignUpData.getInstance();
        assertEquals(30, data.getAge());
        signUp.findViewById(R.id.progress_button).performClick();
        runFor(300);
        assertEquals(2, data.getGenderId());
        assertEquals("anna.fb@mail.example", data.getEmail());

        // the rest of the pages, as they would fill it
        data.setZodiacId(4);
        signUp(data);
        // With the account now on the server, the second Facebook sign-in skips sign-up and goes
        // through PreCards to the cards.
        User.getInstance().logout();

        facebookSignIn();
        Robolectric.buildActivity(PreCardsActivity.class, waitForStartedActivity(PreCardsActivity.class)).setup();
        CardsActivity cards = Robolectric.buildActivity(CardsActivity.class, waitForStartedActivity(CardsActivity.class)).setup().get();
        waitUntil("a card", () -> text(cards, R.id.card_name).startsWith("Olga,"));
        assertEquals("Anna Petrova", User.getInstance().getName());
        assertEquals("fb-1001", new Prefs().getFacebookId());
    }

    @Test
    public void aKnownEmailWithAPlusIsFoundAndGoesToTheCards() throws Exception {
        createUser("olga+fb@mail.example", "secret-pwd", "Olga", 2, 55.75, 37.61);
        LoginManager.setTestProfile(new JSONObject().put("id", "fb-3003").put("name", "Olga Sidorova")
                .put("email", "olga+fb@mail.example").put("gender", "female"));
        facebookSignIn();
        // Reaching PreCards shows the email with a plus was matched to the existing account
        // instead of leading into sign-up.
        waitForStartedActivity(PreCardsActivity.class);
    }

    @Test
    public void savedLoginTheServerNoLongerKnowsLogsOutToStartScreen() {
        // A saved Facebook id with no password, for an email the server has no account for.
        new Prefs().setLoginPwd("fb-2002", "gone.fb@mail.example", null);
        int checks = requestCount("GET user/check-facebook-email");
        // The first start screen tries the saved login and starts a new StartActivity when it
        // fails; that second one is the screen that shows the buttons.
        Robolectric.buildActivity(StartActivity.class).setup();
        StartActivity start = Robolectric.buildActivity(StartActivity.class, waitForStartedActivity(StartActivity.class)).setup().get();
        waitUntil("start buttons", () -> shown(start, R.id.buttons_panel));
        assertEquals(checks + 1, requestCount("GET user/check-facebook-email"));
        assertFalse(new Prefs().isLogined());
    }

    @Test
    public void noProfileCancelsAndStartScreenStays() {
        // No profile acts as a cancelled Facebook login: no email check, no new activity, and the
        // start buttons stay.
        LoginManager.setTestProfile(null);
        int checks = requestCount("GET user/check-facebook-email");
        StartActivity start = facebookSignIn();
        runFor(1000);
        assertEquals(checks, requestCount("GET user/check-facebook-email"));
        assertNull(nextStartedActivity());
        assertTrue(shown(start, R.id.buttons_panel));
    }
}

/*
 * Covers email login: a login that reaches the cards and stores the credentials in Prefs, logins
 * refused by the server or by the form, the forgot-password form, a relaunch that logs in with
 * saved credentials, saved credentials the server refuses, and logout from settings. Screens the
 * app opens are built from the intents it started, and counts of POST user/login requests show
 * when a login was actually sent.
 */
package com.jaltanex.smoocci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.jaltanex.smoocci.ui.ForgotActivity;
import com.jaltanex.smoocci.ui.LoginActivity;
import com.jaltanex.smoocci.ui.SettingsActivity;
import com.jaltanex.smoocci.ui.StartActivity;
import com.jaltanex.smoocci.ui.cards.CardsActivity;
import com.jaltanex.smoocci.ui.cards.PreCardsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Log in with email, forgot password, stay logged in, log out. */
public class LoginTest extends AppTestBase {

    private static final String PWD = "secret-pwd";

    /**
     * Builds the activity from the intent the app itself started for that class, so each screen is
     * reached by the app's own navigation.
     */
    private static <T extends Activity> T start(Class<T> cls) {
        return Robolectric.buildActivity(cls, waitForStartedActivity(cls)).setup().get();
    }

    private static StartActivity startScreen(StartActivity activity) {
        waitUntil("start buttons", () -> shown(activity, R.id.buttons_panel));
        return activity;
    }

    /** Follows PreCards to the cards screen and waits for the other user's card. */
    private static CardsActivity reachCards(String otherName) {
        // PreCards has to be set up first, since the CardsActivity intent waited for next is
        // started after it.
        start(PreCardsActivity.class);
        CardsActivity cards = start(CardsActivity.class);
        waitUntil("a card", () -> text(cards, R.id.card_name).startsWith(otherName + ","));
        return cards;
    }

    private static void submit(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.et_email)).setText(email);
        ((EditText) login.findViewById(R.id.et_pwd)).setText(password);
        login.findViewById(R.id.login_button).performClick();
    }

    @Test
    public void logInWithEmailReachesCardsAndSavesCredentials() throws Exception {
        // Olga is created first so that Ivan, once logged in, has her card to reach.
        createUser("login.other@mail.example", PWD, "Olga", 2, 55.75, 37.61);
        createUser("login.me@mail.example", PWD, "Ivan", 1, 55.75, 37.61);
        StartActivity start = startScreen(Robolectric.buildActivity(StartActivity.class).setup().get());
        start.findViewById(R.id.signin_button).performClick();
        LoginActivity login = start(LoginActivity.class);
        submit(login, "login.me@mail.example", PWD);

        reachCards("Olga");
        // The login form finishes itself once the login goes through.
        assertTrue(login.isFinishing());
        Prefs prefs = new Prefs();
        assertTrue(prefs.isLogined());
        assertEquals("login.me@mail.example", prefs.getLogin());
        assertEquals(PWD, prefs.getPwd());
    }

    @Test
    public void badLoginsStayOnTheForm() throws Exception {
        createUser("wrong.pwd@mail.example", PWD, "Ivan", 1, 55.75, 37.61);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        submit(login, "wrong.pwd@mail.example", "other-pwd");
        // The toast text is the server's own error message, so the server did check this login.
        waitUntil("server message", () -> "Wrong email or password".equals(lastToast()));
        assertFalse(login.isFinishing());
        assertFalse(new Prefs().isLogined());

        // Neither of the next two submissions reaches the server: one email has no @ and the other
        // password is refused by the form itself; runFor gives any request time to appear in the
        // count.
        int requests = requestCount("POST user/login");
        submit(login, "wrong.pwd.mail.example", PWD);
        submit(login, "wrong.pwd@mail.example", "123456");
        runFor(500);
        assertEquals(requests, requestCount("POST user/login"));
    }

    @Test
    public void forgotPassword() throws Exception {
        createUser("forgot@mail.example", PWD, "Ivan", 1, 55.75, 37.61);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.forgot_button).performClick();
        ForgotActivity forgot = start(ForgotActivity.class);

        ((EditText) forgot.findViewById(R.id.et_email)).setText("nobody@mail.example");
        // An address with no account gives the error toast and keeps the form open for another
        // try.
        forgot.findViewById(R.id.send_button).performClick();
        waitUntil("error toast", () -> ShadowToast.showedToast(forgot.getString(R.string.reset_password_error_msg)));
        assertFalse(forgot.isFinishing());

        ((EditText) forgot.findViewById(R.id.et_email)).setText("forgot@mail.example");
        forgot.findViewById(R.id.send_button).performClick();
        // lastToast rather than showedToast, since the error toast from the first try was also
        // shown.
        waitUntil("success toast", () -> forgot.getString(R.string.reset_password_success_msg).equals(lastToast()));
        assertTrue(forgot.isFinishing());
    }

    @Test
    public void newLaunchLogsInWithSavedCredentials() throws Exception {
        createUser("stay.other@mail.example", PWD, "Olga", 2, 55.75, 37.61);
        createUser("stay.me@mail.example", PWD, "Ivan", 1, 55.75, 37.61);
        // logIn saves the credentials the next launch uses; the count is taken after it so only
        // the launch's own login is counted.
        logIn("stay.me@mail.example", PWD);
        int logins = requestCount("POST user/login");

        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        reachCards("Olga");
        assertEquals(logins + 1, requestCount("POST user/login"));
        assertTrue(start.isFinishing());
    }

    @Test
    public void failedAutoLoginLogsOutToStartScreen() throws Exception {
        createUser("stale@mail.example", PWD, "Ivan", 1, 55.75, 37.61);
        // Saved credentials whose password no longer matches the account, with no Facebook id.
        new Prefs().setLoginPwd(null, "stale@mail.example", "changed-pwd");

        // The first start screen tries the saved login and, when the server refuses it, starts the
        // StartActivity that is then checked for its buttons.
        Robolectric.buildActivity(StartActivity.class).setup();
        startScreen(start(StartActivity.class));
        assertFalse(new Prefs().isLogined());
    }

    @Test
    public void logOutFromSettings() throws Exception {
        createUser("logout.other@mail.example", PWD, "Olga", 2, 55.75, 37.61);
        createUser("logout.me@mail.example", PWD, "Ivan", 1, 55.75, 37.61);
        logIn("logout.me@mail.example", PWD);
        Robolectric.buildActivity(StartActivity.class).setup();
        CardsActivity cards = reachCards("Olga");
        // Firebase has a signed-in user before logout, so the later null shows logout signed it
        // out.
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());

        cards.findViewById(R.id.settings_btn).performClick();
        Intent settingsIntent = waitForStartedActivity(SettingsActivity.class);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        settings.findViewById(R.id.logout).performClick();
        assertTrue(settings.isFinishing());
        // Hands the settings' result code to the cards screen as a device would when settings
        // finishes; Robolectric does not pass results between built activities on its own.
        shadowOf(cards).receiveResult(settingsIntent, shadowOf(settings).getResultCode(), null);

        startScreen(start(StartActivity.class));
        assertFalse(new Prefs().isLogined());
        assertNull(new Prefs().getFacebookId());
        // The saved login is emptied to "", while the Facebook id is removed altogether.
        assertEquals("", new Prefs().getLogin());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        // A launch after logout sends no login request and stays on the start screen.
        int logins = requestCount("POST user/login");
        startScreen(Robolectric.buildActivity(StartActivity.class).setup().get());
        assertEquals(logins, requestCount("POST user/login"));
    }
}

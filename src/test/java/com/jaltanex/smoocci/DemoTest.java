/*
 * Drives the demo path: the start screen offers sign-in but no sign-up, sign-in opens sign-up, and
 * finishing sign-up opens DemoInfoActivity. The countdown there is checked against the target time
 * given to the server in startServer, down to the minute, and its seconds digits are watched for
 * change.
 */
package com.jaltanex.smoocci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;


import com.jaltanex.backend.SmoocciServer;
import com.jaltanex.smoocci.model.User;
import com.jaltanex.smoocci.ui.DemoInfoActivity;
import com.jaltanex.smoocci.ui.StartActivity;
import com.jaltanex.smoocci.ui.signup.SignUpActivity;
import com.jaltanex.smoocci.ui.signup.SignUpData;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Demo mode: app/status answers demo with a date 2 days 3 hours 4 minutes 45 seconds ahead. */
public class DemoTest extends AppTestBase {

    @Override
    protected SmoocciServer startServer() {
        // Epoch seconds plus 183885: (2*24+3) = 51 hours, 51*60+4 = 3064 minutes, 3064*60 = 183840
        // seconds, plus 45. With 45 seconds on top, the minutes digit reads 04 until those seconds
        // run out, which the check of 02 03 04 below needs.
        return SmoocciServer.start(System.currentTimeMillis() / 1000 + ((2 * 24 + 3) * 60 + 4) * 60 + 45);
    }

    @Test
    public void demoSignInLeadsThroughSignUpToCountdown() throws Exception {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        waitUntil("demo start buttons", () -> shown(start, R.id.buttons_panel));
        // findViewById gives null, so in demo mode the sign-up button is not in the view tree at
        // all.
        assertNull(start.findViewById(R.id.signup_button));
        start.findViewById(R.id.signin_button).performClick();
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class, waitForStartedActivity(SignUpActivity.class)).setup().get();

        // the sign-up pages fill the data and the photo page signs up, then tells the activity it is done
        SignUpData data = SignUpData.getInstance();
        data.setName("Demo User");
        data.setEmail("demo.user@mail.example");
        data.setPassword("secret-pwd");
        data.setAge(25);
        data.setGenderId(1);
        data.setSexOrientationId(1);
        data.setZodiacId(3);
        signUp(data);
        signUp.onFinishSignup();

        DemoInfoActivity info = Robolectric.buildActivity(DemoInfoActivity.class, waitForStartedActivity(DemoInfoActivity.class)).setup().get();
        assertEquals(String.valueOf(User.getInstance().getUserId()), text(info, R.id.number));
        // Days, hours and minutes as two digits each, 02 03 04, from the offset in startServer;
        // the seconds are left out because they count down while the screen loads.
        assertEquals("0203" + "04", text(info, R.id.number_day0) + text(info, R.id.number_day1) + text(info, R.id.number_hour0)
                + text(info, R.id.number_hour1) + text(info, R.id.number_min0) + text(info, R.id.number_min1));
        // Each round keeps the current seconds text and waits until it differs, so two rounds show
        // the countdown keeps ticking.
        for (int tick = 0; tick < 2; tick++) {
            String seconds = text(info, R.id.number_sec0) + text(info, R.id.number_sec1);
            waitUntil("the next second", () -> !seconds.equals(text(info, R.id.number_sec0) + text(info, R.id.number_sec1)));
        }
    }
}

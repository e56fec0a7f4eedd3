package com.jaltanex.smoocci.ui.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.jaltanex.smoocci.AppTestBase;
import com.jaltanex.smoocci.R;
import com.jaltanex.smoocci.gcm.GCM;
import com.jaltanex.smoocci.gcm.RegistrationIntentService;
import com.jaltanex.smoocci.model.CardsStorage;
import com.jaltanex.smoocci.model.QuestionStore;
import com.jaltanex.smoocci.network.OnResponseListener;
import com.jaltanex.smoocci.network.ServerAPI;
import com.jaltanex.smoocci.ui.BlockedActivity;
import com.jaltanex.smoocci.ui.questions.QuestionActivity;

import in.arjsna.swipecardlib.SwipeCardView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Jobs 7-10: the gate after login, browsing cards, questions, blocking a user. Each test has cities of its own. */
public class CardsTest extends AppTestBase {

    private static final String PWD = "password1";
    private static final double[] MOSCOW = {55.75, 37.61}, PITER = {59.93, 30.33}, KYIV = {50.45, 30.52},
            KHARKIV = {49.99, 36.23}, MINSK = {53.90, 27.55}, LYON = {45.76, 4.83}, MADRID = {40.41, -3.70},
            PARIS = {48.85, 2.35}, BERLIN = {52.52, 13.40}, LONDON = {51.50, -0.12};

    // ------------------------------------------------------------------ gate

    @Test
    public void gateLetsAUserWhoIsNotBlockedOnToTheCards() throws Exception {
        user("gate@x.com", "Gina", LONDON);
        int expiredTimeAsked = requestCount("GET chat/get-expired-time");
        Activity gate = gate("gate@x.com");

        waitForStartedActivity(CardsActivity.class);
        assertTrue(gate.isFinishing());
        assertEquals(expiredTimeAsked + 1, requestCount("GET chat/get-expired-time"));
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void gateShowsABlockedUserTheBlockedScreenWhichBackCannotLeave() throws Exception {
        server.blockUser(user("blocked@x.com", "Bob", LONDON));
        gate("blocked@x.com");

        Intent blocked = waitForStartedActivity(BlockedActivity.class);
        assertEquals(null, nextStartedActivity());
        BlockedActivity screen = Robolectric.buildActivity(BlockedActivity.class, blocked).setup().get();
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
    }

    // ------------------------------------------------------------------ helpers

    private static long user(String email, String name, double[] place) throws Exception {
        return createUser(email, PWD, name, 1, place[0], place[1]);
    }

    /** Saves answers through the app's own network classes, as QuestionActivity does. */
    private static void answer(long userId, int... answerIds) {
        for (int answerId : answerIds) {
            final boolean[] done = new boolean[1];
            ServerAPI.getInstance().question_save_answer(userId, answerId / 100, answerId, new OnResponseListener() {
                public void OnResponse(Object o) { done[0] = true; }
                public void OnErrorResponse(int code, JSONObject response) { }
            });
            waitUntil("answer " + answerId, () -> done[0]);
        }
    }

    /** Logs in afresh (no cards, questions or push registration left from an earlier user of this JVM) and opens the gate. */
    private static Activity gate(String email) throws Exception {
        for (Class<?> c : new Class<?>[]{CardsStorage.class, GCM.class}) {
            Field f = c.getDeclaredField("mInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
        QuestionStore.reset();
        logIn(email, PWD);
        return Robolectric.buildActivity(PreCardsActivity.class).setup().get();
    }

    private static CardsActivity cards(String email) throws Exception {
        gate(email);
        return Robolectric.buildActivity(CardsActivity.class, waitForStartedActivity(CardsActivity.class)).setup().get();
    }

    private static View topCard(CardsActivity cards) {
        ViewGroup pager = cards.findViewById(R.id.cards);
        return pager.getChildCount() == 0 ? null : pager.getChildAt(pager.getChildCount() - 1);
    }

    private static void waitForCard(CardsActivity cards, String name) {
        waitUntil("card " + name, () -> topCard(cards) != null && name.equals(text(topCard(cards), R.id.card_name)));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView && view.isShown())
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    /** What a view draws: its texts, and "online" for a dot. */
    private static List<String> drawn(View view) {
        List<String> out = new ArrayList<>();
        view.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                out.add(text);
            }

            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                out.add("online");
            }
        });
        return out;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Next: the top card flies out (300 ms), then the next one shows, once loaded. */
    private static void next(CardsActivity cards) {
        cards.findViewById(R.id.next_btn).performClick();
        idle(400);
        waitUntil("a card", () -> topCard(cards) != null);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static void tap(CardsActivity cards) {
        View pager = cards.findViewById(R.id.cards);
        touch(pager, MotionEvent.ACTION_DOWN, pager.getWidth() / 2f, pager.getHeight() / 3f);
        touch(pager, MotionEvent.ACTION_UP, pager.getWidth() / 2f, pager.getHeight() / 3f);
        idle(700);
    }

    private static void swipeLeft(CardsActivity cards) {
        View pager = cards.findViewById(R.id.cards);
        float x = pager.getWidth() * 0.8f, y = pager.getHeight() / 3f;
        touch(pager, MotionEvent.ACTION_DOWN, x, y);
        for (float dx = 0; dx <= pager.getWidth() * 0.6f; dx += 20)
            touch(pager, MotionEvent.ACTION_MOVE, x - dx, y);
        touch(pager, MotionEvent.ACTION_UP, x - pager.getWidth() * 0.6f, y);
    }
}

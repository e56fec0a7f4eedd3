/*
 * Checks the flow after login against the test backend. Each test makes users with user(), which
 * places them at a city's coordinates, and saves their question answers with answer() through the
 * app's own ServerAPI. It then opens the screens as one of those users. Every login goes through
 * gate(), which clears the CardsStorage and GCM singletons and QuestionStore, logs in and builds
 * PreCardsActivity; cards() then builds the CardsActivity the gate started. Assertions read the
 * top card of the pager, count backend requests by method and path with requestCount, and poll
 * with waitUntil, so each test reads a request count before the action it measures.
 */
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
import com.jaltanex.smoocci.model.GroupId;
import com.jaltanex.smoocci.model.QuestionStore;
import com.jaltanex.smoocci.network.OnResponseListener;
import com.jaltanex.smoocci.network.ServerAPI;
import com.jaltanex.smoocci.ui.BlockedActivity;
import com.jaltanex.smoocci.ui.questions.QuestionActivity;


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

    /**
     * Every user made by user() gets this password and gate() logs in with it, so the two must
     * stay the same value.
     */
    private static final String PWD = "password1";
    /**
     * Each city is a two-number array whose [0] and [1] user() passes on to createUser; the
     * fallback test needs KYIV and KHARKIV to share a country and MINSK to have no other user near
     * it.
     */
    private static final double[] MOSCOW = {55.75, 37.61}, PITER = {59.93, 30.33}, KYIV = {50.45, 30.52},
            KHARKIV = {49.99, 36.23}, MINSK = {53.90, 27.55}, LYON = {45.76, 4.83}, MADRID = {40.41, -3.70},
            PARIS = {48.85, 2.35}, BERLIN = {52.52, 13.40}, LONDON = {51.50, -0.12}, ROME = {41.90, 12.49}, VIENNA = {48.20, 16.37};

    // ------------------------------------------------------------------ gate

    @Test
    public void gateLetsAUserWhoIsNotBlockedOnToTheCards() throws Exception {
        user("gate@x.com", "Gina", LONDON);
        // Read before the gate, so the assertion below counts only the get-expired-time request
        // this gate makes, whatever earlier tests sent.
        int expiredTimeAsked = requestCount("GET chat/get-expired-time");
        Activity gate = gate("gate@x.com");

        waitForStartedActivity(CardsActivity.class);
        // The gate finishes itself once it has forwarded a user who is not blocked to the cards.
        assertTrue(gate.isFinishing());
        assertEquals(expiredTimeAsked + 1, requestCount("GET chat/get-expired-time"));
        // Returns the oldest service start not yet read from the application, which must be the
        // push registration service.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void gateShowsABlockedUserTheBlockedScreenWhichBackCannotLeave() throws Exception {
        // blockUser takes the id that user() returns, so Bob is blocked on the backend before he
        // ever logs in.
        server.blockUser(user("blocked@x.com", "Bob", LONDON));
        gate("blocked@x.com");

        Intent blocked = waitForStartedActivity(BlockedActivity.class);
        // Nothing was started after the blocked screen, so the gate did not also open the cards.
        assertEquals(null, nextStartedActivity());
        // Built from the intent the gate sent, so the screen sees the same extras the real launch
        // would.
        BlockedActivity screen = Robolectric.buildActivity(BlockedActivity.class, blocked).setup().get();
        // Still not finishing after back, so the user cannot leave the blocked screen this way.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
    }

    // ------------------------------------------------------------------ browse cards

    @Test
    public void browseCardsWithDetailsNextAndSwipe() throws Exception {
        // Cyril lives in another city, so he must never appear among Anna's Moscow cards, even
        // when they are reloaded.
        user("cyril@x.com", "Cyril", PITER);
        long boris = user("boris@x.com", "Boris", MOSCOW);
        // answer() takes the question from answerId / 100, so 101, 201 and 301 answer questions 1,
        // 2 and 3; Boris matches all of Anna's answers and shows 100%.
        answer(boris, 101, 201, 301);
        // Vera answers question 1 as Anna does but question 2 differently (202 against 201), which
        // gives the 50% checked on her card later.
        answer(user("vera@x.com", "Vera", MOSCOW), 101, 202);
        answer(user("me@x.com", "Anna", MOSCOW), 101, 201, 301);
        // Boris's online flag in the Realtime Database; the card then paints the dot that drawn()
        // reports as "online".
        FirebaseDatabase.getInstance().getReference("Connections/" + boris + "/Online").setValue(1);

        CardsActivity cards = cards("me@x.com");
        // Cards show the name and an age; every user made through user() is expected at 25.
        waitForCard(cards, "Boris, 25");
        View card = topCard(cards);
        assertEquals(cards.getString(R.string.taurus), text(card, R.id.card_zodiac_title));
        assertEquals(R.drawable.taurus, shadowOf(((ImageView) card.findViewById(R.id.card_zodiac_icon)).getDrawable()).getCreatedFromResId());
        // Read with drawn(), since the percentage is painted as text on the view's canvas, not
        // held in a TextView.
        assertEquals(List.of("100%"), drawn(card.findViewById(R.id.conformity)));
        assertEquals(List.of("online"), drawn(card.findViewById(R.id.isonline)));

        tap(cards);
        assertTrue(shown(cards, R.id.card_topinfo_panel));
        assertEquals("Moscow", text(cards, R.id.city));
        assertTrue(shown(cards, R.id.additional_panel));
        // The interests header, then the labels of Boris's three answers in order, as texts()
        // collects only shown TextViews depth-first.
        assertEquals(List.of(cards.getString(R.string.interests), "Friendship", "Yes", "Yes"), texts(cards.findViewById(R.id.additional_panel)));
        cards.findViewById(R.id.x).performClick();
        // 700 ms lets the panel's closing run out before it is checked as hidden.
        idle(700);
        assertFalse(shown(cards, R.id.card_topinfo_panel));

        cards.findViewById(R.id.next_btn).performClick();
        waitForCard(cards, "Vera, 25");
        assertEquals(List.of("50%"), drawn(topCard(cards).findViewById(R.id.conformity)));
        // An empty list: Vera has no online flag, so no circle is drawn for her.
        assertEquals(List.of(), drawn(topCard(cards).findViewById(R.id.isonline)));

        swipeLeft(cards);
        waitForCard(cards, "Boris, 25"); // the city's cards again, reloaded as they ran out
    }

    @Test
    public void cardsComeFromTheCountryWhenTheCityHasNoneAndFromAllWhenTheCountryHasNone() throws Exception {
        user("olena@x.com", "Olena", KYIV);
        user("taras@x.com", "Taras", KHARKIV);
        // Kharkiv has no other user, so Olena's card can only come from the country level.
        waitForCard(cards("taras@x.com"), "Olena, 25");

        user("alone@x.com", "Ales", MINSK);
        // Counted just before opening, so the difference below covers only Ales's card loads.
        int asked = requestCount("GET user/get-cards");
        CardsActivity cards = cards("alone@x.com");
        // Any card will do, since the level covering all users holds every user made so far in
        // this JVM.
        waitUntil("a card from anywhere", () -> topCard(cards) != null);
        assertEquals(asked + 3, requestCount("GET user/get-cards")); // city, country, all
    }

    @Test
    public void moreCardsAreLoadedAsTheyRunOut() throws Exception {
        for (int i = 1; i <= 11; i++)
            user("lyon" + i + "@x.com", "Lyon" + i, LYON);
        user("lea@x.com", "Lea", LYON);
        CardsActivity cards = cards("lea@x.com");
        // Expects Lyon1 to Lyon10 in the order they were made; Lea herself is never shown her own
        // card.
        for (int i = 1; i <= 10; i++) {
            waitForCard(cards, "Lyon" + i + ", 25");
            next(cards);
        }
        waitForCard(cards, "Lyon11, 25"); // the 11th comes from the second page
    }

    @Test
    public void cardsStartAgainFromTheFirstAfterSettings() throws Exception {
        user("rita@x.com", "Rita", ROME);
        user("remo@x.com", "Remo", ROME);
        user("rocco@x.com", "Rocco", ROME);
        // Romy has answered the three start questions, so no question screen comes before
        // browsing.
        answer(user("romy@x.com", "Romy", ROME), 101, 201, 301);
        CardsActivity cards = cards("romy@x.com");
        waitForCard(cards, "Rita, 25");
        // From Rita, four nexts show Remo, Rocco, Rita again from the reloaded list, and Remo; the
        // fifth card that would start a question is not reached.
        for (int i = 0; i < 4; i++)
            next(cards);
        waitForCard(cards, "Remo, 25"); // the city's cards again, from the second round
        // Lets the last card's load settle before Settings opens.
        runFor(300);

        cards.findViewById(R.id.settings_btn).performClick();
        // The settings screen is started for a result; cancelling it with no data is enough to
        // make the deck start over.
        Intent settings = shadowOf(cards).getNextStartedActivityForResult().intent;
        shadowOf(cards).receiveResult(settings, Activity.RESULT_CANCELED, null);
        waitForCard(cards, "Rita, 25");
    }

    @Test
    public void aLevelWithOnePersonKeepsShowingThatCard() throws Exception {
        user("vito@x.com", "Vito", VIENNA);
        answer(user("greta@x.com", "Greta", VIENNA), 101, 201, 301);
        CardsActivity cards = cards("greta@x.com");
        waitForCard(cards, "Vito, 25");
        for (int i = 0; i < 3; i++) {
            // Each next empties the one-card level and the reload brings Vito back, three times in
            // a row.
            next(cards);
            waitForCard(cards, "Vito, 25");
        }
    }

    @Test
    public void aUserWhoBlockedEveryoneElseIsAskedForCardsOncePerZone() throws Exception {
        long me = user("hermit@x.com", "Hugo", LONDON);
        // Blocks, one call at a time through the app's ServerAPI, every id below the new user's
        // own; each call's group id is built by GroupId from the two ids.
        for (long id = 1; id < me; id++) {
            // A one-element array, since the anonymous listener cannot assign a local variable;
            // errors are ignored, so a failed call just leaves waitUntil waiting.
            final boolean[] done = new boolean[1];
            ServerAPI.getInstance().user_block(me, new GroupId(me, id).toString(), id, new OnResponseListener() {
                public void OnResponse(Object o) { done[0] = true; }
                public void OnErrorResponse(int code, JSONObject response) { }
            });
            waitUntil("block " + id, () -> done[0]);
        }
        int asked = requestCount("GET user/get-cards");
        CardsActivity cards = cards("hermit@x.com");
        // A full second lets any further reload happen, so the count below would catch a fourth
        // request.
        runFor(1000);
        assertEquals(asked + 3, requestCount("GET user/get-cards")); // city, country, all, and no more
        // Null means the pager has no child at all, so no card is shown.
        assertEquals(null, topCard(cards));
    }

    // ------------------------------------------------------------------ questions

    @Test
    public void startQuestionsComeBeforeBrowsingAndTheAnswerShowsInInterests() throws Exception {
        user("pierre@x.com", "Pierre", PARIS);
        answer(user("marie@x.com", "Marie", PARIS), 101, 201, 301);
        // Counted before Pierre logs in, so each answer below adds exactly one save request.
        int saved = requestCount("POST question/save-answer");
        // Pierre has answered nothing, so three start questions are expected before any card.
        cards("pierre@x.com");

        List<String> asked = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // waitForStartedActivity returns the intent the app sent; the question screen is built
            // from it to read its text.
            QuestionActivity question = Robolectric.buildActivity(QuestionActivity.class, waitForStartedActivity(QuestionActivity.class)).setup().get();
            asked.add(text(question, R.id.question_text));
            assertTrue(shown(question, R.id.answer0_panel));
            idle(1000); // the answers take clicks after a second
            question.findViewById(R.id.answer1_panel).performClick();
            // A final copy for the lambda: with saved at 4 the loop waits for 5, 6 and 7.
            int expected = saved + i + 1;
            waitUntil("answer saved", () -> requestCount("POST question/save-answer") == expected);
            // The question screen closes after its answer is saved.
            assertTrue(question.isFinishing());
        }
        assertEquals(List.of("What are you looking for here?", "Do you smoke?", "Do you want children?"), asked);
        runFor(300);
        // No fourth question follows the three start questions.
        assertEquals(null, nextStartedActivity());

        // Marie logs in afresh through the gate and should find Pierre in her Paris cards.
        CardsActivity marie = cards("marie@x.com");
        waitForCard(marie, "Pierre, 25");
        tap(marie);
        // Pierre chose the second answer each time, and those labels now show on his card.
        assertEquals(List.of(marie.getString(R.string.interests), "A relationship", "No", "No"), texts(marie.findViewById(R.id.additional_panel)));
    }

    @Test
    public void aQuestionComesAfterEveryFiveCardsAndAnAnsweredOneIsNotAskedAgain() throws Exception {
        answer(user("ruiz@x.com", "Ruiz", MADRID), 101, 201, 301);
        user("mar@x.com", "Mar", MADRID);
        answer(user("sol@x.com", "Sol", MADRID), 101, 201, 301);
        CardsActivity cards = cards("sol@x.com");
        waitForCard(cards, "Ruiz, 25");
        runFor(300);

        List<String> asked = new ArrayList<>();
        for (int round = 0; round < 2; round++) {
            for (int i = 1; i <= 5; i++) {
                // Checked before each next, so a question arriving before the fifth card fails
                // here.
                assertEquals(null, nextStartedActivity());
                next(cards);
            }
            QuestionActivity question = Robolectric.buildActivity(QuestionActivity.class, waitForStartedActivity(QuestionActivity.class)).setup().get();
            asked.add(text(question, R.id.question_text));
            idle(1000);
            question.findViewById(R.id.answer0_panel).performClick();
        }
        // Different texts show that the question answered in the first round was not asked again.
        assertNotEquals(asked.get(0), asked.get(1));
    }

    // ------------------------------------------------------------------ block

    @Test
    public void blockingAUserFromTheCardKeepsTheirCardAway() throws Exception {
        user("carlos@x.com", "Carlos", BERLIN);
        user("dana@x.com", "Dana", BERLIN);
        answer(user("emil@x.com", "Emil", BERLIN), 101, 201, 301);
        CardsActivity cards = cards("emil@x.com");
        waitForCard(cards, "Carlos, 25");
        // Counted after the cards load, so the wait below sees only the block sent from the menu.
        int blocks = requestCount("POST user/block");

        topCard(cards).findViewById(R.id.more_options_button).performClick();
        // More options opens a PopupWindow; Robolectric returns the latest one shown, and its
        // block item sends the request.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.menu_block).performClick();
        waitUntil("user/block", () -> requestCount("POST user/block") == blocks + 1);
        // Carlos's card leaves the deck once he is blocked.
        waitForCard(cards, "Dana, 25");
        next(cards);
        // Next from Dana reloads the city, and since Carlos is not returned, Dana is the only card
        // again.
        assertEquals("Dana, 25", text(topCard(cards), R.id.card_name));
    }

    // ------------------------------------------------------------------ helpers

    private static long user(String email, String name, double[] place) throws Exception {
        return createUser(email, PWD, name, 1, place[0], place[1]);
    }

    /** Saves answers through the app's own network classes, as QuestionActivity does. */
    private static void answer(long userId, int... answerIds) {
        for (int answerId : answerIds) {
            final boolean[] done = new boolean[1];
            // answerId / 100 is the question id, so 202 saves answer 202 to question 2.
            ServerAPI.getInstance().question_save_answer(userId, answerId / 100, answerId, new OnResponseListener() {
                public void OnResponse(Object o) { done[0] = true; }
                public void OnErrorResponse(int code, JSONObject response) { }
            });
            waitUntil("answer " + answerId, () -> done[0]);
        }
    }

    /** Logs in afresh (no cards, questions or push registration left from an earlier user of this JVM) and opens the gate. */
    private static Activity gate(String email) throws Exception {
        // The storage and push singletons are then cleared, so each login starts without the
        // previous user's cards, questions or registration.
        runFor(500); // an earlier test's card loads finish before its storage is dropped
        for (Class<?> c : new Class<?>[]{CardsStorage.class, GCM.class}) {
            // A renamed field makes getDeclaredField throw NoSuchFieldException, which fails every
            // test that logs in.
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
        // Builds the cards screen from the intent the gate sent, which waitForStartedActivity
        // returns once it appears.
        return Robolectric.buildActivity(CardsActivity.class, waitForStartedActivity(CardsActivity.class)).setup().get();
    }

    private static View topCard(CardsActivity cards) {
        ViewGroup pager = cards.findViewById(R.id.cards);
        // The last child is drawn last, so it is the card on top; an empty pager gives null, which
        // callers read as no card yet.
        return pager.getChildCount() == 0 ? null : pager.getChildAt(pager.getChildCount() - 1);
    }

    private static void waitForCard(CardsActivity cards, String name) {
        // Polls until the top card's name view holds exactly the given text, so a card still
        // loading keeps the wait going.
        waitUntil("card " + name, () -> topCard(cards) != null && name.equals(text(topCard(cards), R.id.card_name)));
    }

    private static String text(View view, int id) {
        // Throws a NullPointerException if the view has no child with that id.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // Only shown TextViews count, each parent before its children, so hidden answer rows drop
        // out of the list.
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
        // A canvas that records calls instead of painting; the 100×100 bitmap only gives it a
        // target, and only this drawText overload is caught.
        view.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                out.add(text);
            }

            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                // Any circle counts, so a view that drew some other circle would also report
                // "online".
                out.add("online");
            }
        });
        return out;
    }

    private static void idle(long millis) {
        // Moves the main looper's clock ahead and runs the tasks that fall due, such as the
        // animations in these screens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Next: the top card flies out (300 ms), then the next one shows, once loaded. */
    private static void next(CardsActivity cards) {
        runFor(300); // the deck's refill answers first, as at a person's pace
        cards.findViewById(R.id.next_btn).performClick();
        // 400 ms covers the 300 ms flight of the top card before the next one is awaited.
        idle(400);
        waitUntil("a card", () -> topCard(cards) != null);
    }

    private static void touch(View view, int action, float x, float y) {
        // Down and event times are both now, with no modifier keys held.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static void tap(CardsActivity cards) {
        View pager = cards.findViewById(R.id.cards);
        // Down and up at the same point, a third of the way down the pager, with no move between
        // them, so the pager gets a tap and not a drag.
        touch(pager, MotionEvent.ACTION_DOWN, pager.getWidth() / 2f, pager.getHeight() / 3f);
        touch(pager, MotionEvent.ACTION_UP, pager.getWidth() / 2f, pager.getHeight() / 3f);
        // 700 ms lets the info panels finish opening before they are checked.
        idle(700);
    }

    private static void swipeLeft(CardsActivity cards) {
        runFor(300); // the deck's refill answers first, as at a person's pace
        View pager = cards.findViewById(R.id.cards);
        // For a 480-pixel pager the finger starts at x 384, moves left in 20-pixel steps (dx 0 to
        // 280, 15 moves) and lifts at x 96.
        float x = pager.getWidth() * 0.8f, y = pager.getHeight() / 3f;
        touch(pager, MotionEvent.ACTION_DOWN, x, y);
        for (float dx = 0; dx <= pager.getWidth() * 0.6f; dx += 20)
            touch(pager, MotionEvent.ACTION_MOVE, x - dx, y);
        touch(pager, MotionEvent.ACTION_UP, x - pager.getWidth() * 0.6f, y);
    }
}

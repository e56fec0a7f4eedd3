/*
 * Tests chats between users who share one backend replacement and one Firebase. Switching users
 * means logging in as someone else in the same app, and a chat activity opened earlier stays alive
 * and keeps receiving. Chat screens are checked by reading every list row as its visible texts in
 * order, and Firebase paths are read once through a temporary listener. The tests cover spending
 * available chats, message order and times, sends and closes that happen before the server
 * answers, loading earlier messages, pictures with zoom, and the all-chats list.
 */
package com.jaltanex.smoocci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.jaltanex.smoocci.firebase.FirebaseStorage;
import com.jaltanex.smoocci.model.ChatImageStore;
import com.jaltanex.smoocci.model.GroupId;
import com.jaltanex.smoocci.model.User;
import com.jaltanex.smoocci.model.Message;
import com.jaltanex.smoocci.ui.ImageViewActivity;
import com.jaltanex.smoocci.ui.ShopActivity;
import com.jaltanex.smoocci.ui.cards.CardsActivity;
import com.jaltanex.smoocci.ui.chat.ChatActivity;
import com.jaltanex.smoocci.ui.recentlist.AllChatsActivity;
import com.jaltanex.smoocci.ui.view.SideSwipeListView;
import com.jaltanex.smoocci.utils.FileUtils;
import com.jaltanex.smoocci.utils.ImageUtils;
import com.jaltanex.smoocci.utils.SoundManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Chats between two users of the backend replacement; the other user's app is the same app after a login as that user. */
public class ChatTest extends AppTestBase {

    private static final String PWD = "password1";

    private static Intent chatIntent(long me, long other) throws Exception {
        // The chat is picked by the flattened GroupId of the two user ids passed to it.
        return new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("groupId", new GroupId(me, other).flat());
    }

    private static ActivityController<ChatActivity> openChat(long me, long other) throws Exception {
        Intent intent = chatIntent(me, other);
        // Taking the current count plus one means only this opening's is-new request ends the
        // wait, not an earlier one: 3 logged requests means waiting for the 4th.
        int answered = requestCount("POST chat/is-new") + 1;
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        waitUntil("chat/is-new", () -> requestCount("POST chat/is-new") == answered);
        // Gives the app another 200 ms to act on the is-new answer before the caller checks
        // anything.
        runFor(200);
        return chat;
    }

    private static View row(ListView list, int i) {
        // A null convertView makes the adapter build a fresh row on each call, so the row shows
        // the adapter's current data but is not attached to the list.
        return list.getAdapter().getView(i, null, list);
    }

    /** Each row of a list as the user reads it: its shown texts in order. */
    private static List<String> rows(Activity activity, int listId) {
        ListView list = activity.findViewById(listId);
        List<String> rows = new ArrayList<>();
        // A list with no adapter yields an empty list of rows.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            StringBuilder texts = new StringBuilder();
            collect(row(list, i), texts);
            rows.add(texts.toString().trim());
        }
        return rows;
    }

    private static void collect(View view, StringBuilder texts) {
        // A view that is not VISIBLE is skipped together with its whole subtree, so hidden texts
        // never reach the string.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView)
            texts.append(((TextView) view).getText()).append(' ');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }

    private static void send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.send_text)).setText(text);
        chat.findViewById(R.id.send_button).performClick();
    }

    private static String time(Date date) {
        // Uses the 24-hour hours:minutes form that the chat rows show.
        return DateFormat.format("HH:mm", date).toString();
    }

    private static File jpg(String name, int color) {
        // Each picture is a single solid colour, so colour alone tells the pictures apart.
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        ImageUtils.BitmapToJpgFile(bitmap, file);
        return file;
    }

    /** The picture a chat row shows, or null while it shows the placeholder. */
    private static Bitmap picture(View row) {
        // Only one of the two bubbles is visible in a row. The picture is that bubble's second
        // child.
        View bubble = row.findViewById(R.id.bubble_left).getVisibility() == View.VISIBLE
                ? row.findViewById(R.id.bubble_left) : row.findViewById(R.id.bubble_right);
        ImageView image = (ImageView) ((ViewGroup) bubble).getChildAt(1);
        // The placeholder is not a BitmapDrawable, which is why it maps to null.
        return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
    }

    private static HashMap<?, ?> firebase(String path) {
        // value[1] records that a snapshot arrived, because value[0] is legitimately null for an
        // empty path.
        final Object[] value = {null, null};
        ValueEventListener listener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
                value[1] = true;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        };
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference(path);
        // The listener first receives the current value. It is removed after that first read so it
        // stops writing into the array.
        ref.addValueEventListener(listener);
        waitUntil("read of " + path, () -> value[1] != null);
        ref.removeEventListener(listener);
        // The cast assumes the path holds either a map or nothing.
        return (HashMap<?, ?>) value[0];
    }

    @Test
    public void openChatFromCardSpendsAChatOnlyForANewChat() throws Exception {
        long a = createUser("open-a@x.com", PWD, "Anna", 2, 55.7963, 49.1088);
        long b = createUser("open-b@x.com", PWD, "Boris", 1, 55.7963, 49.1088);
        logIn("open-a@x.com", PWD);
        CardsActivity cards = Robolectric.buildActivity(CardsActivity.class).setup().get();
        View chatButton = cards.findViewById(R.id.chat_btn);
        // The button has to be enabled too, because clicking a disabled button would do nothing.
        waitUntil("Boris's card", () -> text(cards, R.id.card_name).startsWith("Boris") && chatButton.isEnabled());
        // A newly created user starts with 5 available chats.
        assertEquals(5, FirebaseStorage.getInstance().getAvailableChatsCount());

        // The request log is shared by every test, so the asserts below compare against these
        // starting counts.
        int isNew = requestCount("POST chat/is-new"), changes = requestCount("POST chat/change-available-chats");
        chatButton.performClick();
        Intent intent = waitForStartedActivity(ChatActivity.class);
        assertEquals(new GroupId(a, b).flat(), intent.getStringExtra("groupId"));
        // Opening and closing the new chat spends one chat, so the count goes from 5 to 4.
        Robolectric.buildActivity(ChatActivity.class, intent).setup().pause().stop().destroy();
        waitUntil("a chat spent", () -> FirebaseStorage.getInstance().getAvailableChatsCount() == 4);
        assertEquals(isNew + 1, requestCount("POST chat/is-new"));

        chatButton.performClick();
        Robolectric.buildActivity(ChatActivity.class, waitForStartedActivity(ChatActivity.class)).setup();
        // Each opening sends one change-available-chats request, so there are two after the second
        // opening.
        waitUntil("second change-available-chats", () -> requestCount("POST chat/change-available-chats") == changes + 2);
        // Waits a little longer so that any wrong second decrement would show before the count is
        // checked.
        runFor(300);
        assertEquals(4, FirebaseStorage.getInstance().getAvailableChatsCount());

        // the backend keeps the count in Firebase; with none left the chat does not open
        FirebaseDatabase.getInstance().getReference("AvailableChats/" + a + "/count").setValue(0);
        waitUntil("no chats left", () -> FirebaseStorage.getInstance().getAvailableChatsCount() == 0);
        chatButton.performClick();
        // Drains every intent started since the click. None of them may be a ChatActivity.
        for (Intent started; (started = nextStartedActivity()) != null; )
            assertNotEquals(ChatActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(shown(cards, R.id.shop_button));
        cards.findViewById(R.id.shop_button).performClick();
        waitForStartedActivity(ShopActivity.class);
        assertFalse(shown(cards, R.id.dialog_placeholder));
    }

    @Test
    public void textsGoBothWaysInOrderWithTimesTypingAndBlock() throws Exception {
        long a = createUser("text-a@x.com", PWD, "Anna", 2, 59.9343, 30.3351);
        long b = createUser("text-b@x.com", PWD, "Boris", 1, 59.9343, 30.3351);
        GroupId group = new GroupId(a, b);

        // an earlier message of Boris's app, sent on 4 March 2020 at 15:04
        logIn("text-b@x.com", PWD);
        Calendar sent = Calendar.getInstance();
        sent.set(2020, Calendar.MARCH, 4, 15, 4);
        DatabaseReference old = FirebaseDatabase.getInstance().getReference("Message/" + group).push();
        // The stored times are seconds as doubles (millis / 1000.0), and they replace the ones
        // toMap wrote.
        HashMap map = new Message("Remember me?", group, 1).toMap(old.getKey());
        map.put("createdAt", sent.getTimeInMillis() / 1000.0);
        map.put("updatedAt", sent.getTimeInMillis() / 1000.0);
        old.setValue(map);

        logIn("text-a@x.com", PWD);
        int pushes = requestCount("POST chat/send-push"), blocks = requestCount("POST user/block");
        ChatActivity chatA = openChat(a, b).get();
        // Two rows: an "Older" date header and the message.
        waitUntil("Boris's earlier message", () -> rows(chatA, R.id.chat).size() == 2);
        // A received message puts its time before the text. An own message puts it after, as the
        // next assert shows.
        assertEquals("[Older, 15:04 Remember me?]", rows(chatA, R.id.chat).toString());
        send(chatA, "Hello Boris");
        String sentAt = time(new Date());
        // The app sends one send-push request per message sent.
        waitUntil("send-push", () -> requestCount("POST chat/send-push") == pushes + 1);
        assertEquals("[Older, 15:04 Remember me?, Today, Hello Boris " + sentAt + "]", rows(chatA, R.id.chat).toString());

        logIn("text-b@x.com", PWD);
        // chatA stays open as Anna's screen and keeps getting updates while the app is logged in
        // as Boris.
        ChatActivity chatB = openChat(b, a).get();
        waitUntil("Anna's message", () -> rows(chatB, R.id.chat).size() == 4);
        assertEquals("[Older, Remember me? 15:04, Today, " + sentAt + " Hello Boris]", rows(chatB, R.id.chat).toString());
        ((EditText) chatB.findViewById(R.id.send_text)).setText("Hi");
        waitUntil("typing icon", () -> chatA.findViewById(R.id.typing).getVisibility() == View.VISIBLE);
        send(chatB, "Hi Anna");
        String answeredAt = time(new Date());
        waitUntil("typing stopped", () -> chatA.findViewById(R.id.typing).getVisibility() == View.GONE);

        logIn("text-a@x.com", PWD);
        waitUntil("Boris's answer", () -> rows(chatA, R.id.chat).size() == 5);
        assertEquals("[Older, 15:04 Remember me?, Today, Hello Boris " + sentAt + ", " + answeredAt + " Hi Anna]",
                rows(chatA, R.id.chat).toString());
        // Two pushes so far, one for each message sent through the app.
        assertEquals(pushes + 2, requestCount("POST chat/send-push"));

        chatA.findViewById(R.id.more_options_button).performClick();
        // Choosing block from the popup finishes the chat and sends exactly one user/block
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.menu_block).performClick();
        assertTrue(chatA.isFinishing());
        waitUntil("user/block", () -> requestCount("POST user/block") == blocks + 1);
    }

    @Test
    public void aMessageSentBeforeTheServerAnswersGoesOutOnceItDoesAndTheRecentKeepsSeconds() throws Exception {
        long a = createUser("early-a@x.com", PWD, "Anna", 2, 56.8389, 60.6057);
        long b = createUser("early-b@x.com", PWD, "Boris", 1, 56.8389, 60.6057);
        GroupId group = new GroupId(a, b);
        logIn("early-a@x.com", PWD);
        synchronized (server) { // a slow network: the server answers after the message is sent
            // The lock is held while the chat is built and the message is sent, and it is released
            // only after the send.
            send(Robolectric.buildActivity(ChatActivity.class, chatIntent(a, b)).setup().get(), "Quick hello");
        }
        waitUntil("the message in Firebase", () -> firebase("Message/" + group) != null);

        double now = System.currentTimeMillis() / 1000.0;
        // createdAt must be within 60 of the current time in seconds. A milliseconds value would
        // be about a thousand times larger and fail.
        assertEquals(now, (Double) firebase("Recent/" + a + "/" + group).get("createdAt"), 60);
        File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "recents.json");
        // The recent-chats file in app storage has to carry the same seconds-based createdAt.
        assertEquals(now, new JSONArray(FileUtils.readFileToString(saved)).getJSONObject(0).getDouble("createdAt"), 60);
    }

    @Test
    public void aChatClosedBeforeTheServerAnswersLeavesNewMessagesUnread() throws Exception {
        long a = createUser("closed-a@x.com", PWD, "Anna", 2, 54.7388, 55.9721);
        long b = createUser("closed-b@x.com", PWD, "Boris", 1, 54.7388, 55.9721);
        logIn("closed-a@x.com", PWD);
        // A normal open and close first, so that this chat has a Recent entry.
        openChat(a, b).pause().stop().destroy();
        synchronized (server) { // the server answers after the chat is closed
            // This second chat is opened and destroyed while the lock is held, before the server
            // can answer.
            Robolectric.buildActivity(ChatActivity.class, chatIntent(a, b)).setup().pause().stop().destroy();
        }
        runFor(500);

        String recent = "Recent/" + a + "/" + new GroupId(a, b);
        // Setting counter to 1 stands for a new message from Boris.
        FirebaseDatabase.getInstance().getReference(recent + "/counter").setValue(1); // Boris writes
        runFor(300);
        // The counter is still 1, so the closed chat did not mark the message read. Firebase hands
        // integers back as Long, hence 1L.
        assertEquals(1L, firebase(recent).get("counter"));
    }

    @Test
    public void loadMoreBringsEarlierMessages() throws Exception {
        long a = createUser("more-a@x.com", PWD, "Anna", 2, 55.0084, 82.9357);
        long b = createUser("more-b@x.com", PWD, "Boris", 1, 55.0084, 82.9357);
        logIn("more-a@x.com", PWD);
        int pushes = requestCount("POST chat/send-push");
        ChatActivity first = openChat(a, b).get();
        // Sends 32 messages from one screen. The wait below counts their push requests.
        for (int i = 1; i <= 32; i++)
            send(first, "message " + i);
        waitUntil("32 sent", () -> requestCount("POST chat/send-push") == pushes + 32);

        ChatActivity chat = openChat(a, b).get();
        // A fresh screen shows a load row, a date header and the latest 30 messages (3 to 32),
        // which makes 32 rows.
        waitUntil("the last 30", () -> rows(chat, R.id.chat).size() == 32);
        List<String> rows = rows(chat, R.id.chat);
        assertEquals("Load earlier messages", rows.get(0));
        assertTrue(rows.get(2).startsWith("message 3 "));
        ListView list = chat.findViewById(R.id.chat);
        // Position 31 is the last row, so the list starts scrolled to the bottom.
        waitUntil("the newest message shown", () -> list.getLastVisiblePosition() == 31); // opens at "message 32"
        // Tapping the load row brings in messages 1 and 2 and removes the row: 32 messages plus
        // the header make 33.
        list.performItemClick(row(list, 0), 0, 0);
        waitUntil("all 32", () -> rows(chat, R.id.chat).size() == 33);
        assertEquals("Today", rows(chat, R.id.chat).get(0));
        assertTrue(rows(chat, R.id.chat).get(1).startsWith("message 1 "));
    }

    @Test
    public void picturesFromGalleryAndCameraReachTheOtherSideAndZoom() throws Exception {
        long a = createUser("pic-a@x.com", PWD, "Anna", 2, 53.1959, 50.1002);
        long b = createUser("pic-b@x.com", PWD, "Boris", 1, 53.1959, 50.1002);
        GroupId group = new GroupId(a, b);
        logIn("pic-a@x.com", PWD);
        ChatActivity chatA = openChat(a, b).get();

        chatA.findViewById(R.id.camera_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_galery).performClick();
        Intent gallery = shadowOf(chatA).getNextStartedActivityForResult().intent;
        // The gallery result carries a file Uri to a solid red JPEG.
        shadowOf(chatA).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpg("red.jpg", Color.RED))));

        // The camera has to be installed before the camera option is chosen, so that the capture
        // intent resolves.
        installCamera();
        chatA.findViewById(R.id.camera_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_camera).performClick();
        Intent capture = shadowOf(chatA).getNextStartedActivityForResult().intent;
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The capture intent names the output file, and the test puts a blue JPEG there before
        // returning RESULT_OK with no data.
        assertTrue(jpg("blue.jpg", Color.BLUE).renameTo(new File(output.getPath())));
        shadowOf(chatA).receiveResult(capture, Activity.RESULT_OK, null);

        waitUntil("both pictures in Firebase", () -> {
            HashMap<?, ?> messages = firebase("Message/" + group);
            // Only the first entry in the map's iteration order is checked for a picture URL.
            return messages != null && messages.size() == 2 && ((HashMap<?, ?>) messages.values().iterator().next()).get("picture") != null;
        });
        ListView listA = chatA.findViewById(R.id.chat);
        // Three rows: the date header and the two pictures, with the last picture loaded.
        waitUntil("sender's pictures", () -> listA.getAdapter().getCount() == 3 && picture(row(listA, 2)) != null);

        // Boris's phone has none of Anna's files
        for (Object message : firebase("Message/" + group).values()) {
            String url = (String) ((HashMap<?, ?>) message).get("picture");
            // Clears the in-memory copy and the cached files named by the URL's hash code, so
            // Boris's screen has to download each picture.
            ChatImageStore.getInstance().resetMemCach(url);
            for (File file : RuntimeEnvironment.getApplication().getCacheDir().listFiles())
                if (file.getName().endsWith("_" + url.hashCode() + ".jpg"))
                    assertTrue(file.delete());
        }
        logIn("pic-b@x.com", PWD);
        ChatActivity chatB = openChat(b, a).get();
        ListView listB = chatB.findViewById(R.id.chat);
        waitUntil("pictures downloaded", () -> listB.getAdapter().getCount() == 3
                && picture(row(listB, 1)) != null && picture(row(listB, 2)) != null);

        // Tapping the picture bubble starts ImageViewActivity for that picture.
        row(listB, 1).findViewById(R.id.bubble_right).performClick();
        ImageViewActivity viewer = Robolectric.buildActivity(ImageViewActivity.class,
                waitForStartedActivity(ImageViewActivity.class)).setup().get();
        ImageView image = viewer.findViewById(R.id.imageview);
        assertTrue(image.getDrawable() instanceof BitmapDrawable);
        float[] before = new float[9];
        // Index 0 of the image matrix holds its horizontal scale.
        image.getImageMatrix().getValues(before);
        long t = SystemClock.uptimeMillis();
        // Two taps at the same point 100 ms apart, each 20 ms long, make a double tap.
        for (int i = 0; i < 2; i++) {
            image.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_DOWN, 100, 100, 0));
            image.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100 + 20, MotionEvent.ACTION_UP, 100, 100, 0));
        }
        runFor(1000);
        float[] after = new float[9];
        image.getImageMatrix().getValues(after);
        // The horizontal scale has to grow by more than half.
        assertTrue("zoomed in: " + before[0] + " -> " + after[0], after[0] > before[0] * 1.5f);
    }

    private static void swipeLeft(ListView list, int position) {
        // getChildAt counts attached rows from the first visible one, so the adapter position is
        // shifted.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // Starts at 90% of the list width and moves left in six steps of 10%. It lifts at 30% of
        // the width, 60% of the width from the start.
        float x = list.getWidth() * 0.9f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 6; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * list.getWidth() * 0.1f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 70, MotionEvent.ACTION_UP, x - list.getWidth() * 0.6f, y, 0));
    }

    private static boolean onlineDot(View row) {
        View avatar = row.findViewById(R.id.avatar);
        // Lays out and draws the avatar at 100x100. Robolectric's canvas shadow records every
        // circle drawn, and a circle in the online colour counts as the dot.
        avatar.layout(0, 0, 100, 100);
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        avatar.draw(canvas);
        int online = RuntimeEnvironment.getApplication().getColor(R.color.online);
        for (int i = 0; i < shadowOf(canvas).getCirclePaintHistoryCount(); i++)
            if (shadowOf(canvas).getDrawnCircle(i).paint.getColor() == online)
                return true;
        return false;
    }

    private static int indexOf(List<String> rows, String start) {
        for (int i = 0; i < rows.size(); i++)
            if (rows.get(i).startsWith(start))
                return i;
        // Returns -1 when no row starts with the given prefix.
        return -1;
    }

    @Test
    public void allChatsListsChatsDeletesBySwipeAndOpensByTap() throws Exception {
        long a = createUser("all-a@x.com", PWD, "Anna", 2, 52.52, 13.405);
        long b = createUser("all-b@x.com", PWD, "Boris", 1, 52.52, 13.405);
        long c = createUser("all-c@x.com", PWD, "Carl", 1, 52.52, 13.405);
        // Logging out before each login starts every user's session afresh.
        User.getInstance().logout();
        logIn("all-b@x.com", PWD);
        ActivityController<ChatActivity> fromB = openChat(b, a);
        send(fromB.get(), "first");
        runFor(300);
        send(fromB.get(), "second");
        Date sent = new Date();
        runFor(300);
        fromB.pause().stop().destroy();
        User.getInstance().logout();
        logIn("all-c@x.com", PWD);
        ActivityController<ChatActivity> fromC = openChat(c, a);
        send(fromC.get(), "Hi from Carl");
        runFor(300);
        fromC.pause().stop().destroy();

        User.getInstance().logout();
        logIn("all-a@x.com", PWD);
        // Marks Boris's app online in the node that the online dot follows.
        FirebaseDatabase.getInstance().getReference("Connections/" + b + "/Online").setValue(1); // Boris's app is online
        CardsActivity cards = Robolectric.buildActivity(CardsActivity.class).setup().get();
        cards.findViewById(R.id.all_chats_button).performClick();
        AllChatsActivity all = Robolectric.buildActivity(AllChatsActivity.class,
                waitForStartedActivity(AllChatsActivity.class)).setup().get();
        SideSwipeListView list = all.findViewById(R.id.chats_list);
        // Both rows have to be attached as list children and both avatars loaded before the rows
        // and drawing are checked.
        waitUntil("both chats with avatars", () -> rows(all, R.id.chats_list).size() == 2 && list.getChildCount() == 2
                && ((ImageView) row(list, 0).findViewById(R.id.avatar)).getDrawable() instanceof BitmapDrawable
                && ((ImageView) row(list, 1).findViewById(R.id.avatar)).getDrawable() instanceof BitmapDrawable);
        String today = DateFormat.getTimeFormat(all).format(sent);
        List<String> rows = rows(all, R.id.chats_list);
        // The Boris row shows name and age, the last message, its time and "New 2" for two unread
        // messages.
        assertTrue(rows.toString(), rows.contains("Boris, 25 second " + today + " New 2"));
        // With two rows, 1 - index picks the row that is not Boris's.
        assertTrue(rows.toString(), rows.get(1 - indexOf(rows, "Boris")).matches("Carl, 25 Hi from Carl .* New 1"));
        assertEquals("5", text(all, R.id.available_charts));
        assertFalse(shown(all, R.id.charts_available_timer));
        assertFalse(shown(all, R.id.empty_panel));

        int boris = indexOf(rows, "Boris");
        assertTrue(onlineDot(row(list, boris)));
        FirebaseDatabase.getInstance().getReference("Connections/" + b).setValue(null);
        // Removing Boris's Connections node turns the dot off.
        waitUntil("Boris offline", () -> !onlineDot(row(list, boris)));

        int removes = requestCount("POST chat/remove");
        AudioManager audio = all.getSystemService(AudioManager.class);
        // The system stream is set to full volume so the delete sound's volume can be checked
        // against 1.
        audio.setStreamVolume(AudioManager.STREAM_SYSTEM, audio.getStreamMaxVolume(AudioManager.STREAM_SYSTEM), 0);
        // Swiping Carl's row left deletes it, and only Boris's row is left.
        swipeLeft(list, 1 - boris);
        assertEquals(Arrays.asList(rows.get(boris)), rows(all, R.id.chats_list));
        // SoundManager keeps its SoundPool in a private field, which is read by reflection.
        SoundPool sounds = ReflectionHelpers.getField(SoundManager.getInstance(), "spool");
        assertEquals(1f, shadowOf(sounds).getResourcePlaybacks(R.raw.sword_delete).get(0).leftVolume, 0.02f); // at the system sounds' full volume
        waitUntil("chat/remove", () -> requestCount("POST chat/remove") == removes + 1);
        // A delete swipe must not open a chat.
        for (Intent started; (started = nextStartedActivity()) != null; )
            assertNotEquals(ChatActivity.class.getName(), started.getComponent().getClassName());

        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent chat = waitForStartedActivity(ChatActivity.class);
        assertEquals(new GroupId(a, b).flat(), chat.getStringExtra("groupId"));
        Robolectric.buildActivity(ChatActivity.class, chat).setup();
        // Opening Boris's chat spends one chat (5 to 4) and reads it, so "New 2" disappears from
        // the row.
        waitUntil("chat spent and read", () -> text(all, R.id.available_charts).equals("4")
                && rows(all, R.id.chats_list).equals(Arrays.asList("Boris, 25 second " + today)));
        // Once a chat is spent, a countdown shows that a new free chat comes just under 24 hours
        // later.
        waitUntil("timer", () -> text(all, R.id.charts_available_timer).startsWith("Next free chat in 23:59:"));

        all.findViewById(R.id.shop_button).performClick();
        waitForStartedActivity(ShopActivity.class);
    }

    @Test
    public void allChatsWithoutChatsShowsTheEmptyPanel() throws Exception {
        long e = createUser("earlier@x.com", PWD, "Emma", 2, 48.8566, 2.3522);
        long o = createUser("other@x.com", PWD, "Oleg", 1, 48.8566, 2.3522);
        createUser("none@x.com", PWD, "Nina", 2, 48.8566, 2.3522);
        logIn("earlier@x.com", PWD);
        // Emma opens a chat with Oleg, which gives her a Recent entry on this phone.
        openChat(e, o).pause().stop().destroy();
        User.getInstance().logout();
        logIn("none@x.com", PWD);
        runFor(300);
        // a message for the user who logged out on this phone
        FirebaseDatabase.getInstance().getReference("Recent/" + e + "/" + new GroupId(e, o) + "/counter").setValue(1);
        runFor(300);
        // Nina has no chats, so the list shows the empty panel despite the update for Emma.
        AllChatsActivity all = Robolectric.buildActivity(AllChatsActivity.class).setup().get();
        waitUntil("empty panel", () -> shown(all, R.id.empty_panel));
        assertFalse(shown(all, R.id.chats_list));
    }
}

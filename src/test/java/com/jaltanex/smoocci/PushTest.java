/*
 * Checks push handling: a login leads to RegistrationIntentService sending the push token, and
 * MyGcmListenerService turns GCM intents carrying message, sender_id, avatar and badge extras into
 * notifications. Notifications are read back from the NotificationManager shadow, their
 * RemoteViews inflated to check the shown text, and their content intents sent to follow the app
 * from StartActivity through PreCards and Cards to the sender's chat. A PendingIntent shadow that
 * replaces extras on FLAG_UPDATE_CURRENT is used where a newer push must override an older one.
 */
package com.jaltanex.smoocci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.jaltanex.smoocci.gcm.MyGcmListenerService;
import com.jaltanex.smoocci.gcm.RegistrationIntentService;
import com.jaltanex.smoocci.model.ContactStore;
import com.jaltanex.smoocci.model.GroupId;
import com.jaltanex.smoocci.model.User;
import com.jaltanex.smoocci.network.OnResponseListener;
import com.jaltanex.smoocci.network.ServerAPI;
import com.jaltanex.smoocci.ui.StartActivity;
import com.jaltanex.smoocci.ui.cards.CardsActivity;
import com.jaltanex.smoocci.ui.cards.PreCardsActivity;
import com.jaltanex.smoocci.ui.chat.ChatActivity;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPendingIntent;

public class PushTest extends AppTestBase {

    private static final String PWD = "password1";

    /** Delivers a GCM data message to the listener service as Play services does. */
    private static Notification push(String message, Long senderId, String avatar, String badge) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "1234").putExtra("message", message);
        // sender_id goes in as a string and is left out entirely when there is no sender, which
        // the simple-notification cases rely on.
        if (senderId != null)
            intent.putExtra("sender_id", String.valueOf(senderId));
        intent.putExtra("avatar", avatar).putExtra("badge", badge);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing earlier notifications first lets the wait below look for exactly one, the one
        // this push builds.
        manager.cancelAll();
        // create and startCommand run the service's lifecycle with the intent, as the system would
        // on delivery.
        Robolectric.buildService(MyGcmListenerService.class, intent).create().startCommand(0, 1);
        waitUntil("notification", () -> shadowOf(manager).getAllNotifications().size() == 1);
        return shadowOf(manager).getAllNotifications().get(0);
    }

    /**
     * Reads a TextView inside an inflated view such as a notification layout, where there is no
     * activity to search.
     */
    private static String text(View view, int id) {
        return ((android.widget.TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void eachLoginRegistersThePushTokenForItsUser() throws Exception {
        createUser("reg-a@x.com", PWD, "Anna", 2, 55.75, 37.61);
        createUser("reg-b@x.com", PWD, "Boris", 1, 55.75, 37.61);
        // Logs both users in turn to show the token is sent again for a new login, not once per
        // install.
        for (String email : new String[]{"reg-a@x.com", "reg-b@x.com"}) {
            logIn(email, PWD);
            int tokens = requestCount("POST user/set-push-token");
            // Setting up PreCards starts RegistrationIntentService, which the test then runs by
            // hand from the started intent.
            Robolectric.buildActivity(PreCardsActivity.class).setup();
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(RegistrationIntentService.class.getName(), service.getComponent().getClassName());
            Robolectric.buildService(RegistrationIntentService.class, service).create().startCommand(0, 1);
            waitUntil("user/set-push-token", () -> requestCount("POST user/set-push-token") == tokens + 1);
            assertTrue(new Prefs().isGcmTokenSendedToServer());
            User.getInstance().logout();
        }
    }

    @Test
    public void pushShowsTheSenderAndOpensTheChatWithHim() throws Exception {
        long a = createUser("push-a@x.com", PWD, "Anna", 2, 55.75, 37.61);
        long b = createUser("push-b@x.com", PWD, "Boris", 1, 55.75, 37.61);
        logIn("push-a@x.com", PWD);
        // Anna has chatted with Boris: the chat screen loaded him with user/get-info
        final boolean[] known = new boolean[1];
        // Loading Boris with user/get-info puts him in ContactStore, which the avatar href below
        // is read from.
        ServerAPI.getInstance().user_get_info(new long[]{b}, new OnResponseListener() {
            @Override
            public void OnResponse(Object response) {
                known[0] = true;
            }

            @Override
            public void OnErrorResponse(int code, JSONObject response) {
            }
        });
        waitUntil("Boris known", () -> known[0]);

        Notification notification = push("Hi Anna", b, ContactStore.getInstance().getUserById(b).getAvatarHref(), "3");
        // Expected time in the device's short time format, which the notification's time field
        // shows.
        String now = DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date());
        assertEquals(R.layout.notification, notification.contentView.getLayoutId());
        View shown = notification.contentView.apply(RuntimeEnvironment.getApplication(), null);
        assertEquals("Boris", text(shown, R.id.name));
        assertEquals("Hi Anna", text(shown, R.id.last_message));
        assertEquals(now, text(shown, R.id.time));
        assertEquals("3", text(shown, R.id.count_unread));
        // The avatar was loaded from its href and set as a bitmap.
        assertTrue(((ImageView) shown.findViewById(R.id.avatar)).getDrawable() instanceof BitmapDrawable);

        // The content intent opens StartActivity; the app then goes through PreCards and Cards,
        // and Cards opens the chat for the sender.
        notification.contentIntent.send();
        Intent start = waitForStartedActivity(StartActivity.class);
        Robolectric.buildActivity(StartActivity.class, start).setup();
        Robolectric.buildActivity(PreCardsActivity.class, waitForStartedActivity(PreCardsActivity.class)).setup();
        Robolectric.buildActivity(CardsActivity.class, waitForStartedActivity(CardsActivity.class)).setup();
        // The group id of a chat between Anna and Boris, in its flat string form.
        assertEquals(new GroupId(a, b).flat(), waitForStartedActivity(ChatActivity.class).getStringExtra("groupId"));
    }

    @Test
    public void aPushShowsWhenItsAvatarCannotBeLoadedAndWhenNobodyIsLoggedIn() throws Exception {
        createUser("nopic@x.com", PWD, "Nora", 2, 55.75, 37.61);
        logIn("nopic@x.com", PWD);
        // 424242 matches no created user and the avatar path does not exist, yet the notification
        // still shows with its message.
        Notification from = push("Hi Nora", 424242L, "uploads/missing.jpg", "1");
        assertEquals("Hi Nora", text(from.contentView.apply(RuntimeEnvironment.getApplication(), null), R.id.last_message));

        User.getInstance().logout();
        // With nobody logged in and no sender, avatar or badge, the push uses the simple layout.
        Notification news = push("News for everyone", null, null, null);
        assertEquals(R.layout.notification_simple, news.contentView.getLayoutId());
    }

    /** Android's FLAG_UPDATE_CURRENT replaces the extras of the PendingIntent it hands back; Robolectric's shadow merges them. */
    @Implements(PendingIntent.class)
    public static class ShadowUpdatingPendingIntent extends ShadowPendingIntent {
        @Implementation
        protected static PendingIntent getActivity(Context context, int requestCode, Intent intent, int flags) {
            PendingIntent pending = ShadowPendingIntent.getActivity(context, requestCode, intent, flags);
            // Only with FLAG_UPDATE_CURRENT: the saved intent takes the new intent's extras in
            // place of the old ones, so the intent handed back carries the newest sender.
            if ((flags & PendingIntent.FLAG_UPDATE_CURRENT) != 0)
                shadowOf(pending).getSavedIntent().replaceExtras(intent);
            return pending;
        }
    }

    @Test
    @Config(shadows = ShadowUpdatingPendingIntent.class)
    public void aNewerPushOpensItsOwnSenderAndOneWithoutSenderIsSimple() throws Exception {
        long a = createUser("later-a@x.com", PWD, "Anna", 2, 55.75, 37.61);
        logIn("later-a@x.com", PWD);
        // Two pushes from ids 1000 and 2000 above Anna's, which are not created users; the later
        // one must open the chat with the later sender.
        push("Hello", a + 1000, null, "1");
        Notification newer = push("Hello again", a + 2000, null, "1");
        // -1 is what a missing extra gives, so the check cannot pass by accident.
        assertEquals(a + 2000, shadowOf(newer.contentIntent).getSavedIntent().getIntExtra(StartActivity.GO_TO_CHAT_WITH_ID, -1));

        Notification simple = push("News for everyone", null, null, null);
        assertEquals(R.layout.notification_simple, simple.contentView.getLayoutId());
        assertEquals("News for everyone", text(simple.contentView.apply(RuntimeEnvironment.getApplication(), null), R.id.message));
        // Sending the simple notification's intent opens the start screen with no chat id to go
        // to.
        simple.contentIntent.send();
        assertFalse(waitForStartedActivity(StartActivity.class).hasExtra(StartActivity.GO_TO_CHAT_WITH_ID));
    }
}

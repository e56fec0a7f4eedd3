/*
 * Turns each incoming GCM message into a status-bar notification. onMessageReceived reads message,
 * sender_id, avatar and badge from the data bundle, using -999 for a missing or unparsable number.
 * sendNotification then picks the chat layout when a sender id is present and the plain layout
 * otherwise. When the avatar must be downloaded, the chat path returns early and relies on the
 * AvatarStore listener to call sendNotification again with the bitmap. Both paths post under
 * notification id 0 and open StartActivity when tapped.
 */
package com.jaltanex.smoocci.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.google.android.gms.gcm.GcmListenerService;
import com.jaltanex.smoocci.R;
import com.jaltanex.smoocci.TheApp;
import com.jaltanex.smoocci.model.AImageStore;
import com.jaltanex.smoocci.model.AvatarStore;
import com.jaltanex.smoocci.model.ContactStore;
import com.jaltanex.smoocci.model.User;
import com.jaltanex.smoocci.network.ServerAPI;
import com.jaltanex.smoocci.ui.StartActivity;
import com.jaltanex.smoocci.utils.TextUtils;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("message");

        int sender_id = -999;
        try {
            // Integer.parseInt throws NumberFormatException for a null or non-numeric value, so a
            // missing or empty "sender_id" leaves -999, while "42" gives 42.
            sender_id = Integer.parseInt(data.getString("sender_id"));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        String avatar = data.getString("avatar");

        int badge = -999;
        try {
            // The badge uses the same -999 sentinel, which later hides the unread counter.
            badge = Integer.parseInt(data.getString("badge"));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        if (TheApp.isTesting()) {
            Log.d(TAG, RegistrationIntentService.GLTAG + "From: " + from);
            Log.d(TAG, RegistrationIntentService.GLTAG + "Message: " + message);
            Log.d(TAG, RegistrationIntentService.GLTAG + "All: " + data.toString());
            TextUtils.saveStringToDebugFile("onMessageReceived", data.toString());
        }

        // The bitmap argument starts as null; only the avatar download callback passes one.
        sendNotification(sender_id, message, avatar, badge, null);
    }

    private void sendNotification(int sender_id, String message, String avatar, int badge, Bitmap avatar_bmp) {
        // Only the -999 sentinel selects the simple layout; any parsed id, even 0 or a negative
        // one, goes to the chat layout.
        if (sender_id != -999) {
            sendNotificationFrom(sender_id, message, avatar, badge, avatar_bmp);
        } else {
            sendNotificationSimple(message);
        }
    }

    private void sendNotificationFrom(final int sender_id, final String message, final String avatar, final int badge, Bitmap avatar_bmp) {
        Log.d(TAG, RegistrationIntentService.GLTAG + " sendNotification " + "sender_id=" + sender_id + " message="
                + message + " avatar=" + avatar + " badge=" + badge + " avatar_bmp=" + avatar_bmp);

        Intent intent = new Intent(this, StartActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("GO_TO_CHAT_WITH_ID", sender_id);
        // With request code 0 and FLAG_UPDATE_CURRENT, a pending intent the system already holds
        // gets its extras replaced by this sender id, and FLAG_ONE_SHOT lets it fire once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        ContactStore contactStore = ContactStore.getInstance();
        User user = contactStore.getUserById(sender_id);
        // When the sender is not in ContactStore but has the same id as User.getInstance(), that
        // user supplies the name and avatar.
        if (user == null && User.getInstance() != null && sender_id == User.getInstance().getUserId()) {
            user = User.getInstance();
        }

        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification);
        remoteViews.setImageViewResource(R.id.image, R.drawable.ic_stat_ic_notification);

        String text = message;

        if (user != null) {
            remoteViews.setTextViewText(R.id.name, user.getName());
            text = user.getName() + ": " + message;
        }

        // Avatar sources are tried in this order: a bitmap handed back by the download callback,
        // the user's small avatar, a download by the avatar string, and finally the launcher icon.
        if (avatar_bmp != null) {
            this.setAvatar(remoteViews, avatar_bmp);
        } else if (user != null && user.getSmallAvatar() != null) {
            this.setAvatar(remoteViews, user.getSmallAvatar());
        } else if (avatar != null) {

            // In testing mode drop cached copies so the avatar is downloaded again
            if (TheApp.isTesting()) {
                File imageFile = AvatarStore.getInstance().getImageFile(avatar.hashCode());
                if (imageFile != null) {
                    imageFile.delete();
                }
                AvatarStore.getInstance().resetMemCach(avatar);

                // Cached files are looked up by the hashCode of the raw avatar string and of its
                // full URL, so the files and memory entries for both keys are cleared.
                File fullUrlImageFile = AvatarStore.getInstance().getImageFile(ServerAPI.getAvatarFullUrl(avatar).hashCode());
                if (fullUrlImageFile != null) {
                    fullUrlImageFile.delete();
                }
                AvatarStore.getInstance().resetMemCach(ServerAPI.getAvatarFullUrl(avatar));
            }

            Bitmap bmp = AvatarStore.getInstance().getAvatar(avatar, new AImageStore.OnImageReadyListener() {
                // The listener calls sendNotification again, and a non-null bitmap takes the first
                // avatar branch. A null bitmap also passes the avatar string as null, so that pass
                // falls through to the user avatar or the launcher icon instead of downloading
                // again.
                @Override
                public void OnImageReady(Bitmap bitmap) {
                    // a failed download answers null: the notification goes without the avatar
                    sendNotification(sender_id, message, bitmap == null ? null : avatar, badge, bitmap);
                }
            });
            if (bmp == null) {
                // Returning here posts nothing from this pass, so the notification waits on the
                // listener call.
                return;
            }
            this.setAvatar(remoteViews, bmp);
        } else {
            remoteViews.setImageViewResource(R.id.avatar, R.mipmap.ic_launcher);
        }

        remoteViews.setTextViewText(R.id.last_message, message);
        // The time shown is the current local time in the default locale's short format, not a
        // time sent with the message.
        remoteViews.setTextViewText(R.id.time, DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date()));

        if (badge != -999) {
            // The badge is shown as decimal text; -999 hides both the number and its background
            // instead.
            remoteViews.setTextViewText(R.id.count_unread, "" + badge);
        } else {
            remoteViews.setViewVisibility(R.id.count_unread, View.GONE);
            remoteViews.setViewVisibility(R.id.count_unread_bg, View.GONE);
        }

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_ic_notification)
                .setLargeIcon(User.getInstance() == null ? null : User.getInstance().getSmallAvatar())
                .setContent(remoteViews)
                .setContentText(text)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Id 0 is shared with sendNotificationSimple, so each new notification replaces the one
        // shown before it.
        notificationManager.notify(0, notificationBuilder.build());
    }

    private void sendNotificationSimple(String message) {
        Log.d(TAG, RegistrationIntentService.GLTAG + " sendNotificationSimple " + "message=" + message);

        Intent intent = new Intent(this, StartActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        // The simple layout carries only the message, the time and the launcher icon, and its
        // intent has no chat extra.
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification_simple);
        remoteViews.setImageViewResource(R.id.image, R.drawable.ic_stat_ic_notification);
        remoteViews.setImageViewResource(R.id.avatar, R.mipmap.ic_launcher);
        remoteViews.setTextViewText(R.id.message, message);

        remoteViews.setTextViewText(R.id.time, DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date()));

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_ic_notification)
                .setLargeIcon(User.getInstance() == null ? null : User.getInstance().getSmallAvatar())
                .setContent(remoteViews)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(0, notificationBuilder.build());
    }

    // Draws the app icon over the bottom-right third of the avatar
    private void setAvatar(RemoteViews remoteViews, Bitmap bmp) {
        int size = bmp.getWidth() / 3;
        // Canvas needs a mutable bitmap. Drawing on a copy leaves the source unchanged, and the
        // source may be the user's small avatar.
        Bitmap bmp2 = bmp.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bmp2);
        Drawable drawable = getDrawable(R.mipmap.ic_launcher);
        // The icon fills a size-by-size square in the bottom-right corner: for a 96x96 avatar,
        // size is 32 and the bounds run from 64,64 to 96,96. The side comes from the width alone,
        // so on a non-square bitmap the square stays anchored to the bottom edge.
        drawable.setBounds((int) (bmp2.getWidth() - size * 1.0f),
                (int) (bmp2.getHeight() - size * 1.0f),
                (int) (bmp2.getWidth() - size * 0.f),
                (int) (bmp2.getHeight() - size * 0.f));
        drawable.draw(canvas);
        remoteViews.setImageViewBitmap(R.id.avatar, bmp2);
    }
}

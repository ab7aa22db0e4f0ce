/*
 * Turns each incoming GCM push into a system notification: onMessageReceived takes the "title" and
 * "content" extras and passes them to sendNotification, which parses both as Translatable, builds
 * a notification that opens MainTabs in a fresh task, and posts it on the "push" channel with the
 * default notification sound.
 */
package am.rocket.driver.taxi.driver.service.rocket.gcm;

import am.rocket.driver.R;
import am.rocket.driver.common.ui.MainTabs;
import am.rocket.driver.taxi.driver.service.rocket.model.Translatable;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;

@SuppressWarnings("UnusedDeclaration")
public class GCMListenerService extends GcmListenerService {

    private static final String TAG = "___GCMListener";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String title = data.getString("title");
        String message = data.getString("content");

        sendNotification(title, message);
    }

    // Creates and displays a notification
    private void sendNotification(String sTitle, String sMessage) {
        Translatable title = Translatable.fromString(sTitle);
        Translatable message = Translatable.fromString(sMessage);

        // If Translatable.fromString yields null for either text, the push is dropped and nothing
        // is shown.
        if (title == null || message == null)
            return;

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Intent intent = new Intent(this, MainTabs.class);
        // NEW_TASK is needed to start an activity from a service; CLEAR_TASK discards the app's
        // existing task, so a tap opens MainTabs on a fresh one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // intent, rather than creating one per message. From Android 12 it must also say whether
        // it is mutable.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title.getRu())
                .setContentText(message.getRu())
                .setAutoCancel(true)
                .setSound(soundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // From Android 8 a notification is shown only in a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notificationManager.createNotificationChannel(new NotificationChannel("push", "Сообщения", NotificationManager.IMPORTANCE_DEFAULT));
        // Creating a channel whose id already exists does not add a second one, so doing it for
        // every message is harmless; before Android 8 the compat builder ignores the channel id.
        notificationBuilder.setChannelId("push");

        // Every push uses notification id 0, so a new one replaces any notification still showing
        // rather than stacking.
        notificationManager.notify(0, notificationBuilder.build());
    }
}

/*
 * Turns every incoming Firebase message into a system notification built from its data map.
 * Tapping it opens the "url" value with ACTION_VIEW, and an optional "picture_url" is downloaded
 * and shown as a big picture. The channel id and name come from the data, with defaults, and on
 * Android O and later the channel is created before posting. The fixed notification id means each
 * message replaces the previous notification.
 */
package me.solnovia.disco;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

@SuppressLint("MissingFirebaseInstanceTokenRefresh")
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Title and body come from the data map; the notification part is used only for the big
     * picture summary.
     */
    private void showNotification(RemoteMessage.Notification notification, Map<String,String> data) {
        String channelName;

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Without a "url" entry the intent has only ACTION_VIEW and no data.
        if (data.get("url") != null) intent.setData(Uri.parse(data.get("url")));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent, so the newest url replaces the earlier one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String channelId = "0";
        if(data.containsKey("channel_id")) {
            channelId = data.get("channel_id");
        }

        channelName = "일반";
        if(data.containsKey("channel_name")) {
            channelName = data.get("channel_name");
        }

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setContentTitle(data.get("title"))
                        .setContentText(data.get("body"))
                        .setContentIntent(pendingIntent)
                        .setTicker(data.get("title"))
                        .setSmallIcon(R.drawable.disco_noti_icon)
                        .setColor(Color.rgb(8, 104, 244))
                        .setDefaults(NotificationCompat.DEFAULT_ALL)
                        .setAutoCancel(true);

        try {
            String pictureUrl = "";
            if(data.containsKey("picture_url")) {
                pictureUrl = data.get("picture_url");
            }

            // An absent key keeps the empty default and skips the download.
            if(!"".equals(pictureUrl)) {
                Log.d("MyFirebaseMsgService", "Notification Data picture_url: " + data.get("picture_url"));
                URL url = new URL(pictureUrl);
                // 그림을 받지 못해도 알림은 그림 없이 보인다
                try (InputStream in = url.openConnection().getInputStream()) {
                    // The download runs synchronously, so posting waits until the picture has been
                    // read or has failed.
                    Bitmap bigPicture = BitmapFactory.decodeStream(in);

                    // Summary text is the notification body if the message has a notification
                    // part, otherwise null.
                    notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bigPicture).setSummaryText(notification == null ? null : notification.getBody()));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Channels exist only from Android O. Creating an existing id again does not change
            // its importance, lights or vibration.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
                // Configure the notification channel.
                channel.setDescription(channelName);
                channel.setShowBadge(true);
                channel.canShowBadge();
                channel.enableLights(true);
                channel.setLightColor(Color.GREEN);
                channel.enableVibration(true);
                channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500});
                notificationManager.createNotificationChannel(channel);
            }

            // Fixed id 1, so each new notification replaces the one before.
            notificationManager.notify(1, notificationBuilder.build());

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Handles every message the same way, whether or not it carries a notification part.
        showNotification(remoteMessage.getNotification(), remoteMessage.getData());
    }
}

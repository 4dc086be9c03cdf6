/*
 * Robolectric tests for push handling and the page's token bridge. push starts the messaging
 * service, hands it a RemoteMessage and reads back the notification posted under id 1. The bridge
 * test reads the scripts the RecordingWebView shadow recorded, after the main looper has run the
 * posted work.
 */
package me.solnovia.disco;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class PushTest {

    final NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);

    /**
     * Each call builds a new service and reads id 1, so it sees the most recent push posted under
     * that id.
     */
    Notification push(Map<String, String> data, String body) {
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data, body));
        return shadowOf(nm).getNotification(1);
    }

    static Map<String, String> data(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        // The arguments are taken as key, value pairs, and an odd count throws when the loop reads
        // past the end.
        for (int i = 0; i < keysAndValues.length; i += 2) data.put(keysAndValues[i], keysAndValues[i + 1]);
        return data;
    }

    @Test
    public void pushPostsANotificationOnItsChannelThatOpensTheUrl() {
        Notification notification = push(data("url", "https://orbit.example/post/1", "title", "새 글", "body", "내용",
                "channel_id", "news", "channel_name", "소식"), null);
        assertEquals("news", notification.getChannelId());
        assertEquals("소식", nm.getNotificationChannel("news").getName());
        assertEquals("새 글", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("내용", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.parse("https://orbit.example/post/1"), open.getData());

        // A push without channel_id is expected on channel "0", named "일반".
        notification = push(data("url", "https://orbit.example/", "title", "t", "body", "b"), null);
        assertEquals("0", notification.getChannelId());
        assertEquals("일반", nm.getNotificationChannel("0").getName());
    }

    @Test
    public void pushWithAPictureShowsItWithTheBodyAsSummary() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/p.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            String at = "http://127.0.0.1:" + server.getAddress().getPort();
            // A push with only a picture still posts, and it carries the picture.
            assertNotNull(push(data("picture_url", at + "/p.png"), null).extras.getParcelable(Notification.EXTRA_PICTURE));
            Notification notification = push(data("url", "https://orbit.example/", "title", "t", "body", "b",
                    "picture_url", at + "/p.png"), "요약");
            assertEquals("요약", notification.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
            // No handler exists for "/none", so the server answers 404, and the notification must
            // still be posted with its title.
            assertEquals("x", push(data("title", "x", "picture_url", at + "/none"), null).extras.getString(Notification.EXTRA_TITLE));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void pageGetsThisInstallsTokenAndNoneWithNotificationsOff() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        RecordingWebView web = Shadow.extract(webView);
        MainActivity.JsBridge bridge = (MainActivity.JsBridge) web.getJavascriptInterface("app");
        bridge.getToken("cb");
        // Idling the main looper runs whatever the bridge posted, so the loaded list is filled
        // before it is read.
        shadowOf(getMainLooper()).idle();
        String told = web.loaded.get(0);
        // This strips the "javascript:cb('" prefix and the closing "')" (two characters), leaving
        // the bare token; with the stub, 36 is the length of a UUID string.
        String token = told.substring("javascript:cb('".length(), told.length() - 2);
        assertEquals(36, token.length());

        bridge.check_app_version();
        shadowOf(getMainLooper()).idle();
        assertEquals("javascript:set_g_app_version('7.5')", web.loaded.get(1));
        assertEquals("javascript:checkin_after_loading('" + token + "')", web.loaded.get(2));

        shadowOf(nm).setNotificationsEnabled(false);
        bridge.check_app_version();
        shadowOf(getMainLooper()).idle();
        // Entry 3 is the version script from this second call, so the empty check-in lands at
        // index 4.
        assertEquals("javascript:checkin_after_loading('')", web.loaded.get(4));
        // A fresh start with notifications off asks for the token and still sends none.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = Shadow.extract(activity.findViewById(R.id.webView));
        ((MainActivity.JsBridge) web.getJavascriptInterface("app")).check_app_version();
        shadowOf(getMainLooper()).idle();
        // The new activity has its own WebView and shadow, so its list restarts: the version
        // script is at 0 and the check-in at 1.
        assertEquals("javascript:checkin_after_loading('')", web.loaded.get(1));
    }
}

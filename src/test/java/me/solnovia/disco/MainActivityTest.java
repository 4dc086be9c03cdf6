/*
 * Tests the main WebView shell activity under Robolectric, driving it as a phone would. The
 * recording WebView shadow lists every post (URL, a space, then the post data) and every loaded
 * URL, including the javascript: calls the activity makes into the page. The tests assert on
 * these, on started intents, dialogs, toasts and notifications. The helpers below report page
 * loads, answer permission requests and deliver locations. Many bridge calls post their work to
 * the main thread, so tests idle the looper before checking.
 */
package me.solnovia.disco;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.kakao.ad.tracker.KakaoAdTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import print.WebViewPrintAdapter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingWebView.class, MainActivityTest.RecordingPrintManager.class})
public class MainActivityTest {

    // These fields are set by launch, so each new launch replaces them and older references go
    // stale.
    MainActivity activity;
    WebView webView;
    RecordingWebView web;

    final Application app = RuntimeEnvironment.getApplication();

    /** PrintManager under Robolectric prints nothing; this records what it was handed. */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        /**
         * Static, so the test can read the last call through the class rather than the shadow
         * instance; each print call overwrites all three.
         */
        static String jobName;
        static PrintDocumentAdapter adapter;
        static PrintAttributes attributes;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter documentAdapter, PrintAttributes printAttributes) {
            jobName = name;
            adapter = documentAdapter;
            attributes = printAttributes;
            return null;
        }
    }

    ActivityController<MainActivity> launch(Intent intent) {
        // setup runs create, start, postCreate, resume and visible, so the first page has already
        // been posted when this returns.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
        web = Shadow.extract(webView);
        return controller;
    }

    void pageFinished() {
        // Reports the home page as loaded by the engine, then runs what that handling posted.
        web.getWebViewClient().onPageFinished(webView, "https://orbit.example/");
        idle();
    }

    String lastJs() {
        // The loaded list also holds javascript: calls, so its last entry is the latest script
        // sent to the page.
        return web.loaded.get(web.loaded.size() - 1);
    }

    String lastPost() {
        return web.posts.get(web.posts.size() - 1);
    }

    MainActivity.JsBridge bridge() {
        // The object the activity registered as the page's "app" interface.
        return (MainActivity.JsBridge) web.getJavascriptInterface("app");
    }

    /** Runs what the bridge posted to the main thread. */
    void idle() {
        shadowOf(getMainLooper()).idle();
    }

    void notFirstLaunch() {
        // A stored isFirst of true skips the first-launch permission request made after the page
        // loads; firstLaunchAgain clears the file to bring that request back.
        app.getSharedPreferences("IsFirst", Context.MODE_PRIVATE).edit().putBoolean("isFirst", true).commit();
    }

    /** The user's answers to the last permission request, applied and handed back as the system does. */
    void answer(boolean... granted) {
        // Flags pair with requestedPermissions by index, so pass one per requested permission; the
        // result is dispatched under the framework's permission-request key, which makes Activity
        // call onRequestPermissionsResult with the names and results.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[granted.length];
        for (int i = 0; i < granted.length; i++) {
            results[i] = granted[i] ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            // A refused permission is explicitly revoked, so a grant from an earlier answer does
            // not linger.
            if (granted[i]) grant(request.requestedPermissions[i]); else shadowOf(app).denyPermissions(request.requestedPermissions[i]);
        }
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data);
    }

    void firstLaunchAgain() {
        // Clearing the preferences brings back the first-launch flow; then a new activity is
        // launched and its page is loaded.
        app.getSharedPreferences("IsFirst", Context.MODE_PRIVATE).edit().clear().commit();
        launch(null);
        pageFinished();
    }

    void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    // A main-frame GET with a user gesture, like the navigation a tapped link makes.
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    // Turns on both providers, so location services read as enabled.
    LocationManager locationOn() {
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        return lm;
    }

    /** The phone gets a location fix. */
    void fix(double lat, double lng) {
        // simulateLocation delivers this location to listeners registered with the shadow
        // LocationManager; idling then runs the page calls they posted.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        idle();
    }

    @Test
    public void startPostsTheHomePageAndTellsItTheVersionOnceLoaded() {
        launch(app.getPackageManager().getLaunchIntentForPackage("me.solnovia.disco"));
        // The launch posts the home page with where and app_ver in the query and an empty
        // deviceToken as the post body.
        assertEquals(Arrays.asList("https://orbit.example/?where=android&app_ver=75 deviceToken="), web.posts);
        // Until the page loads, the splash covers it and the loading spinner stays invisible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splashView).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.loading_p).getVisibility());
        // Starting the activity also initializes the ad tracker library.
        assertTrue(KakaoAdTracker.isInitialized());

        // Once the page loads, the splash goes away, the page is told the version name, and a
        // first launch asks for notifications and both location permissions in one request.
        pageFinished();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.splashView).getVisibility());
        assertEquals("javascript:set_g_app_version('7.5')", lastJs());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, request.requestedPermissions);
    }

    @Test
    public void deepLinkLoadsTheAppHostPathWithItsQueryAndScheme() {
        // A custom-scheme link loads https on the link's host and path, with a slash added before
        // the query and the link's own query appended after app_ver.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("disco://m.orbit.example/x?y=1"))).pause().resume();
        assertEquals("https://m.orbit.example/x/?where=android&app_ver=75&y=1 deviceToken=", lastPost());
        assertEquals(2, web.posts.size()); // resuming does not load the same link again

        // For this link host the query is itself a URL, and its host, path and query are used
        // instead.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("disco://kakaolink?https://q.orbit.example/news?id=7")));
        assertEquals("https://q.orbit.example/news/?where=android&app_ver=75&id=7 deviceToken=", lastPost());

        // Other hosts keep the base.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("disco://orbit.example.evil.example/x")));
        // A host that only begins with the app's host gets the base host, keeping just the path.
        assertEquals("https://orbit.example/x/?where=android&app_ver=75 deviceToken=", lastPost());
    }

    @Test
    @Config(instrumentedPackages = "me.solnovia.disco.MainActivity") // its clock is then the host's
    public void resumeAfterFiveMinutesReloadsUnderTheOverlayAndClearsNotifications() {
        ActivityController<MainActivity> controller = launch(null);
        pageFinished();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // A notification posted before leaving, to check that resuming clears it.
        nm.notify(7, new Notification.Builder(app, "c").setSmallIcon(R.drawable.disco_noti_icon).build());

        controller.pause();
        // Exactly five minutes away does not reload, but resuming still clears notifications.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        controller.resume();
        assertEquals(1, web.posts.size());
        assertEquals(0, nm.getActiveNotifications().length);

        controller.pause();
        // Five minutes and one second away, resuming reloads with resume=true and shows the
        // spinner until the page finishes again.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5).plusSeconds(1));
        controller.resume();
        assertEquals("https://orbit.example/?where=android&app_ver=75&resume=true deviceToken=", lastPost());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading_p).getVisibility());
        pageFinished();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.loading_p).getVisibility());
    }

    @Test
    public void backAsksThePage() {
        launch(null);
        // Back is consumed and passed to the page's app_back_count instead of closing the
        // activity.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("javascript:app_back_count()", lastJs());
        assertFalse(activity.isFinishing());
    }

    AlertDialog latestDialog() {
        // Returns null unless the latest dialog is an AlertDialog that is still showing, so a
        // dismissed one reads as no dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    @Test
    public void loadErrorsShowTheReconnectDialogWhoseButtonReloads() {
        launch(null);
        // A network error code shows the reconnect dialog; its button closes the dialog and posts
        // the page again.
        web.getWebViewClient().onReceivedError(webView, -2, "host lookup", "https://orbit.example/");
        AlertDialog dialog = latestDialog();
        assertEquals("일시적인 장애로 다시 접속합니다.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(2, web.posts.size());

        web.getWebViewClient().onReceivedHttpError(webView, null, new WebResourceResponse("text/html", "utf-8", 204, "x", null, null));
        assertNull(latestDialog());
        web.getWebViewClient().onReceivedHttpError(webView, null, new WebResourceResponse("text/html", "utf-8", 500, "x", null, null));
        assertNull(latestDialog()); // a status below 400 marks the load as failed already
        // After a fresh launch, a 404 while the last loaded resource is on another host shows no
        // dialog; on the app's own host it does, and its button reloads.
        launch(null);
        web.getWebViewClient().onLoadResource(webView, "https://cdn.example/a.js");
        web.getWebViewClient().onReceivedHttpError(webView, null, new WebResourceResponse("text/html", "utf-8", 404, "x", null, null));
        assertNull(latestDialog());
        launch(null);
        web.getWebViewClient().onLoadResource(webView, "https://orbit.example/a.js");
        web.getWebViewClient().onReceivedHttpError(webView, null, new WebResourceResponse("text/html", "utf-8", 404, "x", null, null));
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, web.posts.size());
    }

    @Test
    public void linksLeaveTheShellByTheirKind() {
        launch(null);
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView, request("intent://m.orbit.example/x#Intent;scheme=disco;end")));
        Intent started = shadow.getNextStartedActivity();
        assertEquals(Uri.parse("disco://m.orbit.example/x"), started.getData());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView, request("intent://x#Intent;scheme=nothing;end")));
        assertNull(shadow.getNextStartedActivity());

        // tel: links open as a plain VIEW intent, while https links stay in the WebView.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView, request("tel:0212345678")));
        assertEquals(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:0212345678")).toUri(0), shadow.getNextStartedActivity().toUri(0));
        assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(webView, request("https://orbit.example/a")));

        // The bridge opens an outside browser on the URL; sharing is posted to the main thread,
        // hence the idle, and starts a chooser around an intent carrying the text.
        bridge().open_out_browser("https://news.example/");
        assertEquals(Uri.parse("https://news.example/"), shadow.getNextStartedActivity().getData());
        bridge().land_data_share("look");
        idle();
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("look", send.getStringExtra(Intent.EXTRA_TEXT));
        // With checkActivities on, starting an unresolvable intent throws under Robolectric; an
        // unknown scheme is still consumed without that escaping.
        shadowOf(app).checkActivities(true);
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView, request("nothing:x")));
    }

    @Test
    public void inappBrowserResultReachesThePage() {
        launch(null);
        // A cookie on the main host, to check that the in-app browser carries it over when it
        // navigates to the service host.
        CookieManager.getInstance().setCookie("https://orbit.example", "sid=42");
        bridge().open_inapp_browser("https://pay.example/", "pay", "start()");
        Intent opened = shadowOf(activity).getNextStartedActivity();

        // The started intent opens the in-app browser, which loads the URL and evaluates the given
        // script once the page has finished.
        InappWebview browser = Robolectric.buildActivity(InappWebview.class, opened).setup().get();
        WebView inner = browser.findViewById(R.id.inapp_webview_area);
        assertEquals("https://pay.example/", shadowOf(inner).getLastLoadedUrl());
        shadowOf(inner).getWebViewClient().shouldOverrideUrlLoading(inner, "https://service-host.example/pay");
        assertEquals("sid=42", CookieManager.getInstance().getCookie("https://service-host.example"));
        shadowOf(inner).getWebViewClient().onPageFinished(inner, "https://pay.example/");
        assertEquals("start()", shadowOf(inner).getLastEvaluatedJavascript());
        ((InappWebview.JsBridge) shadowOf(inner).getJavascriptInterface("app")).returnToDisco("https://orbit.example/paid");
        assertTrue(browser.isFinishing());
        // Hands the browser's result back as the system would; the page receives the returned URL
        // through callFromInappWebview.
        shadowOf(activity).receiveResult(opened, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
        assertEquals("javascript:callFromInappWebview(\"https://orbit.example/paid\");", lastJs());

        // A news link opens the same browser without an initial script, and a cancelled result
        // reaches the page as close.
        bridge().open_news_link("https://news.example/");
        opened = shadowOf(activity).getNextStartedActivity();
        assertNull(opened.getStringExtra("initJavascript"));
        shadowOf(activity).receiveResult(opened, Activity.RESULT_CANCELED, null);
        assertEquals("javascript:callFromInappWebview(\"close\");", lastJs());
    }

    @Test
    public void inappBrowserClosesAndStartsIntents() {
        Intent open = new Intent(app, InappWebview.class).putExtra("url", "https://pay.example/");
        InappWebview browser = Robolectric.buildActivity(InappWebview.class, open).setup().get();
        WebView inner = browser.findViewById(R.id.inapp_webview_area);
        // Back goes back in the browser's history while it can; with no history left it finishes
        // with result close.
        shadowOf(inner).setCanGoBack(true);
        browser.onBackPressed();
        assertEquals(1, shadowOf(inner).getGoBackInvocations());
        assertFalse(browser.isFinishing());
        shadowOf(inner).setCanGoBack(false);
        browser.onBackPressed();
        assertEquals("close", shadowOf(browser).getResultIntent().getStringExtra("result"));

        browser = Robolectric.buildActivity(InappWebview.class, open).setup().get();
        // The close button finishes with RESULT_OK and result close.
        browser.findViewById(R.id.close_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        assertEquals("close", shadowOf(browser).getResultIntent().getStringExtra("result"));

        inner = browser.findViewById(R.id.inapp_webview_area);
        shadowOf(app).checkActivities(true);
        assertFalse(shadowOf(inner).getWebViewClient().shouldOverrideUrlLoading(inner, "https://pay.example/next"));
        assertTrue(shadowOf(inner).getWebViewClient().shouldOverrideUrlLoading(inner, "intent://m.orbit.example/x#Intent;scheme=disco;end"));
        assertEquals(Uri.parse("disco://m.orbit.example/x"), shadowOf(browser).getNextStartedActivity().getData());
        // An activity for market: links, so the store fallback has something to resolve to.
        ComponentName store = new ComponentName("com.android.vending", "Store");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store,
                new IntentFilter(Intent.ACTION_VIEW) {{ addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("market"); }});
        assertTrue(shadowOf(inner).getWebViewClient().shouldOverrideUrlLoading(inner, "intent://pay#Intent;scheme=payapp;package=com.pay.app;end"));
        assertEquals(Uri.parse("market://details?id=com.pay.app"), shadowOf(browser).getNextStartedActivity().getData());
    }

    @Test
    public void locationCallsAnswerThePage() {
        // Skips the first-launch request, so the fine-location grant alone decides.
        notFirstLaunch();
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = locationOn();
        launch(null);
        // The start's background fix is kept until the page asks for it.
        fix(37.5, 127.0);
        assertTrue(web.loaded.isEmpty());
        bridge().get_curr_latlng();
        idle();
        // Asking for the current position sends the kept location twice: through set_curr_latlng,
        // then through curr_user_location with both flags 'false'.
        assertEquals(Arrays.asList("javascript:set_curr_latlng('37.5,127.0')", "javascript:curr_user_location('37.5', '127.0', 'false', 'false')"), web.loaded);

        // get_current_location answers the next location through set_center;
        // get_msg_current_location answers it with its tag through msg_current_location.
        bridge().get_current_location();
        idle();
        fix(35.1, 129.0);
        assertEquals("javascript:set_center('35.1', '129.0')", lastJs());
        bridge().get_msg_current_location("t1");
        idle();
        fix(33.4, 126.5);
        assertEquals("javascript:msg_current_location('t1', '33.4', '126.5')", lastJs());

        // With GPS off, the message request gets msg_gps_not_enabled and a dialog asks to turn
        // location on; the next location call shows that dialog again.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        bridge().get_msg_current_location("t2");
        idle();
        assertEquals("javascript:msg_gps_not_enabled()", lastJs());
        assertEquals("현재 위치를 찾기 위해 위치 서비스를 켜주세요.", ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        latestDialog().dismiss();
        bridge().get_current_location();
        idle();
        assertTrue(latestDialog().isShowing());
        // A geolocation prompt from an origin outside the app is refused.
        web.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://news.example", (origin, allow, retain) -> assertFalse(allow));
    }

    @Test
    public void locationWithoutPermissionAsksAndCarriesOn() {
        notFirstLaunch();
        locationOn();
        launch(null);
        // Without the permission, the page is told at once that location was denied.
        bridge().get_curr_latlng();
        idle();
        assertEquals("javascript:curr_user_location_denied()", lastJs());

        // A refusal ends the pending message request.
        bridge().get_msg_current_location("m-8");
        idle();
        assertEquals("javascript:msg_gps_not_enabled()", lastJs());
        // After a refusal, get_current_location asks again; granting both permissions makes the
        // location button half-transparent, and the next location is sent to set_center.
        answer(false, false);
        bridge().get_current_location();
        idle();
        answer(true, true);
        assertEquals("javascript:mt_location_btn_opacity(0.5)", lastJs());
        fix(1.5, 2.5);
        assertEquals("javascript:set_center('1.5', '2.5')", lastJs());

        // The location's own answer to a first launch's request decides; a later denial shows a toast.
        firstLaunchAgain();
        // A first launch asks in the order notifications, fine, coarse; here only location is
        // granted, and the next location is sent with a first flag of 'true'.
        answer(false, true, true);
        fix(3.5, 4.5);
        assertEquals("javascript:curr_user_location('3.5', '4.5', 'true', 'false')", lastJs());
        firstLaunchAgain();
        // With both location answers refused, the page is told location was denied; delivering an
        // all-refused answer again shows the denial toast.
        answer(true, false, false);
        assertEquals("javascript:curr_user_location_denied()", lastJs());
        answer(false, false, false);
        assertEquals("위치 정보 사용 거부로 현재 위치를 확인할 수 없습니다.", ShadowToast.getTextOfLatestToast());
        // A later message request asks again, and once granted it answers with its tag and the
        // next location.
        bridge().get_msg_current_location("t");
        idle();
        answer(true, true);
        fix(5.5, 6.5);
        assertEquals("javascript:msg_current_location('t', '5.5', '6.5')", lastJs());
    }

    @Test
    public void notificationPermissionStatesAndRequest() {
        launch(null);
        // Each state goes to the named callback: no grant and no rationale gives NotYet, a
        // rationale gives Denied, and a grant gives Granted.
        bridge().checkNotificationPermission("cb");
        assertEquals("javascript:cb('NotYet')", lastJs());
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        bridge().checkNotificationPermission("cb");
        assertEquals("javascript:cb('Denied')", lastJs());
        grant(Manifest.permission.POST_NOTIFICATIONS);
        bridge().checkNotificationPermission("cb");
        assertEquals("javascript:cb('Granted')", lastJs());

        bridge().requestNotificationPermission();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Each answer shows a toast: one for a grant, one for a first refusal, and a different one
        // for a second refusal in a row.
        answer(true);
        assertEquals("푸시 알림이 설정되었습니다.", ShadowToast.getTextOfLatestToast());
        answer(false);
        assertEquals("푸시 알림 설정이 거부되었습니다.", ShadowToast.getTextOfLatestToast());
        answer(false);
        assertEquals("푸시 알림을 위한 권한이 필요합니다.", ShadowToast.getTextOfLatestToast());
    }

    // A data URL whose content the assertions read back as "hi" from each saved file.
    static final String HI = "data:text/plain;base64,aGk=";

    @Test
    public void downloadAsksThenSavesAndNotifies() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        ShadowEnvironment.setExternalStorageDirectory(downloads.getParentFile().toPath()); // Downloads lies in it on a phone
        launch(null);
        // The download waits for the permission it requests: nothing is written while the request
        // is pending or after a refusal, and a grant writes the file.
        bridge().downloadFromBlob(HI, "a.txt", "text/plain");
        assertFalse(new File(downloads, "a.txt").exists());
        answer(false);
        assertFalse(new File(downloads, "a.txt").exists());
        answer(true);
        assertEquals("hi", new String(Files.readAllBytes(new File(downloads, "a.txt").toPath())));

        // The completion notification, id 1, opens the file through the app's file provider with
        // the given MIME type.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("파일 다운로드 완료", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.parse("content://me.solnovia.disco.fileprovider/download/a.txt"), open.getData());
        assertEquals("text/plain", open.getType());
        assertEquals("hi", new String(app.getContentResolver().openInputStream(open.getData()).readAllBytes()));
        assertEquals("a.txt 다운로드 완료", ShadowToast.getTextOfLatestToast());

        // Taken names get a number before the extension, or at the end without one.
        for (int i = 0; i < 2; i++) {
            // The loop saves both names twice; the second copy of each gets " (1)", placed before
            // the last dot only.
            bridge().downloadFromBlob(HI, "b.tar.gz", "application/gzip");
            bridge().downloadFromBlob(HI, "notes", null);
        }
        for (String name : new String[]{"b.tar (1).gz", "notes (1)"}) {
            assertTrue(name, new File(downloads, name).exists());
        }
        // Directory parts are dropped from the name, so "../notes" lands in Downloads as the third
        // notes.
        bridge().downloadFromBlob(HI, "../notes", null);
        assertTrue(new File(downloads, "notes (2)").exists());
        open = shadowOf(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1).contentIntent).getSavedIntent();
        assertEquals("application/*", open.getType());
    }

    @Test
    public void printHandsTheWebViewToThePrintManagerInA4() {
        launch(null);
        // Printing is posted to the main thread, hence the idle; it hands the print manager this
        // WebView wrapped in WebViewPrintAdapter, a job name and A4 attributes.
        bridge().app_images_print(new String[]{"a.png"});
        idle();
        WebViewPrintAdapter adapter = (WebViewPrintAdapter) RecordingPrintManager.adapter;
        assertSame(webView, adapter.webView);
        assertEquals("(주)ORBIT", RecordingPrintManager.jobName);
        assertEquals(PrintAttributes.MediaSize.ISO_A4, RecordingPrintManager.attributes.getMediaSize());
    }

    @Test
    public void smallBridgeCalls() {
        launch(null);
        // web_log writes the message with a "web > " prefix under the ContentValues tag.
        bridge().web_log("hello");
        assertEquals("web > hello", ShadowLog.getLogsForTag("ContentValues").get(ShadowLog.getLogsForTag("ContentValues").size() - 1).msg);
        // hide_btn_current sends nothing to the page.
        bridge().hide_btn_current();
        assertTrue(web.loaded.isEmpty());
        // load_dev_url ignores a URL outside the app's domain and posts one on a subdomain the way
        // the home page is posted, so only one post is added.
        bridge().load_dev_url("https://news.example");
        bridge().load_dev_url("https://dev.orbit.example");
        idle();
        assertEquals("https://dev.orbit.example/?where=android&app_ver=75 deviceToken=", lastPost());
        assertEquals(2, web.posts.size());
        // app_down moves the task to the back and finishes the activity.
        bridge().app_down();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertTrue(activity.isFinishing());
    }
}

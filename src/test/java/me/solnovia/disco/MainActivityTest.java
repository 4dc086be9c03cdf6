package me.solnovia.disco;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.kakao.ad.tracker.KakaoAdTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class MainActivityTest {

    MainActivity activity;
    WebView webView;
    RecordingWebView web;

    ActivityController<MainActivity> launch(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
        web = Shadow.extract(webView);
        return controller;
    }

    void pageFinished() {
        web.getWebViewClient().onPageFinished(webView, "https://orbit.example/");
        shadowOf(getMainLooper()).idle();
    }

    String lastJs() {
        return web.loaded.get(web.loaded.size() - 1);
    }

    @Test
    public void startPostsTheHomePageAndTellsItTheVersionOnceLoaded() {
        launch(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("me.solnovia.disco"));
        assertEquals(Arrays.asList("https://orbit.example/?where=android&app_ver=75 deviceToken="), web.posts);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splashView).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.loading_p).getVisibility());
        assertTrue(KakaoAdTracker.isInitialized());

        pageFinished();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.splashView).getVisibility());
        assertEquals("javascript:set_g_app_version('7.5')", lastJs());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(99, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, request.requestedPermissions);
    }
}

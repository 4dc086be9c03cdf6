/*
 * Builds MainActivity through create, start and resume from the package's launch intent, prints
 * the posts the recording WebView shadow captured, then reports the page as finished and prints
 * the URLs and JavaScript the page was sent in reply.
 */
package me.solnovia.disco;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

/**
 * The start command (see README): runs MainActivity from its launcher intent as a phone would,
 * and prints what the WebView was posted and what the page is told once it has loaded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class Launcher {

    @Test
    public void start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("me.solnovia.disco");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        RecordingWebView web = Shadow.extract(webView);
        // Each post is recorded as the URL, a space and the post data, so the page-finished call
        // below takes the first word of the first post as the loaded URL.
        web.posts.forEach(post -> System.out.println("posted: " + post));
        // The host's part: the WebView engine reports that the page has loaded.
        web.getWebViewClient().onPageFinished(webView, web.posts.get(0).split(" ")[0]);
        // Runs what the page-finished handling posted to the main thread before the loaded calls
        // are printed.
        shadowOf(getMainLooper()).idle();
        web.loaded.forEach(url -> System.out.println("page told: " + url));
    }
}

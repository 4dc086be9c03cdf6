/*
 * A Robolectric shadow for WebView that records each postUrl and loadUrl call in order, so tests
 * can read them back.
 */
package me.solnovia.disco;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** Records what a WebView was posted and every URL it was told to load, in order. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    public final List<String> posts = new ArrayList<>();
    public final List<String> loaded = new ArrayList<>();

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        // Each entry is the URL, a space, then the body decoded with the default charset.
        posts.add(url + " " + new String(postData));
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        // Calling super keeps ShadowWebView's own loaded-URL tracking working along with this
        // list.
        super.loadUrl(url);
        loaded.add(url);
    }
}

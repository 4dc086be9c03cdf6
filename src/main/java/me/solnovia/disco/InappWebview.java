/*
 * Shows a web page, given by the "url" extra, inside a WebView. After each page load it can run a
 * script passed in the intent, and it sets preset cookies on navigations to the service host.
 * Links using the intent scheme are handed to other apps, with a fallback to the store page for
 * the named package. The page can end the activity through the JsBridge exposed as "app", whose
 * returnToDisco passes a URL back as the "result" extra. The close button and back at the start of
 * history return "close" instead.
 */
package me.solnovia.disco;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import java.net.URISyntaxException;

public class InappWebview extends AppCompatActivity {

    /**
     * Always sets RESULT_OK, even for "close", so the caller tells outcomes apart only by the
     * "result" string.
     */
    public void finishWithResult(String result) {

        Intent intent = new Intent();
        intent.putExtra("result", result);

        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // On any URL containing the service host, back never walks the history and finishes with
        // "close". Elsewhere it goes back one page when it can.
        if(webView != null) {
            String currentUrl = webView.getUrl();
            if(currentUrl != null && currentUrl.contains("service-host.example")) {
                // do nothing
            } else {
                if (webView.canGoBack()) {
                    webView.goBack();
                    return;
                }
            }
        }
        
        finishWithResult("close");
    }

    private WebView webView;
    private ImageButton closeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.inapp_webview);
        String urlToOpen = getIntent().getStringExtra("url");
        String initJavascript = getIntent().getStringExtra("initJavascript");
        String preloadedCookies = getIntent().getStringExtra("cookies");

        webView = findViewById(R.id.inapp_webview_area);
        closeButton = findViewById(R.id.close_button);

        String ua = webView.getSettings().getUserAgentString();
        // Appends a token to the default user agent rather than replacing it.
        webView.getSettings().setUserAgentString(ua + " payple-pay-app");

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient());
        // With NEVER_ALLOW an HTTPS page cannot load HTTP subresources.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookie acceptance is set per WebView, so it is tied to this view.
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        WebSettings webSettings = webView.getSettings();
        webSettings.setLoadsImagesAutomatically(true);
        // Together with onCreateWindow below, this lets page script open windows without a user
        // tap.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowContentAccess(true);

        // Exposed to page script as window.app; only methods marked @JavascriptInterface are
        // callable.
        webView.addJavascriptInterface(new JsBridge(this), "app");

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, final String url) {
                // Runs after every finished page, including each redirect target, so the script is
                // evaluated once per page load, not once per activity.
                if(initJavascript != null && initJavascript != "") {
                    view.evaluateJavascript(initJavascript, null);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load the URL itself.
                if (url == null) return false;

                // 서비스 호스트와 그 하위 도메인으로 가는 주소에만 쿠키를 넣는다
                if(("." + Uri.parse(url).getHost()).endsWith(".service-host.example")) {
                    if(preloadedCookies != null) {
                        CookieManager.getInstance().setCookie(url, preloadedCookies);
                    }
                }

                // Web links stay inside this WebView.
                if (url.startsWith("http://") || url.startsWith("https://")) return false;

                // Any URL starting with "intent", not only "intent:", is parsed as an intent URI.
                if (url.startsWith("intent")) {
                    final Intent intent;
                    try {
                        intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                        return false;
                    }

                    // Clearing component and selector means the URL cannot name a target class, so
                    // resolution goes by action, data and category, and BROWSABLE limits it to
                    // activities that accept browser links.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);

                    try {
                        startActivity(intent);
                        return true;
                    } catch (ActivityNotFoundException e) {
                        // If no app handles the intent and the URI named a package, its store page
                        // is opened and the link counts as handled even if no store is installed.
                        // Without a package the method falls through to false.
                        final String packageName = intent.getPackage();
                        if (packageName != null) {
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                            } catch (ActivityNotFoundException noStore) {
                                noStore.printStackTrace();
                            }
                            return true;
                        }
                    }
                }

                return false;
            }
        });

        // closing webview popup
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
                finish();
            }

            @Override
            public boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                WebSettings setting = webView.getSettings();
                setting.setDomStorageEnabled(true);
                setting.setJavaScriptEnabled(true);
                setting.setAllowFileAccess(true);
                setting.setAllowContentAccess(true);
                webView.setWebChromeClient(this);

                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(webView);
                resultMsg.sendToTarget();
                return false;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

                return super.onJsAlert(view, url, message, result);
            }
        });

        webView.loadUrl(urlToOpen);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishWithResult("close");
            }
        });
    }

    /**
     * Holds the methods page script calls to check for and use the return path.
     */
    final class JsBridge {
        private Context context;
        public JsBridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public boolean isSupportReturnToDisco() {
            return true;
        }

        @JavascriptInterface
        public void returnToDisco(final String returnUrl) {
            InappWebview.this.finishWithResult(returnUrl);
        }
    }
}

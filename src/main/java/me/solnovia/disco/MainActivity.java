/*
 * Hosts the web app in one WebView and links it to device features. Startup shows a splash, POSTs
 * the device token with the start URL, and swaps the splash for a loading overlay until the first
 * page finishes. Later reloads come from deep links, long pauses or error dialogs. Pages call
 * native code through the JsBridge registered as "app", and native code answers by running
 * javascript: URLs that call page functions. Location, downloads and image picking each check a
 * permission first; when a request is needed, flags and pending fields keep the task so
 * onRequestPermissionsResult can resume it by request code. Bridge calls that touch views are
 * posted to the main thread through handler or runOnUiThread.
 */
package me.solnovia.disco;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.kakao.ad.tracker.KakaoAdTracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import print.WebViewPrintAdapter;

public class MainActivity extends AppCompatActivity implements LocationListener {
    /**
     * Log tag shared by the WebView callbacks, the bridge and the permission handler.
     */
    private static final String TAG = "ContentValues";

    /**
     * Created while the activity is built on the main thread, so posted runnables run on the main
     * looper. The bridge uses it to move work off the WebView's JavaScript thread, and it also
     * carries the delayed splash task.
     */
    Handler handler = new Handler();

    private WebView webView;
    /**
     * Posted with a 3000 ms delay in onCreate. The first onPageFinished and onDestroy remove it,
     * so it cannot swap views after the page has shown or after teardown.
     */
    private Runnable hideSplashTask;
    private RelativeLayout splashLayout;
    /**
     * Shown when the splash times out before the first load, and again by loadWebUrl on every
     * reload after the first page. onPageFinished or a tap hides it.
     */
    private RelativeLayout loadingOverlay;
    /**
     * Set once by the first onPageFinished. After that, loadWebUrl treats each load as a resume:
     * it shows the overlay and adds resume=true.
     */
    private boolean pageLoaded = false;
    /**
     * Time in milliseconds of the last onPause that was not suppressed. 0 means no pause yet, and
     * reloadIfStale then does nothing.
     */
    private long lastPauseTime=0;
    /**
     * Set to an empty string in onCreate before the first POST builds its form body from it.
     * Firebase token results replace it, and it is emptied when notifications are off.
     */
    private String deviceToken=null;
    /**
     * When equal to 1, onPause calls super and returns without stopping center updates or
     * recording lastPauseTime.
     */
    private int suppressPause=0;
    /**
     * Cleared at the start of each loadWebUrl. Set by onLoadResource for a resource outside
     * baseUrl and by an HTTP error status below 400. Once set, onReceivedHttpError shows no dialog
     * until the next loadWebUrl.
     */
    private boolean hasLoadError = false;


    /**
     * Used by the center and message listeners; assigned near the end of onCreate.
     */
    private LocationManager locationManager;
    /**
     * Obtained at the very start of onCreate because startUserLocationUpdates may run there,
     * before locationManager is assigned. Only userLocationListener is registered on it.
     */
    private LocationManager backgroundLocationManager;
    /**
     * True while centerLocationListener is registered. It stops startCenterLocationUpdates from
     * registering again and dimming the button twice. A fix, a provider event or onPause resets
     * it.
     */
    private boolean locationRequesting = false;
    private String appVersion;
    /**
     * These three fields hold the arguments of the one download waiting on permission request 389
     * or 399. A second download started before the answer overwrites them.
     */
    private String pendingData;
    private String pendingFileName;
    private String pendingMimeType;


    /**
     * The three bars of the loading overlay; onCreate gives each its own scale animation.
     */
    private View loadingBar1;
    private View loadingBar2;
    private View loadingBar3;



    /**
     * Intent data string last handled by onResume. An equal string on a later resume falls through
     * to the staleness check instead of reloading.
     */
    private String lastDataUri="";


    /**
     * Callback from the latest onShowFileChooser. It is answered once, with picked URIs or null,
     * and then cleared; a new chooser answers any leftover callback with null first.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private ValueCallback<Uri> fileUploadCallback;

    /**
     * True when checkAndMarkFirstLaunch reported a first launch in onCreate. Nothing afterwards
     * changes it for this activity instance.
     */
    private boolean firstLaunch=false;
    /**
     * True from the start of onCreate until the one-shot user location is delivered, denied, or
     * its provider reports a change. It routes a code 99 grant to startUserLocationUpdates ahead
     * of the other location tasks.
     */
    private boolean locationPending=false;
    /**
     * Set by get_msg_current_location. While it is true and locationPending is false, a code 99
     * grant resumes startMessageLocationUpdates.
     */
    private boolean messageLocationPending=false;
    /**
     * Chooses the wording of the first toast after request 1001 is denied; cleared after any
     * denial.
     */
    private boolean showNotificationRationale=true;
    /**
     * Only ever set to true, by userLocationListener. It is passed to curr_user_location as the
     * fourth argument.
     */
    private boolean onWifi=false;
    /**
     * Last user location as "lat,lng", "denied" when fine location is not granted, or empty when
     * there is nothing to replay. get_curr_latlng consumes it and clears it.
     */
    private String lastLatLng="";
    /**
     * Counts get_curr_latlng calls. Once it is at least 1, user location results go to the page
     * even after the first launch.
     */
    private int locationRequestCount=0;
    /**
     * Tag given by get_msg_current_location and echoed back in msg_current_location; emptied after
     * each result or provider event.
     */
    private String pendingLocationTag="";
    /**
     * Image limit kept across the request 101 round trip; 10 before any chooser has opened.
     */
    private int pendingPickCount=10;

    /**
     * Scheme and host of the web app, without a trailing slash; loadWebUrl appends the path and
     * query. An app-host deep link or load_dev_url replaces it.
     */
    private String baseUrl = "https://orbit.example";
    /**
     * Handles the return from InappWebview. On RESULT_OK the "result" extra goes to the page; any
     * other result code sends "close".
     */
    androidx.activity.result.ActivityResultLauncher<Intent> inappBrowserLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), new androidx.activity.result.ActivityResultCallback<androidx.activity.result.ActivityResult>() {
        @Override
        public void onActivityResult(androidx.activity.result.ActivityResult result) {
            if (result.getResultCode()  == Activity.RESULT_OK) {
                    Intent intent = result.getData();
                    String _result = intent.getExtras().getString("result");
                    sendResultToWeb(_result);
                } else {
                    sendResultToWeb("close");
                }
            }
        });

    /**
     * Handles the return from ImagePicker. RESULT_OK passes "pickedList" to onFilesPicked.
     * Anything else answers the pending callbacks with null, so the WebView can open a chooser
     * again.
     */
    androidx.activity.result.ActivityResultLauncher<Intent> imagePickerLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), new androidx.activity.result.ActivityResultCallback<androidx.activity.result.ActivityResult>() {
        @Override
        public void onActivityResult(androidx.activity.result.ActivityResult result) {
            if (result.getResultCode() == Activity.RESULT_OK) {
                Intent intent = result.getData();
                ArrayList<String> picked = intent.getStringArrayListExtra("pickedList");
                onFilesPicked(picked);
            } else {
                if (filePathCallback != null) filePathCallback.onReceiveValue(null);
                if (fileUploadCallback != null) fileUploadCallback.onReceiveValue(null);
                filePathCallback = null;
                fileUploadCallback = null;
            }
        }
    });

    /**
     * Starts ImagePicker with the highest number of images the chooser allows; the result returns
     * through imagePickerLauncher.
     */
    private void launchImagePicker(int maxCount) {
        Intent intent = new Intent(this, ImagePicker.class);
        intent.putExtra("maxCount", maxCount);
        imagePickerLauncher.launch(intent);
    }

    /**
     * Moves the map to the first fix from either provider. GPS and network updates share this one
     * instance, so one removeUpdates call unregisters both after the first callback.
     */
    public final LocationListener centerLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(@NonNull Location location) {
            double lat = location.getLatitude();
            double lng = location.getLongitude();
            webView.loadUrl("javascript:set_center('" + lat + "', '" + lng + "')");
            locationManager.removeUpdates(centerLocationListener);
            locationRequesting = false;
        }

        @Override
        public void onProviderDisabled(@NonNull String provider) {
            showLocationSettingsDialog();
            // Restores the location button that was dimmed to 0.5 when the request started, since
            // no fix will come.
            webView.loadUrl("javascript:mt_location_btn_opacity(1)");
            locationManager.removeUpdates(centerLocationListener);
            locationRequesting = false;
        }

        @Override
        public void onProviderEnabled(@NonNull String provider) { locationRequesting = false; }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Provider events clear only the guard, so a later request may register again; the
            // listener itself stays registered.
            locationRequesting = false;
        }
    };

    /**
     * 지도 중심을 자동으로 이동시키지 않는 새 위치정보 수신을 위해서 이 리스너 사용
     * */
    public final LocationListener userLocationListener = new LocationListener() {
        // Takes one background fix, stores it, and sends it to the page when allowed, without
        // moving the map. onWifi is refreshed from the active network first.
        @Override
        public void onLocationChanged(@NonNull Location location) {
            ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

            if (cm != null) {
                // API 23 and up reads the NetworkCapabilities of the active network; older devices
                // check NetworkInfo for type WIFI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
                    if (capabilities != null) {
                        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                            onWifi = true;
                        }
                    }
                }
                else {
                     NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                     if ( activeNetwork != null && activeNetwork.isConnected() && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI ) {
                         onWifi = true;
                     }
                }
            }

            double lat = location.getLatitude();
            double lng = location.getLongitude();

            // Kept so get_curr_latlng can replay the fix if the page asks after it arrived.
            lastLatLng = lat+","+lng;

            // Reduces to firstLaunch || locationRequestCount >= 1. On a later launch, before the
            // page has called get_curr_latlng, the count is 0: nothing is sent and the value waits
            // in lastLatLng.
            if (firstLaunch || (!firstLaunch && locationRequestCount>=1)) {
                webView.loadUrl("javascript:curr_user_location('" + lat + "', '" + lng + "', '" + firstLaunch + "', '" + onWifi + "')");
            }
            // One fix is enough; unregistering stops both providers.
            backgroundLocationManager.removeUpdates(userLocationListener);
            locationPending=false;
        }

        @Override
        public void onProviderDisabled(@NonNull String provider) {
            backgroundLocationManager.removeUpdates(userLocationListener);
            locationPending=false;
        }

        @Override
        public void onProviderEnabled(@NonNull String provider) {
            locationPending=false;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            locationPending=false;
        }
    };

    /**
     * 현재 위치를 한 번 받아 메시지용으로 웹에 전달하는 리스너
     * */
    public final LocationListener messageLocationListener = new LocationListener() {
        // Sends one fix together with the tag the page supplied, then unregisters from both
        // providers.
        @Override
        public void onLocationChanged(@NonNull Location location) {
            double lat = location.getLatitude();
            double lng = location.getLongitude();
            webView.loadUrl("javascript:msg_current_location('" + pendingLocationTag + "', '" + lat + "', '" + lng + "')");
            locationManager.removeUpdates(messageLocationListener);
            pendingLocationTag = "";
        }

        @Override
        public void onProviderDisabled(@NonNull String provider) {
            showLocationSettingsDialog();
            // Calls msg_current_location with only the tag, so the page gets a result without
            // coordinates.
            webView.loadUrl("javascript:msg_current_location('" + pendingLocationTag + "')");
            locationManager.removeUpdates(messageLocationListener);
            pendingLocationTag = "";
        }

        @Override
        public void onProviderEnabled(@NonNull String provider) { pendingLocationTag = ""; }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            pendingLocationTag = "";
        }
    };

    /**
     * 지도를 움직이는 위치정보 갱신 요청
     * */
    @SuppressLint({"MissingPermission"})
    private void startCenterLocationUpdates() {
        // Without fine location, asks for fine and coarse under code 99. When neither user nor
        // message location is pending, onRequestPermissionsResult calls this method again on a
        // grant.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 99);
        } else {
            // Checks only the GPS provider. When GPS is off, the settings dialog is shown and no
            // request is made, even if network location is available.
            Boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (!gps_enabled) {
                showLocationSettingsDialog();
            }
            else {
                if (locationManager != null) {
                    if (!locationRequesting) {
                        // On a first launch, the center request is skipped while the one-shot user
                        // location is still pending, so the two requests do not run together.
                        if (!(firstLaunch && locationPending)) {
                            // Minimum interval 5000 ms and distance 5 m. The first fix from either
                            // provider wins because the listener unregisters itself.
                            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 5, centerLocationListener);
                            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 5, centerLocationListener);
                            // Dims the button while waiting; centerLocationListener sets it back
                            // to 1 if the provider turns out to be disabled.
                            webView.loadUrl("javascript:mt_location_btn_opacity(0.5)");
                            locationRequesting = true;
                        }
                    }
                }
                else {
                    Toast.makeText(getBaseContext(), "위치 이동에 오류가 있습니다. 이 메시지가 나타나는 상황을 오르빗에 알려주세요.-2", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @SuppressLint({"MissingPermission"})
    private void startMessageLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 99);
            // The page is told at once rather than waiting on the permission dialog.
            // messageLocationPending stays true, so a grant resumes this method.
            webView.loadUrl("javascript:msg_gps_not_enabled()");
        } else {
            Boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (!gps_enabled) {
                showLocationSettingsDialog();
                webView.loadUrl("javascript:msg_gps_not_enabled()");
            }
            else {
                if (locationManager != null) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 5, messageLocationListener);
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 5, messageLocationListener);
                } else {
                    webView.loadUrl("javascript:msg_current_location('" + pendingLocationTag + "')");
                    pendingLocationTag="";
                }
            }
            // Cleared after any attempt made with permission, so a later code 99 grant does not
            // route here again.
            messageLocationPending = false;
        }
    }

    /**
     * 현재 사용자 위치를 한 번 받아오기 위한 위치 업데이트 요청 처리
     * */
    @SuppressLint({"MissingPermission"})
    private void startUserLocationUpdates() {
        // 필요한 권한 확인
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // 권한 거부 처리
            lastLatLng = "denied";
            // Same condition as in userLocationListener: the denial is sent only on a first launch
            // or after the page has asked at least once. When called from onCreate on a later
            // launch it is false, so webView, which is not yet set at that point, is not touched.
            if (firstLaunch || (!firstLaunch && locationRequestCount>=1)) {
                webView.loadUrl("javascript:curr_user_location_denied()");
            }
            // Clearing the flag keeps a code 99 result from restarting this method.
            locationPending=false;
        } else {
            Boolean gps_enabled = backgroundLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            // On a first launch with GPS off, only the dialog is shown; nothing is registered and
            // locationPending stays true. Later launches register anyway and let the network
            // provider answer.
            if (firstLaunch && !gps_enabled) {
                // gps 꺼진 상태에서 처음 실행된 경우만 위치 설정 창을 강제로 띄우기
                showLocationSettingsDialog();
            }
            else {
                if (backgroundLocationManager != null) {
                    // Same 5000 ms and 5 m parameters as the other requests; the listener removes
                    // itself after one fix.
                    backgroundLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 5, userLocationListener);
                    backgroundLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 5, userLocationListener);
                } else {
                    if (firstLaunch) {
                        Toast.makeText(getBaseContext(), "위치 이동에 오류가 있습니다. 이 메시지가 나타나는 상황을 오르빗에 알려주세요.-1", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * 웹뷰에 시작 주소를 로드한다. 인텐트 데이터가 있으면 그 경로와 쿼리를 반영한다.
     * */
    private void loadWebUrl() {
        // Reads the launch intent on every call, so a deep link's path and query are applied again
        // on each reload, including stale and error reloads.
        Intent intent = getIntent();
        Uri uri = intent.getData();

        String subpath = "";
        // Fixed query the web app reads to recognize the Android shell and its version.
        String prompt="/?where=android&app_ver=75";
        // After the first page, every reload shows the overlay until onPageFinished and marks
        // itself with resume=true.
        if (pageLoaded) {
            loadingOverlay.setVisibility(View.VISIBLE);
            prompt+="&resume=true";
        }
        if (uri != null) {
            try {
                String uristr = uri.toString().replace("disco://", "https://");
                if (uristr.contains("kakaolink?")) {
                    String[] parts = uristr.split("kakaolink\\?");
                    uristr = parts[1];
                }
                // A malformed URL, or a marker at the very end, throws and is caught below.
                // subpath and prompt then stay as built, so the plain start page loads.
                URL url = new URL(uristr);

                // The host is adopted only when isAppHost accepts it. For any other host, only the
                // path and query are used, on the current baseUrl.
                if(isAppHost(url.getAuthority())){
                    baseUrl = url.getProtocol() + "://" + url.getAuthority();
                }
                String query=url.getQuery();
                if (query!=null) {
                    // Appended after the fixed query with &: the query "b=1" gives
                    // "/?where=android&app_ver=75&b=1".
                    String qstr = "&" + query;
                    prompt+=qstr;
                }
                subpath=url.getPath();
            } catch (Exception e) {
            }
        }

        String url = baseUrl+subpath+prompt;
        try {
            hasLoadError = false;
            // The token goes in a URL-encoded POST body, not the query string; an empty token
            // sends "deviceToken=".
            String encdata = "deviceToken=" + URLEncoder.encode(deviceToken, "UTF-8");
            // The encoded string is plain ASCII, so the default charset used by getBytes gives the
            // same bytes as UTF-8.
            webView.postUrl(url, encdata.getBytes());
        } catch (UnsupportedEncodingException e) {
            Log.e("Yourapp", "UnsupportedEncodingException");
        }
    }

    /**
     * Accepts "orbit.example", optionally preceded by one label of lowercase letters, matched
     * against the whole string. "m.orbit.example" passes; "a.b.orbit.example", "M.orbit.example"
     * and "orbit.example:8080" do not. The label may be empty, so ".orbit.example" also passes.
     * Null returns false.
     */
    private static boolean isAppHost(String authority) {
        return authority != null && authority.matches("([a-z]*\\.)?orbit\\.example$");
    }

    /**
     * 첫 실행인지 확인하고 실행 기록을 저장한다.
     * */
    public boolean checkAndMarkFirstLaunch() {
        // The stored boolean means "already launched". It is missing, and so read as false, on a
        // fresh install or after app data is cleared.
        SharedPreferences pref = getSharedPreferences("IsFirst", Activity.MODE_PRIVATE);
        boolean first = pref.getBoolean("isFirst", false);

        if(!first){
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("isFirst",true);
            // commit writes synchronously, so the flag is on disk before onCreate continues.
            editor.commit();
        }

        // True only for the call that wrote the flag; every later call, even in the same process,
        // returns false.
        return !first;
    }

    /**
     * Maps the notification permission to the strings the page expects. From API 33, a grant gives
     * "Granted", a state where Android would show a rationale gives "Denied", and anything else
     * gives "NotYet", which covers both never asked and denied without rationale. Below 33 there
     * is no runtime permission, so the app-level notification switch chooses between "Granted" and
     * "Denied".
     */
    private String notificationPermissionState(){
        final String Denied = "Denied";
        final String Granted = "Granted";
        final String NotYet = "NotYet";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int state = ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.POST_NOTIFICATIONS);
            if (state == PackageManager.PERMISSION_GRANTED){
                return Granted;
            }
            if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, android.Manifest.permission.POST_NOTIFICATIONS)) {
                return Denied;
            }
            return NotYet;
        }
        return NotificationManagerCompat.from(getApplicationContext()).areNotificationsEnabled() ? Granted : Denied;
    }

    /**
     * 인앱브라우저의 결과를 웹에 전달한다.
     **/
    public void sendResultToWeb(String _result) {
        // Passes the string as the argument of the page's callFromInappWebview; "close" stands for
        // a browser closed without RESULT_OK.
        webView.loadUrl("javascript:callFromInappWebview(\""+_result+"\");");
    }

    /**
     * Opens InappWebview with the URL, title and startup script from the page. The cookies for
     * baseUrl go along so that browser can reuse the session; the result returns through
     * inappBrowserLauncher.
     */
    public void openInAppBrowser(String url, String title, String initJavascript) {
        Intent intent = new Intent(this, InappWebview.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.putExtra("initJavascript", initJavascript);
        String cookies = CookieManager.getInstance().getCookie(baseUrl);
        intent.putExtra("cookies", cookies);
        inappBrowserLauncher.launch(intent);
    }

    /**
     * Writes a base64 data URL into the public Downloads directory and announces it. Everything
     * after "base64," is decoded. If the marker is absent, indexOf gives -1, so decoding starts at
     * index 6.
     */
    public void saveBase64Download(String _url, String _fileName, String _mimeType) {
        String data = _url.substring(_url.indexOf("base64,") + 7);
        // Keeps only the last path element, so "a/b.txt" is saved as "b.txt" directly in
        // Downloads.
        String fileName=new File(_fileName).getName();
        byte[] fileAsBytes = Base64.decode(data, Base64.DEFAULT);
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File file = new File(dir, fileName);
        int seq=1;
        // Finds a free name, numbering from the original name each time. With "report.pdf" taken,
        // "report (1).pdf" is tried next, then "report (2).pdf", and so on.
        while(file.exists()) {
            int lastDot = fileName.lastIndexOf('.');
            // 확장자가 없는 파일명은 이름 전체 뒤에 번호를 붙인다
            String name = lastDot < 0 ? fileName : fileName.substring(0, lastDot);
            String ext = lastDot < 0 ? "" : fileName.substring(lastDot);
            file = new File(dir, name + " (" + seq + ")" + ext);
            seq++;
        }
        // false opens the file in overwrite mode; the loop above has already chosen a name that
        // did not exist.
        try (FileOutputStream os=new FileOutputStream(file,false)) {
            os.write(fileAsBytes);
            os.flush();
            os.close();

            // The notification is posted only when the file exists after the write. An IOException
            // skips it and is only printed.
            if (file.exists()) {
                showDownloadNotification(file, _mimeType);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Checks the permission the save path needs before calling saveBase64Download: from API 33,
     * the completion notification permission (code 389); below that, storage write permission
     * (code 399). When a request is needed, the arguments wait in the pending fields.
     * onRequestPermissionsResult saves only on a grant; a denial drops the download.
     */
    public void startBlobDownload(String _url, String _fileName, String _mimeType) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            String[] permissions = {android.Manifest.permission.POST_NOTIFICATIONS};
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                pendingData = _url;
                pendingFileName = _fileName;
                pendingMimeType = _mimeType;
                ActivityCompat.requestPermissions(this, permissions, 389);
                return;
            }
        }
        else {
            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                pendingData = _url;
                pendingFileName = _fileName;
                pendingMimeType = _mimeType;
                ActivityCompat.requestPermissions(this, permissions, 399);
                return;
            }
        }
        saveBase64Download(_url, _fileName, _mimeType);
    }

    /**
     * Posts the completion notification, which opens the file in a viewer when tapped, and shows a
     * toast with the file name.
     */
    public void showDownloadNotification(File _file, String _mimeType) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String channel = "file_download_channel";
        String channel_name = "File Download";

        // Notification channels exist from API 26; creating the same channel id again keeps the
        // existing channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notiChannel = new NotificationChannel(channel, channel_name, NotificationManager.IMPORTANCE_DEFAULT);
            nm.createNotificationChannel(notiChannel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), channel)
                .setSmallIcon(R.drawable.disco_noti_icon)  // status bar icon
                .setContentTitle("파일 다운로드 완료")   // the label of the entry
                .setContentText(_file.getName()) // the content of notification
                .setAutoCancel(true);

        // The authority must match the FileProvider declared for the app. The content URI,
        // together with FLAG_GRANT_READ_URI_PERMISSION, lets the viewer read the file.
        Uri fileUri = FileProvider.getUriForFile(getApplicationContext(), "me.solnovia.disco.fileprovider", _file);
        Intent noti_intent = new Intent(Intent.ACTION_VIEW);
        // When the page gives no type, any application type is offered, so the chooser still finds
        // viewers.
        if (_mimeType==null)
            _mimeType = "application/*";
        noti_intent.setDataAndType(fileUri, _mimeType);
        noti_intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The fixed request code 1 with FLAG_CANCEL_CURRENT replaces the PendingIntent of an
        // earlier download. FLAG_IMMUTABLE is required when targeting API 31 or later.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, noti_intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);
        Notification noti = builder.build();
        nm.notify(1, noti); // id값은 정의해야하는 each notification의 id값 (여러개의 노티를 날릴시 이 값이 각각 달라야 각각 노티가 생성됨)
        Toast.makeText(getBaseContext(), _file.getName()+" 다운로드 완료", Toast.LENGTH_SHORT).show();

    }

    /**
     * Launches an intent parsed from an intent: URL only through browsable activities. BROWSABLE
     * is added, and any explicit component or selector from the URL is cleared. If nothing
     * resolves, the link is dropped without a message.
     */
    public void launchIntentUrl(Intent intent) {
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    /**
     * Reloads when the app was paused for more than five minutes. Resuming 6 minutes after a pause
     * gives diff 360000 ms, which is above 300000, so loadWebUrl runs. While lastPauseTime is
     * still 0, nothing happens.
     */
    protected void reloadIfStale() {
        long curtime=System.currentTimeMillis();
        if (lastPauseTime != 0) {
            long diff = curtime - lastPauseTime;
            if (diff > 5*60*1000) {
                loadWebUrl();
            }
        }
    }


    /**
     * 요청 코드 44의 결과를 웹에 전달한다.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result path for activities started with request code 44; their "result" extra goes to
        // the page the same way as the in-app browser's.
        if (requestCode == 44) {
            String result = data.getExtras().getString("result");
            sendResultToWeb(result);
        }
        // super still receives every result, including code 44, which the registered result
        // launchers depend on.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Order matters here. Location and first-launch state are set up before any view exists; the
     * WebView is configured and starts loading next; the bridge and locationManager come last.
     */
    @Override
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    protected void onCreate(Bundle savedInstanceState) {
        // Set before the first-launch check, so a code 99 grant on a first launch routes to
        // startUserLocationUpdates.
        locationPending=true;
        backgroundLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // On a first launch, user location waits for the permission request made in
        // onPageFinished. On later launches it starts at once.
        if (checkAndMarkFirstLaunch()) {
            firstLaunch=true;
        }
        else {
            firstLaunch=false;
            startUserLocationUpdates();
        }

        // The size bits of screenLayout choose the orientation. LARGE follows the sensor freely,
        // XLARGE follows it between the two landscape directions, and all other sizes stay
        // portrait. The orientation is requested before super.onCreate.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)	//태블릿이면 화면방향 해제 
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        else if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE); //가로방향 고정
        else if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); //세로방향 고정
        else if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); //세로방향 고정
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); //세로방향 고정

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Initializes the ad tracker only when it reports that it is not yet initialized.
        if (!KakaoAdTracker.isInitialized()) {
              KakaoAdTracker.getInstance().init(getApplicationContext(), getString(R.string.kakao_ad_track_id));
        }

        webView = findViewById(R.id.webView);
        splashLayout = findViewById(R.id.splashView);

        // An empty token is posted until Firebase supplies one through the bridge.
        deviceToken = "";

        //start animation
        loadingBar1 = findViewById(R.id.loading_bar1);
        loadingBar2 = findViewById(R.id.loading_bar2);
        loadingBar3 = findViewById(R.id.loading_bar3);
        loadingOverlay = findViewById(R.id.loading_p);
        // Starts hidden behind the splash; hideSplashTask or a later reload shows it.
        loadingOverlay.setVisibility( View.INVISIBLE );

        // Load the animation like this
        Animation myAnim1 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale1);
        loadingBar1.setAnimation(myAnim1);
        Animation myAnim2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale2);
        loadingBar2.setAnimation(myAnim2);
        Animation myAnim3 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale3);
        loadingBar3.setAnimation(myAnim3);

        // If the first page has not finished within 3000 ms, the splash is replaced by the
        // animated overlay.
        hideSplashTask = new Runnable() {
            @Override
            public void run() {
                splashLayout.setVisibility(View.INVISIBLE);
                loadingOverlay.setVisibility(View.VISIBLE);
            }
        };

        handler.postDelayed(hideSplashTask, 3000L);
        // Returning true consumes every touch, so the WebView underneath gets none while the
        // overlay shows. Lifting the finger hides the overlay.
        loadingOverlay.setOnTouchListener(new View.OnTouchListener(){
            public boolean onTouch(View v, MotionEvent m) {
                if (m.getAction() == MotionEvent.ACTION_UP) {
                    loadingOverlay.setVisibility(View.INVISIBLE);
                }
                return true;
            }
        });

        WebSettings webSettings = webView.getSettings();
        // Pages loaded over https may not load http subresources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are accepted for this WebView as well.
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        Intent intent = getIntent();
        // Deep-link data, checked further down to choose the first load.
        Uri data = intent.getData();


        webView.setWebChromeClient(new WebChromeClient(){

            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
                finish();
            }

            // No separate WebView is made: the transport is given this same view, so a popup's
            // content loads in place of the current page, with the settings below enabled on it.
            @Override
            public boolean onCreateWindow(WebView view,
                                          boolean dialog,
                                          boolean userGesture,
                                          Message resultMsg) {
                WebSettings settings = view.getSettings();

                settings.setDomStorageEnabled(true);
                settings.setJavaScriptEnabled(true);
                settings.setAllowFileAccess(true);
                settings.setAllowContentAccess(true);

                view.setWebChromeClient(this);
                WebView.WebViewTransport transport =
                        (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(view);
                resultMsg.sendToTarget();

                return false;
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Geolocation 권한은 앱 호스트의 페이지에만 승인
                callback.invoke(origin, isAppHost(Uri.parse(origin).getHost()), false);
            }

            // Answers any outstanding callback with null before taking the new one, since each
            // callback must be answered once. Multiple-selection mode allows 10 images and single
            // mode 1. Returning true tells the WebView the app will answer.
            @Override
            public boolean onShowFileChooser(WebView webView,
                                             ValueCallback<Uri[]> filePathValueCallback,
                                             FileChooserParams fileChooserParams) {
                if (filePathCallback != null) filePathCallback.onReceiveValue(null);
                filePathCallback = filePathValueCallback;
                boolean allow_multiple = fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE;
                int maxCount = allow_multiple ? 10 : 1;
                checkImagePermissionAndPick(maxCount);
                return true;
            }
        });

        webView.setWebViewClient(new WebViewClient(){

            // Any resource whose URL lacks baseUrl followed by "/", such as one from another host,
            // marks the load. That silences HTTP error dialogs until the next loadWebUrl.
            @Override
            public void onLoadResource(WebView view, String url) {
                if (url.indexOf(baseUrl+"/") < 0)
                    hasLoadError=true;
            }

            // The first finish removes the pending splash task and hides both splash and overlay;
            // later finishes only hide the overlay. Every finish also sends the app version and,
            // on a first launch, asks for permissions.
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(TAG, "onPageFinished");
                if (!pageLoaded) {
                    pageLoaded = true;
                    handler.removeCallbacks(hideSplashTask);
                    if (splashLayout.getVisibility() == View.VISIBLE) {
                        splashLayout.setVisibility(View.INVISIBLE);
                    }
                    if (loadingOverlay.getVisibility() == View.VISIBLE) {
                        loadingOverlay.setVisibility(View.INVISIBLE);
                    }
                }
                else if(loadingOverlay.getVisibility()==View.VISIBLE) {
                        loadingOverlay.setVisibility(View.INVISIBLE);
                }

                appVersion = "0.0";
                try {
                    // 최초 구동시 권한 요청
                    if (firstLaunch) {
                        Log.d("Build.VERSION", Integer.toString(Build.VERSION.SDK_INT));
                        // firstLaunch stays set for the activity's life, so each page finish in
                        // that session issues request code 99 again. From API 33, the notification
                        // permission is asked for along with location.
                        String[] permissions;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            permissions = new String[]{Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
                        } else {
                            permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
                        }

                        // Code 99 results look up fine location by name, so the notification
                        // permission placed first does not shift it.
                        ActivityCompat.requestPermissions(MainActivity.this, permissions, 99);
                    }

                    // versionName replaces the "0.0" default. If the package lookup fails,
                    // set_g_app_version is not called.
                    PackageInfo packageInfo = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
                    appVersion = packageInfo.versionName;

                    webView.loadUrl("javascript:set_g_app_version('"+appVersion+"')");
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d(TAG, ">> onPageStarted");
                super.onPageStarted(view, url, favicon);
            }

            // This older error callback reports main-page failures. The dialog's button reloads
            // through loadWebUrl, which also clears hasLoadError.
            @Override
            public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Log.i(TAG, ">> onReceivedError");
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        loadWebUrl();
                    }
                });
                builder.setMessage("일시적인 장애로 다시 접속합니다.");
                builder.show();
            }

            // Runs for HTTP errors on any resource. Until something marks the load, a status of
            // 400 or more shows the reconnect dialog. A status below 400 marks the load, so later
            // errors stay silent.
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                if (hasLoadError) return;
                int statusCode = errorResponse.getStatusCode();
                if (statusCode >= 400) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            loadWebUrl();
                        }
                    });
                    builder.setMessage("일시적인 장애로 다시 접속합니다.");
                    builder.show();
                } else
                    hasLoadError=true;

            }

            // API 24 and up. Only non-http schemes are handled here: returning true keeps the
            // WebView from loading them, and returning false lets http and https load in place.
            @RequiresApi(api = Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (!request.getUrl().getScheme().startsWith("http") && !request.getUrl().getScheme().startsWith("https")) {
                    // intent: URLs are parsed into an Intent and launched through launchIntentUrl.
                    // A parse failure is logged, and the URL is still consumed.
                    if ("intent".equals(request.getUrl().getScheme())) {
                        try {
                            Intent intent = Intent.parseUri(request.getUrl().toString(), Intent.URI_INTENT_SCHEME
                            );
                            launchIntentUrl(intent);
                            return true;
                        } catch (URISyntaxException e) {
                            Log.e(TAG, "Invalid intent request", e);
                            return true;
                        }
                    }
                    // Other schemes are offered to any app that can view them; when no app can,
                    // the failure is only logged.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(request.getUrl().toString()));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.e(TAG, "No app for the link", e);
                    }
                    return true;
                }

                return  false;
            }

            // Variant used before API 24: every non-http(s) URL, intent: included, goes straight
            // to ACTION_VIEW.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!url.startsWith("http:") && !url.startsWith("https:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.e(TAG, "No app for the link", e);
                    }
                    return true;
                }
                return false;
            }
        });


        // These settings apply to the main WebView before the deep-link or start load below.
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setGeolocationEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setBackgroundColor(Color.parseColor("#ffffff"));

        // Fixed at 100, so the system font size does not rescale the page.
        webView.getSettings().setTextZoom(100);

        String[] dataParts = data != null ? data.toString().split("//") : null;
        if(data != null && isAppHost(Uri.parse("https://" + dataParts[dataParts.length-1]).getAuthority())) {
            String url =dataParts[dataParts.length-1];

            String firstChar= url.substring(0, 1);

            try {
                if(firstChar.equals("m") || firstChar.equals("q")) {
                    String encdata = "deviceToken=" +URLEncoder.encode(deviceToken, "UTF-8");
                    webView.postUrl("http://" + url + "/?where=android", encdata.getBytes());
                }else {
                    String encdata = "deviceToken=" +URLEncoder.encode(deviceToken, "UTF-8");
                    webView.postUrl("https://" + url + "/?where=android", encdata.getBytes());
                }
            } catch (UnsupportedEncodingException e) {
                Log.e("Yourapp", "UnsupportedEncodingException");
            }
        } else{
            // Without a deep link to an app host, the normal start URL with the fixed query is
            // loaded.
            loadWebUrl();
        }

        // Exposes JsBridge to pages as window.app.
        webView.addJavascriptInterface(new JsBridge(this), "app");
        CookieManager.getInstance().setAcceptCookie(true);

        // Assigned only here, after the first load has started.
        locationManager = (LocationManager) getSystemService(Service.LOCATION_SERVICE);


        // Estimates the soft keyboard height on each layout pass and only logs it; no view depends
        // on it. With a root height of 2000 and a visible frame from 0 to 1200, keypadHeight is
        // 800.
        webView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    Rect r = new Rect();
                    View view = webView.getRootView();



                    view.getWindowVisibleDisplayFrame(r);

                    int screenHeight = view.getRootView().getHeight();


                    // r.bottom is the position above soft keypad or device button.
                    // if keypad is shown, the r.bottom is smaller than that before.
                    int keypadHeight = screenHeight - (r.bottom - r.top);
                    int screenSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,screenHeight,Resources.getSystem().getDisplayMetrics());
                    int keyboardSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,keypadHeight,Resources.getSystem().getDisplayMetrics());

                    Log.d("sample", "screenHeight: "+screenSize   +",KeyBoard Size: "  +  keyboardSize);
                } catch (Exception e) {
                    Log.e("Yourapp", "OnGlobalLayoutListener");
                }

            }
        });

        // Remote WebView debugging is turned on only for debuggable builds.
        if ( 0 != ( getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) )
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Removing the splash task keeps it from touching views after destruction; the background
        // user location listener is also unregistered.
        if (handler!=null) {
            handler.removeCallbacks(hideSplashTask);
        }
        backgroundLocationManager.removeUpdates(userLocationListener);
        super.onDestroy();
    }

    /** A bridge class for Javascript */
    final class JsBridge {
        /**
         * Bridge methods run on a WebView thread, not the main thread; those that touch views hand
         * the work to handler or runOnUiThread. The context is the activity, used for package and
         * notification lookups.
         */
        private Context context;

        public JsBridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void app_down() {
            // Sends the task to the background first, then finishes the activity, when the page
            // asks the app to close.
            moveTaskToBack(false);	// 태스크를 백그라운드로 이동
            finish();
        }

        @JavascriptInterface
        public void app_images_print(String[] images) {
            Log.d(TAG, "app_images_print > ");
            // Printing runs on the main thread. The adapter wraps the WebView's own document
            // adapter, so the current page is printed at A4 size.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
                    WebViewPrintAdapter pa = new WebViewPrintAdapter(webView.createPrintDocumentAdapter());
                    pa.webView = webView; // 웹뷰 설정 필요
                    PrintAttributes.Builder builder = new PrintAttributes.Builder();
                    builder.setMediaSize(PrintAttributes.MediaSize.ISO_A4);
                    printManager.print("(주)ORBIT", pa, builder.build());
                }
            });
        }

        @JavascriptInterface
        public void checkNotificationPermission(String callback) {
            // The page names its callback, and the state string is passed to it on the main
            // thread.
            runOnUiThread(() -> pushPermissionState(callback));
        }

        @JavascriptInterface
        public void check_app_version() {
            appVersion = "0.0";
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(getPackageName(), 0);
                appVersion = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // Empty means no token yet: either the value set in onCreate or one cleared because
            // notifications were off.
            if (deviceToken==null || deviceToken=="") {
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            return;
                        }

                        if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                            deviceToken = task.getResult();
                        }

                        // Version first, then the check-in call, both on the main thread.
                        handler.post(new Runnable() {
                            public void run() {
                                webView.loadUrl("javascript:set_g_app_version('"+appVersion+"')");
                                final String javascript = String.format("javascript:checkin_after_loading('%s')", deviceToken);
                                webView.loadUrl(javascript);
                            }
                        });
                    }
                });
            }
            else {
                if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                    deviceToken ="";
                }

                handler.post(new Runnable() {
                    public void run() {
                        webView.loadUrl("javascript:set_g_app_version('"+appVersion+"')");
                        final String javascript = String.format("javascript:checkin_after_loading('%s')", deviceToken);
                        webView.loadUrl(javascript);
                    }
                });
            }
        }

        @JavascriptInterface
        public void get_curr_latlng() {
            // Replays a stored user location or denial to the page and counts the request, so
            // later fixes are sent directly.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    locationRequestCount = locationRequestCount + 1;
                    // When nothing is stored, nothing is sent now; because the count is now at
                    // least 1, any later fix from userLocationListener reaches the page directly.
                    if (lastLatLng!="") {
                        if (lastLatLng=="denied") {
                            webView.loadUrl("javascript:curr_user_location_denied()");
                        } else {
                            webView.loadUrl("javascript:set_curr_latlng('" + lastLatLng + "')");
                            // "1.5,2.5" splits into "1.5" and "2.5" for the two coordinate
                            // arguments.
                            webView.loadUrl("javascript:curr_user_location('" + lastLatLng.split(",")[0] + "', '" + lastLatLng.split(",")[1] + "', '" + firstLaunch + "', '" + onWifi + "')");
                        }
                        // Cleared so the same fix is not replayed twice.
                        lastLatLng = "";
                        locationPending=false;
                    }
                }
            });
        }
        @JavascriptInterface
        public void get_current_location() {
            // Runs on the main thread, so listener registration and the JavaScript calls happen
            // there.
            handler.post(new Runnable() {
                public void run() {
                    retryCenterLocation();
                }
            });
        }

        @JavascriptInterface
        public void get_msg_current_location(String tag) {
            pendingLocationTag = tag; // 처리 시작하자마자 바로 스레드로 넘어가므로 전달할 데이터를 미리 담아 둔다.
            handler.post(new Runnable() {
                public void run() {
                    // If permission must be requested, this flag makes the code 99 grant resume
                    // the message request, unless locationPending still takes priority.
                    messageLocationPending=true;
                    startMessageLocationUpdates();
                }
            });
        }

        @JavascriptInterface
        public void web_log(String log) {
            // Page log lines show in logcat under TAG with a "web > " prefix.
            Log.i(TAG, "web > " + log);
        }

        @JavascriptInterface
        public void hide_btn_current() {
        }

        /** Base64 데이터로 받은 파일 다운로드를 처리한다. */
        @JavascriptInterface
        public void downloadFromBlob(final String data, final String name, final String type){
            // Passes the data URL, file name and MIME type on unchanged.
            startBlobDownload(data,name, type);
        }

        /** 텍스트 공유 */
        @JavascriptInterface
        public void land_data_share(final String inputText) {
            // Shows the system share sheet with the text as plain text.
            handler.post(new Runnable(){
                public void run() {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_TEXT, inputText);
                    intent.setType("text/plain");

                    Intent shareIntent = Intent.createChooser(intent, "ORBIT");
                    startActivity(shareIntent);
                }
            });
        }

        /** 푸시 토큰 문자열을 얻어온다. */
        @JavascriptInterface
        public void getToken(final String callback) {
            // Unlike check_app_version, this stores the token whatever the notification setting
            // is. The page function named by callback receives it; a failed task sends nothing.
            handler.post(new Runnable(){
                public void run() {
                    FirebaseMessaging.getInstance().getToken()
                        .addOnCompleteListener( task -> {
                            if (task.isSuccessful()) {
                                String token = task.getResult();
                                deviceToken = token;
                                webView.loadUrl("javascript:"+callback+"('"+deviceToken+"')");
                            }
                        });
                }
            });
        }

        /** 기본 주소를 앱 호스트의 주소로 바꾸고 다시 로드한다. */
        @JavascriptInterface
        public void load_dev_url(final String url) {
            handler.post(new Runnable(){
                public void run() {
                    if (!isAppHost(Uri.parse(url).getHost())) return;
                    baseUrl = url;
                    Log.d(TAG, url);
                    loadWebUrl();
                }
            });
        }

        /** 인앱 브라우저를 연다. */
        @JavascriptInterface
        public void open_inapp_browser(final String url, final String subtitle, final String initJavascript) {
            openInAppBrowser(url, subtitle, initJavascript);
        }

        /** 뉴스 링크를 인앱 브라우저로 연다. */
        @JavascriptInterface
        public void open_news_link(final String url) {
            // News links open with an empty title and no startup script.
            openInAppBrowser(url, "", null);
        }

        /** 외부 브라우저 외부 서비스로 이동 */
        @JavascriptInterface
        public void open_out_browser(String url){
            // Leaves the app for whichever activity handles viewing the URL.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }

        @JavascriptInterface
        public void requestNotificationPermission() {
            // From API 33, asks for the notification permission (code 1001); older systems open
            // the app's settings screen instead.
            runOnUiThread(this::requestPermissionFromUi);
        }
        
        private void pushPermissionState(String callback) {
            String state = notificationPermissionState();
            webView.loadUrl("javascript:"+callback+"('"+state+"')");
        }
        
        private void requestPermissionFromUi() {
            requestNotificationPermissionOrOpenSettings();
        }
    }

    /**
     * Clears all of this app's notifications when the activity returns from being stopped.
     */
    @Override
    protected void onRestart() {
        boolean permissionAccessFineLocationApproved = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;


        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

        if(permissionAccessFineLocationApproved){
            super.onRestart();
        }
        else {
            super.onRestart();
        }
    }

    /**
     * 알림을 지우고, 인텐트 데이터가 있으면 다시 로드하고 아니면 오래된 페이지를 갱신한다.
     **/
    @Override
    protected void onResume() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        Intent intent = getIntent();
        Uri data = intent.getData();

        // On the first resume after onCreate, lastDataUri is still empty, so intent data triggers
        // loadWebUrl here as well. A new deep link replaces lastDataUri and reloads.
        if(data!=null) {
            String urlstr = data.toString();
            if(!urlstr.equals(lastDataUri)) {
                lastDataUri = urlstr;
                loadWebUrl();
            } else {
                reloadIfStale();
            }
        } else {
            reloadIfStale();
        }

        super.onResume();
    }

    /**
     * 백그라운드로 갈 때 지도 위치 업데이트를 중단하고 시각을 기록한다.
     **/
    @Override
    protected void onPause() {
        if (suppressPause == 1) {
            super.onPause();
            return;
        }
        // Brings the WebView in front of its sibling views.
        webView.bringToFront();
        // Stops a center request still waiting for a fix and resets its guard, so the next request
        // after returning can register again.
        locationManager.removeUpdates(centerLocationListener);
        locationRequesting = false;
        final long curtime=System.currentTimeMillis();
        Log.d(this.getClass().getName(), String.valueOf(curtime));
        // reloadIfStale measures from this time.
        lastPauseTime=curtime;
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key never reaches the default handling; the page's app_back_count decides what
        // back means, for example by calling app.app_down to close.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            webView.loadUrl("javascript:app_back_count()");
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The activity's own LocationListener callbacks are empty; the three listener fields receive
     * the fixes.
     */
    @Override
    public void onLocationChanged(@NonNull Location location) {

    }

    @Override
    public void onProviderDisabled(@NonNull String provider) {

    }

    @Override
    public void onProviderEnabled(@NonNull String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i(TAG, ">>>>onRequestPermissionsResult | " + requestCode + " | " + Integer.toString(grantResults.length));
        switch (requestCode) {
            case 99: {
                // Looks up fine location by name. On API 33, the first-launch request array is
                // [POST_NOTIFICATIONS, FINE, COARSE], so fine is 1. An interrupted request returns
                // empty arrays, which gives -1 and the denial branch.
                int fine = Arrays.asList(permissions).indexOf(Manifest.permission.ACCESS_FINE_LOCATION);
                if (fine >= 0 && grantResults[fine] == PackageManager.PERMISSION_GRANTED) {
                    // A grant resumes one task, in this priority: user location, then message
                    // location, then map centering.
                    if (locationPending)
                    {
                        startUserLocationUpdates();
                    }
                    else if(messageLocationPending) {
                        startMessageLocationUpdates();
                    }
                    else {
                        startCenterLocationUpdates();
                    }
                } else {
                    // On denial, the message task is dropped. Only a pending user location tells
                    // the page; other cases show a toast.
                    messageLocationPending = false;
                    if (locationPending) {
                        webView.loadUrl("javascript:curr_user_location_denied()");
                        locationPending = false;
                    } else {
                        Toast.makeText(getBaseContext(), "위치 정보 사용 거부로 현재 위치를 확인할 수 없습니다.", Toast.LENGTH_SHORT).show();
                    }
                }
                return;
            }
            case 389: {
                //다운로드 저장 권한 요청 결과 처리
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Saves with the arguments kept by startBlobDownload; a denial saves nothing.
                    saveBase64Download(pendingData, pendingFileName, pendingMimeType);
                }
                return;
            }
            case 399: {
                //다운로드 저장 권한 요청 결과 처리
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Same handling for the storage permission requested below API 33.
                    saveBase64Download(pendingData, pendingFileName, pendingMimeType);
                }
                return;
            }
            case 1001: {
                // 푸시 권한 요청 결과 처리
                Log.i(TAG, Arrays.toString(permissions));
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getBaseContext(), "푸시 알림이 설정되었습니다.", Toast.LENGTH_SHORT).show();
                } else {
                    // The first denial and later ones get different toasts; the flag is cleared
                    // either way.
                    if (showNotificationRationale) {
                        Toast.makeText(getBaseContext(), "푸시 알림 설정이 거부되었습니다.", Toast.LENGTH_SHORT).show();
                        showNotificationRationale=false;
                    } else {
                        Toast.makeText(getBaseContext(), "푸시 알림을 위한 권한이 필요합니다.", Toast.LENGTH_SHORT).show();
                        showNotificationRationale=false;
                    }
                }
                return;
            }
            case 101: {
                // Granted only when there is at least one result and all of them are granted; the
                // empty array from an interrupted request counts as denied.
                boolean granted = grantResults.length > 0;
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) granted = false;
                }
                if (granted) {
                    // The check now passes, and the picker opens with the limit stored before the
                    // request.
                    checkImagePermissionAndPick(pendingPickCount);
                } else {
                    Toast.makeText(getBaseContext(), "권한 거부로 사진을 가져올 수 없습니다.", Toast.LENGTH_SHORT).show();
                    // The chooser is answered with null so the page is not left waiting.
                    if (filePathCallback != null) filePathCallback.onReceiveValue(null);
                    filePathCallback = null;
                }
                return;
            }
        }

    }

    /**
     * Stores the limit before any permission request, so code 101 can reopen the picker with it.
     * API 33 and up needs READ_MEDIA_IMAGES; older systems need READ_EXTERNAL_STORAGE.
     */
    private void checkImagePermissionAndPick(int maxCount) {
        pendingPickCount = maxCount;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, 101);
                return;
            }
        } else {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 101);
                return;
            }
        }
        launchImagePicker(maxCount);
    }

    private void onFilesPicked(List<String> paths) {
        // If the callback has already been answered or cleared, nothing is waiting, so the picked
        // files are ignored.
        if (filePathCallback == null) return;
        Uri[] results = new Uri[paths.size()];
        for (int i = 0; i < paths.size(); i++) {
            results[i] = Uri.fromFile(new File(paths.get(i)));
        }
        filePathCallback.onReceiveValue(results);
        filePathCallback = null;
    }

    private void requestNotificationPermissionOrOpenSettings() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1001);
        } else {
            openAppSettings();
        }
    }

    private void openAppSettings() {
        // Opens this app's details page in system settings, where notifications can be switched
        // on.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

    private void retryCenterLocation() {
        // Same as startCenterLocationUpdates; get_current_location calls it.
        startCenterLocationUpdates();
    }

    /**
     * Offers the location source settings screen. Nothing here retries the location request when
     * the user comes back from settings.
     */
    private void showLocationSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("현재 위치를 찾기 위해 위치 서비스를 켜주세요.");
        builder.setCancelable(true);
        builder.setPositiveButton("설정",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(callGPSSettingIntent);
                    }
                });
        builder.setNegativeButton("취소",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.show();
    }
}

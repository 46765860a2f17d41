/*
 * Hosts the rider web portal inside the Capacitor bridge WebView and connects it to native
 * services. onCreate registers the two plugins, asks for permissions, restores the kiosk lock from
 * stored preferences, and starts a background thread that pushes the cached and then a fresh FCM
 * token into the page. It also installs a WebViewClient that injects the JavaScript bridge on
 * every page and swaps in a retry page after a network error, a main-frame 5xx or error-looking
 * content. The hasLoadError flag links that client to onResume, which reloads the portal,
 * re-injects the token and reapplies or releases the lock task.
 */
package com.elrevia.rider;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.TimeUnit;

public class MainActivity extends BridgeActivity {
    /**
     * Target of every automatic retry and of the onResume recovery; nothing in this class starts
     * the first load, it only reloads this address after a failure.
     */
    private static final String SERVER_URL = "https://rider-portal.example/rider";

    /**
     * Each wrapper forwards to the ElreviaRider plugin and fills defaults: an empty label and
     * message, an empty disable PIN, and '0000' when enableKioskMode gets no PIN. onJob is coerced
     * to a boolean, and the two version getters return only the version field rather than the
     * plugin's result object.
     */
    private static final String BRIDGE_JS =
        "window.elreviaAndroid = { isAndroid: true, isRider: true, isTokenLogin: false," +
        "   getSavedAuth: () => window.Capacitor.Plugins.ElreviaRider.getSavedAuth()," +
        "   saveAuth: (d) => window.Capacitor.Plugins.ElreviaRider.saveAuth(d)," +
        "   clearAuth: () => window.Capacitor.Plugins.ElreviaRider.clearAuth()," +
        "   refreshSession: () => window.Capacitor.Plugins.ElreviaRider.refreshSession()," +
        "   getConfig: () => window.Capacitor.Plugins.ElreviaRider.getConfig()," +
        "   setConfig: (k,v) => window.Capacitor.Plugins.ElreviaRider.setConfig({key:k,value:v})," +
        "   openNavigation: (lat,lng,label) => window.Capacitor.Plugins.ElreviaRider.openNavigation({lat:lat,lng:lng,label:label||''})," +
        "   callNumber: (phone) => window.Capacitor.Plugins.ElreviaRider.callNumber({phone:phone})," +
        "   sendSMS: (phone,msg) => window.Capacitor.Plugins.ElreviaRider.sendSMS({phone:phone,message:msg||''})," +
        "   setSystemVolume: (v) => window.Capacitor.Plugins.ElreviaRider.setSystemVolume({volume:v})," +
        "   getSystemVolume: () => window.Capacitor.Plugins.ElreviaRider.getSystemVolume()," +
        "   setKeepScreenOn: (on) => window.Capacitor.Plugins.ElreviaRider.setKeepScreenOn({keepOn:on})," +
        "   checkForUpdate: () => window.Capacitor.Plugins.ElreviaRider.checkForUpdate()," +
        "   downloadUpdate: (url) => window.Capacitor.Plugins.ElreviaRider.downloadUpdate(url ? {url:url} : {})," +
        "   installUpdate: () => window.Capacitor.Plugins.ElreviaRider.installUpdate()," +
        "   getAppVersion: async () => { const r = await window.Capacitor.Plugins.ElreviaRider.getAppVersion(); return r.version; }," +
        "   getAppVersionCode: async () => { const r = await window.Capacitor.Plugins.ElreviaRider.getAppVersionCode(); return r.versionCode; }," +
        "   startLocationService: () => window.Capacitor.Plugins.ElreviaRider.startLocationService()," +
        "   stopLocationService: () => window.Capacitor.Plugins.ElreviaRider.stopLocationService()," +
        "   setDutyMode: (onJob) => window.Capacitor.Plugins.ElreviaRider.setDutyMode({onJob:!!onJob})," +
        "   isBatteryOptimized: () => window.Capacitor.Plugins.ElreviaRider.isBatteryOptimized()," +
        "   requestDisableBatteryOptimization: () => window.Capacitor.Plugins.ElreviaRider.requestDisableBatteryOptimization()," +
        "   enableKioskMode: (pin) => window.Capacitor.Plugins.ElreviaRider.enableKioskMode({pin:pin||'0000'})," +
        "   disableKioskMode: (pin) => window.Capacitor.Plugins.ElreviaRider.disableKioskMode({pin:pin||''})," +
        "   forceDisableKiosk: () => window.Capacitor.Plugins.ElreviaRider.forceDisableKiosk()," +
        "   getKioskStatus: () => window.Capacitor.Plugins.ElreviaRider.getKioskStatus()," +
        "   setScreenBrightness: (b) => window.Capacitor.Plugins.ElreviaRider.setScreenBrightness({brightness:b})," +
        "   getFCMToken: () => window.Capacitor.Plugins.ElreviaRider.getFCMToken()," +
        "   playOfferAlert: () => window.Capacitor.Plugins.ElreviaRider.playOfferAlert()," +
        "   stopOfferAlert: () => window.Capacitor.Plugins.ElreviaRider.stopOfferAlert()," +
        "   playFoodReady: () => window.Capacitor.Plugins.ElreviaRider.playFoodReady() };";

    /**
     * Set by any of the three error paths and cleared when the content check of a loaded page (not
     * the retry page) returns ok; onResume loads the portal again while it is true.
     */
    private boolean hasLoadError = false;
    /**
     * Self-contained HTML with inline CSS and a CSS-only spinner, so it renders with no network;
     * the reload is driven from Java by postDelayed, not by the page.
     */
    private static final String RETRY_PAGE = "<!DOCTYPE html><html><head><meta charset='UTF-8'><meta name='viewport' content='width=device-width,initial-scale=1.0'><style>*{margin:0;padding:0;box-sizing:border-box}body{background:#0a0a0f;color:#e4e4ef;font-family:-apple-system,sans-serif;display:flex;flex-direction:column;align-items:center;justify-content:center;height:100vh;text-align:center;padding:20px}@keyframes spin{to{transform:rotate(360deg)}}.spinner{width:32px;height:32px;border:3px solid #1e1e2e;border-top-color:#3b82f6;border-radius:50%;animation:spin 0.8s linear infinite;margin-bottom:16px}</style></head><body><div class='spinner'></div><h2 style='font-size:16px;font-weight:600;margin-bottom:6px;'>Reconnecting...</h2><p style='font-size:13px;color:#52525b;'>Please wait</p></body></html>";

    /**
     * Public static flag, set true in onResume and false in onPause, so it reflects whether this
     * activity is currently resumed.
     */
    public static boolean isInForeground = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which builds the bridge, so that they are
        // available to the page.
        registerPlugin(ElreviaRiderPlugin.class);
        registerPlugin(WalletBlePlugin.class);

        super.onCreate(savedInstanceState);

        // ── Request all permissions at startup ──
        requestAllPermissions();

        // ── Setup kiosk mode if previously enabled ──
        try {
            // If the encrypted store cannot be opened, the plain "elrevia_prefs" file is read
            // instead. A kiosk flag written to one store is not visible in the other.
            SharedPreferences prefs;
            try {
                prefs = androidx.security.crypto.EncryptedSharedPreferences.create(
                    this,
                    "elrevia_secure_prefs",
                    new androidx.security.crypto.MasterKey.Builder(this)
                        .setKeyScheme(androidx.security.crypto.MasterKey.KeyScheme.AES256_GCM)
                        .build(),
                    androidx.security.crypto.EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    androidx.security.crypto.EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                );
            } catch (Exception e) {
                prefs = getSharedPreferences("elrevia_prefs", MODE_PRIVATE);
            }
            // The flag defaults to false, so a missing or unreadable key leaves kiosk mode off.
            // When it is set, the screen is kept on and startLockTask pins the activity; any
            // exception here is swallowed by the outer catch.
            if (prefs.getBoolean("kiosk_enabled", false)) {
                getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                startLockTask();
            }
        } catch (Exception ignored) {}

        // ── Inject the stored token, then fetch a fresh one in the background ──
        new Thread(() -> {
            // Runs on a separate thread because Tasks.await blocks and may not be called on the
            // main thread. The cached token is injected first so the page gets a value at once,
            // before the network round trip.
            try {
                String token = getSharedPreferences("elrevia_fcm", MODE_PRIVATE).getString("fcm_token", null);
                if (token != null && !token.isEmpty()) {
                    android.util.Log.w("ELREVIA_FCM", "Using stored token: " + token.substring(0, 20) + "...");
                    injectFcmToken(token);
                }
                // Waits at most 10 seconds. A timeout or failure throws and is caught below, which
                // leaves the cached token as the one in the page.
                String freshToken = Tasks.await(FirebaseMessaging.getInstance().getToken(), 10, TimeUnit.SECONDS);
                if (freshToken != null && !freshToken.isEmpty()) {
                    android.util.Log.w("ELREVIA_FCM", "Fresh token: " + freshToken.substring(0, 20) + "...");
                    // Persisting the fresh token lets onPageStarted and onResume inject it later
                    // without another fetch.
                    getSharedPreferences("elrevia_fcm", MODE_PRIVATE).edit().putString("fcm_token", freshToken).apply();
                    injectFcmToken(freshToken);
                }
            } catch (Exception e) {
                android.util.Log.w("ELREVIA_FCM", "getToken failed (will use onNewToken): " + e.getMessage());
            }
        }).start();

        // Everything below configures the single bridge WebView, which injectFcmToken and onResume
        // also fetch again through getBridge.
        WebView webView = getBridge().getWebView();

        // Disable WebView cache - always fetch fresh from server
        webView.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);
        // clearCache(true) also removes files cached on disk, and LOAD_NO_CACHE stops new loads
        // from being served from cache, so every navigation goes to the network.
        webView.clearCache(true);

        // This client drives the page lifecycle. Start and finish inject the bridge and token, and
        // the three error paths all load RETRY_PAGE, set hasLoadError and schedule a reload of
        // SERVER_URL five seconds later.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Injected at page start so early page scripts can find window.elreviaAndroid, and
                // again in onPageFinished for the finished document.
                view.evaluateJavascript(BRIDGE_JS, null);
                // Also inject stored FCM token NOW
                String storedToken = getSharedPreferences("elrevia_fcm", MODE_PRIVATE).getString("fcm_token", null);
                if (storedToken != null) {
                    // Only the global variable is set at page start; the callback call is made by
                    // the later injections in onPageFinished and injectFcmToken.
                    view.evaluateJavascript("window.__elrevia_fcm_token='" + storedToken + "';", null);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Injected again after finish, which also covers the retry page, since that
                // document replaces the window that got the earlier injection.
                view.evaluateJavascript(BRIDGE_JS, null);

                // Check if page loaded with actual error content (502, 503 etc)
                view.evaluateJavascript(
                    "(function(){ var t = document.title || ''; var b = document.body ? document.body.innerText.substring(0,300) : '';" +
                    "if (t.match(/502|503|504|Bad Gateway|Service Unavailable|Gateway Timeout|Error/) || " +
                    "b.match(/Bad gateway|cloudflare|Error code 5|Web server is down|Host Error/i)) { return 'error'; } return 'ok'; })()",
                    result -> {
                        // evaluateJavascript returns the value JSON-encoded, so 'error' arrives as
                        // the quoted string "\"error\"". That is why contains is used instead of
                        // equals, and why a null result counts as ok.
                        if (result != null && result.contains("error")) {
                            android.util.Log.w("ElreviaRider", "Error page detected, showing retry screen...");
                            hasLoadError = true;
                            // A null base URL gives the document the address about:blank, which
                            // the else branch below uses to tell the retry page apart from a real
                            // page.
                            view.loadDataWithBaseURL(null, RETRY_PAGE, "text/html", "UTF-8", null);
                            // Auto retry after 5 seconds
                            view.postDelayed(() -> {
                                android.util.Log.i("ElreviaRider", "Retrying connection...");
                                view.loadUrl(SERVER_URL);
                            }, 5000);
                        } else if (!"about:blank".equals(url)) {
                            // The retry page (no base URL) finishes as about:blank and keeps the error.
                            hasLoadError = false;
                        }
                    }
                );

                // Inject fresh FCM token
                try {
                    // Runs on every finished page, including the retry page. getToken is
                    // asynchronous, and the listeners run later on the main thread, where
                    // evaluateJavascript can be called.
                    FirebaseMessaging.getInstance().getToken()
                        .addOnSuccessListener(token -> {
                            android.util.Log.i("ElreviaRider", "FCM token obtained: " + token.substring(0, 20) + "...");
                            // Sets the global and calls the page's callback if the page has
                            // registered one, so both polling and callback styles receive the
                            // token.
                            view.evaluateJavascript(
                                "window.__elrevia_fcm_token = '" + token + "';" +
                                "if(window.__elrevia_fcm_callback) window.__elrevia_fcm_callback('" + token + "');",
                                null
                            );
                        })
                        .addOnFailureListener(e -> {
                            android.util.Log.e("ElreviaRider", "FCM token error: " + e.getMessage());
                        });
                } catch (Exception e) {
                    android.util.Log.e("ElreviaRider", "FCM init error: " + e.getMessage());
                }
            }

            // 1. Network error (no internet, DNS fail, server down)
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                android.util.Log.e("ElreviaRider", "WebView error: " + errorCode + " " + description);
                // The flag is set before the retry page loads, so a trip through onResume during
                // the five-second wait also reloads the portal.
                hasLoadError = true;
                view.loadDataWithBaseURL(null, RETRY_PAGE, "text/html", "UTF-8", null);
                view.postDelayed(() -> {
                    android.util.Log.i("ElreviaRider", "Retrying connection...");
                    view.loadUrl(SERVER_URL);
                }, 5000);
            }

            // 2. HTTP errors (502, 503, 504, etc.)
            @Override
            public void onReceivedHttpError(WebView view, android.webkit.WebResourceRequest request, android.webkit.WebResourceResponse response) {
                super.onReceivedHttpError(view, request, response);
                // Only the main document counts. A 503 on the page itself triggers a retry, while
                // a 500 on an image or an API call leaves the page as it is, and a 404 on the main
                // document is not handled here.
                if (request.isForMainFrame() && response.getStatusCode() >= 500) {
                    android.util.Log.e("ElreviaRider", "HTTP " + response.getStatusCode() + " on " + request.getUrl());
                    hasLoadError = true;
                    view.loadDataWithBaseURL(null, RETRY_PAGE, "text/html", "UTF-8", null);
                    // Same five-second reload as the other error paths, without logging.
                    view.postDelayed(() -> { view.loadUrl(SERVER_URL); }, 5000);
                }
            }
        });
    }

    // ── Request all permissions at startup ──
    private void requestAllPermissions() {
        // Location (critical!)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Fine and coarse location are asked together under code 1001.
            // onRequestPermissionsResult uses that code to chain the background-location request.
            ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            }, 1001);
        }

        // Notifications (Android 13+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.POST_NOTIFICATIONS
                }, 1002);
            }
        }

        // Camera
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Each missing permission is requested separately with its own code. On a fresh
            // install, all three calls are made back to back in one pass.
            ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.CAMERA
            }, 1003);
        }
    }

    // ── Request background location after fine location granted ──
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults[0] is the entry for ACCESS_FINE_LOCATION, the first item in the 1001
        // request. Background location is therefore chained only when fine location itself was
        // granted, and an empty array from a cancelled dialog skips it.
        if (requestCode == 1001 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Fine location granted, now request background (Android 10+)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION
                    }, 1004);
                }
            }
        }
    }

    // ── Inject FCM token into WebView ──
    private void injectFcmToken(String token) {
        // Posted to the UI thread because this method is called from the token thread in onCreate
        // as well as from onResume, and WebView calls must be made on the UI thread.
        runOnUiThread(() -> {
            try {
                WebView wv = getBridge().getWebView();
                // The check and the catch block cover the case where the bridge has no WebView yet
                // or it is not usable, so injection is skipped with a log line instead of
                // crashing.
                if (wv != null) {
                    wv.evaluateJavascript(
                        "window.__elrevia_fcm_token='" + token + "';" +
                        "if(window.__elrevia_fcm_callback)window.__elrevia_fcm_callback('" + token + "');",
                        null
                    );
                    android.util.Log.w("ELREVIA_FCM", "Token injected into WebView");
                }
            } catch (Exception e) {
                android.util.Log.e("ELREVIA_FCM", "Inject error: " + e.getMessage());
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared on every pause, so the flag is false while another activity or the permission
        // dialog is in front.
        isInForeground = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        isInForeground = true;
        // Runs on every return to the foreground, before permissions and the token are handled.
        LocationService.stopAlertSound(this);

        // Re-request permissions if not granted yet
        requestAllPermissions();

        // Re-inject FCM token when app resumes
        String token = getSharedPreferences("elrevia_fcm", MODE_PRIVATE).getString("fcm_token", null);
        // Re-injects the cached token on resume, so a page loaded while the app was in the
        // background still receives it.
        if (token != null) {
            injectFcmToken(token);
        }

        // If previous load had error, reload now
        if (hasLoadError) {
            try {
                WebView wv = getBridge().getWebView();
                if (wv != null) {
                    android.util.Log.i("ElreviaRider", "Reloading after previous error...");
                    // The current document is the retry page, so the portal itself is loaded again.
                    wv.loadUrl(SERVER_URL);
                }
            } catch (Exception ignored) {}
        }

        // Re-enable kiosk if needed
        try {
            // Opens the same store as onCreate, with the same fallback. The else branch clears
            // keep-screen-on and calls stopLockTask, so turning kiosk mode off takes effect on the
            // next resume. Exceptions from either lock-task call are swallowed.
            SharedPreferences prefs;
            try {
                prefs = androidx.security.crypto.EncryptedSharedPreferences.create(
                    this,
                    "elrevia_secure_prefs",
                    new androidx.security.crypto.MasterKey.Builder(this)
                        .setKeyScheme(androidx.security.crypto.MasterKey.KeyScheme.AES256_GCM)
                        .build(),
                    androidx.security.crypto.EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    androidx.security.crypto.EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                );
            } catch (Exception e) {
                prefs = getSharedPreferences("elrevia_prefs", MODE_PRIVATE);
            }
            if (prefs.getBoolean("kiosk_enabled", false)) {
                getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                startLockTask();
            } else {
                getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                stopLockTask();
            }
        } catch (Exception ignored) {}
    }
}

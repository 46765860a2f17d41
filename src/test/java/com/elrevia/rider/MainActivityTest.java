/*
 * Robolectric tests that build the real MainActivity and check what it does at start, on page
 * events, on load errors and across pause and resume. start() runs the full lifecycle, then waits
 * until the token thread has both saved the FCM token in the "elrevia_fcm" preferences and
 * injected it into the WebView, so no later assertion races that thread. Tests then call the
 * WebViewClient's callbacks directly. They use either the activity's own WebView, read back
 * through its ShadowWebView, or a RecordingWebView that keeps every script in order. Preferences
 * written before start() are what the activity reads at creation, and resume() replays onPause and
 * onResume and runs the main-looper work they post.
 */
package com.elrevia.rider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The URL the activity is expected to load at start and again after each retry delay.
     */
    private static final String PORTAL = "https://rider-portal.example/rider";

    /**
     * The Robolectric application; preferences written through it are the same files the activity
     * reads, so tests can seed or clear them before start() or resume().
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    /**
     * setup() drives create, start and resume, so the portal load, the permission requests and the
     * kiosk restore have all run before a test asserts anything.
     */
    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        // The token thread of onCreate has saved and injected its fresh token.
        Backend.await(() -> {
            String token = fcm().getString("fcm_token", null);
            // String.valueOf turns a missing last script into the text "null", so the condition
            // stays false instead of throwing until the token shows up there.
            return token != null && String.valueOf(web().getLastEvaluatedJavascript()).contains(token);
        });
    }

    private SharedPreferences fcm() {
        return app.getSharedPreferences("elrevia_fcm", Context.MODE_PRIVATE);
    }

    private ShadowWebView web() {
        return shadowOf(webView);
    }

    private WebViewClient client() {
        return web().getWebViewClient();
    }

    /**
     * Pausing first makes onResume run again on an activity that is already resumed; idling the
     * main looper then runs whatever that resume posted.
     */
    private void resume() {
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A WebView that keeps every script evaluated in it. */
    private static final class RecordingWebView extends WebView {
        /**
         * Scripts in call order; index 0 is the first script the client evaluated on this view.
         */
        final List<String> scripts = new ArrayList<>();

        RecordingWebView(Context context) {
            super(context);
        }

        @Override
        public void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Neither super nor the callback is called, so no script runs and anything waiting on
            // a result never gets one.
            scripts.add(script);
        }
    }

    /**
     * A GET request for PORTAL whose only variable part is whether it targets the main frame,
     * which the error tests use to tell page errors from subresource errors.
     */
    private static WebResourceRequest mainFrame(boolean isMainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(PORTAL); }
            @Override public boolean isForMainFrame() { return isMainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * An empty text/html response that carries just the given status code.
     */
    private static WebResourceResponse status(int code) {
        return new WebResourceResponse("text/html", "UTF-8", code, "status", null,
                new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Besides the portal URL, the cache mode must be LOAD_NO_CACHE and both plug-ins must be
     * registered under the names the page calls them by.
     */
    @Test
    public void startLoadsThePortalWithBothPlugInsAndNoCache() {
        start();
        assertEquals(PORTAL, web().getLastLoadedUrl());
        assertTrue(activity.getBridge().getPlugin("ElreviaRider") instanceof ElreviaRiderPlugin);
        assertTrue(activity.getBridge().getPlugin("WalletBle") instanceof WalletBlePlugin);
        assertEquals(WebSettings.LOAD_NO_CACHE, webView.getSettings().getCacheMode());
    }

    /**
     * The request codes are taken as the test observes them: 1003 is the last request after start,
     * results for 1001 carry fine location, 1004 asks for background location, and 1002 is what
     * resume asks for when only notifications are missing.
     */
    @Test
    public void permissionsAreAskedAndBackgroundLocationFollowsFineLocation() {
        start();
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(1003, shadow.getLastRequestedPermission().requestCode);

        // A denied fine location leaves 1003 as the last request, so no background request follows
        // a refusal.
        activity.onRequestPermissionsResult(1001, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(1003, shadow.getLastRequestedPermission().requestCode);

        // Only a granted fine location leads on to the background location request.
        activity.onRequestPermissionsResult(1001, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        ShadowActivity.PermissionsRequest background = shadow.getLastRequestedPermission();
        assertEquals(1004, background.requestCode);
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, background.requestedPermissions[0]);

        // Resume asks again for what is still missing: here only notifications.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA);
        resume();
        assertEquals(1002, shadow.getLastRequestedPermission().requestCode);
    }

    @Test
    public void kioskFlagIsRestoredAtStartAndLiftedAtResume() {
        // commit() writes synchronously, so the flag is stored before onCreate reads it.
        RiderPrefs.secure(app).edit().putBoolean("kiosk_enabled", true).commit();
        start();
        assertTrue(shadowOf(activity).isLockTask());
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // Clearing the flag while the activity runs shows that onResume reads it again instead of
        // keeping the value from creation.
        RiderPrefs.secure(app).edit().putBoolean("kiosk_enabled", false).commit();
        resume();
        assertFalse(shadowOf(activity).isLockTask());
        assertEquals(0, activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void fcmTokenIsRefreshedSavedAndInjected() {
        // A token left from an earlier run must be replaced by the one fetched at start.
        String stored = "stored-token-0123456789";
        fcm().edit().putString("fcm_token", stored).commit();
        start();
        String fresh = fcm().getString("fcm_token", null);
        assertNotEquals(stored, fresh);

        RecordingWebView page = new RecordingWebView(activity);
        client().onPageStarted(page, PORTAL, null);
        // With a token saved, page start evaluates two scripts: index 0 is the bridge script, as
        // the next test shows, and index 1 sets the token.
        assertEquals("window.__elrevia_fcm_token='" + fresh + "';", page.scripts.get(1));

        client().onPageFinished(page, PORTAL);
        // Idling lets any work posted by onPageFinished run before the last script is read.
        shadowOf(Looper.getMainLooper()).idle();
        String last = page.scripts.get(page.scripts.size() - 1);
        assertTrue(last.contains("window.__elrevia_fcm_callback('" + fresh + "')"));

        // Overwrites the last evaluated script, so the check below can only pass if resume
        // injected the token again.
        webView.evaluateJavascript("0", null);
        resume();
        assertTrue(web().getLastEvaluatedJavascript().contains("__elrevia_fcm_token='" + fresh + "'"));
    }

    @Test
    public void bridgeScriptIsInjectedAtPageStartAndFinish() {
        start();
        // Without a saved token, page start evaluates only the bridge script, hence the size of 1.
        fcm().edit().clear().commit();
        RecordingWebView page = new RecordingWebView(activity);
        client().onPageStarted(page, PORTAL, null);
        assertEquals(1, page.scripts.size());
        client().onPageFinished(page, PORTAL);
        assertTrue(page.scripts.get(0).startsWith("window.elreviaAndroid = {"));
        // Page finish evaluates the very same bridge script a second time.
        assertEquals(page.scripts.get(0), page.scripts.get(1));
        // The bridge object forwards playFoodReady to the ElreviaRider plug-in through
        // window.Capacitor.Plugins.
        assertTrue(page.scripts.get(1).contains("playFoodReady: () => window.Capacitor.Plugins.ElreviaRider.playFoodReady()"));
    }

    /** Shows the retry page now and loads the portal 5 s later. */
    private void assertRetries(Runnable error) {
        // Loading about:blank first makes the later PORTAL load distinguishable from the one made
        // at start.
        webView.loadUrl("about:blank");
        error.run();
        // The retry page is loaded as data with a base URL, not as a URL of its own.
        assertTrue(web().getLastLoadDataWithBaseURL().data.contains("Reconnecting..."));
        // The looper clock moves 4999 ms forward, and the reload must not have happened yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4999));
        assertEquals("about:blank", web().getLastLoadedUrl());
        // One more millisecond reaches 5000 ms, when the portal load must appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(PORTAL, web().getLastLoadedUrl());
    }

    @Test
    public void errorsShowTheRetryPageAndResumeReloads() {
        start();
        // A network failure (host lookup) and a 502 on the main frame both lead to the retry.
        assertRetries(() -> client().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", PORTAL));
        assertRetries(() -> client().onReceivedHttpError(webView, mainFrame(true), status(502)));

        // A 4xx page or a failed subresource leaves the page as it is.
        webView.loadDataWithBaseURL(null, "page", "text/html", "UTF-8", null);
        // A 404 on the main frame and a 500 on a subresource both leave the "page" data loaded
        // just before in place.
        client().onReceivedHttpError(webView, mainFrame(true), status(404));
        client().onReceivedHttpError(webView, mainFrame(false), status(500));
        assertEquals("page", web().getLastLoadDataWithBaseURL().data);

        assertRetries(() -> {
            client().onPageFinished(webView, PORTAL);
            // Page finish evaluates a check script, and its result arrives JSON-encoded, hence the
            // quotes; "error" triggers the retry.
            web().getLastEvaluatedJavascriptCallback().onReceiveValue("\"error\"");
        });
        // While the last check reported an error, resume loads the portal again.
        webView.loadUrl("about:blank");
        resume();
        assertEquals(PORTAL, web().getLastLoadedUrl());

        // A page that checks out clears the error: the next resume loads nothing.
        client().onPageFinished(webView, PORTAL);
        // The same check callback, answered with "ok" this time.
        web().getLastEvaluatedJavascriptCallback().onReceiveValue("\"ok\"");
        webView.loadUrl("about:blank");
        resume();
        assertEquals("about:blank", web().getLastLoadedUrl());
    }

    /**
     * isInForeground is a static flag on MainActivity, set by resume and cleared by pause. An
     * alert started through LocationService keeps vibrating while the activity is paused and stops
     * once it resumes.
     */
    @Test
    public void foregroundFlagFollowsResumeAndPauseAndResumeStopsTheAlert() {
        start();
        assertTrue(MainActivity.isInForeground);
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        assertTrue(LocationService.startAlertLoop(app));
        controller.pause();
        assertFalse(MainActivity.isInForeground);
        assertTrue(shadowOf(vibrator).isVibrating());
        controller.resume();
        assertTrue(MainActivity.isInForeground);
        assertFalse(shadowOf(vibrator).isVibrating());
    }
}

/*
 * Robolectric tests that send each ElreviaRider method the same JSON message the page would send.
 * Every test starts a fresh MainActivity and waits for its FCM token to be saved and injected. It
 * then uses call() to post a Capacitor message through the "androidBridge" interface and reads
 * back the fromNative script that answers it. resolved() and rejected() unwrap the data or the
 * error text and fail the test on the wrong outcome. Effects are checked through Robolectric
 * shadows as started intents and services, window attributes, stream volumes and preferences.
 * Tests that need a server open a Backend and point the plug-in at it with the serverUrl config.
 */
package com.elrevia.rider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.WindowManager;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** Each plug-in method called as the page calls it: through MainActivity's bridge. */
@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private WebView webView;
    /**
     * Numbers callback ids within one test; JUnit makes a new instance for each test, so ids start
     * again at cb1.
     */
    private int calls;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
        // Waiting here keeps a late token script from replacing the answer that call() reads as
        // the last evaluated script.
        Backend.await(() -> {
            String token = app.getSharedPreferences("elrevia_fcm", Context.MODE_PRIVATE).getString("fcm_token", null);
            return token != null && String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).contains(token);
        });
    }

    /** Posts window.Capacitor.Plugins.ElreviaRider.METHOD(options) and waits for fromNative's answer. */
    private JSONObject call(String method, String options) throws Exception {
        String id = "cb" + (++calls);
        // Options are parsed by org.json, which is lenient, so test strings such as {key:'zone',
        // value:3} need no quoted names.
        String message = new JSONObject().put("callbackId", id).put("pluginId", "ElreviaRider")
                .put("methodName", method).put("options", new JSONObject(options)).toString();
        ((Bridge) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message);
        // A one-element array lets the lambda hand the extracted answer back out.
        String[] answer = new String[1];
        Backend.await(() -> {
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            // Only a script naming this call's id counts, so an earlier answer or a token script
            // keeps the wait going.
            if (js == null || !js.contains("\"callbackId\":\"" + id + "\"")) return false;
            // Cuts the "window.Capacitor.fromNative(" prefix and the final ")", so
            // window.Capacitor.fromNative({...}) leaves just the JSON object.
            answer[0] = js.substring("window.Capacitor.fromNative(".length(), js.length() - 1);
            return true;
        });
        return new JSONObject(answer[0]);
    }

    private JSONObject resolved(String method, String options) throws Exception {
        JSONObject answer = call(method, options);
        // The failure message carries the whole answer, so an unexpected rejection shows its
        // error.
        assertTrue(method + ": " + answer, answer.getBoolean("success"));
        return answer.getJSONObject("data");
    }

    private String rejected(String method, String options) throws Exception {
        JSONObject answer = call(method, options);
        assertFalse(method + ": " + answer, answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    private Intent nextActivity() {
        // Each call removes the intent it returns, so successive calls see successive starts.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void authIsSavedReadClearedAndRefreshesTheSession() throws Exception {
        try (Backend backend = new Backend()) {
            // Storing the backend's url as serverUrl is what routes the later heartbeat to it.
            resolved("setConfig", "{key:'serverUrl', value:'" + backend.url + "'}");
            resolved("saveAuth", "{token:'tok-1', rider:{id:7}}");
            assertEquals(7, resolved("getSavedAuth", "{}").getJSONObject("rider").getInt("id"));
            assertEquals("tok-1", RiderPrefs.sessionToken(app));

            resolved("refreshSession", "{}");
            // refreshSession must post a heartbeat carrying the saved token.
            assertTrue(backend.awaitLine("/api/rider/heartbeat").contains("token=tok-1"));

            resolved("clearAuth", "{}");
            // After clearAuth the saved auth is an empty object, and refreshSession has no session
            // left to refresh.
            assertEquals(0, resolved("getSavedAuth", "{}").length());
            assertEquals("No session", rejected("refreshSession", "{}"));
        }
    }

    @Test
    public void configPairsAreStoredAsText() throws Exception {
        // A numeric value comes back as the text "3".
        resolved("setConfig", "{key:'zone', value:3}");
        assertEquals("3", resolved("getConfig", "{}").getString("zone"));
    }

    @Test
    public void navigationCallAndSmsStartOtherApps() throws Exception {
        resolved("openNavigation", "{lat:52.5, lng:13.4, label:'Shop'}");
        Intent nav = nextActivity();
        assertEquals(Intent.ACTION_VIEW, nav.getAction());
        // The coordinates appear twice, as the target and in the query, with the label in
        // brackets.
        assertEquals("geo:52.5,13.4?q=52.5,13.4(Shop)", nav.getDataString());
        assertTrue((nav.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        resolved("callNumber", "{phone:'+4912'}");
        Intent dial = nextActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+4912", dial.getDataString());

        resolved("sendSMS", "{phone:'123', message:'On my way'}");
        Intent sms = nextActivity();
        assertEquals("smsto:123", sms.getDataString());
        assertEquals("On my way", sms.getStringExtra("sms_body"));
    }

    @Test
    public void missingTargetsAndMissingAppsReject() throws Exception {
        assertEquals("No phone number", rejected("callNumber", "{phone:''}"));
        assertEquals("No phone number", rejected("sendSMS", "{phone:'', message:''}"));
        // Navigation without lat rejects.
        rejected("openNavigation", "{lng:13.4, label:''}");
        // With checkActivities on, Robolectric throws ActivityNotFoundException when no activity
        // resolves an intent, so even a valid number rejects.
        shadowOf(app).checkActivities(true);
        rejected("callNumber", "{phone:'+4912'}");
    }

    @Test
    public void volumeIsAFractionOfTheMusicStream() throws Exception {
        AudioManager audio = app.getSystemService(AudioManager.class);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        resolved("setSystemVolume", "{volume:1}");
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        resolved("setSystemVolume", "{volume:0.4}");
        // The fraction is rounded to a whole step of the music stream: with a maximum of 15, 0.4
        // sets 6 and reads back 6/15 = 0.4.
        assertEquals(Math.round(0.4 * max) / (double) max, resolved("getSystemVolume", "{}").getDouble("volume"), 1e-9);
    }

    @Test
    public void keepScreenOnAndBrightnessSetTheWindow() throws Exception {
        resolved("setKeepScreenOn", "{keepOn:true}");
        WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
        assertTrue((attrs.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        resolved("setScreenBrightness", "{brightness:0.3}");
        assertEquals(0.3f, activity.getWindow().getAttributes().screenBrightness, 1e-6);
        resolved("setKeepScreenOn", "{keepOn:false}");
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void updateIsCheckedDownloadedAndHandedToTheInstaller() throws Exception {
        // Version 1.0 and code 1 come from the app's build.
        assertEquals("1.0", resolved("getAppVersion", "{}").getString("version"));
        assertEquals(1, resolved("getAppVersionCode", "{}").getInt("versionCode"));
        // installUpdate before any download rejects, and so does downloadUpdate given no url
        // before any check.
        assertEquals("Nothing downloaded", rejected("installUpdate", "{}"));
        rejected("downloadUpdate", "{}");
        try (Backend backend = new Backend()) {
            resolved("setConfig", "{key:'serverUrl', value:'" + backend.url + "'}");
            resolved("saveAuth", "{token:'tok-2'}");
            // versionCode 2 is above the installed 1, so the check reports an update.
            backend.write("app-version.json", "{\"versionCode\":2,\"versionName\":\"1.1\",\"url\":\"" + backend.url + "/rider.apk\"}");
            backend.write("rider.apk", "APK-BYTES");

            JSONObject check = resolved("checkForUpdate", "{}");
            assertTrue(check.getBoolean("updateAvailable"));
            assertEquals("1.1", check.getString("versionName"));
            // A url the backend does not serve rejects with a message naming the 404.
            assertTrue(rejected("downloadUpdate", "{url:'" + backend.url + "/missing.apk'}").contains("404"));

            // With no url given, the download fetches the APK named in app-version.json and
            // returns the saved file's path.
            File apk = new File(resolved("downloadUpdate", "{}").getString("path"));
            assertEquals("APK-BYTES", Files.readString(apk.toPath()));

            // The file goes to the package installer as a content URI of the app's FileProvider,
            // with a read grant.
            resolved("installUpdate", "{}");
            Intent install = nextActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertEquals("com.elrevia.rider.fileprovider", install.getData().getAuthority());
            assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        }
    }

    @Test
    public void locationServiceIsStartedWithTheSessionAndDutyState() throws Exception {
        resolved("saveAuth", "{token:'tok-3'}");
        resolved("startLocationService", "{}");
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.class.getName(), start.getComponent().getClassName());
        assertEquals("tok-3", start.getStringExtra("authToken"));
        // No serverUrl was set in this test, so LocationService's default is passed on.
        assertEquals(LocationService.DEFAULT_SERVER_URL, start.getStringExtra("serverUrl"));

        resolved("setDutyMode", "{onJob:true}");
        // Changing the duty mode starts the service again, with EXTRA_ON_JOB set.
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra(LocationService.EXTRA_ON_JOB, false));

        resolved("stopLocationService", "{}");
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void batteryOptimisationIsReportedAndItsExemptionAsked() throws Exception {
        // Robolectric reports the app as not exempt by default, so it counts as optimized until
        // the shadow grants the exemption.
        assertTrue(resolved("isBatteryOptimized", "{}").getBoolean("optimized"));
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertFalse(resolved("isBatteryOptimized", "{}").getBoolean("optimized"));

        resolved("requestDisableBatteryOptimization", "{}");
        Intent ask = nextActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, ask.getAction());
        assertEquals("package:com.elrevia.rider", ask.getDataString());
    }

    @Test
    public void kioskNeedsItsPinToBeLifted() throws Exception {
        resolved("enableKioskMode", "{pin:'1234'}");
        assertTrue(resolved("getKioskStatus", "{}").getBoolean("enabled"));
        assertTrue(shadowOf(activity).isLockTask());

        // A wrong PIN rejects and leaves the kiosk on.
        assertEquals("Wrong PIN", rejected("disableKioskMode", "{pin:'0000'}"));
        assertTrue(resolved("getKioskStatus", "{}").getBoolean("enabled"));
        resolved("disableKioskMode", "{pin:'1234'}");
        assertFalse(resolved("getKioskStatus", "{}").getBoolean("enabled"));
        assertFalse(shadowOf(activity).isLockTask());

        resolved("enableKioskMode", "{pin:'1234'}");
        // forceDisableKiosk needs no PIN; the default of true in getBoolean makes a missing key
        // fail the check too.
        resolved("forceDisableKiosk", "{}");
        assertFalse(RiderPrefs.secure(app).getBoolean("kiosk_enabled", true));
    }

    @Test
    public void fcmTokenIsResolvedAndSaved() throws Exception {
        String token = resolved("getFCMToken", "{}").getString("token");
        // The plug-in must hand back FirebaseMessaging's current token and save it in the same
        // "elrevia_fcm" preferences the activity uses.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), token);
        assertEquals(token, app.getSharedPreferences("elrevia_fcm", Context.MODE_PRIVATE).getString("fcm_token", null));
    }

    @Test
    public void offerAlertPlaysAndStopsAndFoodReadyRaisesTheAlarm() throws Exception {
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        assertTrue(resolved("playOfferAlert", "{}").getBoolean("started"));
        assertTrue(shadowOf(vibrator).isVibrating());
        resolved("stopOfferAlert", "{}");
        assertFalse(shadowOf(vibrator).isVibrating());

        AudioManager audio = app.getSystemService(AudioManager.class);
        // Setting the alarm stream to 1 first shows that playFoodReady raises it to the maximum.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0);
        resolved("playFoodReady", "{}");
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }
}

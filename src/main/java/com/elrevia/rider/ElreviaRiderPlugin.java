/*
 * Bridges the web page to native Android: each @PluginMethod reads its arguments from the
 * PluginCall and ends it with resolve or reject. Some calls end at once; others end later from a
 * worker thread, the UI thread or a Firebase listener. Saved auth and kiosk settings go to
 * RiderPrefs' secure store and page config pairs to the plain config prefs. The session token and
 * serverUrl read from those feed the HTTP calls and every intent sent to LocationService. The
 * update flow keeps state across calls: checkForUpdate records updateUrl, downloadUpdate falls
 * back to it and records downloadedApk, and installUpdate needs that file.
 */
package com.elrevia.rider;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.pm.PackageInfoCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

/**
 * The native side of window.elreviaAndroid: every method MainActivity's
 * bridge script calls on window.Capacitor.Plugins.ElreviaRider.
 *
 * Auth and kiosk settings live in RiderPrefs' secure store; the page's
 * config pairs (e.g. serverUrl) in the plain "elrevia_config" prefs.
 */
@CapacitorPlugin(name = "ElreviaRider")
public class ElreviaRiderPlugin extends Plugin {

    private static final String TAG = "ElreviaRider";
    private static final String CONFIG_PREFS = "elrevia_config";
    private static final String KEY_KIOSK_ENABLED = "kiosk_enabled";
    private static final String KEY_KIOSK_PIN = "kiosk_pin";
    /**
     * Must match the authority the app's FileProvider is declared under in the manifest, or
     * getUriForFile in installUpdate throws IllegalArgumentException.
     */
    private static final String FILE_PROVIDER = "com.elrevia.rider.fileprovider";
    /**
     * A fixed name in the cache dir, so each download overwrites the previous file.
     */
    private static final String UPDATE_FILE = "update.apk";

    // Set by checkForUpdate; downloadUpdate falls back to it when given no url.
    private volatile String updateUrl;
    // Set once a download has completed; installUpdate hands it to the installer.
    private volatile File downloadedApk;

    // ── Auth ──

    @PluginMethod
    public void saveAuth(PluginCall call) {
        // The whole object is kept; its "token" is the session token (RiderPrefs.sessionToken).
        RiderPrefs.secure(getContext()).edit()
            .putString(RiderPrefs.KEY_AUTH, call.getData().toString())
            .apply();
        call.resolve();
    }

    @PluginMethod
    public void getSavedAuth(PluginCall call) {
        // When nothing is saved the call resolves an empty object, so the page sees an object with
        // no token rather than an error.
        String saved = RiderPrefs.secure(getContext()).getString(RiderPrefs.KEY_AUTH, null);
        // A stored value that is not valid JSON lands in the catch and rejects instead of
        // resolving partial data.
        try {
            call.resolve(saved == null ? new JSObject() : new JSObject(saved));
        } catch (Exception e) {
            call.reject("Saved auth unreadable: " + e.getMessage());
        }
    }

    @PluginMethod
    public void clearAuth(PluginCall call) {
        RiderPrefs.secure(getContext()).edit().remove(RiderPrefs.KEY_AUTH).apply();
        call.resolve();
    }

    @PluginMethod
    public void refreshSession(PluginCall call) {
        // A missing auth, unparsable auth JSON or absent "token" field all come back as null and
        // are rejected here.
        String token = RiderPrefs.sessionToken(getContext());
        if (token == null || token.isEmpty()) {
            call.reject("No session");
            return;
        }
        // Fire and forget: the ping runs on its own thread.
        LocationService.sendHeartbeat(getContext(), serverUrl());
        // The resolve only confirms that a session token was present; it says nothing about
        // whether the heartbeat reached the server.
        call.resolve();
    }

    // ── Config ──

    @PluginMethod
    public void getConfig(PluginCall call) {
        JSObject result = new JSObject();
        // Every value is turned into text, so any non-string entry comes back as its string form,
        // e.g. true as "true"; an empty store resolves {}.
        for (Map.Entry<String, ?> e : config().getAll().entrySet()) {
            result.put(e.getKey(), String.valueOf(e.getValue()));
        }
        call.resolve(result);
    }

    @PluginMethod
    public void setConfig(PluginCall call) {
        // optString turns numbers and booleans into text as well.
        config().edit()
            .putString(call.getString("key"), call.getData().optString("value", ""))
            .apply();
        // A missing value stores ""; apply updates the in-memory prefs at once, so a getConfig
        // right after already sees the new value.
        call.resolve();
    }

    private SharedPreferences config() {
        return getContext().getSharedPreferences(CONFIG_PREFS, Context.MODE_PRIVATE);
    }

    /** The configured backend base URL, else LocationService's default. */
    private String serverUrl() {
        // Read on every call, so a serverUrl changed through setConfig applies to the next request
        // or service intent without a restart.
        return config().getString("serverUrl", LocationService.DEFAULT_SERVER_URL);
    }

    // ── Navigation, phone, SMS ──

    @PluginMethod
    public void openNavigation(PluginCall call) {
        Double lat = call.getDouble("lat");
        Double lng = call.getDouble("lng");
        if (lat == null || lng == null) {
            call.reject("lat and lng are required");
            return;
        }
        // geo:LAT,LNG?q=LAT,LNG(LABEL) drops a named pin at the spot.
        String label = call.getString("label", "");
        // Example: lat 12.5, lng 77.6, label "Shop A" gives geo:12.5,77.6?q=12.5,77.6(Shop%20A);
        // encoding keeps a space or ? in the label from breaking the URI.
        Uri uri = Uri.parse("geo:" + lat + "," + lng + "?q=" + lat + "," + lng + "(" + Uri.encode(label) + ")");
        startExternal(call, new Intent(Intent.ACTION_VIEW, uri));
    }

    @PluginMethod
    public void callNumber(PluginCall call) {
        // A missing phone reads as "", so absent and empty numbers are rejected alike.
        String phone = call.getString("phone", "");
        if (phone.isEmpty()) {
            call.reject("No phone number");
            return;
        }
        // ACTION_DIAL only fills in the dialer; the rider presses call.
        startExternal(call, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
    }

    @PluginMethod
    public void sendSMS(PluginCall call) {
        String phone = call.getString("phone", "");
        if (phone.isEmpty()) {
            call.reject("No phone number");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone));
        // sms_body prefills the message text; without a message argument it is set to "".
        intent.putExtra("sms_body", call.getString("message", ""));
        startExternal(call, intent);
    }

    /** Starts another app's activity as a new task; rejects when no app handles it. */
    private void startExternal(PluginCall call, Intent intent) {
        // Opens the target in its own task rather than stacking it inside this app's task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(intent);
            call.resolve();
        } catch (ActivityNotFoundException e) {
            call.reject("No app to handle " + intent.getAction());
        }
    }

    // ── Volume (media stream, as a fraction 0..1) ──

    @PluginMethod
    public void setSystemVolume(PluginCall call) {
        Double volume = call.getDouble("volume");
        if (volume == null) {
            call.reject("volume is required");
            return;
        }
        AudioManager am = audio();
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Example: volume 0.5 with a max of 15 gives round(7.5) = 8; flags 0 changes the level
        // without showing the volume panel.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, (int) Math.round(volume * max), 0);
        call.resolve();
    }

    @PluginMethod
    public void getSystemVolume(PluginCall call) {
        AudioManager am = audio();
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The inverse of setSystemVolume: level 8 of 15 gives about 0.533, and a max of 0 yields 0
        // instead of dividing by zero.
        double volume = max > 0 ? am.getStreamVolume(AudioManager.STREAM_MUSIC) / (double) max : 0;
        call.resolve(new JSObject().put("volume", volume));
    }

    private AudioManager audio() {
        return (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    // ── Screen (window work on the UI thread) ──

    @PluginMethod
    public void setKeepScreenOn(PluginCall call) {
        boolean keepOn = call.getBoolean("keepOn", false);
        // Window flags are changed on the UI thread, so the work is posted there and the call
        // resolves only after it has run.
        getActivity().runOnUiThread(() -> {
            Window window = getActivity().getWindow();
            if (keepOn) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void setScreenBrightness(PluginCall call) {
        // 0..1 sets the window's brightness; negative (or none) hands it back to the system.
        Double brightness = call.getDouble("brightness");
        // BRIGHTNESS_OVERRIDE_NONE is negative, so omitting brightness gives control back to the
        // system just as a negative number does.
        float value = brightness == null ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                                         : brightness.floatValue();
        getActivity().runOnUiThread(() -> {
            Window window = getActivity().getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.screenBrightness = value;
            window.setAttributes(lp);
            call.resolve();
        });
    }

    // ── App update ──

    @PluginMethod
    public void checkForUpdate(PluginCall call) {
        // Built from the current serverUrl; open() adds the stored session token to the request.
        String url = serverUrl() + "/api/rider/app-version";
        // The blocking HTTP read runs on its own thread so it does not hold up the thread the call
        // arrived on; resolve and reject are called from this worker.
        new Thread(() -> {
            try {
                HttpURLConnection conn = open(url);
                // getInputStream() throws on an HTTP error status, which rejects below; the connection
                // is closed either way.
                StringBuilder sb = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) sb.append(line);
                } finally {
                    conn.disconnect();
                }
                // The lines are joined without line breaks, which JSON parsing tolerates; a body
                // that is not JSON throws and rejects.
                JSONObject info = new JSONObject(sb.toString());
                // A missing versionCode reads as 0, so updateAvailable is false for any installed
                // code of 0 or more.
                long versionCode = info.optLong("versionCode", 0);
                // Overwritten whenever the response parses, with null when it has no url;
                // downloadUpdate then rejects unless the page passes a url.
                updateUrl = info.optString("url", null);
                // installedVersionCode can throw while this result is built; that also ends in the
                // catch and rejects.
                call.resolve(new JSObject()
                    .put("updateAvailable", versionCode > installedVersionCode())
                    .put("versionCode", versionCode)
                    .put("versionName", info.optString("versionName", ""))
                    .put("url", updateUrl));
            } catch (Exception e) {
                Log.w(TAG, "Update check failed: " + e.getMessage());
                call.reject("Update check failed: " + e.getMessage());
            }
        }).start();
    }

    @PluginMethod
    public void downloadUpdate(PluginCall call) {
        // An explicit url argument wins; otherwise the one recorded by the last checkForUpdate is
        // used.
        String url = call.getString("url", updateUrl);
        if (url == null || url.isEmpty()) {
            call.reject("No update URL; check for an update first");
            return;
        }
        File apk = new File(getContext().getCacheDir(), UPDATE_FILE);
        new Thread(() -> {
            try {
                HttpURLConnection conn = open(url);
                // Reading the status first lets a 4xx or 5xx response reject with its code instead
                // of the exception text getInputStream would give.
                int status = conn.getResponseCode();
                if (status >= 400) {
                    conn.disconnect();
                    call.reject("Download failed: HTTP " + status);
                    return;
                }
                // Both streams close when the copy ends or fails; the 8 KB buffer copies the body
                // in chunks, so the whole APK never sits in memory.
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
                }
                conn.disconnect();
                // Set only after the copy has finished, so installUpdate does not reach for this
                // download before it completes.
                downloadedApk = apk;
                Log.i(TAG, "Update downloaded: " + apk.length() + " bytes");
                call.resolve(new JSObject().put("path", apk.getAbsolutePath()));
            } catch (Exception e) {
                Log.w(TAG, "Update download failed: " + e.getMessage());
                call.reject("Download failed: " + e.getMessage());
            }
        }).start();
    }

    @PluginMethod
    public void installUpdate(PluginCall call) {
        File apk = downloadedApk;
        // Also rejects when the cached file is gone since the download, as when the system has
        // cleared the cache.
        if (apk == null || !apk.exists()) {
            call.reject("Nothing downloaded");
            return;
        }
        // The installer reads the file through the app's FileProvider (a cache-path entry).
        Uri uri = FileProvider.getUriForFile(getContext(), FILE_PROVIDER, apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // Grants the installer read access to this one content URI; without it the installer
        // cannot open the file.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startExternal(call, intent);
    }

    @PluginMethod
    public void getAppVersion(PluginCall call) {
        try {
            call.resolve(new JSObject().put("version", packageInfo().versionName));
        } catch (Exception e) {
            call.reject("Version unknown: " + e.getMessage());
        }
    }

    @PluginMethod
    public void getAppVersionCode(PluginCall call) {
        try {
            call.resolve(new JSObject().put("versionCode", installedVersionCode()));
        } catch (Exception e) {
            call.reject("Version unknown: " + e.getMessage());
        }
    }

    private android.content.pm.PackageInfo packageInfo() throws Exception {
        return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
    }

    private long installedVersionCode() throws Exception {
        // Gives the long version code on newer Android and the int versionCode on older releases,
        // so checkForUpdate compares one value.
        return PackageInfoCompat.getLongVersionCode(packageInfo());
    }

    /** GET connection to the backend with the stored session token. */
    private HttpURLConnection open(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // The token is read fresh for each request, so auth saved or cleared later applies to the
        // next call.
        conn.setRequestProperty("Authorization", "Bearer " + RiderPrefs.sessionToken(getContext()));
        // 8 s to connect and 30 s per read; a timeout throws inside the callers' try blocks and
        // becomes a rejection.
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(30000);
        return conn;
    }

    // ── Location service ──

    @PluginMethod
    public void startLocationService(PluginCall call) {
        // startForegroundService allows starting while the app may be in the background; the
        // service must then promote itself to the foreground.
        ContextCompat.startForegroundService(getContext(), serviceIntent());
        call.resolve();
    }

    @PluginMethod
    public void stopLocationService(PluginCall call) {
        // stopService matches on the component alone, so a bare intent without the token extras is
        // enough.
        getContext().stopService(new Intent(getContext(), LocationService.class));
        call.resolve();
    }

    @PluginMethod
    public void setDutyMode(PluginCall call) {
        boolean onJob = call.getBoolean("onJob", false);
        Intent intent = serviceIntent();
        intent.putExtra(LocationService.EXTRA_ON_JOB, onJob);
        // Sent through the same start path as startLocationService, so it also starts a stopped
        // service and refreshes its token and serverUrl along with the duty flag.
        ContextCompat.startForegroundService(getContext(), intent);
        call.resolve();
    }

    private Intent serviceIntent() {
        Intent intent = new Intent(getContext(), LocationService.class);
        // Carries the token and URL as read now; with no saved session the extra is put as null.
        intent.putExtra("authToken", RiderPrefs.sessionToken(getContext()));
        intent.putExtra("serverUrl", serverUrl());
        return intent;
    }

    // ── Battery optimisation ──

    @PluginMethod
    public void isBatteryOptimized(PluginCall call) {
        PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        boolean ignoring = pm.isIgnoringBatteryOptimizations(getContext().getPackageName());
        // Inverts the system's answer: optimized is true while the package is not exempt from
        // battery optimisation.
        call.resolve(new JSObject().put("optimized", !ignoring));
    }

    @PluginMethod
    public void requestDisableBatteryOptimization(PluginCall call) {
        // Opens the system dialog asking to exempt this package; the call resolves once the dialog
        // starts, not when the user answers.
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:" + getContext().getPackageName()));
        startExternal(call, intent);
    }

    // ── Kiosk (flag read by MainActivity at start and resume) ──

    @PluginMethod
    public void enableKioskMode(PluginCall call) {
        // The flag and PIN are written before lock task starts, so MainActivity's next start or
        // resume finds kiosk on; a call with no pin stores "0000".
        RiderPrefs.secure(getContext()).edit()
            .putBoolean(KEY_KIOSK_ENABLED, true)
            .putString(KEY_KIOSK_PIN, call.getString("pin", "0000"))
            .apply();
        getActivity().runOnUiThread(() -> {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Screen-on is set together with lock task on the UI thread so the locked screen stays
            // lit.
            getActivity().startLockTask();
            call.resolve();
        });
    }

    @PluginMethod
    public void disableKioskMode(PluginCall call) {
        String stored = RiderPrefs.secure(getContext()).getString(KEY_KIOSK_PIN, "");
        // Both sides default to "", so when no PIN has ever been stored a call with no pin passes
        // the comparison.
        if (!call.getString("pin", "").equals(stored)) {
            call.reject("Wrong PIN");
            return;
        }
        disableKiosk(call);
    }

    @PluginMethod
    public void forceDisableKiosk(PluginCall call) {
        // Goes straight to disableKiosk with no PIN comparison.
        disableKiosk(call);
    }

    private void disableKiosk(PluginCall call) {
        // The flag is cleared before lock task ends so a later start or resume in MainActivity
        // does not lock again.
        RiderPrefs.secure(getContext()).edit().putBoolean(KEY_KIOSK_ENABLED, false).apply();
        getActivity().runOnUiThread(() -> {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getActivity().stopLockTask();
            call.resolve();
        });
    }

    @PluginMethod
    public void getKioskStatus(PluginCall call) {
        boolean enabled = RiderPrefs.secure(getContext()).getBoolean(KEY_KIOSK_ENABLED, false);
        call.resolve(new JSObject().put("enabled", enabled));
    }

    // ── Push token ──

    @PluginMethod
    public void getFCMToken(PluginCall call) {
        // The call is ended later by one of the Firebase task's listeners and stays pending until
        // one of them fires.
        FirebaseMessaging.getInstance().getToken()
            .addOnSuccessListener(token -> {
                // Saved where MainActivity keeps it, so page starts and resumes inject it.
                getContext().getSharedPreferences("elrevia_fcm", Context.MODE_PRIVATE)
                    .edit().putString("fcm_token", token).apply();
                call.resolve(new JSObject().put("token", token));
            })
            .addOnFailureListener(e -> call.reject("FCM token failed: " + e.getMessage()));
    }

    // ── Alert sounds (the service's players) ──

    @PluginMethod
    public void playOfferAlert(PluginCall call) {
        // The boolean startAlertLoop returns is passed back to the page as "started".
        call.resolve(new JSObject().put("started", LocationService.startAlertLoop(getContext())));
    }

    @PluginMethod
    public void stopOfferAlert(PluginCall call) {
        LocationService.stopAlertSound(getContext());
        call.resolve();
    }

    @PluginMethod
    public void playFoodReady(PluginCall call) {
        LocationService.playFoodReadySound(getContext());
        call.resolve();
    }
}

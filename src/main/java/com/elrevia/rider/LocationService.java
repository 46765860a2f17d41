package com.elrevia.rider;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.location.Location;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rider foreground service.
 *
 * Runs while the rider is online.
 * - Shows a persistent status notification
 * - Polls the server for new delivery offers
 * - Sends GPS while on an active job
 *
 * Receives config via Intent extras:
 * - authToken: rider's session token
 * - serverUrl: backend base URL
 *
 * When restarted without an Intent (START_STICKY), it reads the persisted
 * session token from RiderPrefs.
 *
 * On-job state is derived from each rider/requests poll: an accepted,
 * picked_up or delivering request arms WakeLock + 10s fused GPS + 60s
 * polling until it ends.
 */
public class LocationService extends Service {

    private static final String TAG = "LocationService";
    private static final String CHANNEL_LOCATION = "elrevia_rider_location";
    private static final String CHANNEL_OFFERS = "elrevia_rider_offers_v2";
    // Silent twin channel — used when the app plays the alert sound itself,
    // so the channel doesn't add a second sound on top.
    private static final String CHANNEL_OFFERS_SILENT = "elrevia_rider_offers_silent";
    private static final int NOTIFICATION_ID = 1001;
    private static final int OFFER_NOTIFICATION_ID = 9999;

    /**
     * Fused location request built ONLY while on a job.
     * Idle we remove updates entirely — there is no idle GPS request.
     */
    private static final long LOCATION_INTERVAL_ACTIVE = 10000; // 10s
    private static final long LOCATION_FASTEST_ACTIVE = 5000;   // 5s

    /**
     * Offer poll cadence:
     * - idle: 15min
     * - on a job: 60s
     */
    private static final long OFFER_POLL_IDLE = 15 * 60 * 1000; // 15min
    private static final long OFFER_POLL_ACTIVE = 60 * 1000; // 60s

    // Intent extra names — the service↔activity contract.
    public static final String EXTRA_ON_JOB = "onJob";
    public static final String ACTION_CHECK_NOW = "com.elrevia.rider.CHECK_NOW";

    // Backend base URL when no "serverUrl" extra or config is given.
    static final String DEFAULT_SERVER_URL = "https://courierapp.example";

    // Ceiling for the looping alert, so an unanswered offer can't ring
    // indefinitely.
    private static final long ALERT_MAX_MS = 130 * 1000;

    // Process-wide alert state: one loop at a time, guarded by ALERT_LOCK.
    private static final Object ALERT_LOCK = new Object();
    private static final long[] ALERT_PATTERN = {0, 500, 200, 500, 200, 500};
    private static MediaPlayer alertPlayer;
    private static Vibrator alertVibrator;
    private static Handler alertTimeoutHandler;
    private static Runnable alertTimeoutRunnable;

    private FusedLocationProviderClient fusedClient;
    private LocationCallback locationCallback;
    private Handler offerHandler;
    private Runnable offerRunnable;

    private PowerManager.WakeLock wakeLock;

    private String authToken;
    private String serverUrl = DEFAULT_SERVER_URL;
    private String lastOfferId = null;
    private boolean hasActiveJob = false;
    private boolean locationRunning = false;
    // Set by onDestroy; a duty change posted by a poll that ends later then arms nothing.
    private boolean destroyed = false;

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannels();
        fusedClient = LocationServices.getFusedLocationProviderClient(this);
        offerHandler = new Handler(Looper.getMainLooper());

        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult result) {
                if (result == null) return;
                Location loc = result.getLastLocation();
                if (loc != null) {
                    // Only the newest fix in a batch is sent.
                    sendLocationToServer(loc.getLatitude(), loc.getLongitude(), loc.getSpeed(), loc.getBearing());
                }
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String token = intent.getStringExtra("authToken");
            // An empty or absent token keeps the one already held.
            if (token != null && !token.isEmpty()) authToken = token;
            if (intent.hasExtra("serverUrl")) {
                serverUrl = intent.getStringExtra("serverUrl");
            }
        }

        // Always show "Online" notification
        startForeground(NOTIFICATION_ID, buildLocationNotification("Online — Waiting for offers"));

        // START_STICKY redelivers a null intent after process death — fall
        // back to the session token persisted in RiderPrefs.
        if (authToken == null || authToken.isEmpty()) {
            authToken = RiderPrefs.sessionToken(this);
        }

        if (authToken == null || authToken.isEmpty()) {
            // No credential to poll with.
            Log.w(TAG, "No session token available — stopping service");
            stopSelf();
            return START_NOT_STICKY;
        }

        // Duty state: explicit extra wins, otherwise keep whatever state we
        // already know.
        if (intent != null && intent.hasExtra(EXTRA_ON_JOB)) {
            applyDutyState(intent.getBooleanExtra(EXTRA_ON_JOB, false));
        } else {
            // Reapplying the known state is not a change: no reschedule happens, and the WakeLock
            // and GPS calls are no-ops because of their guards.
            applyDutyState(hasActiveJob);
        }

        // Idempotent: the runnable reference is the guard, one loop per service
        startOfferPolling();

        // Immediate offer check on request
        if (intent != null && ACTION_CHECK_NOW.equals(intent.getAction())) {
            // This is an extra check alongside the scheduled loop; the pending poll keeps its
            // time.
            checkForOffers();
        }

        return START_STICKY;
    }

    // ── Duty state: WakeLock + GPS follow the job, not a timer ──────

    /**
     * PARTIAL_WAKE_LOCK, only while on a job — the CPU stays up while the
     * screen is off so GPS and offer polling keep running. Released the
     * moment the job ends.
     */
    private void acquireWakeLock() {
        try {
            // A lock that is already held is kept as it is, so repeated on-job polls do not stack
            // acquisitions.
            if (wakeLock != null && wakeLock.isHeld()) return;
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm == null) return;
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "courierapp:rider-duty");
            // Not reference-counted, so one release() frees the lock however many times acquire()
            // ran.
            wakeLock.setReferenceCounted(false);
            // No timeout: the lock stays held until releaseWakeLock().
            wakeLock.acquire();
            Log.i(TAG, "Wake lock acquired");
        } catch (Exception e) {
            Log.w(TAG, "Wake lock failed: " + e.getMessage());
        }
    }

    private void releaseWakeLock() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        } catch (Exception e) {
            Log.w(TAG, "Wake lock release failed: " + e.getMessage());
        }
        // Cleared so the next acquire builds a fresh lock.
        wakeLock = null;
    }

    @SuppressWarnings("MissingPermission")
    private void startLocationUpdates() {
        LocationRequest locReq = new LocationRequest.Builder(
                Priority.PRIORITY_HIGH_ACCURACY, LOCATION_INTERVAL_ACTIVE)
                .setMinUpdateIntervalMillis(LOCATION_FASTEST_ACTIVE)
                .build();
        try {
            // Removing first guarantees the callback is never registered twice.
            fusedClient.removeLocationUpdates(locationCallback);
            fusedClient.requestLocationUpdates(locReq, locationCallback, Looper.getMainLooper());
            // The flag is set only on success. After a SecurityException it stays false, so the
            // next on-job apply tries again.
            locationRunning = true;
            Log.i(TAG, "Location updates ON (job)");
        } catch (SecurityException e) {
            Log.e(TAG, "Location permission denied", e);
        }
    }

    private void stopLocationUpdates() {
        try {
            fusedClient.removeLocationUpdates(locationCallback);
        } catch (Exception e) {
            Log.w(TAG, "removeLocationUpdates failed: " + e.getMessage());
        }
        locationRunning = false;
        Log.i(TAG, "Location updates OFF (idle)");
    }

    /**
     * Apply a duty-state change (from an intent extra or a poll response):
     * job starts arm WakeLock + GPS + fast polling; job ends tear all of it
     * down and drop back to the idle cadence.
     */
    private void applyDutyState(boolean onJob) {
        // The change flag is taken before the field is written, because pollInterval() below reads
        // hasActiveJob and must already see the new state. Example: going idle to on-job replaces
        // a poll pending up to 15 min away with one due in 60 s.
        boolean changed = onJob != hasActiveJob;
        hasActiveJob = onJob;
        // WakeLock/GPS transitions and the status text run on the main thread.
        offerHandler.post(() -> {
            if (destroyed) return;
            if (onJob) {
                acquireWakeLock();
                // The flag prevents a restart on every 60 s poll while already tracking.
                if (!locationRunning) startLocationUpdates();
            } else {
                releaseWakeLock();
                if (locationRunning) stopLocationUpdates();
            }
            updateStatusNotification();
        });
        // Cadence follows the state: reschedule the pending poll at the new
        // interval when the state changed.
        if (changed && offerRunnable != null && offerHandler != null) {
            // Remove first so only one poll is ever pending; posting without removing would leave
            // the old idle-cadence poll running alongside a second loop.
            offerHandler.removeCallbacks(offerRunnable);
            offerHandler.postDelayed(offerRunnable, pollInterval());
            Log.i(TAG, "Duty state: " + (onJob ? "ON JOB" : "IDLE")
                    + ", poll " + pollInterval() + "ms");
        }
    }

    /** Repost the foreground notification with the current duty-state text. */
    private void updateStatusNotification() {
        try {
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.notify(NOTIFICATION_ID, buildLocationNotification(
                    hasActiveJob ? "On a delivery — tracking your position"
                                 : "Online — waiting for offers"));
        } catch (Exception e) {
            Log.w(TAG, "Status notification update failed: " + e.getMessage());
        }
    }

    /**
     * Presence ping using the persisted session token, sent on a background
     * thread. No-op when no session token is stored.
     */
    public static void sendHeartbeat(Context context, String serverUrl) {
        String token = RiderPrefs.sessionToken(context);
        if (token == null || token.isEmpty()) return;
        new Thread(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl + "/api/rider/heartbeat")
                        .openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setDoOutput(true);
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                try (OutputStream os = conn.getOutputStream()) { os.write("{}".getBytes("UTF-8")); }
                // getResponseCode() sends the request and waits for the reply. The status and body
                // are not checked, so any HTTP reply logs as answered.
                conn.getResponseCode();
                conn.disconnect();
                Log.i(TAG, "Presence ping answered");
            } catch (Exception e) {
                Log.w(TAG, "Presence ping failed: " + e.getMessage());
            }
        }).start();
    }

    // ── GPS (on-job only — only registered while hasActiveJob) ──────

    private void sendLocationToServer(double lat, double lng, float speed, float heading) {
        // No token means no upload. An empty token still sends, with an empty Bearer value.
        if (authToken == null) return;
        new Thread(() -> {
            try {
                String url = serverUrl + "/api/rider/location";
                String body = new JSONObject()
                        .put("lat", lat).put("lng", lng)
                        .put("speed", speed).put("heading", heading)
                        .toString();
                httpPost(url, body);
            } catch (Exception e) {
                Log.w(TAG, "Location send failed: " + e.getMessage());
            }
        }).start();
    }

    // ── Offer Polling (idle 15min, on-job 60s) ──────────────────────

    private void startOfferPolling() {
        // onDestroy nulls the runnable, so a recreated service builds a new loop.
        if (offerRunnable != null) return; // already running
        offerRunnable = new Runnable() {
            @Override
            public void run() {
                checkForOffers();
                // The next poll is scheduled as soon as the worker thread is started, not when it
                // finishes, so the interval runs from the start of one check to the start of the
                // next. If that check changes the duty state, applyDutyState replaces this pending
                // post.
                offerHandler.postDelayed(this, pollInterval());
            }
        };
        // The first check runs at once; the interval applies only from the second one on.
        offerHandler.post(offerRunnable);
    }

    private void checkForOffers() {
        if (authToken == null) return;
        new Thread(() -> {
            try {
                String url = serverUrl + "/api/rider/requests";
                String response = httpGet(url);
                JSONArray requests = new JSONArray(response);

                boolean onJob = false;
                JSONObject pendingOffer = null;
                for (int i = 0; i < requests.length(); i++) {
                    JSONObject r = requests.getJSONObject(i);
                    String status = r.optString("status", "");
                    // Only the first pending request in array order becomes the offer; later
                    // pending ones are ignored until it is gone.
                    if ("pending".equals(status) && pendingOffer == null) {
                        pendingOffer = r;
                    }
                    // Any one of these three statuses anywhere in the list is enough to count as
                    // on a job.
                    if ("accepted".equals(status) || "picked_up".equals(status) || "delivering".equals(status)) {
                        onJob = true;
                    }
                }

                // Only a successfully parsed poll reaches this line. An HTTP error, timeout or
                // non-array body throws into the catch below, so the duty state stays as it was.
                // An empty array counts as no active job and tears down the WakeLock and GPS.
                applyDutyState(onJob);

                if (pendingOffer != null) {
                    String offerId = pendingOffer.getString("id");
                    // The same pending ID on later polls never alerts again. lastOfferId is
                    // cleared only when no pending offer is present at all.
                    if (!offerId.equals(lastOfferId)) {
                        lastOfferId = offerId;
                        // Only alert from here while the app is in the
                        // background; the channel follows whether the
                        // alert loop started.
                        if (!MainActivity.isInForeground) {
                            // A started loop (sound or vibration) puts the notification on the
                            // silent channel. If nothing started, the audible channel supplies the
                            // sound instead.
                            showOfferNotification(pendingOffer, startAlertLoop(this));
                        }
                    }
                } else if (lastOfferId != null) {
                    // Offer is gone (taken/cancelled) — stop the alert
                    NotificationManager nm = getSystemService(NotificationManager.class);
                    nm.cancel(OFFER_NOTIFICATION_ID);
                    stopAlertSound();
                    lastOfferId = null;
                }

                // Food-ready alerts only while the app is not in the foreground
                if (!MainActivity.isInForeground) {
                    checkFoodReady(requests);
                }

            } catch (Exception e) {
                Log.w(TAG, "Offer check failed: " + e.getMessage());
            }
        }).start();
    }

    // ── Background food-ready alert ─────────────────────────────────
    // Accepted requests whose order_status is "ready" get one alert each;
    // already-notified IDs are kept in shared preferences.

    private void checkFoodReady(JSONArray requests) {
        try {
            SharedPreferences prefs = getSharedPreferences("rider_food_ready", Context.MODE_PRIVATE);
            // Android's getStringSet returns a reference to the prefs' own
            // Set — copy it before mutating, then write back only when
            // something actually fired
            Set<String> notifiedCopy = new HashSet<>(
                    prefs.getStringSet("notified_ids", new HashSet<>()));
            boolean changed = false;
            for (int i = 0; i < requests.length(); i++) {
                JSONObject r = requests.getJSONObject(i);
                String id = r.getString("id");
                String status = r.optString("status", "");
                String orderStatus = r.optString("order_status", "");
                if ("accepted".equals(status) && "ready".equals(orderStatus)
                        && !notifiedCopy.contains(id)) {
                    notifiedCopy.add(id);
                    changed = true;
                    playFoodReadySound(this);
                    showFoodReadyNotification(r);
                }
            }
            // IDs are pruned only when something fired, so the stored set shrinks only on polls
            // that also add to it.
            if (changed) {
                // Prune IDs no longer in the list so the stored set stays
                // bounded to what's actually live
                Set<String> activeIds = new HashSet<>();
                for (int i = 0; i < requests.length(); i++) {
                    activeIds.add(requests.getJSONObject(i).getString("id"));
                }
                // This keeps only IDs still present in this poll's list. A request that leaves and
                // comes back as ready alerts again.
                notifiedCopy.retainAll(activeIds);
                prefs.edit().putStringSet("notified_ids", notifiedCopy).apply();
            }
        } catch (Exception e) {
            Log.w(TAG, "Food ready check failed: " + e.getMessage());
        }
    }

    // One play-through, no loop
    static void playFoodReadySound(Context context) {
        // Volume is raised before the player starts, so the whole sound plays at maximum alarm
        // volume.
        forceAlarmVolume(context);
        MediaPlayer player = null;
        try (AssetFileDescriptor afd = context.getResources().openRawResourceFd(R.raw.food_ready)) {
            player = new MediaPlayer();
            player.setDataSource(afd);
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            player.setLooping(false);
            player.prepare();
            player.start();
            // The listener releases the player after its single play-through; nothing else holds a
            // reference to it.
            player.setOnCompletionListener(MediaPlayer::release);
            Log.i(TAG, "Food ready sound played");
        } catch (Exception e) {
            if (player != null) player.release();
            Log.w(TAG, "Food ready sound failed: " + e.getMessage());
        }
    }

    private void showFoodReadyNotification(JSONObject request) {
        try {
            String businessName = request.optString("business_name", "");
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pi = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Silent twin channel — the sound already played via MediaPlayer
            // above, so a second channel sound would just double up
            Notification notification = new NotificationCompat.Builder(this, CHANNEL_OFFERS_SILENT)
                    .setContentTitle("🍽 Food Ready!")
                    .setContentText(businessName + " — food is ready for pickup")
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentIntent(pi)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .build();

            NotificationManager nm = getSystemService(NotificationManager.class);
            // Tagged with the request ID so several food-ready notifications can coexist and none
            // replaces the status or offer notification
            nm.notify("food_ready:" + request.optString("id"), 0, notification);
        } catch (Exception e) {
            Log.e(TAG, "Food ready notification failed: " + e.getMessage());
        }
    }

    /**
     * Force alarm-stream volume to max so the sound is audible even when the
     * rider has other volumes turned down. Best-effort: the change may be
     * refused, e.g. under Do Not Disturb.
     */
    private static void forceAlarmVolume(Context context) {
        try {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                am.setStreamVolume(AudioManager.STREAM_ALARM,
                        am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
            }
        } catch (Exception e) {
            Log.w(TAG, "Alarm volume not settable (Do Not Disturb?): " + e.getMessage());
        }
    }

    /**
     * Start (or replace) the process-wide alert loop: audio loops on the
     * ALARM stream + repeating vibration until stopAlertSound or
     * ALERT_MAX_MS.
     *
     * @return true when sound or vibration started — the caller chooses its
     *         notification channel by it, so the sound doesn't play twice
     */
    public static boolean startAlertLoop(Context context) {
        Context app = context.getApplicationContext();
        synchronized (ALERT_LOCK) {
            // Any earlier loop is ended first, releasing its player and cancelling its ceiling, so
            // at most one player and one timeout exist at a time.
            stopAlertLocked();
            forceAlarmVolume(app);

            boolean started = false;
            MediaPlayer player = null;
            try (AssetFileDescriptor afd = app.getResources().openRawResourceFd(R.raw.offer_alert)) {
                player = new MediaPlayer();
                player.setDataSource(afd);
                player.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
                player.setLooping(true);
                player.prepare();
                player.start();
                alertPlayer = player;
                started = true;
            } catch (Exception e) {
                if (player != null) player.release();
                Log.w(TAG, "Alert sound failed: " + e.getMessage());
            }
            try {
                Vibrator vib = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
                if (vib != null && vib.hasVibrator()) {
                    alertVibrator = vib;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Repeat index 0 loops the whole pattern from the start: no delay, then
                        // three 500 ms buzzes separated by 200 ms gaps.
                        vib.vibrate(VibrationEffect.createWaveform(ALERT_PATTERN, 0));
                    } else {
                        vib.vibrate(ALERT_PATTERN, 0);
                    }
                    // Vibration alone counts as the alert having started
                    started = true;
                }
            } catch (Exception e) {
                Log.w(TAG, "Alert vibrate failed: " + e.getMessage());
            }
            // The ceiling is armed only when something is sounding or vibrating. After 130 s the
            // loop stops itself through stopAlertSound().
            if (started) scheduleAlertTimeoutLocked();
            Log.i(TAG, "Background alert loop started (" + started + ")");
            return started;
        }
    }

    /** Stop the loop, release the player, cancel vibration, clear the ceiling. */
    public static void stopAlertSound() {
        synchronized (ALERT_LOCK) {
            stopAlertLocked();
        }
    }

    /** Stop the loop and also cancel any vibration on the device's vibrator. */
    public static void stopAlertSound(Context context) {
        // This also cancels the device vibrator directly, so vibration stops even when
        // alertVibrator is already null.
        stopAlertSound();
        try {
            Vibrator vib = (Vibrator) context.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
            if (vib != null) vib.cancel();
        } catch (Exception ignored) {}
    }

    /**
     * Everything that ends an alert: audio, vibration, ceiling. Call sites
     * hold ALERT_LOCK.
     */
    private static void stopAlertLocked() {
        if (alertPlayer != null) {
            try { if (alertPlayer.isPlaying()) alertPlayer.stop(); } catch (Exception ignored) {}
            try { alertPlayer.release(); } catch (Exception ignored) {}
            alertPlayer = null;
        }
        if (alertVibrator != null) {
            try { alertVibrator.cancel(); } catch (Exception ignored) {}
            alertVibrator = null;
        }
        if (alertTimeoutHandler != null && alertTimeoutRunnable != null) {
            alertTimeoutHandler.removeCallbacks(alertTimeoutRunnable);
        }
        // The runnable is cleared but the handler is kept, so the next scheduleAlertTimeoutLocked
        // reuses it.
        alertTimeoutRunnable = null;
    }

    private static void scheduleAlertTimeoutLocked() {
        if (alertTimeoutHandler == null) {
            alertTimeoutHandler = new Handler(Looper.getMainLooper());
        }
        alertTimeoutRunnable = new Runnable() {
            @Override public void run() {
                Log.i(TAG, "Alert loop hit its ceiling — stopping");
                stopAlertSound();
            }
        };
        alertTimeoutHandler.postDelayed(alertTimeoutRunnable, ALERT_MAX_MS);
    }

    // ── Offer Notification ──────────────────────────────────────────

    /**
     * @param loud true = the native alert loop is already sounding, so the
     *        notification goes on the silent twin channel (no channel
     *        sound doubling it). false = the audible channel plays the sound
     */
    private void showOfferNotification(JSONObject offer, boolean loud) {
        try {
            String shopName = offer.optString("shop_name", "New Delivery");
            // Fall back to business_name when shop_name is missing
            if ("New Delivery".equals(shopName)) {
                shopName = offer.optString("business_name", shopName);
            }
            double fee = offer.optDouble("delivery_fee", 0);
            double dist = offer.optDouble("distance_km", 0);
            String payment = offer.optString("payment_method", "");

            // Example: fee 4.5, distance 2.34, payment "cash", no currency (EUR) gives
            // "€4.50 · 2.3km · CASH". Missing numbers show as 0.
            String msg = OfferText.line(fee, offer.optString("currency", ""), dist, payment);

            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pi = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Notification n = new NotificationCompat.Builder(this, loud ? CHANNEL_OFFERS_SILENT : CHANNEL_OFFERS)
                    .setContentTitle("🚀 " + shopName)
                    .setContentText(msg)
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentIntent(pi)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_ALARM)
                    .setAutoCancel(true)
                    .build();

            NotificationManager nm = getSystemService(NotificationManager.class);
            nm.notify(OFFER_NOTIFICATION_ID, n);

        } catch (Exception e) {
            Log.e(TAG, "Show offer notification failed: " + e.getMessage());
        }
    }

    // ── Notification Channels ───────────────────────────────────────

    private void createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);

            // Status channel — quiet, shows "Online" persistent notification
            NotificationChannel status = new NotificationChannel(
                    CHANNEL_LOCATION, "Rider Status",
                    NotificationManager.IMPORTANCE_LOW);
            status.setDescription("Shows when you are online");
            status.setShowBadge(false);
            nm.createNotificationChannel(status);
        }

        createOfferChannels(this);
    }

    /**
     * (Re)create the offer-alert channels and delete the old
     * "elrevia_rider_offers" channel.
     *
     * Two offer channels ship: the audible one, whose channel sound is the
     * alert, and a silent twin used when the app plays the sound itself.
     */
    public static void createOfferChannels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm == null) return;

        // The app cannot change a channel's sound or vibration once the channel exists, so the
        // offer channel uses a new ID and the previous one is removed.
        nm.deleteNotificationChannel("elrevia_rider_offers");

        NotificationChannel offers = new NotificationChannel(
                CHANNEL_OFFERS, "Delivery Offers",
                NotificationManager.IMPORTANCE_HIGH);
        offers.setDescription("Alerts for new delivery offers");
        offers.enableVibration(true);
        offers.setVibrationPattern(ALERT_PATTERN);
        offers.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        // The point is to wake the rider for an offer, even under Do Not Disturb
        offers.setBypassDnd(true);

        // Offer alert sound on the alarm stream
        Uri sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.offer_alert);
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        offers.setSound(sound, attrs);

        // Creating a channel whose ID already exists does not reset its sound or importance, so
        // calling this again is harmless.
        nm.createNotificationChannel(offers);

        // Silent twin — importance high (still a heads-up + lockscreen
        // notification) but no vibration or channel sound.
        NotificationChannel silent = new NotificationChannel(
                CHANNEL_OFFERS_SILENT, "Delivery Alerts (in-app sound)",
                NotificationManager.IMPORTANCE_HIGH);
        silent.setDescription("Offer and food-ready alerts while the app plays the sound itself");
        // The silent twin turns off both vibration and sound, so its alerts come only from the
        // in-app loop or player.
        silent.enableVibration(false);
        silent.setVibrationPattern(null);
        silent.setSound(null, null);
        silent.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        silent.setBypassDnd(true);
        nm.createNotificationChannel(silent);
    }

    private Notification buildLocationNotification(String text) {
        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Ongoing, so the rider cannot swipe away the status notification while the service runs.
        return new NotificationCompat.Builder(this, CHANNEL_LOCATION)
                .setContentTitle("Courier App")
                .setContentText(text)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentIntent(pi)
                .setOngoing(true)
                .build();
    }

    // ── HTTP Helpers ─────────────────────────────────────────────────

    private void httpPost(String urlStr, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Authorization", "Bearer " + authToken);
        conn.setDoOutput(true);
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        try (OutputStream os = conn.getOutputStream()) { os.write(body.getBytes("UTF-8")); }
        conn.getResponseCode();
        conn.disconnect();
    }

    private String httpGet(String urlStr) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setRequestProperty("Authorization", "Bearer " + authToken);
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        // getInputStream() throws on an HTTP error status, so an error reply never reaches the
        // JSON parser; the connection is closed either way.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
            return sb.toString();
        } finally {
            conn.disconnect();
        }
    }

    /** Current poll interval — idle 15min, on-job 60s. */
    private long pollInterval() {
        return hasActiveJob ? OFFER_POLL_ACTIVE : OFFER_POLL_IDLE;
    }

    // ── Lifecycle ───────────────────────────────────────────────────

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (fusedClient != null && locationCallback != null) {
            fusedClient.removeLocationUpdates(locationCallback);
        }
        if (offerHandler != null && offerRunnable != null) {
            offerHandler.removeCallbacks(offerRunnable);
        }
        // Nulling the runnable and the location flag leaves the instance in the not-started state
        // that the guards expect.
        offerRunnable = null;
        locationRunning = false;
        destroyed = true;
        releaseWakeLock();
        stopAlertSound();
        // The offer notification is removed together with its alert, so none outlives the service.
        getSystemService(NotificationManager.class).cancel(OFFER_NOTIFICATION_ID);
        Log.i(TAG, "Service stopped");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

/*
 * Drives LocationService through its start intents against a Backend process whose requests.json
 * is rewritten between steps to change what each poll sees. Assertions read the shadowed
 * notification manager, vibrator, wake lock and location manager, and the lines the backend prints
 * for uploads and heartbeats. Each step goes through poll(), which runs the trigger and waits for
 * the worker threads it started to end before anything is asserted.
 */
package com.elrevia.rider;

import static android.os.Looper.getMainLooper;
import static com.elrevia.rider.Backend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Vibrator;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private final Vibrator vibrator = app.getSystemService(Vibrator.class);
    private final LocationManager lm = app.getSystemService(LocationManager.class);
    private ServiceController<LocationService> service;
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        // A static flag shared with the service; it is reset before and after each test so one
        // test's foreground state does not carry over.
        MainActivity.isInForeground = false;
        // Clears wake locks left by earlier tests so getLatestWakeLock reflects only this one;
        // pollEndingAfterDestroyArmsNoJob expects it to be null.
        ShadowPowerManager.clearWakeLocks();
        // Granted so the job tests can see location listeners registered.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        backend = new Backend();
    }

    @After
    public void tearDown() {
        LocationService.stopAlertSound(app);
        MainActivity.isInForeground = false;
        backend.close();
    }

    /** Runs the trigger, then waits for the worker threads it started to end. */
    private void poll(Runnable trigger) {
        // Threads alive before the trigger are excluded, so only the workers this step started are
        // waited on.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        trigger.run();
        // Idling first runs any main-looper work the trigger posted, which may be what starts the
        // worker threads.
        shadowOf(getMainLooper()).idle();
        Set<Thread> workers = new HashSet<>(Thread.getAllStackTraces().keySet());
        workers.removeAll(before);
        // Only unnamed threads, whose default name is Thread-N, are waited for; threads with other
        // names are ignored.
        await(() -> workers.stream().noneMatch(t -> t.isAlive() && t.getName().startsWith("Thread-")));
        // Idled again so results the workers posted back to the main thread are applied before the
        // test asserts.
        shadowOf(getMainLooper()).idle();
    }

    private void idleFor(int seconds) {
        // Advances the scheduler clock and runs delayed work due in that span; e.g. reaching 900 s
        // triggers a 15-minute poll.
        poll(() -> shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds)));
    }

    private void requests(String json) throws Exception {
        // Lets JSON be written without escapes: {'id':'p1'} becomes {"id":"p1"}.
        backend.write("requests.json", json.replace('\'', '"'));
    }

    private void start(String json, Intent intent) throws Exception {
        requests(json);
        // startId 1 for the first start; later commands use 2 and 3, so each counts as a new start
        // request.
        poll(() -> service = Robolectric.buildService(LocationService.class, intent).create().startCommand(0, 1));
    }

    private void start(String json) throws Exception {
        // The default intent supplies a token and the backend's URL directly.
        start(json, new Intent().putExtra("authToken", "tok-1").putExtra("serverUrl", backend.url));
    }

    private void checkNow(String json) throws Exception {
        requests(json);
        poll(() -> service.withIntent(new Intent(LocationService.ACTION_CHECK_NOW)).startCommand(0, 2));
    }

    private Notification shown(int id) { return shadowOf(nm).getNotification(id); }

    private static String text(Notification n) { return String.valueOf(n.extras.get(Notification.EXTRA_TEXT)); }

    private Notification[] foodReady() {
        return shadowOf(nm).getAllNotifications().stream()
                .filter(n -> String.valueOf(n.extras.get(Notification.EXTRA_TITLE)).contains("Food Ready"))
                .toArray(Notification[]::new);
    }

    private void storeSession() {
        // commit writes synchronously, so the service sees the stored auth on its very next read.
        RiderPrefs.secure(app).edit().putString(RiderPrefs.KEY_AUTH, "{\"token\":\"stored-tok\"}").commit();
    }

    @Test
    public void onlineWithTokenShowsStatusNotificationAndNoTokenStops() throws Exception {
        start("[]");
        // 1001 is the id of the status notification the service runs in the foreground with.
        assertEquals(1001, shadowOf(service.get()).getLastForegroundNotificationId());
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        // A second start with no token extra and no stored auth makes the service stop itself.
        start("[]", new Intent());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void offerAlertsOncePerIdInBackgroundAndIsCancelledWhenGone() throws Exception {
        String p1 = "[{'id':'p1','status':'pending','delivery_fee':120,'distance_km':3.2,"
                + "'payment_method':'cash','currency':'INR'}]";
        MainActivity.isInForeground = true;
        // While the app is in the foreground, a pending offer raises no notification 9999.
        start("[{'id':'p0','status':'pending'}]");
        assertNull(shown(9999));
        MainActivity.isInForeground = false;
        checkNow(p1);
        // With a vibrator present, the offer goes to the silent channel and the vibration gives
        // the alert.
        assertEquals("elrevia_rider_offers_silent", shown(9999).getChannelId());
        assertEquals(OfferText.line(120, "INR", 3.2, "cash"), text(shown(9999)));
        assertTrue(shadowOf(vibrator).isVibrating());
        nm.cancel(9999);
        // The same id again counts as already alerted, so nothing reappears even after it was
        // cancelled.
        checkNow(p1);
        assertNull(shown(9999));
        checkNow("[]");
        assertFalse(shadowOf(vibrator).isVibrating());
        // Once p1 has left the list, its return counts as new and alerts again.
        checkNow(p1);
        assertNotNull(shown(9999));
        checkNow("[]");
        assertNull(shown(9999));
        // Idle polls every 15 min; no vibrator: audible channel.
        shadowOf(vibrator).setHasVibrator(false);
        requests(p1);
        // No poll runs in the first 899 s; the 900th second triggers one, which shows the
        // 15-minute idle interval.
        idleFor(899);
        assertNull(shown(9999));
        idleFor(1);
        assertEquals("elrevia_rider_offers_v2", shown(9999).getChannelId());
    }

    @Test
    public void jobHoldsWakeLockAndUploadsFixesWithStoredTokenUntilItEnds() throws Exception {
        storeSession();
        // There is no authToken extra, so the upload must use the token from storeSession.
        start("[{'id':'a1','status':'accepted'}]", new Intent().putExtra("serverUrl", backend.url));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
        assertEquals("On a delivery — tracking your position", text(shown(1001)));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.5);
        shadowOf(lm).simulateLocation(fix);
        String line = backend.awaitLine("/api/rider/location");
        assertTrue(line, line.contains("token=stored-tok") && line.contains("\"lat\":12.5"));
        // An empty list ends the job, so the wake lock is released and location updates are
        // removed.
        checkNow("[]");
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        // The extra alone turns duty on; on duty polls come every 60 s.
        poll(() -> service.withIntent(new Intent().putExtra(LocationService.EXTRA_ON_JOB, true)).startCommand(0, 3));
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
        // The requests still hold [], so the on-duty poll at 60 s finds no job and releases the
        // lock; at 59 s none has run yet.
        idleFor(59);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        idleFor(1);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void foodReadyAlertsOncePerIdInBackground() throws Exception {
        String ready = "[{'id':'a1','status':'accepted','order_status':'ready','business_name':'Pizza'},"
                + "{'id':'b1','status':'picked_up','order_status':'ready','business_name':'Other'}]";
        MainActivity.isInForeground = true;
        start(ready);
        assertEquals(0, foodReady().length);
        MainActivity.isInForeground = false;
        checkNow(ready);
        // Only a1 alerts; b1 is already picked_up, so its ready order is not announced.
        assertEquals(1, foodReady().length);
        assertEquals("Pizza — food is ready for pickup", text(foodReady()[0]));
        nm.cancelAll();
        checkNow(ready);
        // Cancelled but already alerted, so a repeat poll adds nothing.
        assertEquals(0, foodReady().length);
    }

    @Test
    public void heartbeatCarriesStoredTokenAndNeedsASession() {
        // Made before any session exists; since the first heartbeat line found must carry
        // stored-tok, this call sent nothing.
        LocationService.sendHeartbeat(app, backend.url);
        storeSession();
        LocationService.sendHeartbeat(app, backend.url);
        assertTrue(backend.awaitLine("/api/rider/heartbeat").contains("token=stored-tok"));
    }

    @Test
    public void alertLoopVibratesUntilStoppedOrCeiling() {
        assertTrue(LocationService.startAlertLoop(app));
        // The loop is still running at 129 s and stops by itself at 130 s.
        idleFor(129);
        assertTrue(shadowOf(vibrator).isVibrating());
        idleFor(1);
        assertFalse(shadowOf(vibrator).isVibrating());
        assertTrue(LocationService.startAlertLoop(app));
        // stopAlertSound ends a running loop at once.
        LocationService.stopAlertSound(app);
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void offerChannelsReplaceTheOldOne() {
        nm.createNotificationChannel(
                new NotificationChannel("elrevia_rider_offers", "Old", NotificationManager.IMPORTANCE_HIGH));
        // The old channel id is deleted; the audible channel uses the offer_alert raw resource and
        // the silent one has no sound.
        LocationService.createOfferChannels(app);
        assertNull(nm.getNotificationChannel("elrevia_rider_offers"));
        String sound = String.valueOf(nm.getNotificationChannel("elrevia_rider_offers_v2").getSound());
        assertTrue(sound, sound.endsWith("/" + R.raw.offer_alert));
        assertNull(nm.getNotificationChannel("elrevia_rider_offers_silent").getSound());
    }

    @Test
    public void destroyOnAJobTearsEverythingDown() throws Exception {
        // A pending offer and an accepted job together, so both the offer alert and tracking are
        // live before destroy.
        start("[{'id':'p1','status':'pending'},{'id':'a1','status':'accepted'}]");
        assertNotNull(shown(9999));
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
        service.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        assertNull(shown(9999));
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void pollEndingAfterDestroyArmsNoJob() throws Exception {
        start("[]");
        requests("[{'id':'a1','status':'accepted'}]");
        // The service is destroyed before the check-now worker finishes; when the response with an
        // accepted job arrives, nothing may be armed.
        poll(() -> {
            service.withIntent(new Intent(LocationService.ACTION_CHECK_NOW)).startCommand(0, 2);
            service.destroy();
        });
        // Null, not just released: no wake lock was created at all.
        assertNull(ShadowPowerManager.getLatestWakeLock());
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }
}

/*
 * Tests SwarmCoreService together with its core_service channel. Each send makes a channel call,
 * takes the intent the plugin asked Android to start, and delivers it to a Robolectric-built
 * service, building one on the first send. Tests check the foreground notification with id 2 on
 * channel swarm_core_v3, the wake and Wi-Fi locks, and the repeating watchdog alarm. They also
 * check how status text turns into the notification's state, peers and speed fields, and which
 * settings screens open for notifications and battery exemption. The restart test shows that a
 * user stop is remembered, so a later restart neither goes foreground nor leaves an alarm.
 */
package com.rendanix.swarm_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class SwarmCoreServiceTest {

    /**
     * Channel served by the core service plugin; every send and direct call here goes through it.
     */
    private static final String CHANNEL = "com.rendanix/core_service";

    private Application app;
    private DartSide dart;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        dart = new DartSide();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** Sends a call and runs the service with the intent it sent, as Android would. */
    private ServiceController<SwarmCoreService> send(ServiceController<SwarmCoreService> service, String method,
            Map<String, Object> arguments) {
        // Passing null builds, creates and starts a new service with start id 1; otherwise the
        // given service receives the intent with start id 2. A call that sent no intent leaves a
        // null intent to deliver.
        dart.call(CHANNEL, method, arguments);
        Intent intent = shadowOf(app).getNextStartedService();
        if (service == null) return Robolectric.buildService(SwarmCoreService.class, intent).create().startCommand(0, 1);
        return service.withIntent(intent).startCommand(0, 2);
    }

    /**
     * A lock that was never created counts the same as a released one.
     */
    private static boolean wifiLockHeld(SwarmCoreService service) throws Exception {
        Field field = SwarmCoreService.class.getDeclaredField("wifiLock");
        field.setAccessible(true);
        WifiManager.WifiLock lock = (WifiManager.WifiLock) field.get(service);
        return lock != null && lock.isHeld();
    }

    /**
     * Inflates the RemoteViews of notification id 2 into a throwaway FrameLayout so its TextViews
     * can be read.
     */
    private View notificationView() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getNotification(2);
        return notification.contentView.apply(app, new FrameLayout(app));
    }

    private String shown(int id) {
        return ((TextView) notificationView().findViewById(id)).getText().toString();
    }

    @Test
    public void startRunsInTheForegroundWithLocksAndWatchdogAndStopReleasesThem() throws Exception {
        ServiceController<SwarmCoreService> service = send(null, "start", null);
        // Start brings the service to the foreground with notification id 2 on channel
        // swarm_core_v3.
        assertEquals(2, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("swarm_core_v3", shadowOf(service.get()).getLastForegroundNotification().getChannelId());
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        assertTrue(wifiLockHeld(service.get()));
        // The watchdog repeats every 600_000 ms, ten minutes.
        assertEquals(600_000L, alarms.peekNextScheduledAlarm().interval);

        // A second start reuses the same wake lock and still leaves one alarm, so repeated starts
        // do not stack.
        send(service, "start", null);
        assertSame(wakeLock, ShadowPowerManager.getLatestWakeLock());
        assertEquals(1, alarms.getScheduledAlarms().size());

        // Stop releases both locks, cancels the alarm and stops the service itself; destroy after
        // stop schedules nothing again.
        send(service, "stop", null);
        assertFalse(wakeLock.isHeld());
        assertFalse(wifiLockHeld(service.get()));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void updateStatusShowsTheStateFromTheStatusText() {
        ServiceController<SwarmCoreService> service = send(null, "start", null);
        // The text splits at the middle dot into peers and speed, with state Protected drawn in
        // colour 0xFF4CAF50.
        send(service, "updateStatus", Map.of("status", "5 peers · 2 MB/s"));
        assertEquals("Protected", shown(R.id.notif_state));
        assertEquals("5 peers", shown(R.id.notif_peers));
        assertEquals("2 MB/s", shown(R.id.notif_speed));
        assertEquals(0xFF4CAF50, ((TextView) notificationView().findViewById(R.id.notif_state)).getCurrentTextColor());

        // Text that merely contains Disconnected still shows Protected, and with no dot the speed
        // field stays empty.
        send(service, "updateStatus", Map.of("status", "Disconnected, 3 peers"));
        assertEquals("Protected", shown(R.id.notif_state));
        assertEquals("", shown(R.id.notif_speed));
        // Reconnecting… gives state Reconnecting with the whole text in peers; the exact text
        // Disconnected gives Disconnected with Tap to reconnect, and no status at all gives
        // Connecting with Connected.
        send(service, "updateStatus", Map.of("status", "Reconnecting…"));
        assertEquals("Reconnecting", shown(R.id.notif_state));
        assertEquals("Reconnecting…", shown(R.id.notif_peers));
        send(service, "updateStatus", Map.of("status", "Disconnected"));
        assertEquals("Disconnected", shown(R.id.notif_state));
        assertEquals("Tap to reconnect", shown(R.id.notif_peers));
        send(service, "updateStatus", Map.of());
        assertEquals("Connecting", shown(R.id.notif_state));
        assertEquals("Connected", shown(R.id.notif_peers));
    }

    @Test
    public void ensureNotificationsEnabledOpensSettingsOnlyWhenTheyAreOff() {
        // With the permission granted no activity opens; when it is denied, the call still answers
        // and opens the app's notification settings for this package.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        dart.call(CHANNEL, "ensureNotificationsEnabled", null);
        assertNull(shadowOf(app).getNextStartedActivity());

        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(dart.call(CHANNEL, "ensureNotificationsEnabled", null).answered);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void batteryExemptionIsRequestedOnlyWhenNotYetExempt() {
        // Not yet exempt, the request opens the exemption screen with a package: data URI; once
        // exempt, isIgnoringBatteryOptimizations answers true and no screen opens.
        dart.call(CHANNEL, "requestBatteryOptimizationExemption", null);
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        assertEquals("package:" + app.getPackageName(), request.getDataString());

        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
            .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertEquals(true, dart.call(CHANNEL, "isIgnoringBatteryOptimizations", null).value);
        dart.call(CHANNEL, "requestBatteryOptimizationExemption", null);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void restartTaskRemovalAndDestroyScheduleTheWatchdogUnlessTheUserStopped() throws Exception {
        ServiceController<SwarmCoreService> running = send(null, "start", null);
        // After nine hours pass, a null-intent start of the running service opens no activity and
        // the wake lock is still held.
        ShadowSystemClock.advanceBy(Duration.ofHours(9));
        running.withIntent(null).startCommand(0, 2);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // After destroy, a new service started with a null intent, as a restart is, opens
        // MainActivity, shows Reconnecting and takes the Wi-Fi lock.
        running.destroy();
        ServiceController<SwarmCoreService> restarted =
            Robolectric.buildService(SwarmCoreService.class, null).create().startCommand(0, 1);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Reconnecting", shown(R.id.notif_state));
        assertTrue(wifiLockHeld(restarted.get()));
        // Taking the current alarm off first means the next check sees the one set by
        // onTaskRemoved, and the one after that the one set by destroy.
        alarms.getNextScheduledAlarm();
        restarted.get().onTaskRemoved(null);
        assertNotNull(alarms.getNextScheduledAlarm());
        restarted.destroy();
        assertNotNull(alarms.getNextScheduledAlarm());

        // After the user's stop call, a restart with a null intent does not go foreground, and
        // task removal plus destroy leave no alarm.
        dart.call(CHANNEL, "stop", null);
        ServiceController<SwarmCoreService> afterStop =
            Robolectric.buildService(SwarmCoreService.class, null).create().startCommand(0, 1);
        assertNull(shadowOf(afterStop.get()).getLastForegroundNotification());
        afterStop.get().onTaskRemoved(null);
        afterStop.destroy();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}

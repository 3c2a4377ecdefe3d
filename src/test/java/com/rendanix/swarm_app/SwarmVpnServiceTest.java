/*
 * Runs SwarmVpnService under Robolectric with a loopback ServerSocket listening on the port handed
 * to it as the SOCKS proxy, so health probes pass or fail as a test opens and closes that socket.
 * Each start waits until ShadowVpnServiceBuilder reports a newer established builder and the
 * bridge thread sits in nativeStart with a health future set. The test then reads what the tunnel
 * was built with from that builder. Private service state such as tunFd, tunnelThread and
 * socksPort is read by reflection, and every wait polls through await while idling the main
 * looper. The first start sets the controller, later starts in the same test reuse it, and
 * tearDown destroys it and waits for the service executor to end.
 */
package com.rendanix.swarm_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.PowerManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import shadows.ShadowVpnServiceBuilder;

@RunWith(RobolectricTestRunner.class)
public class SwarmVpnServiceTest {

    /**
     * The app's own package name; the tests expect it in the disallowed list whenever the tunnel
     * uses one, and not among the allowed apps in include mode.
     */
    private static final String OWN = "com.rendanix.swarm_app";

    private Application app;
    /**
     * Tests that restore the proxy replace this with a fresh listener on the same port, so
     * tearDown closes whichever one is current.
     */
    private ServerSocket proxy;
    /**
     * Stays null in a test that never starts the service, which is why tearDown checks it.
     */
    private ServiceController<SwarmVpnService> controller;
    private SwarmVpnService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free loopback port, and startIntent passes that port as
        // the SOCKS port.
        proxy = listen(0);
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) destroy(controller);
        proxy.close();
    }

    /** Destroys a running service and waits for its queued shutdown, so that none outlives the test. */
    static void destroy(ServiceController<SwarmVpnService> controller) throws Exception {
        // The stop, revoke and destroy tests already end the service, so destroy runs only while
        // it is still running. Either way the executor must end up shut down, or awaitTermination
        // returns false after ten seconds and the assertion fails.
        if (SwarmVpnService.Companion.isRunning()) controller.destroy();
        assertTrue(((ExecutorService) field(controller.get(), "executor")).awaitTermination(10, TimeUnit.SECONDS));
    }

    private static ServerSocket listen(int port) throws Exception {
        ServerSocket socket = new ServerSocket();
        // This must be set before bind. It lets listen(port) bind the same port again right after
        // a health test closed it, while the old socket may still linger in TIME_WAIT.
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        return socket;
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls up to 1000 times at 10 ms, about ten seconds. Idling the main looper on each pass
        // runs work posted to the main thread, such as broadcasts and callbacks, while the test
        // thread waits.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // Checks once more after the loop, so a timeout fails with the given message.
        assertTrue(what, condition.getAsBoolean());
    }

    private Object field(String name) throws Exception {
        return field(service, name);
    }

    /**
     * Static so that destroy and awaitTunnel can read fields of a service they get as an argument;
     * setAccessible opens the private fields.
     */
    private static Object field(SwarmVpnService service, String name) throws Exception {
        Field field = SwarmVpnService.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(service);
    }

    /**
     * Waits until the service has built a tunnel newer than before, with its checker and its bridge
     * blocked in nativeStart (where the bridge stand-in runs once it accepted the config and fd).
     */
    static void awaitTunnel(SwarmVpnService service, ShadowVpnServiceBuilder before) throws InterruptedException {
        // Compares by identity, so only a builder other than before counts as a new tunnel.
        await("tunnel built", () -> ShadowVpnServiceBuilder.lastEstablished() != before);
        await("bridge and checker running", () -> {
            try {
                Thread bridge = (Thread) field(service, "tunnelThread");
                // The field may still be null early on. A top stack frame of nativeStart means the
                // bridge has entered that call and blocks in it.
                StackTraceElement[] stack = bridge == null ? new StackTraceElement[0] : bridge.getStackTrace();
                return stack.length > 0 && stack[0].getMethodName().equals("nativeStart")
                    && field(service, "healthFuture") != null;
            } catch (Exception e) {
                // A BooleanSupplier can't throw checked reflection exceptions, so they fail the
                // test as an AssertionError.
                throw new AssertionError(e);
            }
        });
    }

    private Thread bridge() throws Exception {
        return (Thread) field("tunnelThread");
    }

    private Intent startIntent(String username, String password) {
        return new Intent(app, SwarmVpnService.class).setAction(SwarmVpnService.ACTION_START)
            .putExtra(SwarmVpnService.EXTRA_SOCKS_PORT, proxy.getLocalPort())
            .putExtra(SwarmVpnService.EXTRA_SOCKS_USERNAME, username)
            .putExtra(SwarmVpnService.EXTRA_SOCKS_PASSWORD, password);
    }

    /** Starts the service with this intent, as Android would, and waits for the tunnel and its checker. */
    private ShadowVpnServiceBuilder start(Intent intent) throws Exception {
        // Taken before the start so that awaitTunnel can tell the new tunnel from an older one.
        ShadowVpnServiceBuilder before = ShadowVpnServiceBuilder.lastEstablished();
        if (controller == null) {
            // The first start creates the service and delivers start id 1. Later starts send
            // another command, with start id 2, to the same instance, as Android does for a
            // service that is already running.
            controller = Robolectric.buildService(SwarmVpnService.class, intent).create().startCommand(0, 1);
            service = controller.get();
        } else {
            controller.withIntent(intent).startCommand(0, 2);
        }
        awaitTunnel(service, before);
        return ShadowVpnServiceBuilder.lastEstablished();
    }

    private String notificationText() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads notification id 1, the foreground id the first test asserts, and its android.text
        // extra, which is the key Notification.EXTRA_TEXT uses.
        return shadowOf(nm).getNotification(1).extras.getString("android.text");
    }

    private void prefs(String mode, String rules, String govBypass) {
        // commit writes synchronously, so the next start reads these values. A null value is
        // stored as a removal of that key.
        app.getSharedPreferences("split_tunnel_prefs", Context.MODE_PRIVATE).edit()
            .putString("split_tunnel_mode", mode).putString("split_tunnel_rules", rules)
            .putString("gov_bypass_apps", govBypass).commit();
    }

    @Test
    public void startBuildsTheTunnelAndStartsTheBridgeInTheForeground() throws Exception {
        ShadowVpnServiceBuilder tunnel = start(startIntent("", ""));
        assertTrue(SwarmVpnService.Companion.isRunning());
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Traffic routed through Swarm",
            shadowOf(service).getLastForegroundNotification().extras.getString("android.text"));
        assertEquals(List.of("10.0.0.2/32"), tunnel.addresses);
        assertEquals(List.of("0.0.0.0/0"), tunnel.routes);
        assertEquals(List.of("1.1.1.1"), tunnel.dnsServers);
        assertEquals(8500, tunnel.mtu);
        assertEquals(List.of(OWN), tunnel.disallowedApplications);
    }

    @Test
    public void theBridgeConfigCarriesThePortAndQuotedCredentials() throws Exception {
        // The quote in a'b is doubled inside the single-quoted YAML value, giving 'a''b'. The
        // empty password still gets a line, written as ''.
        start(startIntent("a'b", ""));
        // buildTun2socksConfig is private, so it is invoked by reflection on the service's state
        // after each start.
        Method config = SwarmVpnService.class.getDeclaredMethod("buildTun2socksConfig");
        config.setAccessible(true);
        String port = "socks5:\n  port: " + proxy.getLocalPort() + "\n  address: 127.0.0.1\n  udp: 'udp'";
        assertEquals("tunnel:\n  mtu: 8500\n\n" + port + "\n  username: 'a''b'\n  password: ''"
            + "\n\nmisc:\n  log-level: warn\n  task-stack-size: 81920", config.invoke(service));

        // With an empty username both credential lines are left out, so the password alone is
        // dropped. This second start reuses the running service and rebuilds its config.
        start(startIntent("", "ignored"));
        assertEquals("tunnel:\n  mtu: 8500\n\n" + port
            + "\n\nmisc:\n  log-level: warn\n  task-stack-size: 81920", config.invoke(service));
    }

    @Test
    public void aStartWhileRunningRebuildsTheTunnelAndRestartsTheBridge() throws Exception {
        ShadowVpnServiceBuilder first = start(startIntent("user", "pw"));
        Thread firstBridge = bridge();
        // Robolectric records the started service intent instead of delivering it, so the test
        // takes the intent from the application shadow and delivers it through start.
        SwarmVpnService.Companion.rebuild(app);
        ShadowVpnServiceBuilder second = start(shadowOf(app).getNextStartedService());
        assertNotSame(first, second);
        assertNotSame(firstBridge, bridge());
        // The first bridge thread must have ended, not only been replaced.
        assertFalse(firstBridge.isAlive());
        // The rebuild intent carries no proxy settings: the running ones stay.
        assertEquals(proxy.getLocalPort(), field("socksPort"));
        assertEquals("user", field("socksUsername"));
    }

    @Test
    public void modesRulesAndGovBypassShapeTheTunnel() throws Exception {
        // The shadow builder rejects packages the PackageManager doesn't know, so each app named
        // by a rule or by the gov list is installed first.
        SplitTunnelPluginTest.install("com.example.a", "A", 0);
        SplitTunnelPluginTest.install("com.example.b", "B", 0);
        SplitTunnelPluginTest.install("gov.example.tax", "Tax", 0);
        String rules = "[{\"appId\":\"com.example.a\",\"isActive\":true},{\"appId\":\"com.example.b\",\"isActive\":false}]";

        // In include mode only the active rule's app is allowed. The gov list (the own package, an
        // empty entry and an installed app) adds none of them, and nothing is disallowed because
        // the builder refuses mixing both kinds.
        prefs("include", rules, "[\"" + OWN + "\",\"\",\"gov.example.tax\"]");
        ShadowVpnServiceBuilder include = start(startIntent("", ""));
        assertEquals(List.of("com.example.a"), include.allowedApplications);
        assertEquals(List.of(), include.disallowedApplications);

        prefs("include", "[{\"appId\":\"com.example.b\",\"isActive\":false}]", null);
        // Include mode with no active rule allows no apps and disallows only the own package.
        ShadowVpnServiceBuilder includeNone = start(startIntent("", ""));
        assertEquals(List.of(), includeNone.allowedApplications);
        assertEquals(List.of(OWN), includeNone.disallowedApplications);

        prefs("exclude", rules, "not json");
        // Exclude mode disallows the active app and then the own package. An unparsable gov list
        // doesn't stop the start.
        ShadowVpnServiceBuilder exclude = start(startIntent("", ""));
        assertEquals(List.of(), exclude.allowedApplications);
        assertEquals(List.of("com.example.a", OWN), exclude.disallowedApplications);

        prefs("disabled", rules, null);
        // Disabled mode ignores the rules and disallows only the own package.
        ShadowVpnServiceBuilder disabled = start(startIntent("", ""));
        assertEquals(List.of(), disabled.allowedApplications);
        assertEquals(List.of(OWN), disabled.disallowedApplications);
    }

    @Test
    public void threeFailedProbesBypassTheTunnelOnceAndAGoodProbeRestoresIt() throws Exception {
        ShadowVpnServiceBuilder tunnel = start(startIntent("", ""));
        int port = proxy.getLocalPort();
        proxy.close();
        service.checkSocks5Health();
        service.checkSocks5Health();
        // Gives any asynchronous bypass time to happen, so the check below shows that two failures
        // don't bypass the tunnel.
        Thread.sleep(100);
        assertNotNull(field("tunFd"));
        // The third failure in a row drops the tunnel, which await sees as tunFd turning null.
        service.checkSocks5Health();
        await("tunnel bypassed", () -> {
            try {
                return field("tunFd") == null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals("Swarm disconnected — direct internet", notificationText());
        // A further failure while bypassed builds no tunnel, so the last established builder stays
        // the same.
        service.checkSocks5Health();
        assertSame(tunnel, ShadowVpnServiceBuilder.lastEstablished());

        // Reopened on the same port so that the service's next probe reaches it.
        proxy = listen(port);
        service.checkSocks5Health();
        await("tunnel restored", () -> ShadowVpnServiceBuilder.lastEstablished() != tunnel);
        assertEquals("Traffic routed through Swarm", notificationText());
    }

    @Test
    public void networkAvailableAndDozeExitProbeEarly() throws Exception {
        ShadowVpnServiceBuilder tunnel = start(startIntent("", ""));
        int port = proxy.getLocalPort();
        proxy.close();
        // Three failures bypass the tunnel. The proxy is then reopened, but no probe is called by
        // hand.
        for (int i = 0; i < 3; i++) service.checkSocks5Health();
        proxy = listen(port);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Calling onAvailable on every registered callback must lead to a probe that finds the
        // proxy back and rebuilds the tunnel.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(cm.getActiveNetwork());
        }
        await("restored after network available", () -> ShadowVpnServiceBuilder.lastEstablished() != tunnel);

        ShadowVpnServiceBuilder restored = ShadowVpnServiceBuilder.lastEstablished();
        proxy.close();
        for (int i = 0; i < 3; i++) service.checkSocks5Health();
        proxy = listen(port);
        // Doze exit is shown by clearing idle mode and then sending the idle-mode-changed
        // broadcast.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsDeviceIdleMode(false);
        app.sendBroadcast(new Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
        await("restored after Doze exit", () -> ShadowVpnServiceBuilder.lastEstablished() != restored);
    }

    @Test
    public void stopRevokeAndDestroyShutTheTunnelDown() throws Exception {
        start(startIntent("", ""));
        Thread bridge = bridge();
        // ACTION_STOP arrives as one more start command to the running service.
        controller.withIntent(new Intent(app, SwarmVpnService.class).setAction(SwarmVpnService.ACTION_STOP)).startCommand(0, 2);
        await("bridge stopped", () -> !bridge.isAlive());
        await("stopped itself", () -> shadowOf(service).isStoppedBySelf());
        assertFalse(SwarmVpnService.Companion.isRunning());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(field("tunFd"));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Stopping must also unregister the network callback.
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());

        start(startIntent("", ""));
        Thread revoked = bridge();
        service.onRevoke();
        await("bridge stopped on revoke", () -> !revoked.isAlive());
        assertFalse(SwarmVpnService.Companion.isRunning());

        start(startIntent("", ""));
        Thread destroyed = bridge();
        // This leaves the service not running, so tearDown only waits for the executor.
        controller.destroy();
        await("bridge stopped on destroy", () -> !destroyed.isAlive());
        assertFalse(SwarmVpnService.Companion.isRunning());
    }
}

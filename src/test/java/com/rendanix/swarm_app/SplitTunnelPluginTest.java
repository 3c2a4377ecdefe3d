/*
 * Exercises SplitTunnelPlugin over its method channel: installed apps with icons, the SIM country,
 * rules and modes kept in the split_tunnel_prefs preferences, VPN consent, and the start and stop
 * intents sent to SwarmVpnService. Apps are installed through the package manager shadow. Services
 * the plugin asks to start are read back from the application shadow's queue, one intent per
 * getNextStartedService call. When a test runs the VPN service, tearDown destroys it through
 * SwarmVpnServiceTest so no tunnel outlives the test.
 */
package com.rendanix.swarm_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import shadows.ShadowVpnServiceBuilder;

@RunWith(RobolectricTestRunner.class)
public class SplitTunnelPluginTest {

    private static final String CHANNEL = "com.rendanix/split_tunnel";

    private Application app;
    private DartSide dart;
    /**
     * Set only by startVpnService, so tearDown destroys a service only in tests that ran one.
     */
    private ServiceController<SwarmVpnService> vpn;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        dart = new DartSide();
    }

    @After
    public void tearDown() throws Exception {
        if (vpn != null) SwarmVpnServiceTest.destroy(vpn);
    }

    /**
     * Builds a minimal PackageInfo whose label is a plain nonLocalizedLabel; flags set to
     * FLAG_SYSTEM mark it as a system app, which the listing test expects to be left out.
     */
    static void install(String packageName, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Reads a raw stored string from the plugin's preferences, or null when the key is absent.
     */
    private String prefs(String key) {
        return app.getSharedPreferences("split_tunnel_prefs", Context.MODE_PRIVATE).getString(key, null);
    }

    /** Runs the VPN service as Android would, so that isVpnActive and rebuilds see it running. */
    private void startVpnService() throws InterruptedException {
        // The last established builder is taken first so awaitTunnel can wait for a newer one. The
        // empty loop then drains every queued started-service intent, so later
        // getNextStartedService calls see only intents sent after the service runs.
        ShadowVpnServiceBuilder before = ShadowVpnServiceBuilder.lastEstablished();
        vpn = Robolectric.buildService(SwarmVpnService.class,
            new Intent(app, SwarmVpnService.class).setAction(SwarmVpnService.ACTION_START)).create().startCommand(0, 1);
        SwarmVpnServiceTest.awaitTunnel(vpn.get(), before);
        while (shadowOf(app).getNextStartedService() != null) { }
    }

    @Test
    public void getInstalledAppsListsUserAppsByNameWithSmallPngIcons() {
        // Two user apps and one system app; only zeta gets a 96 by 72 bitmap as its icon.
        install("com.example.zeta", "zeta", 0);
        install("com.example.alpha", "Alpha", 0);
        install("com.android.system", "System", ApplicationInfo.FLAG_SYSTEM);
        shadowOf(app.getPackageManager()).setApplicationIcon("com.example.zeta",
            new BitmapDrawable(app.getResources(), Bitmap.createBitmap(96, 72, Bitmap.Config.ARGB_8888)));

        // Only the two user apps come back, ordered by name so Alpha comes before zeta. The icon
        // is a PNG in Base64 without line breaks, scaled to 48 by 48 from the 96 by 72 bitmap, so
        // the aspect ratio is not kept.
        List<?> apps = (List<?>) dart.call(CHANNEL, "getInstalledApps", null).value;
        assertEquals(2, apps.size());
        Map<?, ?> alpha = (Map<?, ?>) apps.get(0);
        Map<?, ?> zeta = (Map<?, ?>) apps.get(1);
        assertEquals("com.example.alpha", alpha.get("id"));
        assertEquals("zeta", zeta.get("name"));
        byte[] png = Base64.decode((String) zeta.get("iconBase64"), Base64.NO_WRAP);
        Bitmap icon = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(48, icon.getWidth());
        assertEquals(48, icon.getHeight());
    }

    @Test
    public void getSimCountryIsLowercasedOrNull() {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // US comes back lowercased as us, and an empty ISO code gives null instead of an empty
        // string.
        shadowOf(tm).setSimCountryIso("US");
        assertEquals("us", dart.call(CHANNEL, "getSimCountry", null).value);
        shadowOf(tm).setSimCountryIso("");
        assertNull(dart.call(CHANNEL, "getSimCountry", null).value);
    }

    @Test
    public void rulesAreKeptAsJsonOnceEachAndToggledAndRemoved() {
        // A second addRule for the same appId is ignored, so the first name and the default mode
        // exclude stay. The rule's id is rule- followed by the appId, and it is stored as JSON
        // under split_tunnel_rules.
        dart.call(CHANNEL, "addRule", Map.of("appId", "com.example.app", "appName", "App"));
        dart.call(CHANNEL, "addRule", Map.of("appId", "com.example.app", "appName", "Other", "mode", "include"));
        assertEquals(List.of(Map.of("id", "rule-com.example.app", "appId", "com.example.app", "appName", "App",
            "mode", "exclude", "ruleType", "application", "isActive", true)),
            dart.call(CHANNEL, "getRules", null).value);
        assertTrue(prefs("split_tunnel_rules").contains("\"appId\":\"com.example.app\""));

        // Toggling and removal both find the rule by its id.
        dart.call(CHANNEL, "toggleRule", Map.of("ruleId", "rule-com.example.app", "isActive", false));
        assertEquals(false, ((Map<?, ?>) ((List<?>) dart.call(CHANNEL, "getRules", null).value).get(0)).get("isActive"));
        dart.call(CHANNEL, "removeRule", Map.of("ruleId", "rule-com.example.app"));
        assertEquals(List.of(), dart.call(CHANNEL, "getRules", null).value);
    }

    @Test
    public void changesRebuildTheVpnOnlyWhileItRuns() throws Exception {
        // Without the service running, a mode change sends no intent.
        dart.call(CHANNEL, "setMode", Map.of("mode", "include"));
        assertNull(shadowOf(app).getNextStartedService());

        startVpnService();
        dart.call(CHANNEL, "addRule", Map.of("appId", "com.example.app"));
        dart.call(CHANNEL, "setMode", Map.of("mode", "exclude"));
        dart.call(CHANNEL, "setGovBypass", Map.of("apps", List.of("gov.example.tax")));
        // Each of the three changes made while the service runs sends its own ACTION_START with
        // rebuild set to true, read back here in order.
        for (int i = 0; i < 3; i++) {
            Intent rebuild = shadowOf(app).getNextStartedService();
            assertEquals(SwarmVpnService.ACTION_START, rebuild.getAction());
            assertTrue(rebuild.getBooleanExtra("rebuild", false));
        }
        // The mode is stored as a plain string and the bypass list as a JSON array.
        assertEquals("exclude", prefs("split_tunnel_mode"));
        assertEquals("[\"gov.example.tax\"]", prefs("gov_bypass_apps"));
    }

    @Test
    public void requestVpnPermissionUsesHeldConsentOrTheConsentScreen() {
        // A null prepare result means consent is already held, so the answer is true at once.
        ShadowVpnService.setPrepareResult(null);
        assertEquals(true, dart.call(CHANNEL, "requestVpnPermission", null).value);

        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.CONSENT"));
        ShadowActivity activity = shadowOf(dart.activity);
        // With a consent intent pending, the plugin starts it for a result and answers only when
        // that result arrives: RESULT_OK gives true, RESULT_CANCELED false.
        DartSide.Reply granted = dart.call(CHANNEL, "requestVpnPermission", null);
        ShadowActivity.IntentForResult consent = activity.getNextStartedActivityForResult();
        activity.receiveResult(consent.intent, Activity.RESULT_OK, null);
        assertEquals(true, granted.value);

        DartSide.Reply refused = dart.call(CHANNEL, "requestVpnPermission", null);
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(false, refused.value);

        // Once the plugin is detached from its activity, a request fails with NO_ACTIVITY.
        dart.plugin(SplitTunnelPlugin.class).onDetachedFromActivityForConfigChanges();
        assertEquals("NO_ACTIVITY", dart.call(CHANNEL, "requestVpnPermission", null).errorCode);
    }

    @Test
    public void startAndStopVpnSendTheServiceItsIntents() throws Exception {
        assertEquals(false, dart.call(CHANNEL, "isVpnActive", null).value);
        // startVpn answers true and passes the port, username and password as extras of an
        // ACTION_START intent.
        assertEquals(true, dart.call(CHANNEL, "startVpn",
            Map.of("socksPort", 9050, "socksUsername", "user", "socksPassword", "pw")).value);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(SwarmVpnService.ACTION_START, start.getAction());
        assertEquals(9050, start.getIntExtra(SwarmVpnService.EXTRA_SOCKS_PORT, 0));
        assertEquals("user", start.getStringExtra(SwarmVpnService.EXTRA_SOCKS_USERNAME));
        assertEquals("pw", start.getStringExtra(SwarmVpnService.EXTRA_SOCKS_PASSWORD));

        // Only after the service actually runs does isVpnActive answer true; stopVpn then sends
        // ACTION_STOP.
        startVpnService();
        assertEquals(true, dart.call(CHANNEL, "isVpnActive", null).value);
        assertEquals(true, dart.call(CHANNEL, "stopVpn", null).value);
        assertEquals(SwarmVpnService.ACTION_STOP, shadowOf(app).getNextStartedService().getAction());

        SplitTunnelPlugin plugin = dart.plugin(SplitTunnelPlugin.class);
        // After detaching from the engine, onMethodCall is invoked on the plugin directly instead
        // of through the messenger, and startVpn fails with NO_CONTEXT.
        plugin.onDetachedFromEngine(null);
        DartSide.Reply reply = new DartSide.Reply();
        plugin.onMethodCall(new io.flutter.plugin.common.MethodCall("startVpn", null), reply);
        assertEquals("NO_CONTEXT", reply.errorCode);
    }
}

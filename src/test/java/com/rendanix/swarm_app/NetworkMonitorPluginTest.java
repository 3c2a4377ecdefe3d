/*
 * Tests NetworkMonitorPlugin by setting what Robolectric's active network reports and reading the
 * plugin's answers over its method and event channels. The network helper replaces the active
 * network's capabilities each time, so a status read sees only the latest transports, capability
 * flags and downstream bandwidth. Transport priority, bandwidth thresholds, cellular generation
 * names and the roaming and metered flags each have a test. The event test invokes the registered
 * NetworkMonitorCallback directly and idles the main looper to deliver the events it posts.
 */
package com.rendanix.swarm_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.telephony.TelephonyManager;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class NetworkMonitorPluginTest {

    private static final String CHANNEL = "com.rendanix/network_monitor";
    /**
     * The four-key map reported when there is no network; unlike a live network's status it has no
     * connectionClass key.
     */
    private static final Map<String, Object> NONE =
        Map.of("type", "none", "quality", "poor", "isRoaming", false, "isMetered", false);

    private ConnectivityManager cm;
    private ShadowConnectivityManager shadowCm;
    private DartSide dart;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowCm = shadowOf(cm);
        dart = new DartSide();
    }

    /** Gives the active network these transports, capabilities and downstream bandwidth. */
    private void network(int[] transports, int[] capabilities, int downKbps) {
        // A new capabilities object per call, so transports and flags from an earlier call never
        // carry over.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        for (int transport : transports) shadowOf(caps).addTransportType(transport);
        for (int capability : capabilities) shadowOf(caps).addCapability(capability);
        shadowOf(caps).setLinkDownstreamBandwidthKbps(downKbps);
        shadowCm.setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    private Map<?, ?> status() {
        return (Map<?, ?>) dart.call(CHANNEL, "getCurrentStatus", null).value;
    }

    /**
     * Both flags present makes the network read as not metered and not roaming; the roaming test
     * leaves them out to get the opposite.
     */
    private static final int[] UNMETERED_HOME = {
        NetworkCapabilities.NET_CAPABILITY_NOT_METERED, NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING};

    @Test
    public void getCurrentStatusReadsTheActiveNetwork() {
        // 60_000 kbps is above the 50_000 threshold, so quality is excellent, and Wi-Fi gives the
        // wifi connection class.
        network(new int[] {NetworkCapabilities.TRANSPORT_WIFI}, UNMETERED_HOME, 60_000);
        assertEquals(Map.of("type", "wifi", "quality", "excellent", "isRoaming", false,
            "isMetered", false, "connectionClass", "wifi"), status());
    }

    @Test
    public void transportsAreCheckedWifiThenEthernetThenCellular() {
        // Wi-Fi wins over cellular and ethernet wins over cellular, with class ethernet; a
        // Bluetooth-only network still falls through to type wifi.
        network(new int[] {NetworkCapabilities.TRANSPORT_CELLULAR, NetworkCapabilities.TRANSPORT_WIFI}, UNMETERED_HOME, 0);
        assertEquals("wifi", status().get("type"));
        network(new int[] {NetworkCapabilities.TRANSPORT_CELLULAR, NetworkCapabilities.TRANSPORT_ETHERNET}, UNMETERED_HOME, 0);
        assertEquals("ethernet", status().get("type"));
        assertEquals("ethernet", status().get("connectionClass"));
        network(new int[] {NetworkCapabilities.TRANSPORT_BLUETOOTH}, UNMETERED_HOME, 0);
        assertEquals("wifi", status().get("type"));
    }

    @Test
    public void qualityFollowsTheBandwidthThresholds() {
        // Each pair is bandwidth and an index into names: 50_000 and up is excellent, 10_000 to
        // 49_999 good, 1_000 to 9_999 fair and below 1_000 poor, each boundary tested from both
        // sides.
        int[][] cases = {{50_000, 0}, {49_999, 1}, {10_000, 1}, {9_999, 2}, {1_000, 2}, {999, 3}};
        String[] names = {"excellent", "good", "fair", "poor"};
        for (int[] c : cases) {
            network(new int[] {NetworkCapabilities.TRANSPORT_WIFI}, UNMETERED_HOME, c[0]);
            assertEquals(c[0] + " kbps", names[c[1]], status().get("quality"));
        }
    }

    @Test
    public void cellularTypesRoamingAndMeteredDecideTheConnectionClass() {
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.TELEPHONY_SERVICE);
        // The data network type picks the type name: NR is 5g, LTE lte, UMTS and HSPAP 3g, EDGE
        // and GPRS 2g, and UNKNOWN falls back to lte.
        Object[][] types = {
            {TelephonyManager.NETWORK_TYPE_NR, "5g"}, {TelephonyManager.NETWORK_TYPE_LTE, "lte"},
            {TelephonyManager.NETWORK_TYPE_UMTS, "3g"}, {TelephonyManager.NETWORK_TYPE_HSPAP, "3g"},
            {TelephonyManager.NETWORK_TYPE_EDGE, "2g"}, {TelephonyManager.NETWORK_TYPE_GPRS, "2g"},
            {TelephonyManager.NETWORK_TYPE_UNKNOWN, "lte"}};
        // 20_000 kbps and not-roaming flags, so every type is classed local_mobile.
        network(new int[] {NetworkCapabilities.TRANSPORT_CELLULAR}, UNMETERED_HOME, 20_000);
        for (Object[] type : types) {
            shadowOf(tm).setDataNetworkType((Integer) type[0]);
            assertEquals(type[1], status().get("type"));
            assertEquals("local_mobile", status().get("connectionClass"));
        }
        // Without NOT_ROAMING and NOT_METERED the network is roaming and metered.
        network(new int[] {NetworkCapabilities.TRANSPORT_CELLULAR}, new int[0], 20_000);
        // Roaming cellular is classed foreign_mobile.
        Map<?, ?> roaming = status();
        assertEquals(true, roaming.get("isRoaming"));
        assertEquals(true, roaming.get("isMetered"));
        assertEquals("foreign_mobile", roaming.get("connectionClass"));
    }

    @Test
    public void noActiveNetworkGivesTheFourKeyMap() {
        // With the default network inactive and no network info, the plugin reports exactly the
        // NONE map.
        shadowCm.setDefaultNetworkActive(false);
        shadowCm.setActiveNetworkInfo(null);
        assertEquals(NONE, status());
    }

    @Test
    public void eventsEmitCurrentStatusThenChangesAndLossUntilCancelled() {
        network(new int[] {NetworkCapabilities.TRANSPORT_WIFI}, UNMETERED_HOME, 20_000);
        // Listening sends the current status at once, good for 20_000 kbps, and registers exactly
        // one network callback.
        DartSide.Events events = dart.listen("com.rendanix/network_events");
        assertEquals("good", ((Map<?, ?>) events.last()).get("quality"));
        assertEquals(1, shadowCm.getNetworkCallbacks().size());

        // The callback is invoked directly, as the system would from its own thread; it only
        // posts, so no event is added until the main looper idles, and the status then read shows
        // the new ethernet capabilities.
        Network active = cm.getActiveNetwork();
        network(new int[] {NetworkCapabilities.TRANSPORT_ETHERNET}, UNMETERED_HOME, 60_000);
        for (ConnectivityManager.NetworkCallback callback : shadowCm.getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(active, cm.getNetworkCapabilities(active));
        }
        assertEquals(1, events.received.size());
        DartSide.idle();
        assertEquals("ethernet", ((Map<?, ?>) events.last()).get("type"));

        // onLost posts the fixed NONE map whatever the capabilities say, making three events in
        // all: initial, changed and lost.
        for (ConnectivityManager.NetworkCallback callback : shadowCm.getNetworkCallbacks()) {
            callback.onLost(active);
        }
        DartSide.idle();
        assertEquals(NONE, events.last());
        assertEquals(3, events.received.size());

        // Cancelling the stream must unregister the callback.
        dart.messenger.cancel("com.rendanix/network_events", null);
        assertTrue(shadowCm.getNetworkCallbacks().isEmpty());
    }
}

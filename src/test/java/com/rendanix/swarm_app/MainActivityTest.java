/*
 * Checks that starting MainActivity wires up a channel for each of the five plugins, calling one
 * read-only method on each and asserting its default answer. The network status is only checked
 * for a type key, since its values come from the emulated network. A call on a channel no plugin
 * serves must come back as notImplemented.
 */
package com.rendanix.swarm_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startRegistersTheFivePluginsAndEachChannelAnswers() throws Exception {
        DartSide dart = new DartSide();

        Map<?, ?> status = (Map<?, ?>) dart.call("com.rendanix/network_monitor", "getCurrentStatus", null).value;
        assertTrue(status.containsKey("type"));
        assertEquals(false, dart.call("com.rendanix/ble_peripheral", "isAdvertising", null).value);
        assertEquals(List.of(), dart.call("com.rendanix/split_tunnel", "getRules", null).value);
        assertEquals(Map.of("socksReady", false, "samReady", false, "transitTunnels", 0),
            dart.call("com.rendanix/i2pd", "getStatus", null).value);
        DartSide.Reply battery = dart.call("com.rendanix/core_service", "isIgnoringBatteryOptimizations", null);
        assertEquals(false, battery.value);
        // A channel with no handler answers notImplemented rather than leaving the call
        // unanswered.
        assertTrue(dart.call("com.rendanix/other", "anything", null).notImplemented);
    }
}

/*
 * Drives BlePeripheralPlugin through its method channel and event channel as the Dart side would,
 * under Robolectric with a shadowed Bluetooth adapter. Each test builds a fresh DartSide, which
 * launches MainActivity, and listens on the events channel before making any call. Method replies
 * are read straight from the returned Reply, but events the plugin posts to the main looper only
 * reach the sink after DartSide.idle. The GATT server is read from the plugin's private gattServer
 * field by reflection. Its ShadowNotifyingGattServer shadow then simulates centrals connecting,
 * disconnecting and writing, and records the notifications and responses the plugin sends.
 */
package com.rendanix.swarm_app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import shadows.ShadowNotifyingGattServer;

@RunWith(RobolectricTestRunner.class)
public class BlePeripheralPluginTest {

    /**
     * Method channel the plugin answers on; events arrive on the separate ble_peripheral_events
     * channel that setUp listens to.
     */
    private static final String CHANNEL = "com.rendanix/ble_peripheral";
    /**
     * Service and characteristic the tests expect in the plugin's GATT server; a write to TX is
     * expected to come back as a data event.
     */
    private static final UUID NUS = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID TX = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");

    /**
     * Taken from the application's BluetoothManager; tests switch it on or off through its shadow
     * and use it to make remote devices by address.
     */
    private BluetoothAdapter adapter;
    private DartSide dart;
    private DartSide.Events events;

    @Before
    public void setUp() {
        BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager.getAdapter();
        // Every test starts with Bluetooth on; advertisingAnswersFalseWithBluetoothOff turns it
        // back off before calling.
        shadowOf(adapter).setEnabled(true);
        dart = new DartSide();
        // Listening before any call means events from the first startAdvertising are captured;
        // Events keeps them in arrival order.
        events = dart.listen("com.rendanix/ble_peripheral_events");
    }

    /**
     * Asserts that startAdvertising answers true at once, then runs the main looper so posted
     * events such as advertisingStarted reach the sink.
     */
    private void advertise() {
        assertEquals(true, dart.call(CHANNEL, "startAdvertising", null).value);
        DartSide.idle();
    }

    /**
     * Each test here calls this only after advertise, once the plugin has built its server; the
     * returned object is the plugin's own instance, not a copy.
     */
    private BluetoothGattServer server() throws Exception {
        Field field = BlePeripheralPlugin.class.getDeclaredField("gattServer");
        field.setAccessible(true);
        return (BluetoothGattServer) field.get(dart.plugin(BlePeripheralPlugin.class));
    }

    /**
     * The generic return type of Shadow.extract casts the server's shadow to
     * ShadowNotifyingGattServer.
     */
    private ShadowNotifyingGattServer shadowServer() throws Exception {
        return Shadow.extract(server());
    }

    /**
     * The shadow reports the device as connected to the plugin's server callback, and idling
     * delivers the resulting connected event.
     */
    private BluetoothDevice connectCentral(String address) throws Exception {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowServer().notifyConnection(device);
        DartSide.idle();
        return device;
    }

    @Test
    public void advertisingStartsWithTheNusServiceAndStops() throws Exception {
        // Before any start, isAdvertising answers false.
        assertEquals(false, dart.call(CHANNEL, "isAdvertising", null).value);
        advertise();
        assertEquals(Map.of("type", "advertisingStarted"), events.last());
        assertEquals(true, dart.call(CHANNEL, "isAdvertising", null).value);
        // A TX characteristic under the service shows the server was built while advertising
        // started.
        assertNotNull(server().getService(NUS).getCharacteristic(TX));

        dart.call(CHANNEL, "stopAdvertising", null);
        assertEquals(false, dart.call(CHANNEL, "isAdvertising", null).value);
    }

    @Test
    public void advertisingAnswersFalseWithBluetoothOff() {
        // With the adapter off, startAdvertising answers false and, even after idling, no event at
        // all is sent.
        shadowOf(adapter).setEnabled(false);
        assertEquals(false, dart.call(CHANNEL, "startAdvertising", null).value);
        DartSide.idle();
        assertTrue(events.received.isEmpty());
    }

    @Test
    public void powerModesFallBackToBalancedAndRestartAdvertising() {
        // The default mode is balanced; an unknown name such as turbo is stored as balanced
        // instead of being kept or rejected.
        assertEquals("balanced", dart.call(CHANNEL, "getPowerMode", null).value);
        assertEquals(true, dart.call(CHANNEL, "setPowerMode", Map.of("mode", "low")).value);
        assertEquals("low", dart.call(CHANNEL, "getPowerMode", null).value);
        dart.call(CHANNEL, "setPowerMode", Map.of("mode", "turbo"));
        assertEquals("balanced", dart.call(CHANNEL, "getPowerMode", null).value);

        advertise();
        // Changing mode while advertising stops it at once, so isAdvertising is false before
        // idling; the restart runs on the main looper. That restart sends a second
        // advertisingStarted, so exactly two are counted: one from advertise and one after the
        // mode change.
        dart.call(CHANNEL, "setPowerMode", Map.of("mode", "high"));
        assertEquals(false, dart.call(CHANNEL, "isAdvertising", null).value);
        DartSide.idle();
        assertEquals("high", dart.call(CHANNEL, "getPowerMode", null).value);
        assertEquals(true, dart.call(CHANNEL, "isAdvertising", null).value);
        assertEquals(2, events.received.stream().filter(e -> ((Map<?, ?>) e).get("type").equals("advertisingStarted")).count());
    }

    @Test
    public void centralsConnectingAndDisconnectingAreReported() throws Exception {
        advertise();
        // Connecting one central gives a connected event carrying its address, and
        // getConnectedDevices lists exactly that address.
        BluetoothDevice device = connectCentral("00:11:22:33:44:55");
        assertEquals(Map.of("type", "connected", "deviceId", "00:11:22:33:44:55"), events.last());
        assertEquals(List.of("00:11:22:33:44:55"), dart.call(CHANNEL, "getConnectedDevices", null).value);

        // After the shadow reports the disconnection and the looper idles, the device is reported
        // gone and the list is empty again.
        shadowServer().notifyDisconnection(device);
        DartSide.idle();
        assertEquals(Map.of("type", "disconnected", "deviceId", "00:11:22:33:44:55"), events.last());
        assertEquals(List.of(), dart.call(CHANNEL, "getConnectedDevices", null).value);
    }

    @Test
    public void aWriteToTxIsForwardedAsData() throws Exception {
        advertise();
        BluetoothDevice device = connectCentral("00:11:22:33:44:55");
        BluetoothGattCharacteristic tx = server().getService(NUS).getCharacteristic(TX);
        // Simulates a three-byte write to TX from the connected device. The expected event carries
        // the bytes as a list of Byte with -1 kept signed, and exactly one response is recorded by
        // the shadow.
        shadowServer().notifyOnCharacteristicWriteRequest(device, 1, tx, false, true, 0, new byte[] {1, -1, 3});
        DartSide.idle();
        assertEquals(Map.of("type", "data", "deviceId", "00:11:22:33:44:55",
            "data", List.of((byte) 1, (byte) -1, (byte) 3)), events.last());
        assertEquals(1, shadowServer().getResponses().size());
    }

    @Test
    public void sendDataNotifiesTheConnectedCentralOnly() throws Exception {
        advertise();
        connectCentral("00:11:22:33:44:55");
        byte[] data = {7, 8, 9};
        // Sending to the connected address answers true, and its bytes are the first notification
        // recorded for it. An unknown address answers false and null arguments give INVALID_ARGS;
        // neither call notifies the unknown address.
        assertEquals(true, dart.call(CHANNEL, "sendData", Map.of("deviceId", "00:11:22:33:44:55", "data", data)).value);
        assertArrayEquals(data, shadowServer().getNotified("00:11:22:33:44:55").get(0));

        assertEquals(false, dart.call(CHANNEL, "sendData", Map.of("deviceId", "66:77:88:99:AA:BB", "data", data)).value);
        assertEquals("INVALID_ARGS", dart.call(CHANNEL, "sendData", null).errorCode);
        assertFalse(shadowServer().getNotified("66:77:88:99:AA:BB").iterator().hasNext());
    }
}

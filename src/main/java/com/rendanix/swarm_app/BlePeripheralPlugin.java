/*
 * Runs a BLE GATT server with one primary service and advertises that service's UUID so centrals
 * can connect, bridging it to Flutter through a method channel for commands and an event channel
 * for outgoing events. startAdvertising opens the GATT server first, then submits an advertising
 * request whose outcome arrives later in advertiseCallback, the only place that sets isAdvertising
 * to true. Connection changes and writes from centrals to the TX characteristic become map events
 * that emitEvent posts to the main thread. sendData goes the other way, as a notification on the
 * RX characteristic to a device listed in connectedDevices, which the server callback fills and
 * method calls read through a synchronized map.
 */
package com.rendanix.swarm_app;

import androidx.annotation.NonNull;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * BLE Peripheral (GATT Server) plugin for Android.
 * Advertises the NUS service so centrals can connect.
 *
 * Pipeline: a central writes to the TX characteristic -> callback fires -> data is forwarded to Flutter.
 * To send data back: call notifyCharacteristicChanged on the RX characteristic.
 *
 * Power presets (high/balanced/low) adjust advertise mode and TX power.
 */
public final class BlePeripheralPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler,
        EventChannel.StreamHandler {

    private static final String METHOD_CHANNEL = "com.rendanix/ble_peripheral";
    private static final String EVENT_CHANNEL = "com.rendanix/ble_peripheral_events";
    private static final String TAG = "BlePeripheral";

    /**
     * Only this UUID is put in the advertisement, and it identifies the one service the GATT
     * server exposes.
     */
    private static final UUID NUS_SERVICE_UUID =
            UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID NUS_TX_CHAR_UUID =
            UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID NUS_RX_CHAR_UUID =
            UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    /**
     * Descriptor attached to the RX characteristic so a central has somewhere to write when it
     * subscribes to notifications.
     */
    private static final UUID CCCD_UUID =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private Context context;
    private MethodChannel methodChannel;
    private EventChannel eventChannel;
    private EventChannel.EventSink eventSink;

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeAdvertiser advertiser;
    private BluetoothGattServer gattServer;
    private BluetoothGattCharacteristic rxCharacteristic;

    /**
     * True only after onStartSuccess, so a start request that is still pending reads as not
     * advertising.
     */
    private boolean isAdvertising = false;
    /**
     * Always one of "high", "balanced" or "low"; it is read whenever advertise settings are built.
     */
    private String currentPowerMode = "balanced";

    /** Connected centrals keyed by device address (for sending data via notifyCharacteristicChanged). */
    private final Map<String, BluetoothDevice> connectedDevices =
            Collections.synchronizedMap(new LinkedHashMap<>());

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        // The application context outlives any activity, so the GATT server opened with it is not
        // tied to a screen.
        context = binding.getApplicationContext();

        methodChannel = new MethodChannel(binding.getBinaryMessenger(), METHOD_CHANNEL);
        methodChannel.setMethodCallHandler(this);

        eventChannel = new EventChannel(binding.getBinaryMessenger(), EVENT_CHANNEL);
        eventChannel.setStreamHandler(this);

        Object bluetoothService = context.getSystemService(Context.BLUETOOTH_SERVICE);
        // If the system gives no BluetoothManager, both it and the adapter stay null and every
        // later startAdvertising returns false.
        bluetoothManager = bluetoothService instanceof BluetoothManager
                ? (BluetoothManager) bluetoothService : null;
        bluetoothAdapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Advertising is stopped before the server closes, so no central is invited to connect to
        // a service that is being removed.
        stopAdvertising();
        closeGattServer();
        if (methodChannel != null) methodChannel.setMethodCallHandler(null);
        methodChannel = null;
        if (eventChannel != null) eventChannel.setStreamHandler(null);
        eventChannel = null;
        context = null;
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        // emitEvent reads this field when its posted task runs, so events are dropped while no
        // Dart listener is attached.
        eventSink = events;
    }

    @Override
    public void onCancel(Object arguments) {
        eventSink = null;
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        if (call.method == null) {
            result.notImplemented();
            return;
        }
        switch (call.method) {
            case "startAdvertising":
                // The true here means the request was submitted, not that advertising is running;
                // the real outcome comes later as an advertisingStarted or advertisingFailed
                // event.
                result.success(startAdvertising());
                break;

            case "stopAdvertising":
                stopAdvertising();
                result.success(null);
                break;

            case "setPowerMode": {
                String mode = call.argument("mode");
                // A missing mode falls back to "balanced", and the call reports true even when the
                // mode was unknown and normalized.
                setPowerMode(mode != null ? mode : "balanced");
                result.success(true);
                break;
            }

            case "isAdvertising":
                result.success(isAdvertising);
                break;

            case "getPowerMode":
                result.success(currentPowerMode);
                break;

            case "getConnectedDevices":
                // Copies the addresses in connection order, so the list sent to Dart does not
                // change if a central connects or leaves later.
                result.success(new ArrayList<>(connectedDevices.keySet()));
                break;

            case "sendData": {
                String deviceId = call.argument("deviceId");
                byte[] data = call.argument("data");
                // Both arguments are needed before lookup; a missing one is reported as an error
                // rather than a false result.
                if (deviceId == null || data == null) {
                    result.error("INVALID_ARGS", "deviceId and data required", null);
                    break;
                }
                result.success(sendDataToDevice(deviceId, data));
                break;
            }

            default:
                result.notImplemented();
                break;
        }
    }

    // -----------------------------------------------------------------------
    // GATT server
    // -----------------------------------------------------------------------

    private boolean openGattServer() {
        // Already open means the service was added earlier, so repeated starts reuse it instead of
        // adding it twice.
        if (gattServer != null) return true;
        if (context == null || bluetoothManager == null) return false;

        gattServer = bluetoothManager.openGattServer(context, gattServerCallback);
        if (gattServer == null) return false;

        BluetoothGattService service = new BluetoothGattService(
                NUS_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);

        // Centrals write into TX, with or without a response; nothing is ever read from it.
        BluetoothGattCharacteristic txChar = new BluetoothGattCharacteristic(
                NUS_TX_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(txChar);

        // RX carries outgoing data as notifications; its field is kept because sendDataToDevice
        // needs the same instance the server published.
        rxCharacteristic = new BluetoothGattCharacteristic(
                NUS_RX_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY
                        | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);

        BluetoothGattDescriptor cccd = new BluetoothGattDescriptor(
                CCCD_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        rxCharacteristic.addDescriptor(cccd);
        service.addCharacteristic(rxCharacteristic);

        gattServer.addService(service);
        Log.d(TAG, "GATT server opened with NUS service");
        return true;
    }

    private void closeGattServer() {
        if (gattServer != null) {
            gattServer.close();
            gattServer = null;
        }
        // Cleared together with the server: with RX null or no known devices, sendDataToDevice
        // returns false instead of notifying through a closed server.
        rxCharacteristic = null;
        connectedDevices.clear();
    }

    private final BluetoothGattServerCallback gattServerCallback = new BluetoothGattServerCallback() {
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            String address = device.getAddress();
            // Only the connected and disconnected states change the map; intermediate states are
            // ignored and emit nothing.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connectedDevices.put(address, device);
                Log.d(TAG, "Central connected: " + address);
                Map<String, Object> event = new LinkedHashMap<>();
                event.put("type", "connected");
                event.put("deviceId", address);
                emitEvent(event);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connectedDevices.remove(address);
                Log.d(TAG, "Central disconnected: " + address);
                Map<String, Object> event = new LinkedHashMap<>();
                event.put("type", "disconnected");
                event.put("deviceId", address);
                emitEvent(event);
            }
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId,
                BluetoothGattCharacteristic characteristic, boolean preparedWrite,
                boolean responseNeeded, int offset, byte[] value) {
            // Only writes to TX become data events; writes to other characteristics are still
            // acknowledged below but otherwise dropped. The offset and prepared-write flags are
            // not used, so each write request arrives in Dart as one separate chunk.
            if (NUS_TX_CHAR_UUID.equals(characteristic.getUuid()) && value != null) {
                Log.d(TAG, "Data received from " + device.getAddress() + ": " + value.length + " bytes");
                Map<String, Object> event = new LinkedHashMap<>();
                event.put("type", "data");
                event.put("deviceId", device.getAddress());
                event.put("data", toByteList(value));
                emitEvent(event);
            }
            // Write-with-response needs this reply, or the central waits for it;
            // write-without-response skips it.
            if (responseNeeded && gattServer != null) {
                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
            }
        }

        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId,
                int offset, BluetoothGattCharacteristic characteristic) {
            if (gattServer != null) {
                // Every read gets success with an empty value at the requested offset; the RX
                // contents are not returned.
                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS,
                        offset, new byte[0]);
            }
        }

        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId,
                BluetoothGattDescriptor descriptor, boolean preparedWrite,
                boolean responseNeeded, int offset, byte[] value) {
            // Subscription writes to the descriptor are acknowledged but not stored, so
            // sendDataToDevice notifies any connected device whether or not it subscribed.
            if (responseNeeded && gattServer != null) {
                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
            }
        }
    };

    // -----------------------------------------------------------------------
    // Advertising
    // -----------------------------------------------------------------------

    private boolean startAdvertising() {
        // Guarded by the callback-set flag, so a second call made before onStartSuccess submits
        // another request, which can come back as ADVERTISE_FAILED_ALREADY_STARTED.
        if (isAdvertising) return true;
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) return false;
        BluetoothLeAdvertiser adv = bluetoothAdapter.getBluetoothLeAdvertiser();
        if (adv == null) return false;
        advertiser = adv;
        // The server is opened before advertising starts, so a central that connects as soon as it
        // sees the advertisement finds the service present.
        if (!openGattServer()) return false;

        AdvertiseSettings settings = buildAdvertiseSettings(currentPowerMode);
        // The device name is left out and only the service UUID is advertised, keeping the payload
        // small.
        AdvertiseData data = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .addServiceUuid(new ParcelUuid(NUS_SERVICE_UUID))
                .build();
        advertiser.startAdvertising(settings, data, advertiseCallback);
        return true;
    }

    private void stopAdvertising() {
        if (!isAdvertising) return;
        try { if (advertiser != null) advertiser.stopAdvertising(advertiseCallback); }
        catch (Exception e) { Log.w(TAG, "Stop advertising error: " + e.getMessage()); }
        // The flag is cleared even if the stop call threw, so a later startAdvertising will try
        // again.
        isAdvertising = false;
    }

    private AdvertiseSettings buildAdvertiseSettings(String mode) {
        int advertiseMode;
        int txPower;
        // Unknown or null modes take the final branch. For example, "high" gives low latency with
        // high TX power, while "turbo" gives balanced mode with medium power.
        if ("high".equals(mode)) {
            advertiseMode = AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY;
            txPower = AdvertiseSettings.ADVERTISE_TX_POWER_HIGH;
        } else if ("low".equals(mode)) {
            advertiseMode = AdvertiseSettings.ADVERTISE_MODE_LOW_POWER;
            txPower = AdvertiseSettings.ADVERTISE_TX_POWER_LOW;
        } else {
            advertiseMode = AdvertiseSettings.ADVERTISE_MODE_BALANCED;
            txPower = AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM;
        }
        return new AdvertiseSettings.Builder()
                .setAdvertiseMode(advertiseMode)
                .setTxPowerLevel(txPower)
                .setConnectable(true)
                .setTimeout(0)
                .build();
    }

    private void setPowerMode(String mode) {
        // Normalizes first, so "turbo" becomes "balanced"; if the current mode is already
        // balanced, the next check returns without restarting anything.
        if (!("high".equals(mode) || "balanced".equals(mode) || "low".equals(mode))) {
            mode = "balanced";
        }
        if (mode.equals(currentPowerMode)) return;
        Log.d(TAG, "BLE power mode: " + currentPowerMode + " \u2192 " + mode);
        currentPowerMode = mode;
        // When not advertising, the new mode is only stored and takes effect at the next
        // startAdvertising.
        if (isAdvertising) {
            try { if (advertiser != null) advertiser.stopAdvertising(advertiseCallback); }
            catch (Exception e) { Log.w(TAG, "Stop advertising for mode change: " + e.getMessage()); }
            // Cleared here and set again only by onStartSuccess, so isAdvertising reads false
            // while the restart is pending.
            isAdvertising = false;
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                // A fresh advertiser is fetched because Bluetooth may have been switched off and
                // on since the first start.
                BluetoothLeAdvertiser adv = bluetoothAdapter.getBluetoothLeAdvertiser();
                if (adv != null) {
                    advertiser = adv;
                    AdvertiseSettings settings = buildAdvertiseSettings(mode);
                    AdvertiseData data = new AdvertiseData.Builder()
                            .setIncludeDeviceName(false)
                            .addServiceUuid(new ParcelUuid(NUS_SERVICE_UUID))
                            .build();
                    advertiser.startAdvertising(settings, data, advertiseCallback);
                }
            }
        }
    }

    private final AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            isAdvertising = true;
            Log.d(TAG, "BLE advertising started");
            // The event only tells Dart that advertising started; the settings in effect are not
            // passed on.
            emitEvent(Collections.singletonMap("type", "advertisingStarted"));
        }

        @Override
        public void onStartFailure(int errorCode) {
            // Already started means advertising runs, so the flag stays for a later stop.
            if (errorCode != ADVERTISE_FAILED_ALREADY_STARTED) isAdvertising = false;
            Log.e(TAG, "BLE advertising failed: " + errorCode);
            Map<String, Object> event = new LinkedHashMap<>();
            event.put("type", "advertisingFailed");
            // The raw AdvertiseCallback error code is sent to Dart so it can tell causes apart.
            event.put("error", errorCode);
            emitEvent(event);
        }
    };

    // -----------------------------------------------------------------------
    // Send data
    // -----------------------------------------------------------------------

    @SuppressLint("MissingPermission")
    private boolean sendDataToDevice(String deviceId, byte[] data) {
        Log.d(TAG, "sendDataToDevice: deviceId=" + deviceId + ", " + data.length + " bytes");
        // Keys are the addresses reported in connection events, so deviceId must be an address
        // from a connected event or getConnectedDevices.
        BluetoothDevice device = connectedDevices.get(deviceId);
        if (device == null) {
            Log.e(TAG, "sendDataToDevice: device " + deviceId + " not in connectedDevices (" + connectedDevices.keySet() + ")");
            return false;
        }
        // The fields are copied into locals so a concurrent close cannot null them between the
        // check and the notify call.
        BluetoothGattServer server = gattServer;
        if (server == null) {
            Log.e(TAG, "sendDataToDevice: gattServer is null");
            return false;
        }
        BluetoothGattCharacteristic rx = rxCharacteristic;
        if (rx == null) {
            Log.e(TAG, "sendDataToDevice: rxCharacteristic is null");
            return false;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // On API 33 and later the value goes straight into the call; false requests a
                // notification rather than an indication, and only BluetoothStatusCodes.SUCCESS
                // counts as sent.
                int status = server.notifyCharacteristicChanged(device, rx, false, data);
                Log.d(TAG, "sendDataToDevice: notifyCharacteristicChanged status=" + status + " (0=SUCCESS)");
                return status == BluetoothStatusCodes.SUCCESS;
            } else {
                // Older APIs send the characteristic's stored value, so it must be set first; the
                // boolean returned only says whether the send was started.
                rx.setValue(data);
                boolean ok = server.notifyCharacteristicChanged(device, rx, false);
                Log.d(TAG, "sendDataToDevice: notifyCharacteristicChanged ok=" + ok);
                return ok;
            }
        } catch (Exception e) {
            // Any exception, such as a missing Bluetooth permission, turns into a false result
            // instead of failing the Dart call.
            Log.e(TAG, "sendDataToDevice failed: " + e.getMessage());
            return false;
        }
    }

    // -----------------------------------------------------------------------
    // Helpers
    // -----------------------------------------------------------------------

    private void emitEvent(Map<String, Object> event) {
        // Work is posted to the main looper because callbacks can arrive on other threads, and
        // Flutter requires event sinks to be called on the platform main thread.
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
            EventChannel.EventSink sink = eventSink;
            if (sink != null) sink.success(event);
        });
    }

    /** Boxes the raw (signed) bytes into a list for the event channel. */
    private List<Byte> toByteList(byte[] bytes) {
        // Empty and one-byte payloads use immutable shared lists, avoiding an allocation per small
        // write.
        if (bytes.length == 0) return Collections.emptyList();
        if (bytes.length == 1) return Collections.singletonList(bytes[0]);
        List<Byte> out = new ArrayList<>(bytes.length);
        // Values stay signed, so a received 0xFF byte arrives in Dart as -1.
        for (byte b : bytes) out.add(b);
        return out;
    }
}

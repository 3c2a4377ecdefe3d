/*
 * Extends Robolectric, the Android host here: Robolectric's BluetoothGattServer answers every
 * notification with "profile service not bound", since no Bluetooth service registered the server.
 * This shadow answers success, as Android does for a connected central, and keeps what was
 * notified to which device.
 */
package shadows;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGattServer;

@Implements(BluetoothGattServer.class)
public class ShadowNotifyingGattServer extends ShadowBluetoothGattServer {

    private final Map<String, List<byte[]>> notified = new HashMap<>();

    @Implementation(minSdk = Build.VERSION_CODES.TIRAMISU)
    protected int notifyCharacteristicChanged(BluetoothDevice device,
            BluetoothGattCharacteristic characteristic, boolean confirm, byte[] value) {
        notified.computeIfAbsent(device.getAddress(), address -> new ArrayList<>()).add(value.clone());
        return BluetoothStatusCodes.SUCCESS;
    }

    /** What was notified to the device with this address, in order. */
    public List<byte[]> getNotified(String address) {
        return notified.getOrDefault(address, List.of());
    }
}

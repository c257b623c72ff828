/*
 * Stand-in link for the Bluetooth devices of stubs/devices: a Robolectric shadow of
 * BluetoothDevice whose RFCOMM sockets reach the paired BluetoothStandIn with that address, a new
 * socket for each connection (Robolectric's own shadow hands every device one shared socket).
 * Tests name it in @Config(shadows = ...).
 */
package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import java.util.UUID;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class StandInBluetoothDevice extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice device;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
        return BluetoothStandIn.socketTo(device.getAddress());
    }

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
        return BluetoothStandIn.socketTo(device.getAddress());
    }
}

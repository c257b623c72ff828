/*
 * Stand-in link for the USB devices of stubs/devices: a Robolectric shadow of UsbManager that
 * plays the system's part when the app asks for a device: the user allows it (the permission
 * broadcast goes out granted), and an opened connection is handed to the plugged-in reader.
 * Tests name it in @Config(shadows = ...).
 */
package standin;

import android.app.PendingIntent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.content.Intent;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class StandInUsbManager extends ShadowUsbManager {
    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) throws PendingIntent.CanceledException {
        grantPermission(device);
        pi.send(RuntimeEnvironment.getApplication(), 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
    }

    @Implementation
    @Override
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        UsbDeviceConnection connection = super.openDevice(device);
        if (MagtekUsbReader.plugged != null && MagtekUsbReader.plugged.device.equals(device))
            MagtekUsbReader.plugged.opened(connection);
        return connection;
    }
}

/*
 * Stand-in for the Magtek USB HID card reader (vendor 2049, product 2): plugged in, it shows up on
 * the phone's USB host with one HID interface and an interrupt IN endpoint, and a swiped card
 * comes in as one input report holding the track text, zero-filled to the report size. Works
 * with StandInUsbManager, which links the app's connection to the reader.
 */
package standin;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import java.nio.charset.StandardCharsets;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class MagtekUsbReader {
    /** Bytes of one input report, as the app's read request asks for them. */
    public static final int REPORT_SIZE = 500;

    static MagtekUsbReader plugged;

    public final UsbDevice device;
    private UsbDeviceConnection connection;

    public MagtekUsbReader() {
        UsbInterface hid = new UsbInterface(0, 0, "HID", 3, 0, 0);
        hid.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, 3 /* interrupt */, 8, 1)});
        UsbConfiguration configuration = new UsbConfiguration(1, "HID", 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {hid});
        device = ReflectionHelpers.callConstructor(UsbDevice.class,
                ClassParameter.from(String.class, "/dev/bus/usb/001/002"), ClassParameter.from(int.class, 2049),
                ClassParameter.from(int.class, 2), ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, 0), ClassParameter.from(String.class, "Mag-Tek"),
                ClassParameter.from(String.class, "USB Swipe Reader"), ClassParameter.from(String.class, "1.00"),
                ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[] {configuration}),
                ClassParameter.from(IUsbSerialReader.class, new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                }),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false));
    }

    /** Plugs the reader into the phone. */
    public MagtekUsbReader plugIn() {
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        ((ShadowUsbManager) Shadow.extract(usb)).addOrUpdateUsbDevice(device, false);
        plugged = this;
        return this;
    }

    synchronized void opened(UsbDeviceConnection connection) {
        this.connection = connection;
    }

    /** Swipes a card; tracks without sentinels. Waits until the app reads from the reader. */
    public void swipe(String track1, String track2) throws InterruptedException {
        byte[] report = new byte[REPORT_SIZE];
        byte[] tracks = ("%" + track1 + "?;" + track2 + "?").getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(tracks, 0, report, 0, tracks.length);
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(20)) {
            try {
                UsbDeviceConnection current;
                synchronized (this) {
                    current = connection;
                }
                if (current == null)
                    throw new IllegalStateException("not opened");
                ((ShadowUsbDeviceConnection) Shadow.extract(current)).writeIncomingData(report);
                return;
            } catch (IllegalStateException notReading) {
                if (System.currentTimeMillis() > end)
                    throw notReading;
            }
        }
    }
}

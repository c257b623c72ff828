package com.belberen.deviceutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import com.belberen.bluetooth.BluetoothReceiver;
import com.belberen.bluetooth.VersionedBluetoothAdapter;
import com.belberen.utils.CreditCardUtils.TrackInfo;
import com.belberen.utils.Globals;
import com.renredor.mobilepaymentsapp.AppTestRunner;
import com.renredor.mobilepaymentsapp.TestSupport;
import com.renredor.mobilepaymentsapp.utils.Utils;
import java.lang.reflect.Proxy;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadow.api.Shadow;
import standin.BlueBambooP25StandIn;
import standin.BluetoothStandIn;
import standin.ReceiptPrinterStandIn;
import standin.SH2000StandIn;
import standin.StandInBluetoothDevice;
import standin.WooSimStandIn;

/** Each Bluetooth driver against its device stand-in: a swipe reaches the swipe listener, a receipt reaches the printer. */
@RunWith(AppTestRunner.class)
@Config(shadows = StandInBluetoothDevice.class)
public class DriversTest {
    static final String TRACK1 = "B4111111111111111^TEST/CARD^2512101000000000";
    static final String TRACK2 = "4111111111111111=25121010000000000000";

    Application app;
    final BlockingQueue<TrackInfo> swipes = new LinkedBlockingQueue<>();
    final PeripheralDeviceListener listener = (PeripheralDeviceListener) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {PeripheralDeviceListener.class}, (proxy, method, args) -> {
                if (method.getName().equals("dataAvailable")) {
                    swipes.add((TrackInfo) args[0]);
                    return true;
                }
                return method.getReturnType() == boolean.class ? false : null;
            });

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestSupport.registerLicence(app, 0xFF);
        ((ShadowBluetoothAdapter) Shadow.extract(android.bluetooth.BluetoothAdapter.getDefaultAdapter())).setEnabled(true);
        // what the start screen sets up
        Globals.btAdapter = VersionedBluetoothAdapter.newInstance();
        Globals.bluetoothReceiver = new BluetoothReceiver();
    }

    @After
    public void tearDown() {
        DeviceUtils.disconnectAllPeripheralDevices();
    }

    /** The saved device is connected as printer and swiper, the way the start connects it. */
    PeripheralDevice connect(BluetoothStandIn device) {
        device.pair();
        for (String role : new String[] {"Printer", "Swiper"}) {
            Globals.updateSetting(app, role + "Address", device.address);
            Globals.updateSetting(app, role + "ConnectionType", "0");
        }
        DeviceUtils.connectAllPeripheralDevices(app, null, false);
        assertTrue(device.name, DeviceUtils.isPrinterConnected());
        return DeviceUtils.getPrinter();
    }

    @Test
    public void swipeAndPrintThroughEachDriver() throws Exception {
        SH2000StandIn sh2000 = new SH2000StandIn("CJ50SP 0417", "00:11:22:33:44:01");
        WooSimStandIn wooSim = new WooSimStandIn("WOOSIM P05", "00:11:22:33:44:02");
        BlueBambooP25StandIn p25 = new BlueBambooP25StandIn("P25-M", "00:11:22:33:44:03");
        BluetoothStandIn[] readers = {sh2000, wooSim, p25};
        Class<?>[] readerDrivers = {SH2000Manager.class, WooSimManager.class, BlueBambooP25Manager.class};
        for (int i = 0; i < readers.length; i++) {
            assertEquals(readerDrivers[i], connect(readers[i]).getClass());
            DeviceUtils.setSwipeListener(listener);
            if (readers[i] == sh2000)
                sh2000.swipe(TRACK1, TRACK2);
            else if (readers[i] == wooSim)
                wooSim.swipe(TRACK1, TRACK2);
            else
                p25.swipe(TRACK1, TRACK2, "TEST/CARD", "2512");
            TrackInfo card = swipes.poll(10, TimeUnit.SECONDS);
            assertEquals(readers[i].name, "4111111111111111", card.cardNumber);
            assertEquals(readers[i].name, "1225", card.expDate);
            Utils.print(app, "TOTAL 12.34\n");
            assertTrue(readers[i].name, readers[i].waitForReceived("TOTAL 12.34", 10000));
            DeviceUtils.disconnectAllPeripheralDevices();
        }
        BluetoothStandIn[] printers = {new ReceiptPrinterStandIn("STAR SM-S400", "00:11:22:33:44:04"),
                new ReceiptPrinterStandIn("AB320M", "00:11:22:33:44:05"), new ReceiptPrinterStandIn("MPS-100", "00:11:22:33:44:06")};
        Class<?>[] printerDrivers = {SMS400Manager.class, AB320MManager.class, PocketSpectrumManager.class};
        for (int i = 0; i < printers.length; i++) {
            assertEquals(printerDrivers[i], connect(printers[i]).getClass());
            Utils.print(app, "TOTAL 12.34\n");
            assertTrue(printers[i].name, printers[i].waitForReceived("TOTAL 12.34", 10000));
            DeviceUtils.disconnectAllPeripheralDevices();
        }
    }
}

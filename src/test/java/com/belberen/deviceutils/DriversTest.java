package com.belberen.deviceutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import com.belberen.bluetooth.EclairBluetoothAdapter;
import IDTech.MSR.uniMag.uniMagReader;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import standin.MagtekUsbReader;
import standin.PulsarMeterStandIn;
import standin.StandInUsbManager;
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
@Config(shadows = {StandInBluetoothDevice.class, StandInUsbManager.class})
public class DriversTest {
    static final String TRACK1 = "B4111111111111111^TEST/CARD^2512101000000000";
    static final String TRACK2 = "4111111111111111=25121010000000000000";

    Application app;
    /** What reaches the swipe listener: {track info, device}. */
    final BlockingQueue<Object[]> data = new LinkedBlockingQueue<>();
    final PeripheralDeviceListener listener = (PeripheralDeviceListener) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {PeripheralDeviceListener.class}, (proxy, method, args) -> {
                if (method.getName().equals("dataAvailable")) {
                    data.add(args);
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

    TrackInfo nextCard() throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Object[] got = data.poll(20, TimeUnit.MILLISECONDS);
            if (got != null && got[0] != null && !((TrackInfo) got[0]).connectStatus.equals(""))
                continue; // a reader's connection news
            if (got != null)
                return (TrackInfo) got[0];
        }
        throw new AssertionError("no card read");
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
            TrackInfo card = nextCard();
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

    @Test
    public void swipeOnTheAudioJackReader() throws Exception {
        Globals.updateSetting(app, "SwiperAddress", "Audio Jack");
        Globals.updateSetting(app, "SwiperConnectionType", "1");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Thread start = new Thread(() -> DeviceUtils.connectAllPeripheralDevices(activity, null, false));
        start.start();
        uniMagReader.insertReader();
        TestSupport.waitFor(() -> !start.isAlive());
        assertTrue(DeviceUtils.getSwiper() instanceof UnimagAudiojackReader && DeviceUtils.isSwiperConnected());
        DeviceUtils.setSwipeListener(listener);
        uniMagReader.swipeCard(("%" + TRACK1 + "?;" + TRACK2 + "?").getBytes());
        assertEquals("4111111111111111", nextCard().cardNumber);
        uniMagReader.removeReader();
    }

    @Test
    public void swipeOnTheUsbReader() throws Exception {
        MagtekUsbReader reader = connectedUsbReader();
        assertTrue(DeviceUtils.getSwiper() instanceof MagtekHIDSwiper && DeviceUtils.isSwiperConnected());
        DeviceUtils.setSwipeListener(listener);
        reader.swipe(TRACK1, TRACK2);
        assertEquals("4111111111111111", nextCard().cardNumber);
    }

    @Test
    public void theUsbReaderConnectsAgainAfterADisconnect() throws Exception {
        connectedUsbReader();
        PeripheralDevice swiper = DeviceUtils.getSwiper();
        swiper.disconnect();
        assertTrue(swiper.connect());
    }

    /** Plugs in the USB reader, sets it as the swiper and connects the peripherals as the app does. */
    private MagtekUsbReader connectedUsbReader() throws Exception {
        MagtekUsbReader reader = new MagtekUsbReader().plugIn();
        Globals.updateSetting(app, "SwiperAddress", "" + reader.device.getDeviceId());
        Globals.updateSetting(app, "SwiperConnectionType", "2");
        Thread start = new Thread(() -> DeviceUtils.connectAllPeripheralDevices(app, null, false));
        start.start();
        TestSupport.waitFor(() -> !start.isAlive());
        return reader;
    }

    @Test
    public void theTaxiMeterSendsAFareAndGetsItsAck() throws Exception {
        PulsarMeterStandIn meter = new PulsarMeterStandIn("PULSAR TX-3", "00:11:22:33:44:07", "TID2002", "TESTDEVICE01");
        meter.pair();
        PeripheralDevice device = DeviceUtils.connectBTPeripheralDevice(app, meter.address, listener, false);
        assertTrue(device instanceof PulsarMeterManager && device.isTaxiMeterCapable());
        device.startListeningForData();
        Thread.sleep(300);
        meter.endTrip(1250);
        Object[] fare = data.poll(10, TimeUnit.SECONDS);
        assertSame(device, fare[1]);
        assertTrue(meter.waitForReceived("\u0002\u0006\u0003", 5000));
        device.disconnect();
    }

    /** A clear read while encrypted reads are required reaches the listener as "encryption required". */
    @Test
    public void aClearSwipeWhereEncryptionIsRequiredIsFlagged() throws Exception {
        Globals.updateSetting(app, "E2EMode", "1");
        BlueBambooP25StandIn p25 = new BlueBambooP25StandIn("P25-M", "00:11:22:33:44:08");
        connect(p25);
        DeviceUtils.setSwipeListener(listener);
        p25.swipe(TRACK1, TRACK2, "TEST/CARD", "2512");
        TrackInfo card = nextCard();
        assertTrue(card.isEncryptRequired());
        assertEquals("", card.cardNumber);
    }

    /** SetPay's receipt logo goes to the printer as a raster image. */
    @Test
    public void theMerchantLogoIsPrinted() throws Exception {
        try (OutputStream out = app.openFileOutput("merchantp_raw.png", 0)) {
            Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        SH2000StandIn sh2000 = new SH2000StandIn("SH2000", "00:11:22:33:44:09");
        connect(sh2000).preparePrintBytes();
        Utils.printMerchantLogo(app);
        assertTrue(sh2000.waitForReceived("\u001Dv00", 10000));
    }

    /** While connected, the auto-reconnect loop waits between its checks instead of spinning. */
    @Test
    public void theReconnectLoopRestsWhileConnected() throws Exception {
        AtomicInteger checks = new AtomicInteger();
        Globals.btAdapter = new EclairBluetoothAdapter() {
            @Override
            public boolean isEnabled() {
                checks.incrementAndGet();
                return super.isEnabled();
            }
        };
        connect(new SH2000StandIn("SH2000", "00:11:22:33:44:10")).runAutoReconnectThread(Robolectric.buildActivity(Activity.class).get());
        Thread.sleep(2000);
        assertTrue("checks: " + checks.get(), checks.get() < 10);
    }
}

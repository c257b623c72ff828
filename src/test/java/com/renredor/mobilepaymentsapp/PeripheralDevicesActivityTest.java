package com.renredor.mobilepaymentsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import com.belberen.deviceutils.DeviceUtils;
import com.belberen.utils.Globals;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import standin.BlueBambooP25StandIn;
import standin.BluetoothStandIn;
import standin.SH2000StandIn;
import standin.StandInBluetoothDevice;

/** Choosing the printer and the reader in the devices screens. */
@RunWith(AppTestRunner.class)
@Config(shadows = StandInBluetoothDevice.class)
public class PeripheralDevicesActivityTest {
    Application app;
    SetPayMain main;
    final SH2000StandIn printer = new SH2000StandIn("CJ50SP 0417", "00:11:22:33:44:11");
    final BlueBambooP25StandIn reader = new BlueBambooP25StandIn("P25-M 1022", "00:11:22:33:44:12");

    /** Starts the app as the launcher does, up to the start screen's Bluetooth set-up; Bluetooth is off. */
    @Before
    public void startApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestSupport.registerLicence(app, 0xFF);
        printer.pair();
        reader.pair();
        main = Robolectric.buildActivity(SetPayMain.class).setup().get();
        Robolectric.buildActivity(StartupActivity.class).setup();
        assertTrue(TestSupport.waitFor(() -> Globals.btAdapter != null));
    }

    @After
    public void tearDown() {
        DeviceUtils.disconnectAllPeripheralDevices();
    }

    /** Picks the device in the dialog of bonded devices and waits until the screen saved it. */
    void pick(BluetoothStandIn device, String role) throws InterruptedException {
        ShadowLooper.idleMainLooper();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(list).clickOnItem(Globals.btAdapter.getBondedDeviceNames().indexOf(device.address));
        assertTrue(TestSupport.waitFor(() -> Globals.getSetting(app, role + "Address").equals(device.address)));
    }

    /** Clicks a button of the "also use it as ..." question. */
    static void answer(int button) {
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void chooseAPrinterAndAReaderThenReconnectAtNextStart() throws Exception {
        shadowOf(main).clickMenuItem(R.id.actionbar_device);
        Intent intent = shadowOf(main).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(PeripheralDevicesActivity.class, intent).setup().get();
        screen.findViewById(R.id.printerDeviceLayout).performClick();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // the system's news that Bluetooth is on
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        pick(printer, "Printer");
        answer(DialogInterface.BUTTON_NEGATIVE); // not as the reader too

        screen.findViewById(R.id.swiperDeviceLayout).performClick();
        ShadowLooper.idleMainLooper();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Bluetooth
        pick(reader, "Swiper");

        assertEquals("Acme POS CJ50SP", Globals.getSetting(app, "PrinterName"));
        assertEquals("Acme POS BX10SP", Globals.getSetting(app, "SwiperName"));
        assertEquals("0", Globals.getSetting(app, "SwiperConnectionType"));

        DeviceUtils.disconnectAllPeripheralDevices(); // the app ends
        DeviceUtils.connectAllPeripheralDevices(main, null, false); // and starts again
        assertEquals(2, printer.connections());
        assertEquals(2, reader.connections());
        assertTrue(DeviceUtils.isPrinterConnected() && DeviceUtils.isSwiperConnected());
    }

    @Test
    public void theLibraryScreenChoosesOneDeviceForBothRoles() throws Exception {
        TestSupport.connect(app, reader, "Swiper"); // a reader chosen before
        Activity screen = Robolectric.buildActivity(com.belberen.base.PeripheralDevicesActivity.class).setup().get();
        screen.findViewById(com.belberen.base.R.id.printerDeviceLayout).performClick();
        pick(printer, "Printer");
        answer(DialogInterface.BUTTON_POSITIVE); // also the reader
        assertEquals(printer.address, Globals.getSetting(app, "SwiperAddress"));
        assertEquals("Acme POS CJ50SP", Globals.getSetting(app, "SwiperName"));
        assertTrue(Globals.isRKIComplete); // brought up as a reader: sales are not held for a reader update
    }

    @Test
    public void aDeviceAlreadyInItsRoleIsNotConnectedAgain() throws Exception {
        BluetoothAdapter.getDefaultAdapter().enable();
        Globals.updateSetting(app, "SwiperAddress", reader.address); // saved without a name: the row offers to add
        Activity screen = Robolectric.buildActivity(PeripheralDevicesActivity.class).setup().get();
        screen.findViewById(R.id.swiperDeviceLayout).performClick();
        ShadowLooper.idleMainLooper();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Bluetooth
        ShadowLooper.idleMainLooper();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Globals.btAdapter.getBondedDeviceNames().indexOf(reader.address));
        assertEquals(app.getString(R.string.Device_Already_Connected), ShadowToast.getTextOfLatestToast());
        assertEquals(0, reader.connections());
    }
}

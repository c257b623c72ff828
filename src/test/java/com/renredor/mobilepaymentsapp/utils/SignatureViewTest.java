package com.renredor.mobilepaymentsapp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.view.MotionEvent;
import com.belberen.bluetooth.BluetoothReceiver;
import com.belberen.bluetooth.VersionedBluetoothAdapter;
import com.belberen.deviceutils.AB320MManager;
import com.belberen.deviceutils.DeviceUtils;
import com.belberen.utils.Globals;
import com.renredor.mobilepaymentsapp.AppTestRunner;
import com.renredor.mobilepaymentsapp.TestSupport;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import standin.ReceiptPrinterStandIn;
import standin.StandInBluetoothDevice;

/** With the 320m printer attached, both signature views pack the signature as the monochrome bitmap that printer takes. */
@RunWith(AppTestRunner.class)
@Config(shadows = StandInBluetoothDevice.class)
public class SignatureViewTest {
    @After
    public void tearDown() {
        DeviceUtils.disconnectAllPeripheralDevices();
    }

    @Test
    public void theSignatureIsPackedForThe320mPrinter() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.registerLicence(app, 0xFF);
        BluetoothAdapter.getDefaultAdapter().enable();
        Globals.btAdapter = VersionedBluetoothAdapter.newInstance();
        Globals.bluetoothReceiver = new BluetoothReceiver();
        ReceiptPrinterStandIn printer = new ReceiptPrinterStandIn("AB320M", "00:11:22:33:44:50");
        printer.pair();
        Globals.updateSetting(app, "PrinterAddress", printer.address);
        Globals.updateSetting(app, "PrinterConnectionType", "0");
        DeviceUtils.connectAllPeripheralDevices(app, null, false);
        assertTrue(DeviceUtils.getPrinter() instanceof AB320MManager);

        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        SignatureView setPay = new SignatureView(screen, null);
        setPay.layout(0, 0, 448, 240);
        setPay.packBoundedArray();
        assertEquals(0, setPay.getBoundedWidth());
        assertEquals("BM", new String(setPay.getByteArray(), 0, 2));
        com.belberen.utils.SignatureView library = new com.belberen.utils.SignatureView(screen, null);
        library.layout(0, 0, 448, 240);
        library.packBoundedArray();
        assertEquals(0, library.getBoundedWidth());
        assertEquals("BM", new String(library.getByteArray(), 0, 2));
    }

    @Test
    public void aCancelledStrokeIsNotJoinedToTheNextOne() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        com.belberen.utils.SignatureView library = new com.belberen.utils.SignatureView(screen, null);
        int[][] touches = {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 30}, {MotionEvent.ACTION_CANCEL, 30},
                {MotionEvent.ACTION_DOWN, 60}, {MotionEvent.ACTION_MOVE, 90}};
        for (int[] touch : touches)
            library.onTouchEvent(MotionEvent.obtain(0, 0, touch[0], touch[1], touch[1], 0));
        assertEquals("0,0,15,15!30,30,45,45!", library.getImageString());
    }
}

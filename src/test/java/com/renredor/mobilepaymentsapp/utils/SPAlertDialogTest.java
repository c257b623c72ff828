package com.renredor.mobilepaymentsapp.utils;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import com.belberen.bluetooth.BluetoothReceiver;
import com.belberen.bluetooth.VersionedBluetoothAdapter;
import com.belberen.deviceutils.PeripheralDevice;
import com.belberen.deviceutils.SH2000Manager;
import com.belberen.utils.Globals;
import com.renredor.mobilepaymentsapp.AppTestRunner;
import com.renredor.mobilepaymentsapp.R;
import com.renredor.mobilepaymentsapp.TestSupport;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class SPAlertDialogTest {
    /** The reconnect loop finds Bluetooth off and asks for the "Enabling Bluetooth" notice, which the registered dialog shows. */
    @Test
    public void theReconnectLoopsRequestForTheEnablingNoticeIsShown() throws Exception {
        Globals.btAdapter = VersionedBluetoothAdapter.newInstance(); // Bluetooth is off
        Globals.bluetoothReceiver = new BluetoothReceiver();
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        new SPAlertDialog(screen).registerDialogRequestIntentFilter(screen);
        PeripheralDevice printer = new SH2000Manager(screen, "00:11:22:33:44:20", null, false, 0);
        printer.runAutoReconnectThread(screen);
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        printer.disconnect();
        assertEquals(screen.getString(R.string.Enabling_Bluetooth), ShadowToast.getTextOfLatestToast());
    }
}

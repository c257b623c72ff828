package com.renredor.mobilepaymentsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import com.belberen.bluetooth.BluetoothReceiver;
import com.belberen.bluetooth.VersionedBluetoothAdapter;
import com.belberen.deviceutils.DeviceUtils;
import com.belberen.deviceutils.MiuraManager;
import com.belberen.utils.Globals;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import standin.MiuraStandIn;
import standin.StandInBluetoothDevice;

@RunWith(AppTestRunner.class)
@Config(shadows = StandInBluetoothDevice.class)
public class SetPayMaintenanceActivityTest {
    @After
    public void tearDown() {
        DeviceUtils.disconnectAllPeripheralDevices();
    }

    /** Config's maintenance row, then Perform RKI, hands the connected Miura reader to the
     *  peripheral update for its keys (the update itself: UpdatePeripheralActivityTest). */
    @Test
    public void performRki() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.registerLicence(app, 0xFF);
        BluetoothAdapter.getDefaultAdapter().enable();
        Globals.btAdapter = VersionedBluetoothAdapter.newInstance();
        Globals.bluetoothReceiver = new BluetoothReceiver();
        MiuraStandIn miura = new MiuraStandIn("Miura M010-0042", "00:11:22:33:44:40");
        miura.pair();
        Globals.updateSetting(app, "SwiperAddress", miura.address);
        Globals.updateSetting(app, "SwiperConnectionType", "0");
        DeviceUtils.connectAllPeripheralDevices(Robolectric.buildActivity(Activity.class).setup().get(), null, false);
        assertTrue(DeviceUtils.getSwiper() instanceof MiuraManager && DeviceUtils.isSwiperConnected());

        SetPayConfigActivity config = SetPayScreens.start(SetPayConfigActivity.class, new Intent(app, SetPayConfigActivity.class));
        SetPayScreens.clickRow(config.getListView(), 2);
        SetPayMaintenanceActivity maintenance = (SetPayMaintenanceActivity) SetPayScreens.follow(config);
        SetPayScreens.clickRow(maintenance.getListView(), 0);
        Intent update = shadowOf(maintenance).getNextStartedActivityForResult().intent;
        assertEquals("com.belberen.deviceutils.PERFORM_RKI", update.getAction());
    }
}

package com.renredor.mobilepaymentsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import com.belberen.deviceutils.DeviceUtils;
import com.belberen.deviceutils.MiuraManager;
import com.belberen.deviceutils.UpdatePeripheralActivity;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import standin.MiuraStandIn;
import standin.StandInBluetoothDevice;

@RunWith(AppTestRunner.class)
@Config(shadows = StandInBluetoothDevice.class)
public class SetPayMaintenanceActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final MiuraStandIn miura = new MiuraStandIn("Miura M010-0042", "00:11:22:33:44:40");

    @After
    public void tearDown() {
        DeviceUtils.disconnectAllPeripheralDevices();
    }

    /** With the Miura reader connected, config's maintenance row opens the maintenance screen. */
    private SetPayMaintenanceActivity maintenance() throws Exception {
        TestSupport.registerLicence(app, 0xFF);
        TestSupport.connect(Robolectric.buildActivity(Activity.class).setup().get(), miura, "Swiper");
        assertTrue(DeviceUtils.getSwiper() instanceof MiuraManager && DeviceUtils.isSwiperConnected());
        SetPayConfigActivity config = SetPayScreens.start(SetPayConfigActivity.class, new Intent(app, SetPayConfigActivity.class));
        SetPayScreens.clickRow(config.getListView(), 2);
        return (SetPayMaintenanceActivity) SetPayScreens.follow(config);
    }

    /** Perform RKI hands the connected Miura reader to the peripheral update for its keys (the
     *  update itself: UpdatePeripheralActivityTest). */
    @Test
    public void performRki() throws Exception {
        SetPayMaintenanceActivity maintenance = maintenance();
        SetPayScreens.clickRow(maintenance.getListView(), 0);
        Intent update = shadowOf(maintenance).getNextStartedActivityForResult().intent;
        assertEquals("com.belberen.deviceutils.PERFORM_RKI", update.getAction());
    }

    /** Update Device Config asks the reader for its file versions; their answer can't be read
     *  (see README), so the update times out as failed and maintenance offers a retry. */
    @Test
    public void updateDeviceConfig() throws Exception {
        SetPayMaintenanceActivity maintenance = maintenance();
        SetPayScreens.clickRow(maintenance.getListView(), 1);
        Intent intent = shadowOf(maintenance).getNextStartedActivityForResult().intent;
        assertEquals(UpdatePeripheralActivity.ACTION_PERFORM_CONFIG_UPDATE, intent.getAction());
        UpdatePeripheralActivity update = Robolectric.buildActivity(UpdatePeripheralActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(miura.waitForReceived("\u0001\u0000\u0004\u00D0\u0001", 5000)); // file versions request

        assertTrue(TestSupport.waitFor(update::isFinishing) || TestSupport.waitFor(update::isFinishing)); // its 30 s timeout
        assertEquals(UpdatePeripheralActivity.RESULT_UPDATE_CONFIG_FAILED, shadowOf(update).getResultCode());
        SetPayScreens.returnTo(maintenance, update);
        assertEquals(app.getString(R.string.Peripheral_Device_Not_Configured),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}

package com.belberen.deviceutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;
import com.belberen.base.R;
import com.belberen.utils.Globals;
import com.renredor.mobilepaymentsapp.AppTestRunner;
import com.renredor.mobilepaymentsapp.HostStubProcess;
import com.renredor.mobilepaymentsapp.TestSupport;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.LongSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import standin.MiuraStandIn;
import standin.StandInBluetoothDevice;

/** The peripheral update screen for a reader that takes remote key injection (the Miura). */
@RunWith(AppTestRunner.class)
@Config(shadows = StandInBluetoothDevice.class)
public class UpdatePeripheralActivityTest {
    @After
    public void tearDown() {
        DeviceUtils.disconnectAllPeripheralDevices();
    }

    @Test
    public void theUpdateAsksTheReaderForItsKeyStatusAndReportsTheFailedInjection() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.registerLicence(app, 0xFF);
        MiuraStandIn miura = new MiuraStandIn("Miura M010-0042", "00:11:22:33:44:40");
        Globals.peripheralConfigPerformed = false;
        Activity start = Robolectric.buildActivity(Activity.class).setup().get();
        TestSupport.connect(start, miura, "Swiper");
        assertTrue(DeviceUtils.getSwiper() instanceof MiuraManager && DeviceUtils.isSwiperConnected());

        DeviceUtils.doPeripheralUpdate(start); // as the start does after connecting
        Intent update = shadowOf(start).getNextStartedActivityForResult().intent;
        assertEquals(UpdatePeripheralActivity.ACTION_PERFORM_COMPLETE_UPDATE, update.getAction());
        ActivityController<UpdatePeripheralActivity> screen = Robolectric.buildActivity(UpdatePeripheralActivity.class, update).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(miura.waitForReceived("\u0001\u0000\u0004\u00EE\u00E0", 5000)); // P2PE status request
        TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.message);
        assertEquals(app.getString(R.string.Checking_P2PE_Status) + "...", message.getText().toString());

        // the reader's answer can't be read (see README), so the key injection times out
        for (int i = 0; i < 350 && !screen.get().isFinishing(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(UpdatePeripheralActivity.RESULT_RKI_FAILED, shadowOf(screen.get()).getResultCode());
    }

    /** A key injection on the connected reader (here ending at the host step, as the terminal has
     *  no identification) reads the reader's certificates and leaves one thread listening to it. */
    @Test
    public void theKeyInjectionLeavesOneListenerOnTheReader() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.registerLicence(app, 0xFF);
        Globals.updateSetting(app, "Identification", "");
        MiuraStandIn miura = new MiuraStandIn("Miura M010-0042", "00:11:22:33:44:40");
        Activity start = Robolectric.buildActivity(Activity.class).setup().get();
        TestSupport.connect(start, miura, "Swiper");
        LongSupplier listeners = () -> Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(f -> f.getClassName().equals(MiuraManager.class.getName()) && f.getMethodName().equals("listenForData"))).count();
        Boolean[] done = new Boolean[1];
        DeviceUtils.getSwiper().addRKICompleteListener((success, message) -> done[0] = success); // starts listening
        assertTrue(miura.waitForReceived("\u0001\u0000\u0004\u00D0\u0060", 5000)); // the reader armed
        Thread.sleep(500);
        long before = listeners.getAsLong();
        DeviceUtils.getSwiper().performCompleteRKI(start);
        assertTrue(miura.waitForReceived("suggested-iksn.txt", 20000));
        assertTrue(TestSupport.waitFor(() -> done[0] != null));
        Thread.sleep(500);
        assertEquals(before, listeners.getAsLong());
    }

    /** A key injection with the host: after the host's key files are loaded into the reader the
     *  app imports them, and the reader's answer ends the injection. */
    @Test
    public void theKeyInjectionImportsTheHostsKeysAndEnds() throws Exception {
        HostStubProcess.start();
        TestSupport.registerLicence(RuntimeEnvironment.getApplication(), 0xFF);
        MiuraStandIn miura = new MiuraStandIn("Miura M010-0042", "00:11:22:33:44:40");
        Activity start = Robolectric.buildActivity(Activity.class).setup().get();
        TestSupport.connect(start, miura, "Swiper");
        Boolean[] done = new Boolean[1];
        DeviceUtils.getSwiper().addRKICompleteListener((success, message) -> done[0] = success);
        DeviceUtils.getSwiper().performCompleteRKI(start);
        assertTrue(miura.waitForReceived("\u0001\u0000\u0004\u00EE\u00E2", 30000)); // P2PE import
        assertTrue(TestSupport.waitFor(() -> done[0] != null));
    }

    @Test
    public void theScreenRecreatedFromSavedStateOpensAndCloses() {
        Intent update = new Intent(UpdatePeripheralActivity.ACTION_PERFORM_COMPLETE_UPDATE);
        Robolectric.buildActivity(UpdatePeripheralActivity.class, update).setup(new Bundle()).pause().stop().destroy();
    }
}

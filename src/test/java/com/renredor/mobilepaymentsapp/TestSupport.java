package com.renredor.mobilepaymentsapp;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Looper;
import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;
import com.android.internal.telephony.ISms;
import com.belberen.bluetooth.BluetoothReceiver;
import com.belberen.bluetooth.VersionedBluetoothAdapter;
import com.belberen.deviceutils.DeviceUtils;
import com.belberen.utils.FeatureManager;
import com.belberen.utils.Globals;
import org.robolectric.shadows.ShadowServiceManager;
import standin.BluetoothStandIn;

/** Shared test set-up: the state that a test, not the program, puts in place. */
public final class TestSupport {
    /** Sign-in user of the host stand-in (stubs/host/users.txt). */
    public static final String USER = "clerk";
    public static final String PASSWORD = "Clerk1234";

    private TestSupport() {
    }

    /** Puts the stored licence state in place, as an accepted activation would leave it: tests begin
     *  behind the licence. featureMask: CASH=1, CREDIT=2, DEBIT=4, GIFT=8, ACH=16, CHECK=32. */
    public static void registerLicence(Context context, int featureMask) {
        Globals.updateSetting(context, "LicenseKey", "TEST-TEST-TEST");
        // a merchant of its own for each test: the host stand-in keeps its transactions per merchant
        Globals.updateSetting(context, "MerchantId", "MID" + System.nanoTime() % 100000000);
        Globals.updateSetting(context, "TerminalId", "TID2002");
        Globals.updateSetting(context, "Identification", "TESTDEVICE01");
        FeatureManager.setFeatureMask(context, featureMask);
    }

    /** Runs the main looper until the condition holds, giving the app's own background threads
     *  (server calls) up to 20 s; returns whether it came true. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** Bluetooth on, the device paired and saved as the "Printer" or "Swiper", then connected as
     *  the start connects the saved devices (tests name the StandInBluetoothDevice shadow). */
    public static void connect(Context context, BluetoothStandIn device, String role) {
        BluetoothAdapter.getDefaultAdapter().enable();
        Globals.btAdapter = VersionedBluetoothAdapter.newInstance();
        Globals.bluetoothReceiver = new BluetoothReceiver();
        device.pair();
        Globals.updateSetting(context, role + "Address", device.address);
        Globals.updateSetting(context, role + "ConnectionType", "0");
        DeviceUtils.connectAllPeripheralDevices(context, null, false);
    }

    /** A phone with telephony: the SMS service that SmsManager splits messages with answers its
     *  defaults (Robolectric's ShadowSmsManager records what is sent). */
    public static void phoneThatTexts(Context context) {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        Binder binder = new Binder();
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(),
                new Class<?>[] {ISms.class}, (proxy, method, args) -> method.getName().equals("asBinder") ? binder
                        : method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null));
    }
}

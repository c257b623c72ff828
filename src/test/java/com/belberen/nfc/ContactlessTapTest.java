package com.belberen.nfc;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.widget.TextView;
import com.belberen.base.CreditTransactionActivity;
import com.belberen.base.R;
import com.belberen.bluetooth.BluetoothReceiver;
import com.belberen.bluetooth.VersionedBluetoothAdapter;
import com.belberen.deviceutils.DeviceUtils;
import com.belberen.utils.Globals;
import com.renredor.mobilepaymentsapp.AppTestRunner;
import com.renredor.mobilepaymentsapp.TestSupport;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import standin.ContactlessCard;
import standin.MasterCardContactless;
import standin.SH2000StandIn;
import standin.StandInBluetoothDevice;
import standin.StandInIsoDep;
import standin.VisaContactless;

/** A contactless card tapped on the library's sale screen is read through com.belberen.nfc. */
@RunWith(AppTestRunner.class)
@Config(shadows = {StandInIsoDep.class, StandInBluetoothDevice.class})
public class ContactlessTapTest {
    @After
    public void tearDown() {
        DeviceUtils.disconnectAllPeripheralDevices();
    }

    @Test
    public void aMasterCardAndAVisaCardAreRead() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.registerLicence(app, 0xFF);
        // a card reader is set up, as the sale screen expects
        BluetoothAdapter.getDefaultAdapter().enable();
        Globals.btAdapter = VersionedBluetoothAdapter.newInstance();
        Globals.bluetoothReceiver = new BluetoothReceiver();
        SH2000StandIn reader = new SH2000StandIn("SH2000", "00:11:22:33:44:30");
        reader.pair();
        Globals.updateSetting(app, "SwiperAddress", reader.address);
        Globals.updateSetting(app, "SwiperConnectionType", "0");
        DeviceUtils.connectAllPeripheralDevices(app, null, false);

        ContactlessCard[] cards = {new MasterCardContactless("5555555555554444", "TEST/CARD", "2812"),
                new VisaContactless("4111111111111111", "TEST/CARD", "2812")};
        String[] numbers = {"5555********4444", "4111********1111"}; // as the card field shows them
        for (int i = 0; i < cards.length; i++) {
            ActivityController<CreditTransactionActivity> screen = Robolectric.buildActivity(CreditTransactionActivity.class).setup();
            screen.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, cards[i].tap()));
            TextView cardNumber = screen.get().findViewById(R.id.cardNumber);
            String number = numbers[i];
            TestSupport.waitFor(() -> cardNumber.getText().toString().equals(number));
            assertEquals(numbers[i], cardNumber.getText().toString());
            screen.pause().stop().destroy();
        }
    }
}

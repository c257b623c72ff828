package com.belberen.deviceutils;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.EditText;
import android.widget.TextView;
import com.belberen.base.CreditTransactionActivity;
import com.belberen.base.R;
import com.belberen.utils.Globals;
import com.renredor.mobilepaymentsapp.AppTestRunner;
import com.renredor.mobilepaymentsapp.TestSupport;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import standin.UsbKeyboardSwiper;

/** The generic USB swiper types the card into the library's sale screen, which takes it as a swipe. */
@RunWith(AppTestRunner.class)
public class KeyboardEmulationSwiperTest {
    @After
    public void tearDown() {
        DeviceUtils.disconnectAllPeripheralDevices();
    }

    @Test
    public void aTypedSwipeFillsTheCard() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.registerLicence(app, 0xFF);
        Globals.updateSetting(app, "SwiperAddress", "Generic USB Swiper");
        Globals.updateSetting(app, "SwiperConnectionType", "3");
        DeviceUtils.connectAllPeripheralDevices(app, null, false);
        CreditTransactionActivity screen = Robolectric.buildActivity(CreditTransactionActivity.class).setup().get();

        screen.findViewById(R.id.swipeButton).performClick();
        EditText typedInto = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.keyboardEmulationBox);
        new UsbKeyboardSwiper().swipe(typedInto, DriversTest.TRACK1, DriversTest.TRACK2);
        TextView cardNumber = screen.findViewById(R.id.cardNumber);
        TestSupport.waitFor(() -> cardNumber.getText().length() > 0);
        assertEquals("4111********1111", cardNumber.getText().toString());
    }
}

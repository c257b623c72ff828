package com.belberen.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.Spinner;
import com.belberen.utils.Globals;
import com.belberen.utils.Transaction;
import com.renredor.mobilepaymentsapp.TestSupport;
import com.renredor.mobilepaymentsapp.AppTestRunner;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import standin.PulsarMeterStandIn;
import standin.StandInBluetoothDevice;

/** The library's ACH, cash, check and gift menus and their screens. */
@RunWith(AppTestRunner.class)
public class TenderMenusTest extends SignedInScreensTest {
    static final String METER = "<AB><BC>TID2002</BC><AP>TESTDEVICE01</AP><C>Sale</C><K>CLERK7</K><T>2.00</T><U>0.50</U></AB>";
    private void text(int id, String value) {
        ((EditText) screens.top().findViewById(id)).setText(value);
    }

    private String submit() throws Exception {
        screens.top().findViewById(R.id.submit).performClick();
        return screens.ok();
    }

    private void achFields(String name) {
        text(R.id.fullName, name);
        text(R.id.routingNum, "021000021");
        text(R.id.accountNum, "123456789");
    }

    @Test
    public void achSaleIsApproved() throws Exception {
        screens.start(new Intent(app, ACHTransactionsActivity.class), -1).row(app.getString(R.string.Sale));
        achFields("JOHN DOE");
        screens.amount("4500");
        String answer = submit();
        assertTrue(answer, answer.startsWith("APPROVED"));
        assertEquals(1, ScreenChain.last(app, "CurrentDay.dat").getTenderType());
    }

    /** Check conversion for an external caller: the check image is uploaded and the caller still gets the transaction. */
    @Test
    public void checkConversionUploadsTheImageAndReturnsTheTransaction() throws Exception {
        Transaction fromMeter = new Transaction();
        assertEquals("", ExternalTransactionActivity.prepareTransaction(app, METER, fromMeter));
        Intent tender = new Intent(app, ACHTransactionsActivity.class).putExtra("transaction", fromMeter.toString()).putExtra("isExternal", true);
        screens.start(tender, 0).row(app.getString(R.string.Check_Conversion));
        achFields("JANE DOE");
        text(R.id.checkNum, "1001");
        String answer = submit();
        assertTrue(answer, answer.startsWith("APPROVED"));
        Activity capture = screens.top();
        assertEquals(ECheckCaptureActivity.class, capture.getClass());
        Intent camera = shadowOf(capture).peekNextStartedActivityForResult() == null
                ? new Intent(MediaStore.ACTION_IMAGE_CAPTURE) : shadowOf(capture).getNextStartedActivityForResult().intent;
        shadowOf(capture).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888)));
        capture.findViewById(R.id.save).performClick();
        assertEquals(app.getString(R.string.Image_Capture_Successful), screens.ok());
        String reference = ScreenChain.last(app, "CurrentDay.dat").getReferenceNumber();
        assertTrue(new File("target/host/images/" + reference + ".img").length() > 0);
        assertEquals(Activity.RESULT_OK, screens.resultCode);
        Transaction back = new Transaction();
        back.loadString(screens.result.getStringExtra("transaction"));
        assertEquals(reference, back.getReferenceNumber());
    }

    /** Cash and check are approved on the device, then uploaded by the queue, which empties CashUploads.dat. */
    private void uploaded(int tender, String type) throws Exception {
        Transaction t = ScreenChain.last(app, "CurrentDay.dat");
        assertEquals(tender, t.getTenderType());
        assertEquals(type, t.getTransactionType());
        for (int i = 0; i < 300 && ScreenChain.last(app, "CashUploads.dat") != null; i++)
            Thread.sleep(100);
        assertNull(ScreenChain.last(app, "CashUploads.dat"));
    }

    @Test
    public void cashSaleIsUploaded() throws Exception {
        screens.start(new Intent(app, CashTransactionsActivity.class), -1).row(app.getString(R.string.Sale)).amount("2000");
        assertEquals(app.getString(R.string.Done), submit());
        uploaded(2, "Sale");
    }

    @Test
    public void cashRefundIsUploaded() throws Exception {
        screens.start(new Intent(app, CashTransactionsActivity.class), -1).row(app.getString(R.string.Refund)).amount("500");
        assertEquals(app.getString(R.string.Done), submit());
        uploaded(2, "Return");
    }

    @Test
    public void checkSaleIsUploaded() throws Exception {
        screens.start(new Intent(app, CheckTransactionsActivity.class), -1).row(app.getString(R.string.Enter_Check)).amount("3300");
        text(R.id.checkNum, "2002");
        assertEquals(app.getString(R.string.Done), submit());
        uploaded(3, "Sale");
    }

    /** A gift card through the gift menu: activate, add value, charge with a 3-digit CVV, refund, balance, deactivate. */
    @Test
    public void giftCardKeepsItsBalance() throws Exception {
        Globals.updateSetting(app, "CVVIndex", "0");
        String card = "7777123412341238";
        String[][] steps = {{"Activate", "5000", "BALANCE 50.00"}, {"Add_Value", "2500", "BALANCE 75.00"},
                {"Charge", "2000", "BALANCE 55.00"}, {"Refund", "500", "BALANCE 60.00"},
                {"Balance_Inquiry", null, "BALANCE 60.00"}, {"Deactivate", null, "BALANCE 60.00"}, {"Charge", "100", "NOT ACTIVE"}};
        for (String[] step : steps) {
            screens.start(new Intent(app, PrivateTransactionsActivity.class), -1)
                    .row(app.getString(app.getResources().getIdentifier(step[0], "string", app.getPackageName())));
            text(R.id.cardNumber, card);
            if (step[1] != null)
                screens.amount(step[1]);
            if (step[0].equals("Charge")) {
                ((Spinner) screens.top().findViewById(R.id.cvvi)).setSelection(1); // value entered
                screens.settle();
                text(R.id.cvv, "123");
            }
            String answer = submit();
            assertTrue(step[0] + ": " + answer, answer.contains(step[2]));
        }
    }

    /** The meter ends a trip and sends its fare; the driver picks credit, keys the card; the answer goes back to the meter. */
    @Test
    @Config(shadows = StandInBluetoothDevice.class)
    public void meterFareIsPaidAndAnswered() throws Exception {
        PulsarMeterStandIn meter = new PulsarMeterStandIn("PULSAR TX-3", "00:11:22:33:44:55",
                Globals.getSetting(app, "TerminalId"), Globals.getSetting(app, "Identification"));
        TestSupport.connect(app, meter, "Printer"); // the meter as saved on the phone
        try {
            screens.start(new Intent(app, ExternalTransactionActivity.class), -1);
            assertTrue(TestSupport.waitFor(() -> meter.connections() == 2)); // the screen connects it again
            Thread.sleep(500); // and listens to it
            meter.endTrip(200);
            for (int i = 0; i < 100 && !(screens.settle().top() instanceof TenderTypesActivity); i++)
                Thread.sleep(50);
            assertEquals(TenderTypesActivity.class, screens.top().getClass()); // the fare was taken
            screens.row(app.getString(R.string.Credit)).row(app.getString(R.string.Sale));
            assertEquals("2.00", ((EditText) screens.top().findViewById(R.id.amount)).getText().toString());
            text(R.id.cardNumber, "4111111111111111");
            text(R.id.expDate, "1230");
            assertTrue(submit().startsWith("APPROVED"));
            assertEquals(ExternalTransactionActivity.class, screens.top().getClass());
            assertTrue(meter.receivedText(), meter.waitForReceived("<AC>000</AC><AD>APPROVED", 10000));
            assertTrue(meter.receivedText(), meter.receivedText().contains("<F>xxxxxxxxxxxx1111</F>"));
        } finally {
            com.belberen.deviceutils.DeviceUtils.disconnectAllPeripheralDevices();
        }
    }
}

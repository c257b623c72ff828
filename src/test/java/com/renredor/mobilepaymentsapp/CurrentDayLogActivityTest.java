package com.renredor.mobilepaymentsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.belberen.base.EmailReceiptActivity;
import com.belberen.deviceutils.DeviceUtils;
import com.belberen.utils.Globals;
import com.belberen.utils.Transaction;
import com.renredor.mobilepaymentsapp.utils.Utils;
import java.util.Vector;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import standin.ReceiptPrinterStandIn;
import standin.StandInBluetoothDevice;

@RunWith(AppTestRunner.class)
@Config(shadows = StandInBluetoothDevice.class)
public class CurrentDayLogActivityTest extends SetPayScreens {
    @After
    public void tearDown() {
        DeviceUtils.disconnectAllPeripheralDevices();
    }

    private static String dayText(ListView days, int position, int id) {
        return ((TextView) days.getAdapter().getView(position, null, days).findViewById(id)).getText().toString();
    }

    private void store(int tender, String type, String code, String amount, String date, String log) {
        Transaction t = new Transaction();
        t.setTenderType(tender);
        t.setTransactionType(type);
        t.setResponseCode(code);
        t.setGrandTotal(amount);
        t.setDateAndTime(date);
        Globals.addNewTransaction(app, t, log);
    }

    /** Day totals add approved rows only, a return less, a void (stored over its sale) nothing and
     *  a cash sale waiting for upload once; days run newest first across a change of year. */
    @Test
    public void dayTotalsAndOrder() throws Exception {
        TestSupport.registerLicence(app, 2);
        start(SetPayMain.class, new Intent(app, SetPayMain.class));
        String now = com.belberen.utils.Utils.getDateTime();
        store(4, "Sale", "000", "10.00", now, "CurrentDay.dat");
        store(4, "Sale", "FFE", "5.00", now, "CurrentDay.dat");
        store(4, "Sale", "FE4", "7.00", now, "CurrentDay.dat");
        store(4, "Void", "000", "4.00", now, "CurrentDay.dat");
        store(4, "Return", "000", "3.00", now, "CurrentDay.dat");
        store(2, "Sale", "000", "2.00", now, "CurrentDay.dat");
        store(2, "Sale", "000", "2.00", now, "CashUploads.dat");
        store(4, "Sale", "000", "1.00", "12/31/20 10:00:00", "CurrentDay.dat");
        store(4, "Sale", "000", "1.50", "01/01/21 10:00:00", "CurrentDay.dat");

        ListView days = start(CurrentDayLogActivity.class, new Intent(app, CurrentDayLogActivity.class)).getListView();
        assertEquals(Utils.formatCurrency("9.00") + app.getString(R.string.set_pay_currency_symbol), dayText(days, 0, R.id.totals));
        assertEquals("01/01/2021", dayText(days, 1, R.id.dates));
        assertEquals("31/12/2020", dayText(days, 2, R.id.dates));
    }

    /** A chip card read as a swipe keeps its fallback indicator when stored and read back. */
    @Test
    public void storedSaleKeepsItsFallbackIndicator() {
        Transaction t = new Transaction();
        t.setEMVFallBackIndicator("1");
        Globals.addNewTransaction(app, t, "CurrentDay.dat");
        Vector<Transaction> rows = new Vector<Transaction>();
        Globals.getAllTransactions(app, rows, "CurrentDay.dat");
        assertEquals("1", rows.get(0).getEMVFallBackIndicator());
    }

    /** Yesterday's sale, opened from its day in the list, shows its place on the map and its
     *  details, prints its receipt (a long note on a line of its own) and is voided at the gateway:
     *  that record, and no other, becomes the Void, which adds nothing to the day, and its receipt
     *  is printed, sent by SMS and mailed. */
    @Test
    public void voidsTheOpenedTransactionAndSendsItsReceipt() throws Exception {
        signIn();
        sale("10.00");
        Vector<Transaction> rows = new Vector<Transaction>();
        int olderId = Globals.getAllTransactions(app, rows, null)[0];
        rows.get(0).setDateAndTime(com.belberen.utils.Utils.getDateTime(new java.util.Date(System.currentTimeMillis() - 86400000L)));
        rows.get(0).setLatitude("40.4168"); // as the sale screen stores it with GPS on
        rows.get(0).setLongitude("-3.7038");
        rows.get(0).setTransactionNote("table 12, two coffees and a cake");
        Globals.updateTransaction(app, olderId, rows.get(0), "CurrentDay.dat");
        sale("20.00");
        ReceiptPrinterStandIn printer = new ReceiptPrinterStandIn("AB320M", "00:11:22:33:44:61");
        TestSupport.connect(app, printer, "Printer");
        TestSupport.phoneThatTexts(app);

        CurrentDayLogActivity list = start(CurrentDayLogActivity.class, new Intent(app, CurrentDayLogActivity.class));
        ListView days = list.getListView();
        View yesterday = days.getAdapter().getView(1, null, days);
        days.performItemClick(yesterday, 1, 1);
        ListView ofDay = (ListView) yesterday.findViewById(R.id.scrollViewOfTransactions);
        ofDay.performItemClick(ofDay.getAdapter().getView(0, null, ofDay), 0, 0);
        Intent opened = shadowOf(list).peekNextStartedActivity();
        assertEquals(olderId, opened.getIntExtra("transactionId", -1));

        Activity view = follow(list);
        click(view.getWindow().getDecorView(), R.id.viewInMapTxtBttn);
        assertEquals("geo:40.4168,-3.7038?q=40.4168,-3.7038", shadowOf(view).getNextStartedActivity().getDataString());
        click(view.getWindow().getDecorView(), R.id.viewDetailsTxtBttn);
        android.app.Dialog details = ShadowDialog.getLatestDialog();
        assertEquals("table 12, two coffees and a cake", ((TextView) details.findViewById(R.id.cencepto)).getText().toString());
        assertEquals("xxxxxxxxxxxx1111", ((TextView) details.findViewById(R.id.cardNumber)).getText().toString());
        details.dismiss();
        click(view.getWindow().getDecorView(), R.id.setpayAlertPrintLayout); // the view's Print: merchant copy
        clickRow((ListView) ((LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.insertView)).getChildAt(1), 0);
        assertTrue(printer.receivedText(), printer.waitForReceived("Note:\ntable 12, two coffees and a cake\nTrans id:", 10000));
        click(view.getWindow().getDecorView(), R.id.setPayVoid);
        clickDialog(R.id.setpayAlertAcceptButton);
        Activity processing = follow(view);
        waitUntil(processing::isFinishing);
        returnTo(view, processing);
        clickDialog(R.id.setpayAlertPrintLayout);
        clickDialog(R.id.setpayAlertSMSLayout);
        clickDialog(R.id.setpayAlertMailLayout);
        clickDialog(R.id.setpayAlertContinueRecieptButton);
        assertTrue(printer.receivedText(), printer.waitForReceived("Void:", 10000));
        LinearLayout phone = (LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.insertView);
        ((EditText) phone.getChildAt(0)).setText("5550100");
        clickDialog(R.id.setpayAlertSingleButton);
        waitUntil(() -> shadowOf(view).peekNextStartedActivity() != null); // mail follows the SMS
        ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("5550100", sms.getDestinationAddress());
        assertTrue(sms.getParts().toString(), String.join("", sms.getParts()).contains("10.00"));
        assertEquals(EmailReceiptActivity.class.getName(), shadowOf(view).getNextStartedActivity().getComponent().getClassName());

        rows.clear();
        int[] ids = Globals.getAllTransactions(app, rows, null);
        for (int i = 0; i < ids.length; i++)
            assertEquals(ids[i] == olderId ? "Void" : "Sale", rows.get(i).getTransactionType());
        returnTo(list, view);
        assertEquals(1, days.getAdapter().getCount()); // the void is stored with today's time
        assertEquals(Utils.formatCurrency("20.00") + app.getString(R.string.set_pay_currency_symbol), dayText(days, 0, R.id.totals));
    }
}

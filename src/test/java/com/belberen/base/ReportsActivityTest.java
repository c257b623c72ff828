package com.belberen.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import com.renredor.mobilepaymentsapp.AppTestRunner;
import com.renredor.mobilepaymentsapp.SetPayMain;
import com.renredor.mobilepaymentsapp.SetPayScreens;
import com.renredor.mobilepaymentsapp.TestSupport;
import com.belberen.deviceutils.DeviceUtils;
import com.belberen.utils.ReportsDetailsItem;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import standin.ReceiptPrinterStandIn;
import standin.StandInBluetoothDevice;

@RunWith(AppTestRunner.class)
@Config(shadows = StandInBluetoothDevice.class)
public class ReportsActivityTest extends SetPayScreens {
    @After
    public void tearDown() {
        DeviceUtils.disconnectAllPeripheralDevices();
    }

    private static String grandTotal(Activity report) {
        LinearLayout rows = (LinearLayout) report.findViewById(R.id.linearLayout);
        return total(rows.getChildAt(rows.getChildCount() - 1));
    }

    private static String total(View row) {
        return ((TextView) row.findViewById(R.id.reportitem_nettotal)).getText().toString();
    }

    /** The credit row (after the two headers and the ACH, cash and check rows). */
    private static ViewGroup creditRow(Activity report) {
        return (ViewGroup) ((LinearLayout) report.findViewById(R.id.linearLayout)).getChildAt(5);
    }

    private static int details(ViewGroup row) {
        int n = 0;
        for (int i = 0; i < row.getChildCount(); i++)
            if (row.getChildAt(i) instanceof ReportsDetailsItem) n++;
        return n;
    }

    /** SetPayMain's "transaction list" shows the day report; detail level, card type and clerk
     *  filters narrow it, the connected printer prints it and it goes out by mail. */
    @Test
    public void dayReportFilteredAndMailed() throws Exception {
        SetPayMain main = signIn();
        sale("10.00");
        sale("2.50");
        ReceiptPrinterStandIn printer = new ReceiptPrinterStandIn("STAR SM-S400", "00:11:22:33:44:60");
        TestSupport.connect(app, printer, "Printer");
        shadowOf(main).clickMenuItem(com.renredor.mobilepaymentsapp.R.id.actionbar_transaction_list);
        Activity report = follow(main);
        assertEquals("$12.50", grandTotal(report));
        assertEquals(2, details(creditRow(report)));

        ((Spinner) report.findViewById(R.id.detailLevel)).setSelection(0); // None
        ((Spinner) report.findViewById(R.id.cardType)).setSelection(2); // MasterCard
        ((ReportsActivity) report).onDrawerClosed();
        assertEquals(0, details(creditRow(report)));
        assertEquals("$0.00", total(creditRow(report)));
        assertEquals("$12.50", grandTotal(report));
        ((Spinner) report.findViewById(R.id.cardType)).setSelection(0);

        type(report.getWindow().getDecorView(), R.id.clerkNumber, "7");
        ((ReportsActivity) report).onDrawerClosed();
        assertEquals("$0.00", grandTotal(report));
        type(report.getWindow().getDecorView(), R.id.clerkNumber, "");
        ((ReportsActivity) report).onDrawerClosed();
        shadowOf(report).clickMenuItem(0); // Print Report
        assertTrue(printer.receivedText(), printer.waitForReceived("$12.50", 10000));

        long since = System.currentTimeMillis() - 1000;
        shadowOf(report).clickMenuItem(3); // Email Report
        Activity email = follow(report);
        type(email.getWindow().getDecorView(), R.id.sendFrom, "shop@shop.example");
        type(email.getWindow().getDecorView(), R.id.sendTo, "owner@shop.example");
        click(email.getWindow().getDecorView(), R.id.submit);
        String mail = nextMail(since);
        assertTrue(mail, mail.contains("To: owner@shop.example"));
        assertTrue(mail, mail.contains("$12.50"));
    }
}

package com.belberen.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import com.belberen.deviceutils.DeviceUtils;
import com.belberen.deviceutils.PeripheralDevice;
import com.belberen.utils.CashUploadQueue;
import com.belberen.utils.Globals;
import com.renredor.mobilepaymentsapp.AppTestRunner;
import java.io.File;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The library's log screens and the transaction view they open. */
@RunWith(AppTestRunner.class)
public class LogsTest extends SignedInScreensTest {
    @After
    public void reset() {
        DeviceUtils.setAsPrinter(null);
        CashUploadQueue.purgeCashUploadQueue();
    }

    /** A receipt printer on the Bluetooth link: what it is given to print is kept. */
    static class Printer extends PeripheralDevice {
        final StringBuffer printed = new StringBuffer();

        Printer() {
            _isConnected = true;
        }

        public int getConnectionType() {
            return 0;
        }

        public int getDeviceIndex() {
            return 3;
        }

        protected boolean listenForData() {
            return true;
        }

        public void print(String text) {
            printed.append(text);
        }
    }

    private String item(int id) {
        return app.getString(id);
    }

    /** Current day: the sale is printed, emailed and voided from the transaction view. */
    @Test
    public void currentDaySaleIsPrintedEmailedAndVoided() throws Exception {
        Printer printer = new Printer();
        DeviceUtils.setAsPrinter(printer);
        Globals.updateSetting(app, "EmailCustomerReceipt", "0");
        Globals.updateSetting(app, "EmailMethodIndex", "1");
        screens.keyed(app, "Sale", "4111111111111111", "1800", null);
        screens.start(new Intent(app, CurrentDayLogActivity.class), -1).pick(0);
        screens.menu(item(R.string.Print_Merchant_Copy));
        for (int i = 0; i < 50 && printer.printed.indexOf("18.00") < 0; i++)
            Thread.sleep(100);
        assertTrue(printer.printed.toString(), printer.printed.indexOf("18.00") >= 0);
        screens.menu(item(R.string.Email_Customer_Copy));
        assertEquals(EmailReceiptActivity.class, screens.top().getClass());
        File[] before = new File("target/host/outbox").listFiles();
        ((EditText) screens.top().findViewById(R.id.sendFrom)).setText("shop@example.com");
        ((EditText) screens.top().findViewById(R.id.sendTo)).setText("buyer@example.com");
        screens.top().findViewById(R.id.submit).performClick();
        assertEquals(item(R.string.Email_Sent), screens.ok());
        assertEquals((before == null ? 0 : before.length) + 1, new File("target/host/outbox").listFiles().length);
        screens.menu(item(R.string.Void_Transaction)).ok();
        assertTrue(screens.ok().contains("VOID"));
        assertEquals("Void", ScreenChain.last(app, "CurrentDay.dat").getTransactionType());
    }

    /** Archives: after the day closes, yesterday's sale is in Archive 1. */
    @Test
    public void archiveHoldsTheClosedDay() throws Exception {
        screens.keyed(app, "Sale", "4111111111111111", "700", null);
        Globals.updateSetting(app, "LastMaintenance", "01/01/20");
        screens.start(new Intent(app, ArchivesActivity.class), -1).row(item(R.string.Archive_1));
        assertTrue(screens.pick(0) > 0);
        assertEquals(TransactionViewActivity.class, screens.top().getClass());
        assertTrue(ScreenChain.last(app, "CurrentDay.dat") == null);
    }

    /** Auth only: Capture All turns each authorisation into an approved force. */
    @Test
    public void authOnlyCaptureAll() throws Exception {
        screens.keyed(app, "Auth Only", "4111111111111111", "2200", null);
        screens.start(new Intent(app, AuthOnlyLogActivity.class), -1);
        assertEquals(1, screens.pick(-1));
        assertTrue(screens.menu(item(R.string.Capture_All)).ok().contains("Approved: 1"));
        assertEquals("Force", ScreenChain.last(app, "CurrentDay.dat").getTransactionType());
    }

    /** Offline: sales taken offline are sent with Send All; a declined one moves to the failed offline log. */
    @Test
    public void offlineSendAllAndFailedOffline() throws Exception {
        Globals.updateSetting(app, "Offline", "0");
        screens.keyed(app, "Sale", "4111111111111111", "1100", null);
        screens.keyed(app, "Sale", "4111111111111112", "1200", null);
        Globals.updateSetting(app, "Offline", "1");
        screens.start(new Intent(app, OfflineLogActivity.class), -1);
        assertEquals(2, screens.pick(-1));
        String sent = screens.menu(item(R.string.Send_All)).ok();
        assertTrue(sent, sent.contains("Approved: 1") && sent.contains("Failed: 1"));
        screens.start(new Intent(app, FailedOfflineLogActivity.class), -1);
        assertEquals(1, screens.pick(-1));
        assertTrue(screens.menu(item(R.string.Send_All)).ok().contains("Failed: 1"));
    }

    /** Cash uploads: pending uploads are listed, and Delete All empties the list. */
    @Test
    public void cashUploadsDeleteAll() throws Exception {
        Globals.updateSetting(app, "Offline", "0"); // the queue holds its uploads while offline
        screens.start(new Intent(app, CashTransactionsActivity.class), -1).row(item(R.string.Sale)).amount("900");
        screens.top().findViewById(R.id.submit).performClick();
        screens.ok();
        screens.start(new Intent(app, CashUploadLogActivity.class), -1);
        assertEquals(1, screens.pick(-1));
        screens.menu(item(R.string.Delete_All)).ok();
        assertEquals(0, screens.pick(-1));
        assertNull(ScreenChain.last(app, "CashUploads.dat"));
    }

    /** Uploads left pending by an earlier run are sent when the app starts again. */
    @Test
    public void pendingUploadsOfAnEarlierRunAreSentAtStart() throws Exception {
        Globals.updateSetting(app, "Offline", "0");
        screens.start(new Intent(app, CashTransactionsActivity.class), -1).row(item(R.string.Sale)).amount("600");
        screens.top().findViewById(R.id.submit).performClick();
        screens.ok();
        CashUploadQueue.purgeCashUploadQueue(); // the run ends
        Globals.updateSetting(app, "Offline", "1");
        Globals.init(app);
        for (int i = 0; i < 300 && ScreenChain.last(app, "CashUploads.dat") != null; i++)
            Thread.sleep(100);
        assertNull(ScreenChain.last(app, "CashUploads.dat"));
    }

    private String texts(android.view.View v) {
        if (v instanceof android.widget.TextView)
            return ((android.widget.TextView) v).getText() + "\n";
        StringBuilder b = new StringBuilder();
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++)
            b.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /** The RBM report totals the day's credit sales per card brand; reloading it replaces its rows. */
    @Test
    public void rbmReportTotalsTheDay() throws Exception {
        screens.keyed(app, "Sale", "4111111111111111", "2600", null);
        screens.start(new Intent(app, ReportsActivityRBM.class), -1);
        android.widget.LinearLayout report = screens.top().findViewById(R.id.linearLayout);
        int rows = 0;
        for (int pass = 0; pass < 2; pass++) {
            if (pass == 1)
                ((ReportsActivityRBM) screens.top()).onDrawerClosed();
            for (int i = 0; i < 20; i++) { // the report loads on a worker thread after 500 ms
                org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
                Thread.sleep(50);
            }
            assertTrue(texts(report), texts(report).contains("26.00"));
            assertTrue(pass == 0 || rows == report.getChildCount());
            rows = report.getChildCount();
        }
    }

    /** The sale limit is kept in currency units: a 22.00 capture passes a 50.00 limit. */
    @Test
    public void captureIsCheckedAgainstTheSaleLimitInCurrencyUnits() throws Exception {
        screens.keyed(app, "Auth Only", "4111111111111111", "2200", null);
        Globals.updateSetting(app, "SaleHALO", "50.00");
        screens.start(new Intent(app, AuthOnlyLogActivity.class), -1).pick(0);
        screens.menu(item(R.string.Capture_Transaction)).ok(); // the amount dialog, 22.00 as shown
        String answer = screens.ok();
        assertTrue(answer, answer.startsWith("APPROVED"));
        assertEquals("Force", ScreenChain.last(app, "CurrentDay.dat").getTransactionType());
    }
}

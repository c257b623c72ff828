package com.renredor.mobilepaymentsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import com.belberen.base.RegistrationActivity;
import com.belberen.utils.FeatureManager;
import com.belberen.utils.Globals;
import com.renredor.mobilepaymentsapp.utils.SetPayTax;
import com.renredor.mobilepaymentsapp.utils.TaxBaseAdapter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class SetPayConfigActivityTest extends SetPayScreens {

    private static void layOut(View list) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 400);
    }

    /** The config screen as the sale screen's menu opens it, with one of its rows tapped. */
    private Activity openFromConfig(int row) throws Exception {
        SetPayConfigActivity config = start(SetPayConfigActivity.class, new Intent(app, SetPayConfigActivity.class));
        clickRow(config.getListView(), row);
        return follow(config);
    }

    /** Taxes: rows added past the screen, one deleted, one renamed; Save keeps every row and the
     *  sale screen's tax list follows. */
    @Test
    public void taxEditor() throws Exception {
        signIn();
        ActivityController<CreditTransactionActivity> sale = Robolectric.buildActivity(CreditTransactionActivity.class, saleScreen).setup();
        Activity taxes = openFromConfig(0);
        ListView rows = (ListView) taxes.findViewById(R.id.taxesListView);
        for (int i = 0; i < 8; i++) {
            layOut(rows);
            assertTrue(rows.getChildAt(0).performClick());
        }
        layOut(rows);
        assertTrue(rows.getLastVisiblePosition() < 12);
        click(rows.getChildAt(1), R.id.trashcanImage); // 0%
        layOut(rows);
        type(rows.getChildAt(1), R.id.taxName, "VAT"); // 4%
        click(taxes.getWindow().getDecorView(), R.id.save);

        String list = Globals.getSetting(app, "TaxPercent");
        assertTrue(list, list.startsWith("VAT`4.00`DEFAULT~10%`10.00`DEFAULT~21%`21.00`DEFAULT~TAX`8.00`DEFAULT~"));
        assertEquals(11, list.split("~").length);
        sale.pause().resume();
        Spinner taxList = (Spinner) sale.get().findViewById(R.id.setpayTaxSelector);
        assertEquals(11, taxList.getAdapter().getCount());
        assertEquals("VAT - 4.00%", taxList.getAdapter().getItem(0));
    }

    /** A percent typed into a tax row bound after the edits lost focus reaches its tax. */
    @Test
    public void taxPercentTypedAfterEditsLostFocus() {
        java.util.Vector<SetPayTax> list = new java.util.Vector<SetPayTax>();
        list.add(new SetPayTax("VAT", "4.00"));
        TaxBaseAdapter adapter = new TaxBaseAdapter(app, list);
        adapter.requestEditsLoseFocus();
        View row = adapter.getView(0, null, new ListView(app));
        type(row, R.id.taxPercent, "7.50");
        View percent = row.findViewById(R.id.taxPercent);
        percent.getOnFocusChangeListener().onFocusChange(percent, false); // the field loses focus
        assertEquals("7.50", list.get(0).getTaxPercent());
    }

    /** Receipt options: header and footer lines saved from their screens frame the next sale's
     *  receipt; the print and email options are saved. */
    @Test
    public void receiptOptions() throws Exception {
        signIn();
        Activity options = openFromConfig(1);
        ListView rows = ((ReceiptOptionsActivity) options).getListView();
        clickRow(rows, 0);
        Activity header = follow(options);
        type(header.getWindow().getDecorView(), R.id.line1Text, "CORNER SHOP");
        click(header.getWindow().getDecorView(), R.id.save);
        clickRow(rows, 1);
        Activity footer = follow(options);
        type(footer.getWindow().getDecorView(), R.id.line5Text, "THANK YOU");
        click(footer.getWindow().getDecorView(), R.id.save);
        clickRow(rows, 2);
        Activity print = follow(options);
        ((Spinner) print.findViewById(R.id.approved_choices)).setSelection(2);
        click(print.getWindow().getDecorView(), R.id.save);
        clickRow(rows, 3);
        Activity email = follow(options);
        type(email.getWindow().getDecorView(), R.id.email_from, "shop@shop.example");
        click(email.getWindow().getDecorView(), R.id.save);

        String receipt = sale("5.00").getCustomerReceipt(app);
        assertTrue(receipt, receipt.indexOf("CORNER SHOP") < receipt.indexOf("THANK YOU"));
        assertTrue(receipt, receipt.contains("CORNER SHOP"));
        assertEquals("2", Globals.getSetting(app, "ApprovedCopiesIndex"));
        assertEquals("shop@shop.example", Globals.getSetting(app, "EmailFromDefault"));
    }

    /** The test-mode row turns demo mode on (the transaction list then only says so) and off. */
    @Test
    public void testModeToggle() throws Exception {
        openApp();
        SetPayConfigActivity config = start(SetPayConfigActivity.class, new Intent(app, SetPayConfigActivity.class));
        clickRow(config.getListView(), 3);
        assertEquals("1", Globals.getSetting(app, "ApplicationModeIndex"));
        start(CurrentDayLogActivity.class, new Intent(app, CurrentDayLogActivity.class));
        assertEquals(app.getString(R.string.transaction_list_empty_test_mode), ShadowToast.getTextOfLatestToast());
        clickRow(config.getListView(), 3);
        assertEquals("0", Globals.getSetting(app, "ApplicationModeIndex"));
    }

    /** Unregister ends the licence through the registration screen. */
    @Test
    public void unregister() throws Exception {
        openApp();
        Activity registration = openFromConfig(5);
        assertEquals(RegistrationActivity.class, registration.getClass());
        ShadowDialog.getLatestDialog().dismiss();
        assertFalse(FeatureManager.isRegistered(app));
    }
}

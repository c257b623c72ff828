package com.belberen.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import com.belberen.utils.Globals;
import com.belberen.utils.Utils;
import com.renredor.mobilepaymentsapp.AppTestRunner;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Setup screens of the configuration menu: each change is saved and read back. */
@RunWith(AppTestRunner.class)
public class SetupScreensTest {

    @Test
    public void promptsAndTransactionSettingsAreSavedAndShownInAllSettings() {
        Activity setup = setup();
        Screens.clickRow(setup, R.string.Optional_Prompts);
        Activity prompts = Screens.follow(setup, OptionalPromptsActivity.class);
        // SetPay's list of rates reads as no automatic tax
        assertFalse(((CheckBox) prompts.findViewById(R.id.automaticTaxCalculation)).isChecked());
        ((CheckBox) prompts.findViewById(R.id.tipPrompt)).setChecked(true);
        Screens.setText(prompts, R.id.tipPercent, "15.00");
        Screens.click(prompts, R.id.save);
        assertEquals("0", Globals.getSetting(prompts, "TipPrompt"));
        assertEquals("15.00", Globals.getSetting(prompts, "TipPercent"));
        assertTrue(Globals.getSetting(prompts, "TaxPercent").startsWith("0%`0`DEFAULT~4%`4.00`DEFAULT~"));

        Screens.clickRow(setup, R.string.Transaction_Settings);
        Activity settings = Screens.follow(setup, TransactionSettingsActivity.class);
        Screens.setText(settings, R.id.defaultAmount, "5.00");
        ((CheckBox) settings.findViewById(R.id.quantityPrompt)).setChecked(true);
        Screens.setText(settings, R.id.retryAttempts, "2");
        Screens.setText(settings, R.id.defaultAmount, "0.00");
        Screens.click(settings, R.id.save); // a quantity prompt needs a default amount
        assertEquals(settings.getString(R.string.Quantity_Prompt_Amount_Warning), Screens.dialogMessage());
        assertFalse(settings.isFinishing());
        Screens.clickDialog(DialogInterface.BUTTON_POSITIVE);
        Screens.setText(settings, R.id.defaultAmount, "5.00");
        Screens.click(settings, R.id.save);
        assertTrue(settings.isFinishing());
        assertEquals("0", Globals.getSetting(settings, "QuantityPrompt"));
        assertEquals("2", Globals.getSetting(settings, "TransactionRetryAttempts"));

        Screens.clickRow(setup, R.string.Show_All_Settings);
        Activity all = Screens.follow(setup, TextActivity.class);
        String text = ((TextView) all.findViewById(R.id.text)).getText().toString();
        assertTrue(text, text.contains(setup.getString(R.string.Tip_Percent_Colon) + "15.00%"));
    }

    @Test
    public void tenderTypesAreCompactedAndGpsIsSwitched() {
        Activity setup = setup();
        Screens.clickRow(setup, R.string.Advanced);
        Activity advanced = Screens.follow(setup, AdvancedActivity.class);
        Screens.clickRow(advanced, R.string.Config_Tender_Types);
        Activity tenders = Screens.follow(advanced, TenderTypesConfigActivity.class);
        // Credit chosen in slot 1 leaves slot 3, which held it, at None; saving closes the gap
        ((Spinner) tenders.findViewById(R.id.tenderType_1)).setSelection(4);
        Screens.idle();
        Screens.click(tenders, R.id.save);
        assertTrue(tenders.isFinishing());
        assertEquals("4", Globals.getSetting(tenders, "TenderType1Index"));
        assertEquals("3", Globals.getSetting(tenders, "TenderType2Index"));
        assertEquals("5", Globals.getSetting(tenders, "TenderType3Index"));
        assertEquals("0", Globals.getSetting(tenders, "TenderType5Index"));

        Screens.clickRow(advanced, R.string.GPS);
        Activity gps = Screens.follow(advanced, GPSSettingsActivity.class);
        ((CheckBox) gps.findViewById(R.id.enableGPS)).setChecked(true);
        Screens.click(gps, R.id.submit);
        assertTrue(Globals.isSettingOn(gps, "Gps"));
        assertTrue(Globals.gps != null);
    }

    @Test
    public void receiptHeaderFooterPrintAndEmailOptionsAreSavedAndReadBack() {
        Activity setup = setup();
        Screens.clickRow(setup, R.string.Receipt_Options);
        Activity receipt = Screens.follow(setup, ReceiptOptionsActivity.class);
        Screens.clickRow(receipt, R.string.View_Edit_Headers);
        Activity header = Screens.follow(receipt, HeaderActivity.class);
        Screens.setText(header, R.id.line1Text, "CORNER SHOP");
        Screens.click(header, R.id.save);
        Screens.clickRow(receipt, R.string.View_Edit_Footers);
        Activity footer = Screens.follow(receipt, FooterActivity.class);
        Screens.setText(footer, R.id.line5Text, "THANK YOU");
        Screens.click(footer, R.id.save);
        Screens.clickRow(receipt, R.string.Print_Options);
        Activity print = Screens.follow(receipt, PrintOptionsActivity.class);
        ((Spinner) print.findViewById(R.id.approved_choices)).setSelection(2);
        Screens.click(print, R.id.save);
        Screens.clickRow(receipt, R.string.Email_Options);
        Activity email = Screens.follow(receipt, EmailOptionsActivity.class);
        Screens.setText(email, R.id.email_from, "shop@example.com");
        Screens.click(email, R.id.save);

        assertEquals("CORNER SHOP", Globals.getSetting(header, "HeaderLine1"));
        assertEquals("THANK YOU", Globals.getSetting(footer, "TrailerLine5"));
        assertEquals("2", Globals.getSetting(print, "ApprovedCopiesIndex"));
        assertEquals("shop@example.com", Globals.getSetting(email, "EmailFromDefault"));
        Screens.clickRow(receipt, R.string.View_Edit_Headers);
        header = Screens.follow(receipt, HeaderActivity.class);
        assertEquals("CORNER SHOP", ((TextView) header.findViewById(R.id.line1Text)).getText().toString());
    }

    @Test
    public void popupsRotateAtMostEveryQuarterHourAndMoreInfoOpensTheUpgradePage() {
        Activity config = Screens.config(-1, Integer.MAX_VALUE);
        Utils.showPopups(config, 0);
        Activity popup = Screens.follow(config, PopupsActivity.class);
        assertEquals("1", Globals.getSetting(popup, "PopupIndex"));
        Screens.click(popup, R.id.moreInfo);
        WebProcessActivity upgrade = Screens.follow(popup, WebProcessActivity.class);
        assertTrue(shadowOf((WebView) upgrade.findViewById(R.id.webview)).getLastLoadedUrl().contains("/helpers/upgrade/default.aspx"));
        Utils.showPopups(config, 0);
        assertNull(shadowOf(config).getNextStartedActivity());
    }

    private static Activity setup() {
        Activity config = Screens.config(0xFF, Integer.MAX_VALUE);
        Screens.clickRow(config, R.string.Setup);
        return Screens.follow(config, SetupActivity.class);
    }
}

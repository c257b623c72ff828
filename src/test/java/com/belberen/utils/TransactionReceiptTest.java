package com.belberen.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** Receipts and copies of a stored SetPay transaction, and the card-data parser under them. */
@RunWith(com.renredor.mobilepaymentsapp.AppTestRunner.class)
public class TransactionReceiptTest {
    private Activity context;
    private Transaction sale;

    @Before
    public void storedSale() {
        context = Robolectric.buildActivity(Activity.class).create().get();
        Globals.initSettings(context);
        Globals.brand = "SetPay";
        SettingsConstants.loadBins();
        SettingsConstants.loadCardTypes();
        sale = new Transaction();
        sale.setTenderType(4);
        sale.setTransactionType("Sale");
        sale.setTransactionId("000000042");
        sale.setDateAndTime("01/15/25 10:05:07"); // as Utils.getDateTime stores it
        sale.setCardNumber("xxxxxxxxxxxx1111");
        sale.setCardType("01");
        sale.setSaleAmount("12.50");
        sale.setGrandTotal("12.50");
        sale.setResponseCode("000");
        sale.setResponse("APPROVED");
        sale.setApprovalCode("A1B2C3");
    }

    @Test
    public void receiptsShowTheStoredDateAndCloseTheirTables() {
        assertTrue(sale.getCustomerReceipt(context).contains("15/01/2025 10:05:07"));
        String html = sale.getCustomerReceipt_html(context);
        assertTrue(html.contains("15/01/2025 10:05:07"));
        assertTrue(html.lastIndexOf("</table>") > html.lastIndexOf("<table>"));
    }

    @Test
    public void recurringAchReceiptPrintsItsAuthorisationOption() {
        sale.setTenderType(1);
        sale.setBankAccountType("0");
        sale.setBankRoutingNumber("011000015");
        sale.setBankAccountNumber("123456789");
        sale.setRecurringFrequency("1");
        String receipt = sale.getCustomerReceipt(context);
        assertTrue(receipt.contains("Until Revoked"));
        assertFalse(receipt.contains("getString"));
    }

    @Test
    public void rbmReceiptShowsTheTerminalWhenNoMerchantInfoIsSet() {
        Globals.brand = "RBM";
        Globals.updateSetting(context, "MerchantProcessorInfo", "");
        Globals.updateSetting(context, "DeviceProcessorInfo", "TerminalId=T0001");
        String receipt = sale.getCustomerReceipt(context);
        Globals.brand = "SetPay";
        assertTrue(receipt.contains("T0001"));
    }

    @Test
    public void aCopySendsTheAppVersion() {
        sale.setAppVersion("2.0.1");
        assertTrue(new Transaction(sale).getTaggedTransaction().contains("<CA>2.0.1</CA>"));
    }

    @Test
    public void anEmptyCardTagHasAnEmptyValue() {
        byte[] data = {0x5A, 0x02, 0x12, 0x34, (byte) 0x9F, 0x02, 0x00};
        assertArrayEquals(new byte[0], Utils.parseTLVData(data).get("9F02"));
        assertArrayEquals(new byte[0], Utils.parseTLVDataAsArray(data).get(1));
    }
}

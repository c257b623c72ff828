package com.renredor.mobilepaymentsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import com.belberen.base.EmailReceiptActivity;
import com.belberen.utils.CreditCardUtils;
import com.belberen.utils.EMVData;
import com.belberen.utils.EMVData.EMVState;
import com.belberen.utils.Globals;
import com.belberen.utils.Transaction;
import com.renredor.mobilepaymentsapp.utils.TransactionProcessingDialogActivity;
import IDTech.MSR.uniMag.uniMagReader;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import standin.MagtekUsbReader;
import standin.ReceiptPrinterStandIn;
import standin.SH2000StandIn;
import standin.StandInIsoDep;
import standin.VisaContactless;
import standin.StandInBluetoothDevice;
import standin.StandInUsbManager;

/**
 * The sale screen's jobs, each started as the program starts it: SetPayMain, sign-in at the
 * host stand-in, then CreditTransactionActivity. Swipes come from the uniMag reader stand-in; the chip
 * reader's and the phone's contactless answers are fed to the screen's own reader callbacks, as the
 * Miura driver and the NFC reading code hand them on.
 */
@RunWith(AppTestRunner.class)
public class SaleScreenTest {
    private static final String CARD = "%B4111111111111111^DOE/JOHN^30121010000000000000?;4111111111111111=30121010000000000000?";
    /** CARD's tracks without sentinels, as the reader stand-ins take them. */
    private static final String[] TRACKS = CARD.substring(1, CARD.length() - 1).split("\\?;");
    private static final String BAD_CARD = CARD.replace("4111111111111111", "4111111111111112");

    /** Activities the app started: controller, intent, request code; the top is first. */
    private final Deque<Object[]> stack = new ArrayDeque<>();
    /** Request codes of every activity the app asked for, in order. */
    private final List<Integer> requests = new ArrayList<>();
    private Context app;

    @BeforeClass
    public static void host() throws Exception {
        HostStubProcess.start();
    }

    // ---- the jobs

    @Test
    public void swipeSaleIsSignedUploadedThenReceiptedBySmsAndMail() throws Exception {
        CreditTransactionActivity sale = open("SignatureCapture", "0", "EmailMethodIndex", "1");
        enter("12.50");
        ((Spinner) sale.findViewById(R.id.setpayTaxSelector)).setSelection(2); // 10%
        settle();
        assertEquals("1.14", text(sale, R.id.taxAmount));
        swipe(CARD);
        assertTrue(dialogText().contains("Tax:1.14"));
        press(R.id.setpayAlertAcceptButton);
        until(() -> top() instanceof SignatureCaptureActivity);
        View box = top().findViewById(R.id.signature_box);
        box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        box.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_MOVE, 80, 50, 0));
        box.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, 80, 50, 0));
        top().findViewById(R.id.submit).performClick();
        alertOk();
        until(() -> top() == sale && dialogText().contains("APPROVED"));
        assertTrue(new File("target/host/signatures/" + sale._transaction.getReferenceNumber() + ".png").exists());

        dialog().findViewById(R.id.setpayAlertSMSLayout).performClick();
        dialog().findViewById(R.id.setpayAlertMailLayout).performClick();
        press(R.id.setpayAlertContinueRecieptButton);
        edit(dialog().getWindow().getDecorView()).setText("5551234");
        press(R.id.setpayAlertSingleButton);
        until(() -> top() instanceof EmailReceiptActivity);
        Intent mail = top().getIntent();
        assertEquals("Receipt", mail.getStringExtra("subject")); // the EmailReceiptSubject setting
        assertFalse(mail.getStringExtra("receiptData").contains("%")); // encoded once, by the mail screen
        ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("5551234", sms.getDestinationAddress());
        assertEquals(sms.getParts().size(), sms.getSentIntents().size());
        assertEquals(sms.getParts().size(), sms.getDeliveryIntents().size());
        ((EditText) top().findViewById(R.id.sendFrom)).setText("shop@mail.example");
        ((EditText) top().findViewById(R.id.sendTo)).setText("buyer@mail.example");
        top().findViewById(R.id.submit).performClick();
        alertOk(); // sent
        until(() -> top() == sale && text(sale, R.id.amount).equals("0.00")); // the form is reset for the next sale
    }

    @Test
    public void signatureRefusedOnceIsSubmittedAgainAndAccepted() throws Exception {
        CreditTransactionActivity sale = open("SignatureCapture", "0");
        enter("12.50");
        swipe(CARD);
        press(R.id.setpayAlertAcceptButton);
        until(() -> top() instanceof SignatureCaptureActivity);
        View box = top().findViewById(R.id.signature_box);
        box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        box.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_MOVE, 80, 50, 0));
        box.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, 80, 50, 0));
        Intent signing = top().getIntent();
        String reference = signing.getStringExtra("ReferenceNumber");
        signing.putExtra("ReferenceNumber", reference + "9"); // a number the host does not know: the upload is refused
        top().findViewById(R.id.submit).performClick();
        until(() -> dialogText().contains(app.getString(R.string.Signature_Was_Not_Saved_Successfully)));
        alertOk();
        signing.putExtra("ReferenceNumber", reference);
        top().findViewById(R.id.submit).performClick();
        until(() -> dialogText().contains(app.getString(R.string.Signature_Was_Saved_Successfully)));
        alertOk();
        until(() -> top() == sale && dialogText().contains("APPROVED"));
    }

    @Test
    public void inTestModeASignatureWithAReferenceIsReturned() throws Exception {
        prepare();
        Globals.updateSetting(app, "ApplicationModeIndex", "1"); // the maintenance screen's test mode
        start(new Intent(app, SignatureCaptureActivity.class).putExtra("ReferenceNumber", "000000001"), 0);
        View box = top().findViewById(R.id.signature_box);
        box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        box.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_MOVE, 80, 50, 0));
        box.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, 80, 50, 0));
        top().findViewById(R.id.submit).performClick();
        alertOk(); // saved
        assertTrue(top().isFinishing());
        assertNotNull(shadowOf(top()).getResultIntent().getByteArrayExtra("signature"));
    }

    @Test
    @Config(shadows = StandInBluetoothDevice.class)
    public void withAPrinterPrintChosenPrintsBothCopiesAndTheMenuATipReceipt() throws Exception {
        ReceiptPrinterStandIn printer = new ReceiptPrinterStandIn("STAR SM-S400", "00:11:22:33:44:21");
        printer.pair();
        ((ShadowBluetoothAdapter) Shadow.extract(BluetoothAdapter.getDefaultAdapter())).setEnabled(true);
        CreditTransactionActivity sale = open("PrinterAddress", printer.address, "PrinterConnectionType", "0", "TipPrompt", "0",
                "ApprovedCopiesIndex", "0"); // no copy prints unless chosen
        until(com.belberen.deviceutils.DeviceUtils::isPrinterConnected);
        enter("20.00");
        swipe(CARD);
        press(R.id.setpayAlertAcceptButton);
        until(() -> top() == sale && dialogText().contains("APPROVED"));
        String code = sale._transaction.getApprovalCode();
        dialog().findViewById(R.id.setpayAlertPrintLayout).performClick();
        press(R.id.setpayAlertContinueRecieptButton);
        until(() -> count(printer.receivedText(), code) == 2); // the merchant's and the customer's copy
        assertEquals("0.00", text(sale, R.id.amount));
        int tipLines = count(printer.receivedText(), "Tip amount:");

        for (char digit : "1500".toCharArray()) // typed: each digit enters at the right and updates the totals
            ((EditText) sale.findViewById(R.id.amount)).append("" + digit);
        RoboMenu menu = new RoboMenu(sale);
        sale.onPrepareOptionsMenu(menu);
        assertEquals("Print tip receipt", menu.findItem(0).getTitle());
        sale.onOptionsItemSelected(menu.findItem(0)); // for the card just read
        until(() -> count(printer.receivedText(), "Tip amount:") == tipLines + 1);
    }

    @Test
    public void declinedSwipeSaleShowsTheGatewayTextAndResets() throws Exception {
        CreditTransactionActivity sale = open();
        enter("5.00");
        swipe(BAD_CARD);
        press(R.id.setpayAlertAcceptButton);
        until(() -> top() instanceof TransactionProcessingDialogActivity && dialogText().contains("DECLINED INVALID CARD"));
        press(R.id.setpayAlertSingleButton);
        until(() -> top() == sale && dialogText().contains("DECLINED INVALID CARD"));
        press(R.id.setpayAlertSingleButton);
        assertEquals("0.00", text(sale, R.id.amount));
    }

    @Test
    public void swipedReturnFromTheReturnTabIsApprovedAndAGatewayRefusalShown() throws Exception {
        CreditTransactionActivity sale = open();
        returnToHost(sale, CARD);
        until(() -> top() == sale && dialogText().contains("APPROVED"));
        Vector<Transaction> stored = new Vector<>();
        Globals.getAllTransactions(app, stored, "CurrentDay.dat");
        assertEquals("Return", stored.lastElement().getTransactionType());
        press(R.id.setpayAlertCancelReceiptButton);
        returnToHost(sale, BAD_CARD);
        until(() -> top() instanceof TransactionProcessingDialogActivity && dialogText().contains("DECLINED"));
        assertEquals("Return", sent(top().getIntent()).getTransactionType());
        press(R.id.setpayAlertSingleButton);
        until(() -> top() == sale && dialogText().contains("DECLINED INVALID CARD"));
    }

    /** Return tab, amount, a return swiped on the reader without a chip; confirmed. */
    private void returnToHost(CreditTransactionActivity sale, String card) throws Exception {
        sale.findViewById(R.id.spain_return_bttn).performClick();
        enter("4.00");
        swipe(card);
        assertTrue(dialogText().contains("xxx" + card.substring(14, 18)));
        press(R.id.setpayAlertAcceptButton);
    }

    @Test
    public void contactlessMasterCardAndVisaTapsTakeTheSalePath() throws Exception {
        CreditTransactionActivity sale = open();
        byte[] ok = {(byte) 0x90, 0};
        // MasterCard: processing options, the magstripe record (template 70), the CVC3 answer (template 77)
        IsoDep mc = tap(ok, join(tlv("70", tlv("56", "B5454545454545454^CARD/MASTER^3012201000000000000000000".getBytes()),
                tlv("9F6B", hex("5454545454545454D30122010000000000000F")), tlv("9F62", hex("000000000000")),
                tlv("9F63", hex("000000000000")), tlv("9F64", hex("00")), tlv("9F65", hex("0000")), tlv("9F66", hex("0000")),
                tlv("9F67", hex("00"))), ok), join(tlv("77", tlv("9F61", hex("0000")), tlv("9F60", hex("0000")), tlv("9F36", hex("0001"))), ok));
        enter("7.00");
        sale.findViewById(R.id.submit).performClick();
        settle();
        read(sale, "readMasterCard", mc);
        approveContactless(sale, "xxx5454");
        // Visa: processing options, then the record with the track 2 equivalent (57) and the name (5F20)
        IsoDep visa = tap(ok, join(tlv("70", tlv("57", hex("4111111111111111D30122010000000000000F")), tlv("5F20", "VISA/CARD".getBytes())), ok));
        enter("8.00");
        sale.findViewById(R.id.submit).performClick();
        settle();
        read(sale, "readVisa", visa);
        approveContactless(sale, "xxx1111");
    }

    @Test
    public void externalReturnCallOpensTheReturnTabAndAnUnregisteredAppAnswersFEC() throws Exception {
        open(); // SetPay has run on this phone before
        stack.clear();
        Intent call = new Intent(BaseTransactionActivity.PERFORM_TRANSACTION).setClass(app, CreditTransactionActivity.class)
                .putExtra("saleAmount", "3.00").putExtra("concept", "Fare 42").putExtra("transactionType", 1);
        Globals.updateSetting(app, "LicenseKey", "");
        ActivityController<CreditTransactionActivity> unregistered = Robolectric.buildActivity(CreditTransactionActivity.class, call).setup();
        assertTrue(unregistered.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(unregistered.get()).getResultCode());
        assertEquals("FEC", shadowOf(unregistered.get()).getResultIntent().getStringExtra("responseCode"));
        unregistered.pause().stop().destroy();

        TestSupport.registerLicence(app, 2);
        start(new Intent(call).putExtra("transactionType", 6), -1); // another app asks for a return
        assertEquals("Return", ((CreditTransactionActivity) top())._transaction.getTransactionType());
        stack.clear();
    }

    @Test
    public void externalCallToANeverOpenedUnregisteredInstallAnswersFEC() throws Exception {
        prepare(); // SetPay itself never opened: its tax list not yet seeded
        Globals.updateSetting(app, "LicenseKey", "");
        ActivityController<CreditTransactionActivity> call = Robolectric.buildActivity(CreditTransactionActivity.class,
                new Intent(BaseTransactionActivity.PERFORM_TRANSACTION).setClass(app, CreditTransactionActivity.class)
                        .putExtra("saleAmount", "3.00").putExtra("transactionType", 1)).setup();
        assertTrue(call.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(call.get()).getResultCode());
        assertEquals("FEC", shadowOf(call.get()).getResultIntent().getStringExtra("responseCode"));
        call.pause().stop().destroy();
    }

    @Test
    public void externalCallWithoutATransactionTypeGetsTheErrorResult() throws Exception {
        prepare();
        Intent call = new Intent(BaseTransactionActivity.PERFORM_TRANSACTION).setClass(app, CreditTransactionActivity.class);
        for (Intent bad : new Intent[] {call, new Intent(call).putExtra("saleAmount", "3.00").putExtra("transactionType", 0)}) {
            ActivityController<CreditTransactionActivity> screen = Robolectric.buildActivity(CreditTransactionActivity.class, bad).create();
            assertTrue(screen.get().isFinishing()); // finished in onCreate, so the platform neither starts nor resumes it
            assertEquals(Activity.RESULT_CANCELED, shadowOf(screen.get()).getResultCode());
            screen.destroy();
        }
    }

    @Test
    public void externalSaleCallIsPaidBySwipeAndTheResultHandedBack() throws Exception {
        open(); // SetPay has run on this phone before
        stack.clear();
        start(new Intent(BaseTransactionActivity.PERFORM_TRANSACTION).setClass(app, CreditTransactionActivity.class)
                .putExtra("saleAmount", "3.00").putExtra("concept", "Fare 42").putExtra("transactionType", 1), -1);
        CreditTransactionActivity sale = (CreditTransactionActivity) top();
        settle();
        until(() -> top() == sale);
        assertEquals("3.00", text(sale, R.id.amount));
        swipe(CARD);
        press(R.id.setpayAlertAcceptButton);
        until(() -> top() == sale && dialogText().contains("APPROVED"));
        Intent result = shadowOf(sale).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(sale).getResultCode());
        assertEquals("000", result.getStringExtra("responseCode"));
        assertEquals("1111", result.getStringExtra("last4"));
        assertEquals("3.00", result.getStringExtra("authorizedAmt"));
        assertEquals(sale._transaction.getApprovalCode(), result.getStringExtra("approvalCode"));
        assertEquals(sale._transaction.getReferenceNumber(), result.getStringExtra("referenceNumber"));
        assertEquals(9, result.getStringExtra("caTransactionId").length());
        stack.clear();
    }

    @Test
    public void offlineSaleIsStoredOfflineAndAnSmsReceiptChoiceResetsTheForm() throws Exception {
        CreditTransactionActivity sale = open("Offline", "0");
        enter("6.00");
        swipe(CARD);
        press(R.id.setpayAlertAcceptButton);
        until(() -> top() instanceof TransactionProcessingDialogActivity && dialogText().contains("APRVD-OFFLNE"));
        press(R.id.setpayAlertSingleButton);
        until(() -> top() == sale && dialogText().contains("APRVD-OFFLNE"));
        Vector<Transaction> stored = new Vector<>();
        Globals.getAllTransactions(app, stored, "Offline.dat");
        assertEquals(1, stored.size());
        assertEquals("6.00", stored.get(0).getGrandTotal());
        dialog().findViewById(R.id.setpayAlertSMSLayout).performClick();
        press(R.id.setpayAlertContinueRecieptButton);
        assertEquals("0.00", text(sale, R.id.amount));
    }

    @Test
    public void chipSaleRunsThroughTheReaderCallbacks() throws Exception {
        CreditTransactionActivity sale = open();
        chipSaleToHost(sale, "9.00");
        approveChip(sale);
    }

    /** With a reader chosen, a printer that also reads cards is chosen in the devices screen and also set as the reader: it takes the next sale. */
    @Test
    @Config(shadows = StandInBluetoothDevice.class)
    public void aPrinterAlsoSetAsTheReaderTakesTheNextSale() throws Exception {
        SH2000StandIn printer = new SH2000StandIn("CJ50SP 0417", "00:11:22:33:44:22");
        printer.pair();
        ((ShadowBluetoothAdapter) Shadow.extract(BluetoothAdapter.getDefaultAdapter())).setEnabled(true);
        CreditTransactionActivity sale = open();
        devices(sale).findViewById(R.id.printerDeviceLayout).performClick();
        settle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Globals.btAdapter.getBondedDeviceNames().indexOf(printer.address));
        until(() -> Globals.getSetting(app, "PrinterAddress").equals(printer.address));
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // also as the reader
        soldBySwipeOn(sale, () -> { printer.swipe(TRACKS[0], TRACKS[1]); return null; });
    }

    /** A plugged-in USB reader is offered in both devices screens, chosen in SetPay's and saved; its swipe is sold. */
    @Test
    @Config(shadows = StandInUsbManager.class)
    public void aPluggedInUsbReaderIsChosenAndItsSwipeSold() throws Exception {
        MagtekUsbReader reader = new MagtekUsbReader().plugIn();
        CreditTransactionActivity sale = open();
        Activity library = Robolectric.buildActivity(com.belberen.base.PeripheralDevicesActivity.class).setup().get();
        assertEquals("Magtek HID Swiper", usbChoices(library.findViewById(com.belberen.base.R.id.swiperDeviceLayout))[1]);
        library.finish();
        assertEquals("Magtek HID Swiper", usbChoices(devices(sale).findViewById(R.id.swiperDeviceLayout))[1]);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        until(() -> Globals.getSetting(app, "SwiperConnectionType").equals("2"));
        assertEquals("" + reader.device.getDeviceId(), Globals.getSetting(app, "SwiperAddress"));
        soldBySwipeOn(sale, () -> { reader.swipe(TRACKS[0], TRACKS[1]); return null; });
    }

    // ---- faults that the jobs rest on

    @Test
    public void aCardDeclineAfterHostApprovalReversesThatSaleButNotTheNextApprovedOne() throws Exception {
        CreditTransactionActivity sale = open();
        chipSaleToHost(sale, "2.00");
        sale.emvDataAvailable(new EMVData("", track(CARD), null, EMVState.DECLINE, false, false));
        settle();
        press(R.id.setpayAlertSingleButton);
        until(() -> requests.contains(102)); // the host approval of the declined card is reversed
        until(() -> top() == sale);
        sale.emvCardRemoved();
        settle();
        requests.clear();
        chipSaleToHost(sale, "3.00");
        assertEquals(9, sale._transaction.getTransactionId().length()); // padded after the reset
        approveChip(sale);
        assertFalse(requests.contains(102));
    }

    @Test
    public void aReaderErrorAfterTheHostAnswerLeavesTheNextSaleSendable() throws Exception {
        CreditTransactionActivity sale = open();
        chipSaleToHost(sale, "3.00");
        sale.emvDataAvailable(new EMVData("", track(CARD), null, EMVState.ERROR_OCCURRED, false, false));
        settle();
        sale.emvCardRemoved();
        settle();
        enter("4.00");
        swipe(CARD);
        press(R.id.setpayAlertAcceptButton);
        until(() -> top() == sale && dialogText().contains("APPROVED"));
    }

    @Test
    @Config(shadows = StandInIsoDep.class)
    public void aTapAfterATapSaleIsReadAgain() throws Exception {
        CreditTransactionActivity sale = open();
        for (String amount : new String[] {"7.00", "8.00"}) {
            enter(amount);
            sale.findViewById(R.id.submit).performClick();
            settle();
            ((ActivityController<?>) stack.peek()[0]).newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED)
                    .putExtra(NfcAdapter.EXTRA_TAG, new VisaContactless("4111111111111111", "TEST/CARD", "3012").tap()));
            until(() -> dialogText().contains("xxx1111"));
            approveContactless(sale, "xxx1111");
        }
    }

    @Test
    public void backAtTheInsertPromptStartsNoChipTransaction() throws Exception {
        CreditTransactionActivity sale = open();
        enter("1.00");
        sale.findViewById(R.id.submit).performClick();
        settle();
        assertEquals(View.VISIBLE, sale.findViewById(R.id.cardanimationlayout).getVisibility());
        sale.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle();
        Dialog processing = shadowOf(sale).getDialogById(7);
        assertTrue(processing == null || !processing.isShowing());
    }

    @Test
    public void cancelDuringProcessingResetsTheFormAndReversesTheSale() throws Exception {
        CreditTransactionActivity sale = open();
        enter("2.50");
        swipe(CARD);
        dialog().findViewById(R.id.setpayAlertAcceptButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult processing = shadowOf(sale).getNextStartedActivityForResult();
        ((ActivityController<?>) stack.peek()[0]).pause().stop();
        requests.add(processing.requestCode);
        ActivityController<?> sending = Robolectric.buildActivity(TransactionProcessingDialogActivity.class, processing.intent).create();
        stack.push(new Object[] {sending, processing.intent, processing.requestCode});
        while (!dialogText().contains("Cancel") && !shadowOf(Looper.getMainLooper()).isIdle())
            shadowOf(Looper.getMainLooper()).runOneTask(); // the progress dialog, posted before the host's answer
        dialog().findViewById(R.id.setpayAlertMessage).performClick();
        sending.start().resume().visible();
        until(() -> requests.contains(102) && top() instanceof TransactionProcessingDialogActivity && dialogText().contains("reversed"));
        press(R.id.setpayAlertSingleButton);
        until(() -> top() == sale && text(sale, R.id.amount).equals("0.00"));
        assertFalse(dialogText().contains("APPROVED"));
    }

    @Test
    public void quantityMultipliesTheUnitPriceOnce() throws Exception {
        CreditTransactionActivity sale = open("QuantityPrompt", "0");
        enter("2.50");
        ((EditText) sale.findViewById(R.id.saleQuantity)).setText("3");
        ((Spinner) sale.findViewById(R.id.setpayTaxSelector)).setSelection(1);
        settle();
        assertEquals("2.50", text(sale, R.id.amount));
        assertEquals("7.50", text(sale, R.id.grandTotal));
    }

    // ---- helpers

    /** What SetPayMain, the sign-in and the device settings leave: the sale screen, reader connected. */
    private CreditTransactionActivity open(String... settings) throws Exception {
        prepare();
        for (int i = 0; i < settings.length; i += 2)
            Globals.updateSetting(app, settings[i], settings[i + 1]);
        start(new Intent(app, SetPayMain.class), -1);
        settle();
        if (top() instanceof UserLoginActivity) { // an earlier test of this run may have signed in already
            ((EditText) top().findViewById(R.id.userName)).setText(TestSupport.USER);
            ((EditText) top().findViewById(R.id.password)).setText(TestSupport.PASSWORD);
            top().findViewById(R.id.submit).performClick();
        }
        until(() -> top() instanceof CreditTransactionActivity && DeviceUtilsConnected());
        return (CreditTransactionActivity) top();
    }

    /** The sale screen's Devices menu; returns the devices screen. */
    private Activity devices(CreditTransactionActivity sale) throws Exception {
        RoboMenu menu = new RoboMenu(sale);
        sale.onPrepareOptionsMenu(menu);
        sale.onOptionsItemSelected(menu.findItem(1));
        settle();
        return top();
    }

    /** Taps a devices screen's reader row and picks Usb, the last source; returns the USB choices offered. */
    private static CharSequence[] usbChoices(View readerRow) {
        readerRow.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog sources = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(sources).clickOnItem(sources.getListView().getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
    }

    private void prepare() {
        app = RuntimeEnvironment.getApplication();
        Globals.initSettings(Robolectric.buildActivity(Activity.class).create().get()); // drops the last test's settings
        Globals.currentUser = null;
        Globals.timedOut = Globals.lockedOut = false;
        com.belberen.deviceutils.DeviceUtils.removeSwiper(); // and its reader
        TestSupport.registerLicence(app, 2);
        TestSupport.phoneThatTexts(app); // the receipt choice may text the receipt
        Globals.updateSetting(app, "SwiperAddress", "uniMag"); // the audio-jack reader, as the devices screen stores it
        Globals.updateSetting(app, "SwiperConnectionType", "1");
        Globals.updateSetting(app, "TaxPrompt", "0");
        Globals.updateSetting(app, "SignatureCapture", "1"); // off unless a test turns it on
        uniMagReader.insertReader();
    }

    private static boolean DeviceUtilsConnected() {
        return com.belberen.deviceutils.DeviceUtils.isSwiperConnected();
    }

    private String Utils9() {
        return com.renredor.mobilepaymentsapp.utils.Utils.leftPad(9, '0', Globals.getSetting(app, "SequenceNumber"));
    }

    private void enter(String amount) throws Exception {
        ((EditText) top().findViewById(R.id.amount)).setText(amount);
        settle();
    }

    /** Continue on the form, then the card through the reader. */
    private void swipe(String tracks) throws Exception {
        if (top().findViewById(R.id.submit).getVisibility() == View.VISIBLE) {
            top().findViewById(R.id.submit).performClick();
            settle();
        }
        assertTrue(uniMagReader.swipeCard(tracks.getBytes()));
        settle();
    }

    /** Back from the devices screen, a 20.00 sale swiped on the chosen reader, confirmed and approved. */
    private void soldBySwipeOn(CreditTransactionActivity sale, Callable<?> swipeOnReader) throws Exception {
        top().onBackPressed();
        settle();
        enter("20.00");
        sale.findViewById(R.id.submit).performClick();
        settle();
        swipeOnReader.call();
        until(() -> dialogText().contains("xxx1111"));
        press(R.id.setpayAlertAcceptButton);
        until(() -> top() == sale && dialogText().contains("APPROVED"));
    }

    /** Submit, card inserted, the reader's online request, confirmed on the reader; ends at the reader's final answer. */
    private void chipSaleToHost(CreditTransactionActivity sale, String amount) throws Exception {
        enter(amount);
        sale.findViewById(R.id.submit).performClick();
        settle();
        sale.emvCardInserted();
        settle();
        sale.emvDataAvailable(new EMVData("9F02060000000009005F2A020978", track(CARD), null, EMVState.ONLINE_AUTH_REQUIRED, false, false));
        settle();
        assertTrue(dialogText().contains("xxx1111"));
        sale.emvAcceptPressed();
        until(() -> requests.contains(101) && top() == sale && !sale._transaction.getReferenceNumber().isEmpty());
    }

    private void approveChip(CreditTransactionActivity sale) throws Exception {
        sale.emvDataAvailable(new EMVData("", track(CARD), null, EMVState.APPROVAL, false, false));
        until(() -> dialogText().contains("APPROVED"));
        assertEquals(3, sale._transaction.getCardInputMethod());
        press(R.id.setpayAlertCancelReceiptButton);
        sale.emvCardRemoved();
        settle();
    }

    private void approveContactless(CreditTransactionActivity sale, String card) throws Exception {
        settle();
        assertTrue(dialogText().contains(card));
        press(R.id.setpayAlertAcceptButton);
        until(() -> top() == sale && dialogText().contains("APPROVED"));
        assertEquals(2, sale._transaction.getCardInputMethod());
        press(R.id.setpayAlertCancelReceiptButton);
    }

    private static Transaction sent(Intent processing) {
        Transaction t = new Transaction();
        t.loadString(processing.getStringExtra("transaction"));
        return t;
    }

    private static CreditCardUtils.TrackInfo track(String tracks) {
        CreditCardUtils.TrackInfo t = new CreditCardUtils.TrackInfo();
        t.parseTrackData(tracks);
        return t;
    }

    /** The phone's IsoDep link to a tapped card that gives these answers in turn. */
    private static IsoDep tap(byte[]... answers) {
        IsoDep tag = ShadowIsoDep.newInstance();
        ((ShadowIsoDep) org.robolectric.shadow.api.Shadow.extract(tag)).setTransceiveResponseQueue(new ArrayDeque<>(Arrays.asList(answers)));
        return tag;
    }

    /** The screen's own reading of a tapped card (what onNewIntent runs on its worker thread). */
    private void read(CreditTransactionActivity sale, String method, IsoDep tag) throws Exception {
        Method m = CreditTransactionActivity.class.getDeclaredMethod(method, IsoDep.class, String.class);
        m.setAccessible(true);
        String log = (String) m.invoke(sale, tag, "");
        assertFalse(log, log.contains("Exception"));
        settle();
    }

    private static byte[] tlv(String tag, byte[]... parts) {
        byte[] v = join(parts);
        return join(hex(tag), v.length > 127 ? new byte[] {(byte) 0x81, (byte) v.length} : new byte[] {(byte) v.length}, v);
    }

    private static byte[] join(byte[]... parts) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (byte[] p : parts)
            out.write(p, 0, p.length);
        return out.toByteArray();
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static String dialogText() {
        Dialog d = dialog();
        StringBuilder b = new StringBuilder();
        if (d != null && d.isShowing())
            texts(d.getWindow().getDecorView(), b);
        return b.toString();
    }

    private static void texts(View v, StringBuilder b) {
        if (v instanceof TextView)
            b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                texts(((ViewGroup) v).getChildAt(i), b);
    }

    private static EditText edit(View v) {
        if (v instanceof EditText)
            return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = edit(((ViewGroup) v).getChildAt(i));
                if (e != null)
                    return e;
            }
        return null;
    }

    private void press(int id) throws Exception {
        dialog().findViewById(id).performClick();
        settle();
    }

    private void alertOk() throws Exception {
        until(() -> dialog() instanceof AlertDialog && dialog().isShowing()
                && ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE) != null
                && ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).getVisibility() == View.VISIBLE);
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private Activity top() {
        return ((ActivityController<?>) stack.peek()[0]).get();
    }

    private void start(Intent intent, int request) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        if (!stack.isEmpty())
            ((ActivityController<?>) stack.peek()[0]).pause().stop();
        requests.add(request);
        stack.push(new Object[] {Robolectric.buildActivity(type, intent).setup(), intent, request});
    }

    /** Runs the main looper, starts what the app asked for, hands results back, until nothing changes. */
    private void settle() throws Exception {
        for (int quiet = 0; quiet < 4 && !stack.isEmpty();) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult next = shadowOf(top()).getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent() != null) {
                start(next.intent, next.requestCode);
                quiet = 0;
            } else if (top().isFinishing() && stack.size() > 1) {
                Object[] done = stack.pop();
                ShadowActivity shadow = shadowOf(((ActivityController<?>) done[0]).get());
                ((ActivityController<?>) done[0]).pause().stop().destroy();
                if ((int) done[2] >= 0)
                    shadowOf(top()).receiveResult((Intent) done[1], shadow.getResultCode(), shadow.getResultIntent());
                ((ActivityController<?>) stack.peek()[0]).restart().resume();
                quiet = 0;
            } else {
                quiet++;
            }
        }
    }

    private void until(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++)
            settle();
        assertTrue(top().getClass().getSimpleName() + ": " + dialogText(), condition.getAsBoolean());
    }
}

package com.renredor.mobilepaymentsapp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import com.belberen.utils.Globals;
import com.belberen.utils.Transaction;
import com.renredor.mobilepaymentsapp.utils.TransactionProcessingDialogActivity;
import com.renredor.mobilepaymentsapp.utils.Utils;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Test helper for the history, report, settings and support screens: starts screens as their
 *  callers do, follows the activities they start and signs in the way SetPayMain leads. */
public abstract class SetPayScreens {
    protected final Application app = RuntimeEnvironment.getApplication();
    /** The sale screen's intent, as SetPayMain asks for it after the sign-in. */
    protected Intent saleScreen;

    @BeforeClass
    public static void startHost() throws Exception {
        HostStubProcess.start();
    }

    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        assertTrue("timed out", TestSupport.waitFor(condition));
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the activity that the given one asked for last, with its intent. */
    protected static Activity follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getName(), next);
        return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    /** Finishes a started child and hands its result to the parent, as the system does. */
    protected static void returnTo(Activity parent, Activity child) {
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void click(View root, int id) {
        assertTrue(root.findViewById(id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void clickDialog(int id) {
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), id);
    }

    protected static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** Behind the licence: SetPayMain (brand, tax list), the sign-in through the host and the
     *  start-up screen, up to where SetPayMain has asked for the sale screen. */
    protected SetPayMain signIn() throws Exception {
        TestSupport.registerLicence(app, 2);
        SetPayMain main = start(SetPayMain.class, new Intent(app, SetPayMain.class));
        Activity login = follow(main);
        type(login.getWindow().getDecorView(), R.id.userName, TestSupport.USER);
        type(login.getWindow().getDecorView(), R.id.password, TestSupport.PASSWORD);
        click(login.getWindow().getDecorView(), R.id.submit);
        waitUntil(login::isFinishing);
        returnTo(main, login);
        Activity startup = follow(main);
        waitUntil(startup::isFinishing);
        returnTo(main, startup);
        saleScreen = shadowOf(main).getNextStartedActivity();
        assertNotNull(saleScreen);
        return main;
    }

    /** Behind the licence, SetPayMain sets the brand and the tax list, and asks for the sign-in. */
    protected SetPayMain openApp() {
        TestSupport.registerLicence(app, 2);
        SetPayMain main = start(SetPayMain.class, new Intent(app, SetPayMain.class));
        shadowOf(main).getNextStartedActivity(); // the sign-in, left waiting
        return main;
    }

    /** Taps a row of a list screen. */
    protected static void clickRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the host stand-in's next mail and returns it. */
    protected static String nextMail(long since) throws Exception {
        File[] mail = new File[1];
        waitUntil(() -> {
            File[] all = new File("target/host/outbox").listFiles();
            for (File f : all == null ? new File[0] : all)
                if (f.lastModified() >= since)
                    mail[0] = f;
            return mail[0] != null;
        });
        return new String(Files.readAllBytes(mail[0].toPath()), StandardCharsets.ISO_8859_1);
    }

    /** A card sale as the sale screen fills it in and sends it through the processing screen. */
    protected Transaction sale(String amount) throws Exception {
        Transaction t = new Transaction();
        t.setTenderType(4);
        t.setTransactionType("Sale");
        t.setTransactionId(Utils.leftPad(9, '0', Globals.getSetting(app, "SequenceNumber")));
        t.setMerchantId(Globals.getSetting(app, "MerchantId"));
        t.setTerminalId(Globals.getSetting(app, "TerminalId"));
        t.setPosDevId(Globals.getSetting(app, "Identification"));
        t.setSaleAmount(amount);
        t.setSubTotal(amount);
        t.setGrandTotal(amount);
        t.setCardNumber("4111111111111111");
        t.setCardType(Utils.getBin("4111111111111111").mCardTypeId);
        t.setExpDate("1230");
        t.setTransactionNote("note " + amount);
        Activity processing = start(TransactionProcessingDialogActivity.class,
                new Intent(app, TransactionProcessingDialogActivity.class).putExtra("transaction", t.toString()));
        waitUntil(processing::isFinishing);
        t.loadString(shadowOf(processing).getResultIntent().getStringExtra("transaction"));
        return t;
    }
}

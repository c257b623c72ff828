package com.belberen.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import com.belberen.utils.Globals;
import com.belberen.utils.Transaction;
import com.renredor.mobilepaymentsapp.AppTestRunner;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The library's credit menu and credit screen, started by a caller with a signed-in user. */
@RunWith(AppTestRunner.class)
public class CreditMenuTest extends SignedInScreensTest {
    private String keyed(String row, String card, String amount, String approval) throws Exception {
        return screens.keyed(app, row, card, amount, approval);
    }

    private Transaction last(String file) {
        return ScreenChain.last(app, file);
    }

    @Test
    public void keyedSaleIsApprovedAndLogged() throws Exception {
        String answer = keyed("Sale", "4111111111111111", "1250", null);
        assertTrue(answer, answer.startsWith("APPROVED"));
        assertEquals("Sale", last("CurrentDay.dat").getTransactionType());
        assertEquals("12.50", last("CurrentDay.dat").getGrandTotal());
    }

    @Test
    public void swipedSaleIsApproved() throws Exception {
        com.belberen.deviceutils.DeviceUtils.setAsSwiper(new com.belberen.deviceutils.UnimagAudiojackReader(app));
        screens.start(new Intent(app, CreditTransactionsActivity.class), -1).row("Sale");
        IDTech.MSR.uniMag.uniMagReader.insertReader(); // connects, and the screen arms the reader 500 ms later
        for (int i = 0; i < 20 && !IDTech.MSR.uniMag.uniMagReader.swipeCard(TRACKS.getBytes()); i++) {
            Thread.sleep(100);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        screens.settle().amount("900");
        assertEquals("4111111111111111", ((com.belberen.utils.CardNumberEditText) screens.top().findViewById(R.id.cardNumber)).getCardNumber());
        screens.top().findViewById(R.id.submit).performClick();
        String answer = screens.ok();
        assertTrue(answer, answer.startsWith("APPROVED"));
        assertTrue(last("CurrentDay.dat").getCardPresent());
    }

    @Test
    public void signatureRefusedOnceIsSubmittedAgainAndAccepted() throws Exception {
        Globals.updateSetting(app, "SignatureCapture", "0");
        keyed("Sale", "4111111111111111", "1250", null);
        android.view.View box = screens.top().findViewById(R.id.signature_box);
        box.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        box.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 9, android.view.MotionEvent.ACTION_MOVE, 80, 50, 0));
        box.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 9, android.view.MotionEvent.ACTION_UP, 80, 50, 0));
        Intent signing = screens.top().getIntent();
        String reference = signing.getStringExtra("ReferenceNumber");
        signing.putExtra("ReferenceNumber", reference + "9"); // a number the host does not know: the upload is refused
        screens.top().findViewById(R.id.submit).performClick();
        assertEquals(app.getString(R.string.Signature_Was_Not_Saved_Successfully), screens.ok());
        signing.putExtra("ReferenceNumber", reference);
        screens.top().findViewById(R.id.submit).performClick();
        assertEquals(app.getString(R.string.Signature_Was_Saved_Successfully), screens.ok());
    }

    private static final String TRACKS = "%B4111111111111111^DOE/JOHN^30121010000000000000?;4111111111111111=30121010000000000000?";

    @Test
    public void authOnlyIsCapturedByForce() throws Exception {
        String auth = keyed("Auth Only", "4111111111111111", "2000", null);
        assertTrue(auth, auth.startsWith("APPROVED"));
        String force = keyed("Force", "4111111111111111", "2000", auth.substring(auth.lastIndexOf(' ') + 1));
        assertTrue(force, force.startsWith("APPROVED"));
        assertEquals("Force", last("CurrentDay.dat").getTransactionType());
    }

    @Test
    public void returnDrawsOnTheSale() throws Exception {
        keyed("Sale", "4111111111111111", "3000", null);
        String answer = keyed("Return", "4111111111111111", "1000", null);
        assertTrue(answer, answer.startsWith("APPROVED"));
        assertTrue(keyed("Return", "4111111111111111", "9000", null).startsWith("DECLINED"));
    }

    @Test
    public void voidFindsTheSaleByItsId() throws Exception {
        keyed("Sale", "4111111111111111", "1500", null);
        String id = last("CurrentDay.dat").getTransactionId();
        screens.start(new Intent(app, CreditTransactionsActivity.class), -1).row("Void");
        ((EditText) screens.top().findViewById(R.id.input)).setText(id);
        screens.top().findViewById(R.id.submit).performClick();
        screens.settle().menu(app.getString(R.string.Void_Transaction)).ok(); // confirms
        String answer = screens.ok();
        assertTrue(answer, answer.contains("VOID"));
        assertEquals("Void", last("CurrentDay.dat").getTransactionType());
    }

    @Test
    public void userWithoutTheBitIsSentToSignIn() throws Exception {
        Globals.currentUser.SecurityMask = 0x7FFFFFFF & ~0x800;
        screens.start(new Intent(app, CreditTransactionsActivity.class), -1).row("Sale");
        assertTrue(screens.started.contains(UserLoginActivity.class));
        assertTrue(!screens.started.contains(CreditTransactionActivity.class));
    }

    @Test
    public void keyedSaleIsCheckedForRbm() throws Exception {
        Globals.brand = "RBM";
        Globals.context = app; // as initSettings leaves it
        screens.start(new Intent(app, CreditTransactionsActivity.class), -1).row("Sale");
        ((EditText) screens.top().findViewById(R.id.cardNumber)).setText("4111111111111111"); // typed, not read
        ((EditText) screens.top().findViewById(R.id.expDate)).setText("1230");
        ((EditText) screens.top().findViewById(R.id.paymentNum)).setText("1");
        screens.amount("1250").top().findViewById(R.id.submit).performClick();
        String answer = screens.ok();
        assertTrue(answer, answer.startsWith("APPROVED"));
    }

    @Test
    public void signInWithoutTheBitPutsTheUserBack() throws Exception {
        com.belberen.utils.UserProfile clerk = Globals.currentUser;
        clerk.SecurityMask = 0x7FFFFFFF & ~0x800;
        android.app.Activity menu = org.robolectric.Robolectric.buildActivity(CreditTransactionsActivity.class).setup().get();
        Screens.clickRow(menu, "Sale");
        Intent login = org.robolectric.Shadows.shadowOf(menu).getNextStartedActivityForResult().intent;
        Globals.currentUser = new com.belberen.utils.UserProfile(); // the user who signs in lacks the bit too
        Globals.currentUser.SecurityMask = clerk.SecurityMask;
        org.robolectric.Shadows.shadowOf(menu).receiveResult(login, android.app.Activity.RESULT_OK, null);
        assertEquals(clerk, Globals.currentUser);
    }
}

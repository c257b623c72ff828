package com.renredor.mobilepaymentsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.belberen.base.Screens;
import com.belberen.base.SecurityScreensTest;
import com.belberen.utils.Globals;
import com.belberen.utils.Transaction;
import com.belberen.utils.UserProfile;
import com.belberen.utils.Utils;
import java.util.Vector;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** SetPay's copies of the library's screens: limits, maintenance, user profile. */
@RunWith(AppTestRunner.class)
public class SetPayAdminScreensTest {

    @Test
    public void transactionLimitsHaveTheirRowInTheConfigMenu() {
        Activity main = Screens.main(2, Integer.MAX_VALUE);
        Activity config = Robolectric.buildActivity(SetPayConfigActivity.class, new Intent(main, SetPayConfigActivity.class)).setup().get();
        Screens.clickRow(config, R.string.transaction_limits);
        String min = Globals.getSetting(config, "trnasctionMinAmount");
        Dialog limits = ShadowDialog.getLatestDialog();
        ((EditText) limits.findViewById(R.id.minAmount)).setText("20.00");
        ((EditText) limits.findViewById(R.id.maxAmount)).setText("10.00");
        limits.findViewById(R.id.setpayAlertAcceptButton).performClick(); // min above max
        assertEquals(min, Globals.getSetting(config, "trnasctionMinAmount"));
        ((EditText) limits.findViewById(R.id.minAmount)).setText("2.00");
        ((EditText) limits.findViewById(R.id.maxAmount)).setText("3000.00");
        limits.findViewById(R.id.setpayAlertAcceptButton).performClick();
        assertEquals("2.0", Globals.getSetting(config, "trnasctionMinAmount"));
        assertEquals("3000.0", Globals.getSetting(config, "trnasctionMaxAmount"));
        assertFalse(limits.isShowing());
    }

    @Test
    public void maintenanceRotatesLogsOnDemandAndSetsTheLoginTimeout() throws Exception {
        Activity main = Screens.main(2, Integer.MAX_VALUE);
        Transaction sale = new Transaction();
        sale.setTransactionId("1001");
        Globals.addNewTransaction(main, sale, "CurrentDay.dat");
        Activity maintenance = Robolectric.buildActivity(MaintenanceActivity.class, new Intent(main, MaintenanceActivity.class)).setup().get();
        Screens.clickRow(maintenance, R.string.Rotate_Logs);
        TestSupport.waitFor(() -> !Screens.dialogMessage().isEmpty());
        assertEquals(maintenance.getString(R.string.Rotating_Logs_Success), Screens.dialogMessage());
        Vector<Transaction> archived = new Vector<>();
        Globals.getAllTransactions(maintenance, archived, "Archive1.dat");
        assertEquals("1001", archived.get(0).getTransactionId());

        Screens.clickRow(maintenance, R.string.set_pay_set_login_timeout);
        Dialog timeout = ShadowDialog.getLatestDialog();
        firstField(timeout.getWindow().getDecorView()).setText("30");
        timeout.findViewById(R.id.setpayAlertAcceptButton).performClick();
        assertEquals("30", Globals.getSetting(maintenance, "loginTimeoutValue"));

        Globals.updateSetting(maintenance, "Gps", "1"); // off: viewing GPS data asks to turn it on
        Screens.clickRow(maintenance, R.string.View_GPS_Data);
        Dialog gps = ShadowDialog.getLatestDialog();
        gps.findViewById(R.id.setpayAlertCancelButton).performClick(); // No
        assertFalse(gps.isShowing());
    }

    @Test
    public void userProfileKeepsTheClerkNumberApartFromTheName() {
        Activity main = Screens.main(2, Integer.MAX_VALUE);
        SecurityScreensTest.addUser("cashier01", "Till2024x", "42", UserProfile.CASH_TENDER_ALLOWED, Utils.getTodaysJulianDay());
        Intent edit = new Intent(main, UserProfileActivity.class).putExtra("userName", "cashier01");
        Activity profile = Robolectric.buildActivity(UserProfileActivity.class, edit).setup().get();
        assertEquals("42", ((TextView) profile.findViewById(R.id.clerkNumber)).getText().toString());
        Screens.click(profile, R.id.save);
        assertEquals(profile.getString(R.string.User_Updated), Screens.dialogMessage());
        UserProfile stored = Globals.getUserProfile(profile, "cashier01");
        assertEquals("42", stored.ClerkNumber); // SetPay hides the field; saving keeps it
        assertEquals("cashier01", stored.UserName);
    }

    /** An administrator who saves a clerk's profile stays the signed-in user. */
    @Test
    public void savingAnotherUsersProfileKeepsTheSignedInUser() {
        Activity main = Screens.main(2, Integer.MAX_VALUE);
        String signedIn = Globals.currentUser.UserName;
        SecurityScreensTest.addUser("cashier02", "Till2024x", "43", UserProfile.CASH_TENDER_ALLOWED, Utils.getTodaysJulianDay());
        Intent edit = new Intent(main, UserProfileActivity.class).putExtra("userName", "cashier02");
        Screens.click(Robolectric.buildActivity(UserProfileActivity.class, edit).setup().get(), R.id.save);
        assertEquals(signedIn, Globals.currentUser.UserName);
    }

    private static EditText firstField(View view) {
        if (view instanceof EditText)
            return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = firstField(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }
}

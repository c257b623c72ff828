package com.renredor.mobilepaymentsapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.belberen.base.DemoExpiredActivity;
import com.belberen.utils.Globals;
import com.belberen.utils.Transaction;
import com.belberen.utils.UserProfile;
import com.belberen.utils.Utils;
import java.util.Vector;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** SetPayMain's start chain of sign-in, startup, sign-out and the inactivity lock. */
@RunWith(AppTestRunner.class)
public class StartChainTest {
    private Application app;
    private SetPayMain main;
    private Intent home;

    @BeforeClass
    public static void host() throws Exception {
        HostStubProcess.start();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestSupport.registerLicence(app, 2);
    }

    private static String texts(View v) {
        if (v instanceof TextView)
            return ((TextView) v).getText() + "\n";
        StringBuilder s = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            s.append(texts(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    private static String dialogTexts() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null ? "" : texts(d.getWindow().getDecorView());
    }

    /** Starts SetPayMain and the sign-in screen it asks for. */
    private UserLoginActivity signInScreen() {
        main = Robolectric.buildActivity(SetPayMain.class).setup().get();
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(UserLoginActivity.class.getName(), login.getComponent().getClassName());
        return Robolectric.buildActivity(UserLoginActivity.class, login).setup().get();
    }

    private static void submit(UserLoginActivity login, String user, String password) throws Exception {
        ((EditText) login.findViewById(R.id.userName)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.submit).performClick();
        TestSupport.waitFor(() -> login.isFinishing() || ShadowDialog.getLatestDialog() != null);
    }

    /** Hands a finished child's result to SetPayMain and returns what SetPayMain starts next. */
    private Intent returnTo(Intent child, Activity finished) {
        shadowOf(main).receiveResult(child, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        return shadowOf(main).getNextStartedActivity();
    }

    private StartupActivity startup(Intent intent) throws Exception {
        StartupActivity s = Robolectric.buildActivity(StartupActivity.class, intent).setup().get();
        TestSupport.waitFor(() -> s.isFinishing() || shadowOf(s).peekNextStartedActivity() != null);
        return s;
    }

    /** Signs in through SetPayMain with the stand-in's user and opens the home screen that SetPayMain asks for. */
    private ActivityController<CreditTransactionActivity> homeScreen() throws Exception {
        UserLoginActivity login = signInScreen();
        submit(login, TestSupport.USER, TestSupport.PASSWORD);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(TestSupport.USER, Globals.currentUser.UserName);
        Intent startup = returnTo(login.getIntent(), login);
        home = returnTo(startup, startup(startup));
        assertEquals(CreditTransactionActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("ConnectDevices", home.getAction());
        return Robolectric.buildActivity(CreditTransactionActivity.class, new Intent(home)).setup();
    }

    @Test
    public void signInWithGoodUserReachesHomeScreen() throws Exception {
        assertFalse(homeScreen().get().isFinishing());
    }

    @Test
    public void signOutFromHomeScreenEndsApp() throws Exception {
        CreditTransactionActivity screen = homeScreen().get();
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(dialogTexts().contains(app.getString(R.string.sign_out_question)));
        ShadowDialog.getLatestDialog().findViewById(R.id.setpayAlertAcceptButton).performClick();
        assertTrue(screen.isFinishing());
        assertEquals("-1", Globals.getSetting(app, "lastLoginTime"));
        returnTo(home, screen);
        assertTrue(main.isFinishing());
    }

    @Test
    public void closeAppFromStartupEndsAppWithoutHomeScreen() throws Exception {
        UserLoginActivity login = signInScreen();
        submit(login, TestSupport.USER, TestSupport.PASSWORD);
        Intent startup = returnTo(login.getIntent(), login);
        shadowOf(main).receiveResult(startup, SetPayMain.CLOSE_APP, null);
        assertTrue(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void inactivityLocksHomeAndListScreensBehindServerSignIn() throws Exception {
        ActivityController<CreditTransactionActivity> screen = homeScreen();
        Globals.timedOut = true; // as the timeout thread leaves it when the screen lacks focus,
        Globals.updateSetting(app, "lastLoginTime", "" + (System.currentTimeMillis() - 1441 * 60000L)); // a day on
        screen.pause().resume();
        Intent lock = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(UserLoginActivity.class.getName(), lock.getComponent().getClassName());
        UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class, lock).setup().get();
        Globals.timeoutMinutes = 5;
        submit(login, TestSupport.USER, TestSupport.PASSWORD);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(0, Globals.timeoutMinutes); // the timeout starts again
        shadowOf(screen.get()).clickMenuItem(4);
        Intent config = shadowOf(screen.get()).getNextStartedActivity();
        ActivityController<SetPayConfigActivity> list = Robolectric.buildActivity(SetPayConfigActivity.class, config).setup();
        Globals.timedOut = true;
        list.pause().resume();
        lock = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(UserLoginActivity.class.getName(), lock.getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsServerTextAndStays() throws Exception {
        UserLoginActivity login = signInScreen();
        submit(login, TestSupport.USER, "wrong");
        assertTrue(dialogTexts().contains("Invalid user name or password"));
        assertFalse(login.isFinishing());
    }

    @Test
    public void emptyReplyShowsNoResponse() throws Exception {
        UserLoginActivity login = signInScreen();
        login.httpSessionCompleted(""); // what Utils.sendData gives when the host does not answer
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialogTexts().contains("No Response From Server"));
        assertFalse(login.isFinishing());
    }

    @Test
    public void automaticSignInWithinTimeoutNeedsLocalProfile() throws Exception {
        Globals.updateSetting(app, "lastLoginTime", "" + System.currentTimeMillis());
        Globals.updateSetting(app, "lastUserSignedIn", TestSupport.USER);
        assertFalse(signInScreen().isFinishing()); // no local profile yet: the form is shown
        UserProfile user = new UserProfile();
        user.UserName = TestSupport.USER;
        assertTrue(Globals.addNewUser(app, user));
        UserLoginActivity login = signInScreen();
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(TestSupport.USER, Globals.currentUser.UserName);
    }

    @Test
    public void yearlyKeyRotationGoesOnToSignIn() throws Exception {
        Globals.updateSetting(app, "KeyRotationDate", "" + (Utils.getTodaysJulianDay() - 400));
        UserLoginActivity login = signInScreen();
        submit(login, TestSupport.USER, TestSupport.PASSWORD);
        TestSupport.waitFor(() -> dialogTexts().contains(app.getString(R.string.Rotate_Keys)));
        assertTrue(dialogTexts(), dialogTexts().contains(app.getString(R.string.Rotating_Keys_Success)));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(TestSupport.USER, Globals.currentUser.UserName);
        assertEquals("" + Utils.getTodaysJulianDay(), Globals.getSetting(app, "KeyRotationDate"));
    }

    @Test
    public void dailyMaintenanceRotatesTheDaysLogOnce() throws Exception {
        Globals.updateSetting(app, "LastMaintenance", "01/01/20");
        Globals.updateSetting(app, "SequenceNumber", "7");
        Globals.addNewTransaction(app, new Transaction(), "CurrentDay.dat");
        UserLoginActivity login = signInScreen();
        submit(login, TestSupport.USER, TestSupport.PASSWORD);
        Intent intent = returnTo(login.getIntent(), login);
        startup(intent);
        Vector<Transaction> archive = new Vector<>();
        Globals.getAllTransactions(app, archive, "Archive1.dat");
        assertEquals(1, archive.size());
        assertEquals("1", Globals.getSetting(app, "SequenceNumber"));
        Globals.updateSetting(app, "SequenceNumber", "8");
        startup(intent); // the same day: no second rotation
        archive.clear();
        Globals.getAllTransactions(app, archive, "Archive1.dat");
        assertEquals(1, archive.size());
        assertEquals("8", Globals.getSetting(app, "SequenceNumber"));
    }

    @Test
    public void expiredDemoShowsNotice() throws Exception {
        Globals.updateSetting(app, "DemoExpiration", "" + (Utils.getTodaysJulianDay() - 1));
        UserLoginActivity login = signInScreen();
        submit(login, TestSupport.USER, TestSupport.PASSWORD);
        Intent startup = returnTo(login.getIntent(), login);
        StartupActivity s = startup(startup);
        Intent notice = shadowOf(s).getNextStartedActivity();
        DemoExpiredActivity demo = Robolectric.buildActivity(DemoExpiredActivity.class, notice).setup().get();
        String shown = texts(demo.getWindow().getDecorView());
        assertTrue(shown, shown.contains(app.getString(R.string.Demo_Period_Expired_Message)));
    }
}

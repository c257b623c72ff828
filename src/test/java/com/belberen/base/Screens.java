package com.belberen.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;
import com.belberen.utils.CustomIconifiedText;
import com.belberen.utils.Globals;
import com.belberen.utils.UserProfile;
import com.renredor.mobilepaymentsapp.SetPayMain;
import com.renredor.mobilepaymentsapp.TestSupport;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Test helper: starts the configuration menu as SetPay does and follows the screens it opens. */
public final class Screens {
    private Screens() {
    }

    /** SetPayMain (registered unless featureMask is negative) with a user signed in to the host,
     *  of the given mask; config(): its Config menu item opens SetPay's configuration menu. */
    public static Activity main(int featureMask, int securityMask) {
        if (featureMask >= 0)
            TestSupport.registerLicence(RuntimeEnvironment.getApplication(), featureMask);
        BelbeRenBaseActivity.unregistered = false;
        Activity main = Robolectric.buildActivity(SetPayMain.class).setup().get();
        shadowOf(main).getNextStartedActivity(); // the sign-in or registration screen
        Globals.context = main.getApplicationContext(); // as initSettings leaves it
        UserProfile user = new UserProfile(); // as SetPay's server sign-in stores its user
        user.UserName = TestSupport.USER;
        user.SecurityMask = securityMask;
        Globals.addNewUser(main, user);
        Globals.currentUser = Globals.getUserProfile(main, TestSupport.USER);
        return main;
    }

    public static Activity config(int featureMask, int securityMask) {
        Activity main = main(featureMask, securityMask);
        shadowOf(main).clickMenuItem(com.renredor.mobilepaymentsapp.R.id.actionbar_config);
        return follow(main, com.renredor.mobilepaymentsapp.ConfigureActivity.class);
    }

    /** Builds the activity that from started last, which must be of the given type. */
    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Hands a finished child's result back to the activity that started it for a result. */
    public static void returnResult(Activity child, Activity parent) {
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    public static void clickRow(Activity activity, String label) {
        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (((CustomIconifiedText) list.getItemAtPosition(i)).getText().equals(label)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle();
                return;
            }
        }
        fail("no row " + label);
    }

    public static void clickRow(Activity activity, int labelId) {
        clickRow(activity, activity.getString(labelId));
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    public static void setText(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The message of the latest alert, "" when there is none. */
    public static String dialogMessage() {
        CharSequence message = dialog() == null ? null : shadowOf(dialog()).getMessage();
        return message == null ? "" : message.toString();
    }

    public static void clickDialog(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

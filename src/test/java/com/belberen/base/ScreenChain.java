package com.belberen.base;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import java.util.ArrayDeque;
import java.util.Deque;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Test helper: plays the host's part for a chain of screens, starting each activity that the
 *  top one asks for and handing its result back when it finishes. */
final class ScreenChain {
    private final Deque<Object[]> stack = new ArrayDeque<>(); // controller, intent, request code
    final java.util.List<Class<?>> started = new java.util.ArrayList<>();
    int resultCode; // the result of the last screen that finished
    Intent result;

    /** The app's state when a library screen is started: SetPay's brand and card tables as SetPayMain
     *  leaves them, a licence with every tender, a signed-in user with every right. */
    static void asSetPay(android.app.Application app) {
        com.belberen.utils.Globals.brand = "SetPay";
        com.belberen.utils.SettingsConstants.loadBins();
        com.belberen.utils.SettingsConstants.loadCardTypes();
        com.renredor.mobilepaymentsapp.TestSupport.registerLicence(app, 0xFF);
        com.belberen.utils.ProcessorInfo.setProcessorInfoMask(app, com.belberen.utils.ProcessorInfo.MAX_PROCESSOR_MASK);
        com.belberen.utils.Globals.updateSetting(app, "SignatureCapture", "1");
        com.belberen.utils.Globals.updateSetting(app, "Gps", "1");
        com.belberen.utils.Globals.currentUser = new com.belberen.utils.UserProfile();
        com.belberen.utils.Globals.currentUser.SecurityMask = 0x7FFFFFFF;
    }

    /** The credit menu's row, then the credit screen keyed with a card and an amount; returns the gateway's answer. */
    String keyed(android.app.Application app, String row, String card, String digits, String approval) throws Exception {
        start(new Intent(app, CreditTransactionsActivity.class), -1).row(row);
        ((android.widget.EditText) top().findViewById(R.id.cardNumber)).setText(card);
        ((android.widget.EditText) top().findViewById(R.id.expDate)).setText("1230");
        amount(digits);
        if (approval != null)
            ((android.widget.EditText) top().findViewById(R.id.approvalCode)).setText(approval);
        top().findViewById(R.id.submit).performClick();
        return ok();
    }

    /** The newest record of a log file. */
    static com.belberen.utils.Transaction last(android.content.Context context, String file) {
        java.util.Vector<com.belberen.utils.Transaction> v = new java.util.Vector<>();
        com.belberen.utils.Globals.getAllTransactions(context, v, file);
        return v.isEmpty() ? null : v.firstElement();
    }

    Activity top() {
        return ((ActivityController<?>) stack.peek()[0]).get();
    }

    /** Starts a screen as its caller would (request -1: no result wanted), then settles. */
    ScreenChain start(Intent intent, int request) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        if (!stack.isEmpty())
            ((ActivityController<?>) stack.peek()[0]).pause().stop();
        started.add(type);
        stack.push(new Object[] {Robolectric.buildActivity(type, intent).setup(), intent, request});
        return settle();
    }

    /** Idles the main looper, follows started activities and returns results, until nothing changes. */
    ScreenChain settle() throws Exception {
        for (int quiet = 0; quiet < 4 && !stack.isEmpty();) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult next = shadowOf(top()).getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent() != null
                    && next.intent.getComponent().getPackageName().equals(top().getPackageName())) {
                start(next.intent, next.requestCode);
                quiet = 0;
            } else if (top().isFinishing()) {
                Object[] s = stack.pop();
                ShadowActivity done = shadowOf(((ActivityController<?>) s[0]).get());
                resultCode = done.getResultCode();
                result = done.getResultIntent();
                ((ActivityController<?>) s[0]).pause().stop().destroy();
                if (!stack.isEmpty()) {
                    if ((int) s[2] >= 0)
                        shadowOf(top()).receiveResult((Intent) s[1], done.getResultCode(), done.getResultIntent());
                    ((ActivityController<?>) stack.peek()[0]).restart().resume();
                }
                quiet = 0;
            } else
                quiet++;
        }
        return this;
    }

    /** Keys an amount into the screen's amount field digit by digit, as its keyboard does ("1250" is 12.50). */
    ScreenChain amount(String digits) throws Exception {
        android.widget.EditText field = top().findViewById(R.id.amount);
        for (char c : digits.toCharArray())
            field.append(String.valueOf(c));
        return settle();
    }

    /** Clicks the list row that shows the given text. */
    ScreenChain row(String text) throws Exception {
        ListView list = top().findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++)
            if (android.text.TextUtils.equals(((com.belberen.utils.CustomIconifiedTextView) list.getChildAt(i)).getText(), text)) {
                list.performItemClick(list.getChildAt(i), i, i);
                return settle();
            }
        throw new AssertionError("no row " + text + " on " + top() + " after " + started);
    }

    /** Clicks the list row at a position; returns the number of rows. */
    int pick(int position) throws Exception {
        ListView list = top().findViewById(android.R.id.list);
        int rows = list.getAdapter() == null ? 0 : list.getAdapter().getCount();
        if (position >= 0) {
            list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
            settle();
        }
        return rows;
    }

    /** Chooses the top screen's options-menu item that shows the given title. */
    ScreenChain menu(String title) throws Exception {
        org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(top());
        top().onCreateOptionsMenu(menu);
        top().onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                top().onOptionsItemSelected(menu.getItem(i));
                return settle();
            }
        throw new AssertionError("no menu item " + title);
    }

    /** Waits for an alert with a positive button (e.g. a gateway's reply), answers it and returns its message. */
    String ok() throws Exception {
        for (int i = 0; i < 400; i++) {
            settle();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            if (d != null && d.isShowing() && d.getButton(DialogInterface.BUTTON_POSITIVE) != null
                    && d.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility() == android.view.View.VISIBLE) {
                String message = String.valueOf(shadowOf(d).getMessage());
                d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                settle();
                return message;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no answer on " + top());
    }
}

package com.renredor.mobilepaymentsapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.util.ArrayDeque;
import java.util.Deque;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts SetPay under Robolectric, doing the host's part and no more: grants the manifest's
 * permissions as an install would, starts the launcher activity, starts each activity that the
 * app asks for and hands its result back, and prints each screen it reaches (class, title and
 * visible texts). It ends when the app has ended or waits for the user.
 * Not part of the test suite (surefire runs *Test classes); the README gives its command.
 */
@RunWith(AppTestRunner.class)
public class SetPayLauncher {

    /** One running activity and how it was asked for. */
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    private final Deque<Screen> stack = new ArrayDeque<>();
    private String lastShown = "";

    @Test
    public void launch() throws Exception {
        HostStubProcess.start();
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        String[] permissions = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        if (permissions != null) {
            shadowOf(app).grantPermissions(permissions);
        }
        start(pm.getLaunchIntentForPackage(app.getPackageName()), -1);
        int quiet = 0;
        while (!stack.isEmpty() && quiet < 20) {
            boolean changed = step(app);
            printScreen();
            quiet = changed ? 0 : quiet + 1;
        }
        System.out.println(stack.isEmpty() ? "== the app has ended" : "== waiting for the user; the launcher stops here");
    }

    /** Runs the main looper, then starts or ends activities as the app asked. */
    private boolean step(Application app) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(100); // lets the app's own background threads answer
        shadowOf(Looper.getMainLooper()).idle();
        Screen top = stack.peek();
        ShadowActivity.IntentForResult next = shadowOf(top.controller.get()).getNextStartedActivityForResult();
        if (next != null) {
            start(next.intent, next.requestCode);
            return true;
        }
        Activity activity = top.controller.get();
        if (activity.isFinishing()) {
            ShadowActivity shadow = shadowOf(activity);
            stack.pop();
            top.controller.pause().stop().destroy();
            System.out.println("== finished " + activity.getClass().getName() + " (result " + shadow.getResultCode() + ")");
            Screen parent = stack.peek();
            if (parent != null) {
                if (top.requestCode >= 0) {
                    shadowOf(parent.controller.get()).receiveResult(top.intent, shadow.getResultCode(), shadow.getResultIntent());
                }
                parent.controller.restart().resume();
            }
            return true;
        }
        return false;
    }

    private void start(Intent intent, int requestCode) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : info != null ? info.activityInfo.name : null;
        if (name == null) {
            System.out.println("== outside the app: " + intent);
            return;
        }
        Screen parent = stack.peek();
        if (parent != null) {
            parent.controller.pause().stop();
        }
        Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
        stack.push(new Screen(Robolectric.buildActivity(type, intent).setup(), intent, requestCode));
    }

    private void printScreen() {
        if (stack.isEmpty()) {
            return;
        }
        Activity activity = stack.peek().controller.get();
        StringBuilder text = new StringBuilder();
        text.append("== ").append(activity.getClass().getName()).append(": ").append(activity.getTitle()).append('\n');
        appendTexts(activity.getWindow().getDecorView(), text);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            text.append("  [dialog]\n");
            appendTexts(dialog.getWindow().getDecorView(), text);
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) {
            text.append("  [toast] ").append(toast).append('\n');
        }
        if (!text.toString().equals(lastShown)) {
            lastShown = text.toString();
            System.out.print(lastShown);
        }
    }

    private static void appendTexts(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence value = textView.getText();
            if (value.length() == 0 && view instanceof EditText && textView.getHint() != null) {
                value = "(" + textView.getHint() + ")";
            }
            if (value.length() > 0) {
                out.append("  ").append(view instanceof EditText ? "[field] " : "").append(value).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                appendTexts(group.getChildAt(i), out);
            }
        }
    }
}

package com.belberen.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;
import com.belberen.utils.Globals;
import com.renredor.mobilepaymentsapp.AppTestRunner;
import com.renredor.mobilepaymentsapp.TestSupport;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

/** Advanced: host choice, application mode, trace and sending the log. */
@RunWith(AppTestRunner.class)
public class AdvancedScreensTest {

    @Test
    public void hostIsChosenOnlyThroughTheRegistrationCodeAndApplicationModeIsSaved() {
        Activity setup = setupOf(Screens.config(0xFF, Integer.MAX_VALUE));
        Screens.clickRow(setup, R.string.Advanced);
        Activity advanced = Screens.follow(setup, AdvancedActivity.class);
        Screens.clickRow(advanced, R.string.Network_Settings);
        Activity network = Screens.follow(advanced, NetworkSettingsActivity.class);
        assertFalse(network.findViewById(R.id.choices).isEnabled());

        Screens.clickRow(advanced, R.string.Application_Mode);
        Activity mode = Screens.follow(advanced, ApplicationModeActivity.class);
        ((Spinner) mode.findViewById(R.id.choices)).setSelection(1);
        Screens.click(mode, R.id.save);
        assertEquals("1", Globals.getSetting(mode, "ApplicationModeIndex"));

        // the free registration screen's code name opens the host choice
        Activity registration = Robolectric.buildActivity(InitialRegistrationActivity.class).setup().get();
        Screens.setText(registration, R.id.first_name, "M2001M");
        Screens.click(registration, R.id.submit);
        network = Screens.follow(registration, NetworkSettingsActivity.class);
        Spinner host = network.findViewById(R.id.choices);
        assertTrue(host.isEnabled());
        host.setSelection(1);
        Screens.click(network, R.id.save);
        assertEquals("webtest.payhost.example", Globals.getHostAddress(network));
    }

    @Test
    public void traceIsReviewedAndClearedAndTheLogIsSent() throws Exception {
        Activity config = Screens.config(0xFF, Integer.MAX_VALUE);
        Globals.logMessage(config, "Reader disconnected");
        Screens.clickRow(config, R.string.Maintenance);
        Activity maintenance = Screens.follow(config, MaintenanceActivity.class);
        Screens.clickRow(maintenance, R.string.Review_Trace);
        TraceActivity trace = Screens.follow(maintenance, TraceActivity.class);
        TextView text = trace.findViewById(R.id.text);
        assertTrue(text.getText().toString().contains("Reader disconnected"));
        trace.onOptionsItemSelected(new RoboMenuItem(0)); // Clear trace
        assertEquals("", text.getText().toString());
        assertFalse(Globals.getTrace(trace).contains("Reader disconnected"));

        Screens.clickRow(config, R.string.Support);
        Activity support = Screens.follow(config, SupportActivity.class);
        Screens.clickRow(support, R.string.Send_Log);
        Activity sending = Screens.follow(support, SendingLogPopupActivity.class);
        TestSupport.waitFor(sending::isFinishing);
        Intent chooser = shadowOf(sending).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"log-recipient-1@mail.example", "log-recipient-2@mail.example"},
                mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(android.os.Build.MODEL));
    }

    private static Activity setupOf(Activity config) {
        Screens.clickRow(config, R.string.Setup);
        return Screens.follow(config, SetupActivity.class);
    }
}

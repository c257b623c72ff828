package com.belberen.base;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import com.belberen.utils.Globals;
import com.renredor.mobilepaymentsapp.AppTestRunner;
import com.renredor.mobilepaymentsapp.SetPayMain;
import com.renredor.mobilepaymentsapp.SetPayScreens;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class SupportActivityTest extends SetPayScreens {

    /** The support screen of SetPayMain's menu, with one of its rows tapped. */
    private Activity openFromSupport(int row) throws Exception {
        SetPayMain main = openApp();
        shadowOf(main).clickMenuItem(com.renredor.mobilepaymentsapp.R.id.actionbar_support);
        SupportActivity support = (SupportActivity) follow(main);
        clickRow(support.getListView(), row);
        return follow(support);
    }

    @Test
    public void helpDesk() throws Exception {
        Activity helpDesk = openFromSupport(1);
        type(helpDesk.getWindow().getDecorView(), R.id.terminalName, "Help line");
        type(helpDesk.getWindow().getDecorView(), R.id.terminalPhone, "5550100");
        click(helpDesk.getWindow().getDecorView(), R.id.save);
        assertEquals("Help line", Globals.getSetting(app, "TermHelpName"));
        assertEquals("5550100", Globals.getSetting(app, "TermHelpNumber"));
    }

    /** Send Log hands the error log to a mail app. */
    @Test
    public void sendLog() throws Exception {
        Activity sending = openFromSupport(4);
        waitUntil(() -> shadowOf(sending).peekNextStartedActivity() != null);
        Intent send = shadowOf(sending).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("CA CRASH", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}

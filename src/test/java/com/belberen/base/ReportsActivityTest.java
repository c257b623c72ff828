package com.belberen.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.renredor.mobilepaymentsapp.AppTestRunner;
import com.renredor.mobilepaymentsapp.SetPayMain;
import com.renredor.mobilepaymentsapp.SetPayScreens;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class ReportsActivityTest extends SetPayScreens {

    private static String grandTotal(Activity report) {
        LinearLayout rows = (LinearLayout) report.findViewById(R.id.linearLayout);
        View last = rows.getChildAt(rows.getChildCount() - 1);
        return ((TextView) last.findViewById(R.id.reportitem_nettotal)).getText().toString();
    }

    /** SetPayMain's "transaction list" shows the day report; a clerk filter narrows it and the
     *  report goes out by mail. */
    @Test
    public void dayReportFilteredAndMailed() throws Exception {
        SetPayMain main = signIn();
        sale("10.00");
        sale("2.50");
        shadowOf(main).clickMenuItem(com.renredor.mobilepaymentsapp.R.id.actionbar_transaction_list);
        Activity report = follow(main);
        assertEquals("$12.50", grandTotal(report));

        type(report.getWindow().getDecorView(), R.id.clerkNumber, "7");
        ((ReportsActivity) report).onDrawerClosed();
        assertEquals("$0.00", grandTotal(report));
        type(report.getWindow().getDecorView(), R.id.clerkNumber, "");
        ((ReportsActivity) report).onDrawerClosed();

        long since = System.currentTimeMillis() - 1000;
        shadowOf(report).clickMenuItem(3); // Email Report
        Activity email = follow(report);
        type(email.getWindow().getDecorView(), R.id.sendFrom, "shop@shop.example");
        type(email.getWindow().getDecorView(), R.id.sendTo, "owner@shop.example");
        click(email.getWindow().getDecorView(), R.id.submit);
        String mail = nextMail(since);
        assertTrue(mail, mail.contains("To: owner@shop.example"));
        assertTrue(mail, mail.contains("$12.50"));
    }
}

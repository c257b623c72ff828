package com.renredor.mobilepaymentsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import com.belberen.utils.Globals;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class SupportActivityTest extends SetPayScreens {

    private Activity openFromSupport(int row) throws Exception {
        SupportActivity support = start(SupportActivity.class, new Intent(app, SupportActivity.class));
        clickRow(support.getListView(), row);
        return follow(support);
    }

    @Test
    public void faqPage() throws Exception {
        openApp();
        Activity faq = openFromSupport(0);
        assertEquals("https://payments.example/ayuda/#FAQ", shadowOf((WebView) faq.findViewById(R.id.faqWebView)).getLastLoadedUrl());
    }

    /** RBM's list starts with Card Type Info: its second row opens the FAQ and its last goes back. */
    @Test
    public void rbmRows() throws Exception {
        openApp();
        Globals.brand = "RBM";
        SupportActivity support = start(SupportActivity.class, new Intent(app, SupportActivity.class));
        clickRow(support.getListView(), 1);
        assertEquals(FAQActivity.class.getName(), shadowOf(support).getNextStartedActivity().getComponent().getClassName());
        clickRow(support.getListView(), 4);
        assertTrue(support.isFinishing());
    }

    /** The support mail goes out from the typed address and names the typed name. */
    @Test
    public void supportEmail() throws Exception {
        openApp();
        Activity form = openFromSupport(1);
        type(form.getWindow().getDecorView(), R.id.name, "Jane Doe");
        type(form.getWindow().getDecorView(), R.id.email, "jane@shop.example");
        type(form.getWindow().getDecorView(), R.id.issue_discription, "Printer offline");
        long since = System.currentTimeMillis() - 1000;
        click(form.getWindow().getDecorView(), R.id.send);
        String mail = nextMail(since);
        assertTrue(mail, mail.contains("From: jane@shop.example\nTo: support@company.example"));
        assertTrue(mail, mail.contains("Jane Doe") && mail.contains("Printer offline"));
    }
}

package com.belberen.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;
import com.belberen.utils.Globals;
import com.renredor.mobilepaymentsapp.AppTestRunner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** Support (from SetPayMain's own menu), help desk, text, HALO, fraud control and input screens. */
@RunWith(AppTestRunner.class)
public class SupportScreensTest {

    @Test
    public void supportShowsHelpDeskCardInfoAndAbout() {
        Activity main = Screens.main(0xFF, Integer.MAX_VALUE);
        Globals.updateSetting(main, "CompanyId", "C-778");
        shadowOf(main).clickMenuItem(com.renredor.mobilepaymentsapp.R.id.actionbar_support);
        Activity support = Screens.follow(main, SupportActivity.class);
        Screens.clickRow(support, R.string.Help_Desk_Info);
        Activity helpDesk = Screens.follow(support, HelpDeskActivity.class);
        Screens.setText(helpDesk, R.id.terminalName, "Terminal desk");
        Screens.setText(helpDesk, R.id.terminalPhone, "555-0100");
        Screens.click(helpDesk, R.id.save);
        Screens.clickRow(support, R.string.Help_Desk_Info);
        helpDesk = Screens.follow(support, HelpDeskActivity.class);
        assertEquals("555-0100", text(helpDesk, R.id.terminalPhone));

        Screens.clickRow(support, R.string.Card_Type_Info);
        assertEquals(support.getString(R.string.Card_Type_Info_Data), text(Screens.follow(support, TextActivity.class), R.id.text));
        Screens.clickRow(support, R.string.About);
        String about = text(Screens.follow(support, TextActivity.class), R.id.text);
        assertTrue(about, about.contains(support.getString(R.string.Customer_Id) + ": C-778"));
    }

    @Test
    public void haloLimitsAndFraudControlAreSaved() {
        Activity config = Screens.config(0xFF, Integer.MAX_VALUE);
        Screens.clickRow(config, R.string.Security);
        Activity security = Screens.follow(config, SecurityActivity.class);
        Screens.clickRow(security, R.string.Halo);
        Activity halo = Screens.follow(security, HaloActivity.class);
        Screens.setText(halo, R.id.saleHalo, "100.00");
        Screens.setText(halo, R.id.returnHalo, "50.00");
        Screens.click(halo, R.id.save);
        assertEquals("100.00", Globals.getSetting(halo, "SaleHALO"));
        assertEquals("50.00", Globals.getSetting(halo, "ReturnHALO"));

        Screens.clickRow(security, R.string.Fraud_Control);
        Activity fraud = Screens.follow(security, FraudControlActivity.class);
        String cardPresent = Globals.getSetting(fraud, "CardPresentIndex");
        ((Spinner) fraud.findViewById(R.id.cardPresent)).setSelection(2); // do not ask
        ((Spinner) fraud.findViewById(R.id.avs)).setSelection(2); // card not present
        Screens.click(fraud, R.id.save);
        assertEquals(fraud.getString(R.string.Card_Present_AVS_Warning), Screens.dialogMessage());
        assertEquals(cardPresent, Globals.getSetting(fraud, "CardPresentIndex")); // refused
        assertFalse(fraud.isFinishing()); // the choices stay to be mended
        Screens.clickDialog(DialogInterface.BUTTON_POSITIVE);
        ((Spinner) fraud.findViewById(R.id.avs)).setSelection(3); // do not ask
        ((Spinner) fraud.findViewById(R.id.truncation)).setSelection(1);
        Screens.click(fraud, R.id.save);
        assertTrue(fraud.isFinishing());
        assertEquals("2", Globals.getSetting(fraud, "CardPresentIndex"));
        assertEquals("1", Globals.getSetting(fraud, "CardTruncationIndex"));
    }

    @Test
    public void inputReturnsTheTypedTextAsTheResultAction() {
        Activity app = Screens.main(0xFF, Integer.MAX_VALUE);
        Intent intent = new Intent(app, InputActivity.class); // as the void of the credit menu asks for an id
        intent.putExtra("title", app.getString(R.string.Transaction_Id));
        intent.putExtra("label", app.getString(R.string.Enter_Transaction_Id));
        intent.putExtra("type", 2);
        intent.putExtra("length", 9);
        Activity input = Robolectric.buildActivity(InputActivity.class, intent).setup().get();
        assertEquals(app.getString(R.string.Enter_Transaction_Id), text(input, R.id.inputLbl));
        Screens.setText(input, R.id.input, "1234567890");
        Screens.click(input, R.id.submit);
        assertEquals(Activity.RESULT_OK, shadowOf(input).getResultCode());
        assertEquals("123456789", shadowOf(input).getResultIntent().getAction());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

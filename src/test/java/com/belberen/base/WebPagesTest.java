package com.belberen.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.TextView;
import com.belberen.utils.FeatureManager;
import com.belberen.utils.FeatureUpdateProcessingDialogActivity;
import com.belberen.utils.Globals;
import com.renredor.mobilepaymentsapp.AppTestRunner;
import com.renredor.mobilepaymentsapp.TestSupport;
import com.renredor.mobilepaymentsapp.HostStubProcess;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** Feature options and the web pages: the page's completion hands on to registration or the
 *  feature update, which the licence server refuses. */
@RunWith(AppTestRunner.class)
public class WebPagesTest {

    @BeforeClass
    public static void host() throws Exception {
        HostStubProcess.start();
    }

    @Test
    public void upgradePageHandsTheBoughtLicenceToRegistrationWhichTheServerRefuses() throws Exception {
        Activity config = Screens.config(-1, Integer.MAX_VALUE); // unregistered
        Screens.clickRow(config, R.string.Supported_Processors);
        assertEquals("https://www.payhost.example/vendormanager/helpers/Documents/ProcessorList.aspx",
                loadedUrl(Screens.follow(config, WebProcessActivity.class)));
        Screens.clickRow(config, R.string.Get_Hardware);
        assertTrue(loadedUrl(Screens.follow(config, WebProcessActivity.class)).contains("/helpers/hardware/default.aspx?HardwareId="));

        Screens.clickRow(config, R.string.Upgrade_App);
        WebProcessActivity upgrade = Screens.follow(config, WebProcessActivity.class);
        String page = loadedUrl(upgrade);
        assertTrue(page, page.startsWith("https://www.payhost.example/vendormanager/helpers/upgrade/default.aspx?HardwareId="));
        finishPage(upgrade, "https://www.payhost.example/vendormanager/helpers/upgrade/DONE.aspx?ResponseCode=1&LicenseKey=ABCD-EFGH-JKLM&PhoneNumber=5551234567");
        Activity registration = Screens.follow(upgrade, RegistrationActivity.class);
        assertEquals("ABCD-EFGH-JKLM", ((TextView) registration.findViewById(R.id.license_number)).getText().toString());
        assertEquals("5551234567", ((TextView) registration.findViewById(R.id.phone_number)).getText().toString());
        Screens.click(registration, R.id.submit);
        TestSupport.waitFor(() -> Screens.dialogMessage().contains("licence"));
        assertEquals("The licence key was not accepted.", Screens.dialogMessage());
        assertFalse(FeatureManager.isRegistered(registration));
        assertFalse(registration.isFinishing());
    }

    @Test
    public void servicesPageEndsInAFeatureUpdateThatIsRefusedAndOtherEndsCloseThePage() throws Exception {
        Activity config = Screens.config(2, Integer.MAX_VALUE);
        Screens.clickRow(config, R.string.Feature_Options);
        Activity options = Screens.follow(config, FeatureOptionsActivity.class);
        Screens.clickRow(options, R.string.Add_Features_Options);
        WebProcessActivity services = Screens.follow(options, WebProcessActivity.class);
        assertTrue(loadedUrl(services).contains("/helpers/services/default.aspx?MerchantId=" + Globals.getSetting(services, "MerchantId") + "&TerminalId=TID2002&Identification=TESTDEVICE01"));
        finishPage(services, "https://www.payhost.example/vendormanager/helpers/services/DONE.aspx?ResponseCode=1");
        Activity update = Screens.follow(services, FeatureUpdateProcessingDialogActivity.class);
        TestSupport.waitFor(() -> Screens.dialogMessage().contains("licence"));
        Screens.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(update).getResultCode());
        Screens.returnResult(update, services);
        assertTrue(services.isFinishing());
        assertEquals(2, Globals.getSettingInt(update, "FeatureMask"));

        Screens.clickRow(options, R.string.Add_Features_Options);
        services = Screens.follow(options, WebProcessActivity.class);
        finishPage(services, "https://www.payhost.example/vendormanager/helpers/services/DONE.aspx?ResponseCode=0");
        assertTrue(services.isFinishing());
        assertEquals(null, shadowOf(services).getNextStartedActivity());

        Activity registration = Robolectric.buildActivity(InitialRegistrationActivity.class).setup().get();
        Screens.click(registration, R.id.privacy_policy);
        assertEquals("https://www.payhost.example/chargeanywheremanager/helpers/Documents/PrivacyPolicy.html",
                loadedUrl(Screens.follow(registration, PrivacyPolicyActivity.class)));
    }

    private static String loadedUrl(Activity page) {
        return shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    /** The page's last redirect, as the WebView reports it to the client the screen installed. */
    private static void finishPage(Activity page, String url) {
        WebView view = page.findViewById(R.id.webview);
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        Screens.idle();
    }
}

package com.belberen.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;
import com.belberen.utils.FeatureManager;
import com.belberen.utils.Globals;
import com.renredor.mobilepaymentsapp.AppTestRunner;
import com.renredor.mobilepaymentsapp.HostStubProcess;
import com.renredor.mobilepaymentsapp.SetPayMain;
import com.renredor.mobilepaymentsapp.TestSupport;
import com.renredor.mobilepaymentsapp.UserLoginActivity;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The licence: registration from a fresh start, the refused key, unregistering, the free registration. */
@RunWith(AppTestRunner.class)
public class RegistrationActivityTest {

    @BeforeClass
    public static void startHost() throws Exception {
        HostStubProcess.start();
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : "";
    }

    @Test
    public void freshInstallOpensRegistrationWhoseKeyTheServerRefusesAndTheAppCloses() throws Exception {
        Activity main = Robolectric.buildActivity(SetPayMain.class).setup().get();
        Intent request = shadowOf(main).getNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), request.getComponent().getClassName());

        Activity registration = Robolectric.buildActivity(RegistrationActivity.class, request).setup().get();
        ((EditText) registration.findViewById(R.id.license_number)).setText("ABCD1234EFGH");
        ((EditText) registration.findViewById(R.id.phone_number)).setText("555 0100");
        registration.findViewById(R.id.submit).performClick();
        assertTrue(TestSupport.waitFor(() -> dialogMessage().contains("not accepted")));
        assertFalse(FeatureManager.isRegistered(registration));
        assertFalse(registration.isFinishing());

        registration.findViewById(R.id.cancel).performClick();
        shadowOf(main).receiveResult(request, shadowOf(registration).getResultCode(), null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void emptyOrMalformedKeyIsRefusedOnTheScreen() {
        Activity registration = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        registration.findViewById(R.id.submit).performClick();
        assertEquals(registration.getString(R.string.Enter_License), dialogMessage());
        ((EditText) registration.findViewById(R.id.license_number)).setText("ABCD-12");
        registration.findViewById(R.id.submit).performClick();
        assertEquals(registration.getString(R.string.Invalid_License_Number), dialogMessage());
    }

    @Test
    public void behindTheLicenceSetPayMainGoesOnToSignIn() {
        TestSupport.registerLicence(RuntimeEnvironment.getApplication(), 2);
        Activity main = Robolectric.buildActivity(SetPayMain.class).setup().get();
        assertEquals(UserLoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unregisterClearsTheLicence() {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.registerLicence(app, 2);
        Intent intent = new Intent(app, RegistrationActivity.class).putExtra("_registration", "false");
        Robolectric.buildActivity(RegistrationActivity.class, intent).setup();
        assertFalse(FeatureManager.isRegistered(app));
        assertTrue(BelbeRenBaseActivity.unregistered);
        assertEquals(app.getString(R.string.Unregistration_Complete), dialogMessage());
    }

    @Test
    public void freeRegistrationStoresTheProfileAndThePopupLeadsToTheLicenceKey() throws Exception {
        Activity free = Robolectric.buildActivity(InitialRegistrationActivity.class).setup().get();
        ((EditText) free.findViewById(R.id.first_name)).setText("Ann");
        ((EditText) free.findViewById(R.id.last_name)).setText("Lee & Co");
        ((EditText) free.findViewById(R.id.email_address)).setText("ann+lee@shop.example");
        free.findViewById(R.id.submit).performClick();
        assertTrue(TestSupport.waitFor(() -> dialogMessage().equals(free.getString(R.string.Thank_You_For_Downloading))));
        String sent = new String(Files.readAllBytes(Paths.get("target/host/registrations", Globals.hardwareId + ".txt")), StandardCharsets.UTF_8);
        assertTrue(sent, sent.contains("LastName=Lee & Co,") && sent.contains("EmailAddress=ann+lee@shop.example,"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ann+lee@shop.example", Globals.getSetting(free, "ProfileName"));
        assertEquals(Activity.RESULT_OK, shadowOf(free).getResultCode());

        Activity popup = Robolectric.buildActivity(PopupRegistrationInstructionActivity.class).setup().get();
        popup.findViewById(R.id.upgrades).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent next = shadowOf(popup).getNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(((TextView) popup.findViewById(R.id.freeApp)).isShown());
    }
}

package com.belberen.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Environment;
import com.belberen.utils.FeatureManager;
import com.belberen.utils.Globals;
import com.belberen.utils.Transaction;
import com.renredor.mobilepaymentsapp.AppTestRunner;
import com.renredor.mobilepaymentsapp.TestSupport;
import com.renredor.mobilepaymentsapp.HostStubProcess;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The library's maintenance screen, opened from SetPay's configuration menu. */
@RunWith(AppTestRunner.class)
public class MaintenanceScreensTest {

    @BeforeClass
    public static void host() throws Exception {
        HostStubProcess.start();
    }

    @Test
    public void rotateLogsMovesTheDayToTheArchive() throws Exception {
        Activity maintenance = maintenance();
        Transaction sale = new Transaction();
        sale.setTransactionId("1001");
        Globals.addNewTransaction(maintenance, sale, "CurrentDay.dat");
        Screens.clickRow(maintenance, R.string.Rotate_Logs);
        TestSupport.waitFor(() -> !Screens.dialogMessage().isEmpty());
        assertEquals(maintenance.getString(R.string.Rotating_Logs_Success), Screens.dialogMessage());
        Vector<Transaction> archived = new Vector<>();
        Globals.getAllTransactions(maintenance, archived, "CurrentDay.dat");
        assertTrue(archived.isEmpty());
        Globals.getAllTransactions(maintenance, archived, "Archive1.dat");
        assertEquals("1001", archived.get(0).getTransactionId());
    }

    @Test
    public void uniMagConfigIsFetchedFromTheVendorAndAFailedWriteIsReported() throws Exception {
        Activity maintenance = maintenance();
        File target = new File(Environment.getExternalStorageDirectory(), "IDT_uniMagCfg.xml");
        Screens.clickRow(maintenance, "Update AJR File");
        TestSupport.waitFor(() -> Screens.dialogMessage().contains("AJR"));
        assertEquals("AJR File Update Successful", Screens.dialogMessage());
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/IDT_uniMagCfg.xml").toPath()), Files.readAllBytes(target.toPath()));

        Screens.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(target.delete() && target.mkdir()); // the file can't be written
        Screens.clickRow(maintenance, "Update AJR File");
        TestSupport.waitFor(() -> Screens.dialogMessage().contains("AJR"));
        assertEquals("AJR File Update Failed", Screens.dialogMessage());
    }

    @Test
    public void unregisterClearsTheLicenceAndClosesTheMenus() {
        Activity config = Screens.config(0xFF, Integer.MAX_VALUE);
        Screens.clickRow(config, R.string.Maintenance);
        org.robolectric.android.controller.ActivityController<MaintenanceActivity> maintenance =
                org.robolectric.Robolectric.buildActivity(MaintenanceActivity.class,
                        org.robolectric.Shadows.shadowOf(config).getNextStartedActivity()).setup();
        Screens.clickRow(maintenance.get(), R.string.Unregister);
        Activity registration = Screens.follow(maintenance.get(), RegistrationActivity.class);
        assertEquals(registration.getString(R.string.Unregistration_Complete), Screens.dialogMessage());
        Screens.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(registration.isFinishing());
        assertFalse(FeatureManager.isRegistered(registration));
        assertEquals("", Globals.getSetting(registration, "LicenseKey"));
        maintenance.pause().resume();
        assertTrue(maintenance.get().isFinishing());
    }

    private static Activity maintenance() {
        Activity config = Screens.config(0xFF, Integer.MAX_VALUE);
        Screens.clickRow(config, R.string.Maintenance);
        return Screens.follow(config, MaintenanceActivity.class);
    }
}

package com.belberen.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.method.PasswordTransformationMethod;
import android.widget.CheckBox;
import android.widget.EditText;
import com.belberen.utils.CryptoUtils;
import com.belberen.utils.FeatureManager;
import com.belberen.utils.Globals;
import com.belberen.utils.UserProfile;
import com.belberen.utils.Utils;
import com.renredor.mobilepaymentsapp.AppTestRunner;
import com.renredor.mobilepaymentsapp.TestSupport;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Security: the library's local login, the first admin, users and their permissions, password expiry. */
@RunWith(AppTestRunner.class)
public class SecurityScreensTest {

    @Test
    public void lockOnALibraryScreenFirstAddsTheAdminThenUnlocksOnlyTheSignedInUser() {
        Activity setup = lockedSetup(0);
        Activity login = Screens.follow(setup, UserLoginActivity.class);
        Activity owner = Screens.follow(login, UserProfileActivity.class); // no admin yet
        enterPassword(owner, "Owner2024x");
        Screens.click(owner, R.id.save);
        assertEquals(owner.getString(R.string.New_User_Added), Screens.dialogMessage());
        Screens.clickDialog(DialogInterface.BUTTON_POSITIVE);
        Screens.returnResult(owner, login);
        assertEquals("admin", Globals.getUserProfile(login, "admin").UserName);

        Screens.setText(login, R.id.userName, "admin"); // not the user who was signed in
        Screens.setText(login, R.id.password, "Owner2024x");
        Screens.click(login, R.id.submit);
        assertEquals(login.getString(R.string.Invalid_Login), Screens.dialogMessage());
        // the host's user has no local password: the master password lets it in, to set one
        Screens.setText(login, R.id.userName, "clerk");
        Screens.setText(login, R.id.password, Utils.generateMasterPassword());
        Screens.click(login, R.id.submit);
        assertEquals(login.getString(R.string.Password_Expired_Message), Screens.dialogMessage());
        Screens.clickDialog(DialogInterface.BUTTON_NEGATIVE); // later
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(login.isFinishing());
    }

    @Test
    public void usersAreAddedGivenPermissionsEditedAndDeleted() {
        Activity config = Screens.config(0xFF, Integer.MAX_VALUE);
        addUser("admin", "Owner2024x", "0", UserProfile.ALL_ALLOWED, Utils.getTodaysJulianDay());
        Screens.clickRow(config, R.string.Security);
        Activity security = Screens.follow(config, SecurityActivity.class);
        Screens.clickRow(security, R.string.User_Management);
        Activity users = Screens.follow(security, UserManagementActivity.class);

        Screens.clickRow(users, R.string.Add_User);
        Activity profile = Screens.follow(users, UserProfileActivity.class);
        Screens.setText(profile, R.id.userName, "Cashier1");
        enterPassword(profile, "Till2024x");
        Screens.click(profile, R.id.editPermissions);
        Activity permissions = Screens.follow(profile, PermissionsActivity.class);
        ((CheckBox) permissions.findViewById(R.id.allowSetup)).setChecked(true);
        ((CheckBox) permissions.findViewById(R.id.cashTender)).setChecked(true);
        Screens.click(permissions, R.id.done);
        Screens.returnResult(permissions, profile);
        Screens.click(profile, R.id.save);
        Screens.clickDialog(DialogInterface.BUTTON_POSITIVE);
        UserProfile cashier = Globals.getUserProfile(profile, "cashier1");
        assertEquals(UserProfile.SETUP_ALLOWED, cashier.SecurityMask & UserProfile.SETUP_ALLOWED);
        assertEquals(UserProfile.CASH_TENDER_ALLOWED | UserProfile.CASH_SALE_ALLOWED | UserProfile.CASH_RETURN_ALLOWED,
                cashier.SecurityMask & 0x38);

        Screens.clickRow(users, R.string.Edit_User);
        shadowOf(Screens.dialog()).clickOnItem(java.util.Arrays.asList(Globals.getAllUserNames(users)).indexOf("cashier1"));
        Screens.idle();
        profile = Screens.follow(users, UserProfileActivity.class);
        assertTrue(((EditText) profile.findViewById(R.id.password)).getTransformationMethod() instanceof PasswordTransformationMethod);
        enterPassword(profile, "Till2025y");
        Screens.click(profile, R.id.save);
        assertEquals(profile.getString(R.string.User_Updated), Screens.dialogMessage());
        UserProfile edited = Globals.getUserProfile(profile, "cashier1");
        assertEquals(cashier.Password, edited.Password1);
        assertEquals(TestSupport.USER, Globals.currentUser.UserName); // the editor stays signed in

        Screens.clickRow(users, R.string.Delete_User);
        shadowOf(Screens.dialog()).clickOnItem(java.util.Arrays.asList(Globals.getAllUserNames(users)).indexOf("cashier1"));
        Screens.idle();
        Screens.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertNull(Globals.getUserProfile(users, "cashier1"));
    }

    @Test
    public void aRoleEditedWhileAchIsOffKeepsItsAchPermissions() {
        Screens.main(0xFF & ~FeatureManager.FEATURE_ACH, Integer.MAX_VALUE);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PermissionsActivity.class)
                .putExtra("isAdmin", false).putExtra("securityMask", UserProfile.ALL_ALLOWED);
        Activity permissions = Robolectric.buildActivity(PermissionsActivity.class, intent).setup().get();
        Screens.click(permissions, R.id.done);
        assertEquals(UserProfile.ACH_TENDER_ALLOWED | UserProfile.ACH_ECHECK_ALLOWED | UserProfile.ACH_SALE_ALLOWED,
                shadowOf(permissions).getResultIntent().getIntExtra("securityMask", 0) & 0x7);
    }

    @Test
    public void expiredPasswordIsChangedFromTheLock() {
        Activity setup = lockedSetup(Utils.getTodaysJulianDay() - 91);
        Activity login = Screens.follow(setup, UserLoginActivity.class);
        Screens.setText(login, R.id.userName, "admin");
        Screens.setText(login, R.id.password, "Owner2024x");
        Screens.click(login, R.id.submit);
        assertEquals(login.getString(R.string.Password_Expired_Message), Screens.dialogMessage());
        Screens.clickDialog(DialogInterface.BUTTON_POSITIVE); // update now
        Activity profile = Screens.follow(login, UserProfileActivity.class);
        enterPassword(profile, "Owner2024x"); // the same password keeps the old date
        Screens.click(profile, R.id.save);
        assertEquals(Long.toString(Utils.getTodaysJulianDay() - 91), Globals.getUserProfile(profile, "admin").PasswordExpiration);
        enterPassword(profile, "Fresh2025z");
        Screens.click(profile, R.id.save);
        assertEquals(Long.toString(Utils.getTodaysJulianDay()), Globals.getUserProfile(profile, "admin").PasswordExpiration);
    }

    /** Setup, a library list screen, resumed after the inactivity timeout; with adminPasswordDay,
     *  the admin, with a password of that day, is the signed-in user. */
    private static Activity lockedSetup(long adminPasswordDay) {
        Activity config = Screens.config(0xFF, Integer.MAX_VALUE);
        if (adminPasswordDay != 0) {
            addUser("admin", "Owner2024x", "0", UserProfile.ALL_ALLOWED, adminPasswordDay);
            Globals.currentUser = Globals.getUserProfile(config, "admin");
        }
        Screens.clickRow(config, R.string.Setup);
        ActivityController<SetupActivity> setup = Robolectric.buildActivity(SetupActivity.class,
                shadowOf(config).getNextStartedActivity()).setup();
        Globals.timedOut = true;
        setup.pause().resume();
        Screens.idle();
        return setup.get();
    }

    public static void addUser(String name, String password, String clerk, int mask, long passwordDay) {
        Context app = RuntimeEnvironment.getApplication();
        CryptoUtils crypto = new CryptoUtils(null);
        crypto.LoadKeyEncryptionKey(app);
        UserProfile user = new UserProfile();
        user.UserName = name;
        user.Password = crypto.EncryptString(password);
        user.ClerkNumber = clerk;
        user.SecurityMask = mask;
        user.PasswordExpiration = Long.toString(passwordDay);
        assertTrue(Globals.addNewUser(app, user));
    }

    private static void enterPassword(Activity profile, String password) {
        Screens.setText(profile, R.id.password, password);
        Screens.setText(profile, R.id.confirmPassword, password);
    }
}

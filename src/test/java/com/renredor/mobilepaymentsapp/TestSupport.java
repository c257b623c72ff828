package com.renredor.mobilepaymentsapp;

import android.content.Context;
import com.belberen.utils.FeatureManager;
import com.belberen.utils.Globals;

/** Shared test set-up: the state that a test, not the program, puts in place. */
public final class TestSupport {
    /** Sign-in user of the host stand-in (stubs/host/users.txt). */
    public static final String USER = "clerk";
    public static final String PASSWORD = "Clerk1234";

    private TestSupport() {
    }

    /** Puts the stored licence state in place, as an accepted activation would leave it: tests begin
     *  behind the licence. featureMask: CASH=1, CREDIT=2, DEBIT=4, GIFT=8, ACH=16, CHECK=32. */
    public static void registerLicence(Context context, int featureMask) {
        Globals.updateSetting(context, "LicenseKey", "TEST-TEST-TEST");
        Globals.updateSetting(context, "MerchantId", "MID1001");
        Globals.updateSetting(context, "TerminalId", "TID2002");
        Globals.updateSetting(context, "Identification", "TESTDEVICE01");
        FeatureManager.setFeatureMask(context, featureMask);
    }
}

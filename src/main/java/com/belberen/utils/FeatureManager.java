package com.belberen.utils;

import android.content.Context;

/**
 * FeatureManager
 * 
 * Holds the licence state and the feature mask that unlocks tenders. The bits follow the same
 * layout as ProcessorInfo's mask.
 * 
 * Registered means the "LicenseKey" setting (ca_settingsprefs) holds a key of the form
 * XXXX-XXXX-XXXX. Only RegistrationActivity writes it, after the licence server accepts the key,
 * and an unregister clears it.
 */
public class FeatureManager {

	public static final int FEATURE_CASH = 1;
	public static final int FEATURE_CREDIT = 2;
	public static final int FEATURE_GIFT = 8;
	public static final int FEATURE_ACH = 16;
	public static final int FEATURE_CHECK = 32;

	/**
	 * Held in memory. setFeatureMask writes it back to settings as a decimal string.
	 */
	private static int FeatureMask;

	/**
	 * Reads the stored setting itself, so it also works before Globals.initSettings.
	 */
	public static boolean isRegistered(Context context) {
		return Globals.getSetting(context, "LicenseKey").matches("\\w{4}-\\w{4}-\\w{4}");
	}

	public static void setFeatureMask(Context context, int featureMask) {
		FeatureMask = featureMask;
		Globals.updateSetting(context, "FeatureMask", "" + FeatureMask);
	}

	public static boolean isCashEnabled() {
		return (FeatureMask & FEATURE_CASH) != 0;
	}

	public static boolean isCreditEnabled() {
		return (FeatureMask & FEATURE_CREDIT) != 0;
	}

	public static boolean isGiftEnabled() {
		return (FeatureMask & FEATURE_GIFT) != 0;
	}

	public static boolean isAchEnabled() {
		return (FeatureMask & FEATURE_ACH) != 0;
	}

	/**
	 * Takes a SettingsConstants.TENDERTYPE_* value. Unknown types are not enabled.
	 */
	public static boolean isTenderEnabled(int tenderType) {
		switch (tenderType) {
		case SettingsConstants.TENDERTYPE_ACH:
			return isAchEnabled();
		case SettingsConstants.TENDERTYPE_CASH:
			return isCashEnabled();
		case SettingsConstants.TENDERTYPE_CHECK:
			return (FeatureMask & FEATURE_CHECK) != 0;
		case SettingsConstants.TENDERTYPE_CREDIT:
			return isCreditEnabled();
		case SettingsConstants.TENDERTYPE_GIFT:
			return isGiftEnabled();
		}
		return false;
	}
}

package com.belberen.base;

import android.app.Activity;

/**
 * Holds the base library's app-wide unregistered flag. Menus that are open close on resume once
 * it is set.
 */
public class BelbeRenBaseActivity extends Activity {

	/**
	 * Set by RegistrationActivity after an unregister, cleared after a registration.
	 */
	public static boolean unregistered = false;
}

/*
 * Plain data holder for a user account, with public fields that are read and written directly and
 * a set of permission bit flags used with SecurityMask.
 */
package com.belberen.utils;

public class UserProfile {
	public int dbId;
	public String UserName;
	public String Password;
	public String Password1;
	public String Password2;
	public String Password3;
	public String Password4;
	public String PasswordExpiration;
	public String ClerkNumber;
	public int SecurityMask;
	public String LockedOut;
	public boolean TimedLockout;
	/**
	 * Each flag is a distinct single bit, from bit 0 for ACH tender up to bit 29 for setup, so
	 * flags combine with bitwise OR without overlapping.
	 */
	public static final int ACH_TENDER_ALLOWED = 0x00000001;
	public static final int ACH_ECHECK_ALLOWED = 0x00000002;
	public static final int ACH_SALE_ALLOWED = 0x00000004;
	public static final int CASH_TENDER_ALLOWED = 0x00000008;
	public static final int CASH_RETURN_ALLOWED = 0x00000010;
	public static final int CASH_SALE_ALLOWED = 0x00000020;
	public static final int CREDIT_TENDER_ALLOWED = 0x00000040;
	public static final int CREDIT_AUTH_ONLY_ALLOWED = 0x00000080;
	public static final int CREDIT_FORCE_ALLOWED = 0x00000100;
	public static final int CREDIT_RETRY_ALLOWED = 0x00000200;
	public static final int CREDIT_RETURN_ALLOWED = 0x00000400;
	public static final int CREDIT_SALE_ALLOWED = 0x00000800;
	public static final int CREDIT_VOID_ALLOWED = 0x00001000;
	public static final int GIFT_TENDER_ALLOWED = 0x00002000;
	public static final int GIFT_ACTIVATE_ALLOWED = 0x00004000;
	public static final int GIFT_ADD_VALUE_ALLOWED = 0x00008000;
	public static final int GIFT_BALANCE_INQUIRY_ALLOWED = 0x00010000;
	public static final int GIFT_CHARGE_ALLOWED = 0x00020000;
	public static final int GIFT_DEACTIVATE_ALLOWED = 0x00040000;
	public static final int GIFT_REFUND_ALLOWED = 0x00080000;
	public static final int CHECK_TENDER_ALLOWED = 0x00100000;
	public static final int CHECK_SALE_ALLOWED = 0x00200000;
	public static final int CHECK_VERIFICATION_ALLOWED = 0x00400000;
	public static final int CHECK_GUARANTEE_ALLOWED = 0x00800000;
	public static final int REPORTS_ALLOWED = 0x01000000;
	public static final int LOGS_ALLOWED = 0x02000000;
	public static final int SECURITY_ALLOWED = 0x04000000;
	public static final int MAINTENANCE_ALLOWED = 0x08000000;
	public static final int FEATUREOPTIONS_ALLOWED = 0x10000000;
	public static final int SETUP_ALLOWED = 0x20000000;
	/**
	 * Sets bits 0 to 30, which covers every flag above plus bit 30, which no flag uses.
	 */
	public static final int ALL_ALLOWED = 0x7FFFFFFF;
	public UserProfile() {
		// String fields start empty rather than null, and TimedLockout starts false.
		UserName = "";
		Password = "";
		Password1 = "";
		Password2 = "";
		Password3 = "";
		Password4 = "";
		PasswordExpiration = "";
		ClerkNumber = "";
		// The default mask sets bits 0 to 23: every ACH, cash, credit, gift and check flag, but
		// none of reports, logs, security, maintenance, feature options or setup, which start at
		// bit 24.
		SecurityMask = 0x00FFFFFF;
		LockedOut = "";
		TimedLockout = false;
	}
}

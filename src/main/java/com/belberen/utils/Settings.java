/*
 * Keeps the app's settings as strings in one private SharedPreferences file and renders them as a
 * printable summary. Callers write with updateSetting and read with getSetting, using the public
 * key constants. getSetting falls back to getDefault's hard-coded value for any key never stored,
 * so clearSettings returns every setting to its default. Flags, indexes and amounts are all stored
 * as text, and readers parse them. getAllSettings reads most values through getSetting and a few
 * through Globals, maps numeric flags and indexes to resource strings, and joins the lines with
 * newlines.
 */
package com.belberen.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.belberen.base.R;

import java.util.Vector;

/**
 * Every instance opens the same named preference file, so instances built from any Context of the
 * app read and write the same stored values.
 */
public class Settings
{
	/**
	 * Assigned once in the constructor; every read, write and clear goes through this handle.
	 */
	private SharedPreferences prefs;
	/**
	 * This is the file name on the device. Changing it would point every instance at a new, empty
	 * file, and all settings would fall back to defaults.
	 */
	private static final String CA_SETTINGSPREFS = "ca_settingsprefs";	
	
	// Internal
    public static final String HOSTNAMEINDEX = "HostNameIndex";
    /**
     * The string value, not the constant's name, is the stored key. A constant can be renamed
     * freely, but changing its text leaves any value saved under the old text unreachable.
     */
    public static final String FIRST_RUN = "FirstRun";
    public static final String SEQUENCE_NUMBER = "SequenceNumber";
	public static final String GPS_ENABLED = "Gps";
	public static final String OFFLINE = "Offline";
	/**
	 * An unset value reads as today's day number from Utils.getTodaysJulianDay, written in
	 * decimal, so the default moves forward each day until a value is stored.
	 */
	public static final String KEY_ROTATION_DATE = "KeyRotationDate"; // Julian Day
	public static final String KEY_ROTATE_STATUS = "KeyRotateStatus";
	public static final String LAST_MAINTENANCE = "LastMaintenance";
	
	/**
	 * None of the printer or swiper keys has a branch in getDefault, so an unset one reads as the
	 * empty string.
	 */
	public static final String PRINTER_ADDRESS = "PrinterAddress";
	public static final String PRINTER_NAME = "PrinterName";
	public static final String PRINTER_CONNECTION_TYPE = "PrinterConnectionType";	
	public static final String SWIPER_ADDRESS = "SwiperAddress";
	public static final String SWIPER_NAME = "SwiperName";	
	public static final String SWIPER_CONNECTION_TYPE = "SwiperConnectionType";
	/**
	 * getDefault matches this key and the next one with endsWith rather than equals, so any key
	 * that ends with this text also gets the Bluetooth default.
	 */
	public static final String BLUETOOTH_SECURE_CONNECTION_SETTING = "BluetoothSecureConnectionType";
	public static final String BLUETOOTH_AUTO_RECONNECT_SETTING = "BluetoothAutoReconnect";
	
	public static final String DEMO_EXPIRATION = "DemoExpiration";
	public static final String MERCHANT_LOGO_WIDTH = "MerchantLogoWidth"; 
	public static final String MERCHANT_ID = "MerchantId"; 
	
	public static final String Last_User_Signed_In = "lastUserSignedIn";
	public static final String LOGIN_TIME= "lastLoginTime";
	public static final String LOGIN_TIMEOUT_VALUE = "loginTimeoutValue";
	public static final String Toggle_Test_Mode = "toggleTestModeBanners";
	public static final String TRANSACTION_MIN_AMOUNT = "trnasctionMinAmount";
	public static final String TRANSACTION_MAX_AMOUNT = "trnasctionMaxAmount";
	
	public static final String DONOTSHOW_INITIAL_POPUP = "DoNotShowInitialPopup";
	public static final String POPUP_INDEX = "PopupIndex";
	public static final String LAST_POPUP_TIME = "LastPopupTime";
    
    public static final String OldVersion = "AppGrade";
    public static final String USE_LOCAL_CERT_PRODUCTION = "UseLocalCertProduction";
    public static final String USE_LOCAL_CERT_WEBTEST = "UseLocalCertWebtest";
    
    public static final String FORCE_UNIMAG_CONFIG_UPDATE = "ForceUnimagConfigUpdate";
    
    public static final String PRINT_RECEIPT_LOGO_FLAG = "PrintReceiptLogoFlag";
    public static final String IDENTIFICATION = "Identification";
    public static final String CHANNEL_COMPANY_ID = "ChannelCompanyId";
    public static final String RESELLER_LOGO_WIDTH = "ResellerLogoWidth";
    public static final String POWEREDBY_LOGO_WIDTH = "PoweredByLogoWidth";
    public static final String PRIVATE_LABELING = "PrivateLabeling";
    
    public static final String DEVICE_PROCESSOR_INFO = "DeviceProcessorInfo";	
	public static final String MERCHANT_PROCESSOR_INFO = "MerchantProcessorInfo";  
  	
	// Initialization
	public static final String PROCESSOR = "Processor";
    public static final String SERIAL_NUMBERS = "SerialNumbers";
    public static final String TERMINAL_ID = "TerminalId";
    public static final String FEATURE_MASK = "FeatureMask";
    public static final String PROCESSORINFO_MASK = "ProcessorInfoMask";
    /**
     * Stored as an index into SettingsConstants.applicationModeChoicesText; the default of 0
     * selects its first entry.
     */
    public static final String APPLICATION_MODE_INDEX = "ApplicationModeIndex";
    public static final String E2E_MODE = "E2EMode";
    
    public static final String TERM_HELP_NAME = "TermHelpName";
    public static final String TERM_HELP_NUMBER = "TermHelpNumber";
    public static final String CARD_PROC_HELP_NAME = "CardProcHelpName";
    public static final String CARD_PROC_HELP_NUMBER = "CardProcHelpNumber";
	public static final String COMPANY_ID = "CompanyId"; 
    public static final String INDUSTRY_TYPE = "IndustryType"; 
    public static final String LICENSE_KEY = "LicenseKey"; 
    public static final String PHONE_NUMBER = "PhoneNumber"; 
	
	// Transaction Settings - Optional Prompts
	public static final String ENTER_LAST_FOUR_PROMPT = "EnterLastFour";
	public static final String DISPLAY_NAME_AND_NUMBER = "DisplayNameAndNumber";
    /**
     * These four are indexes into the AVS, card-present and CVV choice arrays in
     * SettingsConstants. Their defaults are 1, 1, 0 and 2, and the summary uses each number
     * directly as the array position.
     */
    public static final String AVS_INDEX = "AVSIndex";
    public static final String CARD_PRESENT_INDEX = "CardPresentIndex";
    public static final String CARD_TRUNCATION_INDEX = "CardTruncationIndex";
    public static final String CVV_INDEX = "CVVIndex";
    /**
     * Both HALO defaults come from Utils.formatCurrency(0), and the summary prints them with a
     * literal "$" in front.
     */
    public static final String SALE_HALO = "SaleHALO";
    public static final String RETURN_HALO = "ReturnHALO";
    public static final String CLERK_NUMBER_PROMPT = "ClerkNumberPrompt";
    public static final String CLERK_NUMBER_PROMPT_TEXT_INDEX = "ClerkNumberPromptTextIndex";
    public static final String CLERK_NUMBER_PROMPT_DEFAULT_VALUE = "ClerkNumberPromptDefaultValue";
    public static final String QUICKBOOKS_INTEGRATION = "QuickbooksIntegration";
    public static final String CUSTOMER_NUMBER_PROMPT = "CustomerNumberPrompt";
    public static final String INVOICE_NUMBER_PROMPT = "InvoiceNumberPrompt";
    public static final String INVOICE_NUMBER_PROMPT_TEXT_INDEX = "InvoiceNumberPromptTextIndex";
    
    public static final String SETPAY_TAX_DEFAULT_CHANGED = "SetPayTaxDefaultChanged";
    
    public static final String TAX_PROMPT_TEXT_INDEX = "TaxPromptTextIndex";
    /**
     * The default is Utils.formatCurrency("21.00"). The summary parses this back to a double and
     * formats it again before adding "%".
     */
    public static final String TAX_PERCENT = "TaxPercent";
    public static final String TAX_PROMPT = "TaxPrompt";
    public static final String TAX_NAME = "TaxName";
    
    public static final String DEFAULT_AMOUNT = "DefaultAmount";
    public static final String ET_SCREEN_TEXT = "ETScreenText";
  	public static final String QUANTITY_PROMPT = "QuantityPrompt";
  	
  	public static final String TIP_PROMPT = "TipPrompt";
  	public static final String TIP_PERCENT = "TipPercent";
  	public static final String TIP_RECEIPT = "TipReceipt";
  	public static final String TIP_ENTRY_MODE_INDEX = "TipEntryModeIndex";
	public static final String SHOW_SUBTOTAL = "ShowSubtotal";
	public static final String ASK_PRINT_CUSTOMER_RECEIPT = "AskPrintCustomerReceipt";
	
	// External Peripherals
	public static final String EXTERNALS_ENABLED = "ExternalsEnabled"; 
	/**
	 * The default of 2 selects SettingsConstants.SwipeOptionsText[2] in the summary.
	 */
	public static final String SWIPE_OPTION = "SwipeOption";
	public static final String SIGNATURE_CAPTURE = "SignatureCapture";
	public static final String PURCHASECARD_SUPPORT = "PurchaseCardSupport";
	/**
	 * The default of 2 selects SettingsConstants.OfflineOptionsText[2] in the summary.
	 */
	public static final String STORE_OFFLINE_PROMPT = "StoreOfflinePrompt";
	public static final String TRANSACTION_RETRY_ATTEMPTS = "TransactionRetryAttempts";

	/**
	 * Approved copies default to index 3 and declined copies to index 2, both positions in
	 * SettingsConstants.receiptCopiesChoicesText.
	 */
	public static final String APPROVED_COPIES_INDEX = "ApprovedCopiesIndex";
	public static final String DECLINED_COPIES_INDEX = "DeclinedCopiesIndex";
	
	// E-Mail Settings
    public static final String EMAIL_CUSTOMER_RECEIPT = "EmailCustomerReceipt";    
    public static final String EMAIL_FROM_DEFAULT = "EmailFromDefault";
    public static final String EMAIL_METHOD_INDEX= "EmailMethodIndex";
    public static final String EMAIL_RECEIPT_SUBJECT = "EmailReceiptSubject";
    public static final String EMAIL_DECLINED_RECEIPT = "EmailDeclineReceipt";
    /**
     * The stored key text is "ProfileName". It has no branch in getDefault, so an unset value
     * reads as "".
     */
    public static final String PROFILE_EMAIL = "ProfileName";
    
    // Tender type indexes
    public static final String TENDER_TYPE_1_INDEX = "TenderType1Index";
    public static final String TENDER_TYPE_2_INDEX = "TenderType2Index";
    public static final String TENDER_TYPE_3_INDEX = "TenderType3Index";
    public static final String TENDER_TYPE_4_INDEX = "TenderType4Index";
    public static final String TENDER_TYPE_5_INDEX = "TenderType5Index";

	// Receipt header and trailer lines
    public static final String HEADER_LINE1 = "HeaderLine1";
    public static final String HEADER_LINE2 = "HeaderLine2";
    public static final String HEADER_LINE3 = "HeaderLine3";
    public static final String HEADER_LINE4 = "HeaderLine4";
    public static final String HEADER_LINE5 = "HeaderLine5";
    public static final String TRAILER_LINE1 = "TrailerLine1";
    public static final String TRAILER_LINE2 = "TrailerLine2";
    public static final String TRAILER_LINE3 = "TrailerLine3";
    public static final String TRAILER_LINE4 = "TrailerLine4";
    public static final String TRAILER_LINE5 = "TrailerLine5";

    /**
     * Constructor
     */
	public Settings(Context context)
	{
		// MODE_PRIVATE limits the file to this app. Within a process, the platform hands back the
		// same SharedPreferences object for the same name, so writes made through one instance are
		// seen by the others.
		prefs = context.getSharedPreferences(CA_SETTINGSPREFS, Context.MODE_PRIVATE);		
	}	
	
    /**
     * Clear All Settings
     */
	public void clearSettings()
	{
		// The null check guards only this method; the other methods dereference prefs directly.
		if ( prefs!=null )
		{
			// Clearing and committing on one editor removes every key in the file. After this,
			// getSetting returns defaults, for example "0" for FIRST_RUN and "1" for
			// SEQUENCE_NUMBER.
			SharedPreferences.Editor e = prefs.edit();
			e.clear();
			// commit writes synchronously and returns a success flag, which is ignored here.
			e.commit();
		}
	}	

	/**
     * Update a setting.
     * 
     * @param setting The property to update
     * @param value The value to update the property with.
     */
	public void updateSetting( String setting, String value )
	{
		// The key is written as a String. If the key was stored with another type, later getString
		// calls on it would throw ClassCastException.
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(setting, value);
		// commit blocks until the write finishes, so the new value is visible to the very next
		// getSetting call on any instance.
		edit.commit();		
	}
	
	/**
     * Retrieve setting from preferences.
     * 
     * @param setting The value to retrieve.
     * @return String returns a preference
     */
	public String getSetting(String setting)
	{
		// Java evaluates the arguments first, so getDefault runs on every call, even when a value
		// is stored. Its brand checks and day lookup therefore run each time, and a key with no
		// default branch falls back to "".
		return prefs.getString(setting, getDefault(setting));	
	}
	
	// The Default Values for Each Setting are Shown Here
	private String getDefault(String pref)
	{
		// Any key matched by no branch below keeps this empty string as its default.
		String newValue = "";

		// Branches are tested top to bottom and the first match wins. All but the two Bluetooth
		// branches at the end compare by exact equality.
		if( pref.equals(FIRST_RUN) )
		{
			newValue = Integer.toString(0);
		}
		else if( pref.equals(SEQUENCE_NUMBER) )
		{
			newValue = "1";
		}
		else if( pref.equals(GPS_ENABLED) )
		{
			// Globals.brand must be non-null before this default is needed, or equalsIgnoreCase is
			// called on null. A matching brand gives "0"; any other gives "1".
			if ( Globals.brand.equalsIgnoreCase("SetPay") )
				newValue = Integer.toString(0);
			else
				newValue = Integer.toString(1);
		}
		else if( pref.equals(KEY_ROTATE_STATUS) )
		{
			newValue = Integer.toString(0);
		}
		else if( pref.equals(KEY_ROTATION_DATE) )
		{
			// Example: with no stored value, two calls on different days return two different day
			// numbers, because nothing is written here.
			newValue = Long.toString(Utils.getTodaysJulianDay());
		}
		else if( pref.equals(TENDER_TYPE_1_INDEX) )
		{
			newValue = Integer.toString(2);
		}
		else if( pref.equals(TENDER_TYPE_2_INDEX) )
		{
			newValue = Integer.toString(3);
		}
		else if( pref.equals(TENDER_TYPE_3_INDEX) )
		{
			newValue = Integer.toString(4);
		}
		else if( pref.equals(TENDER_TYPE_4_INDEX) )
		{
			newValue = Integer.toString(5);
		}
		else if( pref.equals(TENDER_TYPE_5_INDEX) )
		{
			newValue = Integer.toString(1);
		}
		else if(pref.equals(DONOTSHOW_INITIAL_POPUP) )
		{
			newValue = "0";
		}
		else if(pref.equals(LAST_POPUP_TIME) )
		{
			newValue = "0";
		}
		else if(pref.equals(POPUP_INDEX) )
		{
			newValue = "0";
		}
		else if( pref.equals(USE_LOCAL_CERT_WEBTEST))
		{
			newValue = Integer.toString(1);
		}
		else if( pref.equals(USE_LOCAL_CERT_PRODUCTION))
		{
			newValue = Integer.toString(1);
		}
		else if( pref.equals(FORCE_UNIMAG_CONFIG_UPDATE) )
		{
			newValue = "1";
		}
		else if( pref.equals(OldVersion) )
		{
			newValue = "1.0.0.0";
		}
		else if( pref.equals(Last_User_Signed_In) )
		{
			newValue = "";	
		}
		else if( pref.equals(LOGIN_TIMEOUT_VALUE) )
		{
			newValue = "1440";			
		}
		else if( pref.equals(Toggle_Test_Mode) )
		{
			newValue = Integer.toString(1);
		}
		else if( pref.equals(TRANSACTION_MIN_AMOUNT) )
		{
			newValue = "1";
		}
		else if( pref.equals(TRANSACTION_MAX_AMOUNT) )
		{
			newValue = "5000";
		}
		else if( pref.equals(LOGIN_TIME) )
		{
			newValue = "-1";
		}
		else if( pref.equals(AVS_INDEX) )
		{
			newValue = Integer.toString(1);
		}
		else if( pref.equals(CARD_PRESENT_INDEX) )
		{
			newValue = Integer.toString(1);
		}
		else if( pref.equals(CARD_TRUNCATION_INDEX) )
		{
			newValue = Integer.toString(0);
		}
		else if( pref.equals(CVV_INDEX) )
		{
			newValue = Integer.toString(2);
		}
		else if( pref.equals(DISPLAY_NAME_AND_NUMBER) )
		{
			newValue = Integer.toString(0);
		}
		else if( pref.equals(ENTER_LAST_FOUR_PROMPT) )
		{
			newValue = Integer.toString(1);
		}
		else if( pref.equals(RETURN_HALO) )
		{
			newValue = Utils.formatCurrency(0);
		}
		else if( pref.equals(SALE_HALO) )
		{
			newValue = Utils.formatCurrency(0);
		}
		else if (pref.equals(CLERK_NUMBER_PROMPT))
		{
			newValue = Integer.toString(1);
		}
		else if (pref.equals(CLERK_NUMBER_PROMPT_TEXT_INDEX))
		{
			newValue = Integer.toString(0);
		}
		else if (pref.equals(CLERK_NUMBER_PROMPT_DEFAULT_VALUE))
		{
			newValue = "";
		}
		else if (pref.equals(QUICKBOOKS_INTEGRATION))
		{
			newValue = Integer.toString(1);
		}
		else if (pref.equals(CUSTOMER_NUMBER_PROMPT))
		{
			newValue = Integer.toString(1);
		}
		else if (pref.equals(INVOICE_NUMBER_PROMPT))
		{
			newValue = Integer.toString(1);
		}
		else if (pref.equals(INVOICE_NUMBER_PROMPT_TEXT_INDEX))
		{
			newValue = Integer.toString(0);
		}
		else if (pref.equals(SETPAY_TAX_DEFAULT_CHANGED))
		{
			newValue = "-1";
		}
		else if (pref.equals(TAX_NAME))
		{
			newValue = "VAT";
		}
		else if (pref.equals(TAX_PERCENT))
		{
			// The default is whatever Utils.formatCurrency makes of the text "21.00", not the raw
			// text itself.
			newValue = Utils.formatCurrency("21.00");
		}
		else if ( pref.equals( TAX_PROMPT ) )
		{
			// Both branches yield "1", so this default is the same for every brand.
			if ( Globals.brand.equalsIgnoreCase("SetPay") )
				newValue = Integer.toString(1);
			else
				newValue = Integer.toString(1);
		}
		else if (pref.equals(TAX_PROMPT_TEXT_INDEX))
		{
			newValue = Integer.toString(0);
		}
		else if( pref.equals(TIP_ENTRY_MODE_INDEX) )
		{
			newValue = Integer.toString(0);
		}
		else if( pref.equals(TIP_PERCENT) )
		{
			newValue = Utils.formatCurrency(0);
		}
		else if( pref.equals(TIP_PROMPT) )
		{
			newValue = Integer.toString(1);
		}
		else if( pref.equals(TIP_RECEIPT) )
		{
			newValue = Integer.toString(1);
		}
		else if( pref.equals(ASK_PRINT_CUSTOMER_RECEIPT) )
		{
			newValue = Integer.toString(1);
		}
		else if( pref.equals(APPROVED_COPIES_INDEX) )
		{
			newValue = Integer.toString(3);
		}
		else if( pref.equals(DECLINED_COPIES_INDEX) )
		{
			newValue = Integer.toString(2);
		}	
		else if( pref.equals( EMAIL_CUSTOMER_RECEIPT ) )
		{
			newValue = Integer.toString(1);
		}	
		else if( pref.equals( EMAIL_RECEIPT_SUBJECT ) )
		{
			newValue = "Receipt";
		}		
		else if( pref.equals( EMAIL_FROM_DEFAULT ) )
		{
			newValue = "";
		}		
		else if( pref.equals( EMAIL_METHOD_INDEX) )
		{
			// The brand decides the default email method index: a match gives 1, anything else 0.
			// The result indexes SettingsConstants.EmailMethodsText.
			if ( Globals.brand.equalsIgnoreCase("SetPay") )
				newValue = Integer.toString(1);
			else
				newValue = Integer.toString(0);
		}		
		else if( pref.equals(HEADER_LINE1) )
		{
			newValue = "";
		}
		else if( pref.equals(HEADER_LINE2) )
		{
			newValue = "";
		}
		else if( pref.equals(HEADER_LINE3) )
		{
			newValue = "";
		}
		else if( pref.equals(HEADER_LINE4) )
		{
			newValue = "";
		}
		else if( pref.equals(HEADER_LINE5) )
		{
			newValue = "";
		}
		else if( pref.equals(TRAILER_LINE1) )
		{
			newValue = "";
		}
		else if( pref.equals(TRAILER_LINE2) )
		{
			newValue = "";
		}
		else if( pref.equals(TRAILER_LINE3) )
		{
			newValue = "";
		}
		else if( pref.equals(TRAILER_LINE4) )
		{
			newValue = "";
		}		
		else if( pref.equals(TRAILER_LINE5) )
		{
			newValue = "";
		}		
		else if( pref.equals(APPLICATION_MODE_INDEX) )
		{
			newValue = Integer.toString(0);
		}
		else if( pref.equals(CHANNEL_COMPANY_ID))
		{
			newValue = "";
		}
		else if( pref.equals(COMPANY_ID))
		{
			newValue = "";
		}	
		else if( pref.equals(DEMO_EXPIRATION))
		{
			newValue = "";
		}		
		else if( pref.equals(PROCESSORINFO_MASK) )
		{
			newValue = "0";
		}
		else if( pref.equals(FEATURE_MASK) )
		{
			newValue = Integer.toString(0);
		}
		else if( pref.equals(PROCESSOR) )
		{
			newValue = "-1";
		}
		else if( pref.equals(HOSTNAMEINDEX) )
		{
			newValue = "0";
		}
		else if( pref.equals(IDENTIFICATION) )
		{
			newValue = "";
		}		
		else if( pref.equals(LICENSE_KEY) )
		{
			newValue = "";
		}
		else if( pref.equals(PHONE_NUMBER) )
		{
			newValue = "";
		}
		else if( pref.equals(E2E_MODE) )
		{
			newValue = "0";
		}
		else if( pref.equals(SERIAL_NUMBERS) )
		{
			newValue = "";
		}			
		else if( pref.equals(MERCHANT_PROCESSOR_INFO) )
		{
			newValue = "";
		}		
		else if( pref.equals(DEVICE_PROCESSOR_INFO) )
		{
			newValue = "";
		}			
		else if( pref.equals(MERCHANT_ID) )
		{
			newValue = "";
		}		
		else if( pref.equals(MERCHANT_LOGO_WIDTH) )
		{
			newValue = "0";
		}
		else if( pref.equals(POWEREDBY_LOGO_WIDTH ) )
		{
			newValue = "0";
		}
		else if( pref.equals(PRINT_RECEIPT_LOGO_FLAG ) )
		{
			newValue = Integer.toString(0);
		}
		else if( pref.equals(PRIVATE_LABELING) )
		{
			newValue = Integer.toString(1);
		}
		else if( pref.equals(RESELLER_LOGO_WIDTH ) )
		{
			newValue = "0";
		}
		else if( pref.equals(TERMINAL_ID) )
		{
			newValue = "";
		}					
		else if( pref.equals(CARD_PROC_HELP_NAME) )
		{
			newValue = "";
		}
		else if( pref.equals(CARD_PROC_HELP_NUMBER) )
		{
			newValue = "";
		}
		else if( pref.equals(TERM_HELP_NAME) )
		{
			newValue = "";
		}	
		else if( pref.equals(TERM_HELP_NUMBER) )
		{
			newValue = "";
		}
		else if( pref.equals(DEFAULT_AMOUNT) )
		{
			newValue = Utils.formatCurrency(0);
		}
		else if( pref.equals(ET_SCREEN_TEXT) )
		{
			newValue = "Waiting for Transaction...";
		}		
		else if( pref.equals(EXTERNALS_ENABLED) )
		{
			newValue = Integer.toString(1);
		}		
		else if( pref.equals(OFFLINE) )
		{
			newValue = Integer.toString(1);		// 1 == off
		}	
		else if( pref.equals(PURCHASECARD_SUPPORT) )
		{
			newValue = Integer.toString(1);
		}				
		else if( pref.equals(QUANTITY_PROMPT) )
		{
			newValue = Integer.toString(1);
		}
		else if( pref.equals(SHOW_SUBTOTAL) )
		{
			newValue = Integer.toString(1);
		}
		else if( pref.equals(SIGNATURE_CAPTURE) )
		{
			newValue = Integer.toString(0);
		}					
		else if( pref.equals(STORE_OFFLINE_PROMPT) )
		{
			newValue = Integer.toString(2);
		}
		else if( pref.equals(SWIPE_OPTION) )
		{
			newValue = Integer.toString(2);
		}
		else if( pref.equals(TRANSACTION_RETRY_ATTEMPTS) )
		{
			newValue = Integer.toString(0);
		}
		else if( pref.endsWith(BLUETOOTH_SECURE_CONNECTION_SETTING))
		{
			newValue = Integer.toString(Globals.BT_SECURE_OFF);
		}
		else if( pref.endsWith(BLUETOOTH_AUTO_RECONNECT_SETTING))
		{
			// Auto-reconnect also defaults to Globals.BT_SECURE_OFF, rendered as a decimal string.
			newValue = Integer.toString(Globals.BT_SECURE_OFF);
		}



		// Returned as is; getSetting hands it to getString only as the fallback for a missing key.
		return newValue;
	}
	
	/**
     * Retrieve all settings values.
     * 
     * @param context the application context.
     * @return String with all settings listed in string format.
     */
	public String getAllSettings(Context context)
	{
		// The registration state decides whether the identification, transaction settings and
		// fraud control sections appear.
		Resources res = context.getResources();
		boolean registered = FeatureManager.isRegistered(context);
		
		// Lines are collected in display order and joined only at the end.
		Vector<String> newLine = new Vector<String>();
		
		// The header and trailer lines are read up front. Each may be "", which the receipt
		// section below checks to skip empty lines.
		String headerLine1 = getSetting(HEADER_LINE1);
		String headerLine2 = getSetting(HEADER_LINE2);
		String headerLine3 = getSetting(HEADER_LINE3);
		String headerLine4 = getSetting(HEADER_LINE4);
		String headerLine5 = getSetting(HEADER_LINE5);
		
		String trailerLine1 = getSetting(TRAILER_LINE1);
		String trailerLine2 = getSetting(TRAILER_LINE2);
		String trailerLine3 = getSetting(TRAILER_LINE3);
		String trailerLine4 = getSetting(TRAILER_LINE4);
		String trailerLine5 = getSetting(TRAILER_LINE5);
		
		// ---- Build The Settings List --------------------------		
		newLine.addElement(res.getString(R.string.Version_Colon) + res.getString(R.string.appversion));
		
		// Registered devices show their stored identification and license key; others show only
		// the hardware id from Globals.
		if ( registered ) 
		{
			newLine.addElement(res.getString(R.string.Id_Colon) + getSetting(Settings.IDENTIFICATION));
			newLine.addElement(res.getString(R.string.License_Colon) + getSetting(Settings.LICENSE_KEY));
		}
		else
		{
			String hId = Globals.hardwareId;
			newLine.addElement(res.getString(R.string.Hardware_Id_Colon) + hId);
		}
		
		// A single space is used as a spacer line, so each one becomes a visible blank line once
		// the newlines are added.
		newLine.addElement(" ");
		newLine.addElement(res.getString (R.string.OPTIONAL_PROMPTS));
		// Clerk, integration, customer and invoice prompt lines are left out for the brand this
		// check matches.
		if (!(Globals.brand.equalsIgnoreCase("SetPay")))
		{
			// Throughout these flags, stored "0" prints ON and any other integer prints OFF.
			// Example: the clerk prompt default "1" parses to 1, which is not 0, so it prints OFF.
			// A stored value that is not an integer makes parseInt throw.
			newLine.addElement(res.getString(R.string.Clerk_Number_Prompt_Colon) + (Integer.parseInt(getSetting(Settings.CLERK_NUMBER_PROMPT)) == 0 ? res.getString (R.string.ON) : res.getString (R.string.OFF)));
			// The stored index is used directly as the array position. A value past the array's
			// end throws ArrayIndexOutOfBoundsException; the default 0 shows the first choice.
			newLine.addElement(res.getString(R.string.Clerk_Number_Text_Colon) + res.getString (SettingsConstants.clerkNumberChoicesText[Integer.parseInt(getSetting(Settings.CLERK_NUMBER_PROMPT_TEXT_INDEX))]));
			newLine.addElement(res.getString(R.string.Clerk_Number_Default_Colon) + getSetting(CLERK_NUMBER_PROMPT_DEFAULT_VALUE));
			newLine.addElement(res.getString(R.string.QB_Integration_Colon) + (Integer.parseInt(getSetting(Settings.QUICKBOOKS_INTEGRATION)) == 0 ? res.getString (R.string.ON) : res.getString (R.string.OFF)));
			newLine.addElement(res.getString(R.string.Customer_Number_Prompt_Colon) + (Integer.parseInt(getSetting(Settings.CUSTOMER_NUMBER_PROMPT)) == 0 ? res.getString (R.string.ON) : res.getString (R.string.OFF)));
			newLine.addElement(res.getString(R.string.Invoice_Number_Prompt_Colon) + (Integer.parseInt(getSetting(Settings.INVOICE_NUMBER_PROMPT)) == 0 ? res.getString (R.string.ON) : res.getString (R.string.OFF)));
			newLine.addElement(res.getString(R.string.Invoice_Number_Text_Colon) + res.getString (SettingsConstants.invoiceNumberChoicesText[Integer.parseInt(getSetting(Settings.INVOICE_NUMBER_PROMPT_TEXT_INDEX))]));
		}
		newLine.addElement(res.getString(R.string.Tax_Amount_Colon) + (Integer.parseInt(getSetting(Settings.TAX_PROMPT)) == 0 ? res.getString (R.string.ON) : res.getString (R.string.OFF)));
		newLine.addElement(res.getString(R.string.Tax_Text_Colon) + res.getString (SettingsConstants.taxChoicesText[Integer.parseInt(getSetting(Settings.TAX_PROMPT_TEXT_INDEX))]));
		// The stored tax text is parsed to a double, turned back into text by concatenating with
		// "", passed through formatCurrency, and followed by "%".
		newLine.addElement(res.getString(R.string.Tax_Percent_Colon) + Utils.formatCurrency("" + Utils.parseDouble(getSetting(Settings.TAX_PERCENT))) + "%");
		newLine.addElement(res.getString(R.string.Tip_Prompt_Colon) + (Integer.parseInt(getSetting(Settings.TIP_PROMPT)) == 0 ? res.getString (R.string.ON) : res.getString (R.string.OFF)));
		newLine.addElement(res.getString(R.string.Tip_Mode_Colon) + res.getString(SettingsConstants.TipEntryModeChoicesText[Integer.parseInt(getSetting(Settings.TIP_ENTRY_MODE_INDEX))]));
		// Unlike tax, the tip percent text goes to formatCurrency without being parsed first.
		newLine.addElement(res.getString(R.string.Tip_Percent_Colon) + Utils.formatCurrency(getSetting(Settings.TIP_PERCENT)) + "%");
		newLine.addElement(res.getString(R.string.Tip_Receipt_Colon) + (Integer.parseInt(getSetting(Settings.TIP_RECEIPT)) == 0 ? res.getString (R.string.ON) : res.getString (R.string.OFF)));		
		
		newLine.addElement(" ");

		// Transaction settings need registration and must not match the brand check, so
		// unregistered devices never reach these parses.
		if (registered && !Globals.brand.equalsIgnoreCase("SetPay"))
		{
			newLine.addElement(res.getString(R.string.TRANSACTION_SETTINGS));
			newLine.addElement(res.getString(R.string.Retry_Attempts_Colon) + getSetting(Settings.TRANSACTION_RETRY_ATTEMPTS));
			// With the default of 2, this prints SettingsConstants.OfflineOptionsText[2].
			newLine.addElement(res.getString(R.string.No_Response_Action_Colon) + res.getString(SettingsConstants.OfflineOptionsText[Integer.parseInt(getSetting(Settings.STORE_OFFLINE_PROMPT))]));
			// OFFLINE defaults to 1, so an unset value prints OFF, which agrees with the "1 ==
			// off" note in getDefault.
			newLine.addElement(res.getString(R.string.Offline_Enabled_Colon) + (Integer.parseInt(getSetting(Settings.OFFLINE)) == 0 ? res.getString (R.string.ON) : res.getString (R.string.OFF)));
			newLine.addElement(res.getString(R.string.Default_Amount_Colon) + Utils.formatCurrency(getSetting(Settings.DEFAULT_AMOUNT)));
			newLine.addElement(res.getString(R.string.Quantity_Prompt_Colon) + (Integer.parseInt(getSetting(Settings.QUANTITY_PROMPT))  == 0 ? res.getString (R.string.ON) : res.getString (R.string.OFF)));
			newLine.addElement(res.getString(R.string.Signature_Capture_Colon) + (Integer.parseInt(getSetting(Settings.SIGNATURE_CAPTURE)) == 0 ? res.getString (R.string.ON) : res.getString (R.string.OFF)));
			newLine.addElement(res.getString(R.string.Purchase_Cards_Colon) + (Integer.parseInt(getSetting(Settings.PURCHASECARD_SUPPORT))  == 0 ? res.getString (R.string.ON) : res.getString (R.string.OFF)));
			newLine.addElement(res.getString(R.string.Externals_Enabled_Colon) + (Integer.parseInt(getSetting(Settings.EXTERNALS_ENABLED))  == 0 ? res.getString (R.string.ON) : res.getString (R.string.OFF)));
			newLine.addElement(res.getString(R.string.ET_Message_Colon) + getSetting(Settings.ET_SCREEN_TEXT));
			newLine.addElement(res.getString(R.string.Swipe_Option_Colon) + res.getString (SettingsConstants.SwipeOptionsText[Integer.parseInt(getSetting(Settings.SWIPE_OPTION))]));
			newLine.addElement(" ");
		}
			
		// The receipt section is printed for every device and brand.
		newLine.addElement(res.getString(R.string.RECEIPT_OPTIONS));
		newLine.addElement(res.getString(R.string.Print_Customer_Receipt_Question) + ":" + (Integer.parseInt(getSetting(Settings.ASK_PRINT_CUSTOMER_RECEIPT)) == 0 ? res.getString (R.string.ON) : res.getString (R.string.OFF)));
		// By default, approved copies print receiptCopiesChoicesText[3] and declined copies print
		// receiptCopiesChoicesText[2].
		newLine.addElement(res.getString(R.string.Approved_Copies_Colon) + res.getString (SettingsConstants.receiptCopiesChoicesText[Integer.parseInt(getSetting(Settings.APPROVED_COPIES_INDEX))]));
		newLine.addElement(res.getString(R.string.Declined_Copies_Colon) + res.getString (SettingsConstants.receiptCopiesChoicesText[Integer.parseInt(getSetting(Settings.DECLINED_COPIES_INDEX))]));
		newLine.addElement(res.getString(R.string.Email_Cust_Receipt_Colon) + (Integer.parseInt(getSetting(Settings.EMAIL_CUSTOMER_RECEIPT)) == 0 ? res.getString (R.string.ON) : res.getString (R.string.OFF)));
		newLine.addElement(res.getString(R.string.Email_Subject_Colon) + getSetting(Settings.EMAIL_RECEIPT_SUBJECT));
		newLine.addElement(res.getString(R.string.Email_From_Default_Colon) + getSetting(Settings.EMAIL_FROM_DEFAULT));
		// The email method index default depends on the brand, following getDefault.
		newLine.addElement(res.getString(R.string.Email_Method_Colon) + res.getString (SettingsConstants.EmailMethodsText[Integer.parseInt(getSetting(Settings.EMAIL_METHOD_INDEX))]));
		// The header label is always added. If all five lines are empty, it is followed directly
		// by the trailer label.
		newLine.addElement(res.getString(R.string.Receipt_Header_Colon ));
		if ( headerLine1.length() > 0 )
			newLine.addElement( headerLine1 );
		if ( headerLine2.length() > 0 )
			newLine.addElement( headerLine2 );
		if ( headerLine3.length() > 0 )
			newLine.addElement( headerLine3 );
		if ( headerLine4.length() > 0 )
			newLine.addElement( headerLine4 );
		if ( headerLine5.length() > 0 )
			newLine.addElement( headerLine5 );
		newLine.addElement( res.getString(R.string.Receipt_Trailer_Colon ));
		if ( trailerLine1.length() > 0 )
			newLine.addElement(trailerLine1);
		if ( trailerLine2.length() > 0 )
			newLine.addElement(trailerLine2);
		if ( trailerLine3.length() > 0 )
			newLine.addElement(trailerLine3);
		if ( trailerLine4.length() > 0 )
			newLine.addElement(trailerLine4);
		if ( trailerLine5.length() > 0 )
			newLine.addElement( trailerLine5 );
				
		newLine.addElement(" ");
		newLine.addElement(res.getString(R.string.ADVANCED_SETTINGS));
		// The host name comes from Globals.getHostAddress, not from the HOSTNAMEINDEX value stored
		// here.
		newLine.addElement(res.getString(R.string.Hostname_Colon) + Globals.getHostAddress(context));
		newLine.addElement(res.getString(R.string.Application_Mode_Colon) + res.getString (SettingsConstants.applicationModeChoicesText[Integer.parseInt(getSetting(Settings.APPLICATION_MODE_INDEX))]));
		newLine.addElement(res.getString(R.string.Gps_Enabled_Colon) + (Integer.parseInt(getSetting(Settings.GPS_ENABLED)) == 0 ? res.getString (R.string.ON) : res.getString (R.string.OFF)));
		newLine.addElement(res.getString(R.string.E2E_Mode_Colon) + getSetting(Settings.E2E_MODE));
                newLine.addElement(res.getString(R.string.SERIAL_NUMBERS_Colon) + getSetting(Settings.SERIAL_NUMBERS));
		// The Bluetooth values are read through Globals.getSettingInt. Here 1 prints ON, the
		// reverse of the 0-means-ON rule used above, and the ": ON"/": OFF" suffixes are literal
		// text rather than resources.
		int bluetoothSecureSetting = Globals.getSettingInt(context, BLUETOOTH_SECURE_CONNECTION_SETTING);
		newLine.addElement(res.getString(R.string.BLUETOOTH_SECURE_CONNECTION_SETTING) +
				(bluetoothSecureSetting == 1 ? ": ON" : ": OFF"));
		// The same variable is reused to hold the auto-reconnect value.
		bluetoothSecureSetting = Globals.getSettingInt(context, BLUETOOTH_AUTO_RECONNECT_SETTING);
		newLine.addElement(res.getString(R.string.BLUETOOTH_AUTO_RECONNECT_SETTING) +
				(bluetoothSecureSetting == 1 ? ": ON" : ": OFF"));

		// Private labeling follows the 0-means-ON rule, so its default of 1 prints ": OFF".
		int privateLabeling = Globals.getSettingInt(context, PRIVATE_LABELING);
		newLine.addElement(res.getString(R.string.PRIVATE_LABELING) +
				(privateLabeling == 0 ? ": ON" : ": OFF"));
				
		newLine.addElement(" ");	
		
		if (registered)
		{
			newLine.addElement(res.getString(R.string.FRAUD_CONTROL));
			// This flag prints Yes or No instead of ON or OFF. Stored "0" gives Yes, and the
			// default "1" gives No.
			newLine.addElement(res.getString(R.string.Enter_Last_Four_Colon) + (Integer.parseInt(getSetting(Settings.ENTER_LAST_FOUR_PROMPT)) == 0 ? res.getString (R.string.Yes) : res.getString (R.string.No)));
			// DISPLAY_NAME_AND_NUMBER defaults to 0, so it prints the first entry of
			// SettingsConstants.DisplayNameCardText.
			newLine.addElement(res.getString(R.string.Disp_Name_Number_Colon) + res.getString (SettingsConstants.DisplayNameCardText[Integer.parseInt(getSetting(Settings.DISPLAY_NAME_AND_NUMBER))]));
			newLine.addElement(res.getString(R.string.Ask_Card_Present_Colon) + res.getString (SettingsConstants.CardPresentChoicesText[Integer.parseInt(getSetting(Settings.CARD_PRESENT_INDEX))]));
			newLine.addElement(res.getString(R.string.AVS_Prompt_Colon) + res.getString(SettingsConstants.AVSChoicesText[Integer.parseInt(getSetting(Settings.AVS_INDEX))]));
			newLine.addElement(res.getString(R.string.CVV_Prompt_Colon) + res.getString (SettingsConstants.CVVChoicesText[Integer.parseInt(getSetting(Settings.CVV_INDEX))]));
			// The "$" is added here in front of the formatCurrency result, for both the sale and
			// return HALO lines.
			newLine.addElement(res.getString(R.string.Sale_HALO_Colon) + "$" + Utils.formatCurrency(getSetting(Settings.SALE_HALO)));
			newLine.addElement(res.getString(R.string.Return_HALO_Colon) + "$" + Utils.formatCurrency(getSetting(Settings.RETURN_HALO)));
			newLine.addElement(" ");		
		}
		
		// The tender header is always printed. Slots 1, 2, 4 and 5 are hidden for the matched
		// brand, while slot 3 always prints.
		newLine.addElement( res.getString(R.string.TENDER_TYPES_SETTINGS));
		if ( !Globals.brand.equalsIgnoreCase("SetPay"))
		{
			newLine.addElement(res.getString(R.string.Tender_Type_1_Colon) + res.getString(SettingsConstants.TenderTypeText[Integer.parseInt(getSetting(Settings.TENDER_TYPE_1_INDEX))]));			
			newLine.addElement(res.getString(R.string.Tender_Type_2_Colon) + res.getString(SettingsConstants.TenderTypeText[Integer.parseInt(getSetting(Settings.TENDER_TYPE_2_INDEX))]));
		}
		
		// With the default index 4, this prints SettingsConstants.TenderTypeText[4].
		newLine.addElement(res.getString(R.string.Tender_Type_3_Colon) + res.getString(SettingsConstants.TenderTypeText[Integer.parseInt(getSetting(Settings.TENDER_TYPE_3_INDEX))]));
		
		if ( !Globals.brand.equalsIgnoreCase("SetPay"))
		{
			newLine.addElement(res.getString(R.string.Tender_Type_4_Colon) + res.getString(SettingsConstants.TenderTypeText[Integer.parseInt(getSetting(Settings.TENDER_TYPE_4_INDEX))]));		
			newLine.addElement(res.getString(R.string.Tender_Type_5_Colon) + res.getString(SettingsConstants.TenderTypeText[Integer.parseInt(getSetting(Settings.TENDER_TYPE_5_INDEX))]));
		}
		
		// Three spacer lines end the text, giving trailing blank space after the last section.
		newLine.addElement(" ");
		newLine.addElement(" ");
		newLine.addElement(" ");
		
		// Join the lines into one newline-separated text
		StringBuffer printText = new StringBuffer();			
		// Each line is followed by "\n", the last one included. Example: the lines "a" and " "
		// join to "a\n \n".
		final int NUM_LINES = newLine.size();
		for( int i=0; i<NUM_LINES; i++ )
		{
			printText.append(newLine.elementAt(i) + "\n");
		}

		// The result is one newline-separated string; nothing in this method is written back to
		// preferences.
		return printText.toString();
	}
	

}

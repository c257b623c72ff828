package com.belberen.utils;

import com.belberen.base.R;

import java.util.Hashtable;

public class SettingsConstants
{

	// Miscellaneous Constants
	public final static int STATE_ON = 0;
	public final static int STATE_OFF = 1;
	public final static int STATE_YES = 0;
	public final static int STATE_NO= 1;

	// Application Modes
	public final static int APPLICATION_MODE_NORMAL = 0;
	public final static int APPLICATION_MODE_DEMO = 1;
	public final static int APPLICATION_MODE_TESTING = 2;
	public final static int APPLICATION_MODE_DEBUG = 3;
	public final static int applicationModeChoicesText[] = {
			R.string.Normal,
			R.string.Demo_Mode,
			R.string.Testing_Mode,
			R.string.Debug_Mode
	};

	// Demo markers
	public final static String DEMO_TEXT = "DEMO";
	public final static String DEMO_LICENSE = "DEM";

	// Host Constants
	public final static int PRODUCTION = 0;
	public final static int PRODUCTIONTEST = 1;
	public final static int DEVELOPMENT = 2;
	public final static int hostNamesText[] = {
			R.string.Production,
			R.string.Prod_Test,
			R.string.Development
	};
	public final static String hostNames[] = {
			"www.payhost.example",
			"webtest.payhost.example",
			"webdev.payhost.example"
	};

	// Clerk Labels
	public final static int CLERK_NUMBER = 0;
	public final static int DRIVER_NUMBER = 1;
	public final static int OPERATOR_NUMBER = 2;
	public final static int EMPLOYEE_NUMBER = 3;
	public final static int VENDOR_NUMBER = 4;
	public final static int SERVER_ID = 5;
	public final static int BARTENDER_ID = 6;
	public final static int WAITER_ID = 7;

	// Note: These constants must match the array below
	public final static int clerkNumberChoicesText[] = {
			R.string.Clerk_Number,
			R.string.Driver_Number,
			R.string.Operator_Number,
			R.string.Employee_Number,
			R.string.Vendor_Number,
			R.string.Server_Id,
			R.string.Bartender_Id,
			R.string.Waiter_Id
				};

	public final static int INVOICE_NUMBER = 0;
	public final static int TICKET_NUMBER = 1;
	public final static int JOB_NUMBER = 2;
	public final static int ORDER_NUMBER = 3;

	public final static int invoiceNumberChoicesText[] = {
			R.string.Invoice_Number,
			R.string.Ticket_Number,
			R.string.Job_Number,
			R.string.Order_Number
	};

	// Tax Constants
	public final static int TAX_TEXT_1 = 0;
	public final static int TAX_TEXT_2 = 1;
	public final static int taxChoicesText[] = {
			R.string.Tax_Text_1,
			R.string.Tax_Text_2
	};

	// Print and Email Receipts Constants
	public static final int RECEIPT_COPIES_NONE = 0;
	public static final int RECEIPT_COPIES_MERCHANT_ONLY = 1;
	public static final int RECEIPT_COPIES_CUSTOMER_ONLY = 2;
	public static final int RECEIPT_COPIES_BOTH = 3;
	public static final int receiptCopiesChoicesText[] = {
			R.string.None,
			R.string.Merchant_Only,
			R.string.Customer_Only,
			R.string.Both
	};

	// Auto Tip Constants
	public static final int PROMPT_TIP_AMOUNT = 0;
	public static final int PROMPT_TIP_PERCENT = 1;
	public static final int PICK_TIP_PERCENT = 2;
	public static final int AUTO_APPLY_TIP_PERCENT = 3;
	public static final int TipEntryModeChoicesText[] = {
			R.string.Prompt_Amount,
			R.string.Prompt_Percent,
			R.string.Pick_Percent,
			R.string.Auto_Apply_Percent
	};

	// PickTip Choices
	public static final int PICK_TIP_5 = 0;
	public static final int PICK_TIP_10 = 1;
	public static final int PICK_TIP_15 = 2;
	public static final int PICK_TIP_20 = 3;
	public static final int PICK_TIP_0 = 4;
	public static final int PickTipChoicesText[] = {
			R.string.Percent_5,
			R.string.Percent_10,
			R.string.Percent_15,
			R.string.Percent_20,
			R.string.Enter_Tip_Amount
	};

	// Card Present Constants
	public final static int CARDPRESENT_ALWAYS_ASK = 0;
	public final static int CARDPRESENT_ASK_IF_MANUAL = 1;
	public final static int CARDPRESENT_DO_NOT_ASK = 2;
	public static final int CardPresentChoicesText[] = {
			R.string.Always_Ask,
			R.string.Ask_If_Manual,
			R.string.Do_Not_Ask
	};

	// AVS Constants
	public final static int AVS_CHOICES_ALWAYS_ASK = 0;
	public final static int AVS_CHOICES_ASK_IF_MANUAL = 1;
	public final static int AVS_CHOICES_CARD_NOT_PRESENT = 2;
	public final static int AVS_CHOICES_DO_NOT_ASK = 3;
	public static final int AVSChoicesText[] = {
			R.string.Always_Ask,
			R.string.Ask_If_Manual,
			R.string.Card_Not_Present,
			R.string.Do_Not_Ask
	};

	// CVV Constants
	public final static int CVV_CHOICES_ASK_IF_MANUAL = 0;
	public final static int CVV_CHOICES_CARD_NOT_PRESENT = 1;
	public final static int CVV_CHOICES_DO_NOT_ASK = 2;
	public static final int CVVChoicesText[] = {
			R.string.Ask_If_Manual,
			R.string.Card_Not_Present,
			R.string.Do_Not_Ask
	};

	// Card Truncation Constants
	public final static int CARD_TRUNCATION_ALL_COPIES = 0;
	public final static int CARD_TRUNCATION_CUSTOMER_COPY_ONLY = 1;
	public static final int CardTruncationText[] = {
			R.string.All_Copies,
			R.string.Customer_Copy_Only
	};

	// CVV Bypass Reason Constants
	public final static int CVV_BYPASS_REASON_WANT_TO_BYPASS = 0;
	public final static int CVV_BYPASS_REASON_VALUE_ENTERED = 1;
	public final static int CVV_BYPASS_REASON_VALUE_ILLEGIBLE = 2;
	public final static int CVV_BYPASS_REASON_NOT_ON_CARD = 9;
	public final static int CVV_BYPASS_REASON_BLANK = -1;
	public static final int CVVBypassReasonsText[] = {
			R.string.Want_To_Bypass,
			R.string.Value_Entered,
			R.string.Value_Illegible,
			R.string.Not_On_Card
	};
	public static int CVVBypassReasons[] = { CVV_BYPASS_REASON_WANT_TO_BYPASS,
		CVV_BYPASS_REASON_VALUE_ENTERED, CVV_BYPASS_REASON_VALUE_ILLEGIBLE,
		CVV_BYPASS_REASON_NOT_ON_CARD };

	// Offline Options Constants
	public final static int OFFLINE_OPTIONS_ALWAYS_ASK = 0;
	public final static int OFFLINE_OPTIONS_ALWAYS_STORE = 1;
	public final static int OFFLINE_OPTIONS_NEVER_STORE = 2;
	public static final int OfflineOptionsText[] = {
			R.string.Ask_To_Store_Offline,
			R.string.Auto_Store_Offline,
			R.string.None,
	};

	// Tender Type Constants
	public final static int TENDERTYPE_NONE = 0;
	public final static int TENDERTYPE_ACH = 1;
	public final static int TENDERTYPE_CASH = 2;
	public final static int TENDERTYPE_CHECK = 3;
	public final static int TENDERTYPE_CREDIT = 4;
	public final static int TENDERTYPE_GIFT = 5;
	public final static int TENDERTYPE_MAXNUM = TENDERTYPE_GIFT;
	public static final int TenderTypeText[] = {
			R.string.None,
			R.string.ACHECheck,
			R.string.Cash,
			R.string.Check,
			R.string.Credit,
			R.string.Gift_Loyalty
	};

	// Swipe Options Constants
	public final static int SWIPEOPTION_TRACK_2_ONLY = 0;
	public final static int SWIPEOPTION_TRACK_1_ONLY = 1;
	public final static int SWIPEOPTION_TRACK_1_OR_2 = 2;
	public static final int SwipeOptionsText[] = {
			R.string.Track_2_Only,
			R.string.Track_1_Only,
			R.string.Track_1_Or_Track_2,
	};

	// Email Method Constants
	public final static int EMAILMETHOD_DEVICEEMAIL = 0;
	public final static int EMAILMETHOD_BELBEREN = 1;
	public static final int EmailMethodsText[] = {
			R.string.Device_Email,
			R.string.apptitle
	};

	// Preferred Options Constants
	public final static int PREFERRED_TENDER_CASH = 0;
	public final static int PREFERRED_TENDER_CREDIT = 1;
	public static final int PreferredTenderOptions[] = {
			R.string.Cash,
			R.string.Credit
	};

	// First Screen Options Constants
	public final static int PREFERRED_FIRSTTAB_ALL = 0;
	public final static int PREFERRED_FIRSTTAB_RECENT = 1;
	public static final int PreferredFirstTabOptions[] = {
			R.string.All_Items,
			R.string.Recent
	};

	// Display Name On Card Options Constants
	public final static int DISPLAYNAMECARD_SHOW = 0;
	public final static int DISPLAYNAMECARD_HIDE = 1;
	public final static int DISPLAYNAMECARD_TRUNCATE = 2;
	public static final int DisplayNameCardText[] = {
			R.string.Show,
			R.string.Hide,
			R.string.Truncate
	};
	
	// Profile preference names
	public final static String CA_PROFILEPREFS = "ca_profileprefs";
	
	public final static String CA_PROFILEPREFS_CONTACT_FULLNAME = "ca_profileprefs.contact.fullname";
	public final static String CA_PROFILEPREFS_CONTACT_EMAIL = "ca_profileprefs.contact.email";
		
	// Delimiter - for appending strings
	public final static String DELIMITER = "\u0002";
	public final static String ENCODING = "ISO-8859-1";

	public final static long POPUP_INTERVAL = 15 * 60 * 1000; // 15 minutes

	// ACH Constants
	public final static int ACHTYPE_SALE = 0;
	public final static int ACHTYPE_ECHECK = 1;
	public final static int ACHTYPE_RECURRING = 2;
	public final static int ACH_PERSONAL_SAVINGS = 0;
	public final static int ACH_PERSONAL_CHECKING = 1;
	public final static int ACH_BUSINESS_CHECKING = 2;
	public final static int ACH_FREQUENCY_ONCE = 0;
	public final static int ACH_FREQUENCY_DAILY = 1;
	public final static int ACH_FREQUENCY_WEEKLY = 2;
	public final static int ACH_FREQUENCY_BIWEEKLY = 3;
	public final static int ACH_FREQUENCY_MONTHLY = 4;
	public final static int ACH_FREQUENCY_QUARTERLY = 5;
	public final static int ACH_FREQUENCY_SEMIANNUALLY = 6;
	public final static int ACH_FREQUENCY_ANNUALLY = 7;

	public static int[] ACHAccountTypes = {
		R.string.Personal_Saving,
		R.string.Personal_Checking,
		R.string.Business_Checking
	};

	public static final int ACHFrequencyText[] = {
			R.string.Once,
			R.string.Daily,
			R.string.Weekly,
			R.string.Biweekly,
			R.string.Monthly,
			R.string.Quarterly,
			R.string.Semi_Annually,
			R.string.Annually
	};

	// Card type definition
	public final static String UNDEFINED_CARD_TYPE_ID = "00";
	public final static String UNDEFINED_CARD_TYPE_SHORT_NAME = "UN";
	public final static String UNDEFINED_CARD_TYPE_LONG_NAME = "UNDEFINED";
	public final static String DEFAULT_PRIVATE_CARD_TYPE_ID = "08";
	public final static String DEFAULT_PRIVATE_CARD_TYPE_SHORT_NAME = "UN";
	public final static String DEFAULT_PRIVATE_CARD_TYPE_LONG_NAME = "Undefined";

	// Detail Level Constants
	public final static int DETAIL_LEVEL_NONE = 0;
	public final static int DETAIL_LEVEL_SHORT = 1;
	public final static int DETAIL_LEVEL_FULL = 2;
	public static final int DetailLevelText[] = {
			R.string.None,
			R.string.Short,
			R.string.Full
	};

	// URL used for upgrades
	public final static String UPGRADE_WEBADDRESS = "/chargeanywheremanager/helpers/upgrade/default.aspx";

	// URL used for hardware overview
	public final static String HARDWARE_WEBADDRESS = "/chargeanywheremanager/helpers/hardware/default.aspx";

	// URL used for services overview
	public final static String SERVICES_WEBADDRESS = "/chargeanywheremanager/helpers/services/default.aspx";

	// URL used for initial registrations
	public final static String INITIALREG_WEBADDRESS = "/chargeanywheremanager/helpers/helpers.asmx/InitialRegistration?";

	// URL used for processor information
	public final static String PROCESSORINFO_WEBADDRESS = "/chargeanywheremanager/helpers/ProcessorInfo/default.aspx";

	// URL used for Privacy Policy information
	public final static String PRIVACY_POLICY_WEBADDRESS = "/chargeanywheremanager/helpers/Documents/PrivacyPolicy.html";

	// URL used for merchant account information
	public final static String MERCHANTACCOUNTINFO_WEBADDRESS = "/chargeanywheremanager/helpers/Documents/ProcessorList.aspx";

	// E2E Constants
	public final static String E2E_MODE_NONE = "0";
	public final static String E2E_MODE_SELF = "1";
	public final static String E2E_MODE_PASSTHROUGH = "2";
	public final static String E2E_SCHEME_DUKPT = "0";
	public final static String E2E_ALGORITHM_3DES_ECB = "0";
	public final static String E2E_ALGORITHM_3DES_CBC = "1";
	public final static String E2E_ALGORITHM_AES128_ECB = "2";
	public final static String E2E_ALGORITHM_AES128_CBC = "3";
	public final static String E2E_ALGORITHM_AES256_ECB = "4";
	public final static String E2E_ALGORITHM_AES256_CBC = "5";
	public final static String E2E_TRANSACTION_KEY_SCHEME_DUKPT_DEFAULT = "0";
	public final static String E2E_TRANSACTION_KEY_SCHEME_DUKPT_DATAKEY = "1";

	// Bin (Bank Identification Number) and cardTypes arrays
	// Columns: range low, range high, card length, flag, card type id, scheme id, then unused fields
	public static String[][] binsStr = {
			{"4000000000","4999999999","13","N","01","01","","","","","","",""},
			{"4000000000","4999999999","16","N","01","01","","","","","","",""},
			{"5100000000","5599999999","16","N","02","02","","","","","","",""},
			{"3400000000","3499999999","15","N","03","03","","","","","","",""},
			{"3700000000","3799999999","15","N","03","03","","","","","","",""},
			{"3000000000","3099999999","14","N","04","04","","","","","","",""},
			{"3000000000","3099999999","16","N","04","04","","","","","","",""},
			{"3528000000","3589999999","15","N","04","04","","","","","","",""},
			{"3528000000","3589999999","16","N","04","04","","","","","","",""},
			{"3600000000","3699999999","14","N","04","04","","","","","","",""},
			{"3800000000","3899999999","14","N","04","04","","","","","","",""},
			{"3800000000","3899999999","16","N","04","04","","","","","","",""},
			{"6011000000","6011999999","16","N","04","04","","","","","","",""},
			{"6200000000","6299999999","16","N","04","04","","","","","","",""},
			{"6400000000","6499999999","16","N","04","04","","","","","","",""},
			{"6500000000","6599999999","16","N","04","04","","","","","","",""},
			{"30000000","30599999","16","N","04","04","","","","","","",""},
			{"30950000","30959999","16","N","04","04","","","","","","",""},
			{"35280000","35899999","16","N","04","04","","","","","","",""},
			{"36000000","36999999","16","N","04","04","","","","","","",""},
			{"38000000","39999999","16","N","04","04","","","","","","",""},
			{"60110000","60110399","16","N","04","04","","","","","","",""},
			{"60110400","60110499","16","N","04","04","","","","","","",""},
			{"60110500","60110999","16","N","04","04","","","","","","",""},
			{"60112000","60114999","16","N","04","04","","","","","","",""},
			{"60117400","60117499","16","N","04","04","","","","","","",""},
			{"60117700","60117999","16","N","04","04","","","","","","",""},
			{"60118600","60119999","16","N","04","04","","","","","","",""},
			{"62212600","62292599","16","N","04","04","","","","","","",""},
			{"62400000","62699999","16","N","04","04","","","","","","",""},
			{"62820000","62889999","16","N","04","04","","","","","","",""},
			{"64400000","65999999","16","N","04","04","","","","","","",""},
			{"70000000","79999999","16","N","08","08","","","","","","",""},		// Private
			{"00000000","99999999","0","N","07","07","","","","","","",""}			// Debit (catch-all)
	};

	public static Bin[] bins = null;

	public static void loadBins() {
		bins = new Bin[binsStr.length];
		for( int i = 0; i < binsStr.length; ++i ) {
			bins[i] = new Bin( binsStr[i] );
		}
	}

	public static String[][] cardTypesStr = {
		{ "01", "VISA",            "VI", "01" },
		{ "02", "MASTERCARD",      "MC", "02" },
		{ "03", "AMERICANEXPRESS", "AX", "03" },
		{ "04", "DISCOVER",        "DC", "04" },
		{ "07", "DEBIT",           "DB", "07" },
		{ "08", "PRIVATE",         "PR", "08" },
	};

	public static Hashtable<String, CardType> cardTypes = null;

	public static void loadCardTypes() {
		cardTypes = new Hashtable<String, CardType>();
		for( int i = 0; i < cardTypesStr.length; ++i ) {
			CardType cardType = new CardType( cardTypesStr[i][0], cardTypesStr[i][1], cardTypesStr[i][2], cardTypesStr[i][3] );
			cardTypes.put( cardTypesStr[i][0], cardType );
		}
	}

	public static String[][] sChemesStr = {
		{"01","VISA","VI"},						 	// Visa
		{"02","MASTERCARD","MC"},					// MasterCard
		{"03","AMERICANEXPRESS","AX"},				// AmericanExpress
		{"04","DISCOVER","DI"},						// Discover
		{"05","DINERCLUB","DC"}, 					// DinersClub
		{"06","JCB","JC"},						 	// JCB
		{"07","DEBITCARD","DB"},					// Debit
		{"08","PRIVATE","PR"}						// Private
	};

	public final static CardType UNDEFINED_CARD_TYPE = new CardType( UNDEFINED_CARD_TYPE_ID, UNDEFINED_CARD_TYPE_LONG_NAME, UNDEFINED_CARD_TYPE_SHORT_NAME, "" );

	public final static CardType DEFAULT_PRIVATE_CARD_TYPE = new CardType( DEFAULT_PRIVATE_CARD_TYPE_ID, DEFAULT_PRIVATE_CARD_TYPE_LONG_NAME, UNDEFINED_CARD_TYPE_SHORT_NAME, "" );

	public static String[] rbm_regular_account_types_names = { "AHORRO", "CORRIENTE", "CREDITO", "CREDITO ROTATIVO" };
	public static String[] rbm_regular_account_types_names_abbreviations = { "AH", "CC", "CR", "AH" };
	public static String[] rbm_regular_account_types = { "10", "20", "30", "40" };

	public static String[] rbm_cajacf_account_types_names = { "LEALTAD", "CUOTA MONETERIA", "CUPO CREDITO", "CUPO EFECTIVO", "CREDITO ROTATIVO", "BONO REGALO", "BONO DESCUENTO", "BOLSILLO DEBITO", "BOLSILLO CREDITO" };
	public static String[] rbm_cajacf_account_types_names_abbreviations = { "LT", "CM", "CU", "CE", "RT", "RG", "DS", "DB", "BC" };
	public static String[] rbm_cajacf_account_types = { "41", "42", "43", "44", "45", "46", "47", "48", "49" };

}

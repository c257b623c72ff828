/*
 * Holds the constants shared by code that builds and reads payment messages, plus a few lookups
 * over them. Each field value goes between a start tag and its matching end tag, so a sale amount
 * of 10.00 is sent as <T>10.00</T>. getResponseText takes the three-character codes the host
 * returns and, when Globals.brand is RBM, swaps in localized strings from the Android resources.
 * The three tender-type methods pick the from, to and message codes for the ACH, cash or gift card
 * server. The two transaction-type methods turn a numeric type into its name, one for card
 * transactions and one for gift card transactions.
 */
package com.belberen.utils;

import android.content.res.Resources;

import com.belberen.base.R;

import java.util.HashMap;
import java.util.Map;

// Defines common credit card stuff

public class CreditCardCommon 
{
	// Credit card processors
	public static final short PROCESSOR_ATOMIC = 2;
	/**
	 * The processor ids are shorts listed out of numeric order. Across the eighteen processor
	 * constants, each value from 1 to 18 appears exactly once, so a new processor needs a number
	 * above 18 to avoid clashing with one that already exists.
	 */
	public static final short PROCESSOR_NDC = 1;
	public static final short PROCESSOR_USWIRELESS = 3;			// US Wireless
	public static final short PROCESSOR_BELBEREN = 16;
	public static final short PROCESSOR_VITAL = 7;				// Vital
	public static final short PROCESSOR_FDMSNASHVILLE = 10;
	public static final short PROCESSOR_FDMSOMAHA = 8;
	public static final short PROCESSOR_JETPAY = 9;				// JetPay
	public static final short PROCESSOR_MERCHANTESOLUTIONS = 12;// Merchant e Solutions
	public static final short PROCESSOR_PAYMENTTECH = 6;
	public static final short PROCESSOR_HEARTLAND = 15;			// HeartLand
	public static final short PROCESSOR_MONERISUSA = 13;		// Moneris USA
	public static final short PROCESSOR_MONERISCANADA = 14;		// Moneris Canada
	public static final short PROCESSOR_PAYPALWEBSITEPAYMENTSPRO = 18; // PayPal Payments Pro
	public static final short PROCESSOR_VIRTUALCYBER = 5;		// VirtualCyber
	public static final short PROCESSOR_NOVA = 11;				// Nova
	public static final short PROCESSOR_CONCORD = 4;			// Concord
	public static final short PROCESSOR_TPS = 17;

	/**
	 * Relative folder for private label images. It ends with a slash, so a file name can be
	 * appended directly without adding a separator.
	 */
	public static final String CA_HOST_PRIVATE_LABEL_IMAGE_FORMAT_PATH = "/RemoteFiles/downloads/privatelabel/Images/";

	// SWIPE/SALE MSG TLV SIGNATURES
	public static final String CA_S_FROM_TAG                              = "<0>";
	/**
	 * Every end tag repeats its start tag's code after a slash, so a value is wrapped as start
	 * tag, text, end tag. For example, CA_S_ZIP_TAG, then 12345, then CA_E_ZIP_TAG gives
	 * <I>12345</I>. A parser that searches for one of these strings has to use the full bracketed
	 * form, because codes such as T and TA share letters.
	 */
	public static final String CA_E_FROM_TAG                              = "</0>";
	public static final String CA_S_TO_TAG                                = "<1>";
	public static final String CA_E_TO_TAG                                = "</1>";
	/**
	 * The from, to and message-type codes are single digits. Most other codes are letters, so
	 * digit and letter codes cannot collide.
	 */
	public static final String CA_S_MSG_TYPE_TAG                          = "<2>";
	public static final String CA_E_MSG_TYPE_TAG                          = "</2>";
	public static final String CA_S_DATE_TAG                              = "<B>";
	public static final String CA_E_DATE_TAG                              = "</B>";
	/**
	 * Time on, time off and trip miles use the single letters N, O and P. Longer codes that start
	 * with N, such as NH to NR, are different tags, because the closing bracket is part of each
	 * string.
	 */
	public static final String CA_S_TIMEON_TAG                            = "<N>";
	public static final String CA_E_TIMEON_TAG                            = "</N>";
	public static final String CA_S_TIMEOFF_TAG                           = "<O>";
	public static final String CA_E_TIMEOFF_TAG                           = "</O>";
	public static final String CA_S_TRIPMILES_TAG                         = "<P>";
	public static final String CA_E_TRIPMILES_TAG                         = "</P>";
	public static final String CA_S_FULLNAME_TAG                          = "<E>";
	public static final String CA_E_FULLNAME_TAG                          = "</E>";
	public static final String CA_S_ADDRESS_TAG                           = "<H>";
	public static final String CA_E_ADDRESS_TAG                           = "</H>";
	public static final String CA_S_ZIP_TAG                               = "<I>";
	public static final String CA_E_ZIP_TAG                               = "</I>";
	/**
	 * Amount, food, beverage, subtotal, tax, tips, tolls and grand total each have their own
	 * single-letter tag. Code that builds a receipt total reads each one separately; there is no
	 * combined tag for them.
	 */
	public static final String CA_S_AMOUNTOFSALE_TAG                      = "<T>";
	public static final String CA_E_AMOUNTOFSALE_TAG                      = "</T>";
	public static final String CA_S_FOOD_TAG                              = "<R>";
	public static final String CA_E_FOOD_TAG                              = "</R>";
	public static final String CA_S_BEVERAGE_TAG                          = "<S>";
	public static final String CA_E_BEVERAGE_TAG                          = "</S>";
	public static final String CA_S_SUBTOTAL_TAG                          = "<V>";
	public static final String CA_E_SUBTOTAL_TAG                          = "</V>";
	public static final String CA_S_TAX_TAG                               = "<U>";
	public static final String CA_E_TAX_TAG                               = "</U>";
	public static final String CA_S_TIPS_TAG                              = "<W>";
	public static final String CA_E_TIPS_TAG                              = "</W>";
	public static final String CA_S_TOLLS_TAG                             = "<Y>";
	public static final String CA_E_TOLLS_TAG                             = "</Y>";
	public static final String CA_S_GRANDTOTAL_TAG                        = "<Z>";
	public static final String CA_E_GRANDTOTAL_TAG                        = "</Z>";
	public static final String CA_S_CLERKNUM_TAG                          = "<K>";
	public static final String CA_E_CLERKNUM_TAG                          = "</K>";
	public static final String CA_S_CABNUM_TAG                            = "<L>";
	public static final String CA_E_CABNUM_TAG                            = "</L>";
	public static final String CA_S_INVOICENUM_TAG                        = "<M>";
	public static final String CA_E_INVOICENUM_TAG                        = "</M>";
	public static final String CA_S_EXTRAS_TAG                            = "<X>";
	public static final String CA_E_EXTRAS_TAG                            = "</X>";
	/**
	 * Together, the tax detail tags below use every two-letter code from TA to TK exactly once.
	 * The plain tax tag U and the taxed amount tag CJ further down are separate fields.
	 */
	public static final String CA_S_TAX_AMOUNT_TAG                        = "<TE>";
	public static final String CA_E_TAX_AMOUNT_TAG                        = "</TE>";
	public static final String CA_S_TAX_DESCRIPTION_TAG                   = "<TG>";
	public static final String CA_E_TAX_DESCRIPTION_TAG                   = "</TG>";
	public static final String CA_S_TAX_TYPE_TAG                          = "<TH>";
	public static final String CA_E_TAX_TYPE_TAG                          = "</TH>";
	public static final String CA_S_TAX_TAXED_AMOUNT_TAG                  = "<TI>";
	public static final String CA_E_TAX_TAXED_AMOUNT_TAG                  = "</TI>";
	public static final String CA_S_TAX_MERCHANT_TAX_ID_TAG               = "<TF>";
	public static final String CA_E_TAX_MERCHANT_TAX_ID_TAG               = "</TF>";
	public static final String CA_S_TAX_FAMILY_TAG                        = "<TC>";
	public static final String CA_E_TAX_FAMILY_TAG                        = "</TC>";
	public static final String CA_S_TAX_CUSTOM1_TAG                       = "<TJ>";
	public static final String CA_E_TAX_CUSTOM1_TAG                       = "</TJ>";
	public static final String CA_S_TAX_CUSTOM2_TAG                       = "<TK>";
	public static final String CA_E_TAX_CUSTOM2_TAG                       = "</TK>";
	
	/**
	 * The names mark TB as one tax item, TD as its rate and TA as the tax information. These codes
	 * come after the other T codes here, but the order of the constants has no effect on the text
	 * that is sent.
	 */
	public static final String CA_S_TAX_ITEM_TAG                          = "<TB>";
	public static final String CA_E_TAX_ITEM_TAG                          = "</TB>";
	public static final String CA_S_TAX_RATE_TAG                          = "<TD>";
	public static final String CA_E_TAX_RATE_TAG                          = "</TD>";
	public static final String CA_S_TAX_INFO_TAG                          = "<TA>";
	public static final String CA_E_TAX_INFO_TAG                          = "</TA>";
	public static final String CA_S_ACCOUNTNUM_TAG                        = "<F>";
	public static final String CA_E_ACCOUNTNUM_TAG                        = "</F>";
	public static final String CA_S_CUSTOMERNUM_TAG                       = "<J>";
	public static final String CA_E_CUSTOMERNUM_TAG                       = "</J>";
	/**
	 * The application version uses CA. The separate version tag AS, defined later, is a different
	 * field.
	 */
	public static final String CA_S_APP_VERSION_TAG                       = "<CA>";
	public static final String CA_E_APP_VERSION_TAG                       = "</CA>";
	public static final String CA_S_HOOKUP_TAG                            = "<Q>";
	public static final String CA_E_HOOKUP_TAG                            = "</Q>";
	public static final String CA_S_STORAGE_TAG                           = "<AM>";
	public static final String CA_E_STORAGE_TAG                           = "</AM>";

	// Device processor info tags
	public static final String CA_S_DEVICE_PROCESSOR_INFO_TAG             = "<DeviceProcessorInfo>";
	/**
	 * This pair uses a whole word as its code instead of one or two letters. The end tag is still
	 * the same word after a slash, so the same wrap-and-search handling applies.
	 */
	public static final String CA_E_DEVICE_PROCESSOR_INFO_TAG             = "</DeviceProcessorInfo>";
	public static final String CA_S_EXTRA_RECEIPT_DATA_TAG                = "<DH>";
	public static final String CA_E_EXTRA_RECEIPT_DATA_TAG                = "</DH>";
	/**
	 * The D-letter device codes used here are DD, DE, DF and DH. DA, DB and DC belong to the net
	 * return and net total tags further down, so a new D code must avoid all of them.
	 */
	public static final String CA_S_CARD_INPUT_METHOD_TAG                 = "<DD>";
	public static final String CA_E_CARD_INPUT_METHOD_TAG                 = "</DD>";
	public static final String CA_S_EMV_DATA_TAG                          = "<DE>";
	public static final String CA_E_EMV_DATA_TAG                          = "</DE>";
	public static final String CA_S_EMV_FALLBACK_INDICATOR_TAG            = "<DF>";
	public static final String CA_E_EMV_FALLBACK_INDICATOR_TAG            = "</DF>";

	// Card info tags
	public static final String CA_S_REFERENCE_NUMBER_TAG                  = "<BI>";
	public static final String CA_E_REFERENCE_NUMBER_TAG                  = "</BI>";
	/**
	 * Track 1 uses the single letter D and track 2 uses AJ, so codes do not follow the field
	 * order. Always look up a tag by its constant, never by the pattern of its neighbours.
	 */
	public static final String CA_S_TRACK1_TAG                            = "<D>";
	public static final String CA_E_TRACK1_TAG                            = "</D>";
	public static final String CA_S_TRACK2_TAG                            = "<AJ>";
	public static final String CA_E_TRACK2_TAG                            = "</AJ>";
	/**
	 * The PIN block and the key serial number use neighbouring codes AN and AO. The encryption key
	 * serial number further down uses CE instead.
	 */
	public static final String CA_S_PIN_BLOCK_TAG                         = "<AN>";
	public static final String CA_E_PIN_BLOCK_TAG                         = "</AN>";
	
	public static final String CA_S_KEY_SERIAL_NUMBER_TAG                 = "<AO>";
	public static final String CA_E_KEY_SERIAL_NUMBER_TAG                 = "</AO>";

	public static final String CA_S_ORG_ID_TAG                            = "<AK>";
	public static final String CA_E_ORG_ID_TAG                            = "</AK>";
	public static final String CA_S_POS_DEVICE_ID_TAG                     = "<AP>";
	public static final String CA_E_POS_DEVICE_ID_TAG                     = "</AP>";
	public static final String CA_S_DATA_SOURCE_TAG                       = "<AR>";
	public static final String CA_E_DATA_SOURCE_TAG                       = "</AR>";

	/**
	 * The card type uses BX. The EDC type uses BY, defined with the merchant processor settings.
	 */
	public static final String CA_S_CARD_TYPE_TAG                         = "<BX>";
	public static final String CA_E_CARD_TYPE_TAG                         = "</BX>";

	/**
	 * The bank account fields use BQ, BP and BR, and the check number uses BS. The memo field BT
	 * and the coordinate fields BU and BV continue the same B series in the sale request block.
	 */
	public static final String CA_S_BANK_ACCOUNT_NUMBER_TAG               = "<BQ>";
	public static final String CA_E_BANK_ACCOUNT_NUMBER_TAG               = "</BQ>";
	public static final String CA_S_BANK_ROUTING_NUMBER_TAG               = "<BP>";
	public static final String CA_E_BANK_ROUTING_NUMBER_TAG               = "</BP>";
	public static final String CA_S_BANK_ACCOUNT_TYPE_TAG                 = "<BR>";
	public static final String CA_E_BANK_ACCOUNT_TYPE_TAG                 = "</BR>";
	public static final String CA_S_CHECK_NUMBER_TAG                      = "<BS>";
	public static final String CA_E_CHECK_NUMBER_TAG                      = "</BS>";

	// End-to-end encryption tags
	public static final String CA_S_E2E_MODE_TAG                          = "<CD>";
	public static final String CA_E_E2E_MODE_TAG                          = "</CD>";
	public static final String CA_S_E2E_KSN_TAG                           = "<CE>";
	public static final String CA_E_E2E_KSN_TAG                           = "</CE>";
	public static final String CA_S_E2E_ALGORITHM_TAG                     = "<CI>";
	public static final String CA_E_E2E_ALGORITHM_TAG                     = "</CI>";
	public static final String CA_S_E2E_SCHEME_TAG                        = "<CG>";
	public static final String CA_E_E2E_SCHEME_TAG                        = "</CG>";
	public static final String CA_S_E2E_TRAN_KEY_SCHEME_TAG               = "<CH>";
	public static final String CA_E_E2E_TRAN_KEY_SCHEME_TAG               = "</CH>";

	// Sale request tags
	public static final String CA_S_CARD_READER_TYPE_TAG                  = "<BA>";
	public static final String CA_E_CARD_READER_TYPE_TAG                  = "</BA>";
	public static final String CA_S_MERCHANT_ID_TAG                       = "<BB>";
	public static final String CA_E_MERCHANT_ID_TAG                       = "</BB>";
	public static final String CA_S_TERMINAL_ID_TAG                       = "<BC>";
	public static final String CA_E_TERMINAL_ID_TAG                       = "</BC>";
	public static final String CA_S_RECURRING_RESPONSE_TAG                = "<BH>";
	public static final String CA_E_RECURRING_RESPONSE_TAG                = "</BH>";
	public static final String CA_S_TAX_EXEMPT_TAG                        = "<BJ>";
	public static final String CA_E_TAX_EXEMPT_TAG                        = "</BJ>";
	public static final String CA_S_LATITUDE_TAG                          = "<BV>";
	public static final String CA_E_LATITUDE_TAG                          = "</BV>";
	public static final String CA_S_LONGITUDE_TAG                         = "<BU>";
	public static final String CA_E_LONGITUDE_TAG                         = "</BU>";
	public static final String CA_S_MEMO_TAG                              = "<BT>";
	public static final String CA_E_MEMO_TAG                              = "</BT>";
	/**
	 * The recurring-payment tags are BD for the flag, BE for the effective date, BF for the
	 * frequency, BG for the payment count and BH for the response. Together they use every code
	 * from BD to BH.
	 */
	public static final String CA_S_IS_RECURRING_TAG                      = "<BD>";
	public static final String CA_E_IS_RECURRING_TAG                      = "</BD>";
	/**
	 * Customer billing name, city, state, phone and email use BK to BO. The separate billing
	 * address block below uses MA to MK.
	 */
	public static final String CA_S_CUSTOMER_BILLING_NAME_TAG             = "<BK>";
	public static final String CA_E_CUSTOMER_BILLING_NAME_TAG             = "</BK>";
	public static final String CA_S_CUSTOMER_BILLING_STATE_TAG            = "<BM>";
	public static final String CA_E_CUSTOMER_BILLING_STATE_TAG            = "</BM>";
	public static final String CA_S_CUSTOMER_BILLING_CITY_TAG             = "<BL>";
	public static final String CA_E_CUSTOMER_BILLING_CITY_TAG             = "</BL>";
	public static final String CA_S_CUSTOMER_BILLING_PHONE_TAG            = "<BN>";
	public static final String CA_E_CUSTOMER_BILLING_PHONE_TAG            = "</BN>";
	public static final String CA_S_CUSTOMER_BILLING_EMAIL_TAG            = "<BO>";
	public static final String CA_E_CUSTOMER_BILLING_EMAIL_TAG            = "</BO>";
	public static final String CA_S_RECURRING_EFFECTIVE_DATE_TAG          = "<BE>";
	public static final String CA_E_RECURRING_EFFECTIVE_DATE_TAG          = "</BE>";
	public static final String CA_S_RECURRING_FREQUENCY_TAG               = "<BF>";
	public static final String CA_E_RECURRING_FREQUENCY_TAG               = "</BF>";
	public static final String CA_S_RECURRING_PAYMENTS_TAG                = "<BG>";
	public static final String CA_E_RECURRING_PAYMENTS_TAG                = "</BG>";
	public static final String CA_S_BALANCE_TAG                           = "<BW>";
	public static final String CA_E_BALANCE_TAG                           = "</BW>";
	/**
	 * Industry type, feature mask, processor mask, processor and serial numbers use whole words as
	 * codes, like the device and merchant processor info tags.
	 */
	public static final String CA_S_INDUSTRY_TYPE_TAG                     = "<IndustryType>";
	public static final String CA_E_INDUSTRY_TYPE_TAG                     = "</IndustryType>";
	public static final String CA_S_FEATURE_MASK_TAG                      = "<FeatureMask>";
	public static final String CA_E_FEATURE_MASK_TAG                      = "</FeatureMask>";
	public static final String CA_S_PROCESSOR_MASK_TAG                    = "<ProcessorMask>";
	public static final String CA_E_PROCESSOR_MASK_TAG                    = "</ProcessorMask>";
	public static final String CA_S_PROCESSOR_TAG                         = "<Processor>";
	public static final String CA_E_PROCESSOR_TAG                         = "</Processor>";
	public static final String CA_S_SERIAL_NUMBERS_TAG                    = "<SerialNumbers>";
	public static final String CA_E_SERIAL_NUMBERS_TAG                    = "</SerialNumbers>";

	public static final String CA_S_MERCHANT_PROCESSOR_INFO_TAG           = "<MerchantProcessorInfo>";
	public static final String CA_E_MERCHANT_PROCESSOR_INFO_TAG           = "</MerchantProcessorInfo>";
	public static final String CA_S_EDC_TYPE_TAG                          = "<BY>";
	public static final String CA_E_EDC_TYPE_TAG                          = "</BY>";
	/**
	 * This is separate from CA_S_E2E_MODE_TAG. That tag uses the code CD, while this one uses the
	 * word E2EMode, so the two strings are not interchangeable when searching a message.
	 */
	public static final String CA_S_E2E_MODE_SETTING_TAG                  = "<E2EMode>";
	public static final String CA_E_E2E_MODE_SETTING_TAG                  = "</E2EMode>";

	// Address Fields
	public static final String CA_S_BILLING_ADDRESS_TAG                   = "<MD>";
	public static final String CA_E_BILLING_ADDRESS_TAG                   = "</MD>";
	public static final String CA_S_BILLING_CITY_TAG                      = "<ME>";
	public static final String CA_E_BILLING_CITY_TAG                      = "</ME>";
	public static final String CA_S_BILLING_COMPANYNAME_TAG               = "<MC>";
	public static final String CA_E_BILLING_COMPANYNAME_TAG               = "</MC>";
	public static final String CA_S_BILLING_EMAIL_TAG                     = "<MK>";
	public static final String CA_E_BILLING_EMAIL_TAG                     = "</MK>";
	public static final String CA_S_BILLING_FAXNUM_TAG                    = "<MJ>";
	public static final String CA_E_BILLING_FAXNUM_TAG                    = "</MJ>";
	public static final String CA_S_BILLING_FIRSTNAME_TAG                 = "<MA>";
	public static final String CA_E_BILLING_FIRSTNAME_TAG                 = "</MA>";
	public static final String CA_S_BILLING_LASTNAME_TAG                  = "<MB>";
	public static final String CA_E_BILLING_LASTNAME_TAG                  = "</MB>";
	public static final String CA_S_BILLING_PHONENUM_TAG                  = "<MI>";
	public static final String CA_E_BILLING_PHONENUM_TAG                  = "</MI>";
	public static final String CA_S_BILLING_STATE_TAG                     = "<MF>";
	public static final String CA_E_BILLING_STATE_TAG                     = "</MF>";
	public static final String CA_S_BILLING_ZIPCODE_TAG                   = "<MH>";
	public static final String CA_E_BILLING_ZIPCODE_TAG                   = "</MH>";
	public static final String CA_S_BILLING_COUNTRY_TAG                   = "<MG>";
	public static final String CA_E_BILLING_COUNTRY_TAG                   = "</MG>";

	// Void request tags
	public static final String CA_S_TRANSACTION_HASH_TAG                  = "<CC>";
	public static final String CA_E_TRANSACTION_HASH_TAG                  = "</CC>";
	public static final String CA_S_ORG_GATEWAY_REF_NUM_TAG               = "<CB>";
	public static final String CA_E_ORG_GATEWAY_REF_NUM_TAG               = "</CB>";
	public static final String CA_S_PERIPHERAL_SERIAL_NUMBER_TAG          = "<CF>";
	public static final String CA_E_PERIPHERAL_SERIAL_NUMBER_TAG          = "</CF>";

	public static final String CA_S_INQUIRY_FLAG_TAG                      = "<IF>";
	public static final String CA_E_INQUIRY_FLAG_TAG                      = "</IF>";

	/**
	 * The transaction type uses C, while the original transaction type in a follow-up uses AL.
	 * Purchase level and code use AW and AX.
	 */
	public static final String CA_S_TRANSACTION_TYPE_TAG                  = "<C>";
	public static final String CA_E_TRANSACTION_TYPE_TAG                  = "</C>";
	public static final String CA_S_PURCHASE_LEVEL_TAG                    = "<AW>";
	public static final String CA_E_PURCHASE_LEVEL_TAG                    = "</AW>";
	public static final String CA_S_PURCHASE_CODE_TAG                     = "<AX>";
	public static final String CA_E_PURCHASE_CODE_TAG                     = "</AX>";
	// Extended 1 Fields
	public static final String CA_S_EXTENDED_COMMODITYCODE_TAG            = "<NQ>";
	public static final String CA_E_EXTENDED_COMMODITYCODE_TAG            = "</NQ>";
	public static final String CA_S_EXTENDED_CUSTOMERVATNUM_TAG           = "<NO>";
	public static final String CA_E_EXTENDED_CUSTOMERVATNUM_TAG           = "</NO>";
	public static final String CA_S_EXTENDED_DISCOUNTAMOUNT_TAG           = "<NM>";
	public static final String CA_E_EXTENDED_DISCOUNTAMOUNT_TAG           = "</NM>";
	public static final String CA_S_EXTENDED_DUTYAMOUNT_TAG               = "<NL>";
	public static final String CA_E_EXTENDED_DUTYAMOUNT_TAG               = "</NL>";
	public static final String CA_S_EXTENDED_LINEITEMCOUNT_TAG            = "<NN>";
	public static final String CA_E_EXTENDED_LINEITEMCOUNT_TAG            = "</NN>";
	public static final String CA_S_EXTENDED_SHIPPINGCOSTAMT_TAG          = "<NH>";
	public static final String CA_E_EXTENDED_SHIPPINGCOSTAMT_TAG          = "</NH>";
	public static final String CA_S_EXTENDED_SHIPPINGCOSTRATE_TAG         = "<NI>";
	public static final String CA_E_EXTENDED_SHIPPINGCOSTRATE_TAG         = "</NI>";
	public static final String CA_S_EXTENDED_SHIPPINGTAXAMT_TAG           = "<NJ>";
	public static final String CA_E_EXTENDED_SHIPPINGTAXAMT_TAG           = "</NJ>";
	public static final String CA_S_EXTENDED_SHIPPINGTAXRATE_TAG          = "<NK>";
	public static final String CA_E_EXTENDED_SHIPPINGTAXRATE_TAG          = "</NK>";
	public static final String CA_S_EXTENDED_TRANSACTION_INFO_TAG         = "<NR>";
	public static final String CA_E_EXTENDED_TRANSACTION_INFO_TAG         = "</NR>";
	public static final String CA_S_EXTENDED_VATINVOICE_TAG               = "<NP>";
	public static final String CA_E_EXTENDED_VATINVOICE_TAG               = "</NP>";

	// Payment info fields
	public static final String CA_S_CVV_TAG                               = "<AU>";
	public static final String CA_E_CVV_TAG                               = "</AU>";
	public static final String CA_S_EXPDATE_TAG                           = "<G>";
	public static final String CA_E_EXPDATE_TAG                           = "</G>";
	public static final String CA_S_RESPONSE_CVV_TAG                      = "<AV>";
	public static final String CA_E_RESPONSE_CVV_TAG                      = "</AV>";
	public static final String CA_S_CVVI_TAG                              = "<AT>";
	public static final String CA_E_CVVI_TAG                              = "</AT>";
	// Extended 3 Fields
	public static final String CA_S_L3_DESCRIPTION_TAG                    = "<LD>";
	public static final String CA_E_L3_DESCRIPTION_TAG                    = "</LD>";
	public static final String CA_S_L3_DISCOUNT_AMOUNT_TAG                = "<LJ>";
	public static final String CA_E_L3_DISCOUNT_AMOUNT_TAG                = "</LJ>";
	public static final String CA_S_L3_DISCOUNT_RATE_TAG                  = "<LK>";
	public static final String CA_E_L3_DISCOUNT_RATE_TAG                  = "</LK>";
	public static final String CA_S_L3_ITEMS_TAG                          = "<LA>";
	public static final String CA_E_L3_ITEMS_TAG                          = "</LA>";
	public static final String CA_S_L3_ITEM_TAG                           = "<LB>";
	public static final String CA_E_L3_ITEM_TAG                           = "</LB>";
	public static final String CA_S_L3_ITEM_COMMODITY_CODE_TAG            = "<LO>";
	public static final String CA_E_L3_ITEM_COMMODITY_CODE_TAG            = "</LO>";
	public static final String CA_S_L3_ITEM_IS_CREDIT_TAG                 = "<LM>";
	public static final String CA_E_L3_ITEM_IS_CREDIT_TAG                 = "</LM>";
	public static final String CA_S_L3_ITEM_IS_ZERO_COST_TAG              = "<LN>";
	public static final String CA_E_L3_ITEM_IS_ZERO_COST_TAG              = "</LN>";
	public static final String CA_S_L3_PRODUCT_CODE_TAG                   = "<LC>";
	public static final String CA_E_L3_PRODUCT_CODE_TAG                   = "</LC>";
	public static final String CA_S_L3_QUANTITY_TAG                       = "<LE>";
	public static final String CA_E_L3_QUANTITY_TAG                       = "</LE>";
	public static final String CA_S_L3_TAX_DETAIL_TAG                     = "<LI>";
	public static final String CA_E_L3_TAX_DETAIL_TAG                     = "</LI>";
	public static final String CA_S_L3_TOTAL_ITEM_AMOUNT_TAG              = "<LL>";
	public static final String CA_E_L3_TOTAL_ITEM_AMOUNT_TAG              = "</LL>";
	public static final String CA_S_L3_UNIT_COST_TAG                      = "<LF>";
	public static final String CA_E_L3_UNIT_COST_TAG                      = "</LF>";
	public static final String CA_S_L3_UNIT_OF_MEASURE_TAG                = "<LH>";
	public static final String CA_E_L3_UNIT_OF_MEASURE_TAG                = "</LH>";
	public static final String CA_S_L3_UNIT_TAX_TAG                       = "<LG>";
	public static final String CA_E_L3_UNIT_TAX_TAG                       = "</LG>";

	// Payment info response fields
	public static final String CA_S_RESPONSE_CODE_TAG                     = "<AC>";
	public static final String CA_E_RESPONSE_CODE_TAG                     = "</AC>";
	public static final String CA_S_RESPONSE_TEXT_TAG                     = "<AD>";
	public static final String CA_E_RESPONSE_TEXT_TAG                     = "</AD>";
	public static final String CA_S_APPROVAL_CODE_TAG                     = "<AF>";
	public static final String CA_E_APPROVAL_CODE_TAG                     = "</AF>";
	public static final String CA_S_RESPONSE_AVS_TAG                      = "<AE>";
	public static final String CA_E_RESPONSE_AVS_TAG                      = "</AE>";
	public static final String CA_S_AUTHORIZED_AMOUNT_TAG                 = "<BZ>";
	public static final String CA_E_AUTHORIZED_AMOUNT_TAG                 = "</BZ>";

	/**
	 * The record id uses the single letter A. Cash back, offline flag, card present, modifier and
	 * original amount or approval code take AQ, AA, AI, AZ, AH and AG.
	 */
	public static final String CA_S_ID_TAG                                = "<A>";
	public static final String CA_E_ID_TAG                                = "</A>";
	public static final String CA_S_CASH_BACK_TAG                         = "<AQ>";
	public static final String CA_E_CASH_BACK_TAG                         = "</AQ>";
	public static final String CA_S_OFFLINE_TAG                           = "<AA>";
	public static final String CA_E_OFFLINE_TAG                           = "</AA>";
	public static final String CA_S_CARD_PRESENT_TAG                      = "<AI>";
	public static final String CA_E_CARD_PRESENT_TAG                      = "</AI>";
	public static final String CA_S_MODIFIER_TAG                          = "<AZ>";
	public static final String CA_E_MODIFIER_TAG                          = "</AZ>";
	public static final String CA_S_ORG_AMOUNT_TAG                        = "<AH>";
	public static final String CA_E_ORG_AMOUNT_TAG                        = "</AH>";
	public static final String CA_S_ORG_APPROVAL_CODE_TAG                 = "<AG>";
	public static final String CA_E_ORG_APPROVAL_CODE_TAG                 = "</AG>";
	public static final String CA_S_ORG_TRANSACTION_TYPE_TAG              = "<AL>";
	public static final String CA_E_ORG_TRANSACTION_TYPE_TAG              = "</AL>";
	/**
	 * The data to be sent uses AB. The processor's own response code uses AY, which is separate
	 * from the response code AC.
	 */
	public static final String CA_S_DATATOBESENT_TAG                      = "<AB>";
	public static final String CA_E_DATATOBESENT_TAG                      = "</AB>";
	public static final String CA_S_PROCESSOR_RESPONSE_CODE_TAG           = "<AY>";
	public static final String CA_E_PROCESSOR_RESPONSE_CODE_TAG           = "</AY>";

	/**
	 * The swipe fee uses CK and the taxed amount uses CJ. The latter is different from the tax
	 * item taxed amount TI above.
	 */
	public static final String CA_S_SWIPE_FEE_TAG                                         = "<CK>";
	public static final String CA_E_SWIPE_FEE_TAG                                         = "</CK>";
	public static final String CA_S_TAXED_AMOUNT_TAG                                      = "<CJ>";
	public static final String CA_E_TAXED_AMOUNT_TAG                                      = "</CJ>";

	// Credit, debit and net counts and amounts
	public static final String CA_S_CREDIT_SALE_COUNT_TAG                                 = "<CL>";
	public static final String CA_E_CREDIT_SALE_COUNT_TAG                                 = "</CL>";
	public static final String CA_S_CREDIT_SALE_AMOUNT_TAG                                = "<CM>";
	public static final String CA_E_CREDIT_SALE_AMOUNT_TAG                                = "</CM>";
	public static final String CA_S_CREDIT_RETURN_COUNT_TAG                               = "<CN>";
	public static final String CA_E_CREDIT_RETURN_COUNT_TAG                               = "</CN>";
	public static final String CA_S_CREDIT_RETURN_AMOUNT_TAG                              = "<CO>";
	public static final String CA_E_CREDIT_RETURN_AMOUNT_TAG                              = "</CO>";
	public static final String CA_S_CREDIT_COUNT_TAG                                      = "<CP>";
	public static final String CA_E_CREDIT_COUNT_TAG                                      = "</CP>";
	public static final String CA_S_CREDIT_AMOUNT_TAG                                     = "<CQ>";
	public static final String CA_E_CREDIT_AMOUNT_TAG                                     = "</CQ>";
	public static final String CA_S_DEBIT_SALE_COUNT_TAG                                  = "<CR>";
	public static final String CA_E_DEBIT_SALE_COUNT_TAG                                  = "</CR>";
	public static final String CA_S_DEBIT_SALE_AMOUNT_TAG                                 = "<CS>";
	public static final String CA_E_DEBIT_SALE_AMOUNT_TAG                                 = "</CS>";
	public static final String CA_S_DEBIT_RETURN_COUNT_TAG                                = "<CT>";
	public static final String CA_E_DEBIT_RETURN_COUNT_TAG                                = "</CT>";
	public static final String CA_S_DEBIT_RETURN_AMOUNT_TAG                               = "<CU>";
	public static final String CA_E_DEBIT_RETURN_AMOUNT_TAG                               = "</CU>";
	public static final String CA_S_DEBIT_COUNT_TAG                                       = "<CV>";
	public static final String CA_E_DEBIT_COUNT_TAG                                       = "</CV>";
	public static final String CA_S_DEBIT_AMOUNT_TAG                                      = "<CW>";
	public static final String CA_E_DEBIT_AMOUNT_TAG                                      = "</CW>";
	public static final String CA_S_NET_SALE_COUNT_TAG                                    = "<CX>";
	public static final String CA_E_NET_SALE_COUNT_TAG                                    = "</CX>";
	public static final String CA_S_NET_SALE_AMOUNT_TAG                                   = "<CY>";
	public static final String CA_E_NET_SALE_AMOUNT_TAG                                   = "</CY>";
	public static final String CA_S_NET_RETURN_COUNT_TAG                                  = "<CZ>";
	public static final String CA_E_NET_RETURN_COUNT_TAG                                  = "</CZ>";
	public static final String CA_S_NET_RETURN_AMOUNT_TAG                                 = "<DA>";
	public static final String CA_E_NET_RETURN_AMOUNT_TAG                                 = "</DA>";
	public static final String CA_S_NET_COUNT_TAG                                         = "<DB>";
	public static final String CA_E_NET_COUNT_TAG                                         = "</DB>";
	public static final String CA_S_NET_AMOUNT_TAG                                        = "<DC>";
	public static final String CA_E_NET_AMOUNT_TAG                                        = "</DC>";

	// Error codes
	public static final String CA_DEVICE_NOT_CONFIGURED                                   = "FE0";
	/**
	 * Only the first five error codes have English text constants here. getResponseText does not
	 * read them; it uses string resources instead.
	 */
	public static final String CA_DEVICE_NOT_CONFIGURED_TEXT                              = "Device Not Configured";
	public static final String CA_INVALID_MERCHANT_ACCOUNT                                = "FE1";
	public static final String CA_INVALID_MERCHANT_ACCOUNT_TEXT                           = "Invalid Merchant Account";
	public static final String CA_OUT_OF_SEQUENCE                                         = "FE2";
	public static final String CA_OUT_OF_SEQUENCE_TEXT                                    = "Out Of Sequence";
	public static final String CA_PROCESSOR_UNAVAILABLE                                   = "FE3";
	public static final String CA_PROCESSOR_UNAVAILABLE_TEXT                              = "Process Unavailable";
	public static final String CA_NO_RESPONSE_FROM_SERVER                                 = "FE4";
	public static final String CA_NO_RESPONSE_FROM_SERVER_TEXT                            = "No Response From Server";
	public static final String CA_INVALID_RESPONSE                                        = "FE5";
	public static final String CA_INVALID_TRANSACTION_DATA                                = "FE6";
	/**
	 * FFF is the unspecified error. It starts with F and has three characters, so getResponseText
	 * replaces it with the unspecified-error resource text under RBM.
	 */
	public static final String CA_UNSPECIFIED_ERROR                                       = "FFF";
	public static final String CA_SERVER_BUSY                                             = "FE7";
	public static final String CA_MERCHANT_ACCOUNT_DEACTIVE                              = "FE8";
	public static final String CA_TRANSACTION_NOT_SUPPORTED                              = "FE9";
	public static final String CA_MERCHANT_NOT_ALLOWED                                    = "FEA";
	public static final String CA_INVALID_PROCESSOR_INFO                                  = "FEB";
	public static final String CA_NOT_REGISTERED                                          = "FEC";
	public static final String CA_NO_SUCH_TRANSACTION                                     = "FED";
	public static final String CA_AVS_MISMATCH                                            = "FEE";
	public static final String CA_CVV_MISMATCH                                            = "FEF";
	/**
	 * This has the same value FEC as CA_NOT_REGISTERED. getResponseText therefore shows the
	 * batch-close resource text for FEC no matter which meaning the host intended.
	 */
	public static final String CA_BATCH_CLOSE_IN_PROGRESS                                 = "FEC";
	/**
	 * Nothing to batch is FFA and processor error is FFE. getResponseText keeps the host's own
	 * text for FFE and replaces FFA with a resource text.
	 */
	public static final String CA_NOTHING_TO_BATCH                                        = "FFA";
	public static final String CA_PROCESSOR_ERROR                                         = "FFE";


	// Approval codes
	public static final String CA_APPROVED                                                = "000";
	public static final String CA_APPROVED_TEXT                                           = "AP";
	public static final String CA_APPROVED_PARTIAL                                        = "010";
	public static final String CA_APPROVED_PARTIAL_TEXT                                   = "PARTIAL APPROVAL";
	public static final String CA_APPROVED_DUPE                                           = "094";
	public static final String CA_APPROVED_DUPE_TEXT                                      = "AP-DUPE";

	// Tax types
	public final static String CA_TAX_CITY_DES                                            = "CITY";
	public final static String CA_TAX_CITY_TYPE                                           = "3";
	public final static String CA_TAX_DEFAULT_DES                                         = "DEFAULT";
	public final static String CA_TAX_DEFAULT_TYPE                                        = "0";
	public final static String CA_TAX_INC_DES                                             = "INC";
	public final static String CA_TAX_INC_TYPE                                            = "2";
	public final static String CA_TAX_IVA_DES                                             = "IVA";
	public final static String CA_TAX_IVA_TYPE                                            = "1";
	public final static String CA_TAX_STATE_DES                                           = "STATE";
	public final static String CA_TAX_STATE_TYPE                                          = "4";

	// Reader Hardware Type Constants
	public static final int CARD_READER_TYPE_NORMAL                                       = 0;
	public static final int CARD_READER_TYPE_CONTACTLESS                                  = 1;

	// Version tag
	public static final String CA_S_VERSION_TAG                                           = "<AS>";
	public static final String CA_E_VERSION_TAG                                           = "</AS>";

	// CARD INPUT METHOD TYPES
	public static final int CARD_INPUT_METHOD_MANUAL                                      = 0;
	public static final int CARD_INPUT_METHOD_SWIPE                                       = 1;
	public static final int CARD_INPUT_METHOD_CONTACTLESS                                 = 2;
	public static final int CARD_INPUT_METHOD_CHIP                                        = 3;

	// Image tags
	public static final String CA_S_IMAGE_FORMAT_TAG                                      = "<EA>";
	public static final String CA_E_IMAGE_FORMAT_TAG                                      = "</EA>";
	public static final String CA_S_IMAGE_DATA_TAG                                        = "<EB>";
	public static final String CA_E_IMAGE_DATA_TAG                                        = "</EB>";
	public static final String CA_S_IMAGE_WIDTH_TAG                                       = "<EC>";
	public static final String CA_E_IMAGE_WIDTH_TAG                                       = "</EC>";
	public static final String CA_S_IMAGE_HEIGHT_TAG                                      = "<ED>";
	public static final String CA_E_IMAGE_HEIGHT_TAG                                      = "</ED>";

	/**
	 * Looks up a tax description by its integer type. For example, get(3) returns CITY and get(5)
	 * returns null. Keys are Integer, so looking up the type string "3" directly also returns
	 * null; convert it to an integer first.
	 */
	public final static Map<Integer, String> CA_TAX_TYPES = new HashMap<Integer, String>()
	{
		{
			// This is double-brace initialization. The inner block is an instance initializer of
			// an anonymous HashMap subclass, which runs once when this class initializes the
			// static field and adds the five entries.
			put(0, CA_TAX_DEFAULT_DES);
			put(1, CA_TAX_IVA_DES);
			put(2, CA_TAX_INC_DES);
			put(3, CA_TAX_CITY_DES);
			put(4, CA_TAX_STATE_DES);
		}
	};

	public static final int CCD_TRANSACTION_REQUEST = 1301;

	// Transaction type names
	public static final String CA_SALE_STR="Sale";
	public static final String CA_VOID_STR="Void";
	public static final String CA_RETURN_STR="Return";
	public static final String CA_RETRY_STR="Retry";
	public static final String CA_AUTH_ONLY_STR="Auth Only";
	public static final String CA_FORCE_STR="Force";
	public static final String CA_REFUND_STR="Refund";
	public static final String CA_INQUIRY_STR="Inquiry";
	public static final String CA_CHARGE_STR="Charge";
	public static final String CA_ACTIVATE_STR="Activate";
	public static final String CA_ADD_VALUE_STR="AddValue";
	public static final String CA_BALANCE_INQUIRY_STR="BalanceInquiry";
	public static final String CA_DEACTIVATE_STR="Deactivate";

	// Transaction Types
	public static final short QUICK_SALE  = 0;	///< The transaction will be a quick Sale transaction (prompt for account and amount)
	/**
	 * The card transaction types run from QUICK_SALE at 0 to RETRY at 8. REFUND's own comment says
	 * it is an Auth Only transaction, and getTransactionTypeString follows that.
	 */
	public static final short SALE        = 1;	///< The transaction will be a normal Sale transaction
	public static final short DEBIT_SALE  = 2;	///< The transaction will be a Debit Sale transaction
	public static final short REFUND      = 3;	///< The transaction will be a normal Refund(Auth Only) transaction
	public static final short FORCE       = 4;	///< The transaction will be a normal Force transaction
	public static final short VOID        = 5;	///< The transaction will be a normal Void transaction
	public static final short RETURN      = 6;	///< The transaction will be a normal Return transaction
	public static final short DEBIT_RETURN = 7;	///< The transaction will be a Debit Return (Credit) transaction
	public static final short RETRY       = 8;	///< The transaction will be a Retry transaction
	/**
	 * From here the numbers restart at 1 for gift card types: CHARGE matches SALE, BALANCE matches
	 * DEBIT_SALE, AUTH_ONLY matches REFUND, ACTIVATE matches FORCE, ADD matches VOID and
	 * DEACTIVATE matches RETURN. The method that reads a value decides which meaning it has.
	 */
	public static final short CHARGE         = 1;	///< The transaction will be a normal Charge transaction
	public static final short BALANCE      = 2;	///< The transaction will be a Balance Inquiry transaction
	public static final short AUTH_ONLY       = 3;	///< The transaction will be a normal Auth Only transaction
	public static final short ACTIVATE        = 4;	///< The transaction will be an Activate transaction
	public static final short ADD  = 5;	///< The transaction will be a normal Add Value transaction
	public static final short DEACTIVATE       = 6;	///< The transaction will be a Deactivate transaction

	// Gift Card Constants
	public static final String CA_GIFTCARDSERVER_FROM_TAG				= "8";
	public static final String CA_GIFTCARDSERVER_TO_TAG					= "21";
	public static final String CA_GIFTCARDSERVER_MSG_TAG				= "2100";

	// ACH Constants
	public static final String CA_ACHSERVER_FROM_TAG					= "24";
	public static final String CA_ACHSERVER_TO_TAG						= "24";
	public static final String CA_ACHSERVER_MSG_TAG						= "2400";

	// Cash Constants
	public static final String CA_CASHSERVER_FROM_TAG					= "25";
	public static final String CA_CASHSERVER_TO_TAG						= "25";
	public static final String CA_CASHSERVER_MSG_TAG					= "2500";

	/**
	 * Returns the text to show for a host response. Under the RBM brand, a three-character code
	 * starting with F or 0, other than FFE, that matches one of the constants gets its string
	 * resource. In every other case responseText is returned unchanged. Under RBM a null
	 * responseCode throws NullPointerException at the first equals call.
	 */
	public static String getResponseText(String responseCode, String responseText)
	{
		// Localized response texts are used only for the RBM brand
		if (Globals.brand.equals("RBM"))
		{
			// This flag is set only when the code passes both the prefix test and the length test.
			// It controls whether any resource lookup happens below.
			boolean is_defined_error_code = false;

			// The processor error code keeps the text received from the host
			if (!responseCode.equals(CA_PROCESSOR_ERROR))
			{
				// Only codes starting with 'F' or '0' and three characters long are defined
				if (responseCode.length() ==0 || (responseCode.charAt(0) == 'F') || (responseCode.charAt(0) == '0'))
				{
					// Checking for length zero first means charAt(0) is never called on an empty
					// string, where it would throw StringIndexOutOfBoundsException. An empty code
					// then fails this length check. So "" and "F1" are left as they are, while
					// "FE4" and "094" continue to the lookup.
					if (responseCode.length() == 3)
						is_defined_error_code = true;
				}
			}

			// For example, FE4 under RBM passes both checks and takes the no-response resource
			// text. A code that passes the checks but has no branch below, such as FE1 or 001,
			// keeps the responseText the caller passed in.
			if (is_defined_error_code)
			{
				// Resources come from Globals.context, and only after a code qualifies. So codes
				// that do not qualify, and every call under another brand, never read the context.
				Resources res = Globals.context.getResources();

				// The chain checks the constants in order and stops at the first match. Each
				// branch uses the string resource whose name matches the constant, except the FEC
				// branch further down.
				if (responseCode.equals(CA_APPROVED))
				{
					responseText = res.getString(R.string.CA_APPROVED);
				}
				else if (responseCode.equals(CA_APPROVED_PARTIAL))
				{
					responseText = res.getString(R.string.CA_APPROVED_PARTIAL);
				}
				else if (responseCode.equals(CA_APPROVED_DUPE))
				{
					responseText = res.getString(R.string.CA_APPROVED_DUPE);
				}
				else if (responseCode.equals(CA_DEVICE_NOT_CONFIGURED))
				{
					responseText = res.getString(R.string.CA_DEVICE_NOT_CONFIGURED);
				}
				else if (responseCode.equals(CA_OUT_OF_SEQUENCE))
				{
					responseText = res.getString(R.string.CA_OUT_OF_SEQUENCE);
				}
				else if (responseCode.equals(CA_PROCESSOR_UNAVAILABLE))
				{
					responseText = res.getString(R.string.CA_PROCESSOR_UNAVAILABLE);
				}
				else if (responseCode.equals(CA_NO_RESPONSE_FROM_SERVER))
				{
					responseText = res.getString(R.string.CA_NO_RESPONSE_FROM_SERVER);
				}
				else if (responseCode.equals(CA_INVALID_RESPONSE))
				{
					responseText = res.getString(R.string.CA_INVALID_RESPONSE);
				}
				else if (responseCode.equals(CA_INVALID_TRANSACTION_DATA))
				{
					responseText = res.getString(R.string.CA_INVALID_TRANSACTION_DATA);
				}
				else if (responseCode.equals(CA_SERVER_BUSY))
				{
					responseText = res.getString(R.string.CA_SERVER_BUSY);
				}
				else if (responseCode.equals(CA_MERCHANT_ACCOUNT_DEACTIVE))
				{
					responseText = res.getString(R.string.CA_MERCHANT_ACCOUNT_DEACTIVE);
				}
				else if (responseCode.equals(CA_TRANSACTION_NOT_SUPPORTED))
				{
					responseText = res.getString(R.string.CA_TRANSACTION_NOT_SUPPORTED);
				}
				else if (responseCode.equals(CA_MERCHANT_NOT_ALLOWED))
				{
					responseText = res.getString(R.string.CA_MERCHANT_NOT_ALLOWED);
				}
				else if (responseCode.equals(CA_INVALID_PROCESSOR_INFO))
				{
					responseText = res.getString(R.string.CA_INVALID_PROCESSOR_INFO);
				}
				else if (responseCode.equals(CA_APPROVED))
				{
					responseText = res.getString(R.string.CA_APPROVED);
				}
				else if (responseCode.equals(CA_NOT_REGISTERED))
				{
					// CA_NOT_REGISTERED and CA_BATCH_CLOSE_IN_PROGRESS are both FEC, and this
					// branch uses the batch-close resource. So FEC is shown as batch close in
					// progress.
					responseText = res.getString(R.string.CA_BATCH_CLOSE_IN_PROGRESS);
				}
				else if (responseCode.equals(CA_NO_SUCH_TRANSACTION))
				{
					responseText = res.getString(R.string.CA_NO_SUCH_TRANSACTION);
				}
				else if (responseCode.equals(CA_AVS_MISMATCH))
				{
					responseText = res.getString(R.string.CA_AVS_MISMATCH);
				}
				else if (responseCode.equals(CA_CVV_MISMATCH))
				{
					responseText = res.getString(R.string.CA_CVV_MISMATCH);
				}
				else if (responseCode.equals(CA_NOTHING_TO_BATCH))
				{
					// FFA passes the prefix and length checks, so under RBM it gets the
					// nothing-to-batch resource text.
					responseText = res.getString(R.string.CA_NOTHING_TO_BATCH);
				}
				else if (responseCode.equals(CA_PROCESSOR_ERROR))
				{
					responseText = res.getString(R.string.CA_PROCESSOR_ERROR);
				}
				else if (responseCode.equals(CA_UNSPECIFIED_ERROR))
				{
					responseText = res.getString(R.string.CA_UNSPECIFIED_ERROR);
				}
			}
		}
		// On every path without a match, the caller gets back its own responseText unchanged,
		// including when it is null.
		return responseText;
	}

	// Tender types: 1 goes to the ACH server, 2 and 3 to the cash server, 5 to the gift card server
	public static String getServerFromTag(int tenderType)
	{
		// Tender types without a case, such as 0, 4, 6 and above, or negative values, return an
		// empty string rather than null.
		String serverFromTag = "";
		// For example, tender type 3 has no statements of its own and falls through to the code
		// under case 2, so it returns "25" just like type 2.
		switch(tenderType)
		{
		case 1:
			serverFromTag = CA_ACHSERVER_FROM_TAG;
			break;
		case 2:
		case 3:
			serverFromTag = CA_CASHSERVER_FROM_TAG;
			break;
		case 5:
			serverFromTag = CA_GIFTCARDSERVER_FROM_TAG;
			break;
		}
		return serverFromTag;
	}

	public static String getServerToTag(int tenderType)
	{
		// This uses the same tender-type cases as getServerFromTag, so all three getServer methods
		// agree on which server a type maps to. ACH and cash use the same from and to codes, while
		// gift cards use 8 to 21.
		String serverToTag = "";
		switch(tenderType)
		{
		case 1:
			serverToTag = CA_ACHSERVER_TO_TAG;
			break;
		case 2:
		case 3:
			serverToTag = CA_CASHSERVER_TO_TAG;
			break;
		case 5:
			serverToTag = CA_GIFTCARDSERVER_TO_TAG;
			break;
		}
		return serverToTag;
	}

	public static String getServerMsgTag(int tenderType)
	{
		// For ACH and cash, the message code is the to code followed by two zeros, for example 24
		// becomes 2400. The gift card code 2100 also follows its to code, 21, not its from code,
		// 8.
		String serverMsgTag = "";
		switch(tenderType)
		{
		case 1:
			serverMsgTag = CA_ACHSERVER_MSG_TAG;
			break;
		case 2:
		case 3:
			serverMsgTag = CA_CASHSERVER_MSG_TAG;
			break;
		case 5:
			serverMsgTag = CA_GIFTCARDSERVER_MSG_TAG;
			break;
		}
		return serverMsgTag;
	}

	/**
	 * Maps a card transaction type to its name. SALE (1) and QUICK_SALE (0) both become Sale,
	 * REFUND (3) becomes Auth Only, and FORCE, VOID, RETRY and RETURN map to their own names.
	 * DEBIT_SALE (2), DEBIT_RETURN (7) and any other value fall to the default and return an empty
	 * string.
	 */
	public static String getTransactionTypeString(int transactionType)
	{
		String transactionTypeStr = "";
		// The case labels are short constants compared against an int. Java allows this because
		// they are compile-time constants that widen to int. Gift card constants cannot be added
		// here, because equal values such as CHARGE and SALE would be rejected as duplicate
		// labels.
		switch(transactionType)
		{
		case CreditCardCommon.SALE:
		case CreditCardCommon.QUICK_SALE:
			transactionTypeStr = CreditCardCommon.CA_SALE_STR;
			break;
		case CreditCardCommon.REFUND:
			transactionTypeStr = CreditCardCommon.CA_AUTH_ONLY_STR;
			break;
		case CreditCardCommon.FORCE:
			transactionTypeStr = CreditCardCommon.CA_FORCE_STR;
			break;
		case CreditCardCommon.VOID:
			transactionTypeStr = CreditCardCommon.CA_VOID_STR;
			break;
		case CreditCardCommon.RETRY:
			transactionTypeStr =CreditCardCommon.CA_RETRY_STR;
			break;
		case CreditCardCommon.RETURN:
			transactionTypeStr = CreditCardCommon.CA_RETURN_STR;
			break;
		default:
			break;
		}
		return transactionTypeStr;
	}

	// For gift card transactions
	public static String getPrivateTransactionTypeString(int transactionType)
	{
		// The result stays empty unless a case matches. VOID (5) cannot also be a label here
		// because ADD has the value 5, so 5 always produces AddValue.
		String transactionTypeStr = "";
		// Card constants are used as labels where their values match gift card ones. Traced: 0 and
		// 1 give Charge, 2 gives BalanceInquiry, 3 gives Refund, 4 gives Activate, 5 gives
		// AddValue, 6 gives Deactivate, and 7 or 8 give an empty string. AUTH_ONLY (3) therefore
		// produces Refund, not Auth Only.
		switch(transactionType)
		{
		case CreditCardCommon.SALE:
		case CreditCardCommon.QUICK_SALE:
			transactionTypeStr = CreditCardCommon.CA_CHARGE_STR;
			
			break;
		case CreditCardCommon.REFUND:
			transactionTypeStr = CreditCardCommon.CA_REFUND_STR;
			break;
		case CreditCardCommon.FORCE:
			transactionTypeStr = CreditCardCommon.CA_ACTIVATE_STR;
			break;
		case CreditCardCommon.BALANCE:
			transactionTypeStr = CreditCardCommon.CA_BALANCE_INQUIRY_STR;
			break;
		case CreditCardCommon.ADD:
			transactionTypeStr = CreditCardCommon.CA_ADD_VALUE_STR;
			break;
		case CreditCardCommon.DEACTIVATE:
			transactionTypeStr = CreditCardCommon.CA_DEACTIVATE_STR;
			break;
		default:
			break;
		}

		// Returns an empty string rather than null for unmatched types, the same as the other name
		// and tag lookups in this class.
		return transactionTypeStr;
	}
}

package com.belberen.utils;

import com.belberen.deviceutils.DeviceUtils;
import com.belberen.deviceutils.PeripheralDevice;
import java.util.ArrayList;
import java.util.Calendar;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import com.belberen.base.R;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Vector;
import org.bouncycastle.crypto.digests.SHA1Digest;

/**
 * This class represents the information that needs to be stored for each transaction.
 * It specifies the various fields to read and write
 *
 * Holds one transaction's fields and appends its receipt header and footer lines to a
 * caller-supplied Vector. The plain variants center text to a column width, and the _html variants
 * emit three-column table rows instead.
 *
 * Holds the fields of one transaction and renders them as text or HTML receipts. Which rows appear
 * depends on the receipt type, the brand and the settings.
 *
 * Builds receipt content from the transaction fields. Amounts are kept as strings and passed
 * through Utils.formatCurrency. Every string field tested with length() or equals must be non-null
 * before a receipt is generated. An empty string in those fields means the matching line is left
 * out.
 *
 * Mutable record of one payment transaction. String fields start as null, and most checks here
 * call equals on them, so TransactionType, ResponseCode, EMVRequestData and similar fields must be
 * set before those checks run.
 */
public class Transaction {

	public static final int RECORD_SIZE = 850;

	public static final String TRANSACTION_SEPERATOR = "\u0003";

	// receipt types
	private int TIP_RECEIPT = 0;
	private int MERCHANT_RECEIPT = 1;
	private int CUSTOMER_RECEIPT = 2;
	private int CUSTOMER_RECEIPT_NO_HEADER_TRAILER = 3;
	private int MERCHANT_RECEIPT_FIRST_HALF = 4;
	private int MERCHANT_RECEIPT_SECOND_HALF = 5;

	private String AppVersion;
	// Amount information
	private String AuthorizedAmount;
	private String CashBackAmount;
	private String GrandTotal;
	// Raw transaction information
	private String SaleAmount;
	private String SubTotal;
	private String TaxAmount;
	private String TaxedAmount;
	private String TipAmount;
	private int TipPercent;

	private ArrayList<TransactionLineItem> LineItems;

	// Tax Information for level II transaction
	private boolean TaxExempt;
	private int TaxPercent;

	// Card information
	private String CardNumber;
	private String ExpDate;
	/**
	 * Set only by setCardNumber, and only for an all-digit number longer than 8 characters;
	 * otherwise it keeps its earlier value, or 0 if never set. It is read only when CardNumber is
	 * exactly 4 characters.
	 */
	private int cardNumberLength = 0;
	private int cardInputMethod = 0;

	// Authorized Response
	// Parsed transaction information
	private String ApprovalCode;
	private String Response;
	private String ResponseCode;

	private boolean RetryTransaction;

	// Authorized fields

	private char AVSResponse;
	private String CardType;
	private String CVVCode;
	private char CVVResponse;
	private String TransactionId;

	private String ClerkNum;
	private String ClerkNumPrompt;

	private String CheckNumber;

	private String CardReaderType;

	// Bank account information
	private String BankAccountType;
	private String BankAccountNumber;
	private String BankRoutingNumber;

	// Reference number
	private String ReferenceNumber;

	// CardInformation
	private int CardPaymentMethod;
	/**
	 * Static, so this flag is shared by every Transaction rather than held per instance.
	 *
	 * Static, so this flag is shared by every Transaction. The issuer agreement methods read
	 * whatever value was set last, by any instance.
	 */
	private static boolean IsPinEntered;
	private String PINBlock;
	private String KSN;
	private String Track1Data;
	private String Track2Data;
	private boolean CardPresent;
	private byte CVVBypassReason;

	private int E2EMode;
	private String E2EKsn;
	private String DataSource;
	private String EMVRequestData;
	private String EMVResponseData;
	private String EMVFallBackIndicator;

	private String InquiryFlag;

	// Transaction Details
	private String TerminalId;
	private String Address;
	private String City;
	private String State;
	private String ZipCode;

	// Customer Fields
	private String MerchantId;
	private String PosDevId;

	private String CustomerNum;
	private int TenderType;

	private String RecurringEffectiveDate;
	private String RecurringFrequency;
	private String RecurringNumberOfPayments;

	private String Version;
	private String TransactionType;
	private String FullName;

	private String InvoiceNum;
	private String InvoiceNumPrompt;

	private String OrigApprovalCode;
	private String OrigGrandTotal;
	private String OrigTransactionId;
	private String OrigTransactionType;

	private String Longitude;
	private String Latitude;

	private String TransactionNote;

	private String TransactionHash;

	private String DateAndTime;
	private String PurchaseCode;
	private int PurchaseLevel;
	private String SettlementAmount;
	private int ItemQuantity;
	private String ItemAmount;

	private final String EMPTY_STRING = "";

	// card payment methods
	private int CARD_PAYMENT_METHOD_CREDIT = 0;
	private int CARD_PAYMENT_METHOD_DEBIT = 1;
	// EMV
	private int CARD_PAYMENT_METHOD_EMVCREDIT = 2;
	private int CARD_PAYMENT_METHOD_EMVDEBIT = 3;

	public Transaction() {
		reInit();
	}

	public Transaction(Transaction trans) {
		String s = trans.toString();
		loadString(s);
		AppVersion = trans.AppVersion;
	}

    public void reInit() {
        Address = EMPTY_STRING;
        ApprovalCode = EMPTY_STRING;
        AuthorizedAmount = EMPTY_STRING;
        AVSResponse = 0;
        BankAccountNumber = EMPTY_STRING;
        BankAccountType = EMPTY_STRING;
        BankRoutingNumber = EMPTY_STRING;
        CardNumber = EMPTY_STRING;
        CardPaymentMethod = CARD_PAYMENT_METHOD_CREDIT;
        CardPresent = true;
        CardReaderType = "0";
        CardType = EMPTY_STRING;
        CashBackAmount = EMPTY_STRING;
        CheckNumber = EMPTY_STRING;
        City = EMPTY_STRING;
        ClerkNum = EMPTY_STRING;
        ClerkNumPrompt = EMPTY_STRING;
        CustomerNum = EMPTY_STRING;
        CVVBypassReason = 51;
        CVVCode = EMPTY_STRING;
        CVVResponse = 0;
        DataSource = "02";
        DateAndTime = EMPTY_STRING;
        EMVRequestData = EMPTY_STRING;
        EMVResponseData = EMPTY_STRING;
        EMVFallBackIndicator = EMPTY_STRING;
        ExpDate = EMPTY_STRING;
        FullName = EMPTY_STRING;

        GrandTotal = EMPTY_STRING;
        InquiryFlag = EMPTY_STRING;
        InvoiceNum = EMPTY_STRING;
        InvoiceNumPrompt = EMPTY_STRING;
        ItemAmount = "";
        ItemQuantity = 0;
        KSN = EMPTY_STRING;
        Latitude = EMPTY_STRING;
        Longitude = EMPTY_STRING;
        MerchantId = EMPTY_STRING;
        OrigApprovalCode = EMPTY_STRING;
        OrigGrandTotal = EMPTY_STRING;
        OrigTransactionId = EMPTY_STRING;
        OrigTransactionType = EMPTY_STRING;
        PINBlock = EMPTY_STRING;
        IsPinEntered = false;
        PosDevId = EMPTY_STRING;
        PurchaseCode = EMPTY_STRING;
        PurchaseLevel = 1;
        RecurringEffectiveDate = EMPTY_STRING;
        RecurringFrequency = EMPTY_STRING;
        RecurringNumberOfPayments = EMPTY_STRING;
        ReferenceNumber = EMPTY_STRING;

        Response = CreditCardCommon.getResponseText("FE4", "No Response From Server");
        ResponseCode = "FE4";

        RetryTransaction = false;
        SaleAmount = EMPTY_STRING;
        SettlementAmount = EMPTY_STRING;
        State = EMPTY_STRING;
        SubTotal = EMPTY_STRING;
        TaxAmount = EMPTY_STRING;
        TaxedAmount = EMPTY_STRING;

        TaxExempt = false;
        TaxPercent = 0;
        TenderType = 0;
        TerminalId = EMPTY_STRING;
        TipAmount = EMPTY_STRING;
        TipPercent = 0;

        Track1Data = EMPTY_STRING;
        Track2Data = EMPTY_STRING;
        TransactionHash = EMPTY_STRING;
        TransactionId = EMPTY_STRING;
        TransactionNote = EMPTY_STRING;
        TransactionType = EMPTY_STRING;
        Version = "2.6";
        ZipCode = EMPTY_STRING;

        E2EMode = 0;
        E2EKsn = "";
        LineItems = null;
    }

	      public String getTaggedTransaction() {

	        StringBuffer result = new StringBuffer(1024);

	        calculateSubTotal();
	        calculateGrandTotal();

	        result.append("<AB>");
	        result.append("<CA>");
	        result.append(AppVersion);
	        result.append("</CA>");

	        if (TenderType != 4) {
	        	result.append("<0>");
	            result.append(CreditCardCommon.getServerFromTag(TenderType));
	            result.append("</0>");
	            result.append("<1>");
	            result.append(CreditCardCommon.getServerToTag(TenderType));
	            result.append("</1>");
	            result.append("<2>");
	            result.append(CreditCardCommon.getServerMsgTag(TenderType));
	            result.append("</2>");
	        }

	        if (RetryTransaction) {
	            result.append("<C>");
	            result.append("Retry");
	            result.append("</C>");
	        }

	        if (PosDevId.length() > 0){
	        	result.append("<AP>");
	            result.append(PosDevId);
	            result.append("</AP>");
	        }

	        if (TerminalId.length() > 0) {
	            result.append("<BC>");
	            result.append(TerminalId);
	            result.append("</BC>");
	        }

	        if (MerchantId.length() > 0) {
	            result.append("<BB>");
	            result.append(MerchantId);
	            result.append("</BB>");
	        }

	        if (TransactionId.length() > 0) {
	            result.append("<A>");
	            result.append(TransactionId);
	            result.append("</A>");
	        }

	        if (DateAndTime.length() > 0) {
	            result.append("<B>");
	            result.append(DateAndTime);
	            result.append("</B>");
	        }


	        if (TransactionType.length() > 0) {
	            result.append("<C>");
	            if (TenderType == 1) {
	                result.append(getACHTransactionTypeIntString());
	            } else if (TenderType == 2 || TenderType == 3) {
	                result.append(getCashTransactionTypeIntString());
	            } else {
	                result.append(TransactionType);
	            }
	            result.append("</C>");
	        }

	        if (InquiryFlag.length() > 0) {
	            result.append("<IF>");
	            result.append(InquiryFlag);
	            result.append("</IF>");
	        }

	        if (CardNumber.length() > 0) {
	            result.append("<F>");
	            result.append(CardNumber);
	            result.append("</F>");
	        }

	        if (Track1Data.length() > 0) {
	            result.append("<D>");
	            result.append(Track1Data);
	            result.append("</D>");
	        }

	        if (Track2Data.length() > 0) {
	            result.append("<AJ>");
	            result.append(Track2Data);
	            result.append("</AJ>");

	        }

	        if (E2EMode != 0) {
	            result.append("<CD>");
	            result.append(E2EMode);
	            result.append("</CD>");

	            result.append("<CE>");
	            result.append(E2EKsn);
	            result.append("</CE>");

	            PeripheralDevice swiper = DeviceUtils.getSwiper();

	            if (swiper != null) {
	            	result.append("<CF>");
	            	result.append(swiper.getSerialNumber());
	            	result.append("</CF>");
					
					result.append("<CG>");
	            	result.append("0");
	            	result.append("</CG>");
	            	
					result.append("<CH>");
	            	result.append(swiper.getE2ETransactionKeyScheme());
	            	result.append("</CH>");
					
	            	result.append("<CI>");
	            	result.append(swiper.getE2EAlgorithm());
	            	result.append("</CI>");
	            	
	            }
	        }

	        if (! "Void".equals(TransactionType)) {
	            result.append("<AI>");
	            result.append(CardPresent ? "1" : "0");
	            result.append("</AI>");
	        }

	        if (ExpDate.length() > 0) {
	            result.append("<G>");
	            result.append(ExpDate);
	            result.append("</G>");
	        }

	        if (FullName.length() > 0) {
	            result.append("<E>");
	            result.append(FullName);
	            result.append("</E>");
	        }

	        if (Address.length() > 0) {
	            result.append("<H>");
	            result.append(Address);
	            result.append("</H>");
	        }

	        if (ZipCode.length() > 0) {
	            result.append("<I>");
	            result.append(ZipCode);
	            result.append("</I>");
	        }

	        if (City.length() > 0 || State.length() > 0) {
	            // Break name into first and last name fields.
	            String firstName= "";
	            String lastName = "";

	            result.append("<NR>");
	            if (FullName.length() > 0) {
	            	String[] parts = FullName.split(" ");
	            	switch (parts.length) {
	            	case 1:
	            		firstName = parts[0];
	            		break;
	            	case 2:
	            		firstName = parts[0];
	            		lastName = parts[1];
	            		break;
	            	default:
	            		// do nothing, continue on
	            	}

	                if (firstName.length() > 0) {
	                    result.append("<MA>");
	                    result.append(firstName);
	                    result.append("</MA>");
	                }

	                if (lastName.length() > 0) {
	                    result.append("<MB>");
	                    result.append(lastName);
	                    result.append("</MB>");
	                }
	            }

	            if (Address.length() > 0) {
	                result.append("<MD>");
	                result.append(Address);
	                result.append("</MD>");
	            }

	            if (ZipCode.length() > 0) {
	                result.append("<MH>");
	                result.append(ZipCode);
	                result.append("</MH>");
	            }

	            if (City.length() > 0) {
	                result.append("<ME>");
	                result.append(City);
	                result.append("</ME>");
	            }

	            if (State.length() > 0) {
	                result.append("<MF>");
	                result.append(State);
	                result.append("</MF>");
	            }

	            result.append("</NR>");
	        }


	        if (CVVCode.length() > 0) {
	            result.append("<AT>");
	            result.append(CVVBypassReason);
	            result.append("</AT>");


	            result.append("<AU>");
	            result.append(CVVCode);
	            result.append("</AU>");
	        } else if (CVVBypassReason != 51) {
	            result.append("<AT>");
	            result.append(CVVBypassReason);
	            result.append("</AT>");
	        }

	        if (SaleAmount.length() > 0) {
	            result.append("<T>");
	            result.append(Utils.formatCurrency(SaleAmount));
	            result.append("</T>");
	        }

	        if (CashBackAmount.length() > 0) {
	            result.append("<AQ>");
	            result.append(Utils.formatCurrency(CashBackAmount));
	            result.append("</AQ>");
	        }

	        if (TaxAmount.length() > 0) {
	            result.append("<U>");
	            result.append(Utils.formatCurrency(TaxAmount));
	            result.append("</U>");
	        }

	        if (TaxedAmount.length() > 0) {
	            result.append("<CJ>");
	            result.append(Utils.formatCurrency(TaxedAmount));
	            result.append("</CJ>");
	        }


	        if (SubTotal.length() > 0) {
	            result.append("<V>");
	            result.append(Utils.formatCurrency(SubTotal));
	            result.append("</V>");
	        }

	        if (TipAmount.length() > 0) {
	            result.append("<W>");
	            result.append(Utils.formatCurrency(TipAmount));
	            result.append("</W>");
	        }

	        if (GrandTotal.length() > 0) {
	            result.append("<Z>");
	            result.append(Utils.formatCurrency(GrandTotal));
	            result.append("</Z>");
	        }

	        if (DataSource.length() > 0) {
	            result.append("<AR>");
	            result.append(DataSource);
	            result.append("</AR>");
	        }

	        if (EMVRequestData.length() > 0) {
	            result.append("<DE>");
	            result.append(EMVRequestData);
	            result.append("</DE>");
	        }

	        if (EMVFallBackIndicator.length() > 0) {
	            result.append("<DF>");
	            result.append(EMVFallBackIndicator);
	            result.append("</DF>");
	        }

	        if (Version.length() > 0) {
	            result.append("<AS>");
	            result.append(Version);
	            result.append("</AS>");
	        }

	        if (OrigTransactionId.length() > 0) {
	            result.append("<AK>");
	            result.append(OrigTransactionId);
	            result.append("</AK>");
	        }

	        if (OrigApprovalCode.length() > 0) {
	            result.append("<AG>");
	            result.append(OrigApprovalCode);
	            result.append("</AG>");
	        }

	        if (OrigGrandTotal.length() > 0) {
	            result.append("<AH>");
	            result.append(Utils.formatCurrency(OrigGrandTotal));
	            result.append("</AH>");
	        }

	        if (OrigTransactionType.length() > 0) {
	            result.append("<AL>");
	            result.append(OrigTransactionType);
	            result.append("</AL>");
	        }

	        if (ReferenceNumber.length() > 0) {
	            result.append("<CB>");
	            result.append(ReferenceNumber);
	            result.append("</CB>");

	        }

	        if (PINBlock.length() > 0) {
	            result.append("<AN>");
	            result.append(PINBlock);
	            result.append("</AN>");
	        }

	        if (KSN.length() > 0) {
	            result.append("<AO>");
	            result.append(KSN);
	            result.append("</AO>");
	        }

	        result.append("<BA>");
	        result.append(CardReaderType);

	        result.append("</BA>");

	        result.append("<DD>");
	        result.append(cardInputMethod);
	        result.append("</DD>");

	        result.append("<AW>");
	        result.append(PurchaseLevel);
	        result.append("</AW>");

	        //Level II fields
	        if (PurchaseLevel == 2) {
	            result.append("<AX>");
	            result.append(PurchaseCode);
	            result.append("</AX>");

	            result.append("<BJ>");
	            result.append(TaxExempt ? "1" : "0");
	            result.append("</BJ>");
	        }


	        if (CustomerNum.length() > 0) {
	            result.append("<J>");
	            result.append(CustomerNum);
	            result.append("</J>");
	        }


	        if (ClerkNum.length() > 0) {
	            result.append("<K>");
	            result.append(ClerkNum);
	            result.append("</K>");
	        }

	        // Build an invoice number from the current time when none is set
	        if (Globals.brand.equals("RBM")
	        		&& (InvoiceNum == null || InvoiceNum.length() == 0)) {
	    		Calendar cal = Calendar.getInstance();
	    		InvoiceNum =
	    				String.format("%02d%02d%02d",
	    					cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
	    	}

	        if (InvoiceNum.length() > 0) {
	            result.append("<M>");
	            result.append(InvoiceNum);
	            result.append("</M>");
	        }

	        if (Longitude.length() > 0) {
	            result.append("<BU>");
	            result.append(Longitude);
	            result.append("</BU>");
	        }


	        if (Latitude.length() > 0) {
	            result.append("<BV>");
	            result.append(Latitude);
	            result.append("</BV>");
	        }


	        if (TransactionHash.length() > 0) {
	            result.append("<CC>");
	            result.append(TransactionHash);
	            result.append("</CC>");
	        }

	        //ACH Fields
	        result.append("<BR>");
	        result.append(BankAccountType);
	        result.append("</BR>");

	        if (TenderType == 1) {
	            result.append("<BK>");    //FullName
	            result.append(FullName);
	            result.append("</BK>");

	            result.append("<BP>");   //routing number
	            result.append(BankRoutingNumber);
	            result.append("</BP>");

	            result.append("<BQ>");   //bank account number
	            result.append(BankAccountNumber);
	            result.append("</BQ>");

	            if (CheckNumber.length() > 0) {
	                result.append("<BS>");
	                result.append(CheckNumber);
	                result.append("</BS>");
	            }

	            if (RecurringEffectiveDate.length() > 0) {
	                result.append("<BD>"); //reoccurring payment
	                result.append("1");
	                result.append("</BD>");

	                result.append("<BE>");
	                result.append(RecurringEffectiveDate);
	                result.append("</BE>");

	                result.append("<BF>");
	                result.append(RecurringFrequency);
	                result.append("</BF>");

	                result.append("<BG>");
	                result.append(RecurringNumberOfPayments);
	                result.append("</BG>");
	            }
	        }

	        if (Globals.brand.equals("RBM")) {

	        	if (RecurringNumberOfPayments.length() > 0) {
		        	result.append("<BG>");
		        	result.append(RecurringNumberOfPayments);
		        	result.append("</BG>");
	        	}

	        }


	        // Line items

	        if (LineItems != null && LineItems.size() > 0) {

	        	result.append("<LA>");

	        	int N = LineItems.size();

	        	for (int i = 0; i < N; i++) {

	        		TransactionLineItem item = LineItems.get(i);

	        		result.append("<LB>");

	        		if (item.getProductCode().length() > 0) {
	        			result.append("<LC>");
	        			result.append(item.getProductCode());
	        			result.append("</LC>");
	        		}

	        		if (item.getDescription().length() > 0) {
	        			result.append("<LD>");
	        			result.append(item.getDescription());
	        			result.append("</LD>");
	        		}

	        		if (item.getQuantity().length() > 0) {
	        			result.append("<LE>");
	        			result.append(item.getQuantity());
	        			result.append("</LE>");
	        		}

	        		if (item.getUnitCost().length() > 0) {
	        			result.append("<LF>");
	        			result.append(item.getUnitCost());
	        			result.append("</LF>");
	        		}

	        		if (item.getUnitTax().length() > 0) {
	        			result.append("<LG>");
	        			result.append(item.getUnitTax());
	        			result.append("</LG>");
	        		}

	        		if (item.getUnitOfMeasure().length() > 0) {
	        			result.append("<LH>");
	        			result.append(item.getUnitOfMeasure());
	        			result.append("</LH>");
	        		}


	        		if (item.getDiscountAmount().length() > 0) {
	        			result.append("<LJ>");
	        			result.append(item.getDiscountAmount());
	        			result.append("</LJ>");
	        		}


	        		if (item.getDiscountRate().length() > 0) {
	        			result.append("<LK>");
	        			result.append(item.getDiscountRate());
	        			result.append("</LK>");
	        		}


	        		if (item.getTotalItemAmount().length() > 0) {
	        			result.append("<LL>");
	        			result.append(item.getTotalItemAmount());
	        			result.append("</LL>");
	        		}

	        		if (item.getItemIsCredit().length() > 0) {
	        			result.append("<LM>");
	        			result.append(item.getItemIsCredit());
	        			result.append("</LM>");
	        		}

	        		if (item.getItemIsZeroCredit().length() > 0) {
	        			result.append("<LN>");
	        			result.append(item.getItemIsZeroCredit());
	        			result.append("</LN>");
	        		}

	        		if (item.getCommodityCode().length() > 0) {
	        			result.append("<LO>");
	        			result.append(item.getCommodityCode());
	        			result.append("</LO>");
	        		}

	        		result.append("<LI>");

	        		result.append("<TB>");

	        		if (item.getTaxAmount().length() > 0) {
	        			result.append("<TE>");
	        			result.append(item.getTaxAmount());
	        			result.append("</TE>");
	        		}

	        		if (item.getTaxDescription().length() > 0) {
	        			result.append("<TG>");
	        			result.append(item.getTaxDescription());
	        			result.append("</TG>");
	        		}

	        		if (item.getTaxRate().length() > 0) {
	        			result.append("<TD>");
	        			result.append(item.getTaxRate());
	        			result.append("</TD>");
	        		}

	        		if (item.getTaxFamily().length() > 0) {
	        			result.append("<TC>");
	        			result.append(item.getTaxFamily());
	        			result.append("</TC>");
	        		}

	        		if (item.getMerchantTaxId().length() > 0) {
	        			result.append("<TF>");
	        			result.append(item.getMerchantTaxId());
	        			result.append("</TF>");
	        		}

	        		result.append("</TB>");

	        		result.append("</LI>");

	        		result.append("</LB>");

	        	}

	        	result.append("</LA>");
			}

	        result.append("</AB>");

	        return result.toString();
	    }

  // Serializes the transaction as \u0002-delimited fields, padded to a fixed length.
  @Override
  public String toString() {
    StringBuffer buffer = new StringBuffer(1024);
    buffer.append((Address.length() > 0 ? Address : " ") + "\u0002");
    buffer.append((ApprovalCode.length() > 0 ? ApprovalCode : " ") + "\u0002");
    buffer.append((AuthorizedAmount.length() > 0 ? AuthorizedAmount : " ") + "\u0002");
    buffer.append(String.valueOf(AVSResponse) + "\u0002");
    buffer.append((BankAccountNumber.length() > 0 ? BankAccountNumber : " ") + "\u0002");
    buffer.append((BankAccountType.length() > 0 ? BankAccountType : " ") + "\u0002");
    buffer.append((BankRoutingNumber.length() > 0 ? BankRoutingNumber : " ") + "\u0002");
    buffer.append((CardNumber.length() > 0 ? CardNumber : " ") + "\u0002");
    buffer.append(String.valueOf(CardPresent) + "\u0002");
    buffer.append((CardReaderType.length() > 0 ? CardReaderType : " ") + "\u0002");
    buffer.append((CardType.length() > 0 ? CardType : " ") + "\u0002");
    buffer.append((CashBackAmount.length() > 0 ? CashBackAmount : " ") + "\u0002");
    buffer.append((CheckNumber.length() > 0 ? CheckNumber : " ") + "\u0002");
    buffer.append((City.length() > 0 ? City : " ") + "\u0002");
    buffer.append((ClerkNum.length() > 0 ? ClerkNum : " ") + "\u0002");
    buffer.append((ClerkNumPrompt.length() > 0 ? ClerkNumPrompt : " ") + "\u0002");
    buffer.append((CustomerNum.length() > 0 ? CustomerNum : " ") + "\u0002");
    buffer.append((CVVBypassReason >= 0 ? String.valueOf(CVVBypassReason) : " ") + "\u0002");
    buffer.append((CVVCode.length() > 0 ? CVVCode : " ") + "\u0002");
    buffer.append(String.valueOf(CVVResponse) + "\u0002");
    buffer.append((DataSource.length() > 0 ? DataSource : " ") + "\u0002");
    buffer.append((DateAndTime.length() > 0 ? DateAndTime : " ") + "\u0002");
    buffer.append((ExpDate.length() > 0 ? ExpDate : " ") + "\u0002");
    buffer.append((FullName.length() > 0 ? FullName : " ") + "\u0002");
    buffer.append((GrandTotal.length() > 0 ? GrandTotal : " ") + "\u0002");
    buffer.append((InvoiceNum.length() > 0 ? InvoiceNum : " ") + "\u0002");
    buffer.append((InvoiceNumPrompt.length() > 0 ? InvoiceNumPrompt : " ") + "\u0002");
    buffer.append((ItemAmount.length() > 0 ? ItemAmount : " ") + "\u0002");
    buffer.append(String.valueOf(ItemQuantity) + "\u0002");
    buffer.append((KSN.length() > 0 ? KSN : " ") + "\u0002");
    buffer.append((Latitude.length() > 0 ? Latitude : " ") + "\u0002");
    buffer.append((Longitude.length() > 0 ? Longitude : " ") + "\u0002");
    buffer.append((MerchantId.length() > 0 ? MerchantId : " ") + "\u0002");
    buffer.append((OrigApprovalCode.length() > 0 ? OrigApprovalCode : " ") + "\u0002");
    buffer.append((OrigGrandTotal.length() > 0 ? OrigGrandTotal : " ") + "\u0002");
    buffer.append((OrigTransactionId.length() > 0 ? OrigTransactionId : " ") + "\u0002");
    buffer.append((OrigTransactionType.length() > 0 ? OrigTransactionType : " ") + "\u0002");
    buffer.append((PINBlock.length() > 0 ? PINBlock : " ") + "\u0002");
    buffer.append((IsPinEntered ? "1" : "0") + "\u0002");
    buffer.append((PosDevId.length() > 0 ? PosDevId : " ") + "\u0002");
    buffer.append((PurchaseCode.length() > 0 ? PurchaseCode : " ") + "\u0002");
    buffer.append(String.valueOf(PurchaseLevel) + "\u0002");
    buffer.append((RecurringEffectiveDate.length() > 0 ? RecurringEffectiveDate : " ") + "\u0002");
    buffer.append((RecurringFrequency.length() > 0 ? RecurringFrequency : " ") + "\u0002");
    buffer.append((RecurringNumberOfPayments.length() > 0 ? RecurringNumberOfPayments : " ") + "\u0002");
    buffer.append((ReferenceNumber.length() > 0 ? ReferenceNumber : " ") + "\u0002");
    buffer.append((Response.length() > 0 ? Response : " ") + "\u0002");
    buffer.append((ResponseCode.length() > 0 ? ResponseCode : " ") + "\u0002");
    buffer.append(String.valueOf(RetryTransaction) + "\u0002");
    buffer.append((SaleAmount.length() > 0 ? SaleAmount : " ") + "\u0002");
    buffer.append((SettlementAmount.length() > 0 ? SettlementAmount : " ") + "\u0002");
    buffer.append((State.length() > 0 ? State : " ") + "\u0002");
    buffer.append((SubTotal.length() > 0 ? SubTotal : " ") + "\u0002");
    buffer.append((TaxAmount.length() > 0 ? TaxAmount : " ") + "\u0002");
    buffer.append((TaxedAmount.length() > 0 ? TaxedAmount : " ") + "\u0002");
    buffer.append(String.valueOf(TaxExempt) + "\u0002");
    buffer.append(String.valueOf(TaxPercent) + "\u0002");
    buffer.append(String.valueOf(TenderType) + "\u0002");
    buffer.append((TerminalId.length() > 0 ? TerminalId : " ") + "\u0002");
    buffer.append((TipAmount.length() > 0 ? TipAmount : " ") + "\u0002");
    buffer.append(String.valueOf(TipPercent) + "\u0002");
    buffer.append((Track1Data.length() > 0 ? Track1Data : " ") + "\u0002");
    buffer.append((Track2Data.length() > 0 ? Track2Data : " ") + "\u0002");
    buffer.append((TransactionHash.length() > 0 ? TransactionHash : " ") + "\u0002");
    buffer.append((TransactionId.length() > 0 ? TransactionId : " ") + "\u0002");
    buffer.append((TransactionType.length() > 0 ? TransactionType : " ") + "\u0002");
    buffer.append((Version.length() > 0 ? Version : " ") + "\u0002");
    buffer.append((ZipCode.length() > 0 ? ZipCode : " ") + "\u0002");
    buffer.append(String.valueOf(E2EMode) + "\u0002");
    buffer.append((E2EKsn.length() > 0 ? E2EKsn : " ") + "\u0002");
    buffer.append((InquiryFlag.length() > 0 ? InquiryFlag : " ") + "\u0002");
    buffer.append((EMVRequestData.length() > 0 ? EMVRequestData : " ") + "\u0002");
    buffer.append((EMVResponseData.length() > 0 ? EMVResponseData : " ") + "\u0002");
    buffer.append((EMVFallBackIndicator.length() > 0 ? EMVFallBackIndicator : " ") + "\u0002");
    buffer.append(String.valueOf(CardPaymentMethod) + "\u0002");
    buffer.append(String.valueOf(cardInputMethod) + "\u0002");
    buffer.append(String.valueOf(cardNumberLength) + "\u0002");
    buffer.append(String.valueOf(TransactionNote) + "\u0002");
    if (LineItems == null || LineItems.size() == 0) {
      buffer.append(" " + "\u0002");
    } else {
      StringBuffer lineItemString = new StringBuffer();
      lineItemString.append(LineItems.get(0).compressToString());
      int N = LineItems.size();
      for (int x = 1; x < N; ++x) {
        lineItemString.append("<LINEITEM_DELIM>");
        lineItemString.append(LineItems.get(x).compressToString());
      }
      buffer.append(lineItemString.toString() + "\u0002");
    }
    buffer.append(Utils.leftPad(RECORD_SIZE-buffer.length(), ' ', "\u0002"));
    return buffer.toString();
  }

  public void loadString(final String theData) {
    String[] tokens = Utils.split(theData, "\u0002");
    int i = 0;
    if (tokens.length >= 66) {
      this.Address = tokens[i++].trim();
      this.ApprovalCode = tokens[i++].trim();
      this.AuthorizedAmount = tokens[i++].trim();
      this.AVSResponse = tokens[i++].charAt(0);
      this.BankAccountNumber = tokens[i++].trim();
      this.BankAccountType = tokens[i++].trim();
      this.BankRoutingNumber = tokens[i++].trim();
      this.CardNumber = tokens[i++].trim();
      this.CardPresent = tokens[i++].equals(String.valueOf(true));
      this.CardReaderType = tokens[i++].trim();
      this.CardType = tokens[i++].trim();
      this.CashBackAmount = tokens[i++].trim();
      this.CheckNumber = tokens[i++].trim();
      this.City = tokens[i++].trim();
      this.ClerkNum = tokens[i++].trim();
      this.ClerkNumPrompt = tokens[i++].trim();
      this.CustomerNum = tokens[i++].trim();
      this.CVVBypassReason = Byte.parseByte(tokens[i++]);
      this.CVVCode = tokens[i++].trim();
      this.CVVResponse = tokens[i++].charAt(0);
      this.DataSource = tokens[i++].trim();
      this.DateAndTime = tokens[i++].trim();
      this.ExpDate = tokens[i++].trim();
      this.FullName = tokens[i++].trim();
      this.GrandTotal = tokens[i++].trim();
      this.InvoiceNum = tokens[i++].trim();
      this.InvoiceNumPrompt = tokens[i++].trim();
      this.ItemAmount = tokens[i++].trim();
      this.ItemQuantity = Integer.parseInt(tokens[i++]);
      this.KSN = tokens[i++].trim();
      this.Latitude = tokens[i++].trim();
      this.Longitude = tokens[i++].trim();
      this.MerchantId = tokens[i++].trim();
      this.OrigApprovalCode = tokens[i++].trim();
      this.OrigGrandTotal = tokens[i++].trim();
      this.OrigTransactionId = tokens[i++].trim();
      this.OrigTransactionType = tokens[i++].trim();
      this.PINBlock = tokens[i++].trim();
      Transaction.IsPinEntered = tokens[i++].trim().equals("1");
      this.PosDevId = tokens[i++].trim();
      this.PurchaseCode = tokens[i++].trim();
      this.PurchaseLevel = Integer.parseInt(tokens[i++]);
      this.RecurringEffectiveDate = tokens[i++].trim();
      this.RecurringFrequency = tokens[i++].trim();
      this.RecurringNumberOfPayments = tokens[i++].trim();
      this.ReferenceNumber = tokens[i++].trim();
      this.Response = tokens[i++].trim();
      this.ResponseCode = tokens[i++].trim();
      this.RetryTransaction = tokens[i++].equals(String.valueOf(true));
      this.SaleAmount = tokens[i++].trim();
      this.SettlementAmount = tokens[i++].trim();
      this.State = tokens[i++].trim();
      this.SubTotal = tokens[i++].trim();
      this.TaxAmount = tokens[i++].trim();
      this.TaxedAmount = tokens[i++].trim();
      this.TaxExempt = tokens[i++].equals(String.valueOf(true));
      this.TaxPercent = Integer.parseInt(tokens[i++]);
      this.TenderType = Integer.parseInt(tokens[i++].trim());
      this.TerminalId = tokens[i++].trim();
      this.TipAmount = tokens[i++].trim();
      this.TipPercent = Integer.parseInt(tokens[i++].trim());
      this.Track1Data = tokens[i++].trim();
      this.Track2Data = tokens[i++].trim();
      this.TransactionHash = tokens[i++].trim();
      this.TransactionId = tokens[i++].trim();
      this.TransactionType = tokens[i++].trim();
      this.Version = tokens[i++].trim();
      this.ZipCode = tokens[i++].trim();
      this.E2EMode = Integer.parseInt(tokens[i++]);
      this.E2EKsn = tokens[i++].trim();
      this.InquiryFlag = tokens[i++].trim();
      this.EMVRequestData = tokens[i++].trim();
      this.EMVResponseData = tokens[i++].trim();
      this.EMVFallBackIndicator = tokens[i++].trim();
      this.CardPaymentMethod = Integer.parseInt(tokens[i++].trim());
      this.cardInputMethod = Integer.parseInt(tokens[i++].trim());
      this.cardNumberLength = Integer.parseInt(tokens[i++].trim());
      this.TransactionNote = tokens[i++].trim();
      String tempString = tokens[i++].trim();
      if (!tempString.equals("")) {
        String[] lineItems = Utils.split(tempString, "<LINEITEM_DELIM>");
        ArrayList<TransactionLineItem> tempArray = new ArrayList<TransactionLineItem>();
        int N = lineItems.length;
        for (int x = 0; x < N; ++x) {
          TransactionLineItem tempItem = new TransactionLineItem();
          tempItem.inflateFromString(lineItems[x]);
          tempArray.add(tempItem);
        }
        this.LineItems = tempArray;
      }
      else {
        this.LineItems = null;
      }
    }
  }

  public String getTransactionHash() {
    return TransactionHash;
  }

  // Computes a SHA-1 hash over id, date, total and hardware id, once per transaction.
  public void generateTransactionHash(Context context) {
    if (this.TransactionHash == null || this.TransactionHash.length() <= 0) {
      String temp = "" + Globals.hardwareId;
      String tempString = this.TransactionId + this.DateAndTime + this.GrandTotal + temp;

      byte[] bytes = new byte[20];
      SHA1Digest digester = new SHA1Digest();
      digester.reset();
      digester.update(tempString.getBytes(), 0, tempString.length());
      digester.doFinal(bytes, 0);
      this.TransactionHash = Utils.byteArrayToString(bytes);
    }
  }

	/**
	 * Generate and return the summary fields of the specified log. 
	 * Called when user selects a log line, summary will be displayed on side of screen
	 */
	public Vector<TransactionViewLineItem> generateTransactionViewFields(Context context)
	{
		Vector<TransactionViewLineItem> transFields;
		
		
		// Tender types 2 and 3 get the cash summary. Every other value, including unknown ones,
		// gets the credit summary.
		switch(TenderType)
		{
		case 2:
		case 3:
			transFields = generateCashLogSummaryFields(context);
			break;
			
		default:
			transFields = generateCreditLogSummaryFields(context);
			break;
		}
		
		return transFields;
	}
	
	
	/**
	 * Internal method to produce objects for cash log transaction view summary
	 * @param context
	 * @return Vector of TransactionViewLineItem objects
	 */
	private Vector<TransactionViewLineItem> generateCashLogSummaryFields(Context context)
	{
		// Each call inflates new, unattached line item views, so the returned vector never shares
		// views with earlier calls.
		LayoutInflater vInflater = LayoutInflater.from(context);
		Vector<TransactionViewLineItem> vSummaryFields = new Vector<TransactionViewLineItem>();

		Resources res = context.getResources();
		
		// ---- date / time ----
		TransactionViewLineItem vTime = (TransactionViewLineItem) vInflater.inflate(R.layout.transaction_view_lineitem_layout, null);
		vTime.setTextFields(res.getString(R.string.Date_Time_Colon), DateAndTime);
		vSummaryFields.add(vTime);

		// ---- Concepto ----
		TransactionViewLineItem vConcepto = (TransactionViewLineItem) vInflater.inflate(R.layout.transaction_view_lineitem_layout, null);
		vConcepto.setTextFields(res.getString(R.string.transaction_view_concepto_colon), TransactionNote);
		vSummaryFields.add(vConcepto);

		// ---- Transaction Id ----
		TransactionViewLineItem vID = (TransactionViewLineItem) vInflater.inflate(R.layout.transaction_view_lineitem_layout, null);
		vID.setTextFields(res.getString(R.string.Transaction_Id_Colon), TransactionId);
		vSummaryFields.add(vID);
		
		// ---- transaction type ----
		TransactionViewLineItem vType = (TransactionViewLineItem) vInflater.inflate(R.layout.transaction_view_lineitem_layout, null);
		String transactionTypeString = Transaction.getTransactionTypeName(getTransactionType(), context);
		vType.setTextFields(res.getString(R.string.Transaction_Type_Colon), transactionTypeString);
		vSummaryFields.add(vType);
		
		// --- check number ---
		if(CheckNumber.length() > 0)
		{
			TransactionViewLineItem vNumber = (TransactionViewLineItem) vInflater.inflate(R.layout.transaction_view_lineitem_layout, null);
			vNumber.setTextFields(res.getString(R.string.Check_Number_Colon), getCheckNumber());
			vSummaryFields.add(vNumber);
		}
		
		// -- transaction hash --
		if(TransactionHash.length() > 0)
		{
			TransactionViewLineItem vHash = (TransactionViewLineItem) vInflater.inflate(R.layout.transaction_view_lineitem_layout, null);
			vHash.setTextFields(res.getString(R.string.Transaction_Hash_Colon), TransactionHash);
			vSummaryFields.add(vHash);
		}
		
		return generateCommonLogSummaryFields(context, vSummaryFields); 
	}
	
	/**
	 * Internal method to produce objects for credit log transaction view summary
	 * @param context
	 * @return Vector of TransactionViewLineItem objects
	 */
	private Vector<TransactionViewLineItem> generateCreditLogSummaryFields(Context context)
	{
		LayoutInflater vInflater = LayoutInflater.from(context);
		
		Vector<TransactionViewLineItem> vSummaryFields = new Vector<TransactionViewLineItem>();

		Resources res = context.getResources();

		// ---- date / time ----
		TransactionViewLineItem vTime = (TransactionViewLineItem) vInflater.inflate(R.layout.transaction_view_lineitem_layout, null);
		vTime.setTextFields(res.getString(R.string.Date_Time_Colon), DateAndTime);
		vSummaryFields.add(vTime);
			
		// --- invoice number ---
		// RBM shows the invoice number here instead of the transaction id
		
		if(Globals.brand.equals("RBM"))
		{
			TransactionViewLineItem vID = (TransactionViewLineItem) vInflater.inflate(R.layout.transaction_view_lineitem_layout, null);
			vID.setTextFields(res.getString(R.string.Invoice_Number_Colon), InvoiceNum);
			vSummaryFields.add(vID);
		}
		else
		{
			TransactionViewLineItem vID = (TransactionViewLineItem) vInflater.inflate(R.layout.transaction_view_lineitem_layout, null);
			vID.setTextFields(res.getString(R.string.Transaction_Id_Colon), TransactionId);
			vSummaryFields.add(vID);
		}
		
		// ---- transaction type ----
		TransactionViewLineItem vType = (TransactionViewLineItem) vInflater.inflate(R.layout.transaction_view_lineitem_layout, null);
		String transactionTypeString = Transaction.getTransactionTypeName(getTransactionType(), context);
		vType.setTextFields(res.getString(R.string.Transaction_Type_Colon), transactionTypeString);
		vSummaryFields.add(vType);
		
		// --- Card Present ---		
		TransactionViewLineItem vPresent = (TransactionViewLineItem) vInflater.inflate(R.layout.transaction_view_lineitem_layout, null);
		vPresent.setTextFields(res.getString(R.string.Card_Present_Colon), CardPresent ?res.getString(R.string.Yes): res.getString(R.string.No));
		vSummaryFields.add(vPresent);
		
		// ---- masked card number ----
		TransactionViewLineItem vNumber = (TransactionViewLineItem) vInflater.inflate(R.layout.transaction_view_lineitem_layout, null);
		vNumber.setTextFields(res.getString(R.string.Card_Number_Colon), getTruncatedCardNumber());
		vSummaryFields.add(vNumber);
		
		// ---- card type ----
		TransactionViewLineItem vCardType = (TransactionViewLineItem) vInflater.inflate(R.layout.transaction_view_lineitem_layout, null);
		vCardType.setTextFields(res.getString(R.string.Card_Type_Colon), Utils.getCardTypeLongName(getCardType()));
		vSummaryFields.add(vCardType);
		
		// The common rows go between the card rows and the AVS, CVV and response rows. Moving this
		// call changes the on-screen order.
		vSummaryFields = generateCommonLogSummaryFields(context, vSummaryFields);

		// ---- avs ----
		if(AVSResponse != 0)
		{
			TransactionViewLineItem vAVS = (TransactionViewLineItem) vInflater.inflate(R.layout.transaction_view_lineitem_layout, null);
			vAVS.setTextFields(res.getString(R.string.AVS_Response_Colon), getAVSResponseText());
			vSummaryFields.add(vAVS);
		}


		// ---- cvv ----
		if(CVVResponse != 0)
		{
			TransactionViewLineItem vCVV = (TransactionViewLineItem) vInflater.inflate(R.layout.transaction_view_lineitem_layout, null);
			vCVV.setTextFields(res.getString(R.string.CVV_Response_Colon), getCVVResultText(CVVResponse));
			vSummaryFields.add(vCVV);	
		}

		// ---- response code ----
		TransactionViewLineItem vCode = (TransactionViewLineItem) vInflater.inflate(R.layout.transaction_view_lineitem_layout, null);
		vCode.setTextFields(res.getString(R.string.Response_Code_Colon), getResponseCode());
		vSummaryFields.add(vCode);

		// ---- response text ----
		TransactionViewLineItem vText = (TransactionViewLineItem) vInflater.inflate(R.layout.transaction_view_lineitem_layout, null);
		vText.setTextFields(res.getString(R.string.Response_Text_Colon), getResponse());
		vSummaryFields.add(vText);
									
		// ---- authcode ----
		TransactionViewLineItem vAuth = (TransactionViewLineItem) vInflater.inflate(R.layout.transaction_view_lineitem_layout, null);
		vAuth.setTextFields(res.getString(R.string.Approval_Code_Colon), getApprovalCode());
		vSummaryFields.add(vAuth);
		
		// ---- reference number ----
		TransactionViewLineItem vRef = (TransactionViewLineItem) vInflater.inflate(R.layout.transaction_view_lineitem_layout, null);
		vRef.setTextFields(res.getString(R.string.Reference_Number_Colon), getReferenceNumber());
		vSummaryFields.add(vRef);

		return vSummaryFields;
	}	
	
	/**
	 * common transaction view summary fields (shown on both cash and credit log summary views)
	 * @param context
	 * @param summaryFields
	 * @return the given vector with the common fields appended
	 */
	private Vector<TransactionViewLineItem> generateCommonLogSummaryFields(Context context, Vector<TransactionViewLineItem> summaryFields)
	{
		Resources res = context.getResources();
		
		LayoutInflater vInflater = LayoutInflater.from(context);

		// --- address ---
		if(Address.length() > 0)
		{
			TransactionViewLineItem vAdd = (TransactionViewLineItem) vInflater.inflate(R.layout.transaction_view_lineitem_layout, null);
			vAdd.setTextFields(res.getString(R.string.Address_Colon), Address);
			summaryFields.add(vAdd);
		}

		// --- zipcode ---
		if(ZipCode.length() > 0)
		{
			TransactionViewLineItem vZip = (TransactionViewLineItem) vInflater.inflate(R.layout.transaction_view_lineitem_layout, null);
			vZip.setTextFields(res.getString(R.string.Zipcode_Colon), ZipCode);
			summaryFields.add(vZip);
		}
		
		// --- customer number ---
		if(CustomerNum.length() > 0)
		{
			TransactionViewLineItem vID = (TransactionViewLineItem) vInflater.inflate(R.layout.transaction_view_lineitem_layout, null);
			vID.setTextFields(res.getString(R.string.Customer_Number_Colon), CustomerNum);
			summaryFields.add(vID);
		}
		
		
		// ---- clerk ----
		if(ClerkNum.length() > 0)
		{
			TransactionViewLineItem vClerk = (TransactionViewLineItem) vInflater.inflate(R.layout.transaction_view_lineitem_layout, null);
			// The label comes from the configured clerk prompt, not from a string resource. The
			// invoice row below does the same.
			vClerk.setTextFields(ClerkNumPrompt + ":", ClerkNum);
			summaryFields.add(vClerk);
		}

		// --- invoice number ---
		// for RBM the invoice number is already shown in the credit summary
		if (!Globals.brand.equals("RBM")){
			if(InvoiceNum.length() > 0)
			{
				TransactionViewLineItem vID = (TransactionViewLineItem) vInflater.inflate(R.layout.transaction_view_lineitem_layout, null);
				vID.setTextFields(InvoiceNumPrompt + ":", InvoiceNum);
				summaryFields.add(vID);
			}
		}
		// ---- item Amount ----		
		if(ItemQuantity > 0)
		{
			TransactionViewLineItem vAmount = (TransactionViewLineItem) vInflater.inflate(R.layout.transaction_view_lineitem_layout, null);
			vAmount.setTextFields(res.getString(R.string.Item_Amount_Colon), "$" + Utils.formatCurrency(ItemAmount));
			summaryFields.add(vAmount);
			
			// --- item quantity ---
			TransactionViewLineItem vLabel = (TransactionViewLineItem) vInflater.inflate(R.layout.transaction_view_lineitem_layout, null);
			vLabel.setTextFields(res.getString(R.string.Item_Quantity_Colon), "" + ItemQuantity);
			summaryFields.add(vLabel);
		}

		// ---- amount ----
		TransactionViewLineItem vAmount = (TransactionViewLineItem) vInflater.inflate(R.layout.transaction_view_lineitem_layout, null);
		vAmount.setTextFields(res.getString(R.string.Amount_Colon), "$" + Utils.formatCurrency(SaleAmount));
		summaryFields.add(vAmount);

		// ---- tax ----
		int taxIndex = Globals.getSettingInt(context, "TaxPromptTextIndex");
		// Exempt shows the exempt label whatever TaxAmount holds. taxIndex must be a valid index
		// into taxChoicesText, or this throws.
		if(TaxExempt)
		{
			TransactionViewLineItem vLabel = (TransactionViewLineItem) vInflater.inflate(R.layout.transaction_view_lineitem_layout, null);
			vLabel.setTextFields(res.getString(SettingsConstants.taxChoicesText[taxIndex]) + ":", res.getString(R.string.Exempt));
			summaryFields.add(vLabel);
		}
		else if(TaxAmount.length() > 0 && !TaxAmount.equals(Utils.formatCurrency(0)))
		{
			TransactionViewLineItem vLabel = (TransactionViewLineItem) vInflater.inflate(R.layout.transaction_view_lineitem_layout, null);
			vLabel.setTextFields(res.getString(SettingsConstants.taxChoicesText[taxIndex]) + ":", "$" + Utils.formatCurrency(TaxAmount));
			summaryFields.add(vLabel);
		}
		
		// --- taxed amount ---
		if(TaxedAmount.length() > 0 && !TaxedAmount.equals(Utils.formatCurrency(0)))
		{
			TransactionViewLineItem vLabel = (TransactionViewLineItem) vInflater.inflate(R.layout.transaction_view_lineitem_layout, null);
			vLabel.setTextFields(res.getString(R.string.Taxed_Amount_Colon), "$" + Utils.formatCurrency(TaxedAmount));
			summaryFields.add(vLabel);
		}
		
		// ---- purchase level / purchase code ----
		if(PurchaseLevel == 2)
		{
			TransactionViewLineItem vCode = (TransactionViewLineItem) vInflater.inflate(R.layout.transaction_view_lineitem_layout, null);
			vCode.setTextFields(res.getString(R.string.Purchase_Code_Colon), PurchaseCode);
			summaryFields.add(vCode);
		}
		
		// ---- subtotal ----
		if(Globals.isSettingOn(context, "ShowSubtotal"))
		{
			TransactionViewLineItem vLabel = (TransactionViewLineItem) vInflater.inflate(R.layout.transaction_view_lineitem_layout, null);
			vLabel.setTextFields(res.getString(R.string.Subtotal_Colon), "$" + Utils.formatCurrency(SubTotal));
			summaryFields.add(vLabel);
		}

		// ---- tip ----
		if(TipAmount.length() > 0 && !TipAmount.equals(Utils.formatCurrency(0)))
		{
			TransactionViewLineItem vLabel = (TransactionViewLineItem) vInflater.inflate(R.layout.transaction_view_lineitem_layout, null);
			vLabel.setTextFields(res.getString(R.string.Tip_Amount_Colon), "$" + Utils.formatCurrency(TipAmount));
			summaryFields.add(vLabel);
		}
		
		// ---- grand total ----
		TransactionViewLineItem vGrand = (TransactionViewLineItem) vInflater.inflate(R.layout.transaction_view_lineitem_layout, null);
		vGrand.setTextFields(res.getString(R.string.Grand_Total_Colon), "$" + Utils.formatCurrency(GrandTotal));
		summaryFields.add(vGrand);
		
		
		return summaryFields;
	}
	
	/**
	 * Get the id of the icon to represent the tender type
	 * @return
	 * 		icon resource id, 0 if n/a
	 */
	public int getTenderTypeIconId()
	{
		// Unknown tender types, including 0, return 0, meaning there is no icon.
		int retVal = 0;
		
		switch(TenderType)
		{
			case 1:
				retVal = R.drawable.icon_ach;
				break;
			case 5:
				retVal = R.drawable.icon_gift;
				break;
			case 2:
				retVal = R.drawable.icon_cash;
				break;
			case 3:
				retVal = R.drawable.icon_check;
				break;
			case 4:
				retVal = R.drawable.icon_credit;
				break;
		}

		return retVal;
	}

	/**
	 * Appends the receipt header to linesToPrint, centred to charsPerLine: banner, date, software
	 * version, optional header lines, then retailer and terminal ids. It may set DateAndTime as a
	 * side effect.
	 */
	public void addReceiptHeaderLines_RBM(Context context, Vector<String> linesToPrint, int isCustomerCopy, int charsPerLine)
	{
		Resources res = context.getResources();
		
		// handle demo / offline 
		if(Globals.getSettingInt(context, "ApplicationModeIndex") == 1)
		{
			linesToPrint.addElement(Utils.centerText("****** DEMO MODE ******", charsPerLine));
			linesToPrint.addElement("\n");
		}
		else if (Globals.isSettingOn(context, "Offline"))
		{
			linesToPrint.addElement(Utils.centerText("****** OFFLINE ******", charsPerLine));	
			linesToPrint.addElement("\n");
		}
		
		// An empty date is replaced with the current time and kept in the field, so later receipts
		// and summaries show that same time. A null date is not replaced and makes the substring
		// call below throw.
		if ("".equals(DateAndTime))
		{
			DateAndTime = Utils.getDateTime();
		}
		
		// Center Transaction Date/Time, with the first two date parts swapped
		linesToPrint.addElement(Utils.centerText(DateAndTime.substring(3, 5) + "/" + DateAndTime.substring(0, 2) + "/" +DateAndTime.substring(6), charsPerLine) );
		linesToPrint.addElement("\n");

		linesToPrint.addElement(Utils.centerText("Ver Software " + res.getString(R.string.appversion), charsPerLine));
		linesToPrint.addElement("\n");
		
		if (isCustomerCopy != CUSTOMER_RECEIPT_NO_HEADER_TRAILER)
		{
			// Print header lines, if any
			if(Globals.getSetting(context, "HeaderLine1").length() > 0)
			{
				linesToPrint.addElement(Utils.centerText(Globals.getSetting(context, "HeaderLine1"),charsPerLine) + "\n");
			}
			if(Globals.getSetting(context, "HeaderLine2").length() > 0)
			{
				linesToPrint.addElement(Utils.centerText(Globals.getSetting(context, "HeaderLine2"),charsPerLine) + "\n");
			}
			if(Globals.getSetting(context, "HeaderLine3").length() > 0)
			{
				linesToPrint.addElement(Utils.centerText(Globals.getSetting(context, "HeaderLine3"),charsPerLine) + "\n");
			}
			if(Globals.getSetting(context, "HeaderLine4").length() > 0)
			{
				linesToPrint.addElement(Utils.centerText(Globals.getSetting(context, "HeaderLine4"),charsPerLine) + "\n");
			}
			if(Globals.getSetting(context, "HeaderLine5").length() > 0)
			{
				linesToPrint.addElement(Utils.centerText(Globals.getSetting(context, "HeaderLine5"),charsPerLine) + "\n");
			}			
		}
		
		String TerminalId = "";
		String RetailerID = "";
			
		Hashtable<String, String> vMerchantProcessorInfo = new Hashtable<String, String>();
		Hashtable<String, String> vDeviceProcessorInfo = new Hashtable<String, String>();
		
		// Each setting is a list of "name=value" pairs joined by "&". Names are upper-cased and a
		// repeated name keeps its last value. A pair without "=", as in an empty setting, is
		// skipped. Text after a second "=" in a pair is dropped.
		try
		{
			String paramName = "";
			String paramValue = "";
					
			String info = Globals.getSetting(context, "MerchantProcessorInfo");
			
			String[] parameters = info.split("&");
			for(int i = 0; i < parameters.length; i++)
			{
				String[] keyValuePair = parameters[i].split("=");
				if (keyValuePair.length < 2) continue;
				paramName = keyValuePair[0].toUpperCase();
				paramValue = keyValuePair[1];
				
				vMerchantProcessorInfo.put(paramName, paramValue);
			}
	
			info = Globals.getSetting(context, "DeviceProcessorInfo");
			
			parameters = info.split("&");
			for(int i = 0; i < parameters.length; i++)
			{
				String[] keyValuePair = parameters[i].split("=");
				if (keyValuePair.length < 2) continue;
				paramName = keyValuePair[0].toUpperCase();
				paramValue = keyValuePair[1];
				
				vDeviceProcessorInfo.put(paramName, paramValue);
			}
		}
		catch (Exception e) 
		{
		}
		
		linesToPrint.addElement("\n");
		
		RetailerID = "";
		// The lookup key is upper-cased because the parsed names were stored upper-cased.
		if(vMerchantProcessorInfo.containsKey("RetailerID".toUpperCase()))
		{
			RetailerID = vMerchantProcessorInfo.get("RetailerID".toUpperCase());
		}
		
		// The retailer line is printed only when the merchant info held a non-empty RetailerID.
		if (RetailerID != null && !RetailerID.equals(""))
		{
			linesToPrint.addElement(Utils.formatLabelContentPair("C.UNICO:", RetailerID, charsPerLine) );
		}
		
		TerminalId = "";
		if(vDeviceProcessorInfo.containsKey("TerminalId".toUpperCase()))
		{
			TerminalId = vDeviceProcessorInfo.get("TerminalId".toUpperCase());
		}
		
		if (TerminalId != null && !TerminalId.equals(""))
		{
			linesToPrint.addElement(Utils.formatLabelContentPair("TERMINAL:", TerminalId, charsPerLine) );
		}
	}

		  /**
		   * Builds the HTML header variant that prints the date with its first two fields swapped,
		   * the app version, and the retailer and terminal IDs from the processor-info settings.
		   */
		  public void addReceiptHeaderLines_RBM_html(Context ctx, Vector <String> v, int receiptNumber){
			    Resources	res = ctx.getResources();
			    // Demo mode wins over offline, so at most one banner is printed.
			    if (Globals.getSettingInt(ctx, "ApplicationModeIndex") == 1){
			    	v.addElement("<tr><td colspan=3 align=center>****** DEMO MODE ******</td></tr>");
				    v.addElement("\n");
			    }else if(Globals.isSettingOn(ctx, "Offline"))
			    	{
			    	v.addElement("<tr><td colspan=3 align=center>****** OFFLINE ******</td></tr>");
					    v.addElement("\n");
			    	}

			    	// An empty date is filled with the current time and stored back in the field,
			    	// so later receipts for this transaction show the same stamp.
			    	if(DateAndTime == null || DateAndTime.isEmpty())
			    		{
			    		DateAndTime=Utils.getDateTime();
			    		}
			    	// Swaps the first two two-character fields and keeps the rest from index 6.
			    	// For example, "25/12/2023 10:00:00" becomes "12/25/2023 10:00:00". Any value
			    	// shorter than 6 characters throws here.
			    	String Date=DateAndTime.substring(3,5)+"/"+DateAndTime.substring(0, 2)+"/"+DateAndTime.substring(6);

				    v.addElement("<tr><td colspan=3 align=center>" + Date + "</td></tr>");
				    v.addElement("\n");
			
				    v.addElement("<tr><td colspan=3 align=center>" +"Ver Software "+ res.getString(R.string.appversion) + "</td></tr>");
				    v.addElement("\n");
			    // Header lines are left off only for the no-header/trailer receipt type, and each
			    // empty setting is skipped.
			    if(receiptNumber != CUSTOMER_RECEIPT_NO_HEADER_TRAILER){
			    	if(Globals.getSetting(ctx,"HeaderLine1").length() > 0)
				    	v.addElement("<tr><td colspan=3 align=center>" + Globals.getSetting(ctx,"HeaderLine1") + "</td></tr>" + "\n");
			    	if(Globals.getSetting(ctx,"HeaderLine2").length() > 0)
				    	v.addElement("<tr><td colspan=3 align=center>" + Globals.getSetting(ctx,"HeaderLine2") + "</td></tr>" + "\n");
			    	if(Globals.getSetting(ctx,"HeaderLine3").length() > 0)
				    	v.addElement("<tr><td colspan=3 align=center>" + Globals.getSetting(ctx,"HeaderLine3") + "</td></tr>" + "\n");
			    	if(Globals.getSetting(ctx,"HeaderLine4").length() > 0)
				    	v.addElement("<tr><td colspan=3 align=center>" + Globals.getSetting(ctx,"HeaderLine4") + "</td></tr>" + "\n");
			    	if(Globals.getSetting(ctx,"HeaderLine5").length() > 0)
				    	v.addElement("<tr><td colspan=3 align=center>" + Globals.getSetting(ctx,"HeaderLine5") + "</td></tr>" + "\n");
			    }
			    
			    // Merchant and device processor info
				 Hashtable<String, String> vMerchantProcessorInfo = new Hashtable<String, String>();
		    	 Hashtable<String, String> vDeviceProcessorInfo = new Hashtable<String, String>();
				 String[] tokens; // temporary for extracting values from strings below
					// Each setting is "key=value" pairs joined by "&", and keys are stored
					// uppercased. A token without "=" is skipped. A value is cut at any second
					// "=".
					try {
						tokens = Globals.getSetting(ctx, "MerchantProcessorInfo").split("&");
						for(int i=0; i<tokens.length; i++)      // expected format is
						{                                       // PropertyID=NNNNN&PropertyValue1=AAAAAA
						    String[] values = tokens[i].split("=");
						    if (values.length < 2) continue;
							vMerchantProcessorInfo.put(values[0].toUpperCase(), values[1]);
						}
			
						tokens = Globals.getSetting(ctx, "DeviceProcessorInfo").split("&");
						for(int i=0; i<tokens.length; i++)      // expected format is
						{                                       // PropertyID=NNNNN&PropertyValue1=AAAAAA
						    String[] values = tokens[i].split("=");
						    if (values.length < 2) continue;
						    vDeviceProcessorInfo.put(values[0].toUpperCase(), values[1]);
						}
					}catch(Exception e)
					{
						
					}
					// This blank line is added even when neither ID below prints.
					v.addElement("\n");
					String vRetailerID = "";
					// Keys were stored uppercased, so lookups must uppercase too.
					if (vMerchantProcessorInfo.containsKey("RetailerID".toUpperCase()))
						vRetailerID = vMerchantProcessorInfo.get("RetailerID".toUpperCase());
					if (vRetailerID != null && !vRetailerID.equals("")){
							 v.addElement("<tr><td>"+"C.UNICO:</td><td style=\"width: 50px\"></td><td align=right>"  + vRetailerID + "</td></tr>");
					}
					
					String vTerminalId = "";
					if (vDeviceProcessorInfo.containsKey("TerminalId".toUpperCase())) 
						vTerminalId = vDeviceProcessorInfo.get("TerminalId".toUpperCase());
					if (vTerminalId != null && !vTerminalId.equals(""))
						v.addElement("<tr><td>" + "TERMINAL:</td><td></td><td align=right>"  + vTerminalId  + "</td></tr>");
			    }


	/**
	 * Builds the plain-text header, centered to width: banner, header lines, date, device ID, then
	 * transaction details and EMV entry and verification info.
	 */
	public void addReceiptHeaderLines(Context ctx, Vector <String> v, int receiptNumber, int width) {
		
	    Resources	res = ctx.getResources();

	    //Variables for EMV Verification Type - BEGIN
        byte[] tlvData = Utils.hexStringTobyteArray(EMVRequestData);
        // EMVRequestData is a hex string of TLV data, and tags are looked up below by their hex
        // names.
        Dictionary<String, byte[]> EmvTags = Utils.parseTLVData(tlvData);
        
        String transVerification=Utils.extractStringFromTag(EmvTags, "DF38");
        String saleVeriType;
        // Codes 01, 02 and 04 match case-insensitively and give "P". Only an exact "1F" gives "*".
        // Anything else, including an absent tag, gives "F".
        if(transVerification.equalsIgnoreCase("01") || transVerification.equalsIgnoreCase("02")|| transVerification.equalsIgnoreCase("04"))
        	saleVeriType="P";
        else if(transVerification.equals("1F"))
        	saleVeriType="*";
        else saleVeriType="F";
        
        //Variables for EMV Verification Type - END
        
        
        //Variables for Entry Mode - BEGIN
        String inputType = null;  
 	   // An input method outside 0–3 leaves inputType null, and it prints as "null" in the
 	   // entry-mode line.
 	   switch((getCardInputMethod()) ) {
	      case 0: // manual
	    	  inputType="M";
	         	break;
	         	
	      case 1: // swipe
	    	  inputType="B";
	         	break;
	         	
	      case 2: // EmvContactless
	    	  inputType="Contactless";
	         	break;
	         	
	      case 3: // EMV
	    	  inputType="C";//chip
	         	break;
	   }
 	   //Variables for Entry Mode - END
 	   
 	   //Variable for DDF - BEGIN
 	   String DDF = Utils.extractStringFromTag(EmvTags, "84");
 	   //Variable for DDF - END

	    // add Offline and DemoMode text first
	    if (Globals.getSettingInt(ctx, "ApplicationModeIndex") == 1){
	    	v.addElement(Utils.centerText("****** DEMO MODE ******",width));
		    v.addElement("\n");
	    }else if(Globals.isSettingOn(ctx, "Offline"))
	    	{
	    	v.addElement(Utils.centerText("****** OFFLINE ******",width));
			 v.addElement("\n");
	    	}
	    	
	    if(receiptNumber != CUSTOMER_RECEIPT_NO_HEADER_TRAILER){
	    	if(Globals.getSetting(ctx,"HeaderLine1").length() > 0)
		    	v.addElement(Utils.centerText(Globals.getSetting(ctx,"HeaderLine1"),width) + "\n");
	    	if(Globals.getSetting(ctx,"HeaderLine2").length() > 0)
		    	v.addElement(Utils.centerText(Globals.getSetting(ctx,"HeaderLine2"),width) + "\n");
	    	if(Globals.getSetting(ctx,"HeaderLine3").length() > 0)
		    	v.addElement(Utils.centerText(Globals.getSetting(ctx,"HeaderLine3"),width) + "\n");
	    	if(Globals.getSetting(ctx,"HeaderLine4").length() > 0)
		    	v.addElement(Utils.centerText(Globals.getSetting(ctx,"HeaderLine4"),width) + "\n");
	    	if(Globals.getSetting(ctx,"HeaderLine5").length() > 0)
		    	v.addElement(Utils.centerText(Globals.getSetting(ctx,"HeaderLine5"),width) + "\n");
	    }
	    v.addElement("\n");
	    
	        Calendar cal = Calendar.getInstance();        
	        // If the stored date does not parse as MM/dd/yy HH:mm:ss, the calendar keeps the
	        // current time and the receipt shows that instead. A value that does parse is
	        // reprinted as dd/MM/yyyy HH:mm:ss.
	        try {
	        SimpleDateFormat sFormatter = new SimpleDateFormat("MM/dd/yy HH:mm:ss");
			cal.setTime(sFormatter.parse(getDateAndTime()));
	        }catch (ParseException e) { e.printStackTrace(); }
	        
	    	SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	     	v.addElement(Utils.centerText(dateFormatter.format(cal.getTime()),width));
		    v.addElement("\n");
		
		v.addElement(Utils.centerText(PosDevId,width));
		v.addElement("\n");
		v.addElement("\n");

		v.addElement(Utils.formatLabelContentPair(res.getString(R.string.transaction_view_concepto_colon),TransactionNote, width));
		v.addElement(Utils.formatLabelContentPair(res.getString(R.string.Trans_Id_Colon),TransactionId,width));
		v.addElement(Utils.formatLabelContentPair(res.getString(R.string.Ind_Type_Colon),res.getString(R.string.Retail),width));
		// TenderType is used as an index into TenderTypeText and must be within its bounds.
		v.addElement(Utils.formatLabelContentPair(res.getString(R.string.Tender_Type_Colon),ctx.getResources().getString(SettingsConstants.TenderTypeText[TenderType]),width));
		// The fill length is the larger of the label length and the length of the value with its
		// leading space.
		v.addElement(Utils.centerText(Utils.Fill(ctx.getString(R.string.Entry_Mode_Colon)+" "+inputType,' ',Math.max(ctx.getString(R.string.Entry_Mode_Colon).length(), (" "+inputType).length()),true),width));
		v.addElement("\n");
		v.addElement(Utils.centerText(Utils.Fill(ctx.getString(R.string.Sale_Verification_Colon)+" "+saleVeriType,' ',Math.max(ctx.getString(R.string.Sale_Verification_Colon).length(), (" "+saleVeriType).length()),true),width));
		v.addElement("\n");
		v.addElement(Utils.formatLabelContentPair("DDF", DDF,width));

	}

	  /**
	   * Builds the HTML counterpart of addReceiptHeaderLines with the same order of lines.
	   */
	  public void addReceiptHeaderLines_html(Context ctx, Vector <String> v, int receiptNumber) {
			    
			    //Variables for DDF - BEGIN
		        byte[] tlvData = Utils.hexStringTobyteArray(EMVRequestData);
		        Dictionary<String, byte[]> EmvTags = Utils.parseTLVData(tlvData);
		 	   String DDF = Utils.extractStringFromTag(EmvTags, "84");
		 	   //Variable for DDF - END

			    //Variables for Verification Type - BEGIN

		        String transVerification=Utils.extractStringFromTag(EmvTags, "DF38");
		        String inputType = null;  
		 	   switch((getCardInputMethod()) ) {
			      case 0: // manual
			    	  inputType="M";
			         	break;
			         	
			      case 1: // swipe
			    	  inputType="B";
			         	break;
			         	
			      case 2: // EmvContactless
			    	  inputType="Contactless";
			         	break;
			         	
			      case 3: // EMV
			    	  inputType="C";//chip
			         	break;
			   	}
		 	   
		        String saleVeriType;
		        if(transVerification.equalsIgnoreCase("01") || transVerification.equalsIgnoreCase("02")|| transVerification.equalsIgnoreCase("04"))
		        	saleVeriType="P";
		        else if(transVerification.equals("1F"))
		        	saleVeriType="*";
		        else saleVeriType="F";
 	   
		    Resources	res = ctx.getResources();
			    if (Globals.getSettingInt(ctx, "ApplicationModeIndex") == 1){
			    	v.addElement("<tr><td colspan=3 align=center>****** DEMO MODE ******</td></tr>");
				    v.addElement("\n");
			    }else if(Globals.isSettingOn(ctx, "Offline"))
			    	{
			    	v.addElement("<tr><td colspan=3 align=center>****** OFFLINE ******</td></tr>");
					 v.addElement("\n");
			    	}
			    	
			    if(receiptNumber != CUSTOMER_RECEIPT_NO_HEADER_TRAILER){
			    	if(Globals.getSetting(ctx,"HeaderLine1").length() > 0)
				    	v.addElement("<tr><td colspan=3 align=center>" + Globals.getSetting(ctx,"HeaderLine1") + "</td></tr>" + "\n");
			    	if(Globals.getSetting(ctx,"HeaderLine2").length() > 0)
				    	v.addElement("<tr><td colspan=3 align=center>" + Globals.getSetting(ctx,"HeaderLine2") + "</td></tr>" + "\n");
			    	if(Globals.getSetting(ctx,"HeaderLine3").length() > 0)
				    	v.addElement("<tr><td colspan=3 align=center>" + Globals.getSetting(ctx,"HeaderLine3") + "</td></tr>" + "\n");
			    	if(Globals.getSetting(ctx,"HeaderLine4").length() > 0)
				    	v.addElement("<tr><td colspan=3 align=center>" + Globals.getSetting(ctx,"HeaderLine4") + "</td></tr>" + "\n");
			    	if(Globals.getSetting(ctx,"HeaderLine5").length() > 0)
				    	v.addElement("<tr><td colspan=3 align=center>" + Globals.getSetting(ctx,"HeaderLine5") + "</td></tr>" + "\n");
			    }
					
			        // Same date handling as the text header: on a parse failure the current time
			        // is printed.
			        Calendar cal = Calendar.getInstance();        
			        try {
			        SimpleDateFormat sFormatter = new SimpleDateFormat("MM/dd/yy HH:mm:ss");
					cal.setTime(sFormatter.parse(getDateAndTime()));
			        }catch (ParseException e) { e.printStackTrace(); }
			        
			    	SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
					 v.addElement("\n");
					 v.addElement("<tr><td colspan=3 align=center>" + dateFormatter.format(cal.getTime())+ "</td></tr>");
					 v.addElement("\n");
				 	v.addElement("<tr><td colspan=3 align=center>" + PosDevId + "</td></tr>");
				 	v.addElement("\n");
				 	v.addElement("\n");
				 	v.addElement("<tr><td>" + res.getString(R.string.transaction_view_concepto_colon) +"</td><td></td><td align=right>" + TransactionNote  + "</td></tr>");
				 	v.addElement("<tr><td>" + res.getString(R.string.Trans_Id_Colon) +"</td><td></td><td align=right>" + TransactionId  + "</td></tr>");
				 	v.addElement("<tr><td>" + res.getString(R.string.Ind_Type_Colon) +"</td><td></td><td align=right>" + res.getString(R.string.Retail)  + "</td></tr>");
				 	v.addElement("<tr><td>" + res.getString(R.string.Tender_Type_Colon) +"</td><td></td><td align=right>" + ctx.getResources().getString(SettingsConstants.TenderTypeText[TenderType])  + "</td></tr>");
				 	v.addElement("<tr><td colspan=3 align=center>" + ctx.getString(R.string.Entry_Mode_Colon) +" "+inputType  + "</td></tr>" + "\n");
				 	v.addElement("<tr><td colspan=3 align=center>" + ctx.getString(R.string.Sale_Verification_Colon)+ " "+saleVeriType  + "</td></tr>" + "\n");
				 	v.addElement("<tr><td>" + "DDF" +"</td><td></td><td align=right>" + DDF  + "</td></tr>");
			        
	}
	  
	/**
	 * Appends EMV card data, trailer lines and the no-response banner for a plain-text receipt.
	 */
	private void addReceiptFooterLines(Context ctx, Vector<String> v,
			int receiptNumber, int width) {

		byte[] tlvData = Utils.hexStringTobyteArray(EMVRequestData);
		Dictionary<String, byte[]> EmvTags = Utils.parseTLVData(tlvData);

		String vAID = Utils.extractStringFromTag(EmvTags, "9F06");
		String vAPLabel = Utils.extractStringFromTag(EmvTags, "50");
		String vARQC = Utils.extractStringFromTag(EmvTags, "9F26");
		String vTVR = Utils.extractStringFromTag(EmvTags, "95");
		String vTSI = Utils.extractStringFromTag(EmvTags, "9B");

		v.addElement("\n");

		// The application label arrives hex-encoded. It is converted first so the width below
		// matches the printed text.
		vAPLabel = Utils.hexStringToAscii(vAPLabel);
		// A shared width keeps the EMV lines padded to one length so they center as a block. For
		// example, "AID: A0000000031010" is 19 characters. TVR and TSI reuse this width even
		// though they are not part of the max.
		int maxLen = Math.max(Math.max(("ARQC: " + vARQC).length(), ("AID: " + vAID).length()),
				("AP Label: " + vAPLabel).length());

		v.addElement("\n");

		// Each EMV line prints only when its tag is present and non-empty.
		if (vAPLabel != null && vAPLabel.length() > 0) {
			v.addElement(Utils.centerText(Utils.Fill("AP Label: " + vAPLabel,' ' ,maxLen,true),width));
			v.addElement("\n");
		}
		
		if (vAID != null && vAID.length() > 0) {
			v.addElement(Utils.centerText(Utils.Fill("AID: " + vAID,' ' ,maxLen,true),width));
			v.addElement("\n");
		}

		
		if (Globals.getSettingInt(ctx, "Processor") != 6) // processor 6 does not print ARQC
		{
			if (vARQC != null && vARQC.length() > 0) {
				v.addElement(Utils.centerText(Utils.Fill("ARQC: " + vARQC,' ' ,maxLen,true),width));
				v.addElement("\n");
			}
		}

		if (vTVR != null && vTVR.length() > 0) {
			v.addElement(Utils.centerText(Utils.Fill("TVR: " + vTVR,' ' ,maxLen,true),width));
			v.addElement("\n");
		}

		if (vTSI != null && vTSI.length() > 0) {
			v.addElement(Utils.centerText(Utils.Fill("TSI: " + vTSI,' ' ,maxLen,true),width));
			v.addElement("\n");
		}
		
		// Trailer lines follow the same skip rules as header lines.
		if(receiptNumber != CUSTOMER_RECEIPT_NO_HEADER_TRAILER){
	    	if(Globals.getSetting(ctx,"TrailerLine1").length() > 0)
		    	v.addElement(Utils.centerText(Globals.getSetting(ctx,"TrailerLine1"),width) + "\n");
	    	if(Globals.getSetting(ctx,"TrailerLine2").length() > 0)
		    	v.addElement(Utils.centerText(Globals.getSetting(ctx,"TrailerLine2"),width) + "\n");
	    	if(Globals.getSetting(ctx,"TrailerLine3").length() > 0)
		    	v.addElement(Utils.centerText(Globals.getSetting(ctx,"TrailerLine3"),width) + "\n");
	    	if(Globals.getSetting(ctx,"TrailerLine4").length() > 0)
		    	v.addElement(Utils.centerText(Globals.getSetting(ctx,"TrailerLine4"),width) + "\n");
	    	if(Globals.getSetting(ctx,"TrailerLine5").length() > 0)
		    	v.addElement(Utils.centerText(Globals.getSetting(ctx,"TrailerLine5"),width) + "\n");
	    }
		
		// The no-response banner needs both conditions: the receipt is not a tip receipt and the
		// response code is "FE4".
		if (receiptNumber != this.TIP_RECEIPT)
		if( getResponseCode().equals("FE4"))
		{	Resources	res = ctx.getResources();
			v.addElement(Utils.centerText( "******" +res.getString(R.string.No_Response).toUpperCase() + "******", width));
		    v.addElement("\n");
		}

		v.addElement("\n");
	}


	
	/**
	 * HTML counterpart of addReceiptFooterLines. Each EMV row is followed by an extra blank line.
	 */
	private void addReceiptFooterLines_html(Context ctx, Vector<String> v,
			int receiptNumber) {
		 byte[] tlvData = Utils.hexStringTobyteArray(EMVRequestData);
		 Dictionary<String, byte[]> EmvTags = Utils.parseTLVData(tlvData);
		 
		 Utils.extractStringFromTag(EmvTags, "DF38");
		 
		 String vAID = Utils.extractStringFromTag(EmvTags, "9F06");
			String vAPLabel = Utils.extractStringFromTag(EmvTags, "50");
			String vARQC = Utils.extractStringFromTag(EmvTags, "9F26");
			String vTVR = Utils.extractStringFromTag(EmvTags, "95");
			String vTSI = Utils.extractStringFromTag(EmvTags, "9B");
			
			vAPLabel= Utils.hexStringToAscii(vAPLabel);
		    Math.max(Math.max(("ARQC: " + vARQC).length(), ("AID: " + vAID).length()),("AP Label: " + vAPLabel).length());
		    
			v.addElement("\n");
					
			if (vAPLabel != null && vAPLabel.length() > 0){
					v.addElement("<tr><td colspan=3 align=center>" + "AP Label: " + vAPLabel + "</td></tr>"+ "\n");
					v.addElement("\n");
    		}
			if (vAID != null && vAID.length() > 0){
				v.addElement("<tr><td colspan=3 align=center>" + "AID: " + vAID + "</td></tr>"+ "\n");
				v.addElement("\n");
			}

			
			if (Globals.getSettingInt(ctx, "Processor") != 6) // processor 6 does not print ARQC
			{
				if (vARQC != null && vARQC.length() > 0){
						v.addElement("<tr><td colspan=3 align=center>" + "ARQC: " + vARQC + "</td></tr>"+ "\n");
						v.addElement("\n");					
					}
			}

			if (vTVR != null && vTVR.length() > 0){
					v.addElement("<tr><td colspan=3 align=center>" + "TVR: " + vTVR + "</td></tr>"+ "\n");
					v.addElement("\n");
					
				}

			if (vTSI != null && vTSI.length() > 0){
					v.addElement("<tr><td colspan=3 align=center>" + "TSI: " + vTSI  + "</td></tr>"+ "\n");
					v.addElement("\n");
				}
			

			
			if(receiptNumber != CUSTOMER_RECEIPT_NO_HEADER_TRAILER){
		    	if(Globals.getSetting(ctx,"TrailerLine1").length() > 0)
		    		v.addElement("<tr><td colspan=3 align=center>" + Globals.getSetting(ctx,"TrailerLine1") + "</td></tr>"+ "\n");	
		    	if(Globals.getSetting(ctx,"TrailerLine2").length() > 0)
		    		v.addElement("<tr><td colspan=3 align=center>" + Globals.getSetting(ctx,"TrailerLine2") + "</td></tr>"+ "\n");	    	
		    	if(Globals.getSetting(ctx,"TrailerLine3").length() > 0)
		    		v.addElement("<tr><td colspan=3 align=center>" + Globals.getSetting(ctx,"TrailerLine3") + "</td></tr>"+ "\n");	    	
		    	if(Globals.getSetting(ctx,"TrailerLine4").length() > 0)
		    		v.addElement("<tr><td colspan=3 align=center>" + Globals.getSetting(ctx,"TrailerLine4") + "</td></tr>"+ "\n");	    		    	
		    	if(Globals.getSetting(ctx,"TrailerLine5").length() > 0)
		    		v.addElement("<tr><td colspan=3 align=center>" + Globals.getSetting(ctx,"TrailerLine5") + "</td></tr>"+ "\n");	    		    		    	
			    }
			
			// Same two conditions as the text footer: not a tip receipt, and response code "FE4".
			if (receiptNumber != this.TIP_RECEIPT)
			if( getResponseCode().equals("FE4"))
			{
				Resources	res = ctx.getResources();
				v.addElement("<tr><td colspan=3 align=center>******" + res.getString(R.string.No_Response).toUpperCase()+"******</td></tr>");
				v.addElement("\n");
			}

		    v.addElement("\n");
	  }

	private String mapRBMBankAccountToAbbreviation()
	{
		
		// Maps BankAccountType to its abbreviation by checking the regular RBM account types
		// first, then the CAJACF types; the first match wins, and an unmatched type gives an empty
		// string. BankAccountType must not be null, or equals throws NullPointerException.
		return 
		BankAccountType.equals(SettingsConstants.rbm_regular_account_types[0]) ? SettingsConstants.rbm_regular_account_types_names_abbreviations[0] : 
			BankAccountType.equals(SettingsConstants.rbm_regular_account_types[1]) ? SettingsConstants.rbm_regular_account_types_names_abbreviations[1] :
				BankAccountType.equals(SettingsConstants.rbm_regular_account_types[2]) ? SettingsConstants.rbm_regular_account_types_names_abbreviations[2] :
					BankAccountType.equals(SettingsConstants.rbm_regular_account_types[3]) ?  SettingsConstants.rbm_regular_account_types_names_abbreviations[3] :
						BankAccountType.equals(SettingsConstants.rbm_cajacf_account_types[0]) ? SettingsConstants.rbm_cajacf_account_types_names_abbreviations[0] :
							BankAccountType.equals(SettingsConstants.rbm_cajacf_account_types[1]) ? SettingsConstants.rbm_cajacf_account_types_names_abbreviations[1] :
								BankAccountType.equals(SettingsConstants.rbm_cajacf_account_types[2]) ? SettingsConstants.rbm_cajacf_account_types_names_abbreviations[2] :
									BankAccountType.equals(SettingsConstants.rbm_cajacf_account_types[3]) ? SettingsConstants.rbm_cajacf_account_types_names_abbreviations[3] :
										BankAccountType.equals(SettingsConstants.rbm_cajacf_account_types[4]) ? SettingsConstants.rbm_cajacf_account_types_names_abbreviations[4] :
											BankAccountType.equals(SettingsConstants.rbm_cajacf_account_types[5]) ? SettingsConstants.rbm_cajacf_account_types_names_abbreviations[5] :
												BankAccountType.equals(SettingsConstants.rbm_cajacf_account_types[6]) ? SettingsConstants.rbm_cajacf_account_types_names_abbreviations[6] :
													BankAccountType.equals(SettingsConstants.rbm_cajacf_account_types[7]) ? SettingsConstants.rbm_cajacf_account_types_names_abbreviations[7] :
														BankAccountType.equals(SettingsConstants.rbm_cajacf_account_types[8]) ? SettingsConstants.rbm_cajacf_account_types_names_abbreviations[8] : 
															"";
		
	}
	
	// Builds the vector of lines that an RBM credit card receipt consists of.
	public Vector<String> generateCreditReceiptVector_RBM(Context context, int receiptType, int charsPerLine)
	{
		Resources activityRes = context.getResources(); 
		
		int indexTax;
		
		String amountOfSale = "";
		String FIRMA_TEXT = "FIRMA:";
		String CC_TEXT = "C.C.:";
		String TEL_TEXT = "TEL:";
		
		// Each line on the receipt is represented by one string.
		final int MAX_LINES = 46 ; // since this will be a merchant receipt, there will be additional text

		// MAX_LINES only sets the starting capacity; the Vector grows if a receipt needs more
		// lines.
		Vector<String> lines = new Vector<String>(MAX_LINES);

		// Depending upon the requested receipt variant, write out
		// different information.

		if (receiptType != MERCHANT_RECEIPT_SECOND_HALF)
		{
			addReceiptHeaderLines_RBM(context, lines, receiptType, charsPerLine);

			String longCardname = Utils.getCardTypeLongName(CardType);
			lines.addElement(Utils.formatLabelContentPair(longCardname,"EXP: " + getExpDate(),charsPerLine)
					);
	
			lines.addElement(Utils.formatLabelContentPair(getTruncatedCardNumber(), mapRBMBankAccountToAbbreviation(),charsPerLine));
			// Regular account types 2 and 3 put the number of payments and the receipt number on
			// one line. All other types print the receipt number alone.
			if( ! BankAccountType.equals(SettingsConstants.rbm_regular_account_types[2]) &&
					! BankAccountType.equals(SettingsConstants.rbm_regular_account_types[3]) )
			{
				lines.addElement(Utils.formatLabelContentPair("RECIBO:", getInvoiceNum(),charsPerLine));
			}
			else
			{
				lines.addElement(Utils.formatLabelContentPair("CUOTAS:" + getRecurringNumberOfPayments(), "RECIBO:" + getInvoiceNum(),charsPerLine));
			}
			// ApprovalCode, ClerkNum, CustomerNum, InvoiceNum, TipAmount and FullName must be
			// non-null, since length() is called on them.
			if (ApprovalCode.length() > 0)
			{
				lines.addElement(Utils.formatLabelContentPair("", "APROB:" + getApprovalCode(),charsPerLine));
			}
			
			//EMV TAGS
			if (ResponseCode.equals("000")
					&& (CardPaymentMethod == CARD_PAYMENT_METHOD_EMVCREDIT || CardPaymentMethod == CARD_PAYMENT_METHOD_EMVDEBIT))
			{
				// EMV data is printed only for response "000" on EMV credit or debit.
				// EMVRequestData is a hex string of TLV data; tag 50, the application label, is
				// hex-encoded ASCII, hence the conversion.
				byte[] emvData = Utils.hexStringTobyteArray(EMVRequestData);
				Dictionary<String, byte[]> myData = Utils.parseTLVData(emvData);
				String applicationCryptogram = Utils.extractStringFromTag(myData, "9F26");
				String aid = Utils.extractStringFromTag(myData, "9F06");
				String appLabel = Utils.extractStringFromTag(myData, "50");
				appLabel = Utils.hexStringToAscii(appLabel);
				// just for alignment

				int maxLenght = Math.max(Math.max(("ARQC: " + applicationCryptogram).length(),("AID: " + aid).length()),("AP Label: " + appLabel).length());
				
				lines.addElement("\n");
				// Each EMV line is padded with spaces to the longest of the three before
				// centering, so all three shift by the same amount and line up. For example,
				// "ARQC: " plus a 16-character cryptogram sets the width to 22.
				lines.addElement(Utils.centerText(Utils.Fill("ARQC: " + applicationCryptogram,' ',maxLenght,true),charsPerLine));
								
				lines.addElement("\n");
				lines.addElement(Utils.centerText(Utils.Fill("AID: " + aid,' ',maxLenght,true),charsPerLine));
			
				
				lines.addElement("\n");
				lines.addElement(Utils.centerText(Utils.Fill("AP Label: " + appLabel,' ',maxLenght,true),charsPerLine));
				
				lines.addElement("\n");

			}

			// Tip receipts leave out the AVS, CVV and CVV bypass lines.
			if (receiptType != TIP_RECEIPT)
			{
				// Add AVS if we have AVS information, together with the address and zip code.

				if (AVSResponse != 0)
				{
					lines.addElement(Utils.formatLabelContentPair(activityRes.getString(R.string.AVS_Resp_Colon).toUpperCase(), "" + getAVSResponseText(),charsPerLine));
					lines.addElement(Utils.formatLabelContentPair(activityRes.getString(R.string.AVS_Addr_Colon).toUpperCase(), Address,charsPerLine));
					lines.addElement(Utils.formatLabelContentPair(activityRes.getString(R.string.AVS_Zip_Colon).toUpperCase(), ZipCode,charsPerLine));
				}

				// Add CVV status if we have that information.
				if (CVVResponse != 0)
				{
					lines.addElement(Utils.formatLabelContentPair(activityRes.getString(R.string.CVV_Resp_Colon), "" + getCVVResponseText(),charsPerLine));
				}
				// The bypass reason line does not depend on CVVResponse; it prints for any reason
				// other than these two values.
				if( CVVBypassReason != 0x33 && CVVBypassReason != 0x01 ) // 0x33 and 0x01 can be disregarded
					lines.addElement(Utils.formatLabelContentPair(activityRes.getString(R.string.CVVI_Colon), getCVVBypassReasonText(context),charsPerLine));

			}

			// Add various optional or special data items if they are present.

			if (ClerkNum.length() > 0)
			{
				lines.addElement(Utils.formatLabelContentPair(ClerkNumPrompt+":", ClerkNum,charsPerLine));
			}
			if (CustomerNum.length() > 0)
			{
				lines.addElement(Utils.formatLabelContentPair(activityRes.getString(R.string.Customer_Number_Colon).toUpperCase(), CustomerNum,charsPerLine));
			}
			if (InvoiceNum.length() > 0)
			{
				lines.addElement(Utils.formatLabelContentPair(InvoiceNumPrompt+":", InvoiceNum,charsPerLine));
			}
			if (PurchaseLevel == 2)
			{
				lines.addElement(Utils.formatLabelContentPair(activityRes.getString(R.string.Purchase_Code_Colon).toUpperCase(), PurchaseCode,charsPerLine));
			}
			if (ItemQuantity > 0)
			{
				lines.addElement(Utils.formatLabelContentPair(activityRes.getString(R.string.Item_Amount_Colon), "$" + Utils.formatCurrency(ItemAmount),charsPerLine));
				lines.addElement(Utils.formatLabelContentPair(activityRes.getString(R.string.Item_Quantity_Colon), ItemQuantity + "",charsPerLine));
			}
			//end optional

			// Now add the tax information to this receipt. Tax exemption is shown for purchase
			// level 2; the subtotal is added if the SHOW SUBTOTAL setting is on.
			indexTax = Globals.getSettingInt(context, "TaxPromptTextIndex");

			if (TaxExempt && PurchaseLevel == 2)
			{
				lines.addElement(Utils.formatLabelContentPair(activityRes.getString(SettingsConstants.taxChoicesText[indexTax]) + ":",activityRes.getString(R.string.Exempt),charsPerLine));
			}

			lines.addElement("\n");
			lines.addElement(Utils.formatLabelContentPair(getTransactionTypeName(TransactionType, context).toUpperCase(), "",charsPerLine));
			// An empty TaxAmount becomes a formatted zero so parseDouble below does not throw. The
			// field itself is changed, so later calls see the zero.
			if (TaxAmount.length() == 0)
			{
				TaxAmount =Utils.formatCurrency(0);
			}
			// Net sale is SaleAmount minus TaxAmount as a double. For example, "119.00" - "19.00"
			// gives "100.0" before formatting, and every "." is then removed from the formatted
			// text.
			amountOfSale = Double.parseDouble(SaleAmount) - Double.parseDouble(TaxAmount) + "";
			amountOfSale = Utils.formatCurrency_thousands(amountOfSale).replace(".","");

			lines.addElement(Utils.formatLabelContentPair("COMPRA NETA", "$" + amountOfSale,charsPerLine));
			
			lines.addElement(Utils.formatLabelContentPair(activityRes.getString(SettingsConstants.taxChoicesText[indexTax]), "$" + Utils.formatCurrency_thousands(TaxAmount).replace(".",""),charsPerLine));

			if (Globals.isSettingOn(context, "ShowSubtotal"))
			{
				lines.addElement(Utils.formatLabelContentPair(activityRes.getString(R.string.Subtotal_Colon), "$" + Utils.formatCurrency(SubTotal).replace(".",""),charsPerLine));
			}
			if (receiptType == TIP_RECEIPT)
			{
				// Blank tip and total lines to be filled in by hand.
				lines.addElement("\n");
				lines.addElement(Utils.formatLabelContentPair(activityRes.getString(R.string.Tip_Amount_Colon), "$__________",charsPerLine));
				lines.addElement("\n");
				lines.addElement(Utils.formatLabelContentPair(activityRes.getString(R.string.Total_Colon), "$__________",charsPerLine));
				lines.addElement("\n");
			}
			else
			{
				// Add the tip data if there is a tip amount.
				if (TipAmount.length() > 0)
				{
					lines.addElement(Utils.formatLabelContentPair(activityRes.getString(R.string.Tip_Amount_Colon).toUpperCase(),
							"$" + Utils.formatCurrency_thousands(TipAmount).replace(".",""),charsPerLine));
				}
				lines.addElement(Utils.formatLabelContentPair("TOTAL", "$" + Utils.formatCurrency_thousands(GrandTotal).replace(".",""),charsPerLine));
				lines.addElement("\n");

				// TaxedAmount gets the same empty-to-zero fix. The base line prints only when the
				// amount is positive, and its trailing "*" matches the "*" on the verification
				// text printed later.
				if(TaxedAmount.length() == 0)
					TaxedAmount = Utils.formatCurrency(0);
				if(Utils.parseCurrency(TaxedAmount) > 0)
				{
    			lines.addElement(Utils.formatLabelContentPair("BASE DEVOL IVA","$"+ Utils.formatCurrency_thousands(TaxedAmount).replace(".","") + "*",charsPerLine));
				}
			}
		}

		// Tip receipts skip everything below: response text, signature block, footer and copy
		// marker.
		if (receiptType != TIP_RECEIPT)
		{
			String issuer_agreement = activityRes.getString(R.string.Issuer_Agreement);

			// Any response code other than "000" prints the response text, or the No_Response
			// string if it is empty, in place of the signature block. Response must be non-null.
			if( ! getResponseCode().equals("000") )
			{
				if (!Response.equals(""))
				{
					lines.addElement("\n" + Utils.centerText(Response, charsPerLine).toUpperCase() + "\n");
				}
				else
				{
					lines.addElement("\n" + Utils.centerText(activityRes.getString(R.string.No_Response).toUpperCase(),charsPerLine) + "\n");
				}
			}
			else
			{
				// Signature, ID and phone lines for merchant receipts of sales. For credit
				// payments the cardholder agreement with the card issuer is printed too.
				if ((receiptType == MERCHANT_RECEIPT ))
				{
					if (getTransactionType().equals("Sale"))
					{
						lines.addElement(Utils.formatTextMultiLine_WordContinue("*SUJETO A VERIFICACION POR LA DIAN.",charsPerLine)+"\n");
						if (CardPaymentMethod == CARD_PAYMENT_METHOD_CREDIT)
						{
							issuer_agreement = Utils.formatTextMultiLine_WordContinue(issuer_agreement,charsPerLine);
							lines.addElement(issuer_agreement);
							lines.addElement("\n" + " " + "\n");
						}

						// The underscores fill the rest of the line, so the label and the line
						// together are charsPerLine wide. For example, 32 - 6 gives 26 for
						// "FIRMA:".
						lines.addElement(FIRMA_TEXT + Utils.Fill("_", '_', charsPerLine - FIRMA_TEXT.length(), true));
						lines.addElement("\n");

						lines.addElement(CC_TEXT + Utils.Fill("_", '_', charsPerLine - CC_TEXT.length(), true));
						lines.addElement("\n");
						
						lines.addElement(TEL_TEXT + Utils.Fill("_", '_', charsPerLine - TEL_TEXT.length(), true));
						lines.addElement("\n");
						
						if (FullName.length()>0) 
						{
							lines.addElement(Utils.centerText(FullName, charsPerLine));
						}
					}
				}
				else if ((receiptType == MERCHANT_RECEIPT_FIRST_HALF))
				{
					if (getTransactionType().equals("Sale"))
					{
						lines.addElement(Utils.formatTextMultiLine_WordContinue("*SUJETO A VERIFICACION POR LA DIAN.", charsPerLine)+"\n");
						if (CardPaymentMethod == CARD_PAYMENT_METHOD_CREDIT)
						{
							issuer_agreement = Utils.formatTextMultiLine_WordContinue(issuer_agreement,charsPerLine);
							lines.addElement(issuer_agreement);
							lines.addElement("\n");
							
							return lines; // forget the rest
						}
					}
					// The first half returns here, before the footer, the copy marker and the
					// closing blank line. The second-half call prints the ID and phone lines, the
					// name, the footer and the "*** COMERCIO ***" marker.
					return lines; // the second half holds the rest
				}
				else if ((receiptType == MERCHANT_RECEIPT_SECOND_HALF))
				{
					if (getTransactionType().equals("Sale"))
					{
						lines.addElement(CC_TEXT + Utils.Fill("_", '_', charsPerLine - CC_TEXT.length(), true));
						lines.addElement("\n");

						lines.addElement(TEL_TEXT + Utils.Fill("_", '_', charsPerLine - TEL_TEXT.length(), true));
						lines.addElement("\n");
						
						if (FullName.length() > 0)
						{
							lines.addElement(Utils.centerText(FullName, charsPerLine));
						}
					}
				}

			}

			addReceiptFooterLines(context, lines, receiptType,charsPerLine);

			// Only "000" receipts get a copy marker. Full and second-half merchant receipts say
			// COMERCIO, and every other type that reaches this point says CLIENTE.
			if (ResponseCode.equals("000"))
			{
				if (receiptType == MERCHANT_RECEIPT || receiptType == MERCHANT_RECEIPT_SECOND_HALF)
				{
					lines.addElement(Utils.centerText("*** COMERCIO ***",charsPerLine));
				}
				else 
				{
					lines.addElement(Utils.centerText("*** CLIENTE ***",charsPerLine));
				}
			}
		}

		// Every receipt ends with a blank spacer line, except the first half, which returns
		// earlier.
		lines.addElement("\n" + " " + "\n");

		return lines;
	}

    public String generateCreditReceiptVector_RBM_html(Context context, int receiptType)
    {
        Resources res = context.getResources();

        Vector<String> vector = new Vector<String>();

        vector.addElement("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">");
        vector.addElement("<html>");
        vector.addElement("<body>");
        vector.addElement("<table align=\"center\" style=\"margin-top: 100px\">");
        vector.addElement("<tr><td colspan=3><table style=\"width: 100%\"> </table></td></tr>");

        if (receiptType != MERCHANT_RECEIPT_SECOND_HALF) {
            addReceiptHeaderLines_RBM_html(context, vector, receiptType);

            String vLongCardType = Utils.getCardTypeLongName(CardType);
            vector.addElement("<tr><td>" + vLongCardType + "</td><td style=\"width: 50px\"></td><td align=right>" + "EXP: " + getExpDate() + "</td></tr>");
            vector.addElement("<tr><td>" + getTruncatedCardNumber() + "</td><td></td><td align=right>" + mapRBMBankAccountToAbbreviation() + "</td></tr>");
            if ((BankAccountType.equals(SettingsConstants.rbm_regular_account_types[2])) ||
                    (BankAccountType.equals(SettingsConstants.rbm_regular_account_types[3]))) {
                vector.addElement("<tr><td>CUOTAS:" + getRecurringNumberOfPayments() + "</td><td></td><td align=right>RECIBO:" + getInvoiceNum() + "</td></tr>");
            } else {
                vector.addElement("<tr><td></td><td></td><td align=right>RECIBO:" + getInvoiceNum() + "</td></tr>");
            }

            if (ApprovalCode.length() > 0) {
                vector.addElement("<tr><td></td><td></td><td align=right>APROB:" + getApprovalCode() + "</td></tr>");
            }

            // Print EMV data (ARQC, AID, application label) for approved EMV transactions
            if ((ResponseCode.equals("000")) && ((CardPaymentMethod == CARD_PAYMENT_METHOD_EMVCREDIT) || (CardPaymentMethod == CARD_PAYMENT_METHOD_EMVDEBIT))) {
                byte[] emvBinaryArray = Utils.hexStringTobyteArray(EMVRequestData);
                Dictionary<String, byte[]> decodedTLVBlock = Utils.parseTLVData(emvBinaryArray);
                String vARQC = Utils.extractStringFromTag(decodedTLVBlock, "9F26");
                String vAID = Utils.extractStringFromTag(decodedTLVBlock, "9F06");
                String vAPLabel = Utils.extractStringFromTag(decodedTLVBlock, "50");
                vAPLabel = Utils.hexStringToAscii(vAPLabel);

                vector.addElement("<tr><td colspan=3 align=center>ARQC:" + vARQC + "</td></tr>");
                vector.addElement("<tr><td colspan=3 align=center>AID:" + vAID + "</td></tr>");
                vector.addElement("<tr><td colspan=3 align=center>AP Label:" + vAPLabel + "</td></tr>");
            }

            if (receiptType != TIP_RECEIPT) {
                if (AVSResponse != '\u0000') {
                    vector.addElement("<tr><td>" + res.getString(R.string.AVS_Resp_Colon).toUpperCase() + "</td><td></td><td align=right>" + getAVSResponseText() + "</td></tr>");
                    vector.addElement("<tr><td>" + res.getString(R.string.AVS_Addr_Colon).toUpperCase() + "</td><td></td><td align=right>" + Address + "</td></tr>");
                    vector.addElement("<tr><td>" + res.getString(R.string.AVS_Zip_Colon).toUpperCase() + "</td><td></td><td align=right>" + ZipCode + "</td></tr>");
                }

                if (CVVResponse != '\u0000') {
                    vector.addElement("<tr><td>" + res.getString(R.string.CVV_Resp_Colon) + "</td><td></td><td align=right>" + getCVVResponseText() + "</td></tr>");
                }

                // Print CVV bypass reason code
                if (CVVBypassReason != '\u0033' && CVVBypassReason != '\u0001') {
                    vector.addElement("<tr><td>" + res.getString(R.string.CVVI_Colon) + "</td><td></td><td align=right>" + getCVVBypassReasonText(context) + "</td></tr>");
                }
            }

            if (ClerkNum.length() > 0) {
                vector.addElement("<tr><td>" + ClerkNumPrompt + ":</td><td></td><td align=right>" + ClerkNum + "</td></tr>");
            }

            if (CustomerNum.length() > 0) {
                vector.addElement("<tr><td>" + res.getString(R.string.Customer_Number_Colon).toUpperCase() + "</td><td></td><td align=right>" + CustomerNum + "</td></tr>");
            }

            // Add purchase code for level II purchases
            if (PurchaseLevel == 2) {
                vector.addElement("<tr><td>" + res.getString(R.string.Purchase_Code_Colon).toUpperCase() + "</td><td></td><td align=right>" + PurchaseCode + "</td></tr>");
            }

            if (ItemQuantity > 0) {
                vector.addElement("<tr><td>" + res.getString(R.string.Item_Amount_Colon) + "</td><td></td><td align=right>$" + Utils.formatCurrency(ItemAmount) + "</td></tr>");
                vector.addElement("<tr><td>" + res.getString(R.string.Item_Quantity_Colon) + "</td><td></td><td align=right>" + ItemQuantity + "</td></tr>");
            }

            int index = Globals.getSettingInt(context, "TaxPromptTextIndex");
            if (TaxExempt && PurchaseLevel == 2) {
                vector.addElement("<tr><td>" + res.getString(SettingsConstants.taxChoicesText[index]) + ":</td><td></td><td align=right>" + res.getString(R.string.Exempt) + "</td></tr>");
            }

            vector.addElement("\n");
            vector.addElement("<tr><td>" + getTransactionTypeName(TransactionType, context).toUpperCase() + "</td><td></td><td align=right></td></tr>");

            if (TaxAmount.length() == 0) {
                TaxAmount = Utils.formatCurrency(0);
            }
            double amountOfSaleD = Double.parseDouble(SaleAmount) - Double.parseDouble(TaxAmount);
            String amountOfSale = Utils.formatCurrency_thousands(amountOfSaleD + "").replace(".", "");
            vector.addElement("<tr><td>COMPRA NETA</td><td></td><td align=right>$" + amountOfSale + "</td></tr>");

            vector.addElement("<tr><td>" + res.getString(SettingsConstants.taxChoicesText[index]) + "</td><td></td><td align=right>$" + Utils.formatCurrency_thousands(TaxAmount).replace(".", "") + "</td></tr>");

            // Show subtotal if enabled
            if (Globals.isSettingOn(context, "ShowSubtotal")) {
                vector.addElement("<tr><td>" + res.getString(R.string.Subtotal_Colon) + "</td><td></td><td align=right>$" + Utils.formatCurrency(SubTotal).replace(".", "") + "</td></tr>");
            }

            if (receiptType == TIP_RECEIPT) {
                vector.addElement("\n");
                vector.addElement("<tr><td>" + res.getString(R.string.Tip_Amount_Colon) + "</td><td></td><td align=right>$__________</td></tr>");
                vector.addElement("\n");
                vector.addElement("<tr><td>" + res.getString(R.string.Total_Colon) + "</td><td></td><td align=right>$__________</td></tr>");
                vector.addElement("\n");
            } else {
                if (TipAmount.length() > 0) {
                    vector.addElement("<tr><td>" + res.getString(R.string.Tip_Amount_Colon).toUpperCase() + "</td><td></td><td align=right>$" + Utils.formatCurrency_thousands(TipAmount).replace(".", "") + "</td></tr>");
                }

                // Total Sale amount
                vector.addElement("<tr><td>TOTAL</td><td></td><td align=right>$" + Utils.formatCurrency_thousands(GrandTotal).replace(".", "") + "</td></tr>");
                vector.addElement("\n");

                if (TaxedAmount.length() == 0) {
                    TaxedAmount = Utils.formatCurrency(0);
                }

                if (Utils.parseCurrency(TaxedAmount) > 0) {
                    vector.addElement("<tr><td>BASE DEVOL IVA</td><td></td><td align=right>$" + Utils.formatCurrency_thousands(TaxedAmount).replace(".", "") + "*</td></tr>");
                }
            }
        }

        if (receiptType != TIP_RECEIPT) {
            String issuer_agreement = res.getString(R.string.Issuer_Agreement);
            if (getResponseCode().equals("000")) {
                if (receiptType == MERCHANT_RECEIPT) {
                    if (getTransactionType().equals("Sale")) {
                        vector.addElement("<tr><td colspan=3 align=center> *SUJETO A VERIFICACION POR LA DIAN. </td></tr>\n");
                        vector.addElement("<tr><td colspan=3 align=center>" + issuer_agreement + "</td></tr>");
                        vector.addElement("\n \n");
                        vector.addElement("<tr><td> FIRMA:</td><td><hr></td><td><hr></td></tr>");
                        vector.addElement("\n");
                        vector.addElement("<tr><td> C.C.:</td><td><hr></td><td><hr></td></tr>");
                        vector.addElement("\n");
                        vector.addElement("<tr><td> TEL:</td><td><hr></td><td><hr></td></tr>");
                        vector.addElement("\n");
                        if (FullName.length() > 0)
                            vector.addElement("<tr><td colspan=3 align=center>" + FullName + "</td></tr>");
                    }
                } else {
                    if (receiptType == MERCHANT_RECEIPT_FIRST_HALF) {
                        if (getTransactionType().equals("Sale")) {
                            vector.addElement("<tr><td colspan=3 align=center> *SUJETO A VERIFICACION POR LA DIAN. </td></tr>\n");
                            vector.addElement("<tr><td colspan=3 align=center>" + issuer_agreement + "</td></tr>");
                            vector.addElement("\n");
                        }
                        vector.addElement("<tr><td> </td><td></td><td align=right> </td></tr>");
                        vector.addElement("</table>");
                        vector.addElement("</body>");
                        vector.addElement("</html>");
                        StringBuffer sb = new StringBuffer();

                        for (int i = 0; i < vector.size(); i++) {
                            sb.append(vector.elementAt(i));
                        }

                        return sb.toString() + "\n";
                    }
                    if (receiptType == MERCHANT_RECEIPT_SECOND_HALF && getTransactionType().equals("Sale")) {
                        vector.addElement("<tr><td> C.C.:</td><td><hr></td><td><hr></td></tr>");
                        vector.addElement("\n");
                        vector.addElement("<tr><td> TEL:</td><td><hr></td><td><hr></td></tr>");
                        vector.addElement("\n");
                        if (FullName.length() > 0)
                            vector.addElement("<tr><td colspan=3 align=center>" + FullName + "</td></tr>");
                    }
                }
            } else {
                if (!Response.equals("")) {
                    vector.addElement("\n<tr><td colspan=3 align=center>" + Response.toUpperCase() + "</td></tr>\n");
                } else {
                    vector.addElement("\n<tr><td colspan=3 align=center>" + res.getString(R.string.No_Response).toUpperCase() + "</td></tr>\n");
                }
            }

            addReceiptFooterLines_html(context, vector, receiptType);

            if (ResponseCode.equals("000")) {
                if (receiptType == MERCHANT_RECEIPT || receiptType == MERCHANT_RECEIPT_SECOND_HALF)
                    vector.addElement("<tr><td colspan=3 align=center> *** COMERCIO *** </td></tr>");
                else
                    vector.addElement("<tr><td colspan=3 align=center> *** CLIENTE *** </td></tr>");
            }
        }

        vector.addElement("\n \n");
        vector.addElement("<tr><td> </td><td></td><td align=right> </td></tr>");
        vector.addElement("</table>");
        vector.addElement("</body>");
        vector.addElement("</html>");
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < vector.size(); i++) {
            sb.append(vector.elementAt(i));
        }

        return sb.toString() + "\n";
    }

    public Vector<String> generateCreditReceiptVector(Context context, int receiptType, int charsPerLine)
    {
        Vector<String> vector;
        if (Globals.brand.equals("RBM"))
            vector = generateCreditReceiptVector_RBM(context, receiptType,  charsPerLine);
        else {
            String currencySymbol;
            Resources res = context.getResources();

            vector = new Vector<String>(46);
            currencySymbol = res.getString(R.string.set_pay_currency_symbol);
            if (receiptType != MERCHANT_RECEIPT_SECOND_HALF) {
                addReceiptHeaderLines(context, vector, receiptType, charsPerLine);

                // Card Type
                vector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Card_Type_Colon), Utils.getCardTypeLongName(CardType), charsPerLine));

                // Card Number
                if ((receiptType == MERCHANT_RECEIPT || receiptType == MERCHANT_RECEIPT_FIRST_HALF) && (Globals.getSettingInt(context, "CardTruncationIndex") == 1))
                    vector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Card_Number_Colon), CardNumber, charsPerLine));
                else
                    vector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Card_Number_Colon), getTruncatedCardNumber(), charsPerLine));

                // Don't print a few lines of data on the tip receipt
                if (receiptType != TIP_RECEIPT) {
                    // Print approval code if it exists
                    if (ApprovalCode.length() > 0) {
                        vector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Aprv_Code_Colon), ApprovalCode, charsPerLine));
                    }

                    vector.addElement("\n");
                    vector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Response_Colon), Response, charsPerLine));
                    if (AVSResponse != '\u0000') {// Add AVS info (if present)
                        vector.addElement(Utils.formatLabelContentPair(res.getString(R.string.AVS_Resp_Colon), "" + getAVSResponseText(), charsPerLine));
                        vector.addElement(Utils.formatLabelContentPair(res.getString(R.string.AVS_Addr_Colon), Address, charsPerLine));
                        vector.addElement(Utils.formatLabelContentPair(res.getString(R.string.AVS_Zip_Colon), ZipCode, charsPerLine));
                    }
                    if (CVVResponse != '\u0000') {
                        vector.addElement(Utils.formatLabelContentPair(res.getString(R.string.CVV_Resp_Colon), "" + getCVVResponseText(), charsPerLine));
                    }
                    // Print CVV bypass reason code
                    if (CVVBypassReason != '\u0033' && CVVBypassReason != '\u0001') {
                        vector.addElement(Utils.formatLabelContentPair(res.getString(R.string.CVVI_Colon), getCVVBypassReasonText(context), charsPerLine));
                    }


                    String ttype = getTransactionTypeName(TransactionType, context);
                    vector.addElement(Utils.formatLabelContentPair(ttype + ":", Utils.formatCurrency(GrandTotal) + currencySymbol, charsPerLine));
                    vector.addElement("\n");
                }
                if (ClerkNum.length() > 0) {
                    vector.addElement(Utils.formatLabelContentPair(ClerkNumPrompt + ":", ClerkNum, charsPerLine));
                }

                if (CustomerNum.length() > 0) {
                    vector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Customer_Number_Colon), CustomerNum, charsPerLine));
                }

                if (InvoiceNum.length() > 0) {
                    vector.addElement(Utils.formatLabelContentPair(InvoiceNumPrompt + ":", InvoiceNum, charsPerLine));
                }

                // Add purchase code for level II purchases
                if (PurchaseLevel == 2) {
                    vector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Purchase_Code_Colon), PurchaseCode, charsPerLine));
                }

                if (ItemQuantity > 0) {
                    vector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Item_Amount_Colon), Utils.formatCurrency(ItemAmount) + currencySymbol, charsPerLine));
                    vector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Item_Quantity_Colon), "" + ItemQuantity, charsPerLine));
                }

                vector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Amount_Colon), Utils.formatCurrency(SaleAmount) + currencySymbol, charsPerLine));

                int index = Globals.getSettingInt(context, "TaxPromptTextIndex");
                if (TaxExempt && PurchaseLevel == 2)
                    vector.addElement(Utils.formatLabelContentPair(res.getString(SettingsConstants.taxChoicesText[index]) + ":", res.getString(R.string.Exempt), charsPerLine));
                else if (TaxAmount.length() > 0) {
                    vector.addElement(Utils.formatLabelContentPair(res.getString(SettingsConstants.taxChoicesText[index]) + ":", Utils.formatCurrency(TaxAmount) + currencySymbol, charsPerLine));
                }

                // Show subtotal if enabled
                if (Globals.isSettingOn(context, "ShowSubtotal")) {
                    vector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Subtotal_Colon), Utils.formatCurrency(SubTotal) + currencySymbol, charsPerLine));
                }

                if (receiptType == TIP_RECEIPT) {
                    vector.addElement("\n");
                    vector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Tip_Amount_Colon), "__________" + currencySymbol, charsPerLine));
                    vector.addElement("\n");
                    vector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Total_Colon), "__________" + currencySymbol, charsPerLine));
                    vector.addElement("\n");
                } else {
                    if (TipAmount.length() > 0) {
                        vector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Tip_Amount_Colon), Utils.formatCurrency(TipAmount) + currencySymbol, charsPerLine));
                    }

                    vector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Total_Colon), Utils.formatCurrency(GrandTotal) + currencySymbol, charsPerLine));
                    vector.addElement("\n");
                }
            }

            if (getResponseCode().equals("000")) {
                if (receiptType == MERCHANT_RECEIPT) {
                    if (!Globals.brand.equalsIgnoreCase("SetPay")) {
                        String issuerAgreement = getIssuerAgreement(context, charsPerLine);
                        vector.addElement(issuerAgreement);
                    }
                    vector.addElement("\n \n \n");
                    vector.addElement(Utils.centerText("X_______________________", charsPerLine));
                    vector.addElement("\n");
                    if (FullName.length() > 0)
                        vector.addElement(Utils.centerText(FullName, charsPerLine));
                    else
                        vector.addElement(Utils.centerText(res.getString(R.string.Card_Holder_Name), charsPerLine));
                } else if (receiptType == MERCHANT_RECEIPT_FIRST_HALF) {
                    if (!Globals.brand.equalsIgnoreCase("SetPay")) {
                        String issuerAgreement = getIssuerAgreement(context, charsPerLine);
                        vector.addElement(issuerAgreement);
                    }
                    vector.addElement("\n");
                    return vector;
                } else if (receiptType == MERCHANT_RECEIPT_SECOND_HALF) {
                    vector.addElement(Utils.centerText("X_______________________", charsPerLine));
                    vector.addElement("\n");
                    if (FullName.length() > 0)
                        vector.addElement(Utils.centerText(FullName, charsPerLine));
                    else
                        vector.addElement(Utils.centerText(res.getString(R.string.Card_Holder_Name), charsPerLine));
                }
            }

            vector.addElement("\n \n");
            addReceiptFooterLines(context, vector, receiptType, charsPerLine);

        }

        return vector;
    }

	/**
	 * Generates an HTML receipt representation of this transaction.
	 * 
	 * @param context
	 *            The context to use.
	 * @param receiptType
	 *            The type of receipt to generate. One of the following:
	 * 
	 *            <ul>
	 *            <li>TIP_RECEIPT</li>
	 *            <li>MERCHANT_RECEIPT</li>
	 *            <li>MERCHANT_RECEIPT_FIRST_HALF</li>
	 *            <li>MERCHANT_RECEIPT_SECOND_HALF</li>
	 *            </ul>
	 * 
	 * @return The generated receipt as an HTML string.
	 */	
	public String generateCreditReceiptVector_html(Context context, int receiptType) {
		// The RBM brand gets its receipt from generateCreditReceiptVector_RBM_html. This test is
		// case-sensitive, unlike the SetPay tests below.
		if (!Globals.brand.equals("RBM")) {
			Resources res = context.getResources();
			Vector<String> creditReceiptVector = new Vector<String>(46);

			String str = "";
			String currencySymbol = res.getString (R.string.set_pay_currency_symbol);
			creditReceiptVector.addElement("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">");
			creditReceiptVector.addElement("<html>");
			creditReceiptVector.addElement("<body>");
			creditReceiptVector.addElement("<table align=\"center\" style=\"margin-top: 100px\">");
			creditReceiptVector.addElement("<tr><td colspan=3><table style=\"width: 100%\"> </table></td></tr>");
			// The second half of a split merchant receipt holds no card or amount rows. It carries
			// only the signature block and the footer.
			if (receiptType != MERCHANT_RECEIPT_SECOND_HALF) {
				addReceiptHeaderLines_html(context, creditReceiptVector, receiptType);
				creditReceiptVector.addElement("<tr><td>" + res.getString(R.string.Card_Type_Colon) + "</td><td style=\"width: 50px\"></td><td align=right>" + Utils.getCardTypeLongName(CardType) + "</td><td align=right> </td></tr>");
				// The full card number appears only on MERCHANT_RECEIPT or
				// MERCHANT_RECEIPT_FIRST_HALF, and only when the CardTruncationIndex setting is 1.
				// Every other case, including TIP_RECEIPT, prints getTruncatedCardNumber().
				if ((receiptType == MERCHANT_RECEIPT || receiptType == MERCHANT_RECEIPT_FIRST_HALF) && ((Globals.getSettingInt (context, "CardTruncationIndex") == 1))) {
					creditReceiptVector.addElement("<tr><td>" + res.getString(R.string.Card_Number_Colon) + "</td><td></td><td align=right>" + textToHtml(CardNumber) + "</td></tr>");
				} else {
					creditReceiptVector.addElement("<tr><td>" + res.getString(R.string.Card_Number_Colon) + "</td><td></td><td align=right>" + getTruncatedCardNumber () + "</td></tr>");
				}

				// TIP_RECEIPT omits the approval, response, AVS, CVV and transaction-type rows. It
				// keeps the identifying rows and the amounts.
				if (receiptType != TIP_RECEIPT) {
					// ApprovalCode, ClerkNum, CustomerNum, InvoiceNum, TaxAmount, TipAmount and
					// FullName must be non-null. An empty string only hides the row, but null
					// throws on length().
					if (ApprovalCode.length() > 0) {
						creditReceiptVector.addElement("<tr><td>" + res.getString(R.string.Aprv_Code_Colon) + "</td><td></td><td align=right>" + textToHtml(ApprovalCode) + "</td></tr>");
					}
					creditReceiptVector.addElement("\n");

					creditReceiptVector.addElement("<tr><td>" + res.getString(R.string.Response_Colon) + "</td><td></td><td align=right>" + textToHtml(Response) +"</td></tr>");
					// The AVS response, address and zip rows are added only when AVSResponse is a
					// non-zero char. The three rows appear together or not at all.
					if (AVSResponse != 0) {
						creditReceiptVector.addElement("<tr><td>" + res.getString(R.string.AVS_Resp_Colon) + "</td><td></td><td align=right>" + getAVSResponseText() + "</td></tr>");
						creditReceiptVector.addElement("<tr><td>" + res.getString(R.string.AVS_Addr_Colon) + "</td><td></td><td align=right>" + textToHtml(Address) + "</td></tr>");
						creditReceiptVector.addElement("<tr><td>" + res.getString(R.string.AVS_Zip_Colon) + "</td><td></td><td align=right>" + textToHtml(ZipCode) + "</td></tr>");
					}
					if (CVVResponse != 0) {
						creditReceiptVector.addElement("<tr><td>" + res.getString(R.string.CVV_Resp_Colon) + "</td><td></td><td align=right>" + getCVVResponseText() + "</td></tr>");
					}
					// The CVV indicator row is printed for every CVVBypassReason except 51 and 1.
					if (CVVBypassReason != 51 && CVVBypassReason != 1) {
						creditReceiptVector.addElement("<tr><td>" + res.getString(R.string.CVVI_Colon) + "</td><td></td><td align=right>" + getCVVBypassReasonText(context) + "</td></tr>");
					}

					String ttype = getTransactionTypeName (TransactionType, context);
					creditReceiptVector.addElement("<tr><td>" + ttype + ":</td><td></td><td align=right>" + Utils.formatCurrency(GrandTotal) + currencySymbol + "</td></tr>");
					creditReceiptVector.addElement("\n");
				}

				if (ClerkNum.length() > 0) {
					creditReceiptVector.addElement("<tr><td>" + textToHtml(ClerkNumPrompt) + ":</td><td></td><td align=right>" + textToHtml(ClerkNum) + "</td></tr>");
				}
				if (CustomerNum.length() > 0) {
					creditReceiptVector.addElement("<tr><td>" + res.getString(R.string.Customer_Number_Colon) + "</td><td></td><td align=right>" + textToHtml(CustomerNum) + "</td></tr>");
				}
				if (InvoiceNum.length() > 0) {
					creditReceiptVector.addElement("<tr><td>" + textToHtml(InvoiceNumPrompt) + ":</td><td></td><td align=right>" + textToHtml(InvoiceNum) + "</td></tr>");
				}
				// The purchase code row belongs to PurchaseLevel 2 only, the same level that
				// allows the tax-exempt label.
				if (PurchaseLevel == 2) {
					creditReceiptVector.addElement("<tr><td>" + res.getString(R.string.Purchase_Code_Colon) + "</td><td></td><td align=right>" + textToHtml(PurchaseCode) + "</td></tr>");
				}
				// Item amount and quantity rows are printed only when ItemQuantity is above zero.
				if (ItemQuantity > 0) {
					creditReceiptVector.addElement("<tr><td>" + res.getString(R.string.Item_Amount_Colon) + "</td><td></td><td align=right>" + Utils.formatCurrency(ItemAmount) + currencySymbol + "</td></tr>");
					creditReceiptVector.addElement("<tr><td>" + res.getString(R.string.Item_Quantity_Colon) + "</td><td></td><td align=right>" + ItemQuantity + "</td></tr>");
				}
				creditReceiptVector.addElement("<tr><td>" + res.getString(R.string.Amount_Colon) + "</td><td></td><td align=right>" + Utils.formatCurrency(SaleAmount) + currencySymbol + "</td></tr>");

				// The TaxPromptTextIndex setting picks the tax label. A value outside
				// taxChoicesText throws ArrayIndexOutOfBoundsException.
				int index = Globals.getSettingInt (context, "TaxPromptTextIndex");
				// "Exempt" replaces the amount only when TaxExempt is set and PurchaseLevel is 2.
				// Otherwise the tax row is shown only when TaxAmount is non-empty.
				if (TaxExempt && PurchaseLevel == 2) {
					creditReceiptVector.addElement("<tr><td>" + res.getString(SettingsConstants.taxChoicesText[index]) + ":</td><td></td><td align=right>" + res.getString(R.string.Exempt) + "</td></tr>");
				} else if (TaxAmount.length() > 0) {
					creditReceiptVector.addElement("<tr><td>" + res.getString(SettingsConstants.taxChoicesText[index]) + ":</td><td></td><td align=right>" + Utils.formatCurrency(TaxAmount) + currencySymbol + "</td></tr>");
				}
				if (Globals.isSettingOn (context, "ShowSubtotal")) {
					creditReceiptVector.addElement("<tr><td>" + res.getString(R.string.Subtotal_Colon) + "</td><td></td><td align=right>" + Utils.formatCurrency(SubTotal) + currencySymbol + "</td></tr>");
				}
				// A tip receipt leaves blanks for a handwritten tip and total. SetPay puts the
				// currency symbol after the blank; other brands put "$" before it.
				if (receiptType == TIP_RECEIPT) {
					creditReceiptVector.addElement("\n");
					if(Globals.brand.equalsIgnoreCase("setpay")) {
						creditReceiptVector.addElement("<tr><td>" + res.getString(R.string.Tip_Amount_Colon) + "</td><td></td><td align=right>__________" + currencySymbol + "</td></tr>");
					}else {
						creditReceiptVector.addElement("<tr><td>" + res.getString(R.string.Tip_Amount_Colon) + "</td><td></td><td align=right>$__________</td></tr>");
					}
					creditReceiptVector.addElement("\n");
					if(Globals.brand.equalsIgnoreCase("setpay")) {
						creditReceiptVector.addElement("<tr><td>" + res.getString(R.string.Total_Colon) + "</td><td></td><td align=right>__________" + currencySymbol + "</td></tr>");
					}else {
						creditReceiptVector.addElement("<tr><td>" + res.getString(R.string.Total_Colon) + "</td><td></td><td align=right>$__________</td></tr>");
					}
					creditReceiptVector.addElement("\n");
				} else {
					// Without a tip, only the total row follows. On non-tip receipts the total
					// repeats GrandTotal.
					if (TipAmount.length() > 0) {
						creditReceiptVector.addElement("<tr><td>" + res.getString(R.string.Tip_Amount_Colon) + "</td><td></td><td align=right>" + Utils.formatCurrency(TipAmount) + currencySymbol + "</td></tr>");
					}
					creditReceiptVector.addElement("<tr><td>" + res.getString(R.string.Total_Colon) + "</td><td></td><td align=right>" + Utils.formatCurrency(GrandTotal) + currencySymbol + "</td></tr>");
					creditReceiptVector.addElement("\n");
				}
			}

			// The issuer agreement and the signature block are added only when getResponseCode()
			// returns "000". For any other code, the receipt goes straight to the footer.
			if (getResponseCode().equals("000")) {
				if (receiptType == MERCHANT_RECEIPT) {
					if (!Globals.brand.equalsIgnoreCase("SetPay")) {
						// The issuer agreement is left out for SetPay, compared
						// case-insensitively.
						str = Transaction.getIssuerAgreement_html(context);
						creditReceiptVector.addElement("<tr><td>" + str + "</td><td></td><td align=right></td></tr>");
					}
					creditReceiptVector.addElement("\n \n \n");
					creditReceiptVector.addElement("<tr><td colspan=3 align=center>X_______________________ </td></tr>");
					creditReceiptVector.addElement("\n");
					// With no cardholder name, the generic cardholder label goes under the
					// signature line.
					if (FullName.length() > 0) {
						creditReceiptVector.addElement("<tr><td colspan=3 align=center>" + textToHtml(FullName) + "</td></tr>");
					} else {
						creditReceiptVector.addElement("<tr><td colspan=3 align=center>" + res.getString(R.string.Card_Holder_Name) + "</td></tr>");
					}
				} else if (receiptType == MERCHANT_RECEIPT_FIRST_HALF) {
					if (!Globals.brand.equalsIgnoreCase("SetPay")) {
						str = Transaction.getIssuerAgreement_html(context);
						creditReceiptVector.addElement(str);
					}
					creditReceiptVector.addElement("\n");
					creditReceiptVector.addElement("<tr><td> </td><td></td><td align=right> </td></tr>");
					creditReceiptVector.addElement("</table>");
					creditReceiptVector.addElement("</body>");
					creditReceiptVector.addElement("</html>");
					StringBuffer sb = new StringBuffer();
					for (int j = 0; j < creditReceiptVector.size(); ++j) {
						sb.append(creditReceiptVector.elementAt(j));
					}
					str = sb.toString();			
					return str + "\n";
				} else if (receiptType == MERCHANT_RECEIPT_SECOND_HALF) {
					creditReceiptVector.addElement("<tr><td colspan=3 align=center>X_______________________</td></tr>");
					creditReceiptVector.addElement("\n");
					if (FullName.length() > 0) {
						creditReceiptVector.addElement("<tr><td colspan=3 align=center>" + textToHtml(FullName) + "</td></tr>");
					} else {
						creditReceiptVector.addElement("<tr><td colspan=3 align=center>" + res.getString(R.string.Card_Holder_Name) + "</td></tr>");
					}
				}
			} //if (getResponseCode().equals("000"))

			creditReceiptVector.addElement("\n \n");
			addReceiptFooterLines_html(context, creditReceiptVector, receiptType);
			creditReceiptVector.addElement("<tr><td> </td><td></td><td align=right> </td></tr>");
			creditReceiptVector.addElement("</table>");
			creditReceiptVector.addElement("</body>");
			creditReceiptVector.addElement("</html>");

			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < creditReceiptVector.size(); ++i) {
				// Every element, including the localized labels, goes through htmlEncoder. Any
				// character above 0x7F therefore reaches the output as a numeric reference.
				String string = htmlEncoder (creditReceiptVector.elementAt(i));
				sb.append (string);
			}
			str = sb.toString();

			return str + "\n";
		}else
			return generateCreditReceiptVector_RBM_html (context, receiptType);
	}


	// Escapes HTML special characters in a plain-text value.
	private static String textToHtml (String value) {
		// A null value is rendered as the text "null" and is then escaped like any other text.
		return TextUtils.htmlEncode (String.valueOf ((Object) value));
	}


	// Replaces every non-ASCII character with a numeric HTML character reference.
	private String htmlEncoder (String str) {
		StringBuffer encodedStr = new StringBuffer ();
		for (int i = 0; i < str.length (); i++) {
			// The mask 0xFF80 is non-zero for every char at or above 0x80. For example, 'é' (0xE9)
			// becomes "&#233;", while 'e' is copied unchanged.
			if ((str.charAt(i) & 0xFF80) != 0) {
				encodedStr.append ("&#" + Character.codePointAt (new char[] {str.charAt(i)}, 0) + ";");
			} else {
				encodedStr.append (str.charAt(i));
			}
		}
		return encodedStr.toString ();
	}


	/**
	 * Builds the plain-text ACH receipt as lines padded to charsPerLine.
	 */
	private Vector<String> generateACHReceiptVector (Context context, int receiptType, int charsPerLine) {
		Resources res = context.getResources();
		Vector<String> achReceiptVector = new Vector<String>(46);

		addReceiptHeaderLines(context, achReceiptVector, receiptType, charsPerLine);

		achReceiptVector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Customer_Name_Colon), FullName, charsPerLine));
		// BankAccountType must be a decimal index into ACHAccountTypes. Text that is not a number
		// throws NumberFormatException, and an out-of-range number throws
		// ArrayIndexOutOfBoundsException.
		achReceiptVector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Account_Type_Colon), res.getString(SettingsConstants.ACHAccountTypes[Integer.parseInt(BankAccountType)]), charsPerLine));
		achReceiptVector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Routing_No_Colon), getTruncatedBankRoutingNumber(), charsPerLine));
		achReceiptVector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Account_No_Colon), getTruncatedBankAccountNumber(), charsPerLine));
		// Only the text before the first space of DateAndTime is printed. A value with no space
		// makes indexOf return -1 and substring throw.
		achReceiptVector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Auth_Date_Colon), DateAndTime.substring(0, DateAndTime.indexOf(" ")), charsPerLine));
		achReceiptVector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Payment_Type_Colon), "Debit", charsPerLine));
		// An empty RecurringFrequency marks a one-time debit, and only recurring debits get the
		// payment-count and effective-date rows. A null frequency throws here.
		if (RecurringFrequency.equals("")) {
			achReceiptVector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Auth_Option_Colon), res.getString(R.string.OneTime), charsPerLine));
			achReceiptVector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Frequency_Colon), res.getString(R.string.OneTime), charsPerLine));
		} else {
			achReceiptVector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Auth_Option_Colon), "Until Revoked", charsPerLine));
			achReceiptVector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Frequency_Colon), RecurringFrequency, charsPerLine));
			achReceiptVector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Number_Of_Payments_Colon), RecurringNumberOfPayments, charsPerLine));
			achReceiptVector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Effective_Date_Colon), RecurringEffectiveDate, charsPerLine));
		}
		achReceiptVector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Total_Colon), "$" + Utils.formatCurrency(GrandTotal), charsPerLine));

		achReceiptVector.addElement("\n\n");
		if (receiptType == MERCHANT_RECEIPT) {
			achReceiptVector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Account_Holder_Signature), "", charsPerLine));

			// Word-wrap the authorization text to the line width
			String currentLine = "";
			// The authorization text is split on single spaces, so a run of spaces yields empty
			// words, each of which still adds a trailing space.
			String words[] = res.getString(R.string.Auth_Receipt_Text).split(" ");
			for (String word : words) {
				// A line is flushed when adding the word and its space would pass charsPerLine -
				// 1. With charsPerLine 32, a 25-char line plus a 6-char word gives 25 + 6 + 1 = 32
				// > 31, so the word starts a new line. A word longer than the width still gets a
				// line of its own and overflows it.
				if (currentLine.length() + word.length() + 1 > charsPerLine - 1) {
					achReceiptVector.addElement(currentLine + "\n");
					currentLine = "";
				}
				currentLine += word + " ";
			}
			// The last partial line is added without a newline. The "\n\n" that follows ends it.
			achReceiptVector.addElement(currentLine);

			achReceiptVector.addElement("\n\n");
			achReceiptVector.addElement(Utils.centerText("X_______________________", charsPerLine));
		}

		achReceiptVector.addElement("\n\n");
		addReceiptFooterLines(context, achReceiptVector, receiptType, charsPerLine);

		return achReceiptVector;
	}


	/**
	 * Builds the HTML ACH receipt with the same rows and the same BankAccountType and DateAndTime
	 * rules as the text version.
	 */
	private String generateACHReceiptVector_html(Context context, int receiptType) {
		Resources res = context.getResources();
		Vector<String> achReceiptVector = new Vector<String>();

		achReceiptVector.addElement("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">");
		achReceiptVector.addElement("<html>");
		achReceiptVector.addElement("<body>");
		achReceiptVector.addElement("<table align=\"center\" style=\"margin-top: 100px\">");
		addReceiptHeaderLines_html(context, achReceiptVector, receiptType);
		achReceiptVector.addElement("<tr><td>" + res.getString(R.string.Customer_Name_Colon) + "</td><td style=\"width: 50px\"></td><td align=right>" + textToHtml(FullName) + "</td><td align=right> </td></tr>");
		achReceiptVector.addElement("<tr><td>" + res.getString(R.string.Account_Type_Colon) + "</td><td></td><td align=right>" + res.getString(SettingsConstants.ACHAccountTypes[Integer.parseInt(BankAccountType)]) + "</td></tr>");
		achReceiptVector.addElement("<tr><td>" + res.getString(R.string.Routing_No_Colon) + "</td><td></td><td align=right>" + getTruncatedBankRoutingNumber() + "</td></tr>");
		achReceiptVector.addElement("<tr><td>" + res.getString(R.string.Account_No_Colon) + "</td><td></td><td align=right>" + getTruncatedBankAccountNumber() + "</td></tr>");
		achReceiptVector.addElement("<tr><td>" + res.getString(R.string.Auth_Date_Colon) + "</td><td></td><td align=right>" + DateAndTime.substring(0, DateAndTime.indexOf(" ")) + "</td></tr>");
		achReceiptVector.addElement("<tr><td>" + res.getString(R.string.Payment_Type_Colon) + "</td><td></td><td align=right>" + "Debit" + "</td></tr>");
		if (RecurringFrequency.equals("")) {
			achReceiptVector.addElement("<tr><td>" + res.getString(R.string.Auth_Option_Colon) + "</td><td></td><td align=right>" + res.getString(R.string.OneTime) + "</td></tr>");
			achReceiptVector.addElement("<tr><td>" + res.getString(R.string.Frequency_Colon) + "</td><td></td><td align=right>" + res.getString(R.string.OneTime) + "</td></tr>");
		} else {
			achReceiptVector.addElement("<tr><td>" + res.getString(R.string.Auth_Option_Colon) + "</td><td></td><td align=right>" + "Until Revoked" + "</td></tr>");
			achReceiptVector.addElement("<tr><td>" + res.getString(R.string.Frequency_Colon) + "</td><td></td><td align=right>" + textToHtml(RecurringFrequency) + "</td></tr>");
			achReceiptVector.addElement("<tr><td>" + res.getString(R.string.Number_Of_Payments_Colon) + "</td><td></td><td align=right>" + textToHtml(RecurringNumberOfPayments) + "</td></tr>");
			achReceiptVector.addElement("<tr><td>" + res.getString(R.string.Effective_Date_Colon) + "</td><td></td><td align=right>" + textToHtml(RecurringEffectiveDate) + "</td></tr>");
		}
		achReceiptVector.addElement("<tr><td>" + res.getString(R.string.Total_Colon) + "</td><td></td><td align=right>" + "$" + Utils.formatCurrency(GrandTotal) + "</td></tr>");
		
		achReceiptVector.addElement("\n\n");
		if (receiptType == MERCHANT_RECEIPT) {
			achReceiptVector.addElement("\n");
			achReceiptVector.addElement("<tr><td colspan=3><table style=\"width: 100%\">" + res.getString(R.string.Account_Holder_Signature) + "</table></td></tr>");

			String currentLine = "";
			String words[] = res.getString(R.string.Auth_Receipt_Text).split(" ");
			for (String word : words) {
				achReceiptVector.addElement(currentLine + "\n");
				currentLine = "";
				currentLine += word + " ";
			}
			achReceiptVector.addElement(currentLine);

			achReceiptVector.addElement("\n\n");
			achReceiptVector.addElement("<tr><td colspan=3><hr></td></tr>");
		}

		achReceiptVector.addElement("\n\n");
		addReceiptFooterLines_html(context, achReceiptVector, receiptType);
		achReceiptVector.addElement("<tr><td> </td><td></td><td align=right> </td></tr>");
		achReceiptVector.addElement("</table>");
		achReceiptVector.addElement("</body>");
		achReceiptVector.addElement("</html>");

		// Elements are joined as they are, with no htmlEncoder pass, unlike the credit receipt.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < achReceiptVector.size(); ++i) {
			sb.append(achReceiptVector.elementAt(i));
		}
		String str = sb.toString();

		return(str + "\n");
	}

  //---------------------------------------------------------------------------------
  private Vector<String> generateCashReceiptVector(Context context, int receiptType, int charsPerLine)
  {
    // Vector with text lines in it
    Vector<String> cashReceiptVector;

    // Plain-text cash receipt. Each Vector entry is one line or a blank-line spacer, and each
    // label/value pair is laid out to charsPerLine. The capacity of 46 only sizes the initial
    // backing array; the Vector grows if more lines are added.
    Resources res = context.getResources();

    // Now generate the Vector line by line
    cashReceiptVector = new Vector<String>(46);

    // Add the store info lines
    addReceiptHeaderLines( context, cashReceiptVector, receiptType, charsPerLine );

    // Transaction totals
    String ttype = getTransactionTypeName( TransactionType, context );
    cashReceiptVector.addElement(Utils.formatLabelContentPair(ttype + ":", "$" + Utils.formatCurrency(GrandTotal), charsPerLine));

    cashReceiptVector.addElement("\n\n");

    // Stats
    if (ClerkNum.length() > 0)
    {
      // Clerk, customer and invoice lines appear only for non-empty values. The clerk and invoice
      // labels come from the configurable prompt fields with a colon appended.
      cashReceiptVector.addElement(Utils.formatLabelContentPair(ClerkNumPrompt + ":", ClerkNum, charsPerLine));
    }

    if (CustomerNum.length() > 0)
    {
      cashReceiptVector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Customer_Number_Colon), CustomerNum, charsPerLine));
    }

    if (InvoiceNum.length() > 0)
    {
      cashReceiptVector.addElement(Utils.formatLabelContentPair(InvoiceNumPrompt + ":", InvoiceNum, charsPerLine));
    }

    // Both item lines depend on the quantity alone. Once the quantity is positive, ItemAmount is
    // printed whatever it holds.
    if (ItemQuantity > 0)
    {
      cashReceiptVector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Item_Amount_Colon), "$" + Utils.formatCurrency(ItemAmount), charsPerLine));
      cashReceiptVector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Item_Quantity_Colon), ItemQuantity + "", charsPerLine));
    }

    // Total sale amount
    cashReceiptVector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Amount_Colon), "$" + Utils.formatCurrency(SaleAmount), charsPerLine));

    // Either add the tax to receipt, or it says Exempt
    int index = Globals.getSettingInt(context, "TaxPromptTextIndex");

    // Exempt is printed only when the flag is set and PurchaseLevel is exactly 2. A tax-exempt
    // sale at any other level falls through and prints TaxAmount if that is non-empty. When
    // neither branch matches, no tax line appears at all. The TaxPromptTextIndex setting read just
    // above must lie within SettingsConstants.taxChoicesText, because both branches use it as an
    // array index. It is read even when no tax line is printed.
    if (TaxExempt && PurchaseLevel == 2)
    {
      cashReceiptVector.addElement(Utils.formatLabelContentPair(res.getString(SettingsConstants.taxChoicesText[index]) + ":", res.getString(R.string.Exempt), charsPerLine));
    }
    else if (TaxAmount.length() > 0)
    {
      cashReceiptVector.addElement(Utils.formatLabelContentPair(res.getString(SettingsConstants.taxChoicesText[index]) + ":", "$" + Utils.formatCurrency(TaxAmount), charsPerLine));
    }

    // Subtotal follows the tax line and appears only when the ShowSubtotal setting is on, whether
    // or not a tax line was printed.
    if ( Globals.isSettingOn( context, "ShowSubtotal" ) )
    {
      cashReceiptVector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Subtotal_Colon), "$" + Utils.formatCurrency(SubTotal), charsPerLine));
    }

    // Print either blank tip and total lines for manual tip entry, or the filled-in tip and total lines
    if (receiptType == TIP_RECEIPT)
    {
      // Add the tip line
      cashReceiptVector.addElement("\n");
      // On a tip receipt the tip and total are left as underscored blanks to be written in by
      // hand. Blank lines around them leave writing room. TipAmount is never printed on this kind
      // of receipt.
      cashReceiptVector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Tip_Amount_Colon), "$__________", charsPerLine));
      cashReceiptVector.addElement("\n");
      cashReceiptVector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Total_Colon), "$__________", charsPerLine));
      cashReceiptVector.addElement("\n");
    }
    else
    {
      // Add the total line
      if (TipAmount.length() > 0)
      {
        // Otherwise the tip line appears only when TipAmount is non-empty.
        cashReceiptVector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Tip_Amount_Colon), "$" + Utils.formatCurrency(TipAmount), charsPerLine));
      }

      // This total repeats GrandTotal, the same value already shown on the transaction type line
      // at the top.
      cashReceiptVector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Total_Colon), "$" + Utils.formatCurrency(GrandTotal), charsPerLine));
      cashReceiptVector.addElement("\n");
    }

    addReceiptFooterLines( context, cashReceiptVector, receiptType, charsPerLine );

    return cashReceiptVector;
  }

  /**
   * HTML form of the cash receipt. It uses the same rows and conditions, laid out as a table, and
   * returns one string instead of a Vector of lines.
   */
  private String generateCashReceiptVector_html(Context context, int receiptType)
  {
    // Vector with text lines in it
    Vector<String> cashReceiptVector;
    Resources res = context.getResources();

    // Now generate the Vector line by line
    cashReceiptVector = new Vector<String>();

    // The header and footer helpers add table rows. They must run after the opening table tag here
    // and before the closing tags at the end.
    cashReceiptVector.addElement("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">");
    cashReceiptVector.addElement("<html>");
    cashReceiptVector.addElement("<body>");
    cashReceiptVector.addElement("<table align=\"center\" style=\"margin-top: 100px\">");
    cashReceiptVector.addElement("<tr><td colspan=3><table style=\"width: 100%\"> </table></td></tr>");

    addReceiptHeaderLines_html( context, cashReceiptVector, receiptType );

    // Transaction totals
    String ttype = getTransactionTypeName( TransactionType, context );
    // The fixed 50px width on this row's middle cell applies to that column in every row, because
    // table rows share column widths.
    cashReceiptVector.addElement("<tr><td>" + ttype + "</td><td style=\"width: 50px\"></td><td align=right>$" + Utils.formatCurrency(GrandTotal) + "</td><td align=right> </td></tr>");

    // Inside HTML these newline entries are only whitespace between rows, so they add no vertical
    // space.
    cashReceiptVector.addElement("\n\n");

    // Stats
    if (ClerkNum.length() > 0)
    {
      cashReceiptVector.addElement("<tr><td>" + ClerkNumPrompt + ":</td><td></td><td align=right>" + ClerkNum + "</td></tr>");
    }

    if (CustomerNum.length() > 0)
    {
      cashReceiptVector.addElement("<tr><td>" + res.getString(R.string.Customer_Number_Colon) + "</td><td></td><td align=right>" + CustomerNum + "</td></tr>");
    }

    if (InvoiceNum.length() > 0)
    {
      cashReceiptVector.addElement("<tr><td>" + InvoiceNumPrompt + ":</td><td></td><td align=right>" + InvoiceNum + "</td></tr>");
    }

    if (ItemQuantity > 0)
    {
      cashReceiptVector.addElement("<tr><td>" + res.getString(R.string.Item_Amount_Colon) + "</td><td></td><td align=right>$" + Utils.formatCurrency(ItemAmount) + "</td></tr>");
      cashReceiptVector.addElement("<tr><td>" + res.getString(R.string.Item_Quantity_Colon) + "</td><td></td><td align=right>" + ItemQuantity + "</td></tr>");
    }

    // Total sale amount
    cashReceiptVector.addElement("<tr><td>" + res.getString(R.string.Amount_Colon) + "</td><td></td><td align=right>$" + Utils.formatCurrency(SaleAmount) + "</td></tr>");

    // Either add the tax to receipt, or it says Exempt
    int index = Globals.getSettingInt(context, "TaxPromptTextIndex");

    // Same tax rule as the text receipt: Exempt only for a tax-exempt sale at PurchaseLevel 2,
    // otherwise the amount if non-empty, otherwise no row.
    if (TaxExempt && PurchaseLevel == 2)
    {
      cashReceiptVector.addElement("<tr><td>" + res.getString(SettingsConstants.taxChoicesText[index]) + ":</td><td></td><td align=right>" + res.getString(R.string.Exempt) + "</td></tr>");
    }
    else if (TaxAmount.length() > 0)
    {
      cashReceiptVector.addElement("<tr><td>" + res.getString(SettingsConstants.taxChoicesText[index]) + ":</td><td></td><td align=right>$" + Utils.formatCurrency(TaxAmount) + "</td></tr>");
    }

    if ( Globals.isSettingOn( context, "ShowSubtotal" ) )
    {
      cashReceiptVector.addElement("<tr><td>" + res.getString(R.string.Subtotal_Colon) + "</td><td></td><td align=right>$" + Utils.formatCurrency(SubTotal) + "</td></tr>");
    }

    // Print either blank tip and total lines for manual tip entry, or the filled-in tip and total lines
    if (receiptType == TIP_RECEIPT)
    {
      // Add the tip line
      cashReceiptVector.addElement("\n");
      cashReceiptVector.addElement("<tr><td>" + res.getString(R.string.Tip_Amount_Colon) + "</td><td></td><td align=right>$__________</td></tr>");
      cashReceiptVector.addElement("\n");
      cashReceiptVector.addElement("<tr><td>" + res.getString(R.string.Total_Colon) + "</td><td></td><td align=right>$__________</td></tr>");
      cashReceiptVector.addElement("\n");
    }
    else
    {
      // Add the total line
      if (TipAmount.length() > 0)
      {
          cashReceiptVector.addElement("<tr><td>" + res.getString(R.string.Tip_Amount_Colon) + "</td><td></td><td align=right>$" + Utils.formatCurrency(TipAmount) + "</td></tr>");
      }

    	cashReceiptVector.addElement("<tr><td>" + res.getString(R.string.Total_Colon) + "</td><td></td><td align=right>$" + Utils.formatCurrency(GrandTotal) + "</td></tr>");
      cashReceiptVector.addElement("\n");
    }

    addReceiptFooterLines_html( context, cashReceiptVector, receiptType );

    cashReceiptVector.addElement("<tr><td> </td><td></td><td align=right> </td></tr>");
    cashReceiptVector.addElement("</table>");
    cashReceiptVector.addElement("</body>");
    cashReceiptVector.addElement("</html>");

	    // Entries are joined with no separator, and a single newline is added after the last one.
	    StringBuffer sb = new StringBuffer();
	    String newline = "\n";
	    for ( int i = 0; i < cashReceiptVector.size(); i++ )
	    {
	      sb.append( cashReceiptVector.elementAt( i ) );
	    }

	    return sb.toString() + newline;

  }

  //---------------------------------------------------------------------------------
  private Vector<String> generateCheckReceiptVector(Context context, int receiptType, int charsPerLine)
  {
    // Vector with text lines in it
    Vector<String> checkReceiptVector;

    // Check receipt. It has the same layout as the cash receipt, plus a check number line under
    // the type line.
    Resources res = context.getResources();

    // Now generate the Vector line by line
    checkReceiptVector = new Vector<String>(46);

    // Add the store info lines
    addReceiptHeaderLines( context, checkReceiptVector, receiptType, charsPerLine );

    // Transaction totals
    String ttype = getTransactionTypeName( TransactionType, context );
    checkReceiptVector.addElement(Utils.formatLabelContentPair(ttype + ":", "$" + Utils.formatCurrency(GrandTotal), charsPerLine));
    // The check number line is always printed, even when CheckNumber is empty.
    checkReceiptVector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Check_Number_Colon), CheckNumber, charsPerLine));

    checkReceiptVector.addElement("\n\n");

    // Stats
    if (ClerkNum.length() > 0)
    {
      checkReceiptVector.addElement(Utils.formatLabelContentPair(ClerkNumPrompt + ":", ClerkNum, charsPerLine));
    }

    if (CustomerNum.length() > 0)
    {
      checkReceiptVector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Customer_Number_Colon), CustomerNum, charsPerLine));
    }

    if (InvoiceNum.length() > 0)
    {
      checkReceiptVector.addElement(Utils.formatLabelContentPair(InvoiceNumPrompt + ":", InvoiceNum, charsPerLine));
    }

    if (ItemQuantity > 0)
    {
      checkReceiptVector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Item_Amount_Colon), "$" + Utils.formatCurrency(ItemAmount), charsPerLine));
      checkReceiptVector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Item_Quantity_Colon), ItemQuantity + "", charsPerLine));
    }

    // Total sale amount
    checkReceiptVector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Amount_Colon), "$" + Utils.formatCurrency(SaleAmount), charsPerLine));

    // Either add the tax to receipt, or it says Exempt
    int index = Globals.getSettingInt(context, "TaxPromptTextIndex");

    // Exempt only for a tax-exempt sale at PurchaseLevel 2, otherwise TaxAmount if non-empty,
    // otherwise no tax line. The index must be within taxChoicesText.
    if (TaxExempt && PurchaseLevel == 2)
    {
      checkReceiptVector.addElement(Utils.formatLabelContentPair(res.getString(SettingsConstants.taxChoicesText[index]) + ":", "Exempt", charsPerLine));
    }
    else if (TaxAmount.length() > 0)
    {
      checkReceiptVector.addElement(Utils.formatLabelContentPair(res.getString(SettingsConstants.taxChoicesText[index]) + ":", "$" + Utils.formatCurrency(TaxAmount), charsPerLine));
    }

    if ( Globals.isSettingOn( context, "ShowSubtotal" ) )
    {
      checkReceiptVector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Subtotal_Colon), "$" + Utils.formatCurrency(SubTotal), charsPerLine));
    }

    // Print either blank tip and total lines for manual tip entry, or the filled-in tip and total lines
    if (receiptType == TIP_RECEIPT)
    {
      // Add the tip line
      checkReceiptVector.addElement("\n");
      checkReceiptVector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Tip_Amount_Colon), "$__________", charsPerLine));
      checkReceiptVector.addElement("\n");
      checkReceiptVector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Total_Colon), "$__________", charsPerLine));
      checkReceiptVector.addElement("\n");
    }
    else
    {
      // Add the total line
      if (TipAmount.length() > 0)
      {
        checkReceiptVector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Tip_Amount_Colon), "$" + Utils.formatCurrency(TipAmount), charsPerLine));
      }

      checkReceiptVector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Total_Colon), "$" + Utils.formatCurrency(GrandTotal), charsPerLine));
      checkReceiptVector.addElement("\n");
    }

    addReceiptFooterLines( context, checkReceiptVector, receiptType, charsPerLine );

    return checkReceiptVector;
  }

  /**
   * HTML form of the check receipt. The header and footer rows must stay between the opening table
   * tag and the closing tags.
   */
  private String generateCheckReceiptVector_html(Context context, int receiptType)
  {
	    // Vector with text lines in it
	    Vector<String> checkReceiptVector;
	    Resources res = context.getResources();

	    // Now generate the Vector line by line
	    checkReceiptVector = new Vector<String>(46);

	    checkReceiptVector.addElement("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">");
	    checkReceiptVector.addElement("<html>");
	    checkReceiptVector.addElement("<body>");
	    checkReceiptVector.addElement("<table align=\"center\" style=\"margin-top: 100px\">");
	    checkReceiptVector.addElement("<tr><td colspan=3><table style=\"width: 100%\"> </table></td></tr>");

	    addReceiptHeaderLines_html( context, checkReceiptVector, receiptType );

	    // Transaction totals
	    String ttype = getTransactionTypeName( TransactionType, context );
	    checkReceiptVector.addElement("<tr><td>" + ttype + ":</td><td style=\"width: 50px\"></td><td align=right>$" + Utils.formatCurrency(GrandTotal) + "</td><td align=right> </td></tr>");
	    // As in the text form, the check number row is unconditional.
	    checkReceiptVector.addElement("<tr><td>" + res.getString(R.string.Check_Number_Colon) + "</td><td></td><td align=right>" + CheckNumber + "</td></tr>");

	    checkReceiptVector.addElement("\n\n");

	    // Stats
	    if (ClerkNum.length() > 0)
	    {
	      checkReceiptVector.addElement("<tr><td>" + ClerkNumPrompt + ":</td><td></td><td align=right>" + ClerkNum + "</td></tr>");
	    }

	    if (CustomerNum.length() > 0)
	    {
	      checkReceiptVector.addElement("<tr><td>" + res.getString(R.string.Customer_Number_Colon) + "</td><td></td><td align=right>" + CustomerNum + "</td></tr>");
	    }

	    if (InvoiceNum.length() > 0)
	    {
	      checkReceiptVector.addElement("<tr><td>" + InvoiceNumPrompt + ":</td><td></td><td align=right>" + InvoiceNum + "</td></tr>");
	    }

	    if (ItemQuantity > 0)
	    {
	      checkReceiptVector.addElement("<tr><td>" + res.getString(R.string.Item_Amount_Colon) + "</td><td></td><td align=right>$" + Utils.formatCurrency(ItemAmount) + "</td></tr>");
	      checkReceiptVector.addElement("<tr><td>" + res.getString(R.string.Item_Quantity_Colon) + "</td><td></td><td align=right>" + ItemQuantity + "</td></tr>");
	    }

	    // Total sale amount
	    checkReceiptVector.addElement("<tr><td>" + res.getString(R.string.Amount_Colon) + "</td><td></td><td align=right>$" + Utils.formatCurrency(SaleAmount) + "</td></tr>");

	    // Either add the tax to receipt, or it says Exempt
	    int index = Globals.getSettingInt(context, "TaxPromptTextIndex");

	    // Same tax rule as the text check receipt, with the same range requirement on the index.
	    if (TaxExempt && PurchaseLevel == 2)
	    {
	      checkReceiptVector.addElement("<tr><td>" + res.getString(SettingsConstants.taxChoicesText[index]) + ":</td><td></td><td align=right>Exempt</td></tr>");
	    }
	    else if (TaxAmount.length() > 0)
	    {
	      checkReceiptVector.addElement("<tr><td>" + res.getString(SettingsConstants.taxChoicesText[index]) + ":</td><td></td><td align=right>$" + Utils.formatCurrency(TaxAmount) + "</td></tr>");
	    }

	    if ( Globals.isSettingOn( context, "ShowSubtotal" ) )
	    {
	      checkReceiptVector.addElement("<tr><td>" + res.getString(R.string.Subtotal_Colon) + "</td><td></td><td align=right>$" + Utils.formatCurrency(SubTotal) + "</td></tr>");
	    }

	    // Print either blank tip and total lines for manual tip entry, or the filled-in tip and total lines
	    if (receiptType == TIP_RECEIPT)
	    {
	      // Add the tip line
	      checkReceiptVector.addElement("\n");
	      checkReceiptVector.addElement("<tr><td>" + res.getString(R.string.Tip_Amount_Colon) + "</td><td></td><td align=right>$__________</td></tr>");
	      checkReceiptVector.addElement("\n");
	      checkReceiptVector.addElement("<tr><td>" + res.getString(R.string.Total_Colon) + "</td><td></td><td align=right>$__________</td></tr>");
	      checkReceiptVector.addElement("\n");
	    }
	    else
	    {
	      // Add the total line
	      if (TipAmount.length() > 0)
	      {
	          checkReceiptVector.addElement("<tr><td>" + res.getString(R.string.Tip_Amount_Colon) + "</td><td></td><td align=right>$" + Utils.formatCurrency(TipAmount) + "</td></tr>");
	      }

	    	checkReceiptVector.addElement("<tr><td>" + res.getString(R.string.Total_Colon) + "</td><td></td><td align=right>$" + Utils.formatCurrency(GrandTotal) + "</td></tr>");
	      checkReceiptVector.addElement("\n");
	    }

	    addReceiptFooterLines_html( context, checkReceiptVector, receiptType );

	    checkReceiptVector.addElement("<tr><td> </td><td></td><td align=right> </td></tr>");
	    checkReceiptVector.addElement("</table>");
	    checkReceiptVector.addElement("</body>");
	    checkReceiptVector.addElement("</html>");

		    // Joined with no separator, with one trailing newline.
		    StringBuffer sb = new StringBuffer();
		    String newline = "\n";
		    for ( int i = 0; i < checkReceiptVector.size(); i++ )
		    {
		      sb.append( checkReceiptVector.elementAt( i ) );
		    }

		    return sb.toString() + newline;


  }

  //---------------------------------------------------------------------------------
  private Vector<String> generateGiftReceiptVector(Context context, int receiptType, int charsPerLine)
  {
    // Vector with text lines in it
    Vector<String> giftReceiptVector;
    // Gift card receipt. It has no clerk, invoice, tax, subtotal or tip lines, and what it shows
    // depends on the TransactionType string.
    Resources res = context.getResources();

    // Now generate the Vector line by line
    giftReceiptVector = new Vector<String>(46);

    // Add the store info lines
    addReceiptHeaderLines( context, giftReceiptVector, receiptType, charsPerLine );

    // Balance inquiries and deactivations carry no amount, so their type line shows a single space
    // instead of GrandTotal. Type names are compared case-sensitively, so TransactionType must
    // match them exactly and must not be null.
    String ttype = getTransactionTypeName(TransactionType, context);

    // Add the transaction type line
    if (!TransactionType.equals("BalanceInquiry") && !TransactionType.equals("Deactivate"))
    {
      giftReceiptVector.addElement(Utils.formatLabelContentPair(ttype + ":", "$" + Utils.formatCurrency(GrandTotal), charsPerLine));
    }
    else
    {
      giftReceiptVector.addElement(Utils.formatLabelContentPair(ttype + ":", " ", charsPerLine));
    }

    giftReceiptVector.addElement("\n\n");

    // Add the Amount line
    if (TransactionType.equals("Activate") || TransactionType.equals("AddValue") )
    {
      // The Amount line with SaleAmount appears only for Activate and AddValue.
      giftReceiptVector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Amount_Colon), "$" + Utils.formatCurrency(SaleAmount), charsPerLine));
    }

    // If we have an approval code, add it
    if (ApprovalCode.length() > 0)
    {
      // The approval code line is skipped when ApprovalCode is empty.
      giftReceiptVector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Aprv_Code_Colon), ApprovalCode, charsPerLine));
    }

    // Add the Response line
    giftReceiptVector.addElement("\n");
    // The Response line is printed on every gift receipt, preceded by a blank line.
    giftReceiptVector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Response_Colon), Response, charsPerLine));

    giftReceiptVector.addElement("\n\n");

    addReceiptFooterLines( context, giftReceiptVector, receiptType, charsPerLine );

    return giftReceiptVector;
  }

  /**
   * HTML form of the gift receipt, with the same type-dependent rows as the text form.
   */
  private String generateGiftReceiptVector_html(Context context, int receiptType)
  {
	    // Vector with text lines in it
	    Vector<String> giftReceiptVector;
	    Resources res = context.getResources();

	    // Now generate the Vector line by line
	    giftReceiptVector = new Vector<String>();

	    giftReceiptVector.addElement("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">");
	    giftReceiptVector.addElement("<html>");
	    giftReceiptVector.addElement("<body>");
	    giftReceiptVector.addElement("<table align=\"center\" style=\"margin-top: 100px\">");
	    giftReceiptVector.addElement("<tr><td colspan=3><table style=\"width: 100%\"> </table></td></tr>");

	    addReceiptHeaderLines_html( context, giftReceiptVector, receiptType );

	    String ttype = getTransactionTypeName(TransactionType, context);

	    // Add the transaction type line
	    if (!TransactionType.equals("BalanceInquiry") && !TransactionType.equals("Deactivate"))
	    {
	      // Same rule as the text form: BalanceInquiry and Deactivate get an empty amount cell.
	      giftReceiptVector.addElement("<tr><td>" + ttype + ":</td><td></td><td align=right>$" + Utils.formatCurrency(GrandTotal) + "</td></tr>");
	    }
	    else
	    {
	      giftReceiptVector.addElement("<tr><td>" + ttype + ":</td><td></td><td align=right> </td></tr>");
	    }

	    giftReceiptVector.addElement("\n\n");

	    // Add the Amount line
	    if (TransactionType.equals("Activate") || TransactionType.equals("AddValue") )
	    {
	      // Only Activate and AddValue show the SaleAmount row.
	      giftReceiptVector.addElement("<tr><td>" + res.getString(R.string.Amount_Colon) + "</td><td></td><td align=right>$" + Utils.formatCurrency(SaleAmount) + "</td></tr>");
	    }

	    // If we have an approval code, add it
	    if (ApprovalCode.length() > 0)
	    {
	      giftReceiptVector.addElement("<tr><td>" + res.getString(R.string.Aprv_Code_Colon) + "</td><td></td><td align=right>" + ApprovalCode + "</td></tr>");
	    }

	    // Add the Response line
	    giftReceiptVector.addElement("\n");
	    // The Response row is unconditional.
	    giftReceiptVector.addElement("<tr><td>" + res.getString(R.string.Response_Colon) + "</td><td></td><td align=right>" + Response + "</td></tr>");

	    giftReceiptVector.addElement("\n\n");

	    addReceiptFooterLines_html( context, giftReceiptVector, receiptType );

	    giftReceiptVector.addElement("<tr><td> </td><td></td><td align=right> </td></tr>");
	    giftReceiptVector.addElement("</table>");
	    giftReceiptVector.addElement("</body>");
	    giftReceiptVector.addElement("</html>");

		    // Joined with no separator, with one trailing newline.
		    StringBuffer sb = new StringBuffer();
		    String newline = "\n";
		    for ( int i = 0; i < giftReceiptVector.size(); i++ )
		    {
		      sb.append( giftReceiptVector.elementAt( i ) );
		    }

		    return sb.toString() + newline;

  }

	/**
	 * An unlisted TenderType returns "" before the loop, so receipt_vector is never null when
	 * read. Elements are joined with no separator added.
	 */
	public String getReceipt(Context context, int receipt, int width) {
		Vector<String> receipt_vector = null;
		switch (TenderType) {

		case 4:
			receipt_vector = generateCreditReceiptVector(context, receipt,
					width);
			break;
		case 2:
			receipt_vector = generateCashReceiptVector(context, receipt, width);
			break;

		case 3:
			receipt_vector = generateCheckReceiptVector(context, receipt, width);
			break;
		case 5:
			// Matching is case-sensitive. Charge and Refund on tender 5 use the credit layout,
			// while every other type uses the gift layout, and TransactionType must not be null
			// here.
			if (TransactionType.equals("Charge")
					|| TransactionType.equals("Refund"))
				receipt_vector = generateCreditReceiptVector(context, receipt,
						width);
			else
				receipt_vector = generateGiftReceiptVector(context, receipt,
						width);
			break;

		case 1:
			receipt_vector = generateACHReceiptVector(context, receipt, width);
			break;
		default:
			return "";
		}

		StringBuffer result_string = new StringBuffer();
		for (int i = 0; i < receipt_vector.size(); i++) {
			result_string
					.append(receipt_vector.elementAt(i));
		}
		return result_string.toString();
	}

	/**
	 * The width argument is not used by any HTML layout. An unlisted TenderType leaves the result
	 * "".
	 */
	public String getReceipt_html(Context context, int receipt, int width) {
		String result_string = "";
		switch (TenderType) {

		case 4:
			result_string = generateCreditReceiptVector_html(context, receipt);
			break;
		case 2:
			result_string = generateCashReceiptVector_html(context, receipt);
			break;

		case 3:
			result_string = generateCheckReceiptVector_html(context, receipt);
			break;
		case 5:
			if (TransactionType.equals("Charge")
					|| TransactionType.equals("Refund"))
				result_string = generateCreditReceiptVector_html(context, receipt);
			else
				result_string = generateGiftReceiptVector_html(context, receipt);
			break;

		case 1:
			result_string = generateACHReceiptVector_html(context, receipt);
			break;
		}

		return result_string;
	}

	public String getTipReceipt(Context context) {
		// 24 characters per line is used when no printer is connected; otherwise the printer's own
		// line width applies.
		int width = 24;
		
		if (DeviceUtils.isPrinterConnected()) {
			width = DeviceUtils.getPrinter().getCharsPerLine();
		}
		return getReceipt(context, TIP_RECEIPT, width);	 
	}
	
	public String getFirstHalfMerchantReceipt(Context context) {
		int width = 24;
		
		if (DeviceUtils.isPrinterConnected()) {
			width = DeviceUtils.getPrinter().getCharsPerLine();
		}
		return getReceipt(context, MERCHANT_RECEIPT_FIRST_HALF, width);	 
	}
	
	public String getSecondHalfMerchantReceipt(Context context) {
		int width = 24;
		
		if (DeviceUtils.isPrinterConnected()) {
			width = DeviceUtils.getPrinter().getCharsPerLine();
		}
		return getReceipt(context, MERCHANT_RECEIPT_SECOND_HALF, width);	 
	}
	
	public String getMerchantReceipt(Context context) {
		int width = 24;
		
		if (DeviceUtils.isPrinterConnected()) {
			width = DeviceUtils.getPrinter().getCharsPerLine();
		}
		return getReceipt(context, MERCHANT_RECEIPT, width);	 
	}

	public String getCustomerReceipt(Context context) {
		int width = 24;
		
		if (DeviceUtils.isPrinterConnected()) {
			width = DeviceUtils.getPrinter().getCharsPerLine();
		}
		return getReceipt(context, CUSTOMER_RECEIPT, width);	 
	}

	/**
	 * No printer check is made here, since the HTML path ignores width.
	 */
	public String getCustomerReceipt_html(Context context) {
		int width = 24;
		
		return getReceipt_html(context, CUSTOMER_RECEIPT, width);
	}
	
	public String getCustomerReceiptNoHeaderTrailer(Context context) {
		int width = 24;
		
		if (DeviceUtils.isPrinterConnected()) {
			width = DeviceUtils.getPrinter().getCharsPerLine();
		}
		return getReceipt(context, CUSTOMER_RECEIPT_NO_HEADER_TRAILER, width);	 
	}
	

	/**
	 * Response must be read before ResponseCode's text lookup, because getResponseText receives
	 * both. AVS and CVV keep their earlier values when their tags are empty, and only the first
	 * character of each is kept.
	 */
	public void parseHostResponse(String result) {
		ApprovalCode = Utils.getDataBetweenTags(result, "<AF>", "</AF>").trim();
		Response = Utils.getDataBetweenTags(result, "<AD>", "</AD>").trim();

		ResponseCode = Utils.getDataBetweenTags(result, "<AC>", "</AC>").trim();
		Response = CreditCardCommon.getResponseText(ResponseCode, Response);

		// parse AVSResponse; it is only set if the host returns one
		String tmp_string = Utils.getDataBetweenTags(result, "<AE>", "</AE>")
				.trim();
		EMVResponseData = Utils.getDataBetweenTags(result, "<DE>", "</DE>")
				.trim();
		if (tmp_string.length() > 0)
			AVSResponse = tmp_string.charAt(0);

		// parse CVVResponse; it is only set if the host returns one
		tmp_string = Utils.getDataBetweenTags(result, "<AV>", "</AV>").trim();
		if (tmp_string.length() > 0)
			CVVResponse = tmp_string.charAt(0);

		ReferenceNumber = Utils.getDataBetweenTags(result, "<BI>", "</BI>")
				.trim();
		
		// If E2E is on, take the card type from the host response
		if ((TenderType == 4) 
				&& (E2EMode != Utils.ToInt("0")) 
				&& (CardType.equals("00"))
				&& (!Track1Data.equals("") || !Track2Data.equals(""))
				&& (ResponseCode.equals("000") 
					|| ResponseCode.equals("094") 
					|| ResponseCode.equals("010") 
					|| ResponseCode.equals("FFE"))) {
			CardType = Utils.getDataBetweenTags(result, "<BX>", "</BX>").trim(); 
			CardType = Utils.Fill(CardType, '0', 2, false);
		}

		// Get AuthorizedAmount from BZ tag
		AuthorizedAmount = Utils.getDataBetweenTags(result, "<BZ>", "</BZ>").trim();
		
		// For an approved V inquiry, set AuthorizedAmount to 0
		if (ResponseCode.equals("000") && TransactionType.equals("Inquiry") && InquiryFlag.equalsIgnoreCase("v"))
			AuthorizedAmount = "0";
		
		
		// A missing BZ tag becomes "0". SettlementAmount is then "0" for a Void and equal to
		// AuthorizedAmount for every other type.
		if (AuthorizedAmount.equals(""))
			AuthorizedAmount = "0";
		SettlementAmount = "0";
		if (!TransactionType.equals("Void"))
			SettlementAmount = AuthorizedAmount;
	}

	/**
	 * Clears track, CVV, PIN and KSN data, and masks the card number to the same length. For
	 * example, 16 characters become 12 x's plus the last 4. A number of 4 characters or fewer is
	 * left as it is, and CardNumber must not be null.
	 */
	public void sanitize() {
		Track1Data = "";
		Track2Data = "";
		CVVCode = "";
		PINBlock = "";
		KSN = "";

		// Let's replace the CardNumber with all x's and last 4 chars
		if (CardNumber.length() > 4) 
			CardNumber = "" + Utils.Fill("", 'x', CardNumber.length() - 4, false)
							+ CardNumber.substring(CardNumber.length() - 4);
	}

	/**
	 * Amounts are converted to minor units before adding. For example, "12.34" at 2 decimals
	 * becomes 1234. Empty strings count as 0, non-numeric text throws NumberFormatException, and a
	 * null field throws.
	 */
	public void calculateGrandTotal()
	{
		if(Globals.brand.equalsIgnoreCase("SetPay")) {
			
			int sub_total=0; 
			// For SetPay, the subtotal is per item. For example, "2.50" with quantity 3 gives 750.
			// A quantity of 0 or less uses the subtotal once.
			if (this.ItemQuantity > 0)
			{
				// Shifting digits (moving decimal point) so the amount is an int
				if (SubTotal.length() > 0)
					sub_total = (int) Math.round(Double.parseDouble(SubTotal) 
							* this.ItemQuantity * (int) Math.pow(10, Globals.numberOfDecimals));
			}
			else{
				if (SubTotal.length() > 0)
					sub_total = (int) Math.round(Double.parseDouble(SubTotal) 
							* (int) Math.pow(10, Globals.numberOfDecimals));
			}

			int cashback_amount=0;
			if (CashBackAmount.length() > 0)
				cashback_amount = (int) Math.round(Double.parseDouble(CashBackAmount)
						* (int) Math.pow(10, Globals.numberOfDecimals));
			
			int tip_amount=0;
			if (TipAmount.length() > 0)
				tip_amount = (int) Math.round(Double.parseDouble(TipAmount) 
						* (int) Math.pow(10, Globals.numberOfDecimals));
				
			// Totals are held as int, so at 2 decimals a sum must stay below 21474836.47. A total
			// of 0 or less leaves GrandTotal empty rather than formatted.
			int tot=sub_total+cashback_amount+tip_amount;
			GrandTotal = tot > 0 ? 
					Utils.formatCurrency(tot) : "";
			}
			else{
				// All calculation in cents
				int sub_total=0;
				if (SubTotal.length() > 0)
					sub_total = (int) Math.round(Double.parseDouble(SubTotal) 
							* (int) Math.pow(10, Globals.numberOfDecimals));
				
				int cashback_amount=0;
				if (CashBackAmount.length() > 0)
					cashback_amount = (int) Math.round(Double.parseDouble(CashBackAmount) 
							* (int) Math.pow(10, Globals.numberOfDecimals));
				
				int tip_amount=0;
				if (TipAmount.length() > 0)
					tip_amount = (int) Math.round(Double.parseDouble(TipAmount) 
							* (int) Math.pow(10, Globals.numberOfDecimals));
									
				int tot=sub_total+cashback_amount+tip_amount;
				GrandTotal = tot > 0 ? Utils.formatCurrency(tot) : "";
		}
	}
	
	/**
	 * Tax is added only when it is not already inside the sale amount. For example, sale "10.00"
	 * with tax "0.80" gives 1080 minor units. A result of 0 or less leaves SubTotal empty.
	 */
	public void calculateSubTotal(){
		int sale_amt = 0;
		if (SaleAmount.length() > 0)
			sale_amt = (int) Math.round(Double.parseDouble(SaleAmount) 
					* (int) Math.pow(10, Globals.numberOfDecimals));

		
		int tax_amt = 0;
		if (TaxAmount.length() > 0)
			tax_amt = (int) Math.round(Double.parseDouble(TaxAmount) 
					* (int) Math.pow(10, Globals.numberOfDecimals));
		//check if tax included in sale
		sale_amt+=Globals.taxIncludedInSaleAmount ? 0 : tax_amt;
		SubTotal = sale_amt > 0 ?
				Utils.formatCurrency(sale_amt) : "";
	}
	
	public String getAddress() {
		return Address;
	}

	public String getApprovalCode() {
		return ApprovalCode;
	}

	public String getAuthorizedAmount() {
		return AuthorizedAmount;
	}

	public char getAVSResponse() {
		return AVSResponse;
	}

	public String getAVSResponseText() {
		return getAVSResultText(getCardType(), getAVSResponse());
	}
	
	public String getCardNumber() {
		return CardNumber;
	}
	
	public int getCardPaymentMethod() {
		return CardPaymentMethod;
	}
	
	public boolean getCardPresent() {
		return CardPresent;
	}
	
	public String getCardReaderType() {
		return CardReaderType;
	}
	
	public String getCardType() {
		// CardType is "00" unless the tender is credit or gift
		return ((TenderType == 4)  
				|| (TenderType == 5)) ? CardType : "00";
	}

	public String getCashBackAmount() {
		return CashBackAmount;
	}
	
	public String getCustomerNum() {
		return CustomerNum;
	}
	
	public String getCity() {
		return City;
	}

	
	public String getClerkNum() {
		return ClerkNum;
	}
	
	public String getClerkNumPrompt() {
		return ClerkNumPrompt;
	}
	
	public byte getCVVBypassReason() {
		return CVVBypassReason;
	}
	
	public String getCVVBypassReasonText(Context context) {
		// display reason 9 as 3
		int bypassReason = (CVVBypassReason & 0xff) == 9 ? 3 : CVVBypassReason & 0xff;
		return context.getResources().getString(SettingsConstants.CVVBypassReasonsText[bypassReason]);
	}

	public String getCVVCode() {
		return CVVCode;
	}
	
	public char getCVVResponse() {
		return CVVResponse;
	}

	public String getCVVResponseText() {
		return getCVVResultText(getCVVResponse());
	}
	
	public String getDataSource() {
		return DataSource;
	}


	public String getDateAndTime() {
		return DateAndTime;
	}

	public String getEMVRequestData() {
		return EMVRequestData;
	}
	
	public String getEMVResponseData() {
		return EMVResponseData;
	}
	
	public String getEMVFallBackIndicator() {
		return EMVFallBackIndicator;
	}
	

	public String getExpDate() {
		return ExpDate;
	}

	public String getFullName() {
		return FullName;
	}

	public String getGrandTotal() {
		return GrandTotal;
	}
	
	public String getInquiryFlag() {
		return InquiryFlag;
	}

	public String getInvoiceNum() {
		return InvoiceNum;
	}

	public String getInvoiceNumPrompt() {
		return InvoiceNumPrompt;
	}

	public String getKSN() {
		return KSN;
	}
	
	public String getMerchantId() {
		return MerchantId;
	}
	
	public String getOrigApprovalCode() {
		return OrigApprovalCode;
	}

	public String getOrigGrandTotal() {
		return OrigGrandTotal;
	}

	public String getOrigTransactionId() {
		return OrigTransactionId;
	}

	public String getOrigTransactionType() {
		return OrigTransactionType;
	}
	
	public String getPINBlock() {
		return PINBlock;
	}

	public boolean getIsPinEntered() {
		return IsPinEntered;
	}

	public String getPosDevId() {
		return PosDevId;
	}

	public String getPurchaseCode() {
		return PurchaseCode;
	}

	public int getPurchaseLevel() {
		return PurchaseLevel;
	}

	public String getResponse() {
		return Response;
	}
	
	public String getResponseCode() {
		return ResponseCode;
	}

	public String getReferenceNumber() {
		return ReferenceNumber;
	}

	public boolean getRetryTransaction() {
		return RetryTransaction;
	}

	public String getItemAmount() {
		return ItemAmount;
	}
	
	public int getItemQuantity() {
		return ItemQuantity;
	}
	
	public String getSaleAmount() {
		return SaleAmount;
	}

	public String getSettlementAmount() {
		return SettlementAmount;
	}

	public String getState() {
		return State;
	}
	
	public int getStatusIconId(){
		// Only "000" and "094" get approval icons, and the listed FE codes get the no-response
		// icon. Any other code, including an empty one, shows as declined, and a null ResponseCode
		// throws.
		if (ResponseCode.equals("000"))
			return R.drawable.icon_transactionstatus_approved_corner;
		else if (ResponseCode.equals("094"))
			return R.drawable.icon_transactionstatus_appdupe_corner;
		else if (ResponseCode.equals("FE4") || ResponseCode.equals("FE0") ||
				ResponseCode.equals("FE1") || ResponseCode.equals("FE3") || ResponseCode.equals("FE7"))
			return R.drawable.icon_transactionstatus_noresponse_corner;
		else
			return R.drawable.icon_transactionstatus_decline_corner;	
	}

	public String getSubTotal() {
		return SubTotal;
	}

	public String getTaxAmount() {
		return TaxAmount;
	}

	public String getTaxedAmount() {
		return TaxedAmount;
	}

	public boolean getTaxExempt() {
		return TaxExempt;
	}

	public int getTaxPercent() {
		return TaxPercent;
	}
	
    public String getTipAmount() {
		return TipAmount;
	}

	public int getTipPercent() {
		return TipPercent;
	}
	public String getTerminalId() {
		return TerminalId;
	}

	public String getTrack1Data() {
		return Track1Data;
	}

	public String getTrack2Data() {
		return Track2Data;
	}

	public String getTransactionId() {
		return TransactionId;
	}

	public String getTransactionNote() {
		return TransactionNote;
	}

	public String getTruncatedTransactionId()
	{
		// Over 4 characters, only the last 4 are returned, so "123456" gives "3456". A value of
		// exactly 4 characters is returned whole.
		return this.TransactionId.length() > 4 ? this.TransactionId.substring(this.TransactionId.length() - 4) : this.TransactionId;
	}

	public String getTransactionType() {
		return TransactionType;
	}

	public int getTenderType() {
		return TenderType;
	}

	public String getTruncatedTransactionType()
	{
		// Let's constrain this to 4 chars
		return this.TransactionType.length() > 4 ? this.TransactionType.substring(0, 4) : this.TransactionType;
	}

	public String getTruncatedCardNumber()
	{
		// If the length of the card number is more than 4 digits, then only the last 4 digits
		// are displayed
		if (CardNumber.length() > 4)
			return "" + Utils.Fill("", 'x', CardNumber.length() - 4, false)
						+ CardNumber.substring(CardNumber.length() - 4);
		// If the length of the card number is exactly 4 digits, the hidden digits
		// are shown as x's before it
		else if (CardNumber.length() == 4) {
			// Pads a bare last-4 with as many x's as the full number had hidden digits. For
			// example, a 16-digit number recorded 12, so "1234" becomes 12 x's plus "1234". If
			// nothing was recorded, the count is 0 and only the 4 digits remain.
			return "" + Utils.Fill("", 'x', cardNumberLength, false)
						+ CardNumber;
		}
		// Shorter numbers are returned as they are
		else
			return CardNumber;
	}
	
	public String getTruncatedBankRoutingNumber()
	{
		// The asterisk count is fixed and does not depend on the number's length. Numbers of 4
		// characters or fewer are shown unmasked.
		return BankRoutingNumber.length() > 4 ? "*****" + BankRoutingNumber.substring(BankRoutingNumber.length() - 4) : BankRoutingNumber;
	}
	
	public String getTruncatedBankAccountNumber()
	{
		// Uses 6 asterisks, one more than the routing-number mask; a number of 4 characters or
		// fewer is shown unmasked.
		return BankAccountNumber.length() > 4 ? "******" + BankAccountNumber.substring(BankAccountNumber.length() - 4) : BankAccountNumber;
	}
	
	public String getVersion() {
		return Version;
	}

	public String getZipCode() {
		return ZipCode;
	}
	
	public String getLongitude() {
		return Longitude;
	}
	
    public String getLatitude() {
        return Latitude;
    }	
    
	public String getCheckNumber() {
		return CheckNumber;
	}

	
	public String getBankRoutingNumber() {
		return BankRoutingNumber;
	}
	
	public String getBankAccountNumber() {
		return BankAccountNumber;
	}
	
	public String getBankAccountType() {
		return BankAccountType;
	}
	
	public String getRecurringFrequency() {
		return RecurringFrequency;
	}
	
	public String getRecurringNumberOfPayments() {
		return RecurringNumberOfPayments;
	}
	
	public String getRecurringEffectiveDate() {
		return RecurringEffectiveDate;
	}
	
	public int getE2EMode() {
		return E2EMode;
	}

	public String getE2EKsn() {
		return this.E2EKsn;
	}
	 
	public void setRecurringFrequency(String s)
	{
		this.RecurringFrequency = s;
	}
	
	public void setRecurringNumberOfPayments(String s)
	{
		this.RecurringNumberOfPayments = s;
	}
	
	public void setRecurringEffectiveDate(String s)
	{
		this.RecurringEffectiveDate = s;
	}
	
	public void setBankRoutingNumber(String s)
	{
		this.BankRoutingNumber = s;
	}
	
	public void setBankAccountNumber(String s)
	{
		this.BankAccountNumber = s;
	}
	
	public void setBankAccountType(String s)
	{
		this.BankAccountType = s;
	}
	
	public void setCheckNumber(String s)
	{
		this.CheckNumber = s;
	}

	public void setAddress(String s) {
		this.Address = s;
	}

	public void setApprovalCode(String s) {
		this.ApprovalCode = s;
	}

	public void setAuthorizedAmount(String s) {
		this.AuthorizedAmount = s;
	}

	public void setAVSResponse(char c) {
		this.AVSResponse = c;
	}
	
	public void setCardNumber(String s) {
		// Remember how many digits are hidden for a full numeric card number
		if (s.matches("[0-9]+") && s.length() - 4 > 4)
			this.cardNumberLength = s.length() - 4;
		this.CardNumber = s;
	}

	public void setCardPaymentMethod(int i) {
		 this.CardPaymentMethod = i;
	}
	
	public void setCardType(String s) {
		 this.CardType = s;
	}
	
	public void setCardPresent(boolean b) {
		this.CardPresent = b;
	}
	
	public void setCardReaderType(String s) {
		 this.CardReaderType = s;
	}

	public void setCashBackAmount(String s) {
		this.CashBackAmount = s;
	}
	
	public void setCustomerNum(String s)
	{
		CustomerNum = s;
	}
	
	public void setCity(String s) {
		this.City = s;
	}
	
	public void setClerkNum(String s) {
		this.ClerkNum = s;
	}

	public void setClerkNumPrompt(String s) {
		this.ClerkNumPrompt = s;
	}
	
	public void setCVVBypassReason(byte b) {
		this.CVVBypassReason = b;
	}

	public void setCVVCode(String s) {
		this.CVVCode = s;
	}

	public void setCVVResponse(char c) {
		this.CVVResponse = c;
	}

	public void setDataSource(String s) {
		this.DataSource = s;
	}

	public void setDateAndTime(String s) {
		this.DateAndTime = s;
	}

    /**
     * Sets the card payment method as a side effect. An empty request leaves it unchanged. Only an
     * empty PINBlock selects EMV credit; any other value, including null, selects EMV debit. A
     * null argument throws on the equals call.
     */
    public void setEMVRequestData(String pEMVRequestData) {
        EMVRequestData = pEMVRequestData;
        if (!EMVRequestData.equals("")) {
            if ("".equals(PINBlock)) {
                CardPaymentMethod = CARD_PAYMENT_METHOD_EMVCREDIT;
            } else {
                CardPaymentMethod = CARD_PAYMENT_METHOD_EMVDEBIT;
            }
        }

    }

    public void setEMVResponseData(String pEMVResponseData) {
        EMVResponseData = pEMVResponseData;
    }

    public void setEMVFallBackIndicator(String pEMVFallBackIndicator) {
        EMVFallBackIndicator = pEMVFallBackIndicator;
    }

    public void setExpDate(String pDate) {
        ExpDate = pDate;
    }

    public void setFullName(String pFullName) {
        FullName = pFullName;
    }

    public void setGrandTotal(String pGrandTotal) {
        GrandTotal = pGrandTotal;
    }

    public void setInquiryFlag(String pInquiryFlag) {
        InquiryFlag = pInquiryFlag;
    }

    public void setInvoiceNum(String pInvoiceNum) {
        InvoiceNum = pInvoiceNum;
    }

    public void setInvoiceNumPrompt(String pInvoceNumPrompt) {
        InvoiceNumPrompt = pInvoceNumPrompt;
    }

    public void setKSN(String pKsn) {
        KSN = pKsn;
    }

    public void setMerchantId(String pMerchantId) {
        MerchantId = pMerchantId;
    }

    public void setOrigApprovalCode(String pOrigApprovalCode) {
        OrigApprovalCode = pOrigApprovalCode;
    }

    public void setOrigGrandTotal(String pOrigGrandTotal) {
        OrigGrandTotal = pOrigGrandTotal;
    }

    public void setOrigTransactionId(String pOrigTransactionId) {
        OrigTransactionId = pOrigTransactionId;
    }

    public void setOrigTransactionType(String pOrigTransactionType) {
        OrigTransactionType = pOrigTransactionType;
    }

    /**
     * EMVRequestData must already be non-null, or this throws. A non-empty PIN block selects debit
     * only when no EMV request data is present, so an EMV payment keeps the method chosen in
     * setEMVRequestData.
     */
    public void setPINBlock(String pPINBlock) {
        PINBlock = pPINBlock;
        if (EMVRequestData.equals("") && !PINBlock.equals("")) {
            CardPaymentMethod = CARD_PAYMENT_METHOD_DEBIT;
        }
    }

    /**
     * Writes the shared static flag, which affects every instance.
     */
    public void setisPinEntered(boolean isPinEntered){
        IsPinEntered = isPinEntered;
    }

    public void setPosDevId(String pDevId) {
        PosDevId = pDevId;
    }

    public void setPurchaseCode(String pPurchaseCode) {
        PurchaseCode = pPurchaseCode;
    }

    public void setPurchaseLevel(int pPurchaseLevel) {
        PurchaseLevel = pPurchaseLevel;
    }

    public void setResponse(String pResponse) {
        Response = pResponse;
    }

    public void setResponseCode(String pResponseCode) {
        ResponseCode = pResponseCode;
    }

    public void setReferenceNumber(String pReferenceNumber) {
        ReferenceNumber = pReferenceNumber;
    }

    public void setRetryTransaction(boolean pRetryTransaction) {
        RetryTransaction = pRetryTransaction;
    }

    public void setItemAmount(String pItemAmount) {
        ItemAmount = pItemAmount;
    }

    public void setItemQuantity(int nQuantity) {
        ItemQuantity = nQuantity;
    }

    public void setSaleAmount(String pSaleAmount) {
        SaleAmount = pSaleAmount;
    }

    public void setSettlementAmount(String pSettledAmount) {
        SettlementAmount = pSettledAmount;
    }

    public void setState(String pState) {
        State = pState;
    }

    public void setSubTotal(String pSubTotal) {
        SubTotal = pSubTotal;
    }

    public void setTaxAmount(String pTaxAmount) {
        TaxAmount = pTaxAmount;
    }

    public void setTaxedAmount(String pTaxedAmount) {
        TaxedAmount = pTaxedAmount;
    }

    public void setTaxExempt(boolean pTaxExempt) {
        TaxExempt = pTaxExempt;
    }

    public void setTaxPercent(int pTaxPercent) {
        TaxPercent = pTaxPercent;
    }

    public void setTipAmount(String pTipAmount) {
        TipAmount = pTipAmount;
    }

    public void setTipPercent(int pTipPercent) {
        TipPercent = pTipPercent;
    }

    public void setTerminalId(String pTerminalId) {
        TerminalId = pTerminalId;
    }

    public void setTrack1Data(String pTrack1Data) {
        Track1Data = pTrack1Data;
    }

    public void setTrack2Data(String pTrack2Data) {
        Track2Data = pTrack2Data;
    }

    public void setTransactionHash(String pTransactionHash) {
        TransactionHash = pTransactionHash;
    }

    public void setTransactionId(String pTransactionId) {
        TransactionId = pTransactionId;
    }

    public void setTransactionNote(String pTransactionNote) {
        TransactionNote = pTransactionNote;
    }

    public void setTransactionType(String pTransactionType) {
        TransactionType = pTransactionType;
    }

    public void setTenderType(int pTenderType) {
        TenderType = pTenderType;
    }

    public void setVersion(String pVersion) {
        Version = pVersion;
    }

    public void setZipCode(String pZipCode) {
        ZipCode = pZipCode;
    }

    public void setLongitude(String pLongitude) {
        Longitude = pLongitude;
    }

    public void setLatitude(String pLatitude) {
        Latitude = pLatitude;
    }

    public void setE2EMode(int pE2EMode) {
        E2EMode = pE2EMode;
    }
    public void setE2EKsn(String pE2EKsn) {
        E2EKsn = pE2EKsn;
    }

    /**
     * Returns "1" whatever the transaction type is.
     */
    public String getACHTransactionTypeIntString() {
        return "1";
    }

    /**
     * "Sale" maps to "1" and "Return" to "2". Any other type gives "". A null TransactionType
     * throws.
     */
    public String getCashTransactionTypeIntString() {
        String  strTranType = "";

        if (TransactionType.equals("Sale"))
            strTranType = "1";
        else if (TransactionType.equals("Return"))
            strTranType = "2";

        return strTranType;
    }



    public String getAppVersion() {
        return AppVersion;
    }

    public void setAppVersion(String pAppVersion) {
        AppVersion = pAppVersion;
    }

    /**
     * Codes not listed in the switch give "". The same holds for the other AVS and CVV lookups
     * below.
     */
    public static String getAVSResultText_VI(char pAVSResult) {
        String  strResultText = "";

        switch (pAVSResult) {
            case 'A':
                strResultText = "Address matches, ZIP code does not";
                break;
            case 'B':
                strResultText = "Either 5-digit or 9-digit ZIP matches, address does not or not included in request";
                break;
            case 'C':
                strResultText = "Address and ZIP code not verified due to incompatible formats";
                break;
            case 'D':
                strResultText = "Address and ZIP code match";
                break;
            case 'I':
                strResultText = "Address not verified";
                break;
            case 'G':
                strResultText = "Address not verified for International transaction";
                break;
            case 'M':
                strResultText = "Address and ZIP code match";
                break;
            case 'N':
                strResultText = "Neither the ZIP nor the address matches";
                break;
            case 'R':
                strResultText = "Issuer's authorization system is unavailable, try again later";
                break;
            case 'S':
                strResultText = "AVS not supported at this time";
                break;
            case 'U':
                strResultText = "Unable to perform address verification because either address information is unavailable or Issuer does" +
                        "not support AVS";
                break;
            case 'W':
                strResultText = "Not applicable";
                break;
            case 'X':
                strResultText = "Not applicable";
                break;
            case 'Y':
                strResultText = "Address & 5-digit or 9-digit ZIP match";
                break;
            case 'Z':
                strResultText = "Either 5-digit or 9-digit ZIP matches, address does not or not included in request";
                break;
        }

        return strResultText;
    }

    public static String getAVSResultText_MC(char pAVSResult) {
        String  strResultText = "";

        switch (pAVSResult) {
            case 'A':
                strResultText = "Address matches, ZIP code does not";
                break;
            case 'N':
                strResultText = "Neither the ZIP nor the address matches";
                break;
            case 'R':
                strResultText = "Retry, system unable to process";
                break;
            case 'S':
                strResultText = "AVS not supported at this time";
                break;
            case 'U':
                strResultText = "No data from issuer/Authorization system";
                break;
            case 'W':
                strResultText = "For U.S. addresses, 9-digit ZIP code matches, but address does not; for address outside of U.S., the ZIP code matches, " +
                        "address does not";
                break;
            case 'X':
                strResultText = "Exact, all digits match 9-digit ZIP code";
                break;
            case 'Y':
                strResultText = "Exact, all digits match, 5-digit ZIP code";
                break;
            case 'Z':
                strResultText = "5-digit ZIP code matches, but address does not";
                break;
        }

        return strResultText;
    }

    public static String getAVSResultText_AX(char pAVSResult) {
        String  strResultText = "";

        switch (pAVSResult) {
            case 'A':
                strResultText = "Address only is correct";
                break;
            case 'N':
                strResultText = "Neither the ZIP nor the address matches";
                break;
            case 'R':
                strResultText = "System unavailable; retry";
                break;
            case 'S':
                strResultText = "AVS not supported at this time";
                break;
            case 'U':
                strResultText = "The necessary information is not available, account" +
                        "number is neither U.S. nor Canadian";
                break;
            case 'Y':
                strResultText = "Yes, address and ZIP code are both correct";
                break;
            case 'Z':
                strResultText = "ZIP code only is correct";
                break;
        }

        return strResultText;
    }

    public static String getAVSResultText_DI(char pAVSResult) {
        String  strResultText = "";

        switch (pAVSResult) {
            case 'A':
                strResultText = "Address and 5-digit ZIP code match";
                break;
            case 'N':
                strResultText = "Neither the ZIP nor the address matches";
                break;
            case 'R':
                strResultText = "Not used by Discover";
                break;
            case 'S':
                strResultText = "AVS not supported at this time";
                break;
            case 'T':
                strResultText = "9-digit ZIP code matches, but address does not";
                break;
            case 'U':
                strResultText = "Retry, system unable to process";
                break;
            case 'W':
                strResultText = "No data from issuer/authorization system";
                break;
            case 'X':
                strResultText = "Address and 9-digit ZIP code match";
                break;
            case 'Y':
                strResultText = "Address only matches";
                break;
            case 'Z':
                strResultText = "5-digit ZIP code matches, but address does not";
                break;
        }

        return strResultText;
    }

    /**
     * Dispatches "01" to _VI, "02" to _MC, "03" to _AX and "04" to _DI. Any other card type gives
     * "" without reading the code. A null card type throws.
     */
    public static String getAVSResultText(String pCardType, char pAVSResult) {
        String  strResultText = "";

        if (pCardType.equals("01")) {
            strResultText = getAVSResultText_VI(pAVSResult);
        } else if (pCardType.equals("02")) {
            strResultText = getAVSResultText_MC(pAVSResult);
        } else if (pCardType.equals("03")) {
            strResultText = getAVSResultText_AX(pAVSResult);
        } else if (pCardType.equals("04")) {
            strResultText = getAVSResultText_DI(pAVSResult);
        }

        return strResultText;
    }

    public static String getCVVResultText(char CVVCode) {
        String  strResultText = "";

        switch (CVVCode) {
            case 'M':
                strResultText="Match";
                break;
            case 'N':
                strResultText="No Match";
                break;
            case 'P':
                strResultText="Not Processed";
                break;
            case 'S':
                strResultText="CVV2 Should be on Card but Merchant Indicated not on Card";
                break;
            case 'U':
                strResultText="Issuer is not Certified for CVV Processing";
                break;
        }

        return strResultText;
    }

    /**
     * Captures for the current grand total.
     */
    public void setupAuthCapture(Context context) {
        setupAuthCapture(context, getGrandTotal());
    }

    /**
     * Turns this transaction into a "Force" for finalAmount. The Orig* fields must be copied
     * before TransactionId, type and amount are overwritten below, or the capture would refer to
     * itself.
     */
    public void setupAuthCapture(Context context, String finalAmount) {
        setOrigTransactionId(getTransactionId());
        setOrigTransactionType(getTransactionType());
        setOrigGrandTotal(getGrandTotal());
        setOrigApprovalCode(getApprovalCode());

        // New id from the "SequenceNumber" setting, left-padded with '0' to 9 characters.
        setTransactionId(Utils.leftPad(9, '0', Globals.getSetting(context, "SequenceNumber")));
        setTransactionType("Force");
        setSaleAmount(finalAmount);
        // Tax and tip are reset to zero before the totals are recalculated, so the new totals come
        // from finalAmount.
        setTaxAmount(Utils.formatCurrency(0));
        setTipAmount(Utils.formatCurrency(0));
        calculateSubTotal();
        calculateGrandTotal();
    }

    /**
     * A retried transaction carries a type prefixed with "Retry ". Six characters are stripped, so
     * "Retry Sale" becomes "Sale". A shorter type throws StringIndexOutOfBoundsException.
     */
    public void prepVoid() {
        if (getRetryTransaction()) {
            setRetryTransaction(false);
            setOrigTransactionType(getTransactionType().substring("Retry ".length()));
        } else {
            // The original type must be read before the type is overwritten with "Void" below.
            setOrigTransactionType(getTransactionType());
        }

        setTransactionType("Void");
        setOrigTransactionId(getTransactionId());
        setOrigGrandTotal(getGrandTotal());
        setOrigApprovalCode(getApprovalCode());
    }

    /**
     * Only tender type 4 can be voided. Every other tender returns false.
     */
    public boolean canBeVoided(Context pContext) {
        boolean isVoidable = false;

        switch (TenderType) {
            case 4:
                // Requires approval code "000" and one of the listed types. When the "Offline"
                // setting is on, the response must also be "APRVD-OFFLNE".
                if (ResponseCode.equals("000")
                        && (Response.equals("APRVD-OFFLNE") || !Globals.isSettingOn(pContext, "Offline"))
                        && (TransactionType.equals("Sale") || TransactionType.equals("Force") || TransactionType.equals("Return")))
                    isVoidable = true;
                break;
        }

        return isVoidable;
    }


    /**
     * Records the current id and type as the originals. TransactionType is left unchanged, so
     * prepVoid strips the "Retry " prefix only where that prefix is present.
     */
    public void prepRetry() {
        setRetryTransaction(true);
        setOrigTransactionId(getTransactionId());
        setOrigTransactionType(getTransactionType());
    }



    /**
     * Only tender type 4 qualifies. It must be online, one of the four types, and carry a
     * no-response code from isNoResponse.
     */
    public boolean canBeRetried(Context pContext) {
        boolean isRetryable = false;

        switch (TenderType) {
            case 4:
                if (!Globals.isSettingOn(pContext, "Offline")
                        && (TransactionType.equals("Charge") || TransactionType.equals("Refund") || TransactionType.equals("Sale") || TransactionType.equals("Return"))
                        && isNoResponse())
                    isRetryable = true;
                break;
        }

        return isRetryable;
    }

    /**
     * Tender type 4, approved with "000", online, and only "Sale" or "Force". A "Return" cannot
     * itself be returned.
     */
    public boolean canBeReturned(Context pContext) {
        boolean isReturnable = false;

        switch (TenderType) {
            case 4:
                if (ResponseCode.equals("000")
                        && !Globals.isSettingOn(pContext, "Offline")
                        && (TransactionType.equals("Sale") || TransactionType.equals("Force")))
                    isReturnable = true;
                break;
        }
        return isReturnable;
    }


    /**
     * Tender 4 allows "Sale"/"Return" and tender 5 allows "Charge"/"Refund". This check does not
     * read the "Offline" setting.
     */
    public boolean canSaveToOffline() {
        boolean canSaveToOffline = false;
        switch(TenderType){
            case 4:
                if(TransactionType.equals("Sale") || TransactionType.equals("Return")){
                    canSaveToOffline = true;
                }
                break;
            case 5:
                if(TransactionType.equals("Charge") || TransactionType.equals("Refund")){
                    canSaveToOffline = true;
                }
                break;
        }

        return canSaveToOffline;
    }

    /**
     * Only FE0, FE1, FE3, FE4 and FE7 count. Other FE codes are not treated as no response. A null
     * ResponseCode throws.
     */
    public boolean isNoResponse() {
        return ResponseCode.equals("FE4") || ResponseCode.equals("FE0")
                || ResponseCode.equals("FE1") || ResponseCode.equals("FE3")
                || ResponseCode.equals("FE7");
    }

    /**
     * Stores the caller's list itself, so later changes to that list show through getLineItems.
     */
    public void setLineItems(ArrayList<TransactionLineItem> pLineItems) {
        LineItems = pLineItems;
    }

    public ArrayList<TransactionLineItem> getLineItems() {
        return LineItems;
    }

    /**
     * Exact, case-sensitive match on the stored type code. An unknown code, including a "Retry
     * "-prefixed type, gives "".
     */
    public static String getTransactionTypeName(String pCode, Context context) {
        String  strPref = "";

        Resources res = context.getResources();
        if (pCode.equals("Sale"))
            strPref = res.getString(R.string.Sale);
        else if (pCode.equals("Return"))
            strPref = res.getString(R.string.Return);
        else if (pCode.equals("Auth Only"))
            strPref = res.getString(R.string.Auth_Only);
        else if (pCode.equals("Force"))
            strPref = res.getString(R.string.Force);
        else if (pCode.equals("Void"))
            strPref = res.getString(R.string.Void);
        else if (pCode.equals("Retry"))
            strPref = res.getString(R.string.Retry);
        else if (pCode.equals("L-Void"))
            strPref = res.getString(R.string.Local_Void);
        else if (pCode.equals("Charge"))
            strPref = res.getString(R.string.Charge);
        else if (pCode.equals("Refund"))
            strPref = res.getString(R.string.Refund);
        else if (pCode.equals("BalanceInquiry"))
            strPref = res.getString(R.string.Balance_Inquiry);
        else if (pCode.equals("Activate"))
            strPref = res.getString(R.string.Activate);
        else if (pCode.equals("AddValue"))
            strPref = res.getString(R.string.Add_Value);
        else if (pCode.equals("Deactivate"))
            strPref = res.getString(R.string.Deactivate);

        return strPref;
    }

    /**
     * Picks the PIN wording when the shared static flag is set, then wraps the text to
     * nWidthInChars.
     */
    public static String getIssuerAgreement(Context context, int nWidthInChars) {
        Resources res = context.getResources();
        String strIssuerAgreement;
        if(IsPinEntered){
            strIssuerAgreement = Utils.formatTextMultiLine(res.getString(R.string.Issuer_Agreement_Pin), nWidthInChars, true);
        }
        else{
            strIssuerAgreement = Utils.formatTextMultiLine(res.getString(R.string.Issuer_Agreement), nWidthInChars, true);
        }
        return strIssuerAgreement;
    }

    /**
     * Same choice of text as getIssuerAgreement, but returned without wrapping.
     */
    public static String getIssuerAgreement_html(Context context) {
        Resources res = context.getResources();
        String strIssuerAgreement;
        if(IsPinEntered){
            strIssuerAgreement = res.getString(R.string.Issuer_Agreement_Pin);
        }
        else{
            strIssuerAgreement = res.getString(R.string.Issuer_Agreement);
        }
        return strIssuerAgreement;
    }

    public int getCardInputMethod() {
        return cardInputMethod;
    }

    public void setCardInputMethod(int cardInputMethod) {
        this.cardInputMethod = cardInputMethod;
    }
}

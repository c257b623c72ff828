package com.belberen.utils;

import com.belberen.deviceutils.DeviceUtils;
import com.belberen.deviceutils.PeripheralDevice;
import java.util.ArrayList;
import java.util.Calendar;

public class Transaction {

	public static final int RECORD_SIZE = 850;

	public static final String TRANSACTION_SEPERATOR = "\u0003";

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
	private int cardNumberLength = 0;
	private int cardInputMethod = 0;

	// Authorized Response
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

	private int CARD_PAYMENT_METHOD_CREDIT = 0;
	private int CARD_PAYMENT_METHOD_DEBIT = 1;
	private int CARD_PAYMENT_METHOD_EMVCREDIT = 2;
	private int CARD_PAYMENT_METHOD_EMVDEBIT = 3;

	public Transaction() {
		reInit();
	}

	public Transaction(Transaction trans) {
		String s = trans.toString();
		loadString(s);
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

}

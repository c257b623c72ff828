package com.belberen.utils;

import android.content.Context;
import android.content.res.Resources;

import com.belberen.base.R;
import java.util.Dictionary;
import java.util.Vector;

public class Transaction {

	// Raw transaction information
	private String SaleAmount;
	private String ClerkNumPrompt;
	private String ClerkNum;
	private String InvoiceNumPrompt;
	private String InvoiceNum;
	private String Address;
	private String ZipCode;
	private String FullName;

	// Parsed transaction information
	private String ApprovalCode;
	private String ResponseCode;
	private String Response;
	private char AVSResponse;
	private char CVVResponse;
	private byte CVVBypassReason;
	private String GrandTotal;
	private String ItemAmount;
	private int ItemQuantity;
	private int PurchaseLevel;
	private String PurchaseCode;
	private String TaxAmount;
	private String TaxedAmount;
	private String SubTotal;
	private String TransactionType;
	private String CustomerNum;
	private boolean TaxExempt;
	private String TipAmount;
	private String BankAccountType;
	private String CardType;
	private String EMVRequestData;
	private int CardPaymentMethod;
	
	// card payment methods
	private int CARD_PAYMENT_METHOD_CREDIT;
	// EMV
	private int CARD_PAYMENT_METHOD_EMVCREDIT;
	private int CARD_PAYMENT_METHOD_EMVDEBIT;
	
	// receipt types
	private int TIP_RECEIPT;
	private int MERCHANT_RECEIPT;
	private int MERCHANT_RECEIPT_FIRST_HALF;
	private int MERCHANT_RECEIPT_SECOND_HALF;
	
	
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
 
}

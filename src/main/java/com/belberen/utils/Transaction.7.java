package com.belberen.utils;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.belberen.base.R;
import java.util.Vector;

/**
 * Holds the fields of one transaction and renders them as text or HTML receipts. Which rows appear
 * depends on the receipt type, the brand and the settings.
 */
public class Transaction {
	private char   AVSResponse;
	private String Address;
	private String ApprovalCode;
	private String BankAccountType;
	private byte   CVVBypassReason;
	private char   CVVResponse;
	private String CardNumber;
	private String CardType;
	private String ClerkNum;
	private String ClerkNumPrompt;
	private String CustomerNum;
	private String DateAndTime;
	private String FullName;
	private String GrandTotal;
	private String InvoiceNum;
	private String InvoiceNumPrompt;
	private String ItemAmount;
	private int    ItemQuantity;
	private String PurchaseCode;
	private int    PurchaseLevel;
	private String RecurringFrequency;
	private String RecurringNumberOfPayments;
	private String RecurringEffectiveDate;
	private String Response;
	private String SaleAmount;
	private String SubTotal;
	private String TaxAmount;
	private boolean TaxExempt;
	private String TipAmount;
	private String TransactionType;
	private String ZipCode;
	
	private int    MERCHANT_RECEIPT;
	private int    MERCHANT_RECEIPT_FIRST_HALF;
	private int    MERCHANT_RECEIPT_SECOND_HALF;
	private int    TIP_RECEIPT;
	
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
			addReceiptHeaderLines_html(context, creditReceiptVector, receiptType);
			// The second half of a split merchant receipt holds no card or amount rows. It carries
			// only the signature block and the footer.
			if (receiptType != MERCHANT_RECEIPT_SECOND_HALF) {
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
					creditReceiptVector.addElement("<table>");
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
			creditReceiptVector.addElement("<table>");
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
			achReceiptVector.addElement(Utils.formatLabelContentPair(res.getString(R.string.Auth_Option_Colon), "res.getString(R.string.ntil Revoked", charsPerLine));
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
			achReceiptVector.addElement("<tr><td>" + res.getString(R.string.Auth_Option_Colon) + "</td><td></td><td align=right>" + "res.getString(R.string.ntil Revoked" + "</td></tr>");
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
		achReceiptVector.addElement("<table>");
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

}

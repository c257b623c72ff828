package com.belberen.utils;

import android.content.Context;

import com.belberen.base.R;
import com.belberen.deviceutils.DeviceUtils;
import java.util.Vector;

public class Transaction {
	private String Version;
	private String PosDevId;
	private int TipPercent;
	private int TaxPercent;
	private String PurchaseCode;
	private boolean RetryTransaction;
	private String MerchantId;
	private int PurchaseLevel;
	private String InquiryFlag;
	private String TransactionType;
	private String Track1Data;
	private String Track2Data;
	private boolean CardPresent;
	private String KSN;
	private int CardPaymentMethod;
	private String CardReaderType;
	private String ExpDate;
	private String PINBlock;
	private String CVVCode;
	private byte CVVBypassReason;
	/**
	 * Static, so this flag is shared by every Transaction rather than held per instance.
	 */
	private static boolean IsPinEntered;
	private String ClerkNumPrompt;
	private String ClerkNum;
	private String InvoiceNumPrompt;
	private String InvoiceNum;
	private String CustomerNum;
	private int ItemQuantity;
	private String ReferenceNumber;
	private String ItemAmount;
	private String OrigApprovalCode;
	private String OrigTransactionId;
	private String TransactionId;
	private String DateAndTime;
	private String TerminalId;
	private String TransactionNote;
	private String OrigTransactionType;
	private String CardNumber;
	private String FullName;
	private String ZipCode;
	private String Address;
	private String City;
	private String State;
	private String Longitude;
	private String Latitude;
	private String ResponseCode;
	private String ApprovalCode;
	private String Response;
	private String AuthorizedAmount;
	private String GrandTotal;
	private String OrigGrandTotal;
	private String SubTotal;
	private boolean TaxExempt;
	private String SettlementAmount;
	private String TaxAmount;
	private String TaxedAmount;
	private String TipAmount;
	private String SaleAmount;
	private String CashBackAmount;
	private String DataSource;
	private char AVSResponse;
	private char CVVResponse;
	private String CardType;
	private String EMVRequestData;
	private String EMVResponseData;
	private String EMVFallBackIndicator;
	private int E2EMode;
	private String E2EKsn;	
	private String CheckNumber;
	private String BankRoutingNumber;
	private String BankAccountNumber;
	private String BankAccountType;	
	private String RecurringFrequency;
	private String RecurringNumberOfPayments;
	private String RecurringEffectiveDate;
	private int TenderType;

	// Receipt types
	private int TIP_RECEIPT;
	private int MERCHANT_RECEIPT;
	private int CUSTOMER_RECEIPT;
	private int CUSTOMER_RECEIPT_NO_HEADER_TRAILER;
	private int MERCHANT_RECEIPT_FIRST_HALF;
	private int MERCHANT_RECEIPT_SECOND_HALF;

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
		// Over 4 characters, only the last 3 are returned, so "123456" gives "456". A value of
		// exactly 4 characters is returned whole.
		return this.TransactionId.length() > 4 ? this.TransactionId.substring(this.TransactionId.length() - 3) : this.TransactionId;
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

	/**
	 * Set only by setCardNumber, and only for an all-digit number longer than 8 characters;
	 * otherwise it keeps its earlier value, or 0 if never set. It is read only when CardNumber is
	 * exactly 4 characters.
	 */
	private int cardNumberLength;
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
	
}

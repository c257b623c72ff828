package com.belberen.utils;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;

import com.belberen.base.R;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class represents the information that needs to be stored for each transaction.
 * It specifies the various fields to read and write
 *
 */
public class Transaction
{
	private String	DateAndTime;
	private String InvoiceNum;
	private String PurchaseCode;
	private String Address;
	private String ZipCode;
	private String CustomerNum;
	private String ClerkNum;
	
	private boolean TaxExempt;
	
	private int PurchaseLevel;
	
	private boolean CardPresent;
	
	private char AVSResponse;
	
	private char CVVResponse;
	
	
	private String TransactionId;
	
	private String InvoiceNumPrompt;
	private String ClerkNumPrompt;
	
	private String SaleAmount;
	private String TaxAmount;
	private String SubTotal;
	private String TipAmount;
	private String TaxedAmount;
	private String ItemAmount;
	private String GrandTotal;
	private String CheckNumber;
	private int ItemQuantity;
	
	private String TransactionNote;
	
	private int TenderType;
	
	private String TransactionHash;
	
	private int CUSTOMER_RECEIPT_NO_HEADER_TRAILER;

	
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
		// repeated name keeps its last value. A pair without "=" throws and ends all parsing here,
		// so the pairs read before it stay and the device info may not be read at all. An empty
		// setting is such a case. Text after a second "=" in a pair is dropped.
		try
		{
			String paramName = "";
			String paramValue = "";
					
			String info = Globals.getSetting(context, "MerchantProcessorInfo");
			
			String[] parameters = info.split("&");
			for(int i = 0; i < parameters.length; i++)
			{
				String[] keyValuePair = parameters[i].split("=");
				paramName = keyValuePair[0].toUpperCase();
				paramValue = keyValuePair[1];
				
				vMerchantProcessorInfo.put(paramName, paramValue);
			}
	
			info = Globals.getSetting(context, "DeviceProcessorInfo");
			
			parameters = info.split("&");
			for(int i = 0; i < parameters.length; i++)
			{
				String[] keyValuePair = parameters[i].split("=");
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
}

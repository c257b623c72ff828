package com.belberen.utils;

import android.content.Context;
import android.content.res.Resources;

import com.belberen.base.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds one transaction's fields and appends its receipt header and footer lines to a
 * caller-supplied Vector. The plain variants center text to a column width, and the _html variants
 * emit three-column table rows instead.
 */
public class Transaction  {

	private int TIP_RECEIPT;
	private int CUSTOMER_RECEIPT_NO_HEADER_TRAILER;

	private String PosDevId;
	private String TransactionId;
	private String DateAndTime;
	private String TransactionNote;
	private int TenderType;
	private String EMVRequestData;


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
					// uppercased. A token without "=" throws and ends parsing: pairs already read
					// are kept, later ones are dropped, and a failure in the merchant string skips
					// the device string entirely. A value is cut at any second "=".
					try {
						tokens = Globals.getSetting(ctx, "MerchantProcessorInfo").split("&");
						for(int i=0; i<tokens.length; i++)      // expected format is
						{                                       // PropertyID=NNNNN&PropertyValue1=AAAAAA
						    String[] values = tokens[i].split("=");
							vMerchantProcessorInfo.put(values[0].toUpperCase(), values[1]);
						}
			
						tokens = Globals.getSetting(ctx, "DeviceProcessorInfo").split("&");
						for(int i=0; i<tokens.length; i++)      // expected format is
						{                                       // PropertyID=NNNNN&PropertyValue1=AAAAAA
						    String[] values = tokens[i].split("=");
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
        
        String transVerification=Utils.extractStringFromTag(EmvTags, "DF28");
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
	        // If the stored date does not parse as dd/MM/yyyy HH:mm:ss, the calendar keeps the
	        // current time and the receipt shows that instead. A value that does parse is
	        // reprinted in the same pattern.
	        try {
	        SimpleDateFormat sFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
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
			        SimpleDateFormat sFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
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

}

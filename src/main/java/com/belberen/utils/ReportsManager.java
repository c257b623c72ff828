/*
 * Reads the current day's transactions once at construction, keeps the approved ones, and turns
 * them into report rows per tender and, in the RBM variant, per card type. getReportFields and
 * getReportFieldsRBM decode a SHOW_ bitmask into a detail level and a set of tender types, then
 * call getTotalsField or getTotalsFieldRBM once per row. Each builder filters approvedTrans and
 * sums counts and amounts as integers scaled by 10 to the power Globals.numberOfDecimals. It can
 * also inflate a detail view for each matching transaction, and it fills a freshly inflated row
 * layout. The two variants differ in what they add up and how they label rows.
 */
package com.belberen.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;

import com.belberen.base.R;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

public class ReportsManager {

	/**
	 * Each flag is a distinct power of two, so flags are combined with | and tested with &; for
	 * example SHOW_CASH | SHOW_GRAND_TOTAL is 0x0A.
	 */
	public final static int SHOW_ALL_TENDER			= 0x00000001;
	public final static int SHOW_GRAND_TOTAL		= 0x00000002;
	public final static int SHOW_ACH				= 0x00000004;
	public final static int SHOW_CASH				= 0x00000008;
	public final static int SHOW_CHECK				= 0x00000010;
	public final static int SHOW_CREDIT				= 0x00000020;
	public final static int SHOW_GIFT				= 0x00000040;
	public final static int SHOW_FULL_DETAIL		= 0x00000080;
	public final static int SHOW_SHORT_DETAIL		= 0x00000100;
	public final static int SHOW_CLERK_NUMBER		= 0x00000200;
	public final static int SHOW_VISA				= 0x00000400;
	public final static int SHOW_MASTERCARD			= 0x00000800;
	public final static int SHOW_AMERICAN_EXPRESS	= 0x00001000;
	public final static int SHOW_DISCOVER			= 0x00002000;
	public final static int SHOW_DINERS_CLUB		= 0x00004000;
	public final static int SHOW_JCB				= 0x00008000;
	
	private Context mContext;
    Enumeration<Transaction> approvedTransStatic = null;
    /**
     * Within this class only the constructor path adds to it, and every totals builder reads it,
     * so the report reflects the transactions present when the manager was created.
     */
    ArrayList<Transaction> approvedTrans = new ArrayList<Transaction>();
	private StringBuffer report;
	private Vector<Transaction> transactionVector;
	
	public ReportsManager(Activity activity) {
		mContext = activity;
		readTransactions();
	}
	
	private void readTransactions() {
		transactionVector = new Vector<Transaction>();
		Globals.checkMaintenance(mContext);
		// Globals.checkMaintenance is called first; the transactions are then loaded from
		// CurrentDay.dat into a fresh vector.
		Globals.getAllTransactions(mContext, transactionVector, "CurrentDay.dat");
		getApprovedTransactions1(transactionVector);
	}
	
	private Enumeration<Transaction> getApprovedTransactions(Vector<Transaction> allTransactions) {		
		Vector<Transaction> approvedTransactions = new Vector<Transaction>();
		Enumeration<Transaction> allTrans = allTransactions.elements();
		while (allTrans.hasMoreElements()) {
			Transaction trans = allTrans.nextElement();
			String respCode = trans.getResponseCode();
			String transType = trans.getTransactionType();
			if (respCode.equals("000") && !transType.equals("Void") && !transType.equals("Auth Only"))
				approvedTransactions.addElement(trans);
		}
		return approvedTransactions.elements();
	}
	
	/**
	 * A transaction counts as approved when its response code is "000" and its type is neither
	 * Void nor Auth Only. Matches are appended to approvedTrans in the order of the loaded vector,
	 * and both getters are dereferenced directly, so every transaction must return non-null
	 * values.
	 */
	private void getApprovedTransactions1(Vector<Transaction> allTransactions) {
		Vector<Transaction> approvedTransactions = new Vector<Transaction>();
		for (int i = 0; i < allTransactions.size(); i++) {
			Transaction trans = allTransactions.get(i);
			String respCode = trans.getResponseCode();
			String transType = trans.getTransactionType();
			if (respCode.equals("000") && !transType.equals("Void") && !transType.equals("Auth Only"))
				approvedTrans.add(trans);
		}
		
	}
	
	/**
	 * Every matching transaction raises transactionQuantity. Only Sale, Force and Charge add to
	 * sales, tips and taxes, only Return and Refund add to returns, and the net total is sales
	 * minus returns. With two decimals, a sale of "12.50" adds 1250 and a refund of "2.00" adds
	 * 200, so the total is 1050. A row is returned even when nothing matches.
	 */
	private ReportsListItemLayout getTotalsField(int tenderType, int type, String cardType, String clerkNumber) {
		Resources res = mContext.getResources();
		LayoutInflater layoutFactory = LayoutInflater.from(mContext);
		ReportsListItemLayout item = (ReportsListItemLayout) layoutFactory.inflate(R.layout.reports_listitem_layout, null);

		int saleQuantity = 0;
		int saleAmount = 0;
		int returnQuantity = 0;
		int returnAmount = 0;
		int taxQuantity = 0;
		int taxAmount = 0;
		int tipQuantity = 0;
		int tipAmount = 0;
		int transactionQuantity = 0;
		int total = 0;
		Vector<ReportsDetailsItem> details = new Vector<ReportsDetailsItem>(); 
		int count = approvedTrans.size();
		for (int i = 0; i < count; i++) {
			Transaction trans = approvedTrans.get(i);
			String transType = trans.getTransactionType();
			// tender type 0 means all tenders, 4 is credit card, card type "00" means all cards
			if ((tenderType == 0 || trans.getTenderType() == tenderType) && 
				(tenderType != 4 || 
						cardType.equals("00") || 
						trans.getCardType().equals(cardType)) &&
				(clerkNumber.equals("") || clerkNumber.equals(trans.getClerkNum()))) {
				if (type != 0) {
					ReportsDetailsItem detail = (ReportsDetailsItem) layoutFactory.inflate(R.layout.reports_detailsitem, null);
					detail.loadTransactionDetails(trans, type==2);
					details.add(detail);
				}
				transactionQuantity++;
				if (transType.equals("Sale") || transType.equals("Force") || transType.equals("Charge")) {
					saleQuantity++;
					// Math.round on a double yields a long, and the compound += narrows it back to
					// int, while tip and tax below need an explicit cast.
					saleAmount += Math.round(Utils.parseDouble(trans.getGrandTotal())*(int)Math.pow(10, Globals.numberOfDecimals));
					int tip = (int)Math.round(Utils.parseDouble(trans.getTipAmount())*(int)Math.pow(10, Globals.numberOfDecimals));
					int tax = (int)Math.round(Utils.parseDouble(trans.getTaxAmount())*(int)Math.pow(10, Globals.numberOfDecimals));
					// Tip and tax quantities count only sales with a positive tip or tax, not all
					// sales.
					if (tip > 0) {
						tipQuantity++;
						tipAmount += tip;
					}
					if (tax > 0) {
						taxQuantity++;
						taxAmount += tax;
					}					
				} else if (transType.equals("Return") || transType.equals("Refund")) {
					returnQuantity++;
					returnAmount += Math.round(Utils.parseDouble(trans.getGrandTotal())*(int)Math.pow(10, Globals.numberOfDecimals));
				}
			}
		}
		total = saleAmount - returnAmount;
		if (tenderType == 0) {
			item.setTitle(res.getString(R.string.All_Tenders_Total));			
		} else {
			item.setTitle(mContext.getResources().getString(SettingsConstants.TenderTypeText[tenderType]));
		}
		item.setSalesParams(saleQuantity, saleAmount);
		item.setReturnParams(returnQuantity, returnAmount);
		item.setTaxParams(taxQuantity, taxAmount);
		item.setTipParams(tipQuantity, tipAmount);
		item.setTotalParams(transactionQuantity, total);
		if (type == 0 || details.size() == 0) {
			item.hideDetails();
		} else {
			item.setDetails(details);
			item.toggleDetails(false);
		}
		return item;
	}
	
	/**
	 * Only sales with a non-zero settlement amount count, and they add that settled amount, not
	 * the grand total; returns still add their grand total. For a sale settled at 1150 with tax
	 * 150 and tip 100, SUBTOTAL shows 1150 and COMPRA shows the base of 900. The method returns
	 * null when a non-zero tender has neither sales nor returns.
	 */
	private ReportsListItemLayoutRBM getTotalsFieldRBM(int tenderType, int type, String cardType, String clerkNumber) {
		LayoutInflater layoutFactory = LayoutInflater.from(mContext);
		ReportsListItemLayoutRBM item = (ReportsListItemLayoutRBM) layoutFactory.inflate(R.layout.reports_listitem_layout_rbm, null);

		int saleQuantity = 0; // Total number of sales
		int saleAmount = 0; // Total sales amount (IVA + propina + tarifa BASE)
		int returnQuantity = 0; // Total number of returns
		int returnAmount = 0; // Total anulaciones amount
		int taxQuantity = 0;
		int taxAmount = 0; // Total tax charged
		int taxedAmount = 0;
		int tipQuantity = 0;
		int tipAmount = 0; // Total tip given
		int total = 0;
		Vector<ReportsDetailsItem> details = new Vector<ReportsDetailsItem>(); 
		int count = approvedTrans.size();
		for (int i = 0; i < count; i++) {
			Transaction trans = approvedTrans.get(i);
			String transType = trans.getTransactionType();
			if ((tenderType == 0 || trans.getTenderType() == tenderType) && 
				(tenderType != 4 || 
						cardType.equals("00") || 
						trans.getCardType().equals(cardType)) &&
				(clerkNumber.equals("") || clerkNumber.equals(trans.getClerkNum()))) {
				if (type != 0) {
					ReportsDetailsItem detail = (ReportsDetailsItem) layoutFactory.inflate(R.layout.reports_detailsitem, null);
					detail.loadTransactionDetails(trans, type==2);
					details.add(detail);
				}
				
				// The power is truncated to int before it widens back to double, so the scaled
				// values stay whole.
				double multiplier = (int)Math.pow(10, Globals.numberOfDecimals);
				double transactionAmount = Math.round(Utils.parseDouble(trans.getGrandTotal())*multiplier);
				double settledAmount = Math.round(Utils.parseDouble(trans.getSettlementAmount())*multiplier);
				if (transType.equals("Sale") || transType.equals("Force") || transType.equals("Charge")) {
					if (settledAmount != 0) {
						saleQuantity++;
						saleAmount += settledAmount;
						int tax = (int)Math.round(Utils.parseDouble(trans.getTaxAmount())*multiplier);
						int taxed = (int)Math.round(Utils.parseDouble(trans.getTaxedAmount())*multiplier);
						int tip = (int)Math.round(Utils.parseDouble(trans.getTipAmount())*multiplier);
						if (tax > 0) {
							taxQuantity++;
							taxAmount += tax;
							// The taxed base is summed only for sales that carry positive tax.
							taxedAmount += taxed;
						}
						if (tip > 0) {
							tipQuantity++;
							tipAmount += tip;
						}
					}
				} else if (transType.equals("Return") || transType.equals("Refund")) {
					returnQuantity++;
					returnAmount += transactionAmount;
				}
			}
		}
		// Base amount: settled sales minus their tax and tip.
		total = saleAmount-taxAmount-tipAmount;
		// Tender 0 always yields a row so that the grand total appears even when it is empty.
		if (tenderType == 0 || saleQuantity > 0 || returnQuantity > 0){
		
			item.setCardType(cardType);
			item.setTenderType(tenderType);
			if (tenderType == 0) {
				item.setTitle("GRAN TOTAL");			
			} else if (tenderType != 4){
				item.setTitle(mContext.getResources().getString(SettingsConstants.TenderTypeText[tenderType]));
			} else {
				item.setTitle(Utils.getCardTypeLongName(cardType).toUpperCase());
			}
			// COMPRA receives the base amount and SUBTOTAL the full settled amount, both with the
			// sale count.
			item.setSalesParams(saleQuantity, total);
			item.setReturnParams(returnQuantity, returnAmount);
			item.setTaxParams(taxQuantity, taxAmount);
			item.setTaxedTotal(taxedAmount);
			item.setTipParams(tipQuantity, tipAmount);
			item.setTotalParams(saleQuantity, saleAmount);
			if (type == 0 || details.size() == 0) {
				item.hideDetails();
			} else {
				item.setDetails(details);
				item.toggleDetails(false);
			}

		} else {
			item = null;
		}
		return item;
	}
	
	public String getReport() {
		return (report!=null?new String(report):null);
	}
	
	/**
	 * SHOW_FULL_DETAIL takes precedence when both detail flags are set, and SHOW_ALL_TENDER
	 * expands to the five tender flags. Rows are appended in a fixed order, tenders 1 to 5 and
	 * then the grand total 0, whatever the bit order. A row is added for each set flag even when
	 * no transaction matches, and selectedCardType only filters the tender-4 row.
	 */
	public Vector<ReportsListItemLayout> getReportFields(int showFlags, String clerkNumber, String selectedCardType) {
		
		Vector<ReportsListItemLayout> vector = new Vector<ReportsListItemLayout>();
		
		// 0 = no details, 1 = short details, 2 = full details
		int detailType = 0;
		if ((showFlags & SHOW_FULL_DETAIL) != 0) detailType = 2;
		else if ((showFlags & SHOW_SHORT_DETAIL) != 0) detailType = 1;
		
		if ((showFlags & SHOW_ALL_TENDER) != 0) {
			showFlags |= (SHOW_ACH | SHOW_CASH | SHOW_CHECK | SHOW_CREDIT | SHOW_GIFT); 
		}
		
		if ((showFlags & SHOW_ACH) != 0) {
			vector.add(getTotalsField(1, detailType, selectedCardType, clerkNumber));
		}
		
		if ((showFlags & SHOW_CASH) != 0) {
			vector.add(getTotalsField(2, detailType, selectedCardType, clerkNumber));
		}
		
		if ((showFlags & SHOW_CHECK) != 0) {
			vector.add(getTotalsField(3, detailType, selectedCardType, clerkNumber));
		}
		
		if ((showFlags & SHOW_CREDIT) != 0) {
			ReportsListItemLayout item = null;
			item = getTotalsField(4, detailType, selectedCardType, clerkNumber);
			vector.add(item);
		}
		
		if ((showFlags & SHOW_GIFT) != 0) {
			vector.add(getTotalsField(5, detailType, selectedCardType, clerkNumber));
		}
		
		if ((showFlags & SHOW_GRAND_TOTAL) != 0) {
			vector.add(getTotalsField(0, detailType, selectedCardType, clerkNumber));
		}
		
		return vector;
	}
	
	/**
	 * Only the credit and grand-total flags produce rows here. There is one credit row for each
	 * entry of SettingsConstants.cardTypes, in the order its keys() yields them, and null rows for
	 * card types with no sales or returns are skipped.
	 */
	public Vector<ReportsListItemLayoutRBM> getReportFieldsRBM(int showFlags, String clerkNumber) {
		
		Vector<ReportsListItemLayoutRBM> vector = new Vector<ReportsListItemLayoutRBM>();
		
		int detailType = 0;
		if ((showFlags & SHOW_FULL_DETAIL) != 0) detailType = 2;
		else if ((showFlags & SHOW_SHORT_DETAIL) != 0) detailType = 1;
		
		if ((showFlags & SHOW_ALL_TENDER) != 0) {
			showFlags |= (SHOW_ACH | SHOW_CASH | SHOW_CHECK | SHOW_CREDIT | SHOW_GIFT); 
		}
		
		if ((showFlags & SHOW_CREDIT) != 0) {
			Enumeration<String> e = SettingsConstants.cardTypes.keys();
			while (e.hasMoreElements()) {
				String cardTypeID = SettingsConstants.cardTypes.get(e.nextElement()).mId;
				ReportsListItemLayoutRBM item = getTotalsFieldRBM(4, detailType, cardTypeID, clerkNumber);
				if (item != null) {
					vector.add(item);
				}
			}
		}
		
		if ((showFlags & SHOW_GRAND_TOTAL) != 0) {
			// The "00" card type has no effect for tender 0, because the card filter applies only
			// to tender 4; this row is never null.
			vector.add(getTotalsFieldRBM(0, detailType, "00", clerkNumber));
		}
		
		return vector;
	}
}

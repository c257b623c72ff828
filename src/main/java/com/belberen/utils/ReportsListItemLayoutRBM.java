/*
 * Shows one tender's totals as a reports list row and renders the same figures as a fixed-width
 * text receipt or as HTML table rows. onFinishInflate binds the child views. A caller such as
 * ReportsManager then fills them through the setters, which format scaled integer amounts with
 * Utils.formatCurrency into TextViews. The receipt builders read those TextViews back as text and
 * keep no raw numbers, so the setters must run before getReceipt or getReceipt_html. Detail rows
 * are the children between the details header and the sales layout, and mShowDetails decides
 * whether the screen and both receipts include them.
 */
package com.belberen.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belberen.base.R;

import java.util.Vector;

public class ReportsListItemLayoutRBM extends LinearLayout implements View.OnClickListener {
	private ImageView mIcon;
	private TextView mTenderType;
	private TextView mSaleQuantity;
	private TextView mSaleTotal;
	private TextView mReturnQuantity;
	private TextView mReturnTotal;
	private TextView mTaxQuantity;
	private TextView mTaxTotal;
	private TextView mTipQuantity;
	private TextView mTipTotal;
	private TextView mTotalQuantity;
	private TextView mNetTotal;
	private TextView mDetailsHeader;
	private LinearLayout mSalesLayout;
	/**
	 * Set to true by onFinishInflate and changed by toggleDetails and hideDetails; the receipt
	 * builders add the details section only while it is true.
	 */
	private boolean mShowDetails;
	private String mCardType;
	/**
	 * Picks the receipt heading: 0 gives GRAN TOTAL plus the TOTAL BASE DEVOLUCION footer, 4 uses
	 * the long name of mCardType, and any other value indexes SettingsConstants.TenderTypeText.
	 */
	private int mTenderTypeInt;
	/**
	 * Scaled integer taxed base, printed only in the footer for tender type 0.
	 */
	private int mTaxedTotal;

	public ReportsListItemLayoutRBM(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mIcon = (ImageView) findViewById(R.id.reportitem_icon);
		mTenderType = (TextView) findViewById(R.id.reportitem_tendertype);
		mSaleQuantity = (TextView) findViewById(R.id.reportitem_salesquantity);
		mSaleTotal = (TextView) findViewById(R.id.reportitem_salestotal);
		mReturnQuantity = (TextView) findViewById(R.id.reportitem_returnsquantity);
		mReturnTotal = (TextView) findViewById(R.id.reportitem_returnstotal);
		mTaxQuantity = (TextView) findViewById(R.id.reportitem_taxquantity);
		mTaxTotal = (TextView) findViewById(R.id.reportitem_taxtotal);
		mTipQuantity = (TextView) findViewById(R.id.reportitem_tipsquantity);
		mTipTotal = (TextView) findViewById(R.id.reportitem_tipstotal);
		mTotalQuantity = (TextView) findViewById(R.id.reportitem_totalsquantity);
		mNetTotal = (TextView) findViewById(R.id.reportitem_nettotal);
		mDetailsHeader = (TextView) findViewById(R.id.reportitem_detailsheader);
		// Clicking the header is the only on-screen way to expand or collapse the detail rows.
		mDetailsHeader.setOnClickListener(this);
		mSalesLayout = (LinearLayout) findViewById(R.id.reportitem_saleslayout);
		// Rows start expanded; ReportsManager collapses them with toggleDetails(false) right after
		// setDetails.
		mShowDetails = true;
	}
	
	public void onClick(View v) {
		if (v == mDetailsHeader)
			toggleDetails(!mShowDetails);
	}
	
	/**
	 * The detail rows are whatever children sit after the header and before the sales layout. With
	 * the header at index 2 and three rows inserted, the rows are at 3, 4 and 5, the sales layout
	 * moves to 6, and the loop covers 3 up to 6 exclusive. The minus icon marks the expanded state
	 * and the plus icon the collapsed one.
	 */
	public void toggleDetails(boolean showDetails) {
		int firstIndex = indexOfChild(mDetailsHeader) + 1;
		// Both bounds are looked up on each call because setDetails shifts the sales layout down
		// by the number of rows it inserts.
		int limitIndex = indexOfChild(mSalesLayout) ;
		if (showDetails) {
			mShowDetails = true;
			Drawable minusDrawable = getResources().getDrawable(R.drawable.reports_minus);
			mDetailsHeader.setCompoundDrawablesWithIntrinsicBounds(minusDrawable, null, null, null);
			for (int i = firstIndex; i < limitIndex; i++) {
				getChildAt(i).setVisibility(View.VISIBLE);
			}
		} else {
			mShowDetails = false;
			Drawable plusDrawable = getResources().getDrawable(R.drawable.reports_add);
			mDetailsHeader.setCompoundDrawablesWithIntrinsicBounds(plusDrawable, null, null, null);
			for (int i = firstIndex; i < limitIndex; i++) {
				getChildAt(i).setVisibility(View.GONE);
			}
		}
	}
	
	public void setCardType(String cardType) {
		mCardType = cardType;
	}
	
	public void setTenderType(int tender) {
		mTenderTypeInt = tender;
	}
	
	public void setTaxedTotal(int taxAmount) {
		mTaxedTotal = taxAmount;
	}
	
	public void setTitle(String title) {
		mTenderType.setText(title);
	}
	
	public void setIcon(int iconId) {
		mIcon.setImageResource(iconId);
	}
	
	/**
	 * Inserts each row just after the header, in list order, so the sales layout moves down by
	 * views.size(). Even positions get the darker background and odd positions the brighter one,
	 * which gives alternating stripes. An empty vector adds nothing, and a second call puts its
	 * rows above the earlier ones.
	 */
	public void setDetails(Vector<ReportsDetailsItem> views) {
		int startIndex = indexOfChild(mDetailsHeader) + 1;
		int count = views.size();
		// One full-width, wrap-height LayoutParams instance is reused for every inserted row.
		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		int darkerBackground = 0x30FFFFFF;
		int brighterBackground = 0x15FFFFFF;
		for (int i = 0; i < count; i++) {
			View v = views.get(i);
			if (i%2 == 0)	v.setBackgroundColor(darkerBackground);
			else			v.setBackgroundColor(brighterBackground);
			addView(v, startIndex + i, lp);
		}
	}
	
	/**
	 * Hides the header itself, so the row can no longer be expanded by a click, and clearing
	 * mShowDetails keeps the details section out of both receipts.
	 */
	public void hideDetails() {
		mDetailsHeader.setVisibility(View.GONE);
		mShowDetails = false;
	}
	
	public void setSalesParams(int quantity, int amount) {
		mSaleQuantity.setText(quantity + "");
		mSaleTotal.setText("$" + Utils.formatCurrency(amount));
	}
	
	public void setReturnParams(int quantity, int amount) {
		mReturnQuantity.setText(quantity + "");
		// Returns are shown with a leading minus sign, and the receipts copy that text as it is.
		mReturnTotal.setText("-$" + Utils.formatCurrency(amount));
	}
	
	public void setTaxParams(int quantity, int amount) {
		mTaxTotal.setText("$" + Utils.formatCurrency(amount));
	}
	
	public void setTipParams(int quantity, int amount) {
		mTipTotal.setText("$" + Utils.formatCurrency(amount));
	}
	
	public void setTotalParams(int quantity, int amount) {
		mTotalQuantity.setText(quantity + "");
		mNetTotal.setText("$" + Utils.formatCurrency(amount));
	}
	
	/**
	 * Builds the plain-text receipt in this order: heading, an optional details section made from
	 * each detail row's own getReceipt, the purchase, tax and tip lines, a dashed divider,
	 * subtotal, voids and, for tender 0 only, the taxed-base footer closed by two dividers. The
	 * amount columns are the TextView strings, so they already carry the $ or -$ prefix.
	 */
	public String getReceipt(int width) {
		Resources res = this.getResources();
		Vector<String> vector = new Vector<String>();
		if (mTenderTypeInt == 0) {
			vector.addElement(Utils.centerText("GRAN TOTAL", width) + "\n");
		} else if (mTenderTypeInt != 4){
			vector.addElement(res.getString(SettingsConstants.TenderTypeText[mTenderTypeInt]) + "\n");
		} else {
			vector.addElement(Utils.getCardTypeLongName(mCardType).toUpperCase() + "\n");
		}
		
		if (mShowDetails) {
			int firstIndex = indexOfChild(mDetailsHeader) + 1;
			int limitIndex = indexOfChild(mSalesLayout) ;
			vector.addElement(res.getString(R.string.Details) + ":\n");
			for (int i = firstIndex ; i < limitIndex ; i++) {
				// The cast needs every child in this range to be a ReportsDetailsItem, which holds
				// while only setDetails inserts views between the header and the sales layout.
				vector.addElement(((ReportsDetailsItem)getChildAt(i)).getReceipt(width));
			}
		}
		vector.addElement(Utils.formatLabelContentPair("COMPRA      : " + mSaleQuantity.getText().toString(), mSaleTotal.getText().toString(), width));
		// The tax label comes from the settings index TaxPromptTextIndex, which must be a valid
		// index into SettingsConstants.taxChoicesText.
		int taxIndex = Globals.getSettingInt(getContext(), "TaxPromptTextIndex");
		String taxText = res.getString(SettingsConstants.taxChoicesText[taxIndex]);
		// Pads by 12 minus the label length so the colon lines up with the fixed 12-character
		// labels such as "COMPRA      " and "ANULACIONES ".
		taxText = Utils.rightPad(12-taxText.length(), ' ', taxText);
		vector.addElement(Utils.formatLabelContentPair(taxText + ": ", mTaxTotal.getText().toString(), width));
		vector.addElement(Utils.formatLabelContentPair("PROPINA     : ", mTipTotal.getText().toString(), width));
		String divider = Utils.Fill("", '-', width, true);
		vector.addElement(divider);
		vector.addElement(Utils.formatLabelContentPair("SUBTOTAL    : " + mTotalQuantity.getText().toString(), mNetTotal.getText().toString(), width));
		vector.addElement(Utils.formatLabelContentPair("ANULACIONES : " + mReturnQuantity.getText().toString(), mReturnTotal.getText().toString(), width));
		if (mTenderTypeInt == 0) {
			vector.addElement("\n");
			vector.addElement(Utils.formatLabelContentPair("TOTAL BASE DEVOLUCION", "$" + Utils.formatCurrency(mTaxedTotal), width));
			vector.addElement(divider);
			vector.addElement(divider);
		}
		StringBuffer sbReceipt = new StringBuffer();
		for ( int i = 0; i < vector.size(); i++ ) {
			String str = vector.elementAt(i);
			sbReceipt.append(str);
		 }
		// The trailing newline separates this block from whatever the caller appends next.
		return sbReceipt.toString() + "\n";
	}
	
	/**
	 * Emits the same sections as getReceipt as three-column table rows (label, count, amount) with
	 * no enclosing table element, so the caller must supply one. The tax row is always labelled
	 * IVA, not the settings text. Each detail row is wrapped in its own full-width nested table.
	 * Unlike the text form, the footer has no dividers and the result has no trailing newline.
	 */
	public String getReceipt_html() {
		Resources res = this.getResources();
		Vector<String> vector = new Vector<String>();
		if (mTenderTypeInt == 0) {
			vector.addElement("<tr><td colspan=3>GRAN TOTAL</td></tr>");
		} else if (mTenderTypeInt != 4){
			vector.addElement("<tr><td colspan=3>"+res.getString(SettingsConstants.TenderTypeText[mTenderTypeInt]) + "</td></tr>");
		} else {
			vector.addElement("<tr><td colspan=3>"+Utils.getCardTypeLongName(mCardType).toUpperCase() + "</td></tr>");
		}
		
		if (mShowDetails) {
			int firstIndex = indexOfChild(mDetailsHeader) + 1;
			int limitIndex = indexOfChild(mSalesLayout) ;
			vector.addElement("<tr><td colspan=3>" + "&nbsp;&nbsp;&nbsp;" + res.getString(R.string.Details) + "</td></tr>");			
			for (int i = firstIndex ; i < limitIndex ; i++) {				
				vector.addElement("<tr><td colspan="+3+"><table "+"style=\"width: 100%\""+">"+((ReportsDetailsItem)getChildAt(i)).getReceipt_html()+"</table></td></tr>");
			}
		}
		vector.addElement("<tr><td>COMPRA</td><td style=\"width: 50px\">"+mSaleQuantity.getText().toString()+"</td><td align=right>"+mSaleTotal.getText().toString()+"</td></tr>");
		vector.addElement("<tr><td>IVA</td><td></td><td align=right>"+mTaxTotal.getText().toString()+"</td></tr>");
		vector.addElement("<tr><td>PROPINA</td><td></td><td align=right>"+mTipTotal.getText().toString()+"</td></tr>");
		vector.addElement("<tr><td colspan=3><hr></td></tr>");
		vector.addElement("<tr><td>SUBTOTAL</td><td>"+mTotalQuantity.getText().toString()+"</td><td align=right>"+mNetTotal.getText().toString()+"</td></tr>");
		vector.addElement("<tr><td>ANULACIONES</td><td>"+mReturnQuantity.getText().toString()+"</td><td align=right>"+mReturnTotal.getText().toString()+"</td></tr>");
		if (mTenderTypeInt == 0) {
			vector.addElement("\n");
			vector.addElement("<tr><td colspan=2>"+"TOTAL BASE DEVOLUCION"+" </td><td align=right>$"+Utils.formatCurrency(mTaxedTotal)+"</td></tr>");
		}
		StringBuffer sbReceipt = new StringBuffer();
		for ( int i = 0; i < vector.size(); i++ ) {
			String str = vector.elementAt(i);
			sbReceipt.append(str);
		 }
		return sbReceipt.toString();
	}
}

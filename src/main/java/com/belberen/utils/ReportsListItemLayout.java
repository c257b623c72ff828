/*
 * Lays out one tender-type block of a report: a title and icon, a collapsible run of
 * ReportsDetailsItem rows, and count and dollar totals for sales, returns, tax, tips and net. The
 * detail rows sit as consecutive children between the details header and the sales layout.
 * toggleDetails, setDetails and both receipt methods find those rows by the two child indexes.
 * Clicking the header flips the shown state, and that same state decides whether the receipts
 * include the detail rows. The receipt methods read text back out of the views, so the setters
 * must be called first.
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

public class ReportsListItemLayout extends LinearLayout implements View.OnClickListener {
	
	/**
	 * True while the detail rows are expanded; it also controls whether the receipts list them.
	 */
	private boolean mShowDetails;
	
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
	
	public ReportsListItemLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate(){
		super.onFinishInflate();
		
		mIcon = (ImageView) this.findViewById(R.id.reportitem_icon);
		mTenderType = (TextView) this.findViewById(R.id.reportitem_tendertype);
		mSaleQuantity = (TextView) this.findViewById(R.id.reportitem_salesquantity);
		mSaleTotal = (TextView) this.findViewById(R.id.reportitem_salestotal);
		mReturnQuantity = (TextView) this.findViewById(R.id.reportitem_returnsquantity);
		mReturnTotal = (TextView) this.findViewById(R.id.reportitem_returnstotal);
		mTaxQuantity = (TextView) this.findViewById(R.id.reportitem_taxquantity);
		mTaxTotal = (TextView) this.findViewById(R.id.reportitem_taxtotal);
		mTipQuantity = (TextView) this.findViewById(R.id.reportitem_tipsquantity);
		mTipTotal = (TextView) this.findViewById(R.id.reportitem_tipstotal);
		mTotalQuantity = (TextView) this.findViewById(R.id.reportitem_totalsquantity);
		mNetTotal = (TextView) this.findViewById(R.id.reportitem_nettotal);
		mDetailsHeader = (TextView) this.findViewById(R.id.reportitem_detailsheader);
		// The header is the toggle target; onClick ignores any other view.
		mDetailsHeader.setOnClickListener(this);
		mSalesLayout = (LinearLayout) this.findViewById(R.id.reportitem_saleslayout);

		// Details start expanded, so the first header click collapses them.
		mShowDetails = true;
	}
	
	@Override
	public void onClick(View v){
		if(v == mDetailsHeader){
			this.toggleDetails(!mShowDetails);
		}
	}
	
	/**
	 * Every child strictly between the header and the sales layout is treated as a detail row. For
	 * example, a header at index 2 and a sales layout at 6 gives rows 3 through 5. The header icon
	 * switches between the minus and add drawables to show the state. With no detail rows, start
	 * equals end and only the icon and the flag change.
	 */
	public void toggleDetails(boolean newState){
		final int start = this.indexOfChild(mDetailsHeader) + 1;
		final int end = this.indexOfChild(mSalesLayout);
		
		if(newState){	
			// Showing details
			mShowDetails = true;
			final Drawable d = this.getResources().getDrawable(R.drawable.reports_minus);
			mDetailsHeader.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
			for(int i = start; i < end; i++)
				this.getChildAt(i).setVisibility(View.VISIBLE);
		} else {
			mShowDetails = false;
			final Drawable d = this.getResources().getDrawable(R.drawable.reports_add);
			mDetailsHeader.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
			for(int i = start; i < end; i++)
				this.getChildAt(i).setVisibility(View.GONE);
		}
	}
	
	public void setTitle(String title){
		mTenderType.setText(title);
	}
	
	public void setIcon(int id){
		mIcon.setImageResource(id);
	}
	
	/**
	 * Each view is inserted at start + i, so the rows keep their vector order directly after the
	 * header and push the sales layout down. This keeps the index range that toggleDetails and
	 * getReceipt rely on. Even and odd positions get different backgrounds for striping. Calling
	 * it again puts the new rows ahead of the earlier ones rather than replacing them, and an
	 * empty vector adds nothing.
	 */
	public void setDetails(Vector<ReportsDetailsItem> detailsViews){
		final int start = this.indexOfChild(mDetailsHeader) + 1;
		final int N = detailsViews.size();
		// FILL_PARENT width stretches each row across the block, and the height follows its
		// content.
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		
		for(int i=0; i < N; i++){
			View item = detailsViews.get(i);
			if(i%2 == 0)
				item.setBackgroundColor(0x30FFFFFF);
			else
				item.setBackgroundColor(0x15FFFFFF);
			
			this.addView(item, start + i, params);
		}
	}
	
	/**
	 * Only hides the header and clears the flag, so the receipts skip the detail rows. The detail
	 * rows' own visibility is left unchanged.
	 */
	public void hideDetails(){
		mDetailsHeader.setVisibility(View.GONE);
		mShowDetails = false;
	}
	
	/**
	 * Each setter writes the count as plain text and the amount as $ followed by
	 * Utils.formatCurrency; the receipt methods copy these strings as they are.
	 */
	public void setSalesParams(int quantity, int amount){
		mSaleQuantity.setText("" + quantity);
		mSaleTotal.setText("$" + Utils.formatCurrency(amount));
	}

	public void setReturnParams(int quantity, int amount){
		mReturnQuantity.setText("" + quantity);
		mReturnTotal.setText("$" + Utils.formatCurrency(amount));
	}

	public void setTaxParams(int quantity, int amount){
		mTaxQuantity.setText("" + quantity);
		mTaxTotal.setText("$" + Utils.formatCurrency(amount));
	}

	public void setTipParams(int quantity, int amount){
		mTipQuantity.setText("" + quantity);
		mTipTotal.setText("$" + Utils.formatCurrency(amount));
	}

	public void setTotalParams(int quantity, int amount){
		mTotalQuantity.setText("" + quantity);
		mNetTotal.setText("$" + Utils.formatCurrency(amount));
	}
	
	/**
	 * Builds the plain-text receipt from a centred title and, only while details are shown, a
	 * Details: heading with each row's own receipt text. A count section and a dollar total
	 * section follow, separated by blank lines, with each line built by
	 * Utils.formatLabelContentPair for charsPerLine.
	 */
	public String getReceipt(int charsPerLine){
		Resources r = this.getResources();
		Vector<String> lines = new Vector<String>();
		
		lines.addElement(Utils.centerText(mTenderType.getText().toString(), charsPerLine) + "\n");
		if(mShowDetails){
			final int start = this.indexOfChild(mDetailsHeader) + 1;
			final int end = this.indexOfChild(mSalesLayout);
			lines.addElement(r.getString(R.string.Details) + ":\n");
			// The cast holds only while every child in this range is a ReportsDetailsItem, which
			// is what setDetails inserts.
			for(int i = start; i < end; i++)
				lines.addElement(((ReportsDetailsItem) this.getChildAt(i)).getReceipt(charsPerLine));
		}
		lines.addElement("\n");
		lines.addElement(Utils.formatLabelContentPair(r.getString(R.string.Number_Of_Sales_Colon), 
				mSaleQuantity.getText().toString(), charsPerLine));
		lines.addElement(Utils.formatLabelContentPair(r.getString(R.string.Number_Of_Returns_Colon), 
				mReturnQuantity.getText().toString(), charsPerLine));
		lines.addElement(Utils.formatLabelContentPair(r.getString(R.string.Number_Of_Tax_Colon), 
				mTaxQuantity.getText().toString(), charsPerLine));
		lines.addElement(Utils.formatLabelContentPair(r.getString(R.string.Number_Of_Tips_Colon), 
				mTipQuantity.getText().toString(), charsPerLine));
		lines.addElement(Utils.formatLabelContentPair(r.getString(R.string.Net_Total_Colon), 
				mTotalQuantity.getText().toString(), charsPerLine));
		lines.addElement("\n");
		lines.addElement(Utils.formatLabelContentPair(r.getString(R.string.Sales_Total_Colon), 
				mSaleTotal.getText().toString(), charsPerLine));
		lines.addElement(Utils.formatLabelContentPair(r.getString(R.string.Returns_Total_Colon), 
				mReturnTotal.getText().toString(), charsPerLine));
		lines.addElement(Utils.formatLabelContentPair(r.getString(R.string.Tax_Total_Colon), 
				mTaxTotal.getText().toString(), charsPerLine));
		lines.addElement(Utils.formatLabelContentPair(r.getString(R.string.Tips_Total_Colon), 
				mTipTotal.getText().toString(), charsPerLine));
		lines.addElement(Utils.formatLabelContentPair(r.getString(R.string.Net_Total_Colon), 
				mNetTotal.getText().toString(), charsPerLine));
		
		// Lines are joined with no separator added, so any line breaks come from the pieces
		// themselves; one final newline closes the block.
		StringBuffer ret = new StringBuffer();
		for(int i = 0; i < lines.size(); i++){
			ret.append(lines.elementAt(i));
		}
		ret.append("\n");
		
		return ret.toString();
	}
	
	/**
	 * Produces rows for a three-column table that the caller wraps. It starts with a spacer row
	 * and a centred title row. When details are shown, each detail row follows, nested in a
	 * full-width inner table. Count rows and total rows come last, with their values right-aligned
	 * in the third column.
	 */
	public String getReceipt_html(){
		Resources r = this.getResources();
		int i;
		Vector<String> lines = new Vector<String>();
		
		// Spacer row
		lines.addElement("<tr><td>&nbsp;</td><td></td><td align=right>   </td></tr>");
		
		// Tender type name
		lines.addElement("<tr><td colspan=3 align=center>" + mTenderType.getText().toString() + "</td></tr>");
		
		// Transaction detail entries
		if(mShowDetails){
			final int start = this.indexOfChild(mDetailsHeader) + 1;
			final int end = this.indexOfChild(mSalesLayout);
			lines.addElement("<tr><td colspan=3>" + r.getString(R.string.Details) + ":\n</td></tr>");
			for(i = start; i < end; i++)
			{
				lines.addElement("<tr><td colspan=3><table style=\"width: 100%\">" + 
						((ReportsDetailsItem) this.getChildAt(i)).getReceipt_html() + 
						"</table></td></tr>");
			}
		}
		
		// Quantity rows
		lines.addElement("\n");
		// Only this first quantity row fixes the middle column width and carries an extra fourth
		// cell; the other rows use three cells.
		lines.addElement("<tr><td>" 
				+ r.getString(R.string.Number_Of_Sales_Colon) + "</td><td style=\"width: 50px\"></td><td align=right>"
				+ mSaleQuantity.getText().toString() + "</td><td align=right> </td></tr>");
		lines.addElement("<tr><td>"
				+ r.getString(R.string.Number_Of_Returns_Colon) + "</td><td></td><td align=right>"
				+ mReturnQuantity.getText().toString() + "</td></tr>");
		lines.addElement("<tr><td>"
				+ r.getString(R.string.Number_Of_Tax_Colon) + "</td><td></td><td align=right>"
				+ mTaxQuantity.getText().toString() + "</td></tr>");
		lines.addElement("<tr><td>"
				+ r.getString(R.string.Number_Of_Tips_Colon) + "</td><td></td><td align=right>"
				+ mTipQuantity.getText().toString() + "</td></tr>");
		lines.addElement("<tr><td>"
				+ r.getString(R.string.Net_Total_Colon) + "</td><td></td><td align=right>"
				+ mTotalQuantity.getText().toString() + "</td></tr>");

		// Total rows
		lines.addElement("\n");
		lines.addElement("<tr><td>"
				+ r.getString(R.string.Sales_Total_Colon) + "</td><td></td><td align=right>"
				+ mSaleTotal.getText().toString() + "</td></tr>");
		lines.addElement("<tr><td>"
				+ r.getString(R.string.Returns_Total_Colon) + "</td><td></td><td align=right>"
				+ mReturnTotal.getText().toString() + "</td></tr>");
		lines.addElement("<tr><td>"
				+ r.getString(R.string.Tax_Total_Colon) + "</td><td></td><td align=right>"
				+ mTaxTotal.getText().toString() + "</td></tr>");
		lines.addElement("<tr><td>"
				+ r.getString(R.string.Tips_Total_Colon) + "</td><td></td><td align=right>"
				+ mTipTotal.getText().toString() + "</td></tr>");
		lines.addElement("<tr><td>"
				+ r.getString(R.string.Net_Total_Colon) + "</td><td></td><td align=right>"
				+ mNetTotal.getText().toString() + "</td></tr>");
		
		// Concatenate all
		StringBuffer ret = new StringBuffer();
		// The bare newline entries added between sections only break the markup text and add no
		// table row.
		for(i = 0; i < lines.size(); i++)
		{
			ret.append(lines.elementAt(i));
		}
		ret.append("\n");
		
		return ret.toString();
	}
	
}

/*
 * Shows one transaction as a compact row and later renders that same row as plain-text or HTML
 * receipt lines. The row holds a transaction id, a summary that depends on the tender type, a date
 * and a dollar total. loadTransactionDetails fills the text views found in onFinishInflate and
 * records the detail mode. The two receipt methods then read the text back from those views, so
 * they must run only after a load. A bottom summary of a single space is a marker that both
 * receipt methods use to leave out an empty bottom row.
 */
package com.belberen.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belberen.base.R;

public class ReportsDetailsItem extends RelativeLayout {
	
	private TextView mTopLeft;
	private TextView mTopLeft_2;
	private TextView mBottomLeft;
	private TextView mTopRight;
	private TextView mBottomRight;
	/**
	 * Detail mode of the last load; it picks the row layout that both receipt methods use.
	 */
	private boolean mFullDetail;
	
	public ReportsDetailsItem(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate(){
		super.onFinishInflate();
		
		mTopLeft = (TextView) findViewById(R.id.detailsitem_topLeft);
		mTopLeft_2 = (TextView) findViewById(R.id.detailsitem_topLeft_2);
		mBottomLeft = (TextView) findViewById(R.id.detailsitem_bottomLeft);
		mTopRight = (TextView) findViewById(R.id.detailsitem_topRight);
		mBottomRight = (TextView) findViewById(R.id.detailsitem_bottomRight);
	
	}
	
	/**
	 * Full detail spreads the id, summary, bottom summary, date and total over both rows.
	 * Otherwise the bottom row is hidden and the total moves into the top-right slot that full
	 * mode uses for the date. The trailing space after the id is counted on by the substring
	 * offsets in getReceipt.
	 */
	public void loadTransactionDetails(Transaction trans, boolean fullDetail){
		mFullDetail = fullDetail;
		
		mTopLeft.setText(trans.getTransactionId() + " ");
		mTopLeft_2.setText(getTopSummary(trans, fullDetail));
		mTopLeft_2.setSelected(true); // enable marquee
		
		// If not showing details, hide bottom row
		if(fullDetail){
			mBottomLeft.setText(getBottomSummary(trans));
			mBottomRight.setText("$" + Utils.formatCurrency(trans.getGrandTotal()));
			mTopRight.setText(trans.getDateAndTime());
		} else {
			mBottomLeft.setVisibility(View.GONE);
			mBottomRight.setVisibility(View.GONE);
			mTopRight.setText("$" + Utils.formatCurrency(trans.getGrandTotal()));
		}
	}
	
	/**
	 * Picks the text by tender type. Case 1 appends x and the last four account characters, so
	 * 987654321 gives x4321, and an account of four or fewer characters is shown whole. Case 3
	 * appends the last four check characters, or the whole number if it is shorter. The default
	 * case adds the card short name and truncated number. In full detail the tender line is left
	 * to getBottomSummary, and only the default case adds the approval code.
	 */
	private String getTopSummary(Transaction trans, boolean fullDetail){
		String summary;
		
		String transType = trans.getTransactionType();
		transType = Transaction.getTransactionTypeName(transType, this.getContext());
		
		switch(trans.getTenderType()){
		
			case 1:
				if(fullDetail) {
					summary = transType;
				} else {
					String acctNum = trans.getBankAccountNumber();
					summary = transType + " " + "x" + (acctNum.length() > 4 ? acctNum.substring(trans.getBankAccountNumber().length() - 4) : acctNum);
				}
				break;
				
			case 2:
				summary = transType;
				break;
				
			case 3:
				if(fullDetail) {
					summary = transType;
				} else {
					summary = transType + " " + "Chk #" + trans.getCheckNumber().substring(trans.getCheckNumber().length() - Math.min(4, trans.getCheckNumber().length()));
				}
				break;
				
			default:
				if(fullDetail){
					summary = transType + " " + trans.getApprovalCode();
				} else {
					summary = transType + " " + Utils.getCardTypeShortName(trans.getCardType())	+ " " + trans.getTruncatedCardNumber();
				}
				break;
		}
		
		return summary;
	}
	
	/**
	 * Case 2 yields a single space rather than an empty string, so the receipt methods can
	 * recognise the row and drop it.
	 */
	private String getBottomSummary(Transaction trans){
		String summary;
		Context ctx = this.getContext();
		
		switch(trans.getTenderType()){
		
			case 1:
				String acctNum = trans.getBankAccountNumber();
				summary = "x" + (acctNum.length() > 4 ? acctNum.substring(trans.getBankAccountNumber().length() - 4) : acctNum);
				break;
				
			case 2:
				summary = " ";
				break;
				
			case 3:
				summary = ctx.getString(R.string.Check_Number_Colon) + trans.getCheckNumber();
				break;
				
			default:
				summary = Utils.getCardTypeShortName(trans.getCardType()) + " " + trans.getTruncatedCardNumber();
				break;
		}
		
		return summary;
	}

	/**
	 * The top-left text ends with the space added at load. For id 123456 the full-detail slice of
	 * the last five characters is 3456 plus the space, and the short slice of four is 456 plus the
	 * space. An id text shorter than the slice length throws StringIndexOutOfBoundsException.
	 */
	public String getReceipt(int charsPerLine){
		String receipt = "";
		String topLeftStr = mTopLeft.getText().toString();
		
		if(mFullDetail){
			receipt += Utils.formatLabelContentPair(topLeftStr.substring(topLeftStr.length() - 5), 
					mTopRight.getText().toString(), charsPerLine);
			receipt += Utils.formatLabelContentPair(mTopLeft_2.getText().toString(), 
					mBottomRight.getText().toString(), charsPerLine);
			if(!mBottomLeft.getText().toString().equals(" "))
				receipt += mBottomLeft.getText().toString() + "\n";
		} else {
			receipt += Utils.formatLabelContentPair(topLeftStr.substring(topLeftStr.length() - 4) + mTopLeft_2.getText().toString(), mTopRight.getText().toString(), charsPerLine);
		}
		
		return receipt;
	}
	
	/**
	 * Emits table rows that the caller places inside a table. In full detail that is two two-cell
	 * rows plus an optional right-aligned bottom row; otherwise it is a single three-cell row.
	 */
	public String getReceipt_html(){
		String ret = "";
		String topLeftStr = mTopLeft.getText().toString();
		
		if(mFullDetail){
			ret += ("<tr><td>&nbsp;&nbsp;&nbsp;" + topLeftStr + "</td><td align=right>" + mTopRight.getText().toString() + "</td></tr>");
			ret += ("<tr><td>&nbsp;&nbsp;&nbsp;" + mTopLeft_2.getText().toString() 
					+ "</td><td align=right>" + mBottomRight.getText().toString() + "</td></tr>");
			if(!mBottomLeft.getText().toString().equals(" ")){
				ret += ("<tr><td colspan=2 align=right>&nbsp;&nbsp;&nbsp;" + mBottomLeft.getText().toString() + "</td></tr>");
			}
		} else {
			ret += ("<tr><td>&nbsp;&nbsp;&nbsp;" + topLeftStr + "</td><td>" + mTopLeft_2.getText().toString()
					+ "</td><td align=right>" + mTopRight.getText().toString() + "</td></tr>");
		}
		
		return ret;
	}
}

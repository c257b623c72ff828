/*
 * Turns one Transaction into the icon, overlay id and four display strings of a list row. The
 * values are computed once in the constructor and kept in public fields, which LogsListItemLayout
 * copies into its views. Items sort by their time string.
 */
package com.belberen.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.belberen.base.R;

public class LogsListItem implements Comparable<LogsListItem> {
	/**
	 * Stays null when the tender type reports no positive icon id.
	 */
	public Drawable mIcon;
	public String mTextTop = "";
	public String mTextBottom = "";
	public String mTextAmount = "";
	public String mTextTime = "";
	/**
	 * 0 means no overlay, and LogsListItemLayout draws one only for values above 0.
	 */
	public int mIconOverlayResId = 0;
	private boolean mSelectable = true;
	private final Resources res;

	public LogsListItem(Context context, Transaction transaction) {
		res = context.getResources();
		int iconId = transaction.getTenderTypeIconId();
		if (iconId > 0)
			mIcon = res.getDrawable(iconId);
		mTextTop = getTopSummary(transaction, context);
		mTextBottom = getBottomSummary(transaction);
		// The formatted total always gets a leading "$".
		mTextAmount = "$" + Utils.formatCurrency(transaction.getGrandTotal());
		mTextTime = transaction.getDateAndTime();
		mIconOverlayResId = transaction.getStatusIconId();
	}
	
	/**
	 * Returns the transaction id, a space and the localized type name. For any tender type other
	 * than 2, the name "Auth Only" is blanked, so id 42 gives "42 ". The test is made on the
	 * localized name.
	 */
	private String getTopSummary(Transaction trans, Context context) 
	{
		String transType = trans.getTransactionType();
		transType = Transaction.getTransactionTypeName(transType, context);
		String s;
		switch (trans.getTenderType()) {
		case 2:
			s = trans.getTransactionId() + " " + transType;
			break;
		default:
			if (transType.equals("Auth Only"))
				transType = "";
			s = trans.getTransactionId() + " " + transType;
			break;
		}
		return s;		
	}
	
	/**
	 * Tender 3 shows the check number after a label, and tender 2 shows a single space. All others
	 * show the last 8 characters of the truncated card number: a 16-character value starts at
	 * index 8 and keeps 8..16, while shorter values are shown whole.
	 */
	private String getBottomSummary(Transaction trans) {
		String s;
		switch (trans.getTenderType()) {
		case 3:
			s = res.getString(R.string.Check_Number_Colon) + trans.getCheckNumber(); 
			break;
		case 2:
			s = " ";
			break;
		default:
				if (trans.getTruncatedCardNumber().length() >= 8) {
					int startingPoint = trans.getTruncatedCardNumber().length() - 8;
					s = trans.getTruncatedCardNumber().substring(startingPoint, trans.getTruncatedCardNumber().length());
				} else
					s = trans.getTruncatedCardNumber();
			break;
		}
		return s;
	}

	public boolean isSelectable() {
		return mSelectable;
	}

	public void setSelectable(boolean selectable) {
		mSelectable = selectable;
	}
	
	/**
	 * Compares time strings as text, so the order is only chronological if the date format sorts
	 * that way. It throws IllegalArgumentException if any of the four text fields is null.
	 */
	@Override
	public int compareTo(LogsListItem other) {
		if(mTextTop != null && mTextBottom != null && mTextAmount != null && mTextTime != null)
			return this.mTextTime.compareTo(((LogsListItem) other).mTextTime);
		else throw new IllegalArgumentException();
	}
}

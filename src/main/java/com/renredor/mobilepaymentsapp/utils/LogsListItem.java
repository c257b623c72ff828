/*
 * Builds the display data for one transaction row once, at construction: a top line with the id
 * and the type name, a bottom line whose content depends on the tender type, an amount, the raw
 * time string, and icon ids. The transaction itself is kept for the adapters to read later. Items
 * order by comparing their time strings as text.
 */
package com.renredor.mobilepaymentsapp.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.belberen.utils.Transaction;
import com.renredor.mobilepaymentsapp.R;

/**
 * The Class LogsListItem contains the information displayed in one row of the
 * logs list
 */
public class LogsListItem implements Comparable<LogsListItem> {
	public Drawable mIcon; // public for easy access
	public String mTextTop = ""; // these are all public for easy access
	public String mTextBottom = "";
	public String mTextAmount = "";
	public String mTextTime = "";
	private Transaction mTransaction;
	/** Overlay icon resourceId to be displayed on top of the mIcon */
	public int mIconOverlayResId = 0;

	private boolean mSelectable = true;
	/**
	 * The constructor assigns this before the summaries are built, because getBottomSummary reads
	 * a string resource through it.
	 */
	private final Resources res;

	// Basic constructor
	public LogsListItem(Context context, Transaction transaction) {

		res = context.getResources();

		// set the proper icon
		int tenderTypeIconId = transaction.getTenderTypeIconId();
		// Only a positive icon id is loaded, so mIcon stays null for any other value.
		if (tenderTypeIconId > 0) {
			mIcon = res.getDrawable(tenderTypeIconId);
		}

		mTextTop = getTopSummary(transaction, context);
		mTextBottom = getBottomSummary(transaction);
		// The amount here gets a literal dollar sign in front, unlike the adapters, which append a
		// resource symbol after the amount.
		mTextAmount = "$" + Utils.formatCurrency(transaction.getGrandTotal());

		mTextTime = transaction.getDateAndTime();

		mIconOverlayResId = transaction.getStatusIconId();
		mTransaction = transaction;

	}

	private String getTopSummary(Transaction trans, Context context) {
		String s = "";
		String transType = trans.getTransactionType();
		transType = Transaction.getTransactionTypeName(transType, context);
		// Tender type 2 keeps every type name, while the default case blanks the name "Auth Only",
		// leaving just the id and a trailing space.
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

	private String getBottomSummary(Transaction trans) {
		String s = "";
		switch (trans.getTenderType()) {
		case 2:
			s = " ";
			break;
		// Tender type 3 shows the check-number label followed by the check number, and tender type
		// 2 gets a single space.
		case 3:
			s = res.getString(R.string.Check_Number_Colon)
					+ trans.getCheckNumber();
			break;
		default:
			// show only the last 8 characters of the card number
			if (trans.getTruncatedCardNumber().length() >= 8) {
				// A 16-character number starts at index 8, so its last 8 characters are kept; a
				// number shorter than 8 is shown whole.
				int startingPoint = trans.getTruncatedCardNumber().length() - 8;
				s = trans.getTruncatedCardNumber().substring(startingPoint,
						trans.getTruncatedCardNumber().length());
			} else {
				s = trans.getTruncatedCardNumber();
			}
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

	@Override
	public int compareTo(LogsListItem o) {
		// Only this item's four strings are checked for null; a null mTextTime on the other item
		// is not checked here. The ordering is plain string order of the time text, not a parsed
		// time.
		if (this.mTextTop != null && this.mTextBottom != null
				&& this.mTextAmount != null && this.mTextTime != null)
			return this.mTextTime.compareTo(o.mTextTime);
		else
			throw new IllegalArgumentException();

	}

	public Transaction getmTransaction() {
		return mTransaction;
	}

	public void setmTransaction(Transaction mTransaction) {
		this.mTransaction = mTransaction;
	}

}

package com.belberen.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belberen.base.R;

/**
 * One label/value row of the transaction view, the root of transaction_view_lineitem_layout
 * (TextViews leftText for the label and rightText for the value).
 */
public class TransactionViewLineItem extends LinearLayout {
	private TextView mLabel;
	private TextView mValue;

	public TransactionViewLineItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mLabel = (TextView) findViewById(R.id.leftText);
		mValue = (TextView) findViewById(R.id.rightText);
	}

	public void setTextFields(String label, String value) {
		mLabel.setText(label);
		mValue.setText(value);
	}
}

/*
 * Feeds a list view with one row per date key of an insertion-ordered map from date strings to
 * vectors of log items, and shows each date beside its total from a second map with the same keys.
 * getCount, getItem and getView all turn a row position into a key by walking the map's key order,
 * so row N is the Nth key inserted. The maps come from the three-argument constructor or
 * setListItems and must be set before the list asks for a count, because the one-argument
 * constructor leaves them null.
 */
package com.renredor.mobilepaymentsapp.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renredor.mobilepaymentsapp.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

public class LogsListAdapter extends BaseAdapter {
	protected Context mContext;
	protected List<LogsListItem> mItems;
	LinkedHashMap<String, Vector<LogsListItem>> datedLogs = null;
	LinkedHashMap<String, Double> datedLogsTotals = null;

	public LogsListAdapter(Context context) {
		mContext = context;
		mItems = new ArrayList<LogsListItem>();
	}

	public LogsListAdapter(
			Context context,
			LinkedHashMap<String, Vector<LogsListItem>> mMapDatedTransactions,
			LinkedHashMap<String, Double> mMapDatedTransactionsTotals) {
		mContext = context;
		mItems = new ArrayList<LogsListItem>();
		this.datedLogs = mMapDatedTransactions;
		this.datedLogsTotals = mMapDatedTransactionsTotals;
	}

	public void addItem(LogsListItem it) {
	}

	public void setListItems(LinkedHashMap<String, Vector<LogsListItem>> list,
			LinkedHashMap<String, Double> mapTotals) {

		datedLogs = list;
		this.datedLogsTotals = mapTotals;
	}

	@Override
	public int getCount() {
		return datedLogs.size();
	}

	@Override
	public Object getItem(int position) {
		int i = 0;
		String dateKey = null;
		// Linear walk over the insertion order: with keys A, B, C, position 1 stops at B. A
		// position past the last key leaves dateKey null, and get(null) then returns null.
		for (String getKey : datedLogs.keySet()) {
			if (i == position) {
				dateKey = getKey;
				break;
			}
			i++;
		}
		return datedLogs.get(dateKey);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RelativeLayout viewItem = null;
		// A recycled row is reused as is, and every field below is rewritten, so no stale date or
		// total survives.
		if (convertView == null) {
			LayoutInflater factory = LayoutInflater.from(mContext);
			viewItem = (RelativeLayout) factory.inflate(
					R.layout.setpay_transactions_log_listitem_layout, null);
		} else
			viewItem = (RelativeLayout) convertView;

		int i = 0;
		String dateKey = null;
		for (String getKey : datedLogs.keySet()) {
			if (i == position) {
				dateKey = getKey;
				break;
			}
			i++;
		}

		TextView total = (TextView) viewItem.findViewById(R.id.totals);
		TextView dates = (TextView) viewItem.findViewById(R.id.dates);

		dates.setText(dateKey);
		String currencySymbol = mContext.getResources().getString(
				R.string.set_pay_currency_symbol);

		// The Double total is turned into text and passed to formatCurrency, and the currency
		// symbol is appended after the formatted amount rather than before it.
		total.setText(Utils.formatCurrency(""
				+ String.valueOf(datedLogsTotals.get(dateKey)))
				+ currencySymbol);
		// The row carries its date key as a tag, so the key can be read back from the view itself.
		viewItem.setTag(dateKey);
		return viewItem;
	}
}

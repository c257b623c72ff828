package com.belberen.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.belberen.base.R;

/**
 * List adapter for the transaction logs: each row is a LogsListItemLayout (logs_listitem_layout)
 * showing one LogsListItem; rows of unselectable items are disabled.
 */
public class LogsListAdapter extends BaseAdapter {
	private final Context mContext;
	private final LogsListItem[] mItems;

	public LogsListAdapter(Context context, LogsListItem[] items) {
		mContext = context;
		mItems = items;
	}

	public int getCount() {
		return mItems.length;
	}

	public Object getItem(int position) {
		return mItems[position];
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return mItems[position].isSelectable();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row each time: the row keeps an icon overlay that a later item does not reset.
		LogsListItemLayout view = (LogsListItemLayout) LayoutInflater.from(mContext).inflate(R.layout.logs_listitem_layout, parent, false);
		view.setListItemParams(mContext, mItems[position]);
		return view;
	}
}

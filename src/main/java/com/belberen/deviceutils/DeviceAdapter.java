package com.belberen.deviceutils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belberen.base.R;
import com.belberen.utils.Globals;

import java.util.ArrayList;

/**
 * Rows of the choice dialogs, one per string and in list order, so a click's position indexes the
 * caller's list. With isBluetooth the strings are MAC addresses, shown as the masked device name
 * over the address (the address alone when the name is unknown).
 */
public class DeviceAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<String> mItems;
	private boolean mIsBluetooth;

	public DeviceAdapter(Context context, ArrayList<String> items) {
		this(context, items, false);
	}

	public DeviceAdapter(Context context, ArrayList<String> items, boolean isBluetooth) {
		mContext = context;
		mItems = items;
		mIsBluetooth = isBluetooth;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView
				: LayoutInflater.from(mContext).inflate(R.layout.deviceadapter_item, parent, false);
		String text = mItems.get(position);
		if (mIsBluetooth) {
			String name = Globals.btAdapter.getRemoteDeviceName(text);
			if (name != null) {
				text = DeviceUtils.getMaskedDeviceName(name) + "\n" + text;
			}
		}
		((TextView) row.findViewById(R.id.programItem)).setText(text);
		return row;
	}
}

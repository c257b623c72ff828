package com.belberen.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.belberen.base.R;

/**
 * List adapter for menus: each row is a CustomIconifiedTextView (custom_iconified_text_view)
 * showing one CustomIconifiedText; rows of unselectable items are disabled.
 */
public class CustomIconifiedTextListAdapter extends BaseAdapter {
	private final Context mContext;
	private final CustomIconifiedText[] mItems;

	public CustomIconifiedTextListAdapter(Context context, CustomIconifiedText[] items) {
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
		CustomIconifiedTextView view = (CustomIconifiedTextView) LayoutInflater.from(mContext).inflate(R.layout.custom_iconified_text_view, parent, false);
		CustomIconifiedText item = mItems[position];
		view.setText(item.getText());
		view.setIcon(item.getIcon());
		view.setIconOverlay(item.getIconOverlay());
		return view;
	}
}

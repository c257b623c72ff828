/*
 * A list row view that shows one LogsListItem and changes its text colours when selected.
 * onFinishInflate caches the child views, and both setListItemParams and setSelected use those
 * cached views, so they work only after inflation. The constructor replaces the default colours
 * with theme resource colours.
 */
package com.belberen.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belberen.base.R;

public class LogsListItemLayout extends RelativeLayout {
	private ImageView mIcon;
	private ImageView mIconOverlay;
	private TextView mTextTop;
	private TextView mTextBottom;
	private TextView mTextAmount;
	private TextView mTextTime;
	
	private int mSelectedColor = Color.WHITE;
	/**
	 * These defaults are overwritten in the constructor by resource colours.
	 */
	private int mUnselectedColor = Color.parseColor("#FF1E456C");
	
	public LogsListItemLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		Resources res = context.getResources();
		mSelectedColor = res.getColor(R.color.foreground_color);
		mUnselectedColor = res.getColor(R.color.secondary_foreground_color);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The children exist only after inflation, so they are looked up here rather than in the
		// constructor.
		mIcon = (ImageView) findViewById(R.id.listitem_icon);
		mIconOverlay = (ImageView) findViewById(R.id.listitem_icon_overlay);
		mTextTop = (TextView) findViewById(R.id.listitem_text_top);
		mTextBottom = (TextView) findViewById(R.id.listitem_text_bottom);
		mTextAmount = (TextView) findViewById(R.id.listitem_text_amount);
		mTextTime = (TextView) findViewById(R.id.listitem_text_time);
	}
	
	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		if(selected) {
    		mTextTop.setTextColor(mSelectedColor);
    		mTextBottom.setTextColor(mSelectedColor);
    		mTextAmount.setTextColor(mSelectedColor);
    		mTextTime.setTextColor(mSelectedColor);
    		// The icon's pressed state follows the row's selection so its state drawable can
    		// change.
    		mIcon.setPressed(true);
    	} else {
    		mTextTop.setTextColor(mUnselectedColor);
    		mTextBottom.setTextColor(mUnselectedColor);
    		mTextAmount.setTextColor(mUnselectedColor);
    		mTextTime.setTextColor(mUnselectedColor);
    		mIcon.setPressed(false);
    	}
	}
	
	public void setListItemParams(Context context, LogsListItem item) {
		// A null icon clears the image view.
		mIcon.setImageDrawable(item.mIcon);
		// A zero id leaves the overlay's current drawable as it was.
		if (item.mIconOverlayResId > 0) {
			Resources res = context.getResources();
			mIconOverlay.setImageDrawable(res.getDrawable(item.mIconOverlayResId));
		}
		mTextTop.setText(item.mTextTop);
		mTextBottom.setText(item.mTextBottom);
		mTextAmount.setText(item.mTextAmount);
		mTextTime.setText(item.mTextTime);
	}
}

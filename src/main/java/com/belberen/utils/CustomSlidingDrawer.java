package com.belberen.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.belberen.base.R;

/**
 * A drawer of two children, named by the app attributes handle and content (orientation
 * horizontal or vertical as in LinearLayout). The content starts hidden; a tap on the handle
 * opens or closes it, and closing tells the OnDrawerCloseListener.
 */
public class CustomSlidingDrawer extends LinearLayout {

	public interface OnDrawerCloseListener {
		void onDrawerClosed();
	}

	private final int mHandleId;
	private final int mContentId;
	private View mContent;
	private boolean mExpanded = false;
	private OnDrawerCloseListener mOnDrawerCloseListener;

	public CustomSlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingDrawer);
		setOrientation(a.getInt(R.styleable.SlidingDrawer_orientation, VERTICAL));
		mHandleId = a.getResourceId(R.styleable.SlidingDrawer_handle, 0);
		mContentId = a.getResourceId(R.styleable.SlidingDrawer_content, 0);
		a.recycle();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mContent = findViewById(mContentId);
		mContent.setVisibility(View.GONE);
		findViewById(mHandleId).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (mExpanded) {
					animateClose();
				} else {
					mExpanded = true;
					mContent.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	public void setOnDrawerCloseListener(OnDrawerCloseListener listener) {
		mOnDrawerCloseListener = listener;
	}

	public boolean isOpened() {
		return mExpanded;
	}

	/** Hides the content at once and tells the listener. */
	public void animateClose() {
		mExpanded = false;
		mContent.setVisibility(View.GONE);
		if (mOnDrawerCloseListener != null)
			mOnDrawerCloseListener.onDrawerClosed();
	}
}

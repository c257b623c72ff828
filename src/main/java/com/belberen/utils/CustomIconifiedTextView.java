package com.belberen.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belberen.base.R;

/**
 * Specialized Linear Layout that stores two ImageViews and a TextView.  The icon ImageView contains a bullet for the item and the overlay
 * ImageView an icon overlaying the bullet.  The TextView holds the words that describe the object that the list item represents.
 * 
 */
public class CustomIconifiedTextView extends LinearLayout {
    
    /**
     * Var's used inside this class
     */
    private TextView mText;
    private ImageView mIcon;
    private ImageView mIconOverlay;
    private int mSelectedColor = Color.WHITE;
	private int mUnselectedColor = Color.parseColor("#FF1E456C");  // Navy blue
    
    
    /**
     * Constructor
     * 
     * @param context The current context
     * @param attrs Collection of attributes for a XML element
     */
    public CustomIconifiedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources res = context.getResources();
        mSelectedColor = res.getColor(R.color.foreground_color);
        mUnselectedColor = res.getColor(R.color.secondary_foreground_color);
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        
        mIcon = (ImageView)findViewById(R.id.listitem_icon);
        mIconOverlay = (ImageView)findViewById(R.id.listitem_icon_overlay);
        mText = (TextView)findViewById(R.id.listitem_text);   
    }
    
    @Override
    public void setSelected(boolean selected) {
        if (selected){
            mText.setTextColor(mSelectedColor);
            mIcon.setPressed(true);
        } else {
            mText.setTextColor(mUnselectedColor);
            mIcon.setPressed(false);
        }
    }
    
    public void setTextColor(int color) {
        mText.setTextColor(color);
    }

    /** 
     * This function is used to set the text of the text view
     * 
     * @param words The string to set the text view to
     */
    public void setText(String words) {
        mText.setText(words);
        mText.setSelected(true);
    }

    /** 
     * This function is used to set the bullet image of the icon in this text view
     * 
     * @param bullet The new drawable to set the image view with for a bullet
     */
    public void setIcon(Drawable bullet) {
        mIcon.setImageDrawable(bullet);
    }

    /** 
     * This function is used to set the icon overlaying the bullet for the image in this text view
     * 
     * @param overlay The new drawable to set the image view with
     */
    public void setIconOverlay(Drawable overlay) {
        if(overlay != null){
            mIconOverlay.setImageDrawable(overlay);
            mIconOverlay.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Gets and returns the current text
     * 
     * @return This is the current value in the mText var
     */
    public String getText()
    {
        return mText.getText().toString();
    }
}

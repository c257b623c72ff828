package com.belberen.utils;

import android.graphics.drawable.Drawable;

/**
 * Encapsulation of a Drawable and a String.  This allows users to select from a list of strings, which can have a graphic on the
 * left hand side of the string and an overlay on the strings left hand side as well.
 * 
 */
public class CustomIconifiedText implements Comparable<CustomIconifiedText>{
    
    /**
     * Var's used inside the class
     */   
    private String mText = "";
    private Drawable mIcon;
    private Drawable mIconOverlay;
    private boolean mSelectable = true;       

    /**
     * Constructor
     * 
     * @param text The text to set in string format
     * @param bullet A bullet image
     * @param iconOverlay An overlay to use to cover the bullet
     */
    public CustomIconifiedText(String text, Drawable bullet, Drawable iconOverlay) {
        mIcon = bullet;
        mIconOverlay = iconOverlay;
        mText = text;
    }
    
    /**
     * Constructor
     * 
     * @param text The text to set in string format
     * @param bullet a bullet image
     */
    public CustomIconifiedText(String text, Drawable bullet) {
        mIcon = bullet;
        mIconOverlay = null;
        mText = text;
    }   
     
    /**
     * Get function for mSelectable var
     * 
     * @return This is the current state of the mSelectable var
     */
    public boolean isSelectable()
    {
        return mSelectable;
    }
    
    /**
     * Set function for mSelectable var
     * 
     * @param selectable An value used to set the state of mSelectable var
     */
    public void setSelectable(boolean selectable)
    {
        mSelectable = selectable;
    }
    
    /**
     * Get function for text var
     * 
     * @return The current text
     */
    public String getText()
    { 
        return mText; 
    }

    /**
     * Set function for the text var
     * 
     * @param text A String variable to be used to set the mText varaible to
     */
    public void setText(String text)
    { 
        mText = text; 
    }
    
    /**
     * Set function for the drawable mIcon variable
     * 
     * @param icon The Drawable to store in the mIcon variable to use
     */
    public void setIcon(Drawable icon)
    { 
        mIcon = icon; 
    }
    
    /**
     * Set function for the drawable mIconOverlay variable
     * 
     * @param iconOverlay The Drawable to store in the mIconOverlay variable to use
     */
    public void setIconOverlay(Drawable iconOverlay)
    { 
        mIconOverlay = iconOverlay; 
    }
    
    /**
     * Get function for the Drawable mIcon var
     * 
     * @return A Drawable representing the current icon being stored in memory
     */
    public Drawable getIcon() { 
        return mIcon;
    }
    
    /**
     * Get function for the Drawable mIconOverlay var
     * 
     * @return A Drawable representing the current icon overlay being stored in memory
     */
    public Drawable getIconOverlay() { 
        return mIconOverlay;
    }
	
    @Override
    public int compareTo(CustomIconifiedText other) {
        if(mText != null)
            return mText.compareTo(other.getText()); 
        else 
            throw new IllegalArgumentException();
    }   
}

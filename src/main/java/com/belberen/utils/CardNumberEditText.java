/*
 * Masks a card number field when the DisplayNameAndNumber setting is "2". When the field loses
 * focus, it keeps the full number in mFullCardNumber and shows a starred form. The first edit made
 * while stars are shown replaces the whole masked text. While stars are shown, getCardNumber
 * returns the stored number.
 */
package com.belberen.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

public class CardNumberEditText extends EditText implements View.OnFocusChangeListener
{
	private String mFullCardNumber = "";
	
    private boolean mTruncate = false;
    private boolean mDelete = false;
    
    public CardNumberEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        if( Globals.getSetting(context, "DisplayNameAndNumber").equals("2") )
        {
        	mTruncate = true;
            setOnFocusChangeListener(this);
        }
    }

    public void setFullCardNumber(String num)
    {
    	mFullCardNumber = num;
    }
    
    public String getCardNumber()
    {
    	String card = getText().toString();
    	if( card.contains("*") && !mFullCardNumber.equals("") ) card = mFullCardNumber;
    	return card;
    }
    @Override
	public void onFocusChange(View v,boolean hasFocus)
    {
    	String text = getText().toString();
    	if( text.contains("*") )
    	{
    		// A focus change while stars are shown arms the next edit to replace the masked text.
    		mDelete = true;
    	}
        else if (!hasFocus)
        {
        	mFullCardNumber = text;
        	int N = mFullCardNumber.length();
            if( N >= 9 )
            {
            	// Keeps the first four and last four digits. The last four are passed to
            	// Utils.leftPad with width N-4 and '*' as the fill.
            	setText(mFullCardNumber.substring(0,4) + Utils.leftPad(N-4, '*', mFullCardNumber.substring(N-4)) );
            }
        }
    }
    
    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after)
    {
    	// mDelete is cleared before setText, so the callback fired by that setText does nothing
    	// more.
    	if( mTruncate && mDelete )
    	{
    		if( after != 0 )
    		{
    			mDelete = false;
    			String newText = text.toString().substring(start, start + after);
    			setText(newText);
    			mFullCardNumber = newText;
    			setSelection( getText().length() );
    		}
    		else if( before != 0 )
    		{
    			mDelete = false;
    			setText("");
    			mFullCardNumber = "";
    		}
    	}
    }
}

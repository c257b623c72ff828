/*
 * Keeps an amount field in cash-register style: each typed digit is moved to the end and the value
 * is shifted one decimal place left, each deletion shifts the value one place right, and a
 * non-digit cuts the text at the point where it was typed. The formatted value is cached in
 * amountText, which lets onTextChanged ignore the callback caused by its own setText. The
 * registered listener is told after every reformat.
 */
package com.belberen.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class AmountEditText extends EditText
{
	private OnTextUpdateListener listener = null;
	private int numberOfDecimals = 2;
	private String amountText = "";
	
	public AmountEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		numberOfDecimals = Globals.numberOfDecimals;
		// With two decimals this builds "0.00", the text that onTextChanged compares against.
		amountText = "0.";
		for(int i=0;i<numberOfDecimals;i++)
			amountText += "0";
	}
	
	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after)
	{
		if( text.length() == 0 && before == 0 && after == 0 ) return;
		
		if(amountText.equals(text.toString())) return;
		
		if( after == 1 )
		{
			char newChar = text.charAt(start);
			if( newChar >= '0' && newChar <= '9' )
			{
				// Moves the new digit to the end: with "0.00" shown, a 5 typed at index 0 gives
				// "50.00", which becomes "0.005". A digit typed at the last index is already in
				// place.
				if( start == 0 )
					text = text.toString().substring(1) + newChar;
				else if( start < (text.length()-1) )
					text = text.toString().substring(0,start) + text.toString().substring(start+1) + newChar;
			}
			else
			{
				amountText = text.toString().substring(0, start);
				setText(amountText);
				return;
			}
		}
		
		//*****************
		// A typed digit is appended and the amount shifted left one place;
		// a deleted character shifts the current amount right one place
		//*****************
		if( after == 1 )
		{
			// Scales by 10^(decimals+1) so that the new last digit becomes the units: "0.005" ×
			// 1000 = 5, which is passed to Utils.formatCurrency.
			int intVal = (int)Math.round(Double.parseDouble(text.toString()) * (int)Math.pow(10, numberOfDecimals+1));
			amountText = Utils.formatCurrency( intVal );
			setText(amountText);
			
			if( listener != null )
				listener.onTextUpdated(this);
			
			setSelection(getText().length());
		}
		else if( before == 1 )
		{
			// Works from the cached amountText, not the edited text, and truncates: "1.25" × 10 =
			// 12.
			int intVal = (int)(Double.parseDouble(amountText) * Math.pow(10, numberOfDecimals-1));
			amountText = Utils.formatCurrency( intVal );
			setText(amountText);
			
			if( listener != null )
				listener.onTextUpdated(this);
			
			setSelection(getText().length());
		}
	}
	
	public void forceTextUpdate()
	{
		if( listener != null )
			listener.onTextUpdated(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event)
	{
		if( keyCode == KeyEvent.KEYCODE_DEL )
		{
			// Putting the cursor at the end before the key is handled makes backspace act on the
			// last character.
			setSelection(getText().length());
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	public void setOnTextUpdateListener(OnTextUpdateListener update)
	{
		listener = update;
	}
}

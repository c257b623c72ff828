/*
 * Keeps a numeric EditText from being empty or starting with a stray zero, then tells an optional
 * OnTextUpdateListener about each non-empty change. Rewrites made with setText run onTextChanged
 * again with the corrected text.
 */
package com.belberen.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.EditText;

public class NumberEditText extends EditText
{
    private OnTextUpdateListener listener = null;
    
    public NumberEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after)
    {
        if (Globals.DEBUG)
        {
            Log.d(getClass().getName(), "onTextChanged = " + text);
        }
        
        // Empty text becomes "0" with the cursor after it; the listener is notified by the nested
        // call that handles the "0".
        if (text.length() == 0)
        {
            if (Globals.DEBUG)
            {
                Log.d(getClass().getName(), "setting to 0");
            }
            setText("0");
            setSelection(1);
        }
        else
        {
            // Only a two-character text beginning with '0' is trimmed, e.g. "05" becomes "5";
            // "005" is kept.
            if (text.length() == 2 && text.charAt(0) == '0')
            {
                setText("" + text.charAt(1));
                setSelection(1);
            }
            
            // Make sure we call out to the listener, if present.
            if (listener != null)
            {
                listener.onTextUpdated(this);
            }
        }
    }
    
    public void setOnTextUpdateListener(OnTextUpdateListener update)
    {
        listener = update;
    }
}

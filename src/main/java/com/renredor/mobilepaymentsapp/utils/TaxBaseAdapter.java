/*
 * Binds an editable list of taxes to rows with a name field, a percent field and a delete icon.
 * The adapter keeps the caller's Vector: focus changes write field text back into its SetPayTax
 * objects and delete removes entries from it. notifyDataSetChanged then rebinds the list. Because
 * each rebind replaces row views, the last focused field is remembered by position and focused
 * again, unless requestEditsLoseFocus has switched the adapter to clearing focus.
 */
package com.renredor.mobilepaymentsapp.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.belberen.utils.AmountEditText;
import com.renredor.mobilepaymentsapp.R;

import java.util.Vector;

public class TaxBaseAdapter extends BaseAdapter 
{
	Context mContext;
	Vector<SetPayTax> taxes;
	/**
	 * -1 means no field; a focus change on either field sets its own index and resets the other to
	 * -1.
	 */
	int focusedTaxName = -1;
	int focusedTaxPercent = -1;
	private boolean isLoseFocus;

	public TaxBaseAdapter(Context context, Vector<SetPayTax> taxes)
	{
		mContext = context;
		this.taxes = taxes;
	}

	@Override
	public int getCount() {
		return taxes.size();
	}

	@Override
	public Object getItem(int position) {
		return taxes.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the tax's row ID, not its position.
		return taxes.get(position).getRowID();
	}
	
	
	/**
	 * The flag is never reset here. Every later bind clears focus instead of restoring it.
	 */
	public void requestEditsLoseFocus()
	{
		this.isLoseFocus = true;
		this.notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{

		LinearLayout viewItem;

		if (convertView == null) 
		{
			viewItem = (LinearLayout)LayoutInflater.from(mContext).inflate(R.layout.tax_line_item, null);
		} 
		else 
		{
			viewItem = ((LinearLayout) convertView);
		}

		
		final SetPayTax temp = taxes.get(position);

		final EditText taxName = (EditText)viewItem.findViewById(R.id.taxName);
		final AmountEditText taxPercent = (AmountEditText)viewItem.findViewById(R.id.taxPercent);
		final ImageView trash = (ImageView)viewItem.findViewById(R.id.trashcanImage);
		
		// The trash click reads this position to choose which entry to remove.
		trash.setTag(position);
		
		taxName.setText(temp.getTaxName());
		taxPercent.setText(temp.getTaxPercent());

		
		
		
		// Fires on both gaining and losing focus, so typed text is stored in the model when the
		// field is left. The listener is replaced on each bind, so a recycled row writes to the
		// tax it now shows.
		taxName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				focusedTaxName = position;
				focusedTaxPercent = -1;
				temp.setTaxName(taxName.getText().toString());
			}
		});
		
		taxPercent.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) 
			{
				focusedTaxPercent = position;
				focusedTaxName = -1;
				temp.setTaxPercent(taxPercent.getText().toString());
			}
		});
		
		if(!isLoseFocus)
		{
			if(focusedTaxName == position)
			{
				taxName.clearFocus();
				// Clearing first lets requestFocus move focus back onto this rebound field.
				taxName.requestFocus();
			}
			else if(focusedTaxPercent == position)
			{
				taxPercent.clearFocus();
				taxPercent.requestFocus();
			}
		}
		else
		{
			taxName.clearFocus();
			taxPercent.clearFocus();
		}

		

		trash.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The last remaining tax cannot be deleted; a message is shown instead.
				if(getCount() == 1)
				{
					Toast.makeText(mContext, mContext.getString(R.string.min_req_tax), Toast.LENGTH_SHORT).show();
				}
				else
				{
					int rowID = (Integer)v.getTag();
					// The int tag removes by index, so the entry at the bound position is dropped.
					taxes.remove(rowID);
					
					notifyDataSetChanged();
				}
			}
		});

		return viewItem;
	}

}

/*
 * A general one-field input screen: the caller's extras set the title, label, input type and
 * maximum length, and the entered text goes back to the caller as the action string of the result
 * Intent. When the input type carries the decimal flag, the plain field is hidden and an amount
 * field takes its place, starting at a formatted zero unless a starting value is given.
 */
package com.belberen.base;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belberen.utils.AmountEditText;
import com.belberen.utils.CustomActivity;
import com.belberen.utils.Globals;
import com.belberen.utils.Utils;

public class InputActivity extends CustomActivity {

	private EditText input;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Globals.setCustomTheme(this, R.string.Input, R.layout.input_activity);

		input = (EditText) findViewById(R.id.input);

		Bundle extras = getIntent().getExtras();
		if(extras != null){

			String title = extras.getString("title");
			if(title != null){
				TextView maintitle = ((TextView)findViewById(R.id.title));
				if(maintitle != null){
					maintitle.setText(title.toString());
				} else {
					// When the layout has no title view, the text goes to the window title
					// instead.
					setTitle(title.toString());
				}
			}
			String label = extras.getString("label");
			if(label != null){
				TextView lbl = ((TextView)findViewById(R.id.inputLbl));
				lbl.setText(label.toString());
			}
			// getInt returns 0 for a missing key, so type is never null here and 0 means no type
			// was passed.
			Integer type = extras.getInt("type");
			if(type != null && type != 0){
				int intType = Integer.parseInt(type.toString());
				input.setInputType(intType);
				// Decimal input switches to the amount field
				if ((intType & InputType.TYPE_NUMBER_FLAG_DECIMAL) != 0) {
					input.setVisibility(View.GONE);			
					input = (AmountEditText) findViewById(R.id.amount_input);
					input.setVisibility(View.VISIBLE);

					String initVal = extras.getString("initVal");
					if(initVal != null) {
						// An empty initVal is treated like a missing one and shows a formatted
						// zero.
						input.setText(initVal.equals("")?Utils.formatCurrency(0):initVal);
					} else {
						input.setText(Utils.formatCurrency(0));
					}
				}
			}
			// As with type, a missing length reads as 0 and only a positive length adds a filter;
			// since input may now refer to the amount field, the limit applies to whichever field
			// is shown.
			Integer length = extras.getInt("length");
			if(length != null){
				if(input != null ){
					int intLength = Integer.parseInt(length.toString());
					if (intLength > 0) {
						input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(intLength)});
					}
				}
			}
		}

		TextView button = (TextView) findViewById(R.id.submit);
		button.setOnClickListener(submit_listener);
		TextView button2 = (TextView) findViewById(R.id.cancel);
		button2.setOnClickListener(cancel_listener);
	}

	private View.OnClickListener submit_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String inputTxt = input.getText().toString();
			// The text travels in the Intent's action, not in an extra, so the caller reads it
			// with getAction.
			setResult(RESULT_OK, new Intent().setAction(inputTxt));
			finish();
		}
	};

	private View.OnClickListener cancel_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Cancel also returns RESULT_OK, with an empty action, so the caller sees the same
			// result as a submit with an empty field.
			setResult(RESULT_OK, new Intent().setAction(""));
			finish();
		}
	};
}

/*
 * Asks the user for a phone number and sends the transaction's customer receipt to it by SMS. run
 * builds a phone-input EditText and places it in an SPAlertDialog. It hands the receipt text, the
 * field, the dialog and the stored obj and data to a SendSmsClickListener on the OK button. That
 * listener reads the typed number, constructs SendSMS and dismisses the dialog.
 */
package com.renredor.mobilepaymentsapp.utils;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.belberen.utils.Transaction;
import com.renredor.mobilepaymentsapp.R;

/**
 * Asks for a phone number and sends the customer receipt to it by SMS.
 */
class SmsNumberRunnable implements Runnable {

    private final Transaction transaction;
    private final Activity activity;
    private final Object obj;
    private final Intent data;

    /**
     * Constructor that assigns the incomming variables to internal variables
     * @param transaction
     * @param activity
     * @param o
     * @param data
     */
    SmsNumberRunnable(Transaction transaction, Activity activity, Object o, Intent data) {
        this.transaction = transaction;
        this.activity = activity;
        this.obj = o;
        this.data = data;
	}
    @Override
    public void run() {
        // The receipt text is built once here, before the dialog opens, so the SMS carries this
        // string and not one computed when OK is pressed.
        String smsBody = transaction.getCustomerReceipt(activity);

        ViewGroup.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        float dips = 8f;
        // Converts 8 dp to pixels for the current screen density; at density 2.0 this gives 16.0,
        // and the int casts below drop any fraction.
        float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, activity.getResources().getDisplayMetrics());

        EditText edit = new EditText(activity);
        edit.setLayoutParams(mLayoutParams);
        edit.setTextColor(activity.getResources().getColor(com.renredor.mobilepaymentsapp.R.color.black));
        edit.setEms(8);
        edit.setInputType(InputType.TYPE_CLASS_PHONE);
        edit.setPadding((int) pixels, (int) pixels, (int) pixels, (int) pixels);
        edit.setGravity(17);
        edit.setCursorVisible(true);

        final SPAlertDialog smsNumber = new SPAlertDialog(activity);
        smsNumber.buildAlertDialog(1, false, false);
        smsNumber.insertView(edit, false, true);
        smsNumber.setTitle(activity.getResources().getString(R.string.enter_phone_number));
        smsNumber.setSingleOnCickListener(activity.getResources().getString(R.string.Ok), new SendSmsClickListener(this, edit, activity, smsBody, obj, data, smsNumber));
        smsNumber.show();

	}

}

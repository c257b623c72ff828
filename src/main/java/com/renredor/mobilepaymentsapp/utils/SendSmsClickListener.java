package com.renredor.mobilepaymentsapp.utils;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.renredor.mobilepaymentsapp.SendSMS;

/**
 * SetPay send SMS action class
 */
class SendSmsClickListener implements android.view.View.OnClickListener {
    /**
     * Reference to the runnable that built this listener; onClick does not use it.
     */
    final SmsNumberRunnable  outer;
    private final EditText edit;
    private final Activity activity;
    private final String smsBody;
    private final Object obj;
    private final Intent data;
    private final SPAlertDialog smsNumber;

    /**
     * Contructor that assigns the incoming variables to those in the class
     * @param o
     * @param edit
     * @param activity
     * @param s
     * @param o1
     * @param data
     * @param smsNumber
     */
    SendSmsClickListener(SmsNumberRunnable o, EditText edit, Activity activity, String s, Object o1, Intent data, SPAlertDialog smsNumber) {
        this.outer = o;
        this.edit = edit;
        this.activity = activity;
        this.smsBody = s;
        this.obj = o1;
        this.data = data;
        this.smsNumber = smsNumber;
    }

    /**
     * Sends the message to the entered phone number and closes the dialog.
     * @param v
     */
    @Override
    public void onClick(final android.view.View v) {
        // The typed text is passed to SendSMS as it is, even when empty or not a phone number.
        String strPhoneNumber = edit.getText().toString();
        new SendSMS(activity, smsBody, strPhoneNumber, obj, data);
        // The prompt is dismissed only after the SendSMS constructor returns.
        smsNumber.dismiss();
    }
}

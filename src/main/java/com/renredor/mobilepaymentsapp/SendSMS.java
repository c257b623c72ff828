/*
 * Sends a text message on a background thread as soon as it is constructed, shows toasts for the
 * send and delivery outcomes, and then hands control back to the calling screen. SmsManager splits
 * long bodies into parts, and every part reports through the same pair of one-shot broadcasts. Two
 * receivers registered on the given activity turn those result codes into toast text on the UI
 * thread. After the send call returns or throws IllegalArgumentException, the finally block
 * rebuilds a Transaction from the data intent and calls into a CreditTransactionActivity or
 * TransactionViewActivity caller.
 */
package com.renredor.mobilepaymentsapp;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;
import android.util.Log;
import android.widget.Toast;

import com.belberen.utils.Transaction;

import java.util.ArrayList;

public class SendSMS {
	/**
	 * Construction starts the send, and the class has nothing else to call.
	 */
	public SendSMS(final Activity activity, final String smsBody,
			final String smsPhoneNumber, final Object callerActivity, final Intent data) {
		sendTheSMS(activity, smsBody, smsPhoneNumber, callerActivity, data);
	}

	private void sendTheSMS(final Activity activity, final String smsBody,
			final String smsPhoneNumber, final Object callerActivity, final Intent data) {
		new Thread(new Runnable() {
			public void run() {

				Transaction trans;
				int optionSelected;
				
				try {
					SmsManager smsMan = SmsManager.getDefault();

					String SENT = "sent";
					String DELIVERED = "delivery";
					final PendingIntent sentPI = PendingIntent.getBroadcast(
							activity, 0, new Intent(SENT),
							PendingIntent.FLAG_ONE_SHOT);
					// Each receiver unregisters itself on its first broadcast, so it shows at most
					// one toast. A result code not listed in the switch leaves the message empty,
					// and then no toast is shown.
					BroadcastReceiver sentReceiver = new BroadcastReceiver() {
						@Override
						public void onReceive(Context arg0, Intent arg1) {
							Log.d("SMS", "context : " + arg0 + " intent : " + arg1);
							activity.unregisterReceiver(this);
							String message = "";
							switch (getResultCode()) {
							case Activity.RESULT_OK:
								message = "SMS sent";
								break;
							case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
								message = "Generic failure";
								break;
							case SmsManager.RESULT_ERROR_NO_SERVICE:
								message = "No service";
								break;
							case SmsManager.RESULT_ERROR_NULL_PDU:
								message = "Null PDU";
								break;
							case SmsManager.RESULT_ERROR_RADIO_OFF:
								message = "Radio off";
								break;
							}
							final String mess = message;
							if (!mess.equals("")) {
								activity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										Toast.makeText(activity, mess,
												Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					};
					// Both receivers are registered before sendMultipartTextMessage is called, so
					// they are in place when the result broadcasts are sent.
					activity.registerReceiver(sentReceiver, new IntentFilter(
							SENT));
					// ---when the SMS has been delivered---
					final PendingIntent deliveredPI = PendingIntent
							.getBroadcast(activity, 0, new Intent(DELIVERED),
									PendingIntent.FLAG_ONE_SHOT);
					BroadcastReceiver deliveredReceiver = new BroadcastReceiver() {
						@Override
						public void onReceive(Context arg0, Intent arg1) {
							activity.unregisterReceiver(this);
							String message = "";
							switch (getResultCode()) {
							case Activity.RESULT_OK:
								message = "SMS delivered";
								break;
							case Activity.RESULT_CANCELED:
								message = "SMS not delivered";
								break;

							}
							final String mess = message;
							if (!mess.equals("")) {
								activity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										Toast.makeText(activity, mess,
												Toast.LENGTH_SHORT).show();
									}
								});
							}

						}
					};
					activity.registerReceiver(deliveredReceiver,
							new IntentFilter(DELIVERED));
					// divideMessage returns one string per SMS part, and the two intent lists get
					// one entry for each part. For example, three parts give three copies of
					// sentPI and three copies of deliveredPI.
					ArrayList<String> parts = smsMan.divideMessage(smsBody);
					ArrayList<PendingIntent> sendArray = new ArrayList<PendingIntent>();
					ArrayList<PendingIntent> deliveryArray = new ArrayList<PendingIntent>();

					for (int j = 0; j < parts.size(); j++) {
						sendArray.add(sentPI);
						deliveryArray.add(deliveredPI);
					}

					smsMan.sendMultipartTextMessage(smsPhoneNumber, null,
							parts, sendArray, deliveryArray);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} finally {
					// This runs whether or not the send threw, and it runs right after the send
					// call returns, not after the broadcasts arrive. The calls into the caller are
					// made on this background thread. A missing receiptOptions extra reads as 0.
					// With 0, CreditTransactionActivity recreates itself and
					// TransactionViewActivity receives onActivityResult with request code 5 and
					// result -1 (RESULT_OK).
					if (callerActivity != null) {
						trans = new Transaction();
						trans.loadString(data
								.getStringExtra("transaction"));
						
						optionSelected = data.getIntExtra("receiptOptions", 0);

						if (callerActivity instanceof CreditTransactionActivity) {
							if (optionSelected != 0)
								((CreditTransactionActivity) callerActivity).receiptOptionSelected(
										optionSelected, trans, false, data);
							else
								((CreditTransactionActivity) callerActivity).reCreateActivity(((CreditTransactionActivity) callerActivity).shouldDialogDisplay());
						} else {
							if (callerActivity instanceof TransactionViewActivity) {
								if (optionSelected != 0)									
									((TransactionViewActivity) callerActivity)
											.receiptOptionSelected(
													optionSelected,
													trans, data);
								else
									((TransactionViewActivity) callerActivity)
											.onActivityResult(
													5,
													-1,
													data);
							}
						}
					}
				}
			}
		}).start();

	}
}

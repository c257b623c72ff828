/*
 * Collects a sender and a recipient address for a receipt passed in the launching intent, checks
 * both, and sends them with the receipt text to the host's email script over HTTPS. onCreate reads
 * the receipt text, an optional title, messages, subject and html/base64 flags from the extras,
 * filling blanks from string resources or settings, and finishes at once if no receipt text came.
 * submit checks the two fields, then a background thread builds the URL-encoded query and calls
 * Utils.sendData. The reply goes back on the UI thread to httpSessionCompleted, which shows a
 * success or a failure alert.
 */
package com.belberen.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belberen.utils.CustomActivity;
import com.belberen.utils.Globals;
import com.belberen.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class EmailReceiptActivity extends CustomActivity
{
	private static final int DIALOG_PROGRESS = 0;

	/**
	 * The receipt text is sent as the body parameter; a null value ends the screen in onCreate.
	 */
	private String receiptData;
	private String subject;
	private String progressMessage;
	private String confirmationMessage;
	/**
	 * getBoolean yields false for a missing key, so both flags stay off unless the caller sets
	 * them.
	 */
	private boolean html;
	private boolean base64;
	/**
	 * Created in submit and dismissed in httpSessionCompleted, so a reply is only handled after a
	 * submit has set it.
	 */
	private CAWProgressDialog pDialog;
	private EditText emailFrom;
	private EditText emailTo;
	private Resources mRes;
	/** Set in onDestroy, also when a rotation rebuilds the screen, so a late reply shows no dialog. */
	private boolean destroyed;
	
	private View.OnClickListener submit_listener = new View.OnClickListener() {
		public void onClick(View v)
		{
			submit();
		}
	};

	private View.OnClickListener cancel_listener = new View.OnClickListener() {
		public void onClick(View v)
		{
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		mRes = getResources();

		// With no extras at all, setCustomTheme, the field lookups and the listeners are all
		// skipped.
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			// getInt returns 0 for a missing key, so 0 counts as not given and the Email_Receipt
			// title is used.
			int title_id = extras.getInt("title_id");
			if (title_id == 0)
				title_id = R.string.Email_Receipt;
			Globals.setCustomTheme(this, title_id, R.layout.email_receipt_activity);

			receiptData = extras.getString("receiptData");
			if (receiptData == null)
			{
				if(Globals.DEBUG)
					Log.d(getClass().getName(), "EmailReceiptActivity intent not sent correctly");
				// Without receipt text there is nothing to send, and the fields below stay unset.
				finish();
			}
			else
			{
				// Each optional text falls back when missing or empty; the subject falls back to
				// the stored EmailReceiptSubject setting.
				progressMessage = extras.getString("progressMessage");
				if(progressMessage == null || progressMessage.equals(""))
					progressMessage = mRes.getString(R.string.Sending_Email);
				
				confirmationMessage = extras.getString("confirmationMessage");
				if(confirmationMessage == null || confirmationMessage.equals(""))
					confirmationMessage = mRes.getString(R.string.Receipt_Sent);
				
				subject = extras.getString("subject");
				if(subject == null || subject.equals(""))
					subject = Globals.getSetting(EmailReceiptActivity.this, "EmailReceiptSubject");
				
				html = extras.getBoolean("html");
				base64 = extras.getBoolean("base64");
				
				emailFrom = (EditText)findViewById(R.id.sendFrom);
				emailFrom.setText(Globals.getSetting(EmailReceiptActivity.this, "EmailFromDefault"));

				emailTo = (EditText)findViewById(R.id.sendTo);
				if (Globals.DEBUG)
					emailTo.setText("user@mail.example");

				TextView button = (TextView)findViewById(R.id.submit);
				button.setOnClickListener(submit_listener);

				button = (TextView)findViewById(R.id.cancel);
				button.setOnClickListener(cancel_listener);
			}
		}
	}

	/**
	 * Accepts any address of at least three characters that contains exactly one '@'.
	 */
	private boolean isValidEmailAddress(String email)
	{
		// Checks length and '@' count only: "a@b" passes, "ab" is too short, and "a@b@c" fails
		// because the second indexOf finds another '@' at index 3.
		boolean result = false;
		if (email.length() >= 3)
		{
			int index = email.indexOf("@");
			if (index != -1 && email.indexOf("@", index + 1) == -1)
				result = true;
		}
		return result;
	}

	private static String encodeParam(String value)
	{
		try
		{
			// String.valueOf turns null into the text "null" before encoding; every Java platform
			// supports UTF-8, so the wrapped exception is not reached in practice.
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException(e);
		}
	}

	private void submit()
	{
		// The sender is checked first; the first failing address shows its toast and returns
		// before any network work.
		final String fromAddress = emailFrom.getText().toString();
		if (isValidEmailAddress(fromAddress) == false)
		{
			Toast.makeText(EmailReceiptActivity.this, mRes.getString(R.string.Invalid_From_Email),
					Toast.LENGTH_SHORT).show();
			return;
		}

		final String toAddress = emailTo.getText().toString();
		if (isValidEmailAddress(toAddress) == false)
		{
			Toast.makeText(EmailReceiptActivity.this, mRes.getString(R.string.Invalid_To_Email),
					Toast.LENGTH_SHORT).show();
			return;
		}

		pDialog = new CAWProgressDialog(EmailReceiptActivity.this, "Updating");
		// The request runs off the UI thread, and the reply is passed back through runOnUiThread
		// because dialogs may only be built on the UI thread.
		new Thread()
		{
			public void run()
			{
				String sendStr = "from="
					+ encodeParam(fromAddress)
					+ "&to="
					+ encodeParam(toAddress)
					+ "&subject="
					+ encodeParam(subject)
					+ "&body=" + encodeParam(receiptData);
				if(html)
					sendStr += "&html=TRUE";
				if(base64)
					sendStr += "&base64=TRUE";
				String hostAddress = Globals.getHostAddress(EmailReceiptActivity.this);
				String endPoint = "https://" + hostAddress + "/scripts/email.aspx?" + sendStr;
				System.err.println(endPoint);
				final String hostResponse = Utils.sendData(EmailReceiptActivity.this, endPoint);
				runOnUiThread(new Runnable()
				{
					public void run()
					{ 
						httpSessionCompleted(hostResponse); 
					}});
			}}.start();
	}

	public void httpSessionCompleted(String hostResponse)
	{
		// A reply that comes after the screen was closed or rebuilt has no window for its dialogs.
		if (isFinishing() || destroyed)
			return;

		// The progress dialog is dismissed before either alert appears.
		pDialog.dismissDialog();
		
		if(Globals.DEBUG)
			Log.d(getClass().getName(), "hostResponse = " + hostResponse);

		// A response whose leading status character is '1' counts as success.
		if(hostResponse.startsWith("1")) //good
		{
			AlertDialog alert = CAWAlertDialog.buildAlertDialog(EmailReceiptActivity.this).setMessage(confirmationMessage)
			.setCancelable(false)
			.setPositiveButton(mRes.getString(R.string.Ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id)
				{
					// RESULT_OK is set only on this path; cancel and failure leave the default
					// result.
					setResult(RESULT_OK);
					finish();
				}
			}).create();
			alert.show();
		}
		else
		{
			// The leading status character is dropped when more text follows, so "0Bad address"
			// shows "Bad address", while a lone "0" or an empty reply is shown as it is.
			String message = hostResponse;
			if(message.length() >= 2) 
				message = message.substring(1);
			AlertDialog alert = CAWAlertDialog.buildAlertDialog(EmailReceiptActivity.this)
				.setMessage(mRes.getString(R.string.Sending_Failed) + ": " + message).setCancelable(false)
				.setPositiveButton(mRes.getString(R.string.Ok), null).create();
			alert.show();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		destroyed = true;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id) {
			case DIALOG_PROGRESS:
				// The ProgressDialog only lends its layout inflater; the dialog returned is the
				// AlertDialog built below.
				ProgressDialog pDialog = new ProgressDialog(EmailReceiptActivity.this);
				LayoutInflater factory = pDialog.getLayoutInflater();
				View textEntryView = factory.inflate(R.layout.custom_dialog, (ViewGroup)findViewById(R.id.body));

				TextView DialogTextView = (TextView) textEntryView.findViewById(R.id.message);
				DialogTextView.setText(mRes.getString(R.string.Sending_Email) + "...");

				AlertDialog dialog = CAWAlertDialog.buildAlertDialog(EmailReceiptActivity.this)
					.setTitle(mRes.getString(R.string.Please_Wait)).setCancelable(false)
					.setView(textEntryView).create();

				return dialog;
		}
		return null;
	}
}

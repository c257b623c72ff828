package com.belberen.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.belberen.base.CAWAlertDialog;
import com.belberen.base.CAWProgressDialog;
import com.belberen.base.R;
import com.belberen.base.RegistrationActivity;

/**
 * Fetches the feature and processor-info masks from the licence server after the services or
 * processor-info web pages, stores them, and finishes with RESULT_OK, or RESULT_CANCELED when the
 * server refused or did not answer.
 */
public class FeatureUpdateProcessingDialogActivity extends Activity {

	private CAWProgressDialog pDialog;
	private Resources mRes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_dialog_activity);
		mRes = getResources();
		pDialog = new CAWProgressDialog(this, mRes.getString(R.string.Updating) + "...");

		final Context context = this;
		new Thread() {
			public void run() {
				String requestURL = "https://" + Globals.getHostAddress(context)
						+ "/vendormanager/helpers/helpers.asmx/FeatureUpdate?HardwareId=" + Globals.hardwareId
						+ "&LicenseKey=" + Globals.getSetting(context, "LicenseKey");

				final String hostResponse = Utils.sendData(context, requestURL);

				runOnUiThread(new Runnable() {
					public void run() {
						updateCompleted(hostResponse);
					}
				});
			}
		}.start();
	}

	private void updateCompleted(String hostResponse) {
		pDialog.dismissDialog();
		if (Globals.DEBUG) {
			Log.d(this.getClass().getName(), "hostResponse = " + hostResponse);
		}

		final boolean updated = RegistrationActivity.getTag(hostResponse, "ResponseCode").equals("1");
		if (updated) {
			FeatureManager.setFeatureMask(this, Utils.parseInt(RegistrationActivity.getTag(hostResponse, "FeatureMask")));
			ProcessorInfo.setProcessorInfoMask(this, Utils.parseInt(RegistrationActivity.getTag(hostResponse, "ProcessorInfoMask")));
		}

		// A refusal shows the server's text; no reply at all shows Update_Failed.
		String message = updated ? mRes.getString(R.string.Update_Successful) : RegistrationActivity.getTag(hostResponse, "ResponseText");
		CAWAlertDialog.buildAlertDialog(this)
		.setTitle(mRes.getString(updated ? R.string.Update_Complete : R.string.Update_Failed))
		.setMessage(message.equals("") ? mRes.getString(R.string.Update_Failed) : message)
		.setCancelable(false)
		.setPositiveButton(mRes.getString(R.string.Ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				setResult(updated ? RESULT_OK : RESULT_CANCELED);
				finish();
			}
		})
		.create().show();
	}
}

/*
 * Landscape, full-screen signature pad that saves the drawn signature and returns it to the caller
 * as bytes with bounded width and height. Submit saves the signature locally under
 * transactionHash. The result is returned at once when there is no reference number or the
 * "Offline" setting is on. Otherwise a worker thread submits it, stores the reply in response and
 * posts FINISH_DIALOG to the handler. The handler shows a success or failure alert, and its OK
 * button returns the result on success. The activity also registers as the card-reader listener,
 * and among the callbacks only emvCardRemoved acts.
 */
package com.belberen.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.belberen.deviceutils.DeviceUtils;
import com.belberen.deviceutils.PeripheralDevice;
import com.belberen.deviceutils.PeripheralDeviceListener;
import com.belberen.utils.CreditCardUtils;
import com.belberen.utils.CustomActivity;
import com.belberen.utils.EMVData;
import com.belberen.utils.Globals;
import com.belberen.utils.PINData;
import com.belberen.utils.SignatureUtils;
import com.renredor.mobilepaymentsapp.utils.SignatureView;
import com.belberen.utils.Utils;

public class SignatureCaptureActivity extends CustomActivity implements
		PeripheralDeviceListener {
	private static final int FINISH_DIALOG = 0;
	private static final int PROGRESS_DIALOG = 1;
	private static final int DIALOG_NOREF_NUMBER = 2;

	/**
	 * Taken from the launch extras and used as the key when saving the signature locally.
	 */
	private String transactionHash;
	/**
	 * Written on the worker thread and read by onCreateDialog when FINISH_DIALOG is built.
	 */
	private String response;

	private Resources mRes;

	private Intent resultIntent;

	/**
	 * The handler is created during construction on the UI thread, so handleMessage runs there.
	 * removeDialog comes before showDialog because a managed dialog is cached, and removing it
	 * forces a rebuild with the current response.
	 */
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case (FINISH_DIALOG):
				removeDialog(FINISH_DIALOG);
				showDialog(FINISH_DIALOG);
				break;
			}
			super.handleMessage(msg);
		}
	};

	private SignatureView signView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTheme(R.style.CustomTheme);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
				WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature must run before setContentView, which is why it comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		mRes = getResources();

		Display display = getWindowManager().getDefaultDisplay();

		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		this.getWindow().setBackgroundDrawableResource(R.drawable.background);
		setContentView(R.layout.signature_activity);

		signView = (SignatureView) findViewById(R.id.signature_box);

		TextView submit = (TextView) this.findViewById(R.id.submit);
		submit.setOnClickListener(submit_listener);

		TextView clear = (TextView) this.findViewById(R.id.clear);
		clear.setOnClickListener(clear_listener);

		TextView cancel = (TextView) this.findViewById(R.id.cancel);
		cancel.setOnClickListener(cancel_listener);

		Bundle b = getIntent().getExtras();
		if (b != null) {
			transactionHash = b.getString("transactionHash");
		}
		
		// Registers this activity for reader events. The submit path cancels this registration
		// before saving.
		DeviceUtils.setSwipeListener(this);
	}

	public void colorChanged(int color) {

	}

	private OnClickListener submit_listener = new OnClickListener() {
		public void onClick(View v) {
			final Context context = SignatureCaptureActivity.this;
			final String signatureString = signView.getImageString();
			// The code treats an empty string from the view as no signature and keeps the activity
			// open.
			if (signatureString.equals("")) {
				Utils.alert(mRes.getString(R.string.Please_Sign_Or_Press_Cancel), SignatureCaptureActivity.this);
			} else {
				//stop listening to the device completely, whether its a pax or just the readers attached to the phone
				DeviceUtils.cancelSwipeListener();

				// The local save happens on both the online and the offline path, before any
				// network work.
				SignatureUtils.saveSignature(transactionHash, signatureString);
				
				Bundle extras = getIntent().getExtras();
				
				String referenceNumber = "";

				if (extras != null) {
					String tempRefNumber = extras.getString("ReferenceNumber");
					if(tempRefNumber != null){
						referenceNumber = tempRefNumber;
					}
				}
				// A server submit happens only when a reference number was supplied and the
				// "Offline" setting is off.
				if (!referenceNumber.equals("") && !Globals.isSettingOn(SignatureCaptureActivity.this, "Offline")) {
					showDialog(PROGRESS_DIALOG);
					new Thread() {
						public void run() {
							try {
								// In mode 1 nothing is submitted and the signature is treated as
								// accepted.
								if (Globals.getSettingInt(context, "ApplicationModeIndex") == 1) {
									response = mRes.getString(R.string.Ok);
								} else {
									String referenceNumberLookup = "";

									Bundle extras = getIntent()
											.getExtras();

									if (extras != null) {
										String tempRefNumber = extras
												.getString("ReferenceNumber");
										if (tempRefNumber != null) {
											referenceNumberLookup = tempRefNumber;
										}
									}

									if (referenceNumberLookup.equals("")) {
										runOnUiThread(new Runnable() {
											public void run() {
												showDialog(DIALOG_NOREF_NUMBER);
											}
										});

										return;
									}

									// The signature is read again on the worker thread just before
									// it is submitted.
									String lastSig = signView.getImageString();
									
									if (lastSig.equals("")) {
										runOnUiThread(new Runnable() {
											public void run() {
												Utils.alert(mRes.getString(R.string.Please_Sign_Or_Press_Cancel), SignatureCaptureActivity.this);
											}
										});

										return;
									}

									// The server reply is compared with "OK" later, when the
									// finish dialog is built.
									response = SignatureUtils
											.submitSignature(context,
													referenceNumberLookup,
													signView.getImageString());
								}

								resultIntent = new Intent();

								resultIntent.putExtra("signature", signView.getByteArray());
								resultIntent.putExtra("width", signView.getBoundedWidth());
								resultIntent.putExtra("height", signView.getBoundedHeight());

								Intent origIntent = getIntent();
								if (origIntent != null) {
									resultIntent.putExtra("transaction", origIntent.getStringExtra("transaction"));  
								}
								// Posting to the handler moves the finish dialog onto the UI
								// thread.
								handler.sendEmptyMessage(FINISH_DIALOG);
							} catch (Exception e) {
								// On an exception no finish dialog is shown. The finally block
								// still dismisses the progress dialog.
								Globals.logMessage(context, e.toString());
								e.printStackTrace();
							} finally {
								dismissDialog(PROGRESS_DIALOG);
							}
						}
					}.start();
				} else {
					// The offline path returns the result directly, with no confirmation dialog.
					resultIntent = new Intent();

					resultIntent.putExtra("signature", signView.getByteArray());
					resultIntent.putExtra("width", signView.getBoundedWidth());
					resultIntent.putExtra("height", signView.getBoundedHeight());

					Intent origIntent = getIntent();
					if (origIntent != null) {
						resultIntent.putExtra("transaction", origIntent.getStringExtra("transaction"));  
					}
					setResult(Activity.RESULT_OK, resultIntent);
					finish();
				}
			}
		}
	};

	private OnClickListener clear_listener = new OnClickListener() {
		public void onClick(View v) {
			signView.clear();
		}
	};

	private OnClickListener cancel_listener = new OnClickListener() {
		public void onClick(View v) {
			// Cancel returns the launching intent as the result data.
			setResult(RESULT_CANCELED, getIntent());
			finish();
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Drawables and the window background are released on destroy.
		Utils.unbindDrawables(findViewById(R.id.base_relativeLayout));
		final Window window = getWindow();
		if (null != window) {
			window.setBackgroundDrawable(null);
		}
		System.gc();		
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder;
		AlertDialog alertDialog;
		LayoutInflater inflater;
		ProgressDialog progressDialog;
		View layout;
		TextView tv;

		switch (id) {
		case FINISH_DIALOG:
			// check for success
			final boolean success = response.toUpperCase().equals(
					"OK".toUpperCase()) ? true : false;

			builder = CAWAlertDialog.buildAlertDialog(this);
			

			builder.setMessage(success ? mRes
					.getString(R.string.Signature_Was_Saved_Successfully) : mRes
					.getString(R.string.Signature_Was_Not_Saved_Successfully))
					.setCancelable(false)
					.setPositiveButton(mRes.getString(R.string.Ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// On failure, OK only closes the alert. The user stays on the
									// pad and can submit again.
									if (success) {
										if (resultIntent != null) {
											setResult(Activity.RESULT_OK,
													resultIntent);
										}
										finish();
									}
								}
							});

			alertDialog = builder.create();
			dialog = alertDialog;
			break;

		case PROGRESS_DIALOG:
			progressDialog = new ProgressDialog(this);
			inflater = progressDialog.getLayoutInflater();
			layout = inflater.inflate(R.layout.custom_dialog,
					(ViewGroup) findViewById(R.id.body));
			tv = (TextView) layout.findViewById(R.id.message);
			tv.setText(mRes.getString(R.string.Processing_Signature) + "...");
			// The "progress" dialog is an alert using the custom message layout, not a spinner
			// dialog.
			builder = CAWAlertDialog.buildAlertDialog(this);
			builder.setTitle(mRes.getString(R.string.Please_Wait)).setCancelable(
					false).setView(layout);
			alertDialog = builder.create();
			dialog = alertDialog;
			break;

		case DIALOG_NOREF_NUMBER:
			builder = CAWAlertDialog.buildAlertDialog(this);
			

			builder.setMessage(
					mRes.getString(R.string.No_Reference_Number_Supplied)).setCancelable(
					false).setPositiveButton(mRes.getString(R.string.Ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// With no reference number, the activity ends as cancelled and returns
							// the launching intent.
							setResult(RESULT_CANCELED, getIntent());
							finish();
						}
					});

			alertDialog = builder.create();
			dialog = alertDialog;
			break;

		default:
			dialog = null;
			break;
		}

		return dialog;
	}

	
	@Override
	public boolean dataAvailable(CreditCardUtils.TrackInfo trackData, PeripheralDevice device) {
		// Reports false for every card read while the signature screen is open.
		return false;
	}

	@Override
	public void emvCardRemoved() {
		// If a chip card is removed while this screen is up, the current reader command is
		// aborted.
		DeviceUtils.getSwiper().sendAbortCommand();
	}
	@Override
	public void pinAvailable(PINData pinData, PeripheralDevice.DeviceStatusCodes deviceStatus) {
	}
	/**
	 * The remaining listener callbacks are empty, so those reader events are ignored on this
	 * screen.
	 */
	@Override
public void configFileVersionsAvailable(int numFilesToUpdate) {
}
@Override
public void emvCardInserted() {
	
}
@Override
public void emvDataAvailable(EMVData emvData) {
	
}
@Override
public void emvPINSessionStarted() {
	
}
@Override
public void p2peStateAvailable(PeripheralDevice.P2PEState p2peState) {
	
}
@Override
public void emvBackPressed() {
	
}
@Override
public void emvAcceptPressed() {
	
}
@Override
public void emvCancelPressed() {
	
}
@Override
public void emvCardFallBack() {
	
}
}

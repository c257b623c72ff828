package com.belberen.deviceutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belberen.base.CAWAlertDialog;
import com.belberen.base.R;
import com.belberen.utils.CreditCardUtils;
import com.belberen.utils.EMVData;
import com.belberen.utils.Globals;
import com.belberen.utils.PINData;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This activity will open on top of the existing activity and perform updates
 * of CAW swiper peripherals.
 * 
 * This performs a Complete Update on peripherals when started without an
 * action, but can be told to perform only RKI or only Config Update by setting
 * the {@link #ACTION_PERFORM_RKI} or {@link #ACTION_PERFORM_CONFIG_UPDATE}
 * action when starting this activity.
 * 
 * All of the update will take place in the dialog, which shows on top of the
 * blank activity.
 * <ul>
 * <li>To perform RKI only, start this activity for result with the
 * {@link #ACTION_PERFORM_RKI} action and request code {@link #PERFORM_RKI}.</li>
 * <li>To perform Peripheral Config only, start this activity for result with
 * the {@link #ACTION_PERFORM_CONFIG_UPDATE} action and request code
 * {@link #PERFORM_CONFIG_UPDATE}.</li>
 * <li>To perform Complete Update, start this activity for result with the
 * {@link #ACTION_PERFORM_COMPLETE_UPDATE} action (or no action) and request
 * code {@link #PERFORM_COMPLETE_UPDATE}.</li>
 * </ul>
 * 
 * Force can be used to force a complete update, including forcing an RKI or
 * Peripheral Configuration update, when the peripheral reports that it is not
 * needed.
 * 
 * Upon completion (or failure), this activity will set the return result and
 * finish. Here are the possible return results: <br>
 * Note: Result will contain a combination of updates complete/failures.
 * <ul>
 * <li><b>RESULT_RKI_COMPLETE:</b> Result will be set to RESULT_RKI_COMPLETE if
 * RKI was performed successfully.</li>
 * <li><b>RESULT_RKI_FAILED:</b> Result will be set to RESULT_RKI_FAILED if RKI
 * was NOT performed successfully.</li>
 * <li><b>RESULT_UPDATE_CONFIG_COMPLETE_REBOOTED:</b> Result will be set to
 * RESULT_UPDATE_CONFIG_COMPLETE_REBOOTED if the
 * Peripheral Configuration Update was performed successfully and a device
 * reboot was performed.</li>
 * <li><b>RESULT_UPDATE_CONFIG_COMPLETE_NO_REBOOT:</b> Result will be set to
 * RESULT_UPDATE_CONFIG_COMPLETE_NO_REBOOT if the
 * Peripheral Configuration Update was performed successfully, but the swiper
 * was already up-to-date, so no reboot was performed.</li>
 * <li><b>RESULT_UPDATE_CONFIG_FAILED:</b> Result will be set to
 * RESULT_UPDATE_CONFIG_FAILED if the Peripheral Configuration Update
 * was NOT performed successfully.</li>
 * </ul>
 */

public class UpdatePeripheralActivity extends Activity implements
		PeripheralDeviceListener, RKICompleteListener {
	Timer timeoutTimer;
	private AlertDialog updateProgressDialog;
	View progressLayout = null;
	TextView progressTextView = null;
	Handler handler = null;
	Resources mRes;
	PeripheralDevice swiper;
	
	/** Action string for Activity to perform RKI. */
	public final static String ACTION_PERFORM_RKI = "com.belberen.deviceutils.PERFORM_RKI";
	
	/** Action string for Activity to perform Peripheral Config update. */
	public final static String ACTION_PERFORM_CONFIG_UPDATE = "com.belberen.deviceutils.PERFORM_CONFIG_UPDATE";
	
	/** Action string for Activity to perform Complete Update. */
	public final static String ACTION_PERFORM_COMPLETE_UPDATE = "com.belberen.deviceutils.PERFORM_COMPLETE_UPDATE";
	
	/** Key for force extra of this Activity. To Force app to perform updates. */
	public final static String INTENT_FORCE_KEY = "force";

	/** Constant value to signal RKI action. */
	public final static int PERFORM_RKI = 1;
	
	/** Constant value to signal P/C update action. */
	public final static int PERFORM_CONFIG_UPDATE = 2;
	
	/** Constant value to signal Complete Update action. */
	public final static int PERFORM_COMPLETE_UPDATE = 3;
	
	/** Result code applied when RKI completes successfully. */
	public final static int RESULT_RKI_COMPLETE = 1;
	
	/** Result code applied when RKI Fails. */
	public final static int RESULT_RKI_FAILED = 16;
	
	/** Result code applied when Config Update completes and reboots. */
	public final static int RESULT_UPDATE_CONFIG_COMPLETE_REBOOTED = 2;
	
	/** Result code applied when Config Update completes without reboot. */
	public final static int RESULT_UPDATE_CONFIG_COMPLETE_NO_REBOOT = 4;
	
	/** Result code applied when Config Update has any failure. */
	public final static int RESULT_UPDATE_CONFIG_FAILED = 32;

	// Dialog Id values that can be passed in showDialog()
	/** Constant Id value to display the Default dialog. */
	private final static int DIALOG_PLEASE_WAIT_DEFAULT = -1;
	
	/** Constant Id value to display Checking P2PE status dialog. */
	private final static int DIALOG_CHECK_P2PE_STATUS = 0;
	
	/** Constant Id value to display Running RKI dialog. */
	private final static int DIALOG_RUNNING_RKI = 1;
	
	/** Constant Id value to display Checking Config Files dialog. */
	private final static int DIALOG_CHECK_CONFIG_FILES = 2;
	
	/** Constant Id value to display Updating Config files dialog. */
	private final static int DIALOG_UPDATING_CONFIG_FILES = 3;
	
	/** Constant Id value to display Rebooting Device dialog. */
	private final static int DIALOG_DEVICE_REBOOTING = 4;

	int updateAction = 0;
	boolean force = false;
	/**
	 * The result codes are bit flags that are ORed together. For example, RKI done (1) and config
	 * updated with a reboot (2) returns 3, and RKI done with config already current (4) returns 5.
	 */
	int activityResult = 0;

	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null)
		{
			Globals.isUpdatePeripheralComplete = false;
			setContentView(R.layout.update_peripheral_activity);
			getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			context = this;
			handler = new Handler();
			Intent intent = getIntent();
			if (intent != null) {
				String action = intent.getAction();
				Bundle extras = intent.getExtras();
				if (extras != null) {
					// Without the extra, force is false and updates run only when the device
					// reports them as needed.
					force = extras.getBoolean(INTENT_FORCE_KEY, false);
				}
				// No action means a complete update; an unknown action performs nothing
				if (action != null && !action.equals(ACTION_PERFORM_COMPLETE_UPDATE)) {
					if (action.equals(ACTION_PERFORM_RKI)) {
						updateAction = PERFORM_RKI;
					} else if (action.equals(ACTION_PERFORM_CONFIG_UPDATE)) {
						updateAction = PERFORM_CONFIG_UPDATE;
					}
				} else {
					updateAction = PERFORM_COMPLETE_UPDATE;
				}
			}

			mRes = getResources();
			// Called directly rather than through showDialog(). It builds the dialog, shows it,
			// and returns null. Showing it fires the OnShowListener that starts the update.
			onCreateDialog(DIALOG_PLEASE_WAIT_DEFAULT);
		}
	}

	@Override
	protected void onStop() {
		// The flag is cleared in onCreate() and set here, so it becomes true whenever this
		// activity leaves view, including on failure.
		Globals.isUpdatePeripheralComplete = true;
		dismissDialog();
		super.onStop();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// The swiper is only looked up once the progress dialog has shown
		if (swiper == null) {
			return;
		}
		swiper.sendTextMessage(mRes.getString(R.string.Done));
		swiper.sendAbortMessage();
		swiper.sendIdleMessage();
	}

	/**
	 * The RKI and config phases share one Timer, so the earlier one is cancelled first and only
	 * one timeout is pending. After 30 seconds it marks RKI failed (16) and finishes.
	 */
	private void setRKITimeoutTimer() {
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
		}

		timeoutTimer = new Timer();
		timeoutTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The timeout work is moved to the UI thread because it updates views and finishes
				// the activity.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Cancelling the Timer from inside its own task ends its background thread
						// once this task returns.
						if (!cancelTimeoutTimer()) {
							return;
						}
						activityResult |= RESULT_RKI_FAILED;
						clearDialogMessage();
						swiper.sendIdleMessage();
						setResult(activityResult);
						finish();
					}
				});
			}
		}, 30000);
	}

	/**
	 * This mirrors the RKI timeout, but after 30 seconds it adds the config failure bit (32).
	 */
	private void setConfigTimeoutTimer() {
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
		}

		timeoutTimer = new Timer();
		timeoutTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!cancelTimeoutTimer()) {
							return;
						}
						activityResult |= RESULT_UPDATE_CONFIG_FAILED;
						clearDialogMessage();
						swiper.sendIdleMessage();
						setResult(activityResult);
						finish();
					}
				});
			}
		}, 30000);
	}

	/**
	 * Cancels the pending timeout. Returns false if no timeout was pending.
	 */
	private synchronized boolean cancelTimeoutTimer() {
		if (timeoutTimer == null) {
			return false;
		}
		timeoutTimer.cancel();
		timeoutTimer = null;
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The dialog is built once and reused. Later calls only change its message text.
		if(updateProgressDialog == null)
		{
			LayoutInflater layoutInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			progressLayout = layoutInflator.inflate(R.layout.custom_dialog, (ViewGroup) findViewById(R.id.body));
			progressTextView = (TextView)progressLayout.findViewById(R.id.message);
			updateProgressDialog = 
					CAWAlertDialog.buildAlertDialog(this)
					.setTitle(mRes.getString(R.string.Please_Wait))
					.setCancelable(false)
					.setView(progressLayout)
					.create();
			updateProgressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					// The flow starts one second after the dialog appears. If no swiper is found,
					// no timer is set and nothing else happens, so the activity stays open.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							swiper = DeviceUtils.getSwiper();
							if (swiper != null) {
								DeviceUtils.setSwipeListener(UpdatePeripheralActivity.this);

								// PERFORM_COMPLETE_UPDATE is 3, which is PERFORM_RKI (1) plus
								// PERFORM_CONFIG_UPDATE (2), so a complete update tests true here
								// and later for the config bit. RKI always runs before config.
								if ((updateAction & PERFORM_RKI) != 0) {
									setRKITimeoutTimer();
									showDialog(DIALOG_CHECK_P2PE_STATUS);
									swiper.checkP2PEStatus();
								} else if ((updateAction & PERFORM_CONFIG_UPDATE) != 0) {
									setConfigTimeoutTimer();
									showDialog(DIALOG_CHECK_CONFIG_FILES);
									swiper.checkConfigFiles();
								}
							}
						}
					}, 1000);
				}
			});
		}
		
		// Every case except the default sends text to the swiper, so those cases need the swiper
		// lookup in the show listener to have found a device.
		switch(id)
		{
		case DIALOG_PLEASE_WAIT_DEFAULT:
			progressTextView.setText(mRes.getString(R.string.Please_Wait));
			break;

		case DIALOG_CHECK_P2PE_STATUS:
			swiper.sendTextMessage(mRes.getString(R.string.Checking_P2PE_Status) + "...");
			progressTextView.setText(mRes.getString(R.string.Checking_P2PE_Status) + "...");
			break;

		case DIALOG_RUNNING_RKI:
			swiper.sendTextMessage(mRes.getString(R.string.Running_RKI) + "...");
			progressTextView.setText(mRes.getString(R.string.Running_RKI) + "...");
			break;

		case DIALOG_CHECK_CONFIG_FILES:
			swiper.sendTextMessage(mRes.getString(R.string.Checking_File_Versions) + "...");
			progressTextView.setText(mRes.getString(R.string.Checking_File_Versions) + "...");
			break;

		case DIALOG_UPDATING_CONFIG_FILES:
			swiper.sendTextMessage(mRes.getString(R.string.Updating_Config_Files) + "...");
			progressTextView.setText(mRes.getString(R.string.Updating_Config_Files) + "...");
			break;

		case DIALOG_DEVICE_REBOOTING:
			swiper.sendTextMessage(mRes.getString(R.string.Please_Wait_While_Device_Reboots) + "...");
			progressTextView.setText(mRes.getString(R.string.Please_Wait_While_Device_Reboots) + "...");
			break;
		}

		// This blocks the calling thread for 100 ms before the dialog is shown.
		try {
			Thread.sleep(100);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		if (!updateProgressDialog.isShowing()) {
			updateProgressDialog.show();
		}
		
		return null;
	}
	
	/**
	 * This posts to the UI thread, so timer and device callbacks can call it from any thread.
	 */
	private void clearDialogMessage() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressTextView.setText(mRes.getString(R.string.Please_Wait));
			}
		});
	}
	
	private void dismissDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (updateProgressDialog != null && updateProgressDialog.isShowing()) {
					updateProgressDialog.dismiss();
				}
			}
		});
	}
	
	@Override
	public void emvCardInserted() {
		// Not implemented - EMV method
	}

	@Override
	public void emvCardRemoved() {
		// Not implemented - EMV method
	}
	
	@Override
	public void emvDataAvailable(EMVData emvData) {
		// Not implemented - EMV method
	}

	@Override
	public void emvPINSessionStarted() {
		// Not implemented - EMV method
	}
	
	@Override
	public void emvBackPressed() {
		// Not implemented - EMV method
	}

	@Override
	public void emvAcceptPressed() {
		// Not implemented - EMV method
	}
	
	@Override
	public void emvCancelPressed() {
		// Not implemented - EMV method
	}
	
	@Override
	public void emvCardFallBack() {
		// Not implemented - EMV method
	}
		
	@Override
	public boolean dataAvailable(CreditCardUtils.TrackInfo trackData, PeripheralDevice device) {
		// Not used by this activity
		return false;
	}

	@Override
	public void pinAvailable(PINData pinData, PeripheralDevice.DeviceStatusCodes statusCode) {
		// Not used by this activity
	}

	@Override
	public void p2peStateAvailable(PeripheralDevice.P2PEState state) {
		// The callback cancels the timeout that was scheduled before checkP2PEStatus(). No timeout
		// is rescheduled while RKI runs, so RKI is not limited to 30 seconds.
		if (!cancelTimeoutTimer()) {
			return;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				clearDialogMessage();
				// A device already reporting PIN_AND_SRED_READY counts as RKI complete without
				// running it, unless the force extra is set.
				if (state == PeripheralDevice.P2PEState.PIN_AND_SRED_READY && force == false) {
					activityResult |= RESULT_RKI_COMPLETE;
					Globals.isRKIComplete = true;
					// Even when RKI is skipped, the config phase still runs if the config bit is
					// set.
					if ((updateAction & PERFORM_CONFIG_UPDATE) != 0) {
						setConfigTimeoutTimer();
						showDialog(DIALOG_CHECK_CONFIG_FILES);
						swiper.checkConfigFiles();
					} else {
						swiper.sendIdleMessage();
						setResult(activityResult);
						finish();
					}
				} else {
					showDialog(DIALOG_RUNNING_RKI);
					// The listener is registered before RKI starts so that RKICompleted() reaches
					// this activity.
					swiper.addRKICompleteListener(UpdatePeripheralActivity.this);
					swiper.performCompleteRKI(UpdatePeripheralActivity.this);
				}
			}
		});
	}

	@Override
	public void RKICompleted(final boolean success, String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				clearDialogMessage();
				CAWAlertDialog.buildAlertDialog(UpdatePeripheralActivity.this)
						.setTitle(mRes.getString(R.string.RKI_Result))
						.setMessage(
								success ? mRes
										.getString(R.string.RKI_Completed_Successfully)
										: mRes.getString(R.string.RKI_Failed))
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										swiper.sendIdleMessage();

										if (success == false) {
											// On an RKI failure the result is exactly 16 and the
											// config update never runs.
											setResult(RESULT_RKI_FAILED);
											finish();
										} else {
											activityResult |= RESULT_RKI_COMPLETE;
											Globals.isRKIComplete = true;
											// After a successful RKI the config check starts with
											// its own 30-second timeout.
											if ((updateAction & PERFORM_CONFIG_UPDATE) != 0) {
												setConfigTimeoutTimer();
												showDialog(DIALOG_CHECK_CONFIG_FILES);
												swiper.checkConfigFiles();
											} else {
												setResult(activityResult);
												finish();
											}
										}
									}
								}).show();
			};
		});
	}

	@Override
	public void configFileVersionsAvailable(final int filesToUpdateMask) {
		if (!cancelTimeoutTimer()) {
			return;
		}
		clearDialogMessage();
		
		// A mask of 0 means no file needs updating. This finishes with the no-reboot bit (4) and
		// no reset.
		if (filesToUpdateMask == 0 && force == false) {
			activityResult |= RESULT_UPDATE_CONFIG_COMPLETE_NO_REBOOT;
			Globals.isPeripheralConfigComplete = true;

			swiper.sendIdleMessage();
			setResult(activityResult);
			finish();
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showDialog(DIALOG_UPDATING_CONFIG_FILES);
					// The update runs on a background thread so the device file transfer does not
					// block the UI thread. The result dialog is shown on the UI thread.
					new Thread(new Runnable() {
						@Override
						public void run() {
							final boolean success;

							// When forced, every config file is updated
							success = swiper.updateConfigFiles(UpdatePeripheralActivity.this, force ? 0xff : filesToUpdateMask);
							clearDialogMessage();
							runOnUiThread(new Runnable() {
							@Override
							public void run() {
							
							CAWAlertDialog
									.buildAlertDialog(
											UpdatePeripheralActivity.this)
									.setTitle(
											mRes.getString(R.string.Update_Config_Result))
									.setCancelable(false)
									.setMessage(
											mRes.getString(success ? R.string.Config_Update_Completed
													: R.string.Config_Update_Failed))
									.setPositiveButton(
											mRes.getString(R.string.Ok),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													swiper.sendIdleMessage();

													if (success) {
														activityResult |= RESULT_UPDATE_CONFIG_COMPLETE_REBOOTED;
														Globals.isPeripheralConfigComplete = true;
														swiper.reconnectSkip = true;
														swiper.resetDevice();
														showDialog(DIALOG_DEVICE_REBOOTING);
														// The device is given 12 seconds to reboot before
														// the result is returned.
														handler.postDelayed(
																new Runnable() {
																	@Override
																	public void run() {
																		setResult(activityResult);
																		finish();
																	}
																}, 12000);
													} else {
														activityResult |= RESULT_UPDATE_CONFIG_FAILED;
														setResult(activityResult);
														finish();
													}
												}
											}).show();
							}
							});
						}
					}).start();
				}
			});
		}
	}
}

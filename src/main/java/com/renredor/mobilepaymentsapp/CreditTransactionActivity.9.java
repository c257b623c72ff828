package com.renredor.mobilepaymentsapp;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import com.belberen.bluetooth.BluetoothStateListener;
import com.belberen.deviceutils.DeviceUtils;
import com.belberen.deviceutils.PeripheralDevice;
import com.belberen.deviceutils.PeripheralDeviceListener;
import com.belberen.utils.EMVData;
import com.belberen.utils.Globals;
import com.renredor.mobilepaymentsapp.utils.SPAlertDialog;
import com.renredor.mobilepaymentsapp.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

public class CreditTransactionActivity extends BaseTransactionActivity implements PeripheralDeviceListener,		
		BluetoothStateListener, ComponentCallbacks {
	protected BroadcastReceiver _receiver;
	private boolean _isEMV = false;
	private ImageView setpay_icon;
	private TextView cardAnimationLabel;
	private ImageView cardAnimationImage;
	private ScrollView mainLayoutScroll;
	private LinearLayout cardAnimationLayout;
	private LinearLayout tabButtons;
	private EditText mSetPayNote;
	private boolean isInsertShowing = false;
	private boolean isSwipeShowing = false;
	private boolean submitSwipe = false;
	private SPAlertDialog error_insert_swipe_Dialog;
	private SPAlertDialog confirmEmvTransDialog;
	private SPAlertDialog processingDialog;
	public boolean _isReturn = false;
	private SPAlertDialog returnDialog;
	boolean fallBackMode = false;
	private boolean isDeveloperToggled = false;
	private boolean _confirmationDisplayed = false;
	/**
	 * getClass() gives the runtime class, so a subclass logs under its own name.
	 */
	private final String TAG = getClass().getName();
	/**
	 * Static, so these card flags are shared by all instances and survive activity recreation.
	 */
	public static boolean _isCardInserted = false;
	public static boolean _isCardRemoved = false;
	private TextView instructions;
	AnimationDrawable splashAnimation;
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Messages go to classObj, which must be assigned before any message arrives.
			CreditTransactionActivity.this.classObj.handleMessage(msg);
		}
	}

	private CreditTransactionActivity classObj;
	int alpha = 255;
	private EMVData.EMVState emvState = EMVData.EMVState.NONE;
	private Context mContext;
	// Drops the connection indicator once the connected peripheral stops responding
	private class btCheckTask extends TimerTask {

		@Override
		public void run() {
			if (Globals.DEBUG) {
				Log.d(getClass().getName(),
						"btCheckTask - checking bluetooth status");
			}
			boolean needsDisable;
			// Devices are checked in order: printer, then the swiper only if it is a separate
			// device, then the taxi meter only if it is a separate device and connected. If none
			// of these applies, the indicator is dropped.
			if (DeviceUtils.isPrinterConnected()) {
				needsDisable = !DeviceUtils.getPrinter().isAlive();
			} else if (DeviceUtils.getPrinter() != DeviceUtils.getSwiper()
					&& DeviceUtils.isSwiperConnected()) {
				needsDisable = !DeviceUtils.getSwiper().isAlive();
			} else if (DeviceUtils.getPrinter() == DeviceUtils.getTaxiMeter()
					|| DeviceUtils.getSwiper() == DeviceUtils.getTaxiMeter()
					|| !DeviceUtils.isTaxiMeterConnected()) {
				needsDisable = true;
			} else {
				needsDisable = !DeviceUtils.getTaxiMeter().isAlive();
			}
			if (needsDisable) {
				// The task runs on the timer thread, so the indicator change is posted to the UI
				// thread.
				CreditTransactionActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						CreditTransactionActivity.this.disableBTIndicator();

					}
				});
			}
		}
	}

	private Timer btTimer;

	/**
	 * synchronized with the null check so at most one receiver is registered. It is registered on
	 * the application context, so it keeps receiving until unregisterReceiver is called.
	 */
	private synchronized void registerReceiver() {
		if (_receiver == null) {
			Log.d(TAG, "Registering Receiver");
			_receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					final String action = intent.getAction();
					Bundle bundle = intent.getExtras();
					final BluetoothDevice device = bundle
							.getParcelable("android.bluetooth.device.extra.DEVICE");
					final PeripheralDevice swiper = DeviceUtils.getSwiper();
					final PeripheralDevice printer = DeviceUtils.getPrinter();
					// Intent data is read on the broadcast thread, and the peripheral handling
					// runs on the UI thread. The swiper and printer are captured when the
					// broadcast arrives.
					runOnUiThread(new Runnable() {
						public void run() {
							if (action
									.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
								// The activity is only rebuilt once peripheral config, RKI and the
								// peripheral update have all completed, so a disconnect during
								// setup does not restart the screen.
								if (Globals.isPeripheralConfigComplete
										&& Globals.isRKIComplete
										&& Globals.isUpdatePeripheralComplete) {
									reCreateActivity(false);
									Toast.makeText(mContext,mContext.getString(R.string.bluetooth_connect_lost),
												Toast.LENGTH_LONG).show();
								}
								// When one device serves as both swiper and printer, return here
								// so it is not disconnected twice.
								if (swiper == printer) {
									if (swiper != null) {
										if (swiper.getDeviceAddress().equals(
												device.getAddress())) {
											Log.d(TAG,
													"Disconnecting swiper == printer");

											// Re-read, because the current swiper may differ from
											// the one captured when the broadcast arrived.
											PeripheralDevice currentSwiper = DeviceUtils.getSwiper();
											if (currentSwiper != null) {
												currentSwiper.disconnectAllowAutoReconnect();
											}
											disableBTIndicator();
										}
									}
									return;
								} else {
									if (swiper != null) {
										if (swiper.getDeviceAddress().equals(
												device.getAddress())) {
											Log.d(TAG, "Disconnecting swiper");

											PeripheralDevice currentSwiper = DeviceUtils.getSwiper();
											if (currentSwiper != null) {
												currentSwiper.disconnectAllowAutoReconnect();
											}
											disableBTIndicator();
										}
									}
									if (printer != null) {
										if (printer.getDeviceAddress().equals(
												device.getAddress())) {
											Log.d(TAG, "Disconnecting printer");
											printer.disconnectAllowAutoReconnect();
											disableBTIndicator();
										}
									}
									return;
								}
							}
							if (action
									.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
								if (swiper != null) {
									if (swiper.getDeviceAddress().equals(
											device.getAddress())) {
										Log.d(TAG, "Connected swiper");
										enableBTIndicator();
										return;
									}
								}
								if (printer != null) {
									if (printer.getDeviceAddress().equals(
											device.getAddress())) {
										Log.d(TAG, "Connected printer");
										enableBTIndicator();
										return;
									}
								}
								return;
							}

						}

					});
				}
			};
			IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
			filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			getApplicationContext().registerReceiver(_receiver, filter);
		}
	}

	/**
	 * Must only follow a registerReceiver call. Unregistering a receiver that is not registered
	 * makes the platform throw.
	 */
	private synchronized void unregisterReceiver() {
		Log.d(TAG, "Unregistering Receiver");
		getApplicationContext().unregisterReceiver(_receiver);
		_receiver = null;
	}

	private void showConfirmEmvTransaction() {
		Log.d(TAG, "card start confirm");
		// && binds tighter than ||, so the online-auth state and the shown-once flag gate only the
		// EMV case; fallback mode or a swipe submit opens the dialog every time this runs.
		if (emvState == EMVData.EMVState.ONLINE_AUTH_REQUIRED && !_confirmationDisplayed || fallBackMode || submitSwipe) {
			_confirmationDisplayed = true;
			boolean isReturn = _transaction.getTransactionType().equals("Return");
			String title = isReturn ? mRes.getString(R.string.Return_Confirmation)
					: mRes.getString(R.string.Confirmation);
			String[] messages = getConfimationMessage();
			String message = messages[0];
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					hideCardAnimation();
				}
			});
			PeripheralDevice cardSwiper = DeviceUtils.getSwiper();
			// No card-holding message is sent for a swipe, since no card stays in the reader.
			if (cardSwiper != null && cardSwiper.isConnected() && !submitSwipe) {
				cardSwiper.sendTextMessage(mRes.getString(R.string.Please_Do_Not_Remove_Card));
			}
			confirmEmvTransDialog = new SPAlertDialog(this);
			confirmEmvTransDialog.buildAlertDialog(1, _isReturn, false);
			confirmEmvTransDialog.requestButtonLayout(3);
			confirmEmvTransDialog.setTitle(title);
			confirmEmvTransDialog.setMessage(message);
			confirmEmvTransDialog.setAcceptOnCickListener(mRes.getString(R.string.Ok), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// If validation fails, the dialog stays open and nothing is submitted.
					if (validateFields()) {
						if (submitSwipe && isInsertShowing) {
							String sequenceNumber = Globals.getSetting(mContext, "SequenceNumber");
							if (!_transaction.getVersion().equals("1.0")) {
								_transaction.setTransactionId(Utils.leftPad(9, '0', sequenceNumber));
							} else {
								// the last three digits of the id carry the sequence number
								String transID = _transaction.getTransactionId();
								// Version "1.0" ids keep their prefix and replace the last three
								// characters, e.g. "ABC123" becomes "ABC" plus the padded sequence
								// number. An id shorter than three characters makes substring
								// throw.
								transID = transID.substring(0, transID.length() - 3);
								transID = transID + Utils.leftPad(3, '0', sequenceNumber);
								_transaction.setTransactionId(transID);
							}
							hideCardAnimation();
							processSubmit();
						} else {
							PeripheralDevice cardSwiper = DeviceUtils.getSwiper();
							if (cardSwiper != null) {
								cardSwiper.sendTextMessage(mRes.getString(R.string.Please_Do_Not_Remove_Card));
							}
							processSubmit();
						}
						confirmEmvTransDialog.dismiss();
					}
				}
			});
			confirmEmvTransDialog.setCancelOnCickListener(mRes.getString(R.string.emv_cancel_popup),
					new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PeripheralDevice cardSwiper = DeviceUtils.getSwiper();
					if (cardSwiper != null && cardSwiper.isConnected()) {
						cardSwiper.sendTextMessage(mRes.getString(R.string.Please_Remove_Card));
					}
					// Cancelling rebuilds the activity, dropping the entered transaction.
					reCreateActivity(true);
					confirmEmvTransDialog.dismiss();
				}
			});
			confirmEmvTransDialog.show();
		}
	}

	/**
	 * Each dismissal is wrapped on its own so a failure on one does not stop the rest.
	 * returnDialog is always cleared, even if it was not showing.
	 */
	private void dismissAllDialogs() {
		try {
			dismissDialog(9);
		} catch (Exception e) {
		}
		try {
			dismissDialog(7);
		} catch (Exception e) {
		}
		try {
			hideCardAnimation();
		} catch (Exception e) {
		}
		if (error_insert_swipe_Dialog != null) {
			if (error_insert_swipe_Dialog.isShowing()) {
				error_insert_swipe_Dialog.dismiss();
			}
		}
		if (confirmEmvTransDialog != null) {
			if (confirmEmvTransDialog.isShowing()) {
				confirmEmvTransDialog.dismiss();
			}
		}
		if (processingDialog != null) {
			if (processingDialog.isShowing()) {
				processingDialog.dismiss();
			}
		}
		if (returnDialog != null) {
			if (returnDialog.isShowing()) {
				returnDialog.dismiss();
			}
		}
		returnDialog = null;
	}

	/**
	 * Never shown after a swipe submit. Otherwise shown for EMV, or for a non-EMV return with a
	 * card inserted.
	 */
	public boolean shouldDialogDisplay() {
		boolean cardConnect = false;
		if (!submitSwipe) {
			if (!_isEMV && _isReturn && _isCardInserted) {
				cardConnect = true;
			}
			if (_isEMV || cardConnect) {
				return true;
			}
		}
		return false;
	}

	private void stopCardAnimation() {
		try {
			cardAnimationImage.setBackgroundColor(Color.parseColor("#00000000"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showCardAnimation(int type) {
		Log.d("CRASHFINDER", "showcardanimation");
		try {
			// Type codes: 0 insert, 1 insert or swipe, 2 PIN, 3 remove, 4 swipe. For 0 and 1, an
			// already inserted card skips the prompt and starts the transaction directly.
			if (type == 1) {
				// Insert or Swipe Card
				if (_isCardInserted) {
					startEMVTransaction();
					return;
				}
				isInsertShowing = true;
				PeripheralDevice cardSwiper = DeviceUtils.getSwiper();
				if (cardSwiper != null && cardSwiper.isConnected()) {
					cardSwiper
							.sendTextMessage(mRes.getString(R.string.animation_insert_swipe_card));
				}
				cardAnimationLabel
						.setText(mRes.getString(R.string.animation_insert_swipe_card));
				cardAnimationImage.setBackgroundResource(R.drawable.emv_insert_swipe);
			} else if (type == 0) {
				if (_isCardInserted) {
					startEMVTransaction();
					return;
				}
				// Insert Card
				isInsertShowing = true;
				isSwipeShowing = false;
				PeripheralDevice cardSwiper = DeviceUtils.getSwiper();
				if (cardSwiper != null && cardSwiper.isConnected()) {
					cardSwiper.sendTextMessage(mRes
							.getString(R.string.animation_insert_card));
				}
				cardAnimationLabel.setText(mRes
						.getString(R.string.animation_insert_card));
				cardAnimationImage.setBackgroundResource(R.drawable.emv_insert);
			} else if (type == 4) {
				isSwipeShowing = true;
				isInsertShowing = true;
				// Swipe Card
				PeripheralDevice cardSwiper = DeviceUtils.getSwiper();
				if (cardSwiper != null && cardSwiper.isConnected()) {
					cardSwiper.sendTextMessage(mRes
							.getString(R.string.animation_swipe_card));
				}
				cardAnimationLabel
						.setText(mRes.getString(R.string.animation_swipe_card));
				cardAnimationImage.setBackgroundResource(R.drawable.emv_swipe);
			} else if (type == 2) {
				// PIN Required
				PeripheralDevice cardSwiper = DeviceUtils.getSwiper();
				if (cardSwiper != null && cardSwiper.isConnected()) {
					cardSwiper.sendTextMessage(mRes
							.getString(R.string.animation_enter_pin));
				}
				cardAnimationLabel
						.setText(mRes.getString(R.string.animation_enter_pin));
				cardAnimationImage.setBackgroundResource(R.drawable.emv_pin);
			} else if (type == 3) {
				// Remove Card
				if ( _isCardRemoved || submitSwipe) {
					hideCardAnimation();
					return;
				}
				PeripheralDevice cardSwiper = DeviceUtils.getSwiper();
				if (cardSwiper != null && cardSwiper.isConnected()) {
					cardSwiper.sendTextMessage(mRes
							.getString(R.string.animation_remove_card));
				}
				cardAnimationLabel
						.setText(mRes.getString(R.string.animation_remove_card));
				cardAnimationImage.setBackgroundResource(R.drawable.emv_remove);
			}
			// Reached for every other type, including unknown ones, which hide the form and show
			// the animation layout with its current background.
			tabButtons.setVisibility(View.INVISIBLE);
			mainLayoutScroll.setVisibility(View.INVISIBLE);
			instructions.setVisibility(View.INVISIBLE);
			boolean useTaxes = Globals.isSettingOn(this, "TaxPrompt");
			if(useTaxes){
				_taxSelector.setVisibility(View.GONE);
				taxpadVis.setVisibility(View.GONE);
				taxpadInvis1.setVisibility(View.INVISIBLE);
				taxpadInvis2.setVisibility(View.INVISIBLE);
				((View)_taxAmount.getParent()).setVisibility(View.INVISIBLE);
			}
			cardAnimationLayout.setVisibility(View.VISIBLE);
			// The cast needs the background to be an AnimationDrawable. Any failure is caught
			// below and the form stays hidden.
			splashAnimation = (AnimationDrawable) cardAnimationImage
					.getBackground();
			splashAnimation.start();
			setTransFieldsVisibility(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.gc();
	}

	private void hideCardAnimation() {
		try {
			Log.d("CRASHFINDER", "HIDECARDANIMATION");
			// The view changes are posted to the UI thread and may run after the finally block
			// below has already started the transaction.
			runOnUiThread(new Runnable() {
				public void run() {
					if (splashAnimation != null) {
						splashAnimation.stop();
					}
					splashAnimation = null;
					cardAnimationLayout.setVisibility(View.GONE);
					tabButtons.setVisibility(View.VISIBLE);
					mainLayoutScroll.setVisibility(View.VISIBLE);
					ImageView animationImage = (ImageView) CreditTransactionActivity.this
							.findViewById(R.id.emvCardanimations);
					cardAnimationImage.clearAnimation();
					Utils.setBackground(cardAnimationImage, null);
				}
			});
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// This runs in finally, so even if posting the UI work throws. The flag is cleared
			// before the call so one insert prompt starts the EMV transaction at most once.
			// Fallback and swipe submits never restart it.
			if (isInsertShowing && !fallBackMode && !submitSwipe) {
				isInsertShowing = false;
				startEMVTransaction();
			}
		}
	}
	
	private void enableBTIndicator() {
		// The null guard keeps a single timer. The first check runs after one full period, not
		// immediately.
		if (btTimer == null) {
			setBTColorNotification(true);
			btTimer = new Timer();
			btTimer.purge();
			// check every 20s
			btTimer.scheduleAtFixedRate(new btCheckTask(), 20000, 20000);
		}
	}
	
	/**
	 * The tint only changes while the icon is visible, so a hidden icon keeps its old tint when
	 * shown again. alpha sets the opacity of the developer-mode disabled tint.
	 */
	private void setBTColorNotification(boolean isEnabled){
		if(setpay_icon.getVisibility() == View.VISIBLE){
			if(isEnabled){
				if(isDeveloperToggled){
					setpay_icon.setColorFilter(null);
					setpay_icon.setColorFilter(mContext.getResources().getColor(
							R.color.setpay_test_mode_mustard));
				}else{
					setpay_icon
					.setColorFilter(mContext.getResources().getColor(
							R.color.setpay_actionbar_blue));
				}
			}else{
				if(isDeveloperToggled){
					setpay_icon.setColorFilter(null);
					setpay_icon.setColorFilter(Color.argb(alpha, 90, 44, 101));
				}else{
					setpay_icon.setColorFilter(null);
				}
			}
		}
	}

	private void disableBTIndicator() {
		setBTColorNotification(false);
		// A cancelled Timer cannot be rescheduled, so the field is nulled and enableBTIndicator
		// creates a new one.
		if (btTimer != null) {
			btTimer.cancel();
		}
		btTimer = null;
	}
	
	private void refreshBTNofication() {
		if (Globals.DEBUG) {
			Log.d(getClass().getName(), "refreshBTNotification");
		}
		// Only connection type 0 lights the indicator. A connected device of another type leaves
		// the indicator as it was.
		if (DeviceUtils.isPrinterConnected()) {
			if (DeviceUtils.getPrinter().getConnectionType() == 0) {
				enableBTIndicator();
			}
		} else if (DeviceUtils.isSwiperConnected()) {
			if (DeviceUtils.getSwiper().getConnectionType() == 0) {
				enableBTIndicator();
			}
		} else {
			disableBTIndicator();
		}
	}


	private void setTransFieldsVisibility(boolean setVisible) {
		TextView mSubmitButton = (TextView) findViewById(R.id.submit);
		LinearLayout mSetPayMessage = (LinearLayout) findViewById(R.id.sp_amount_fields);
		if (setVisible) {
			mSetPayNote.setVisibility(View.VISIBLE);
			mSubmitButton.setVisibility(View.VISIBLE);
			mSetPayMessage.setVisibility(View.VISIBLE);
			instructions.setVisibility(View.VISIBLE);
			
			setTaxesVisibility(true);
		} else {
			instructions.setVisibility(View.INVISIBLE);
			mSetPayNote.setVisibility(View.INVISIBLE);
			mSubmitButton.setVisibility(View.INVISIBLE);
			mSetPayMessage.setVisibility(View.INVISIBLE);
		}
	}
	private void setTaxesVisibility(boolean setVisible) {
		if (setVisible) {
			boolean useTaxes = Globals.isSettingOn(this, "TaxPrompt");
			if(useTaxes){
				_taxSelector.setVisibility(View.VISIBLE);
				taxpadVis.setVisibility(View.VISIBLE);
				taxpadInvis1.setVisibility(View.GONE);
				taxpadInvis2.setVisibility(View.GONE);
				_taxSelector.setEnabled(true);
				_taxSelector.setFocusable(true);
				_taxSelector.setFocusableInTouchMode(true);
				
				_taxedAmount.setEnabled(false);
				_taxedAmount.setFocusable(false);
				((View)_taxAmount.getParent()).setVisibility(View.VISIBLE);
				_taxAmount.setEnabled(false);
				_taxAmount.setFocusable(false);
			}
		} else {
			// Hiding the taxes also resets the percent field to a formatted zero.
			_taxPercent.setText(Utils.formatCurrency(0));

			_taxSelector.setVisibility(View.GONE);
			taxpadVis.setVisibility(View.GONE);
			taxpadInvis1.setVisibility(View.INVISIBLE);
			taxpadInvis2.setVisibility(View.INVISIBLE);
			((View)_taxAmount.getParent()).setVisibility(View.GONE);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	public void onLowMemory() {
		System.out.println("SPMEMORY on low memory");
	}

	@Override
	public void onTrimMemory(int level) {
		switch (level) {
		case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
			System.out.println("SPMEMORY TRIM_MEMORY_COMPLETE");
			break;
		case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
			System.out.println("SPMEMORY TRIM_MEMORY_BACKGROUND");
			break;
		case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
			System.out.println("SPMEMORY TRIM_MEMORY_MODERATE");
			break;
		case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
			System.out.println("SPMEMORY TRIM_MEMORY_RUNNING_CRITICAL");
			break;
		case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
			System.out.println("SPMEMORY TRIM_MEMORY_RUNNING_LOW");
			break;
		case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
			System.out.println("SPMEMORY TRIM_MEMORY_RUNNING_MODERATE");
			break;
		case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
			System.out.println("SPMEMORY TRIM_MEMORY_UI_HIDDEN");
			break;
		default:
			System.out.println("SPMEMORY onTrimMemory level :" + level);
			break;
		}
	}
		
}

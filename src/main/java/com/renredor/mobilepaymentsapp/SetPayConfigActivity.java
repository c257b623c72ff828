/*
 * Builds the configuration menu and routes each tap to a settings screen, a peripheral update, a
 * test-mode switch, a transaction limit dialog or unregistration. Rows are built only when
 * FeatureManager reports the app as registered; otherwise the list adapter is set to null.
 * onListItemClick maps the tapped row to one of the position constants and acts on it.
 * onActivityResult handles the return from a peripheral update: it reconnects the swiper when the
 * device rebooted, and it offers a retry when RKI or configuration is still incomplete.
 */
package com.renredor.mobilepaymentsapp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.belberen.base.CAWAlertDialog;
import com.belberen.base.RegistrationActivity;
import com.belberen.deviceutils.DeviceUtils;
import com.belberen.deviceutils.PeripheralDevice;
import com.belberen.deviceutils.UpdatePeripheralActivity;
import com.belberen.utils.CustomIconifiedText;
import com.belberen.utils.CustomIconifiedTextListAdapter;
import com.belberen.utils.FeatureManager;
import com.belberen.utils.Globals;
import com.belberen.utils.Utils;
import com.renredor.mobilepaymentsapp.utils.SPAlertDialog;

public class SetPayConfigActivity extends CustomActionBarListActivity {
	/**
	 * Holds this activity so that the anonymous listeners and displayEntryError can use it as a
	 * Context.
	 */
	private Context context;
	
	/**
	 * Compared against click positions after the shift in onListItemClick. Only positions 0 to 5
	 * have rows in the list built in onCreate.
	 */
	private final int OPTIONALPROMPTS  = 0;
	private final int RECEIPTOPTIONS   = 1;
	private final int SetPay_Maintenance = 2;
	private final int Update_RKI = 7;
	private final int Update_CONFIG = 8;
	private final int Toggle_Test_Mode = 3;
	private final int MIN_MAX_VALUE = 4;
	private final int UNREGISTER = 5;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.string.actionbar_config);

		CustomIconifiedTextListAdapter itla = null;

		context = this;
		if (FeatureManager.isRegistered(this)) {
			// Row order must follow the constant values 0 to 5: taxes menu (which opens
			// OptionalPromptsActivity), receipt options, maintenance, test mode, limits and
			// unregister.
			CustomIconifiedText [] _options = new CustomIconifiedText[] {
					new CustomIconifiedText(mRes.getString(R.string.taxes_menu), null),
				    new CustomIconifiedText(mRes.getString(R.string.Receipt_Options), null),
						new CustomIconifiedText(mRes.getString(R.string.actionbar_maintenance), null),
						new CustomIconifiedText(mRes.getString(R.string.toggle_test), null),
						new CustomIconifiedText(mRes.getString(R.string.transaction_limits), null),
						new CustomIconifiedText(mRes.getString(R.string.Unregister), null)
			};
			itla = new CustomIconifiedTextListAdapter(this, _options);
		} 
		this.setListAdapter(itla);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		// DON'T DELETE THIS!!!
		if(!FeatureManager.isRegistered(this) && position > 0) {
			// When the app is not registered, each position after 0 moves up by one. For example,
			// a tap on position 1 is handled as SetPay_Maintenance (2).
			position++;
		}
		Intent myIntent = new Intent();
		if (position == OPTIONALPROMPTS) {
			myIntent.setClass(this, OptionalPromptsActivity.class);
			this.startActivity(myIntent);
		} else if (position == RECEIPTOPTIONS) {
			myIntent.setClass(this, ReceiptOptionsActivity.class);
			this.startActivity(myIntent);
		} else if (position == SetPay_Maintenance) {
			myIntent.setClass(this, SetPayMaintenanceActivity.class);
			this.startActivity(myIntent);	
		}
		else if (position==Update_RKI){
			PeripheralDevice swiper = DeviceUtils.getSwiper();
			// Nothing happens when there is no swiper or it is not connected. The dialog appears
			// only for a connected swiper that is not RKI capable.
			if (swiper != null && swiper.isConnected()) {
				if (swiper.isRKICapable() && swiper.isConnected()) {
					DeviceUtils.doPeripheralUpdate(this, 1, true);
				} else {
					SPAlertDialog no_device = new SPAlertDialog(context);
					no_device.buildAlertDialog(1, false, true);
					no_device.hideHeaders(true, false);
					no_device.setMessage(mRes.getString(R.string.Connect_Unsuccessful));
					no_device.setSingleOnCickListener(mRes.getString(R.string.Ok), null);
					no_device.show();
				}
			}
		}
		else if (position==Update_CONFIG){
			PeripheralDevice swiper = DeviceUtils.getSwiper();
			if (swiper != null && swiper.isConnected()) {
				if (swiper.isRKICapable() && swiper.isConnected()) {
					// Same checks as the RKI branch. Only the value passed to doPeripheralUpdate
					// differs, 2 instead of 1.
					DeviceUtils.doPeripheralUpdate(this, 2, true);
				} else {
					SPAlertDialog no_device = new SPAlertDialog(context);
					no_device.buildAlertDialog(1, false, true);
					no_device.hideHeaders(true, false);
					no_device.setMessage(mRes.getString(R.string.Connect_Unsuccessful));
					no_device.setSingleOnCickListener(mRes.getString(R.string.Ok), null);
					no_device.show();
				}
			}
		}
		else if (position==Toggle_Test_Mode){
			// toggleTestModeBanners and ApplicationModeIndex always change together in opposite
			// senses. A banner value of "1" becomes "0" with mode index "1" and a long toast. Any
			// other banner value becomes "1" with mode index "0" and a short toast.
			if(Globals.getSetting(context, "toggleTestModeBanners").equals("1")){
				Globals.updateSetting(context, "toggleTestModeBanners","0");
				Globals.updateSetting(context, "ApplicationModeIndex", "1");
				Toast.makeText(context, context.getString(R.string.test_mode_enable), Toast.LENGTH_LONG).show();
			}else{
				Globals.updateSetting(context, "toggleTestModeBanners", "1");
				Globals.updateSetting(context, "ApplicationModeIndex", "0");
				Toast.makeText(context, context.getString(R.string.test_mode_disable), Toast.LENGTH_SHORT).show();
			}
			//Call this method as it will refresh the test string in Action bar
			isToggleTheme = true;
			determineActionBarTheme();
		}
		else if (position == MIN_MAX_VALUE) {
			final RelativeLayout transLimitLayout = (RelativeLayout) ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
							R.layout.transaction_amount_limits, null, false);

			final EditText minAmountET = (EditText) transLimitLayout.findViewById(R.id.minAmount);
			// The limits are stored as plain strings and shown here formatted as currency. The OK
			// listener reads the edited text back through Utils.parseDouble.
			minAmountET.setText(Utils.formatCurrency(Globals.getSetting(context, "trnasctionMinAmount"))); 

			final EditText maxAmountET = (EditText) transLimitLayout.findViewById(R.id.maxAmount);
			maxAmountET.setText(Utils.formatCurrency(Globals.getSetting(context, "trnasctionMaxAmount"))); 

			final String titleMessage = context.getResources().getString(R.string.transaction_limits);

			final SPAlertDialog transLimitDialog = new SPAlertDialog(context);
			transLimitDialog.buildAlertDialog(3, false, false);
			transLimitDialog.insertView(transLimitLayout, true, false);
			transLimitDialog.setMessage(titleMessage);

			//Handling the button click events.
			transLimitDialog.setAcceptOnCickListener(context.getString(R.string.Ok),
					new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					double minEntry = Utils.parseDouble(minAmountET.getText().toString());
					double maxEntry = Utils.parseDouble(maxAmountET.getText().toString());

					// A negative minimum, or a minimum not below the maximum, is rejected, and the
					// minimum field is reset to its stored value. For example, min 50 with max 20
					// fails here. On any error the dialog stays open, and only entries that pass
					// are saved.
					if ((minEntry<0) || (minEntry >= maxEntry)) {
						displayEntryError(transLimitDialog, (minAmountET), titleMessage, context.getResources().getString(R.string.set_pay_set_login_timeout_invalid_entry), Utils.formatCurrency(Globals.getSetting(context, "trnasctionMinAmount")));

					}
					else if(maxEntry==0 && (minEntry >= maxEntry)){
						displayEntryError(transLimitDialog, (maxAmountET), titleMessage, context.getResources().getString(R.string.set_pay_set_login_timeout_invalid_entry), Utils.formatCurrency(Globals.getSetting(context, "trnasctionMaxAmount")));
					}
					else {
						// The values are saved as Java's double-to-string form, for example "5.0",
						// without currency formatting. formatCurrency is applied again the next
						// time the dialog opens.
						Globals.updateSetting(context, "trnasctionMinAmount", minEntry+"");
						Globals.updateSetting(context, "trnasctionMaxAmount", maxEntry+"");
						transLimitDialog.dismiss();
					}
				}
			});


			transLimitDialog.setCancelOnCickListener(context.getString(R.string.Cancel),
					null);

			transLimitDialog.show();
		}//END Transaction Amount Limits Setting
		else if (position == UNREGISTER) {
			unregister();
		}
	}

	/**
	 * Shows errorMessage in red, shakes the field and resets its text, then restores the original
	 * message in black after 5000 ms. The Handler binds to the calling thread, which is the UI
	 * thread when called from the click listener, so the restore runs there. Each error queues its
	 * own restore.
	 */
	private void displayEntryError(final SPAlertDialog dialog, final EditText viewWithError, 
			final String orginalMessage, final String errorMessage, final String resetViewText) {

		dialog.setMessageColor(Color.parseColor("#FFFF0000"));//RED
		dialog.setMessage(errorMessage);
		viewWithError.startAnimation(AnimationUtils.loadAnimation(context, R.anim.shaker));
		viewWithError.setText(resetViewText);

		final Handler handler = new Handler(); 
		handler.postDelayed(new Runnable() { 
			@Override 
			public void run() { 
				dialog.setMessageColor(Color.parseColor("#FF000000")); //BLACK
				dialog.setMessage(orginalMessage);
			} 
		}, 5000);

	}

	/**
	 * Opens the registration screen with the extra "_registration" set to "false". This screen
	 * stays open underneath it.
	 */
	private void unregister() {
		Intent myIntent = new Intent();
		myIntent.setClass(this, RegistrationActivity.class);
		myIntent.putExtra("_registration", "false");
		this.startActivity(myIntent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == DeviceUtils.REQUEST_UPDATE_PERIPHERAL) {

			// Any result for the update request first marks configuration as performed. The flag
			// is cleared below if RKI or peripheral configuration is still incomplete, so it stays
			// true only when both are complete.
			Globals.peripheralConfigPerformed = true;

			// Device needs a reconnect after the update
			if ((resultCode & UpdatePeripheralActivity.RESULT_UPDATE_CONFIG_COMPLETE_REBOOTED) != 0) {
				// resultCode is tested as a bit mask, so the rebooted flag is found even when
				// other bits are set with it.
				PeripheralDevice swiper = DeviceUtils.getSwiper();
				swiper.connect();
				swiper.reconnectSkip = false;
			}

			if (!Globals.isRKIComplete || !Globals.isPeripheralConfigComplete) {
				Globals.peripheralConfigPerformed = false;
				// Retry starts the peripheral update again. Cancel only closes the dialog, and the
				// flag stays false.
				CAWAlertDialog.buildAlertDialog(this).setTitle(
						mRes.getString(R.string.Peripheral_Device_Not_Configured)).setPositiveButton( 
								mRes.getString(R.string.Retry), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										DeviceUtils.doPeripheralUpdate(SetPayConfigActivity.this);
									}
								}).setNegativeButton(mRes.getString(R.string.Cancel), null).create().show();
			}
		}

	}	
}

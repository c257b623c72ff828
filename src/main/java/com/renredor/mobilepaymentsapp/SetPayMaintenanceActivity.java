/*
 * Presents a maintenance list of device actions and runs the one tapped. The actions are a remote
 * key injection or configuration update on the connected swiper, a test-mode toggle, and a dialog
 * for editing transaction amount limits. onCreate fills the list with two rows only when the
 * install is registered, and onListItemClick matches the tapped row position against the int
 * constants used as case labels. Peripheral update results come back through onActivityResult,
 * which reconnects a rebooted swiper and offers a retry while key injection or configuration is
 * still incomplete. Settings are read and written through Globals, so other screens reading the
 * same keys see the changes.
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

public class SetPayMaintenanceActivity extends CustomActionBarListActivity
{
	/**
	 * Row positions double as switch labels; Update_RKI and Update_CONFIG match the first and
	 * second rows built in onCreate.
	 */
	private final int OPTIONALPROMPTS = -34;
	private final int RECEIPTOPTIONS = -54;
	private final int Update_RKI = 0, Update_CONFIG = 1, Toggle_Test_Mode = 2;
	private final int MIN_MAX_VALUE = 6;
	private Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState, R.string.actionbar_maintenance);

		//options entries
		CustomIconifiedText[] _options = null;
		CustomIconifiedTextListAdapter itla = null;
		context = this;

		getResources();

		// An unregistered install gets a null adapter, so the list shows no rows.
		if(FeatureManager.isRegistered(this))
		{
			_options = new CustomIconifiedText[] {
					new CustomIconifiedText(mRes.getString(R.string.Perform_RKI), null),
					new CustomIconifiedText(mRes.getString(R.string.Update_Device_Config), null),
			};

			itla = new CustomIconifiedTextListAdapter(SetPayMaintenanceActivity.this, _options);
		}
		this.setListAdapter(itla);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// When the install is not registered, every tapped position is non-negative and so is
		// shifted up by one: row 0 dispatches as Update_CONFIG and row 1 as Toggle_Test_Mode.
		if(!FeatureManager.isRegistered(this)) 
		{
			if(position > OPTIONALPROMPTS) 
			{
				position += 1;
			}
		}

		Intent myIntent = new Intent();

		switch(position)
		{
		case OPTIONALPROMPTS : 
			myIntent.setClass(this, OptionalPromptsActivity.class);
			this.startActivity(myIntent);
			break;
		case RECEIPTOPTIONS : 
			myIntent.setClass(this, ReceiptOptionsActivity.class);
			this.startActivity(myIntent);
			break;
		case Update_RKI : 
		{
			// Without a connected swiper nothing happens. A connected swiper that cannot do key
			// injection gets the Connect_Unsuccessful alert instead of an update.
			PeripheralDevice dev = DeviceUtils.getSwiper();
			if(dev == null || !dev.isConnected()){
				// no connected swiper, nothing to update
			} else {
				if(dev.isRKICapable() && dev.isConnected())
					DeviceUtils.doPeripheralUpdate(SetPayMaintenanceActivity.this, 1, true); // update RKI
				else
				{
					SPAlertDialog no_device = new SPAlertDialog(context);
					no_device.buildAlertDialog(1, false, true);
					no_device.hideHeaders(true, false);
					no_device.setMessage(mRes.getString(R.string.Connect_Unsuccessful));
					no_device.setSingleOnCickListener(mRes.getString(R.string.Ok), null);
					no_device.show();
				}
			}
			break;
		}
		// Same checks as the key injection row, but passes 2 to doPeripheralUpdate to ask for a
		// configuration update instead of 1.
		case Update_CONFIG : 
		{
			PeripheralDevice dev = DeviceUtils.getSwiper();
			if(dev == null || !dev.isConnected()){
				// no connected swiper, nothing to update
			} else {
				if(dev.isRKICapable() && dev.isConnected())
					DeviceUtils.doPeripheralUpdate(SetPayMaintenanceActivity.this, 2, true); // update Config
				else
				{
					SPAlertDialog no_device = new SPAlertDialog(context);
					no_device.buildAlertDialog(1, false, true);
					no_device.hideHeaders(true, false);
					no_device.setMessage(mRes.getString(R.string.Connect_Unsuccessful));
					no_device.setSingleOnCickListener(mRes.getString(R.string.Ok), null);
					no_device.show();
				}
			}
			break;
		}
		case Toggle_Test_Mode : 
		{
			// A stored "1" flips to banners "0" with ApplicationModeIndex "1" and the enable
			// toast. Any other value flips to banners "1" with index "0", so both settings always
			// change together.
			if(Globals.getSetting(this, "toggleTestModeBanners").equals("1")){
				Globals.updateSetting(context, "toggleTestModeBanners", "0");
				Globals.updateSetting(context, "ApplicationModeIndex", "1");
				Toast.makeText(context, context.getString(R.string.test_mode_enable), Toast.LENGTH_LONG).show();
			}else{
				Globals.updateSetting(context, "toggleTestModeBanners", "1");
				Globals.updateSetting(context, "ApplicationModeIndex", "0");
				Toast.makeText(context, context.getString(R.string.test_mode_disable), Toast.LENGTH_SHORT).show();
			}
			// Called only after both settings have been written.
			determineActionBarTheme();
			break;
		}

		case MIN_MAX_VALUE : 
		{
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(LAYOUT_INFLATER_SERVICE);
			RelativeLayout transLimitLayout = (RelativeLayout)inflater.inflate(R.layout.transaction_amount_limits, null,false);

			final EditText minAmountET = (EditText)transLimitLayout.findViewById(R.id.minAmount);
			// Both fields start from the stored limits formatted as currency, so an untouched
			// field saves its current value back.
			minAmountET.setText(Utils.formatCurrency(Globals.getSetting(context, "trnasctionMinAmount")));

			final EditText maxAmountET = (EditText)transLimitLayout.findViewById(R.id.maxAmount);
			maxAmountET.setText(Utils.formatCurrency(Globals.getSetting(context, "trnasctionMaxAmount")));

			final String titleMessage = context.getResources().getString(R.string.transaction_limits);
			final SPAlertDialog transLimitDialog = new SPAlertDialog(context);
			transLimitDialog.buildAlertDialog(3, false, false);
			transLimitDialog.insertView(transLimitLayout, true, false);
			transLimitDialog.setMessage(titleMessage);

			transLimitDialog.setAcceptOnCickListener(context.getString(R.string.Ok), 
					new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Min must be zero or more and strictly below max. For example, min 5 with max
					// 5 fails, and the min field is reset to its stored value. Min 1 with max 500
					// is saved as "1.0" and "500.0", and the dialog closes.
					double minEntry = Utils.parseDouble(minAmountET.getText().toString());
					double maxEntry = Utils.parseDouble(maxAmountET.getText().toString());
					if(minEntry < 0 || minEntry >= maxEntry){
						displayEntryError(transLimitDialog, minAmountET, titleMessage, context.getResources().getString(R.string.set_pay_set_login_timeout_invalid_entry), Utils.formatCurrency(Globals.getSetting(context, "trnasctionMinAmount")));

					}else if(maxEntry == 0 && minEntry >= maxEntry){
						displayEntryError(transLimitDialog, maxAmountET, titleMessage, context.getResources().getString(R.string.set_pay_set_login_timeout_invalid_entry), Utils.formatCurrency(Globals.getSetting(context, "trnasctionMaxAmount")));
					}else{
						Globals.updateSetting(context,"trnasctionMinAmount", minEntry+"" );
						Globals.updateSetting(context,"trnasctionMaxAmount", maxEntry+"" );
						transLimitDialog.dismiss();
					}

				}
			});
			// Cancel passes no listener, so this code writes no limits on that path.
			transLimitDialog.setCancelOnCickListener(context.getString(R.string.Cancel), null);
			transLimitDialog.show();
		}
		break;
		}
	}

	/**
	 * Turns the dialog message red with errorMessage, shakes the bad field and puts resetViewText
	 * back in it. After 5000 ms a timer restores black text and the original title, even if a
	 * newer error is showing by then.
	 */
	private void displayEntryError(final SPAlertDialog dialog, EditText viewWithError, final String orginalMessage, final String errorMessage, String resetViewText ){
		dialog.setMessageColor(Color.parseColor("#FFFF0000"));
		dialog.setMessage(errorMessage );
		viewWithError.startAnimation(AnimationUtils.loadAnimation(context, R.anim.shaker));
		viewWithError.setText(resetViewText);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				dialog.setMessageColor(Color.parseColor("#FF000000"));
				dialog.setMessage(orginalMessage);
			}
		}, 5000);

	}

	/**
	 * Opens registration with "_registration" set to "false" as a string extra.
	 */
	private void unregister()
	{
		Intent myIntent = new Intent();
		myIntent.setClass(SetPayMaintenanceActivity.this, RegistrationActivity.class);
		myIntent.putExtra("_registration", "false");
		startActivity(myIntent);			
	}

	@Override	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Only peripheral update results are handled here. The performed flag is set first and
		// cleared below if key injection or configuration is still incomplete.
		if (requestCode == DeviceUtils.REQUEST_UPDATE_PERIPHERAL)
		{
			Globals.peripheralConfigPerformed = true;

			// The result code is a bit mask; when the rebooted bit is set, the swiper is
			// reconnected and its reconnectSkip flag cleared.
			if((resultCode & UpdatePeripheralActivity.RESULT_UPDATE_CONFIG_COMPLETE_REBOOTED) != 0)
			{
				PeripheralDevice dev = DeviceUtils.getSwiper();
				dev.connect();
				dev.reconnectSkip = false;
			}

			// Either flag still incomplete brings up a dialog: Retry calls doPeripheralUpdate
			// without mode arguments, and Cancel only closes the dialog.
			if(!Globals.isRKIComplete || !Globals.isPeripheralConfigComplete)
			{
				Globals.peripheralConfigPerformed = false;

				CAWAlertDialog.buildAlertDialog(SetPayMaintenanceActivity.this)
						.setTitle(mRes.getString(R.string.Peripheral_Device_Not_Configured))
						.setPositiveButton(mRes.getString(R.string.Retry), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								DeviceUtils.doPeripheralUpdate(SetPayMaintenanceActivity.this);
							}
						})
						.setNegativeButton(mRes.getString(R.string.Cancel), null)
						.create()
						.show();
			}
		}
	}
}

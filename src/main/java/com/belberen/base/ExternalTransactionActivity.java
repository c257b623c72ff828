/*
 * Waits for a peripheral reached through DeviceUtils to deliver a tagged transaction request,
 * checks its terminal and identification tags against stored settings, copies its fields into a
 * Transaction and hands it to TenderTypesActivity. When a printer or swiper connection type is
 * set, onCreate connects all peripherals, first turning Bluetooth on and waiting for
 * onBluetoothStateChanged if the adapter is off. onResume registers this screen as the external
 * listener and onPause cancels it, and isAlive tells the connecting thread whether to register.
 * After tender processing returns RESULT_OK with a transaction, a tagged response is printed to
 * the taxi meter. The one Transaction is reset after every error and every result.
 */
package com.belberen.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.belberen.bluetooth.BluetoothStateListener;
import com.belberen.deviceutils.DeviceUtils;
import com.belberen.deviceutils.PeripheralDevice;
import com.belberen.deviceutils.PeripheralDeviceListener;
import com.belberen.utils.CreditCardUtils;
import com.belberen.utils.CustomActivity;
import com.belberen.utils.EMVData;
import com.belberen.utils.Globals;
import com.belberen.utils.PINData;
import com.belberen.utils.Transaction;
import com.belberen.utils.Utils;

import java.util.TimerTask;

public class ExternalTransactionActivity extends CustomActivity implements PeripheralDeviceListener, View.OnClickListener, BluetoothStateListener
{
	private static final int REQUEST_PROCESS_TRANSACTION = 0;
	private static final int REQUEST_MANAGER_LOGIN = 1;
	private static final int MENU_EXIT = 0;
	private static final int MENU_EXIT_TO_MAINMENU = 1;

	/**
	 * Counts taps on the boot text within a 1500 ms window that starts at the first tap; startTime
	 * marks that first tap.
	 */
	private int tapCount = 0;
	private long startTime = 0;
	/**
	 * One instance is reused for every request, so it must be reset with reInit before the next
	 * one.
	 */
	private Transaction _transaction;
	private Resources mRes;
	/**
	 * Volatile because the UI lifecycle methods write it while the connecting thread reads it.
	 */
	private volatile boolean isAlive = true;
	private TextView mBootText;
	
	private static final String testData = "<AB><AS>2.4</AS><BC>DEMO</BC><AP>DEMO</AP><C>Sale</C><H>Address</H><I>07080</I><J>CUSTOMERNUMBER</J><K>CLERKNUM</K><L>CABNUM</L><M>INVOICENUM</M><N>TIMEON</N><O>TIMEOFF</O><P>TRIPMILES</P><Q>0.00</Q><AM>0.00</AM><R>0.00</R><S>0.00</S><T>2.00</T><U>0.50</U><V>2.50</V><W>0.00</W><X>0.00</X><Y>0.00</Y><Z>2.50</Z><AK></AK><AL></AL><AH></AH><AG></AG><AW>1</AW><AX></AX><BJ>0</BJ><BD></BD><BE></BE><BF></BF><BG></BG></AB>";
	private static final String testData2 = "<AB><AS>2.4</AS><BC>0001</BC><AP>TEST-NOVA</AP><C>Sale</C><H>Address</H><I>07080</I><J>CUSTOMERNUMBER</J><K>CLERKNUM</K><L>CABNUM</L><M>INVOICENUM</M><N>TIMEON</N><O>TIMEOFF</O><P>TRIPMILES</P><Q>0.00</Q><AM>0.00</AM><R>0.00</R><S>0.00</S><T>2.00</T><U>0.50</U><V>2.50</V><W>0.00</W><X>0.00</X><Y>0.00</Y><Z>2.50</Z><AK></AK><AL></AL><AH></AH><AG></AG><AW>1</AW><AX></AX><BJ>0</BJ><BD></BD><BE></BE><BF></BF><BG></BG></AB>";

	/**
	 * Passes testData2 through dataAvailable with no device.
	 */
	private TimerTask timerTask = new TimerTask()
	{
		@Override
		public void run()
		{
			dataAvailable(testData2, null);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Globals.setCustomTheme(this, R.string.apptitle, R.layout.external_transaction_activity, true);
		mRes = getResources();
		
		String bootStr = Globals.getSetting(this, "ETScreenText");
		mBootText = (TextView)findViewById(R.id.boot_text);
		mBootText.setText(bootStr);
		mBootText.setOnClickListener(this);
		_transaction = new Transaction();
		
		// Either connection type being non-empty starts device connection; with both empty only
		// onResume's listener registration takes place.
		if(!(Globals.getSetting(this, "PrinterConnectionType").equals("")) ||
				!(Globals.getSetting(this, "SwiperConnectionType").equals(""))) 
		{
			if(!Globals.btAdapter.isEnabled()) 
			{
				Globals.bluetoothReceiver.addListener(this);
				if(Globals.DEBUG) 
					Log.d(getClass().getName(), "enabling Bluetooth");
				// Dialog 0 comes from onCreateDialog and stays up until onBluetoothStateChanged
				// sees STATE_ON; enable returns before the adapter is on, so connecting waits for
				// that callback.
				showDialog(0);
				Globals.btAdapter.enable();
			}
			else
			{
				connectAllDevices();
			}
		}
	}

	private void connectAllDevices()
	{
		new Thread()
		{
			public void run()
			{
				if(Globals.DEBUG)
					Log.d(BelbeRenBaseActivity.class.getName(), "isAlive = " + isAlive);
				// Connecting runs on a background thread, and the listener is registered only
				// after connecting returns and while this screen is resumed.
				DeviceUtils.connectAllPeripheralDevices(ExternalTransactionActivity.this, null, false);
				if (isAlive)
				{
					DeviceUtils.setExternalListener(ExternalTransactionActivity.this);
				}
			}
		}.start();
	}

	/**
	 * called when the bluetooth state changes; connects the devices once it is on
	 *
	 * @param state the bluetooth state
	 */
	@Override
	public void onBluetoothStateChanged(int state)
	{
		// Other states are ignored; removing the listener after the first STATE_ON means one
		// Bluetooth enable leads to one connection pass.
		if(state == BluetoothAdapter.STATE_ON)
		{
			connectAllDevices();
			dismissDialog(0);
			Globals.bluetoothReceiver.removeListener(this);
		}
	}
	
	@Override 
	protected void onResume()
	{
		super.onResume();
		isAlive = true;
		DeviceUtils.setExternalListener(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		isAlive = false;
		DeviceUtils.cancelExternalListener();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(0, MENU_EXIT, 0, mRes.getString(R.string.Exit_App));
		menu.add(0, MENU_EXIT_TO_MAINMENU, 0, mRes.getString(R.string.Main_Menu));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		switch (item.getItemId())
		{
			case MENU_EXIT:
				setResult(RESULT_CANCELED);
				finish();
			break;
			// This screen closes only if the login returns RESULT_OK, handled in onActivityResult.
			case MENU_EXIT_TO_MAINMENU:
				Intent i = new Intent(this, UserLoginActivity.class);
				startActivityForResult(i, REQUEST_MANAGER_LOGIN);
			break;
			default:
				result = false;
		}
		return result;
	}
	
	/**
	 * Both checks must match exactly: the <BC> value against TerminalId, then the <AP> value
	 * against Identification. For testData2 this succeeds only when the settings hold "0001" and
	 * "TEST-NOVA".
	 */
	public static boolean authenticate(Context ctx, String data)
	{
		boolean result = false;
		String id = Utils.getDataBetweenTags(data, "<BC>", "</BC>");
		String temp = Globals.getSetting(ctx, "TerminalId");
		
		if(Globals.DEBUG) {
			Log.d(ExternalTransactionActivity.class.getName(), "temp = " + temp);
			Log.d(ExternalTransactionActivity.class.getName(), "id = " + id);
		}
		
		if(temp.equals(id)) {
			id = Utils.getDataBetweenTags(data, "<AP>", "</AP>");
			temp = Globals.getSetting(ctx, "Identification");
			
			if(Globals.DEBUG) {
				Log.d(ExternalTransactionActivity.class.getName(), "temp = " + temp);
				Log.d(ExternalTransactionActivity.class.getName(), "id = " + id);
			}
			
			if(temp.equals(id)) {
				result = true;
			}
		}
		
		return result;
	}

	/**
	 * Only the C, G, H, I, J, K, M, T, U and W tags are read, and an empty value leaves that field
	 * as it was. For testData2, <T>2.00</T> sets the sale amount to "2.00", <U>0.50</U> the tax to
	 * "0.50" and <W>0.00</W> the tip to "0.00", while the absent <G> leaves the expiry date alone.
	 */
	private static void parseData(String data, Transaction trans)
	{
		String temp = Utils.getDataBetweenTags(data, "<C>", "</C>");
		if(!temp.equals(""))
			trans.setTransactionType(temp);
		
		temp = Utils.getDataBetweenTags(data, "<G>", "</G>");
		if(!temp.equals(""))
			trans.setExpDate(temp);
		
		temp = Utils.getDataBetweenTags(data, "<H>", "</H>");
		if(!temp.equals(""))
			trans.setAddress(temp);
		
		temp = Utils.getDataBetweenTags(data, "<I>", "</I>");
		if(!temp.equals(""))
			trans.setZipCode(temp);
		
		temp = Utils.getDataBetweenTags(data, "<J>", "</J>");
		if(!temp.equals(""))
			trans.setCustomerNum(temp);

		temp = Utils.getDataBetweenTags(data, "<K>", "</K>");
		if(!temp.equals(""))
			trans.setClerkNum(temp);
		
		temp = Utils.getDataBetweenTags(data, "<M>", "</M>");
		if(!temp.equals(""))
			trans.setInvoiceNum(temp);
		
		temp = Utils.getDataBetweenTags(data, "<T>", "</T>");
		if(!temp.equals(""))
			trans.setSaleAmount(temp);
		
		temp = Utils.getDataBetweenTags(data, "<U>", "</U>");
		if(!temp.equals(""))
			trans.setTaxAmount(temp);
		
		temp = Utils.getDataBetweenTags(data, "<W>", "</W>");
		if(!temp.equals(""))
			trans.setTipAmount(temp);
	}

	/**
	 * Builds tag pairs in the fixed order AC, AD, AE, AF, AV, F, G, BX with no enclosing tag;
	 * values are inserted as returned, without escaping, and a null getter result appears as
	 * "null".
	 */
	public static String prepareExternalResponse(Transaction trans)
	{
		String resp = "";
		resp += "<AC>";
		resp += trans.getResponseCode();
		resp += "</AC>";
		resp += "<AD>";
		resp += trans.getResponse();
		resp += "</AD>";
		resp += "<AE>";
		resp += trans.getAVSResponse();
		resp += "</AE>";
		resp += "<AF>";
		resp += trans.getApprovalCode();
		resp += "</AF>";
		resp += "<AV>";
		resp += trans.getCVVResponse();
		resp += "</AV>";
		resp += "<F>";
		resp += trans.getTruncatedCardNumber();
		resp += "</F>";
		resp += "<G>";
		resp += trans.getExpDate();
		resp += "</G>";
		resp += "<BX>";
		resp += trans.getCardType();
		resp += "</BX>";

		return resp;
	}

	/**
	 * Returns true only when a checked request has been handed to TenderTypesActivity.
	 */
	public boolean dataAvailable(String data, PeripheralDevice device)
	{
		boolean result = false;
		if(Globals.DEBUG)
			Log.d(getClass().getName(), "DataAvailable");

		if(data.equals("ENCRYPT_REQUIRED"))
		{
			// The toast is posted to the UI thread because this callback can come from a device
			// thread.
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					Toast.makeText(ExternalTransactionActivity.this, mRes.getString(R.string.An_encrypted_swiper_is_required), Toast.LENGTH_SHORT).show();
				}
			});
		}
		else
		{
			String result1 = prepareTransaction(this, data, _transaction);
			if (!result1.equals("")) //error checking
			{
				Utils.alert(result1, this);
				// On a rejected request the transaction is reset, and cancelling then setting the
				// listener again re-registers this screen for the next request.
				_transaction.reInit();
				DeviceUtils.cancelExternalListener();
				DeviceUtils.setExternalListener(this);
			}
			else //no problems
			{
				Intent i = new Intent();
				i.setClass(this, TenderTypesActivity.class);
				// The transaction travels as its string form; onActivityResult reads the returned
				// form back with loadString.
				i.putExtra("transaction", _transaction.toString());
				i.putExtra("isExternal", true);
				startActivityForResult(i, REQUEST_PROCESS_TRANSACTION);
				result = true;
			}
		}

		return result;
	}

	public boolean dataAvailable(CreditCardUtils.TrackInfo trackData, PeripheralDevice device)
	{
		return false; //not used
	}

	@Override
	public void pinAvailable(PINData pinData, PeripheralDevice.DeviceStatusCodes statusCode)
	{
		//we're not using this right now
	}

	public void p2peStateAvailable(PeripheralDevice.P2PEState state)
	{
		//we're not using this right now
	}

	/**
	 * we're not using this right now
	 */
	@Override
	public void configFileVersionsAvailable(int filesToUpdateMask) { }

	/**
	 * we're not using this right now
	 */
	public void emvCardInserted(){};

	/**
	 * we're not using this right now
	 */
	public void emvCardRemoved(){};

	/**
	 * we're not using this right now
	 */
	public void emvDataAvailable(EMVData data){};

	/**
	 * we're not using this right now
	 */
	public void emvCardFallBack(){};

	/**
	 * we're not using this right now
	 */
	public void emvPINSessionStarted(){};

	/**
	 * we're not using this right now
	 */
	public void emvBackPressed(){};

	/**
	 * we're not using this right now
	 */
	public void emvAcceptPressed(){};

	/**
	 * we're not using this right now
	 */
	public void emvCancelPressed(){};

	/**
	 * Returns "" on success and otherwise the error text to show. The <AB> envelope is checked
	 * first, so data without it never reaches authenticate, and parseData runs only after both
	 * checks pass.
	 */
	public static String prepareTransaction(Context ctx, String data, Transaction trans)
	{
		String result = "";
		String temp = Utils.getDataBetweenTags(data, "<AB>", "</AB>");
		if (temp.equals("")) {
			result = ctx.getResources().getString(R.string.Invalid_Transaction_Data);
		}
		else if (ExternalTransactionActivity.authenticate(ctx, data) == false) {
			result = ctx.getResources().getString(R.string.Invalid_Merchant_Account);
		}
		else { //everything is good, go for it
			ExternalTransactionActivity.parseData(data, trans);
		}
		return result;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case REQUEST_PROCESS_TRANSACTION:
			// Printing needs all of RESULT_OK, a returned intent, a connected taxi meter and a
			// transaction extra; if any is missing nothing is printed.
			if(resultCode == RESULT_OK) {
				if(data != null) {
					PeripheralDevice meter = DeviceUtils.getTaxiMeter();
					if(meter != null) {
						String transactionData = data.getStringExtra("transaction");
						if(transactionData != null) {
							_transaction.loadString(transactionData);
							meter.print(prepareExternalResponse(_transaction));
						}
					}
				}
			}
			// Reset whatever the result, so the next request starts from an empty transaction.
			_transaction.reInit();
		break;
		case REQUEST_MANAGER_LOGIN:
			if (resultCode == RESULT_OK)
			{
				_transaction.reInit();
				setResult(RESULT_OK);
				finish();
			}
		break;
		}
	}

	public void onClick(View v)
	{
		if(Globals.DEBUG)
			Log.d(getClass().getName(), "Tap");
		
		// Taps at 0, 700 and 1400 ms reach three and trigger the refresh; a tap 1600 ms after the
		// first restarts the count. A fourth tap within the window makes four and does not trigger
		// again.
		if(System.currentTimeMillis() - startTime > 1500)
			tapCount = 0;
		if(tapCount == 0)
			startTime = System.currentTimeMillis();
		
		tapCount++;
		if(tapCount == 3) //two taps won't do it
		{
			Vibrator myVib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			// The one-second vibration confirms that the devices are being refreshed and the
			// listener set again.
			myVib.vibrate(1000);
			DeviceUtils.refreshAllPeripheralDevices(this, this);
			DeviceUtils.setExternalListener(this);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// The id is ignored, so every dialog this screen asks for is the Enabling Bluetooth wait
		// dialog; the ProgressDialog only lends its inflater.
		ProgressDialog pDialog = new ProgressDialog(this);
		LayoutInflater factory = pDialog.getLayoutInflater();
		View textEntryView = factory.inflate(R.layout.custom_dialog, (ViewGroup) findViewById(R.id.body));
	
		TextView DialogTextView = (TextView) textEntryView.findViewById(R.id.message);
		DialogTextView.setText(mRes.getString(R.string.Enabling_Bluetooth) + "...");
	
		AlertDialog dialog = CAWAlertDialog.buildAlertDialog(this)
			.setTitle(mRes.getString(R.string.Please_Wait)).setCancelable(false)
			.setView(textEntryView).create();
	
		return dialog;
	}
}

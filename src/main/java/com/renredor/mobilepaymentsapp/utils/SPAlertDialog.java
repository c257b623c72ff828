/*
 * Wraps an Android Dialog around one inflated layout, lets callers choose one of five alert types,
 * and lets them fill in text and click handlers before showing it. The constructor inflates the
 * standard alert layout and caches its title, message and button views. buildAlertDialog then
 * creates the Dialog around that view and sets the icon and button row for the type; for
 * ALERT_PROCESSING it instead inflates a separate processing layout and rebinds title and message
 * to it. show and dismiss need a successful buildAlertDialog first, since spDialog stays null
 * until then. An instance can also listen for a request broadcast and Bluetooth state changes,
 * opening a processing dialog on the broadcast and closing it once Bluetooth reports STATE_ON.
 */
package com.renredor.mobilepaymentsapp.utils;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belberen.bluetooth.BluetoothStateListener;
import com.belberen.deviceutils.PeripheralDevice;
import com.belberen.utils.Globals;
import com.renredor.mobilepaymentsapp.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements BluetoothStateListener so that onBluetoothStateChanged can close the progress dialog
 * that the broadcast receiver opened.
 */
public class SPAlertDialog implements BluetoothStateListener{

	/**
	 * Root of the current layout, which every findViewById here searches. After an
	 * ALERT_PROCESSING build it points to the processing layout, so later lookups run against that
	 * layout instead.
	 */
	private View view;
	/**
	 * These fields belong to each instance. The constructor and an ALERT_PROCESSING build
	 * bind them to this instance's own views, and the setters act on those views.
	 */
	private Button singleBttn, acceptBttn, cancelBttn, receiptCancelBttn, receiptAcceptBttn;
	private TextView title, message;
	/**
	 * Alert type codes read by buildAlertDialog, toggleButtons, toggleIcons and
	 * changeVisibilityBttnLayout. Any other value makes buildAlertDialog return false without
	 * creating a dialog.
	 */
	public static final int ALERT_ERROR = 1;
	public static final int ALERT_COMPLETE = 2;
	public static final int ALERT_QUESTION = 3;
	public static final int ALERT_RECIEPT = 4;
	public static final int ALERT_PROCESSING = 5;
	/**
	 * Set only by an ALERT_PROCESSING build; it makes show start the progress timer and dismiss
	 * finish it.
	 */
	private boolean startProgress = false;
	/**
	 * Null until buildAlertDialog matches a type, so show and dismiss need a successful build
	 * first; isShowing catches that case and reports false.
	 */
	private Dialog spDialog;
	private Resources _res;
	private Context _context;
	private ImageView icon;
	
	/**
	 * Bit values for the three receipt options, so several can be combined into one int mask for
	 * setSelectedReceiptOption.
	 */
	public static final int PRINT = 8;
	public static final int SMS = 4;
	public static final int MAIL = 2;

	//dismiss listener
	View.OnClickListener localListner = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Default action for every click setter that is given a null listener: the click just
			// closes the dialog.
			spDialog.dismiss();
		}
	};
	
	
	
	/*
	 * progress update associated variables
	 */
	private Timer timer;
	/**
	 * Set only for processing dialogs: the bar is found in the processing layout and the timer is
	 * created in startProgress.
	 */
	private ProgressBar progressbar;
	
	
	/**
	 * Inflates the standard layout right away, so the setters can be called before
	 * buildAlertDialog. An inflation failure is caught and printed inside findAllElements, which
	 * leaves the view fields null.
	 */
	public SPAlertDialog(Context context){
		_context = context;
		_res = context.getResources();
		findAllElements();
		
	}


	
	/**
	 * Returns true for the five known types and false otherwise. The first four types put the
	 * constructor's view into a themed Dialog with no title bar and a transparent background, and
	 * isReturn only picks between the normal and return icon sets. The receipt type ignores
	 * cancelable and is always non-cancelable, and it alone sets the title and message colors.
	 */
	public boolean buildAlertDialog(int alertType, boolean isReturn, boolean cancelable){

		if (alertType == ALERT_ERROR){

			spDialog = new Dialog (new ContextThemeWrapper(_context, R.style.SetPayAlertDialogTheme));
			// The platform requires requestWindowFeature to run before setContentView, otherwise
			// it throws, so this order must be kept in every branch.
			spDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			spDialog.getWindow().setBackgroundDrawableResource(R.color.clear);
			spDialog.setContentView(view);
			spDialog.setCancelable(cancelable);
			toggleIcons(alertType, isReturn);
			toggleButtons(alertType);

			return true;
		}else if(alertType == ALERT_QUESTION){
			spDialog = new Dialog (new ContextThemeWrapper(_context, R.style.SetPayAlertDialogTheme));
			spDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			spDialog.getWindow().setBackgroundDrawableResource(R.color.clear);
			spDialog.setContentView(view);
			spDialog.setCancelable(cancelable);
			toggleIcons(alertType, isReturn);
			toggleButtons(alertType);
			return true;
		}else if(alertType == ALERT_COMPLETE){
			spDialog = new Dialog (new ContextThemeWrapper(_context, R.style.SetPayAlertDialogTheme));
			spDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			spDialog.getWindow().setBackgroundDrawableResource(R.color.clear);
			spDialog.setContentView(view);
			spDialog.setCancelable(cancelable);
			toggleIcons(alertType, isReturn);
			toggleButtons(alertType);
			return true;
		}else if(alertType == ALERT_RECIEPT){
			spDialog = new Dialog (new ContextThemeWrapper(_context, R.style.SetPayAlertDialogTheme));
			spDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			spDialog.getWindow().setBackgroundDrawableResource(R.color.clear);
			spDialog.setContentView(view);
			spDialog.setCancelable(false);
			toggleIcons(alertType, isReturn);
			toggleButtons(alertType);
			setTitleMessageColors(alertType);
			return true;
		}else if(alertType == ALERT_PROCESSING){
			startProgress = true;
			LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			// Replaces the constructor's layout, so text or listeners set before this call stay on
			// the discarded layout and are not shown.
			view = inflater.inflate(R.layout.setpay_processing_dialog, null);
			progressbar = (ProgressBar) view.findViewById(R.id.progressbar);
			title = (TextView) view.findViewById(R.id.setpayAlertTitle);
			message = (TextView) view.findViewById(R.id.setpayAlertMessage);
			
			spDialog = new Dialog (new ContextThemeWrapper(_context, R.style.SetPayAlertDialogTheme));
			spDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			spDialog.getWindow().setBackgroundDrawableResource(R.color.clear);
			spDialog.setContentView(view);
			// Not cancelable whatever the argument says, so this dialog closes only through
			// dismiss.
			spDialog.setCancelable(false);
			return true;
		}
		
		return false;

	}

	/**
	 * Error, question and complete types get a red title over a black message, and the receipt
	 * type gets both in black; other values change nothing.
	 */
	private void setTitleMessageColors(int alertType) {
		if((alertType == ALERT_ERROR) || (alertType == ALERT_QUESTION) || (alertType == ALERT_COMPLETE)){
			message.setTextColor(_context.getResources().getColor(R.color.black));
			title.setTextColor(_context.getResources().getColor(R.color.setpay_alertdialog_error_red));
		}
		else if(alertType == ALERT_RECIEPT){
			message.setTextColor(_context.getResources().getColor(R.color.black));
			title.setTextColor(_context.getResources().getColor(R.color.black));
		}
		
	}


	/**
	 * Shows one of the three button rows for the type: the single button for error and complete,
	 * the two-button row for question, and the receipt row for receipts. Each branch catches
	 * exceptions, so if a row is missing from the current layout, the rest of that branch is
	 * skipped.
	 */
	private void toggleButtons(int alertType) {
		LinearLayout receiptButtons = (LinearLayout) view.findViewById(R.id.setpayAlertReceiptButtonsLayouts);
		LinearLayout singlebuttonLayout = (LinearLayout) view.findViewById(R.id.setpayAlertButton1Layout);
		LinearLayout buttonsLayout = (LinearLayout) view.findViewById(R.id.setpayAlertButtons2Layout);

		if(alertType == ALERT_ERROR){
			try{
				receiptButtons.setVisibility(View.GONE);
				singlebuttonLayout.setVisibility(View.VISIBLE);
				buttonsLayout.setVisibility(View.GONE);

			}catch (Exception e){}
		}
		else if(alertType == ALERT_QUESTION){
			try{
				receiptButtons.setVisibility(View.GONE);
				singlebuttonLayout.setVisibility(View.GONE);
				buttonsLayout.setVisibility(View.VISIBLE);
			}catch (Exception e){}
		}
		else if(alertType == ALERT_COMPLETE){
			try{
				receiptButtons.setVisibility(View.GONE);
				singlebuttonLayout.setVisibility(View.VISIBLE);
				buttonsLayout.setVisibility(View.GONE);
			}catch (Exception e){}
		}
		else if(alertType == ALERT_RECIEPT){
			try{
				receiptButtons.setVisibility(View.VISIBLE);
				singlebuttonLayout.setVisibility(View.GONE);
				buttonsLayout.setVisibility(View.GONE);
			}catch (Exception e){}
		}

	}

	/**
	 * Turns the message line into a tappable control. It recolors the line with a fixed ARGB
	 * value, replaces its text with bttnText, routes clicks to listner and makes it visible again
	 * even if hideHeaders hid it.
	 */
	public void requestProgressDialogCancel(String bttnText, OnClickListener listner){
		setMessageColor(Color.parseColor("#FFFFFFFF"));
		message.setText(bttnText);
		message.setClickable(true);
		message.setOnClickListener(listner);
		message.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Public way to run the button row selection again, for example to switch a built dialog from
	 * the question row to the single button row.
	 */
	public void requestButtonLayout(int alertType){
		toggleButtons(alertType);
	}
	
	/**
	 * Looks the icon up from the current view on each call. ALERT_PROCESSING and unknown types
	 * leave the icon unchanged, and complete and receipt share the completed icons.
	 */
	private void toggleIcons(int alertType, boolean isReturn) {
		icon = (ImageView) view.findViewById(R.id.setpayAlertIcon);

		if(alertType == ALERT_ERROR){
			if(!isReturn){
				icon.setImageDrawable(_context.getResources().getDrawable(R.drawable.error_icon));
			}
			else
				icon.setImageDrawable(_context.getResources().getDrawable(R.drawable.error_devolucion_icon));
		}
		else if(alertType == ALERT_QUESTION){
			if(!isReturn){
				icon.setImageDrawable(_context.getResources().getDrawable(R.drawable.question_icon));
			}
			else
				icon.setImageDrawable(_context.getResources().getDrawable(R.drawable.question_devolucion_icon));
		}
		else if(alertType == ALERT_COMPLETE || alertType == ALERT_RECIEPT){
			if(!isReturn){
				icon.setImageDrawable(_context.getResources().getDrawable(R.drawable.completed_icon));
			}
			else
				icon.setImageDrawable(_context.getResources().getDrawable(R.drawable.completed_devolucion_icon));
		}

	}

	/**
	 * The test-mode check runs last because it needs the accept buttons found above.
	 */
	private void findAllElements() {

		try{
			LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.setpay_alertdialog, null);
			
			title = (TextView) view.findViewById(R.id.setpayAlertTitle);
			message = (TextView) view.findViewById(R.id.setpayAlertMessage);
			singleBttn = (Button) view.findViewById(R.id.setpayAlertSingleButton);
			acceptBttn = (Button) view.findViewById(R.id.setpayAlertAcceptButton);
			cancelBttn = (Button) view.findViewById(R.id.setpayAlertCancelButton);
			receiptAcceptBttn = (Button) view.findViewById(R.id.setpayAlertContinueRecieptButton);
			receiptCancelBttn = (Button) view.findViewById(R.id.setpayAlertCancelReceiptButton);

			isTestMode();


		}catch (Exception e){
			e.printStackTrace();
		}
	}


	/**
	 * Gives both accept buttons the test-mode background when the HostNameIndex setting is
	 * non-zero or toggleTestModeBanners equals "0"; either condition is enough on its own.
	 */
	private void isTestMode(){
		if(Globals.getSettingInt(_context, "HostNameIndex") != 0 
				||
				Globals.getSetting(_context, "toggleTestModeBanners").equals("0")){
			Utils.setBackground(acceptBttn, _res.getDrawable(R.drawable.test_mode_selector));
			Utils.setBackground(receiptAcceptBttn, _res.getDrawable(R.drawable.test_mode_selector));
		}
	}
	
	//used for electronic recipts 
	public void disbaleSMSOption(){
		// Switches the SMS row to the unavailable background, disables it and takes it out of
		// focus navigation in both touch and non-touch modes.
		LinearLayout l = (LinearLayout) view.findViewById(R.id.setpayAlertSMSLayout);
		Utils.setBackground(l, _res.getDrawable(R.drawable.reciept_option_unavailable));
		l.setEnabled(false);
		l.setFocusable(false);
		l.setFocusableInTouchMode(false);
	}
	
	/**
	 * Updates only the row named by buttonSelected and treats option as a bit mask of the current
	 * choices. With buttonSelected MAIL and option 10 (PRINT 8 | MAIL 2), 10 & 2 is non-zero, so
	 * the mail row gets the selected background; with option 8 it gets the gray selector instead.
	 * Values other than PRINT, SMS or MAIL change nothing.
	 */
	public void setSelectedReceiptOption(int buttonSelected, int option){
		
		LinearLayout mail = (LinearLayout) view.findViewById(R.id.setpayAlertMailLayout);
		LinearLayout print = (LinearLayout) view.findViewById(R.id.setpayAlertPrintLayout);
		LinearLayout sms = (LinearLayout) view.findViewById(R.id.setpayAlertSMSLayout);
		_context.getResources();
		switch(buttonSelected){
		case MAIL:
			if((option & MAIL) != 0)
				mail.setBackgroundResource(R.drawable.selected_round_rect);
			else
				mail.setBackgroundResource(R.drawable.gray_selector);
			break;
			
		case SMS:
			if((option & SMS) != 0)
				sms.setBackgroundResource(R.drawable.selected_round_rect);
			else
				sms.setBackgroundResource(R.drawable.gray_selector);
			break;
			
		case PRINT:
			if((option & PRINT) != 0)
				print.setBackgroundResource(R.drawable.selected_round_rect);
			else
				print.setBackgroundResource(R.drawable.gray_selector);
			break;
		}
		
	}
	

	//setting text 
	public void setTitle(String text){
		title.setText(text);
	}

	public void setMessage(String text){
		message.setText(text);
	}	

	public void setMessageColor(int color){
		message.setTextColor(color);
	}
	
	public void setSingleButtonText(String text){	
		singleBttn.setText(text);
	}	

	public void setAcceptButtonText(String text){
		acceptBttn.setText(text);
	}	

	public void setCancelButtonText(String text){
		cancelBttn.setText(text);
	}	

	public void setRecieptCancelButtonText(String text){
		receiptCancelBttn.setText(text);
	}	

	public void setRecieptAcceptButtonText(String text){
		receiptAcceptBttn.setText(text);
	}	
	
	
	/**
	 * Returns false instead of throwing when no dialog has been built yet.
	 */
	public boolean isShowing(){
		boolean isShowing = false;
		try{
			isShowing = spDialog.isShowing();
		}
		catch(Exception e){}
		return isShowing;
	}

	//setting click listener
	public void setSingleOnCickListener(String text, OnClickListener listner) {
		// A null listener makes the button just dismiss the dialog; every click setter below
		// follows the same pattern.
		singleBttn.setText(text);
		if(listner == null)
			singleBttn.setOnClickListener(localListner);
		else
			singleBttn.setOnClickListener(listner);
	}	

	public void setAcceptOnCickListener(String text, OnClickListener listner) {
		acceptBttn.setText(text);
		if(listner == null)
			acceptBttn.setOnClickListener(localListner);
		else
			acceptBttn.setOnClickListener(listner);
	}	

	public void setCancelOnCickListener(String text, OnClickListener listner) {
		cancelBttn.setText(text);
		if(listner == null)
			cancelBttn.setOnClickListener(localListner);
		else
			cancelBttn.setOnClickListener(listner);
	}

	public void setMailOnCickListener(OnClickListener listner) {
		// The mail, SMS and print rows are looked up on each call, so these setters only work
		// while the layout that holds those rows is the current view.
		LinearLayout l = (LinearLayout) view.findViewById(R.id.setpayAlertMailLayout);
		if(listner == null)
			l.setOnClickListener(localListner);
		else
			l.setOnClickListener(listner);
	}	

	public void setSMSOnCickListener(OnClickListener listner) {
		LinearLayout l = (LinearLayout) view.findViewById(R.id.setpayAlertSMSLayout);
		if(listner == null)
			l.setOnClickListener(localListner);
		else
			l.setOnClickListener(listner);
	}

	public void setPrintOnCickListener(OnClickListener listner) {
		LinearLayout l = (LinearLayout) view.findViewById(R.id.setpayAlertPrintLayout);
		if(listner == null)
			l.setOnClickListener(localListner);
		else
			l.setOnClickListener(listner);
	}
	
	
	public void setRcptCancelOnCickListener(String text, OnClickListener listner) {
		receiptCancelBttn.setText(text);
		if(listner == null)
			receiptCancelBttn.setOnClickListener(localListner);
		else
			receiptCancelBttn.setOnClickListener(listner);
	}

	public void setRcptAcceptOnCickListener(String text, OnClickListener listner) {
		receiptAcceptBttn.setText(text);
		if(listner == null)
			receiptAcceptBttn.setOnClickListener(localListner);
		else
			receiptAcceptBttn.setOnClickListener(listner);
	}
	
	//used to put dynamic view into the alert
	public void insertView(View v, boolean hideTitle, boolean hideMessage){
		// Appends to the insertView container, so repeated calls stack views in call order. The
		// header flags can only hide the title and message, never show them again.
		LinearLayout l = (LinearLayout) view.findViewById(R.id.insertView);
		l.addView(v);
		hideHeaders(hideTitle, hideMessage);
	}
	
	/**
	 * Adds a divider and then a ListView to the insert container, backs the list with an
	 * ArrayAdapter over data using the simple_listview row layout, and returns it so the caller
	 * can attach item listeners. The adapter uses the dialog's own context, while the divider and
	 * list use the context passed in.
	 */
	public ListView simpleListView(Context context, ArrayList<String> data, boolean hideTitle, boolean hideMessage){
		LinearLayout l = (LinearLayout) view.findViewById(R.id.insertView);
    	
		//horizontal line
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics()));
		LinearLayout divider = new LinearLayout(context);
		divider.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#FF000000")));
		divider.setLayoutParams(params);
		l.addView(divider);
		
        ListView list = new ListView(context);
        l.addView(list);
                
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(_context,
                R.layout.simple_listview, data);
        
    	hideHeaders(hideTitle, hideMessage);
        
        list.setAdapter(adapter);
        adapter.notifyDataSetInvalidated();
        
        return list;
	}
	
	
	
	public void hideHeaders(boolean hideTitle, boolean hideMessage){
		
		if(hideTitle)
			title.setVisibility(View.GONE);
		
		if(hideMessage)
			message.setVisibility(View.GONE);
	}
	
	/**
	 * Hides the five buttons themselves rather than their row layouts, so a later toggleButtons or
	 * changeVisibilityBttnLayout will not bring them back.
	 */
	public void hideAllButtons(){
		singleBttn.setVisibility(View.GONE);
		acceptBttn.setVisibility(View.GONE);
		cancelBttn.setVisibility(View.GONE);
		receiptAcceptBttn.setVisibility(View.GONE);
		receiptCancelBttn.setVisibility(View.GONE);
	}

	
	/**
	 * Every 20 ms from now, adds 1 to the bar until it reaches 91, and then the task cancels its
	 * own timer. Starting from 0, that takes 91 ticks, about 1.8 seconds, which leaves the last
	 * stretch to finishProgress.
	 */
	private void startProgress(){
		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				int p = progressbar.getProgress();
				if(p < 91){
					progressbar.setProgress(++p);
				}
				else
					timer.cancel();
			}
		}, 0, 20);
	}
	
	/**
	 * Stops the timer, sets the bar to 100 and blocks the calling thread for 120 ms, so the full
	 * value is set before dismiss closes the dialog.
	 */
	private void finishProgress(){
		timer.cancel();
		progressbar.setProgress(100);
		try{
			Thread.sleep(120);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	

	/**
	 * The timer starts only after the dialog is shown, and only for processing dialogs.
	 */
	public void show(){
		spDialog.show();
		if(startProgress)
			startProgress();
	}

	public void dismiss(){

		// The timer check covers a processing dialog dismissed without show, where startProgress
		// never created a timer.
		if(startProgress && timer != null)
			finishProgress();
		spDialog.dismiss();
	}
	
	/**
	 * Unlike toggleButtons, this changes only the row used by the given type and leaves the other
	 * two rows as they are. Visibility takes View constants such as View.GONE.
	 */
	public void changeVisibilityBttnLayout(int alertType, int Visibility) {
		LinearLayout receiptButtons = (LinearLayout) view.findViewById(R.id.setpayAlertReceiptButtonsLayouts);
		LinearLayout singlebuttonLayout = (LinearLayout) view.findViewById(R.id.setpayAlertButton1Layout);
		LinearLayout buttonsLayout = (LinearLayout) view.findViewById(R.id.setpayAlertButtons2Layout);

		if(alertType == ALERT_ERROR){
			try{
				singlebuttonLayout.setVisibility(Visibility);
			}catch (Exception e){}
		}
		else if(alertType == ALERT_QUESTION){
			try{
				buttonsLayout.setVisibility(Visibility);
			}catch (Exception e){}
		}
		else if(alertType == ALERT_COMPLETE){
			try{
				singlebuttonLayout.setVisibility(Visibility);
			}catch (Exception e){}
		}
		else if(alertType == ALERT_RECIEPT){
			try{
				receiptButtons.setVisibility(Visibility);
			}catch (Exception e){}
		}

	}

	/**
	 * Logging tag built from the runtime class name.
	 */
	public final String TAG = getClass().getName();
	/**
	 * On the request broadcast, switches to boardcastAct's UI thread and opens a new processing
	 * dialog with a please-wait title, an enabling-Bluetooth message and a short toast. The dialog
	 * is kept in btProgress so that onBluetoothStateChanged can close it. boardcastAct must
	 * already be set by registerDialogRequestIntentFilter.
	 */
	protected BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (Globals.DEBUG) {
				Log.d(TAG, "dialog broadcast recieved");
			}

			boardcastAct.runOnUiThread(new Runnable() {
				public void run() {
					/*
					show progressDialog
					*/
					btProgress = new SPAlertDialog (boardcastAct);
					btProgress.buildAlertDialog( 
							SPAlertDialog.ALERT_PROCESSING, 
							false, 
							false
							);
					btProgress.setTitle(boardcastAct.getString(R.string.Please_Wait));
	    			btProgress.setMessage(boardcastAct.getString(R.string.Enabling_Bluetooth)+ "...");
	    			btProgress.show();
	    			Toast.makeText(boardcastAct, boardcastAct.getString(R.string.Enabling_Bluetooth), Toast.LENGTH_SHORT).show();
					
				}});
		}
	};

	/**
	 * Activity given at registration, used as the context and UI thread for the broadcast dialog;
	 * it is null again after unregisterReceiver.
	 */
	Activity boardcastAct;
	/**
	 * Stores the activity, registers the receiver for the request action, and adds this instance
	 * to the shared Bluetooth receiver's listeners. It must be called before unregisterReceiver.
	 */
	public void registerDialogRequestIntentFilter(Activity act){
		if (Globals.DEBUG) {
			Log.d(TAG, "registering dialog reciever");
		}
		IntentFilter filter = new IntentFilter("com.renredor.mobilepaymentsapp.utils.SPAlertDialog.requestProgressDialog");
		boardcastAct = act;
		boardcastAct.registerReceiver(receiver, filter);
		Globals.bluetoothReceiver.addListener(this);
	}

	/**
	 * A separate SPAlertDialog created by the receiver; this instance only opens and closes it.
	 */
	SPAlertDialog btProgress;

	/**
	 * Reverses registerDialogRequestIntentFilter by unregistering the receiver from the stored
	 * activity and removing this listener. Call it once per registration, because it clears both
	 * receiver and boardcastAct.
	 */
	public synchronized void unregisterReceiver() {
		if (Globals.DEBUG) {
			Log.d(TAG, "Unregistering dialog receiver");
		}
		boardcastAct.unregisterReceiver(receiver);
		receiver = null;		
		boardcastAct = null;
		Globals.bluetoothReceiver.removeListener(this);	
	}

	/**
	 * Acts only on STATE_ON. A showing btProgress is dismissed, which also completes its progress
	 * bar, and then the reference and PeripheralDevice.dBroadcastSent are reset. If btProgress
	 * exists but is not showing, neither is cleared.
	 */
	@Override
	public void onBluetoothStateChanged(int BT_Status) {
		if (Globals.DEBUG) {
			Log.d(TAG, "dismissing dialog");
		}

		// Bluetooth is on, remove the progress dialog
		if (BT_Status == BluetoothAdapter.STATE_ON) {

			if (btProgress != null) {
				if(btProgress.isShowing()){
					btProgress.dismiss();
					btProgress = null;
					PeripheralDevice.dBroadcastSent = false;
				}
			}
		}			
	}
}

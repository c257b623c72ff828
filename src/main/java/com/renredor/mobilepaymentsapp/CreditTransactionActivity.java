/*
 * Runs a credit sale or return on one screen. Amounts and card fields are typed in, while a
 * connected reader supplies swiped, keyboard-typed, tapped or chip card data. Reader events arrive
 * through dataAvailable, pinAvailable and the emv* callbacks, often on reader or worker threads,
 * and hand their UI work to the main thread. A set of flags shared by these methods decides which
 * prompt is shown and whether a reset must wait for the card to be taken out: _isEMV, the static
 * _isCardInserted and _isCardRemoved, isInsertShowing, isSwipeShowing, submitSwipe, fallBackMode
 * and previousEMVState. Cancel and error paths end in reCreateActivity, which either shows the
 * remove-card prompt and sets recreateOnRemove so emvCardRemoved can finish the reset, or calls
 * reLauncher at once to build a fresh sale transaction.
 */
package com.renredor.mobilepaymentsapp;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.belberen.bluetooth.BluetoothStateListener;
import com.belberen.deviceutils.DeviceUtils;
import com.belberen.deviceutils.PeripheralDevice;
import com.belberen.deviceutils.PeripheralDeviceListener;
import com.belberen.deviceutils.UpdatePeripheralActivity;
import com.belberen.nfc.NFCUtils;
import com.belberen.utils.Bin;
import com.belberen.utils.CardNumberEditText;
import com.belberen.utils.CreditCardUtils;
import com.belberen.utils.EMVData;
import com.belberen.utils.Globals;
import com.belberen.utils.PINData;
import com.belberen.utils.SettingsConstants;
import com.renredor.mobilepaymentsapp.utils.SPAlertDialog;
import com.renredor.mobilepaymentsapp.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentCallbacks2;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.nfc.Tag;
import android.os.Message;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import com.belberen.base.CAWAlertDialog;
import com.belberen.deviceutils.MiuraManager;
import com.belberen.deviceutils.UnimagAudiojackReader;
import com.belberen.nfc.MCContactless;
import com.belberen.nfc.VisaContactless;
import com.belberen.utils.ByteConvert;
import com.belberen.utils.CreditCardCommon;
import com.belberen.utils.CryptoUtils;
import com.belberen.utils.EMVData.EMVState;
import com.belberen.utils.EMVOnlineAuthResponse;
import com.belberen.utils.FeatureManager;
import com.belberen.utils.Transaction;
import com.renredor.mobilepaymentsapp.utils.SetPayTax;
import java.util.Vector;

/**
 * Credit tender screen. It fills the shared transaction from typed fields or reader data, checks
 * those fields before submit, and routes the host response to signature capture, an approval
 * dialog or an error path.
 *
 * Credit sale and return screen driven by card reader callbacks. EMV results arrive in
 * emvDataAvailable, and every UI change is posted with runOnUiThread.
 */
public class CreditTransactionActivity extends BaseTransactionActivity implements PeripheralDeviceListener,
        BluetoothStateListener, ComponentCallbacks {
    /**
     * Ids passed to showDialog and handled in onCreateDialog; the values 3 to 11 are all
     * different, and WAITING_FOR_PIN shares the series although its case shows the PIN animation
     * instead of a dialog.
     */
    static final private int DIALOG_SWIPE = 4;
    static final private int DIALOG_ENTER_LAST_FOUR = 3;
    static final private int DIALOG_RBM_ACCOUNT_TYPE = 5;
    private static final int WAITING_FOR_PIN = 6;
    static final private int DIALOG_EMV_PROCESSING = 7;
    static final private int DIALOG_ASK_PINDEBIT = 8;
    static final private int DIALOG_EMV_CONTINUE_PROCESSING = 9;
    static final private int DIALOG_ASK_CUSTOMER_NUMBER = 10;
    static final private int DIALOG_ENABLING_BLUETOOTH = 11;
    /**
     * Request codes checked in onActivityResult: 69 marks the return from SetPayConfigActivity, 0
     * the return from SignatureCaptureActivity.
     */
    private static final int REQUEST_REFRESH_LAYOUT = 69;
    private static final int REQUEST_SIGNATURE_ACTIVITY = 0;

    /**
     * Menu id of the tip receipt item; it is 0 while the action bar ids below start at 1, so
     * onOptionsItemSelected can tell them apart.
     */
    static final private int MENU_TIP_RECEIPT = 0;

    /**
     * Ids of the items added for the SetPay brand in onPrepareOptionsMenu, numbered 1 to 5 in
     * sequence; onPrepareOptionsMenu adds and onOptionsItemSelected matches the first four.
     */
    private static final int actionbar_device = 1;
    private static final int actionbar_transaction_list = actionbar_device + 1;
    private static final int actionbar_support = actionbar_transaction_list + 1;
    private static final int actionbar_config = actionbar_support + 1;
    private static final int actionbar_config_menu = actionbar_config + 1;

    /*
     * Static objects
     */
    /**
     * These flags are static, so the card state survives activity recreation and is shared by
     * every instance.
     *
     * Static, so these flags are shared by all instances and keep their values when the activity
     * is recreated.
     *
     * Static, so these card flags are shared by all instances and survive activity recreation.
     */
    public static boolean _isCardInserted = false;
    /**
     * Set together with clearing _isCardInserted in emvCardRemoved, and also from the signature
     * screen's result; reCreateActivity and showCardAnimation(REMOVE) read it to skip waiting for
     * a card that is already out.
     */
    public static boolean _isCardRemoved = false;

    private String _transactionId;
    private EditText _address;
    private EditText _zipCode;
    private EditText _cvv;
    private Spinner _cvvi;

    private CheckBox _cardPresent;
    private CheckBox _taxExempt;
    /**
     * Read from the editMenu extra only on intent launches; onPrepareOptionsMenu tests
     * _isLaunchedThroughIntent first, so for other launches this stays null and is never unboxed.
     */
    private Boolean _editMenu;
    /**
     * Copied into the Offline setting in onCreate, where true is stored as "0" and false as "1".
     */
    private boolean _runOffline;

    /**
     * Account type code sent with RBM transactions; onCreate defaults it to "00" when the
     * transaction carries none, and the account dialog replaces it with an entry from the list it
     * shows.
     */
    String _accountType;
    /**
     * Limits showConfirmEmvTransaction to one confirmation per transaction in the
     * online-authorisation case; reLauncher clears it.
     */
    private boolean _confirmationDisplayed = false;
    private Context mContext;

    /**
     * Prompt kinds accepted by showCardAnimation; each picks the label, drawable and reader text
     * of the full-screen prompt.
     */
    public static final int INSERT = 0;
    public static final int INSERT_SWIPE = 1;
    public static final int PIN = 2;
    public static final int REMOVE = 3;
    public static final int SWIPE = 4;
    /**
     * Request code: a result with it resets the screen through
     * reCreateActivity(shouldDialogDisplay()) and restarts the timeout thread.
     */
    public static final int RESTART_ACTIVITY = 99;

    /**
     * NFC foreground-dispatch setup, built in onCreate only when an NFC adapter exists and the
     * card did not already come from NFC; onResume enables dispatch only when mNFCPendingIntent
     * was built.
     */
    private String[][] mTechLists;
    private PendingIntent mNFCPendingIntent;
    private IntentFilter[] mFilters;

    /**
     * The running prompt animation, taken from cardAnimationImage's background in
     * showCardAnimation and stopped and cleared in hideCardAnimation.
     */
    AnimationDrawable splashAnimation;

    private EditText _purchaseCode;
    private EditText mSetPayNote;
    private EditText _nameOnCard;

    private EditText _city;
    private EditText _state;

    /**
     * Created in onCreate on the main thread, so the runnables that dataAvailable posts for
     * UnimagAudiojackReader status reports run there.
     */
    private Handler mUnimagHandler;
    private CardNumberEditText _cardNumber;
    private EditText _expDate;
    private TextView _euroCurrencySymbol;
    // extended information capture
    private EditText _approvalCode;
    private SPAlertDialog returnDialog;
    private LinearLayout _expLayout;

    /**
     * Points at this instance; IncomingHandler forwards its messages through it to handleMessage.
     */
    private CreditTransactionActivity classObj;
    private SPAlertDialog confirmEmvTransDialog;
    private boolean _collectSignature = false;
    private boolean _allowManualEntry = false;
    // basic credit card information
    // Storage class for track info of credit card
    private CreditCardUtils.TrackInfo _trackInfo = null;
    // EMV cards
    private PINData _pinData = null;
    /**
     * Set by the account-type dialogs; when true and no PIN data is held,
     * validateTenderSpecificFields starts PIN entry on the reader instead of passing. EMV data
     * clears it in emvDataAvailable.
     */
    private boolean _isPinTransaction = false;
    /**
     * True when the card is, or must be, read as a chip. Set for the SetPay brand at start, on
     * card insertion and by startEMVTransaction; cleared for swipes that pass the chip check, on
     * fallback and for returns. reCreateActivity sets it again right before reLauncher.
     */
    private boolean _isEMV = false;
    private boolean _isRecreate = false;
    // Used for NFC
    private boolean isNFC;
    private boolean isTransProcessing;

    private LinearLayout buttonLayout;

    private LinearLayout cardAnimationLayout;
    private ImageView cardAnimationImage;
    private TextView cardAnimationLabel;
    private TextView instructions;

    protected BroadcastReceiver _receiver;
    /**
     * Set while a card prompt is on screen. dataAvailable drops reader and NFC data unless one of
     * them is set, and hideCardAnimation starts an EMV transaction when isInsertShowing is still
     * set.
     */
    private boolean isInsertShowing = false;
    private boolean isSwipeShowing = false;
    /**
     * True once swiped or typed track data has been accepted for this transaction; it lets
     * showConfirmEmvTransaction open, turns on signature capture for approved sales, and stops the
     * remove-card prompt and the reset from waiting for removal.
     */
    private boolean submitSwipe = false;

    /**
     * Follows the selected tab; true on the return tab. reLauncher sets it back to false, so each
     * reset lands on the sale tab.
     */
    public boolean _isReturn = false;

    /**
     * EMV data of the current card; cleared when the activity is recreated.
     */
    private String _emvData = "";
    /**
     * Card range data from Utils.getBin; several methods set it to null so the next reader derives
     * it again from the current card number.
     */
    Bin _bin = null;

    private TextView mSwipeButton;
    /**
     * Shared progress dialog reused by DIALOG_EMV_PROCESSING and DIALOG_EMV_CONTINUE_PROCESSING
     * and dismissed when the reader reports a result.
     */
    private SPAlertDialog processingDialog;
    private SPAlertDialog error_insert_swipe_Dialog;
    private SPAlertDialog SPAlertBroadCastRecieverDialog;
    private SPAlertDialog DIALOG_ASK_CUSTOMER_NUMBER_Dialog;
    private SPAlertDialog DIALOG_ENTER_LAST_FOUR_Dialog;

    /**
     * Runs btCheckTask while the connection indicator is on; null means no check is scheduled,
     * which enableBTIndicator uses to avoid starting a second timer.
     */
    private Timer btTimer;
    /**
     * Both the first delay and the period of the check, in milliseconds: 20000 ms gives one check
     * every 20 seconds.
     */
    private static final int BT_STATUS_CHECK_INTERVAL = 20000;

    /**
     * Created with true, so the Timer runs on a daemon thread that does not keep the process
     * alive.
     */
    private Timer waitingForCustTImer = new Timer(true);
    private TimerTask waitingForCustTask = new TimerTask() { public void run() {} };
    private ImageView setpay_icon;

    private LinearLayout tabButtons;

    private ScrollView mainLayoutScroll;

    /**
     * Enabled states of the amount, tax and tip fields saved by startPinEntryProcess before it
     * locks them, and put back by pinAvailable when no PIN data comes back.
     */
    private boolean tipPercentEnabled;
    private boolean tipAmounttEnabled;

    private boolean taxPercentEnabled;
    private boolean taxAmountEnabled;
    private boolean taxedAmountEnabled;
    private boolean saleAmounttEnabled;

    /**
     * Used to detect if the swipe is a fallback swipe
     */
    boolean fallBackMode = false;

    /**
     * Set when the activity is to be recreated once the card is removed.
     */
    boolean recreateOnRemove = false;

    /**
     * When set, the home-as-up state of the action bar is refreshed in determineActionBarTheme().
     */
    private boolean isResumeDABT = false;

    /**
     * True for a debuggable build or when Globals.DEBUG is on; it picks the purple and mustard
     * icon tints in setBTColorNotification.
     */
    private boolean isDeveloperToggled = false;

    private SPAlertDialog DIALOG_ENABLING_BT_Dialog;

    /**
     * Taken from the reader's EMV data; together with submitSwipe it decides whether an approved
     * sale goes to signature capture.
     */
    private boolean isSignatureRequired = false;

    /**
     * When true, onPause cancels the reader listener. It is set false once EMV data exists or
     * fallback starts, so the reader keeps reporting while another screen covers this one, and set
     * true again when the transaction ends.
     */
    private boolean _cancelPeripheralListener = true;

    /**
     * State of the triple tap on the icon: taps are counted from startTime, in milliseconds.
     */
    private int tapCount = 0;
    private long startTime = 0L;
    private final String Tag = getClass().getName();
    /**
     * getClass() gives the runtime class name, which for a subclass is the subclass name.
     *
     * The runtime class name is used, so a subclass logs under its own name.
     *
     * getClass() gives the runtime class, so a subclass logs under its own name.
     */
    private final String TAG = getClass().getName();
    /**
     * Alpha of the purple debug tint, where 255 is fully opaque.
     */
    int alpha = 255;
    boolean switchDir = false;

    /**
     * Opens DIALOG_SWIPE, the text box that takes input from a reader that types its data like a
     * keyboard.
     */
    private View.OnClickListener mSwipeButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showDialog(DIALOG_SWIPE);

        }
    };

    /**
     * Reacts to the card-present and tax-exempt boxes. Card present only matters outside returns,
     * and only under the AVS and CVV settings that make fields depend on it.
     */
    private CompoundButton.OnCheckedChangeListener checked_change_listener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (buttonView.equals(_cardPresent)) {
                // AVSIndex 2 and CVVIndex 1 are the settings under which doTenderSpecificLayout
                // also ties the address/ZIP and CVV fields to this box; checking it hides those
                // fields and clears what was typed.
                int avsIndex = Globals.getSettingInt(CreditTransactionActivity.this, "AVSIndex");
                int cvvIndex = Globals.getSettingInt(CreditTransactionActivity.this, "CVVIndex");
                if (!_transaction.getTransactionType().equals("Return")) {
                    if (avsIndex == 2) {
                        ((View) _address.getParent()).setVisibility(isChecked ? View.GONE : View.VISIBLE);
                        _address.setText("");
                        ((View) _zipCode.getParent()).setVisibility(isChecked ? View.GONE : View.VISIBLE);
                        _zipCode.setText("");
                    }
                    if (cvvIndex == 1) {
                        ((View) _cvvi.getParent()).setVisibility(isChecked ? View.GONE : View.VISIBLE);
                        // Resetting the bypass spinner to its first position along with clearing
                        // the text keeps a hidden CVV field from carrying an old value.
                        _cvvi.setSelection(0);
                        ((View) _cvv.getParent()).setVisibility(isChecked ? View.GONE : View.VISIBLE);
                        _cvv.setText("");
                    }
                }
            } else if (buttonView.equals(_taxExempt)) {
                // Tax exempt hides the tax row, selector and pad; the two invisible pads keep
                // their space in the layout.
                if (_taxExempt.isChecked()) {
                    ((View) _taxAmount.getParent()).setVisibility(View.GONE);
                    _taxSelector.setVisibility(View.GONE);
                    taxpadVis.setVisibility(View.GONE);
                    taxpadInvis1.setVisibility(View.INVISIBLE);
                    taxpadInvis2.setVisibility(View.INVISIBLE);
                } else {
                    ((View) _taxAmount.getParent()).setVisibility(View.VISIBLE);
                    String taxPercent = _taxPercent.getText().toString();
                    // Unchecking shows the selector only when the percent field is non-empty and
                    // above zero: "8.25" shows it, while "" or "0" does not.
                    if (!taxPercent.equals("") && Double.parseDouble(taxPercent) > 0.0) {
                        _taxSelector.setVisibility(View.VISIBLE);
                        taxpadVis.setVisibility(View.VISIBLE);
                        taxpadInvis1.setVisibility(View.GONE);
                        taxpadInvis2.setVisibility(View.GONE);
                    }
                }
                // Totals are recalculated from the tax field whichever way the box changed.
                calculateAmounts(_taxAmount);
            }
        }
    };

    /**
     * Handles the CVV bypass spinner and the tax selector.
     */
    private AdapterView.OnItemSelectedListener item_selected_listener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (parent.equals(_cvvi)) {
                // The position indexes SettingsConstants.CVVBypassReasons, whose labels were added
                // to _cvvi in the same index order. Values -1, 0, 2 and 9 hide and clear the CVV
                // field, 1 shows and focuses it, and any other value leaves it as it is.
                switch (SettingsConstants.CVVBypassReasons[position]) {
                    case -1:
                    case 0:
                    case 2:
                    case 9:
                        ((View) _cvv.getParent()).setVisibility(View.GONE);
                        _cvv.setText("");
                        break;
                    case 1:
                        ((View) _cvv.getParent()).setVisibility(View.VISIBLE);
                        _cvv.requestFocus();
                        break;
                    default:
                        break;
                }
            } else if (parent.equals(_taxSelector)) {
                // The chosen tax entry's percent goes into the percent field; when onResume
                // refills _SPTaxes and the adapter it fills both in the same order, so positions
                // match.
                _taxPercent.setText(_SPTaxes.get(position).getTaxPercent());
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapter) {
        }
    };

    /**
     * EMV state of the last reader report; emvDataAvailable checks whether an APPROVAL or DECLINE
     * came after ONLINE_AUTH_REQUIRED to choose the branch that finishes through
     * super.onActivityResult.
     */
    private EMVData.EMVState previousEMVState = EMVData.EMVState.NONE;
    private EMVData.EMVState emvState = EMVData.EMVState.NONE;
    /**
     * Set once auto reconnect has started, so connectAllDevices does not run the peripheral update
     * a second time.
     */
    boolean isAutoReconnect = false;

    // Three taps on the icon within 1.5 seconds reconnect all registered devices
    private View.OnClickListener simboloClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (Globals.DEBUG) {
                Log.d(getClass().getName(), "Tap");
            }
            // A tap more than 1500 ms after the first counted tap restarts the count. Taps at 0,
            // 800 and 1400 ms reach 3; taps at 0, 800 and 1600 ms do not, because the third resets
            // the count to 0 and then counts as a new first tap.
            if (System.currentTimeMillis() - startTime > 1500L) {
                tapCount = 0;
            }
            if (tapCount == 0) {
                startTime = System.currentTimeMillis();
            }
            tapCount++;
            // The count is not reset here, so a fourth quick tap makes 4 and does not trigger
            // again until the 1500 ms window runs out.
            if (tapCount == 3) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(mContext, mRes.getString(R.string.connect_registered_devices),
                                Toast.LENGTH_SHORT).show();
                    }
                });
                // The indicator is turned off before all devices are refreshed; the delayed
                // runnable turns it back on if a device is connected.
                disableBTIndicator();
                ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(1000L);
                DeviceUtils.refreshAllPeripheralDevices(CreditTransactionActivity.this, CreditTransactionActivity.this);
                // Five seconds after the refresh the reader is looked up again: readers whose
                // connection type is not 3 get the swipe listener, and the swipe button stays only
                // for type 3.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        refreshBTNofication();
                        PeripheralDevice swiper = DeviceUtils.getSwiper();
                        if (swiper != null && swiper.getConnectionType() != 3) {
                            if (Globals.DEBUG) {
                                Log.d(getClass().getName(), "setting swipe listener from triple tap");
                            }
                            DeviceUtils.setSwipeListener(CreditTransactionActivity.this);
                        }
                        if (swiper == null || swiper.getConnectionType() != 3) {
                            mSwipeButton.setVisibility(View.GONE);
                        }
                    }
                }, 5000L);
            }
        }
    };

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the support action bar fetched below exists.
        setTheme(R.style.CustomThemeWithSupportActionBar);

        super.onCreate(savedInstanceState);
        if (isFinishing()) // errorInit has closed the screen: the intent was not sent correctly
            return;
        // Keeps the screen on while this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Log.d("TAG", "SPMEMORY - app oncreate");

        Log.d("TAG", "oncreate");

        ActionBar bar = getSupportActionBar();
        bar.setDisplayShowHomeEnabled(true);
        bar.setHomeButtonEnabled(false);
        mContext = this;
        mRes = getResources();

        // Portrait is forced here; approvedTransactionDialog sets it again.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Besides colouring the bar, determineActionBarTheme selects the Sale tab for screens not
        // launched through the intent.
        determineActionBarTheme();

        bar.setIcon(getResources().getDrawable(R.drawable.icon_sup));
        bar.setDisplayShowTitleEnabled(false);

        cardAnimationLayout = (LinearLayout) findViewById(R.id.cardanimationlayout);
        cardAnimationImage = (ImageView) findViewById(R.id.emvCardanimations);
        cardAnimationLabel = (TextView) findViewById(R.id.emvCardanimationsLabel);
        buttonLayout = (LinearLayout) findViewById(R.id.button_layout);
        tabButtons = (LinearLayout) findViewById(R.id.tabbuttons);
        mainLayoutScroll = (ScrollView) findViewById(R.id.mainLayoutScroll);
        instructions = (TextView) findViewById(R.id.instructions);
        setpay_icon = (ImageView) findViewById(R.id.simbolo);
        setpay_icon.setOnClickListener(simboloClickListener);
        DeviceUtils.initializeUSB(this);


        // A ConnectDevices launch connects the printer and reader. If either connection-type
        // setting is "0" and Bluetooth is off, the adapter is enabled first and
        // onBluetoothStateChanged connects once it reports STATE_ON.
        if ("ConnectDevices".equalsIgnoreCase(getIntent().getAction())) {
            // The action is cleared so this same intent does not run the connect step again.
            getIntent().setAction("");

            Globals.startTimeoutThread();
            boolean needBT = false;
            String printerType = Globals.getSetting(this, "PrinterConnectionType");
            String swiperType = Globals.getSetting(this, "SwiperConnectionType");
            if (!printerType.equals("") && Integer.parseInt(printerType) == 0)
                needBT = true;
            if (!swiperType.equals("") && Integer.parseInt(swiperType) == 0)
                needBT = true;

            if (needBT && !Globals.btAdapter.isEnabled()) {
                Log.d("CRASHFINDER", "oncreate connect bluetooth listener");

                Globals.bluetoothReceiver.addListener(this);
                if (Globals.DEBUG) {
                    Log.d("", "enabling Bluetooth");
                }
                showDialog(DIALOG_ENABLING_BLUETOOTH);
                Globals.btAdapter.enable();
            } else {
                Log.d("CRASHFINDER", "oncreate connect devices");

                connectAllDevices();
            }
        }

        mUnimagHandler = new Handler();
        classObj = this;
        // Tender type 4 is set on the shared transaction here, and reLauncher sets it again for
        // each new transaction.
        _transaction.setTenderType(4);
        if (_transaction.getBankAccountType().length() > 0) {
            _accountType = _transaction.getBankAccountType();
        }

        // For the SetPay brand the screen starts in chip mode.
        if (Globals.brand.equalsIgnoreCase("SetPay")) {
            _isEMV = true;
        }

        // The credit field layout is added before the view lookups below.
        addTenderSpecificFields(R.layout.credit_transaction_fields);

        mSetPayNote = (EditText) findViewById(R.id.setpay_notes_field);
        Bundle extras = getIntent().getExtras();

        if (extras != null) {

            // Launch by another app with the PERFORM_TRANSACTION action: amount, note, type and
            // options come from extras, and the outcome goes back through setResult.
            if (getIntent().getAction() != null
                    && getIntent().getAction().equals("com.renredor.mobilepaymentsapp.action.PERFORM_TRANSACTION")) {
                _isLaunchedThroughIntent = true;

                _transactionId = extras.getString("transactionId");
                _collectSignature = extras.getBoolean("collectSignature", false);
                _allowManualEntry = extras.getBoolean("allowManualEntry", false);
                _testTransaction = extras.getBoolean("testTransaction", false);
                String _amount = extras.getString("saleAmount");

                Boolean editAmount = extras.getBoolean("editAmount", false);

                if (_amount != null)
                    _saleAmount.setText(Utils.formatCurrency(_amount));
                // editAmount and editNote default to false, so unless the caller allows editing
                // the amount and note are locked.
                if (!editAmount)
                    _saleAmount.setEnabled(false);

                String _note = extras.getString("concept");
                Boolean editNote = extras.getBoolean("editNote", false);

                if (_note != null)
                    mSetPayNote.setText(_note);
                if (!editNote)
                    mSetPayNote.setEnabled(false);

                int transactionType = extras.getInt("transactionType");

                // Type 2 or CreditCardCommon.RETURN opens the return tab, anything else the sale
                // tab. Both tab buttons are then disabled, so the caller's choice cannot be
                // switched.
                if (transactionType == 2 || transactionType == CreditCardCommon.RETURN) {
                    Button returnTabButton = (Button) findViewById(R.id.spain_return_bttn);
                    transactionTypeSelectionTabs(returnTabButton);
                    // transactionTypeSelectionTabs zeroes the sale amount, so the amount from the
                    // extras is written again after it.
                    _saleAmount.setText(Utils.formatCurrency(_amount));
                    findViewById(R.id.spain_sale_bttn).setEnabled(false);
                    returnTabButton.setEnabled(false);

                } else {
                    Button saleTabButton = (Button) findViewById(R.id.spain_sale_bttn);
                    transactionTypeSelectionTabs(saleTabButton);
                    _saleAmount.setText(Utils.formatCurrency(_amount));
                    findViewById(R.id.spain_return_bttn).setEnabled(false);
                    saleTabButton.setEnabled(false);
                }

                _editMenu = extras.getBoolean("editMenu", true);
                _last4ForReturn = extras.getString("last4");
                _runOffline = extras.getBoolean("runOffline", false);
                // The Offline setting gets "0" when runOffline is true and "1" otherwise.
                Globals.updateSetting(this, "Offline", String.valueOf(_runOffline ? 0 : 1));
            } else {
                // Launched by another screen with card data already read: EMV data only turns on
                // chip mode, while swiped or tapped data is applied to the transaction.
                CreditCardUtils.TrackInfo trackInfo = (CreditCardUtils.TrackInfo) extras.getParcelable("trackInfo");

                if (trackInfo != null) {
                    if (trackInfo.isEmv())
                        _isEMV = true;
                    else {
                        setTransactionTrackInfo(trackInfo);
                        isNFC = extras.getBoolean("isNfc", false);
                        if (isNFC) {
                            // Reader type "1" with input method 2 for NFC, "0" with 1 for a swipe,
                            // the same pairs processTrackData uses.
                            _transaction.setCardReaderType("1");
                            _transaction.setCardInputMethod(2);
                        } else {
                            _transaction.setCardReaderType("0");
                            _transaction.setCardInputMethod(1);
                        }
                    }
                }
            }
        }

        // Foreground dispatch is prepared only when this screen did not receive NFC card data;
        // FLAG_ACTIVITY_SINGLE_TOP brings taps back to this instance through onNewIntent.
        if (NFCUtils.mNFCAdapter != null && !isNFC) {
            mNFCPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, this.getClass())
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

            // Setup an intent filter for all MIME based dispatches
            IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
            try {
                ndef.addDataType("*/*");
            } catch (IntentFilter.MalformedMimeTypeException e) {
                throw new RuntimeException("fail", e);
            }
            mFilters = new IntentFilter[]{ndef,};

            // Setup a tech list for NfcA, NfcB and IsoDep tags
            mTechLists = new String[][]{new String[]{NfcA.class.getName()}, new String[]{NfcB.class.getName()},
                    new String[]{IsoDep.class.getName()}};
        }

        // Chip cards under the RBM brand get no account prompt here. A swiped card on a
        // PIN-capable reader does: RBM shows its account dialog, and other brands except SetPay
        // only clear the PIN flag.
        if (_isEMV && Globals.brand.equals("RBM")) {
        } else {
            PeripheralDevice swiper = DeviceUtils.getSwiper();
            if (_trackInfo != null && swiper != null && swiper.isPINCapable() && !isNFC) {
                if (Globals.brand.equals("RBM")) {
                    rbm_accountSelection();
                } else if (!Globals.brand.equalsIgnoreCase("SetPay"))
                    accountSelection();
            }
        }

        // Default account type when neither the transaction nor a dialog supplied one.
        if (_accountType == null || _accountType.length() == 0)
            _accountType = "00";

        alertDevDebugEnabled();
    }

	/*
     * Operaciones a ejecutar cuando detectemos que se ha habilitado el modo debug. Sirve para
	 * evidenciar que se ha levantado el modo debug desde el Manifest.xml
	 */

    private void alertDevDebugEnabled() {

        // FLAG_DEBUGGABLE is set in debuggable builds; it or Globals.DEBUG tints the icon purple,
        // the colour setBTColorNotification also uses for the off state in that mode.
        isDeveloperToggled = (mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                || Globals.DEBUG;
        if (isDeveloperToggled) {
            setpay_icon.setColorFilter(Color.argb(alpha, 90, 44, 101)); // make it purple
        }

    }

    @Override
    public void onBluetoothStateChanged(int bluetoothState) {
        // Only STATE_ON acts, so the listener stays registered for other states and a later
        // STATE_ON still connects. The dismiss is wrapped because the dialog field is null unless
        // DIALOG_ENABLING_BLUETOOTH was created.
        if (bluetoothState == BluetoothAdapter.STATE_ON) {
            connectAllDevices();
            try {
                DIALOG_ENABLING_BT_Dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Globals.bluetoothReceiver.removeListener(this);
        }
    }


    /**
     * Outside RBM, account selection only marks the transaction as one without PIN.
     */
    private void accountSelection() {
        _isPinTransaction = false;
    }

    private void rbm_accountSelection() {
        // Needs _trackInfo. The bin decides whether the customer picks an account; without a
        // choice the account type is emptied and the layout applied for that.
        _bin = Utils.getBin(_trackInfo.cardNumber);
        if (_accountType != null && _accountType.length() > 0) {
            rbm_spefic_layout_processing(false);
        }
        if (_bin.mCustomerAccountSelection) {
            showDialog(DIALOG_RBM_ACCOUNT_TYPE);
        } else {
            _accountType = "";
            rbm_spefic_layout_processing(false);
        }
    }

	/**
	 * Adjusts the form for the RBM brand from the card's bin and _accountType; callers run it once
	 * the account type is known.
	 */
	private void rbm_spefic_layout_processing( boolean isPinDebit ) {

		//RBM Specific layout handling
			if( _trackInfo != null )
				_bin = Utils.getBin(_trackInfo.cardNumber);
			// Card type "11" with account type "10" or "20" switches to the bin built from the
			// last entry of SettingsConstants.binsStr.
			if( (_bin != null) && (_bin.mCardTypeId.equals("11") ) &&
				( _accountType.equals("10") || _accountType.equals("20") ) ) {
				_bin = new Bin( SettingsConstants.binsStr[SettingsConstants.binsStr.length-1] );
			}
			// Credit account types show an empty instalment field; other types hide it and send 1.
			if( _numPayments != null){
				if( Utils.isCreditAccountType_RBM(_accountType) ){
					((View)_numPayments.getParent()).setVisibility(View.VISIBLE);
					_numPayments.setText("");
					}
				else {
					((View)_numPayments.getParent()).setVisibility(View.GONE);
					_numPayments.setText("1");
				}
			}
			// The customer number field shows when there is no bin and CustomerNumberPrompt is 0,
			// or when the bin asks for it.
			if ((_bin == null && Globals.getSettingInt(this, "CustomerNumberPrompt") == 0) || (_bin != null && _bin.mAskForCustomerNumber)){
				((View) _customerNumber.getParent()).setVisibility(View.VISIBLE);
			}
			else {
				((View) _customerNumber.getParent()).setVisibility(View.GONE);
			}
					 
			// Once raw EMV data exists the amount, tax and taxed-amount fields and the tax
			// selector are locked; doTenderSpecificLayout applies the same lock.
			if (_emvData!=null && _emvData.length()>0)
			{
				_saleAmount.setEnabled(false);
				_saleAmount.setFocusable(false);				
				_taxAmount.setEnabled(false);
				_taxAmount.setFocusable(false);
				
				_taxedAmount.setEnabled(false);
				_taxedAmount.setFocusable(false);
				
				_taxSelector.setEnabled(false);
				_taxSelector.setFocusable(false);
				
			}
			
			if (_isEMV || _isPinTransaction) {
				TextView button = (TextView) findViewById(R.id.submit);
				button.setText(mRes.getString(R.string.Continue));
			}
	}

	@Override	
	protected void onResume() {
		System.out.println("onresume");
		// An unregistered app launched through the intent gets responseCode "FEC" and the screen
		// closes; super.onResume is still called because Android requires it before returning.
		if (_isLaunchedThroughIntent)
		{
			if (!FeatureManager.isRegistered(this))
			{
				System.out.println("bad case");
				Intent resultIntent = new Intent();
				
				Bundle b = new Bundle();
				b.putString("responseCode", "FEC");
				resultIntent.putExtras(b);
			     setResult(RESULT_OK, resultIntent); // return in case this was a external call
				onClose();
				super.onResume();
				return;
			}
			// For intent launches, a configured reader address with no connected reader triggers a
			// reconnect.
			String swiperAddress = Globals.getSetting(this, "SwiperAddress");
			if (swiperAddress.length() > 0 && !DeviceUtils.isSwiperConnected())
			{
				connectAllDevices();
			}
		}
		
		// Set before determineActionBarTheme so that call refreshes the home-as-up state once for
		// this resume.
		isResumeDABT = true;
		super.onResume();
		determineActionBarTheme();
		
		_saleAmount.setFocusableInTouchMode(true);
		_saleAmount.requestFocus();
		
		// The swipe listener and the Bluetooth receiver are attached on each resume; onPause
		// removes the listener when _cancelPeripheralListener allows, and the receiver stays until
		// onDestroy.
		DeviceUtils.setSwipeListener(this);
		registerReceiver();
		if (NFCUtils.mNFCAdapter !=  null && mNFCPendingIntent != null)
		{
			NFCUtils.mNFCAdapter.enableForegroundDispatch(this, mNFCPendingIntent, mFilters, mTechLists);
		}
		refreshBTNofication();
		
		// When Globals.updateTaxes is set, the TaxPercent setting is split on "~" plus any
		// following spaces, each entry becomes a SetPayTax, and the label keeps at most 5 name
		// characters: a tax named General at 21 shows "Gener - 21%". The flag is cleared so the
		// rebuild happens once per change.
		if (Globals.updateTaxes)
		{
			_SPTaxes.clear();
			String[] taxArr = Globals.getSetting(this, "TaxPercent").split("~[ ]*");
			ArrayAdapter<CharSequence> adapter = (ArrayAdapter<CharSequence>) _taxSelector.getAdapter();
			adapter.clear();
			for (int i = 0; i < taxArr.length; i++) {
				SetPayTax temp = new SetPayTax();
				temp.loadFromString(taxArr[i]);
				_SPTaxes.add(temp);
				StringBuffer str = new StringBuffer();
				str.append(temp.getTaxName().length() > 5 ? temp.getTaxName().substring(0, 5)
						: temp.getTaxName()).append(" - ").append(temp.getTaxPercent()).append("%");
				adapter.add(str.toString());
			}
			_taxSelector.setAdapter(adapter);
			Globals.updateTaxes = false;
		}
	}

	@Override
	protected void onPause() {
		
		super.onPause();
		// The reader listener is kept through the pause when _cancelPeripheralListener is false,
		// so EMV results still reach this screen.
		if (_cancelPeripheralListener)
		{
			Log.d(CreditTransactionActivity.class.getName(), "onPause CancelSwipeListener");
			DeviceUtils.cancelSwipeListener();
		}
		// The BT check timer is cancelled and dropped; enableBTIndicator starts a new one once a
		// connection is seen.
		if (btTimer != null)
		{
			btTimer.cancel();
		}
		btTimer = null;
		// Foreground dispatch enabled in onResume is turned off here, while the activity is still
		// in front.
		if (NFCUtils.mNFCAdapter != null)
		{
			NFCUtils.mNFCAdapter.disableForegroundDispatch(this);
		}

	}
	
	// When a NFC tap occurs, this callback method is called.
	@Override
	public void onNewIntent(Intent intent) {
		// When the card data already came from NFC, later taps are ignored.
		if (isNFC)
		{
			if (Globals.DEBUG)
			{
				Log.d(CreditTransactionActivity.class.getName(), "Ignoring NFC Intent");
			}
		}
		else
		{
			final Intent _intent = intent;
            // Tag I/O blocks, so the read runs on a new thread; card data reaches the screen
            // through dataAvailable.
            new Thread() { public void run() {
    			String log = "";
				Tag tagFromIntent = (Tag) _intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
				// IsoDep.get returns null for a tag without ISO-DEP; connect then throws, the
				// catch records the message and the finally block skips close.
				IsoDep isoDep = IsoDep.get(tagFromIntent);
				try {
	    			log = "Connecting...";
					isoDep.connect();
					byte[] retVal;
					if (isoDep.isConnected())
					{
						log += "\n\nconnected!!!!";
						log += "\n\nReading MC";
						// attempt to read the MC
						retVal = isoDep.transceive(NFCUtils.SELECT_MC_AID);
						log += "\n\nSELECT: " + ByteConvert.buf2String("", retVal);
						// A SELECT answer containing 6a 82 is taken as no MasterCard application
						// on the card, and the Visa AID is tried next on the same connection.
						if (ByteConvert.buf2String("", retVal).contains("6a 82"))
						{
							log += "\n\nMC not found, reading VISA";
							// it's probably a VISA
							retVal = isoDep.transceive(NFCUtils.SELECT_VISA_AID);
							log += "\n\n" + ByteConvert.buf2String("", retVal);
							log = readVisa(isoDep, log);
						}
						else 
						{
							// MC found, proceed with reading MC
							log = readMasterCard(isoDep, log);
						}
					} 
					else 
					{
						log += "\n\nNO GOOD!!";
					}
				} catch (Exception e) {
					log += "\nCaught Exception\n" + e.getMessage();
					e.printStackTrace();
				} finally {
					// The tag is closed on each path that got an IsoDep, exceptions included.
					try {
						if (isoDep != null)
							isoDep.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// The trace holds each command and response and is logged only in debug builds.
				if (Globals.DEBUG)
				{
					Log.d("NFCTEST", log);
				}
    		}
		  }.start();
		}
	}
	
	/**
	 * Sends GET PROCESSING OPTIONS, READ RECORD and the checksum command in that order, parsing
	 * the TLV value under tag 70 and then under tag 77 into the MCContactless object before
	 * doDynamicCVC; the resulting track string becomes TrackInfo.
	 */
	private String readMasterCard(IsoDep isoDep, String log) {
		byte[] retVal;
		try {
			MCContactless mc = new MCContactless();
			retVal = isoDep.transceive(NFCUtils.GET_PROCESSING_OPTIONS);
			log += "\n\nPROCESSING: " + ByteConvert.buf2String("", retVal);
			retVal = isoDep.transceive(NFCUtils.READ_RECORD);
			log += "\n\nREAD: " + ByteConvert.buf2String("", retVal);
			mc.parseMessage((byte[])Utils.parseTLVData(retVal).get("70"));
			log += "\n\nPARSED: " + mc.getTracksString();
			retVal = isoDep.transceive(NFCUtils.CHECKSUM);
			log += "\n\nCHECKSUM: " + ByteConvert.buf2String("", retVal);
			mc.parseMessage((byte[])Utils.parseTLVData(retVal).get("77"));
			
			mc.doDynamicCVC();
			CreditCardUtils.TrackInfo trackInfo = new CreditCardUtils.TrackInfo();
			trackInfo.parseTrackData(mc.getTracksString());
			// A null device tells dataAvailable the data came from NFC; it is dropped unless a
			// card prompt is showing.
			dataAvailable(trackInfo, null);
		} catch (Exception e) {
			log += "\nCaught Exception\n" + e.getMessage();
			e.printStackTrace();
		}
		
		return log;
	}

	/**
	 * Same sequence as readMasterCard with the Visa processing options, without the checksum step
	 * or dynamic CVC.
	 */
	private String readVisa(IsoDep isoDep, String log) {
		byte[] retVal;
		try {
			VisaContactless vc = new VisaContactless();
			retVal = isoDep.transceive(NFCUtils.GET_PROCESSING_OPTIONS_VISA);
			log += "\n\nPROCESSING: " + ByteConvert.buf2String("", retVal);
			retVal = isoDep.transceive(NFCUtils.READ_RECORD);
			log += "\n\nREAD: " + ByteConvert.buf2String("", retVal);
			vc.parseMessage((byte[])Utils.parseTLVData(retVal).get("70"));
			log += "\n\nPARSED: " + vc.getTracksString();
			CreditCardUtils.TrackInfo trackInfo = new CreditCardUtils.TrackInfo();
			trackInfo.parseTrackData(vc.getTracksString());
			dataAvailable(trackInfo, null);
		} catch (Exception e) {
			log += "\nCaught Exception\n" + e.getMessage();
			e.printStackTrace();
		}
		return log;
	}

	/**
	 * Binds the credit field views and sets up their listeners and adapters; in chip mode the
	 * name, number and expiry views are hidden because the reader supplies them.
	 */
	@Override
	protected void loadTenderSpecificVariables() {
		_nameOnCard = (EditText) findViewById(R.id.nameOnCard);
		_cardNumber = (CardNumberEditText) findViewById(R.id.cardNumber);
		_expDate = (EditText) findViewById(R.id.expDate);
		_expLayout = (LinearLayout) findViewById(R.id.expLayout);
		if (_isEMV)
		{
			((View) _nameOnCard.getParent()).setVisibility(View.GONE);
			((View) _cardNumber.getParent()).setVisibility(View.GONE);
			_expLayout.setVisibility(View.GONE);
		}
		_approvalCode = (EditText) findViewById(R.id.approvalCode);
		_cardPresent = (CheckBox) findViewById(R.id.cardPresent);
		// The card-present box only reacts to changes when AVS is supported.
		if(Globals.avsSupported)
			_cardPresent.setOnCheckedChangeListener(checked_change_listener);
		_address = (EditText) findViewById(R.id.address);
		_zipCode = (EditText) findViewById(R.id.zipCode);
		
		_city = (EditText) findViewById(R.id.city);
		_state = (EditText) findViewById(R.id.state);
		
		_cvvi = (Spinner) findViewById(R.id.cvvi);
		ArrayAdapter<CharSequence> adapter_cvvi = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);  
		adapter_cvvi.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_cvvi.setAdapter(adapter_cvvi);
		// Labels are added in the index order of CVVBypassReasonsText; the spinner listener and
		// setupTenderSpecificTransaction read CVVBypassReasons at the same position.
		for(int i=0;i<SettingsConstants.CVVBypassReasonsText.length;i++)
		{
			adapter_cvvi.add(mRes.getString( SettingsConstants.CVVBypassReasonsText[i] ));
		}
		_cvvi.setOnItemSelectedListener(item_selected_listener);
		_cvv = (EditText) findViewById(R.id.cvv);
		_purchaseCode = (EditText) findViewById(R.id.purchaseCode);
		_taxExempt = (CheckBox) findViewById(R.id.taxExempt);
		_taxExempt.setOnCheckedChangeListener(checked_change_listener);
		
		mSwipeButton = (TextView) findViewById(R.id.swipeButton);
		mSwipeButton.setOnClickListener(mSwipeButtonListener);
		
		// The swipe button shows for readers of connection type 2 or 3; the triple-tap refresh
		// hides it again for anything but 3.
		PeripheralDevice swiper = DeviceUtils.getSwiper();
		if (swiper != null && (swiper.getConnectionType() == 3 || 
							   swiper.getConnectionType() == 2)) 
		{
			mSwipeButton.setVisibility(View.VISIBLE);
		}
		View tag = findViewById(R.id.layoutDetails_Credit);
		// Logs the tag of the layoutDetails_Credit view, which must carry a tag for toString to
		// succeed.
		Utils.writeLogFile(mContext, Utils.SetPayLogName, "Credit : " + tag.getTag().toString());
		
		Utils.writeCurrentLogCat(mContext,Utils.SetPayLogName);
	}
	
	/**
	 * Sets which credit fields show from settings, transaction type and how the card was read; it
	 * runs again after swipes, the credit/debit choice and online authorisation.
	 */
	@Override
	protected void doTenderSpecificLayout() {
		int avsIndex = Globals.getSettingInt(this, "AVSIndex");
		int cvvIndex = Globals.getSettingInt(this, "CVVIndex");
		int cardPresentIndex = Globals.getSettingInt(this, "CardPresentIndex");
		int nameCardNumIndex = Globals.getSettingInt(this, "DisplayNameAndNumber");
		int processor = Globals.getSettingInt(this, "Processor");
		boolean purchaseCard = Globals.isSettingOn(this, "PurchaseCardSupport");
		
		_cardPresent.setChecked(_transaction.getCardPresent());
		if (Globals.avsSupported && !_transaction.getTransactionType().equals("Return"))
		{
			// CardPresentIndex 0 shows the box, 1 shows it only for manual entry (no track data
			// and not chip mode), 2 hides it.
			switch (cardPresentIndex)
			{
				case 0:
					_cardPresent.setVisibility(View.VISIBLE);
					break;
				case 1:
					if (_trackInfo == null && !_isEMV)
						_cardPresent.setVisibility(View.VISIBLE);
					else
						_cardPresent.setVisibility(View.GONE);
					break;
				case 2:
					_cardPresent.setVisibility(View.GONE);
					break;
				default:
					break;
			}
		}
		// Processor 18 asks for city and state on each transaction type but Void.
		if (!_transaction.getTransactionType().equals("Void") && processor == 18)
		{
			((View) _city.getParent()).setVisibility(View.VISIBLE);
			((View) _state.getParent()).setVisibility(View.VISIBLE);
		}
		// Force transactions show the original approval code field, which validation checks for 6
		// characters.
		if (_transaction.getTransactionType().equals("Force"))
		{
			((View) _approvalCode.getParent()).setVisibility(View.VISIBLE);
		}
		// AVSIndex 0 shows address and ZIP, 1 shows them only for manual entry, 2 only while card
		// present is unchecked.
		if (Globals.avsSupported && !_transaction.getTransactionType().equals("Return"))
		{
			switch (avsIndex)
			{
				case 0:
					((View) _address.getParent()).setVisibility(View.VISIBLE);
					((View) _zipCode.getParent()).setVisibility(View.VISIBLE);
					break;
				case 1:
					if (_trackInfo == null && !_isEMV)
					{
						((View) _address.getParent()).setVisibility(View.VISIBLE);
						((View) _zipCode.getParent()).setVisibility(View.VISIBLE);
					}
					else
					{
						((View) _address.getParent()).setVisibility(View.GONE);
						((View) _zipCode.getParent()).setVisibility(View.GONE);
					}
					break;
				case 2:
					if (_cardPresent.isChecked())
					{
						((View) _address.getParent()).setVisibility(View.GONE);
						((View) _zipCode.getParent()).setVisibility(View.GONE);
					}
					else
					{
						((View) _address.getParent()).setVisibility(View.VISIBLE);
						((View) _zipCode.getParent()).setVisibility(View.VISIBLE);
					}
					break;
				default:
					break;
			}
		}
		// CVVIndex 0 shows the bypass spinner only for manual entry; 1 follows the card-present
		// box when AVS is supported; other values leave it as it is.
		switch (cvvIndex)
		{
			case 0:
				if (_trackInfo == null && !_isEMV)
					((View) _cvvi.getParent()).setVisibility(View.VISIBLE);
				else
					((View) _cvvi.getParent()).setVisibility(View.GONE);
				break;
			case 1:
				if (Globals.avsSupported)
				{
					if (_cardPresent.isChecked())
						((View) _cvvi.getParent()).setVisibility(View.GONE);
					else
						((View) _cvvi.getParent()).setVisibility(View.VISIBLE);
				}
				break;
			default:
				break;
		}
		// Purchase-card support shows the purchase code, tax and tax-exempt fields, starting the
		// tax at zero.
		if (purchaseCard)
		{
			((View) _purchaseCode.getParent()).setVisibility(View.VISIBLE);
			((View) _taxAmount.getParent()).setVisibility(View.VISIBLE);
			_taxAmount.setText(Utils.formatCurrency(0));
			_taxExempt.setVisibility(View.VISIBLE);
		}
		
		// Card data came from a reader: show it read-only
		if (_trackInfo != null)
		{
			int nameVisible = View.VISIBLE;
			int carVisible = View.VISIBLE;
			// DisplayNameAndNumber 1 hides both name and number even for a read card.
			if (nameCardNumIndex == 1)
			{
				nameVisible = View.GONE;
				carVisible = View.GONE;
			}
			// A track name containing "SUPPLIED/NOT", or an empty one, is dropped, so no
			// placeholder name is sent.
			if (_trackInfo.name.toUpperCase().trim().contains("SUPPLIED/NOT") || _trackInfo.name.equals(""))
			{
				nameVisible = View.GONE;
				_trackInfo.name = "";
				_nameOnCard.setText("");
			}
			if (!_trackInfo.name.toUpperCase().trim().contains("SUPPLIED/NOT"))
				_nameOnCard.setText(_trackInfo.name.trim());
			else
				((View) _nameOnCard.getParent()).setVisibility(View.GONE);
			_nameOnCard.setEnabled(false);
			_nameOnCard.setFocusable(false);
			((View) _nameOnCard.getParent()).setVisibility(nameVisible);
			((View) _cardNumber.getParent()).setVisibility(carVisible);
			// Encrypted track data shows twelve asterisks plus last4, such as ************1234;
			// otherwise the full number is shown.
			_cardNumber.setText(_trackInfo.encrypted ? "************" + _trackInfo.last4 : _trackInfo.cardNumber);
			_cardNumber.setEnabled(false);
			_cardNumber.setFocusable(false);
			_cardNumber.onFocusChange(_cardNumber, false);
			_expDate.setText(_trackInfo.expDate);
			_expDate.setEnabled(false);
			_expLayout.setVisibility(View.GONE);
			_expDate.setFocusable(false);
			// A read card counts as card present, and the box is locked that way.
			_cardPresent.setChecked(true);
			_cardPresent.setEnabled(false);
			_cardPresent.setFocusable(false);
		}
		
		// Without extras the screen resets through reCreateActivity(true), and the steps below,
		// including the chip lock and the SetPay reductions, are skipped.
		Bundle extras = getIntent().getExtras();
		if (extras == null)
		{
			if (Globals.DEBUG)
				Log.d(CreditTransactionActivity.class.getName(), "Extras null in tender specific layout");
			reCreateActivity(true);
			return;
		}
		// Only types 1 and 6 change anything visible, by switching the sale or return indicator; a
		// layout without those views makes setVisibility throw NullPointerException, which is
		// caught.
		switch (extras.getInt("transactionType"))
		{
			case 1:
				mRes.getString(R.string.Sale);
				try {
					findViewById(R.id.saleSelectedIndicator).setVisibility(View.VISIBLE);
					findViewById(R.id.returnSelectedIndicator).setVisibility(View.INVISIBLE);
				} catch (Exception e) {
					// indicators may be missing from this layout
				}
				break;
			case 3:
				mRes.getString(R.string.Auth_Only);
				break;
			case 4:
				mRes.getString(R.string.Force);
				break;
			case 5:
				mRes.getString(R.string.Void);
				break;
			case 6:
				mRes.getString(R.string.Refund);
				try {
					findViewById(R.id.saleSelectedIndicator).setVisibility(View.INVISIBLE);
					findViewById(R.id.returnSelectedIndicator).setVisibility(View.VISIBLE);
				} catch (Exception e) {
					// indicators may be missing from this layout
				}
				break;
			case 8:
				mRes.getString(R.string.Retry);
				break;
			default:
				break;
		}
		
		if (_emvData!=null && _emvData.length()>0)
		{
			_saleAmount.setEnabled(false);
			_saleAmount.setFocusable(false);
			_taxAmount.setEnabled(false);
			_taxAmount.setFocusable(false);
			_taxedAmount.setEnabled(false);
			_taxedAmount.setFocusable(false);
			_taxSelector.setEnabled(false);
			_taxSelector.setFocusable(false);
		}
		
		// In chip or PIN mode the button reads Continue, or continue_submit_bttn for SetPay.
		if (_isEMV || _isPinTransaction)
		{
			TextView button = (TextView) findViewById(R.id.submit);
			if (Globals.brand.equalsIgnoreCase("SetPay"))
				button.setText(mRes.getString(R.string.continue_submit_bttn));
			else
				button.setText(mRes.getString(R.string.Continue));
		}
		
		// SetPay brand shows a reduced form
		if (Globals.brand.equalsIgnoreCase("SetPay"))
		{
			((View) _nameOnCard.getParent()).setVisibility(View.GONE);
			// This block runs after the setting-driven choices above, so for the SetPay brand it
			// hides name, expiry, AVS, CVV, purchase code and grand total whatever those chose;
			// the number shows only outside chip mode.
			if (_isEMV)
				((View) _cardNumber.getParent()).setVisibility(View.GONE);
			else
				((View) _cardNumber.getParent()).setVisibility(View.VISIBLE);
			((View) _expDate.getParent()).setVisibility(View.GONE);
			_cardPresent.setVisibility(View.GONE);
			((View) _address.getParent()).setVisibility(View.GONE);
			((View) _zipCode.getParent()).setVisibility(View.GONE);
			((View) _city.getParent()).setVisibility(View.GONE);
			((View) _state.getParent()).setVisibility(View.GONE);
			((View) _cvvi.getParent()).setVisibility(View.GONE);
			((View) _cvv.getParent()).setVisibility(View.GONE);
			((View) _purchaseCode.getParent()).setVisibility(View.GONE);
			((View) _grandTotal.getParent()).setVisibility(View.GONE);
		}
	}

	/**
	 * Copies the screen's card data into _transaction. Fields are read only while isShown, which
	 * is false when the field or any ancestor is hidden, so hidden fields leave the transaction's
	 * values as they were.
	 */
	@Override
	protected void setupTenderSpecificTransaction() {
		_transaction.setEMVRequestData(_emvData);
        // With EMV data present, _cancelPeripheralListener is cleared so onPause keeps the reader
        // listener.
        if (_emvData.length() > 0) {
        	_cancelPeripheralListener = false;
        }
        
    	_transaction.setFullName(_nameOnCard.getText().toString());
    	
    	// Track data wins over the typed field, since the field may hold masked text.
    	String cardNumber = _cardNumber.getCardNumber();
    	if(_trackInfo != null) {
    		cardNumber = _trackInfo.cardNumber;
    	}
    	
    	_transaction.setCardNumber(cardNumber);

    	// Card type comes from the bin of that number; for RBM, type "13" with account "10" or
    	// "20" is sent as "27".
    	_bin = Utils.getBin(cardNumber);
    	_transaction.setCardType(_bin.mCardTypeId);
        // Fallback indicator "1" marks a swipe taken after a chip failure.
        _transaction.setEMVFallBackIndicator(fallBackMode ? "1" : "0");
        
    	if(Globals.brand.equals("RBM")) {
    		if (_bin.mCardTypeId.equals("13") && (_accountType.equals("10") || _accountType.equals("20"))) {
    			_transaction.setCardType("27");
    		}
    		_transaction.setBankAccountType(_accountType);
    	}

    	_transaction.setExpDate(_expDate.getText().toString());

    	_transaction.setCardPresent(_cardPresent.isChecked());

		// Encrypted track data sets E2E mode 1 and the KSN from the reader.
		if (_trackInfo != null && _trackInfo.encrypted) {
			_transaction.setE2EMode(1);
			_transaction.setE2EKsn(_trackInfo.ksn);
		}

    	_transaction.setTransactionNote(mSetPayNote.getText().toString());

    	if(_address.isShown()){
    		_transaction.setAddress(_address.getText().toString());
    		_transaction.setZipCode(_zipCode.getText().toString());
    	}

    	if(_city.isShown()){
    		_transaction.setCity(_city.getText().toString());
    		_transaction.setState(_state.getText().toString());
    	}

    	// The bypass reason is the CVVBypassReasons value at the spinner position; the cast to
    	// byte keeps -1 as -1.
    	if(_cvvi.isShown()){
    		_transaction.setCVVBypassReason((byte)SettingsConstants.CVVBypassReasons[_cvvi.getSelectedItemPosition()]);
    		_transaction.setCVVCode(_cvv.getText().toString());
    	}

    	if(_approvalCode.isShown()){
    		_transaction.setOrigApprovalCode(_approvalCode.getText().toString());
    	}

    	// Level 2 purchase data goes only with a typed purchase code, and tax exempt is sent with
    	// it.
    	if(_purchaseCode.isShown()){
    		String code = _purchaseCode.getText().toString();
    		if(code.length() > 0){
    			_transaction.setPurchaseLevel(2);
    			_transaction.setPurchaseCode(code);
    			_transaction.setTaxExempt(_taxExempt.isChecked());
    		}
    	}

    	// PIN block and KSN come from the reader's PIN entry or from EMV data.
    	if(_pinData != null) {
			_transaction.setKSN(_pinData.getKsn());
			_transaction.setPINBlock(_pinData.getPinBlock());
    	}
	}


	/**
	 * Prints a tip receipt from the current fields when a printer is connected; a grand total
	 * equal to the formatted zero amount is rejected with an alert.
	 */
	public void printTipReceipt(){
		if (DeviceUtils.isPrinterConnected()) {
			if (_grandTotal.getText().toString().equals(Utils.formatCurrency(0))) {
				Utils.alert(mRes.getString(R.string.Invalid_Amount_Value), this);
				_saleAmount.requestFocus();
			} else {
				try {
					// setup_transaction fills _transaction first, and a copy of it is printed.
					setup_transaction();
					Transaction tran = new Transaction(_transaction);
					Utils.printTipReceipt(this, tran);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Returns true only when the form can be sent now. False means a prompt, dialog or reader step
	 * has started instead; the confirm, last-four, customer-number and PIN-confirmation paths call
	 * processSubmit themselves when they finish.
	 */
	@Override
	protected boolean validateTenderSpecificFields() {
		boolean validate = true;
		PeripheralDevice device = DeviceUtils.getSwiper();
		
		// A connected reader is needed for any credit submit; without one a toast asks to connect
		// it.
		if( device != null && device.isConnected()) {
        	// Submit is refused with the updating message while both Globals.isRKIComplete and
        	// Globals.peripheralConfigPerformed are false.
        	if(device != null && !Globals.isRKIComplete && !Globals.peripheralConfigPerformed) {
        		Toast.makeText(mContext, mRes.getString(R.string.updating_emv_device), Toast.LENGTH_SHORT).show();
        		validate = false;
        	} else {
        		if(_isEMV) {
        			System.err.println(_isCardInserted +"  : "+ !_isCardInserted);
        			// No card yet: any pending reader command is aborted, the listener attached
        			// again and the insert-or-swipe prompt shown, so the card event drives what
        			// happens next.
        			if(!_isCardInserted) {
        				// Abort any pending reader response and listen for the card again
        				PeripheralDevice swipi = DeviceUtils.getSwiper();
        				if(swipi != null){
        					DeviceUtils.getSwiper().sendAbortCommand();
        					DeviceUtils.getSwiper().setPeripheralDeviceListener(this);
        					DeviceUtils.cancelSwipeListener();
        					DeviceUtils.setSwipeListener(this);
        				}	
        				
        				showCardAnimation(INSERT_SWIPE);
        				isTransProcessing = true;
        				return false;
        			} else {
        				// Card inserted but not read: the EMV transaction starts and submit waits
        				// for emvDataAvailable. Once EMV data exists the input method becomes 3
        				// and validation goes on.
        				if(_emvData.equals("")) {
        					startEMVTransaction();
        					return false;
        				} else {
        					_transaction.setCardInputMethod(3);
        				}
        			}
        		}
        		
        		String cardNumber = _cardNumber.getCardNumber();
        		if(cardNumber != null){
        			// Asterisks in a masked number become zeros before the check, so
        			// ************1234 becomes 0000000000001234.
        			cardNumber = cardNumber.replaceAll("\\*", "0");
        		}
        		if(_trackInfo != null) {
        			cardNumber = _trackInfo.cardNumber;
        		}
        		
        		// Each error dialog in this method resets the screen on OK when in chip mode, so
        		// the user starts over with the card.
        		if(!Utils.isValidCreditCard(this, cardNumber)){
        			final SPAlertDialog dialog = new SPAlertDialog(this);
        			dialog.buildAlertDialog(1, _isReturn, true);
        			dialog.setTitle(mRes.getString(R.string.error_defualt));
        			dialog.setMessage(mRes.getString(R.string.Invalid_Card_Number));
        			dialog.setSingleOnCickListener(mRes.getString(R.string.Ok), new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if(_isEMV)
								reCreateActivity(true);
							dialog.dismiss();
						}
					});
        			dialog.show();
        			_cardNumber.requestFocus();
        			validate = false;
        		} 
        		else {
        			boolean expDateValid = true;
        			if(_bin == null)
        				_bin = Utils.getBin(cardNumber);
        			// Expiry is checked for brands other than RBM, and for RBM only when the bin
        			// requires it; an empty value or one starting with '*', such as the "****" set
        			// for chip cards, is skipped.
        			if(!Globals.brand.equals("RBM") || (Globals.brand.equals("RBM") && _bin.mExpirationDateRequired)) {
        				if(_expDate.getText().length() > 0 && _expDate.getText().charAt(0) != '*')
        					expDateValid = Utils.isValidExpDate(_expDate.getText().toString());
        			}

        			if(!expDateValid) {
        				final SPAlertDialog dialog = new SPAlertDialog(this);
        				dialog.buildAlertDialog(1, _isReturn, true);
        				dialog.setTitle(mRes.getString(R.string.error_defualt));
        				dialog.setMessage(mRes.getString(R.string.Invalid_Exp_Date));
        				dialog.setSingleOnCickListener(mRes.getString(R.string.Ok), new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								if(_isEMV)
									reCreateActivity(true);
								dialog.dismiss();
							}
						});
        				dialog.show();
        				_expDate.requestFocus();
        				validate = false;
        			}
        			else if(_isPinTransaction && !_isEMV && !_transaction.getTransactionType().equals("Return") && _pinData == null) {
        				// If a pin transaction needs to be preformed and this is not a return, prompt for PIN
        				startPinEntryProcess();
        				// PIN entry runs on the reader and answers through pinAvailable, whose
        				// confirmation runs validateFields again; if that reaches this method,
        				// _pinData is set and this branch is skipped.
        				validate = false;
        			} else {
        				if(_zipCode.isShown()) {
        					int zipCodeLength = _zipCode.getText().toString().length();
        					// ZIP length must be 0, 5 or 9: "12345" and "123456789" pass, "1234"
        					// does not.
        					if(zipCodeLength != 0 && zipCodeLength != 5 && zipCodeLength != 9) {
        						final SPAlertDialog dialog = new SPAlertDialog(this);
        						dialog.buildAlertDialog(1, _isReturn, true);
        						dialog.setTitle(mRes.getString(R.string.error_defualt));
        						dialog.setMessage(mRes.getString(R.string.Invalid_Zipcode));
        						dialog.setSingleOnCickListener(mRes.getString(R.string.Ok), new View.OnClickListener() {

        							@Override
        							public void onClick(View v) {
        								if(_isEMV)
        									reCreateActivity(true);
        								dialog.dismiss();
        							}
        						});
        						dialog.show();
        						_zipCode.requestFocus();
        						return false;
        					}
        				}

        				if(_cvvi.isShown()) {
        					// CVV is checked only when the bypass reason value is 1. Numbers
        					// starting with 4, 5 or 6 need 3 digits, 3 needs 4, and any other
        					// first digit is refused.
        					if(SettingsConstants.CVVBypassReasons[_cvvi.getSelectedItemPosition()] == 1) {
        						// The typed field is read again here, replacing the track number
        						// used above.
        						cardNumber = _cardNumber.getCardNumber();
        						String cvv = _cvv.getText().toString();

        						if(cardNumber.charAt(0) == '4' || cardNumber.charAt(0) == '5' || cardNumber.charAt(0) == '6') {
        							if(cvv.length() != 3) {
        								final SPAlertDialog dialog = new SPAlertDialog(this);
        								dialog.buildAlertDialog(1, _isReturn, true);
        								dialog.setTitle(mRes.getString(R.string.error_defualt));
        								dialog.setMessage(mRes.getString(R.string.CVV_Must_Be_3_Digits));
        								dialog.setSingleOnCickListener(mRes.getString(R.string.Ok), new View.OnClickListener() {

        									@Override
        									public void onClick(View v) {
        										if(_isEMV)
        											reCreateActivity(true);
        										dialog.dismiss();
        									}
        								});
        								dialog.show();
        								_cvv.requestFocus();
        								return false;
        							}
        						}
        						else if(cardNumber.charAt(0) == '3') {
        							if(cvv.length() != 4) {
        								final SPAlertDialog dialog = new SPAlertDialog(this);
        								dialog.buildAlertDialog(1, _isReturn, true);
        								dialog.setTitle(mRes.getString(R.string.error_defualt));
        								dialog.setMessage(mRes.getString(R.string.CVV_Must_Be_4_Digits));
        								dialog.setSingleOnCickListener(mRes.getString(R.string.Ok), new View.OnClickListener() {

        									@Override
        									public void onClick(View v) {
        										if(_isEMV)
        											reCreateActivity(true);
        										dialog.dismiss();
        									}
        								});
        								dialog.show();
        								_cvv.requestFocus();
        								return false;
        							}
        						} else {
        							final SPAlertDialog dialog = new SPAlertDialog(this);
        							dialog.buildAlertDialog(1, _isReturn, true);
        							dialog.setTitle(mRes.getString(R.string.error_defualt));
        							dialog.setMessage(mRes.getString(R.string.CVV_Not_Applicable));
        							dialog.setSingleOnCickListener(mRes.getString(R.string.Ok), new View.OnClickListener() {

        								@Override
        								public void onClick(View v) {
        									if(_isEMV)
        										reCreateActivity(true);
        									dialog.dismiss();
        								}
        							});
        							dialog.show();
        							return false;
        						}
        					}
        				}

        				// The approval code, shown only for Force, must be exactly 6 characters
        				// long.
        				if(_approvalCode.isShown() && _approvalCode.getText().length() != 6) {
        						final SPAlertDialog dialog = new SPAlertDialog(this);
        						dialog.buildAlertDialog(1, _isReturn, true);
        						dialog.setTitle(mRes.getString(R.string.error_defualt));
        						dialog.setMessage(mRes.getString(R.string.Approval_Code_Must_Be_6_Alphanumerics));
        						dialog.setSingleOnCickListener(mRes.getString(R.string.Ok), new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										// Abort the pending EMV exchange on the reader
										if(_isEMV) {
											PeripheralDevice swiper = DeviceUtils.getSwiper();
											if( swiper != null ) {
												swiper.sendAbortMessage();
												swiper.sendAbortCommand();
											}

										}
										dialog.dismiss();
									}
								});
        						dialog.show();
        						_approvalCode.requestFocus();
        						validate = false;
        				}

        				else if(_taxExempt.isShown() && _taxExempt.isChecked() && _purchaseCode.getText().toString().equals("")) {
        					// Tax exempt without a purchase code is refused.
        					final SPAlertDialog dialog = new SPAlertDialog(this);
        					dialog.buildAlertDialog(1, _isReturn, true);
        					dialog.setTitle(mRes.getString(R.string.error_defualt));
        					dialog.setMessage(mRes.getString(R.string.Purchase_Code_Must_Be_Entered));
        					dialog.setSingleOnCickListener(mRes.getString(R.string.Ok), new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// Abort the pending EMV exchange on the reader
									if(_isEMV) {
										PeripheralDevice swiper = DeviceUtils.getSwiper();
										if( swiper != null ) {
											swiper.sendAbortMessage();
											swiper.sendAbortCommand();
										}	
									}
									dialog.dismiss();
								}
							});
        					dialog.show();
        					validate = false;
        				} else {

        					if(Globals.brand.equals("RBM")) {
        						// For RBM a required customer number opens
        						// DIALOG_ASK_CUSTOMER_NUMBER; its OK fills the field, validates
        						// again and submits.
        						boolean customerNumberRequired = _bin.mAskForCustomerNumber;
        						if(customerNumberRequired && _customerNumber.getText().length() == 0){
        							showDialog(DIALOG_ASK_CUSTOMER_NUMBER);
        							return false;
        						}
        					}

        					// The last-four check runs for RBM sales whose bin asks for it and,
        					// for other brands, when EnterLastFour is on; the dialog submits on a
        					// match.
        					if(Globals.brand.equals("RBM")) {
        						if(_transaction.getTransactionType().equals("Sale")) {
        							if(_bin.mVerifyLast4Digits) {
        								showDialog(DIALOG_ENTER_LAST_FOUR);
        								return false;
        							} 
        						} 
        					} else {
        						if(Globals.isSettingOn(this, "EnterLastFour")) {
        							showDialog(DIALOG_ENTER_LAST_FOUR);
        							return false;
        						}
        					}

        					validate = true; // validation completed
        				}
        			}
        		}
        	}
		} else {
			Toast.makeText(mContext, mRes.getString(R.string.connect_emv_device), Toast.LENGTH_SHORT).show();
			validate = false;
		}
		
		return validate;
	}
	
	/**
	 * Handles the host response once a submit finishes, choosing between a reset, signature
	 * capture, the approval dialog and error handling.
	 */
	@Override
	protected void onFinishedClick() {
	// A cancel reported by the EMV processing screen only resets, and the flag is cleared for the
	// next transaction.
	if(_userCanceled) {
			reCreateActivity(true);
			_userCanceled = false;
		}
		else if(_transaction.getResponseCode().equals("000")) {
			Globals.hideKeyboard(this);
			// Signature capture runs when the SignatureCapture setting is on and either the EMV
			// data asked for a signature or the card was swiped; its result returns under
			// REQUEST_SIGNATURE_ACTIVITY.
			if(Globals.isSettingOn(this, "SignatureCapture") && (isSignatureRequired || submitSwipe)) { 
				Intent myIntent = new Intent();
				myIntent.setClass(this, SignatureCaptureActivity.class);
				myIntent.putExtra("ReferenceNumber", _transaction.getReferenceNumber());
				myIntent.putExtra("transactionHash", _transaction.getTransactionHash());
				myIntent.putExtra("transaction", _transaction.toString());
				startActivityForResult(myIntent, REQUEST_SIGNATURE_ACTIVITY);
			} else {
				// The dialog gets a decrypted copy; _transaction itself is left as it is.
				Transaction tran = new Transaction(_transaction);
				CryptoUtils cryptoUtils = new CryptoUtils(null);
				cryptoUtils.LoadDataEncryptionKey(this);
				cryptoUtils.DecryptSensitiveData(tran);

				approvedTransactionDialog(tran, false, null,this);
				if(!_isEMV) {
					_cancelPeripheralListener = true;
					if(DeviceUtils.getSwiper() != null) {
						if(_isEMV) {
							showCardAnimation(REMOVE);
							DeviceUtils.getSwiper().sendTextMessage(mRes.getString(R.string.Please_Remove_Card));
						} else {
							DeviceUtils.getSwiper().sendAbortMessage();
						}
					}
				}
			}
		} else {
			Transaction tran = new Transaction(_transaction);
			CryptoUtils cryptoUtils = new CryptoUtils(null);
			cryptoUtils.LoadDataEncryptionKey(this);
			cryptoUtils.DecryptSensitiveData(tran);
			// Response "094" gets its approval code appended, AVS and CVV lines are added when
			// those response characters are not '\0', and the text also goes to the reader
			// display.
			String responseMessage = tran.getResponse();

			if(tran.getResponseCode().equals("094")) {
				responseMessage += ": " + tran.getApprovalCode();
			}
			if(tran.getAVSResponse() != '\0') {
				responseMessage += Globals.NEWLINE + "AVS Resp: " + _transaction.getAVSResponseText();
			} if(tran.getCVVResponse() != '\0') {
				responseMessage += Globals.NEWLINE + "CVV Resp: " + _transaction.getCVVResponseText();
			}
			if(DeviceUtils.getSwiper() != null && DeviceUtils.getSwiper().isConnected()) {
				DeviceUtils.getSwiper().sendTextMessage(responseMessage);
			}

			// With the Offline setting on, or an offline approval response, only the result intent
			// is set and no dialog is shown.
			if(Globals.isSettingOn(this, "Offline") || _transaction.getResponse().equals("APRVD-OFFLNE")) {
				Intent resultIntent = new Intent();
				resultIntent.putExtra("transaction", tran.toString());
				setResult(RESULT_OK, resultIntent);
			} else {
				// A card already out resets without waiting for removal; a chip decline resets
				// with the wait; other errors show a dialog whose OK resets.
				if(_isCardRemoved){
					reCreateActivity(false);
				}
				else if(_isEMV && responseMessage.toLowerCase().contains("decline")) {
					reCreateActivity(true);
				} else {
					final SPAlertDialog dialog = new SPAlertDialog(this);
					dialog.buildAlertDialog(1, _isReturn, false);
					dialog.setTitle(mRes.getString(R.string.transaction_error));
					dialog.setMessage(responseMessage);
					dialog.setSingleOnCickListener(mRes.getString(R.string.Ok), new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
							reCreateActivity(true);
						}
					});
					dialog.show();
				}
			}
			// Afterward the listener may be cancelled on pause again and the reader is sent its
			// abort message.
			_cancelPeripheralListener = true;
			if(DeviceUtils.getSwiper() != null) {
				DeviceUtils.getSwiper().sendAbortMessage();
			}
		}
	
	}

	/**
	 * Builds and shows the dialogs named by the DIALOG_ ids. The listed cases show their own
	 * SPAlertDialog or AlertDialog and return null; only unlisted ids reach the base class.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id)
	{
		LayoutInflater factory = LayoutInflater.from(this);
		
		Dialog dialog = null;
		
		switch(id)
		{
			case DIALOG_ENTER_LAST_FOUR:
	        	
				View textEntryView = factory.inflate(R.layout.dialog_enterlastfour, null);
				final EditText inputTxt = (EditText)textEntryView.findViewById(R.id.input);
				// Input is limited to 4 characters.
				inputTxt.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(4)});
				inputTxt.setText("");
				
				DIALOG_ENTER_LAST_FOUR_Dialog = new SPAlertDialog(CreditTransactionActivity.this); 
				
				DIALOG_ENTER_LAST_FOUR_Dialog.buildAlertDialog(3, _isReturn, false);
				DIALOG_ENTER_LAST_FOUR_Dialog.setTitle(mRes.getString(R.string.Enter_Last_Four_Digits));
				DIALOG_ENTER_LAST_FOUR_Dialog.insertView(textEntryView,false,true);
				DIALOG_ENTER_LAST_FOUR_Dialog.setAcceptOnCickListener(mRes.getString(R.string.Ok), new View.OnClickListener() {
	                public void onClick(View v) {
	                	DIALOG_ENTER_LAST_FOUR_Dialog.dismiss();
	                	
	                	/* User typed in the last 4 digits */
	                	String input = inputTxt.getText().toString();
	                	
	                	/* Get the last 4 digits of the card number */
	                	String cardNumber = _cardNumber.getCardNumber();
	                	// The last four come from the field's full number, so 4111111111111111
	                	// gives 1111; a match submits, a mismatch shows an alert and leaves the
	                	// form as it is.
	                	String last4 = cardNumber.substring(cardNumber.length() - 4, cardNumber.length());
	                	
	                	/* Compare */
	                	if(input.equals(last4)) {
	                		/* They match - process transaction */
	                		processSubmit();
	                	} else {
	                		/* They do not match - show an error alert */
	                		Utils.alert(mRes.getString(R.string.Last_4_Digits_Do_Not_Match),CreditTransactionActivity.this);
	                	}
	                }
	            }); 
				DIALOG_ENTER_LAST_FOUR_Dialog.setCancelOnCickListener(mRes.getString(R.string.Cancel), new View.OnClickListener(){
					
	                public void onClick(View v) 
	                {
	                	DIALOG_ENTER_LAST_FOUR_Dialog.dismiss();
	                }
	            });
				
				DIALOG_ENTER_LAST_FOUR_Dialog.show();
					  
	            break;
			
	        case DIALOG_SWIPE:
	        	
	        	// Takes the data that a keyboard-emulating reader types into swipeText.
	        	View swipeView = factory.inflate(R.layout.dialog_swipeview, null);
				final EditText swipeText = (EditText)swipeView.findViewById(R.id.keyboardEmulationBox);
				swipeText.setText("");
				
				final SPAlertDialog swipeDialog = new SPAlertDialog(CreditTransactionActivity.this); 
				swipeDialog.buildAlertDialog(1, _isReturn, true);
				swipeDialog.setTitle(null);
				swipeDialog.insertView(swipeView, false, true);
				swipeDialog.setSingleOnCickListener(mRes.getString(R.string.Cancel), null);
				swipeText.requestFocus();
					// Enter on key-up, or text ending in "03" that contains "?", marks a possible
					// end of data. After 250 ms the text is compared with the snapshot taken at
					// the key event; if more characters arrived meanwhile, the run does nothing
					// and a later key event checks again. Enter is consumed, other keys return
					// false so characters still reach the box.
					swipeText.setOnKeyListener(new View.OnKeyListener(){
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event)
				{
					final String cardData = swipeText.getText().toString();
					
					boolean ret = true;
					if (keyCode == KeyEvent.KEYCODE_ENTER)
					{
						if (event.getAction() == KeyEvent.ACTION_UP)
						{
							new Thread(){
								public void run(){
									try{ Thread.sleep(250); } catch (Exception e){}
									if (cardData.equals(swipeText.getText().toString())){
										CreditTransactionActivity.this.runOnUiThread(new Runnable(){
											public void run(){
												swipeDialog.dismiss();
												swipeText.setText("");
												
												String hexStr = cardData;
												
								    			CreditCardUtils utils = new CreditCardUtils();
								    			// parseIDTechUSBData turns the typed text into a
								    			// card string; null or empty means invalid data and
								    			// only a toast is shown, otherwise it goes through
								    			// processTrackData as a non-NFC read.
								    			String parsedCardStr = utils.parseIDTechUSBData(hexStr);
								    			
								    			if (parsedCardStr == null || parsedCardStr.equals("")) // Invalid track data found
								    			{
								    				CreditTransactionActivity.this.runOnUiThread(new Runnable(){
														public void run(){
								    						Toast.makeText(CreditTransactionActivity.this, mRes.getString(R.string.Invalid_Card_Data), Toast.LENGTH_SHORT).show();
														}
								    				});
								    			}
								    			else // the swipe goes on like a reader's
								    				processTrackData(utils.ParseBelbeRenCardRead(parsedCardStr, Globals.getSetting(CreditTransactionActivity.this, "E2EMode").equals("1")), false, true);
											}
										});
									}
								}
							}.start();
						}
					}
					else
					{
						int strLen = cardData.length();
						
						if (strLen > 2)
						{
							String endChars = cardData.substring(strLen - 2);
							if (endChars.equals("03") && cardData.indexOf("?") != -1)
							{
								new Thread(){
									public void run(){
										try{ Thread.sleep(250); } catch (Exception e){}
										if (cardData.equals(swipeText.getText().toString())){
											CreditTransactionActivity.this.runOnUiThread(new Runnable(){
												public void run(){
													swipeDialog.dismiss();
													swipeText.setText("");
													
													String hexStr = cardData;
													
									    			CreditCardUtils utils = new CreditCardUtils();
									    			String parsedCardStr = utils.parseIDTechUSBData(hexStr);
									    			
									    			if (parsedCardStr == null || parsedCardStr.equals("")) // Invalid track data found
									    			{
									    				CreditTransactionActivity.this.runOnUiThread(new Runnable(){
															public void run(){
									    						Toast.makeText(CreditTransactionActivity.this, mRes.getString(R.string.Invalid_Card_Data), Toast.LENGTH_SHORT).show();
															}
									    				});
									    			}
									    			else // the swipe goes on like a reader's
									    				processTrackData(utils.ParseBelbeRenCardRead(parsedCardStr, Globals.getSetting(CreditTransactionActivity.this, "E2EMode").equals("1")), false, true);
												}
											});
										}
									}
								}.start();
								
							}
						}
						ret = false; // didn't consume the event
					}
					return ret;
				}
			});
				
				swipeDialog.show();
	          break;
        // Card type "18" uses its own account type lists; other cards use the regular ones.
        case DIALOG_RBM_ACCOUNT_TYPE:
			final String[] account_types;
			final String[] account_types_names;
			
			if(_bin != null && _bin.mCardTypeId.equals("18")) // cajacf card type, use its own account types
			{
				account_types = SettingsConstants.rbm_cajacf_account_types;
				account_types_names = SettingsConstants.rbm_cajacf_account_types_names;
			}
			else
			{
				account_types = SettingsConstants.rbm_regular_account_types;
				account_types_names = SettingsConstants.rbm_regular_account_types_names;
			}
			
			AlertDialog dlgAccountType = CAWAlertDialog.buildAlertDialog(CreditTransactionActivity.this)
			.setItems(account_types_names, new DialogInterface.OnClickListener()
			{
				// String[].equals compares references, so this tests whether the regular names
				// array itself is showing: with it, choices 0 and 1 set _isPinTransaction; with
				// the other list, each choice does.
				public void onClick(DialogInterface dialog, int which)
				{
					// only the first two regular account types are non-PIN; every cajacf type is PIN
					_isPinTransaction = !account_types_names.equals(SettingsConstants.rbm_regular_account_types_names) || which == 0 || which == 1;
					
					_accountType = account_types[which];
					// _bin is cleared so rbm_spefic_layout_processing derives it again from the
					// track number with the new account type.
					_bin = null;
					
					rbm_spefic_layout_processing(_isPinTransaction);
				    
				    TextView txv = (TextView) findViewById(R.id.submit);
				    txv.setText(mRes.getString(R.string.Submit));
					
				    // Swipe listening restarts only outside chip mode.
				    if (! _isEMV) {
				    	DeviceUtils.cancelSwipeListener();
				    	DeviceUtils.setSwipeListener(CreditTransactionActivity.this);
					}
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener(){
				public void onCancel(DialogInterface dialog)
				{
					// Backing out of the list in chip mode resets the screen.
					if (_isEMV) reCreateActivity(true);
				}
			})
			.create();
			dlgAccountType.show();
		        break;
	        case DIALOG_ASK_PINDEBIT:
	        	// No swipe data is taken while the credit/debit choice is open.
	        	DeviceUtils.setSwipeListener(null);
	        	if (Globals.DEBUG) Log.d(CreditTransactionActivity.class.getName(), "Set Swipe Listener null(1): DIALOG_ASK_PINDEBIT");
				final String[] account_types1 = {
						"Credit","Debit"
				};
				AlertDialog dlgAccountType1 = CAWAlertDialog.buildAlertDialog(CreditTransactionActivity.this)
				
				.setItems(account_types1, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// Debit, choice 1, marks a PIN transaction; the layout is redone and
						// listening resumes.
						_isPinTransaction = which == 1;
						
						doTenderSpecificLayout();
						
					    DeviceUtils.cancelSwipeListener();
						DeviceUtils.setSwipeListener(CreditTransactionActivity.this);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener(){
					// Cancel asks for the card to be removed and resets.
					public void onCancel(DialogInterface dialog)
					{
						if (_isEMV) showCardAnimation(REMOVE);
						PeripheralDevice reader = DeviceUtils.getSwiper();
						if(reader != null && reader.isConnected())
						{
							/* Display "Please Remove Card" on the reader */
							DeviceUtils.getSwiper().sendTextMessage(mRes.getString(R.string.Please_Remove_Card));
						}
						reCreateActivity(true);
					}
				})
				.create();
				dlgAccountType1.show();
			
			break;
		    case DIALOG_ASK_CUSTOMER_NUMBER:
		    	
		    	View customerEntryView = factory.inflate(R.layout.dialog_ask_customer_number, null);
				final EditText customerEntryTxt = (EditText)customerEntryView.findViewById(R.id.input);
				// The customer number input is limited to 4 characters; an empty entry shows an
				// alert instead of submitting.
				customerEntryTxt.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(4)});
				customerEntryTxt.setText("");
				
				DIALOG_ASK_CUSTOMER_NUMBER_Dialog = new SPAlertDialog(CreditTransactionActivity.this); 
				
				DIALOG_ASK_CUSTOMER_NUMBER_Dialog.buildAlertDialog(3, _isReturn, false);
				DIALOG_ASK_CUSTOMER_NUMBER_Dialog.setTitle(mRes.getString(R.string.Customer_Number_Prompt));
				DIALOG_ASK_CUSTOMER_NUMBER_Dialog.insertView(customerEntryView,false,true);
				DIALOG_ASK_CUSTOMER_NUMBER_Dialog.setAcceptOnCickListener(mRes.getString(R.string.Ok), new View.OnClickListener() {
	                public void onClick(View v) {
	                	DIALOG_ASK_CUSTOMER_NUMBER_Dialog.dismiss();
	                	String input = customerEntryTxt.getText().toString();
	                	
	                	if(input.length() > 0)
	                	{
		                	_customerNumber.setText(input);
		                	if(validateFields()) {
		                		processSubmit();
		                	}
	                	} else {
	                		Utils.alert(mRes.getString(R.string.Customer_Number_Required),CreditTransactionActivity.this);
	                	}
	                }
	            }); 
				DIALOG_ASK_CUSTOMER_NUMBER_Dialog.setCancelOnCickListener(mRes.getString(R.string.Cancel), new View.OnClickListener(){
	                public void onClick(View v) 
	                {
	                	DIALOG_ASK_CUSTOMER_NUMBER_Dialog.dismiss();
	                }
	            });
				DIALOG_ASK_CUSTOMER_NUMBER_Dialog.show();
			
		    break;
		    
		    // No dialog here: the processing dialog closes and the PIN animation shows.
		    case WAITING_FOR_PIN:
		    	if (processingDialog != null ){
		    		processingDialog.dismiss();
		    	}
		    	showCardAnimation(PIN);
		    	break;
		    
		    case DIALOG_EMV_PROCESSING:
		    	// When Utils.isCreditAccountType_RBM(_accountType) is false the PIN animation
		    	// shows; otherwise a progress dialog whose Cancel resets without waiting for
		    	// removal.
		    	if(!Utils.isCreditAccountType_RBM(_accountType))// not an RBM account type: no progress dialog
		    	{
		    		if (processingDialog != null ){
		    			processingDialog.dismiss();
		    		}
		    		showCardAnimation(PIN);
		    	}
		    	else // RBM account type: show a cancellable progress dialog
		    	{
		    		if(processingDialog == null)
			    	{
		    			processingDialog = new SPAlertDialog(this);
			    	}
		    		// buildAlertDialog runs on each show, so a reused processingDialog takes this
		    		// layout again.
		    		processingDialog.buildAlertDialog(5, _isReturn, false);
		    		processingDialog.setTitle(mRes.getString(R.string.Please_Wait));
			    	processingDialog.setMessage(mRes.getString(R.string.Processing_EMV_Transaction)+"...");
			    	processingDialog.requestProgressDialogCancel(mRes.getString(R.string.Cancel), new View.OnClickListener() {
		                public void onClick(View v) {
		                	reCreateActivity(false);
		                	processingDialog.dismiss();
		                }
		            });
			    	if(!processingDialog.isShowing()) {
			    		processingDialog.show();
			    	}
		    	}
			    
			    break;
		    // Shown while the host reply is handed to the card; the outcome of
		    // continueEMVTransaction comes back through emvDataAvailable, which dismisses it.
		    case DIALOG_EMV_CONTINUE_PROCESSING:
		    	if(processingDialog == null)
		    	{
		    		processingDialog = new SPAlertDialog(this);
		    	}
		    	
		    	processingDialog.buildAlertDialog(5,_isReturn, false);
		    	processingDialog.setTitle(mRes.getString(R.string.Please_Wait));
			    processingDialog.setMessage(mRes.getString(R.string.Processing_EMV_Transaction)+"...");
			    processingDialog.requestProgressDialogCancel(mRes.getString(R.string.Cancel), new View.OnClickListener() {
	                public void onClick(View v) {
	                	reCreateActivity(false);
	                	processingDialog.dismiss();
	                }
	            });
			    processingDialog.show();
			    
			    Log.d("ALERTDIALOG CALLER BUG ORGIN","show - 0");

			    break;
		    
		    // The dialog is kept in a field so onBluetoothStateChanged can close it.
		    case DIALOG_ENABLING_BLUETOOTH:
        
			// wait message while Bluetooth is being enabled
				DIALOG_ENABLING_BT_Dialog = new SPAlertDialog(CreditTransactionActivity.this);
				DIALOG_ENABLING_BT_Dialog.buildAlertDialog(5, _isReturn, false);
				DIALOG_ENABLING_BT_Dialog.setTitle(mRes.getString(R.string.Please_Wait));
				DIALOG_ENABLING_BT_Dialog.setMessage(mRes.getString(R.string.Enabling_Bluetooth)+"...");
				DIALOG_ENABLING_BT_Dialog.show();
					
				break;
			    
		    default:
				dialog = super.onCreateDialog(id);
	   }
	   return dialog;
	}
	
	
	/**
	 * Applies reader track data to _transaction by the SwipeOption setting and, on success only,
	 * keeps it in the _trackInfo field, which the parameter shadows. Returns false when an
	 * encrypted reader is required or the needed track is empty.
	 */
	private boolean setTransactionTrackInfo(CreditCardUtils.TrackInfo _trackInfo) {
		boolean ret = false;
		if (_trackInfo == null ) return ret;
		
		if (Globals.DEBUG){
			Log.d(this.getClass().getName(), "parsed card:");	
			Log.d(this.getClass().getName(), "masked track 2: " + _trackInfo.maskedTrack2);
		}
		
		if(_trackInfo.encryptRequired) {
			runOnUiThread(new Runnable(){
    			public void run(){
    				Toast.makeText(CreditTransactionActivity.this, mRes.getString(R.string.An_encrypted_swiper_is_required), Toast.LENGTH_SHORT).show();
    			}
    		});
		} else {
			// SwipeOption 0 needs track 2, 1 needs track 1, 2 takes track 2 and falls back to
			// track 1 when track 2 is empty; any other value copies no track yet still accepts the
			// card.
			int swipeOption = Globals.getSettingInt(this, "SwipeOption");
			if(swipeOption == 0) { // track 2 only
				if (_trackInfo.track2Data.equals("")) {
					Utils.alert(mRes.getString(R.string.Required_Card_Data_Not_Found), this);
					return ret;
				}
				_transaction.setTrack2Data(_trackInfo.track2Data);
			} else if(swipeOption == 1) { // track 1 only
				if (_trackInfo.track1Data.equals("")) {
					Utils.alert(mRes.getString(R.string.Required_Card_Data_Not_Found), this);
					return ret;
				}
				_transaction.setTrack1Data(_trackInfo.track1Data);
			} else if(swipeOption == 2) { // track 2, falling back to track 1
				// Option 2 sets track 2 even when empty before trying track 1.
				_transaction.setTrack2Data(_trackInfo.track2Data);
				if (_trackInfo.track2Data.equals("")) { // no track 2 data, see if we have track 1
					_transaction.setTrack1Data(_trackInfo.track1Data);	
					if (_trackInfo.track1Data.equals("")) {
						Utils.alert(mRes.getString(R.string.Required_Card_Data_Not_Found), this);
						return ret;
					}
				}
			}
			
			this._trackInfo = _trackInfo;
			ret = true;
		}
		return ret;
	}	
	
	
	/**
	 * Entry point for swipes and NFC reads, where a null device means NFC. Data is used only from
	 * the configured reader and only while a card prompt is showing.
	 */
	@Override
	public boolean dataAvailable(final CreditCardUtils.TrackInfo trackData, PeripheralDevice peripheralDevice)
	{
		boolean ret = false;
		
		if (peripheralDevice == null || DeviceUtils.isSetAsSwiper(peripheralDevice))
		{
			if (isInsertShowing || isSwipeShowing)
			{
				if (trackData.isEncryptRequired())
				{
					runOnUiThread(new Runnable(){
						public void run(){
			    			Toast.makeText(CreditTransactionActivity.this, mRes.getString(R.string.An_encrypted_swiper_is_required), Toast.LENGTH_SHORT).show();
						}
			    	});
				}
				else
				{
					// UnimagAudiojackReader also reports connection status through this call;
					// those reports return false without touching the transaction, and CONNECTED
					// attaches the swipe listener again after 500 ms.
					if(peripheralDevice instanceof UnimagAudiojackReader)
					{
						if(Globals.DEBUG) Log.d("DEBUG", "device is instanceof UnimagAudiojackReader: "+trackData);
						if(trackData.connectStatus.equals("CONNECTING"))
						{
							mUnimagHandler.post(new Runnable(){ public void run(){
							}});
							return ret;
						}
						else if(trackData.connectStatus.equals("DISCONNECTED"))
						{
							mUnimagHandler.post(new Runnable(){ public void run(){
							}});
							return ret;
						}
						else if(trackData.connectStatus.equals("MSR_ENABLED"))
						{
							mUnimagHandler.post(new Runnable(){ public void run(){
							}});
							return ret;
						}
						else if(trackData.connectStatus.equals("CONNECTED"))
						{
							if(Globals.DEBUG) Log.d("DEBUG", "setting swipe listener from CONNECTED");
							mUnimagHandler.postDelayed(new Runnable(){ public void run(){
								DeviceUtils.setSwipeListener(CreditTransactionActivity.this);
							}}, 500);
							return ret;
						}
					}					
					Log.d(TAG, "call processTrackData");
					// Data from a null device is treated as NFC.
					ret = processTrackData(trackData,peripheralDevice == null, false);
				}
			}
		}
		return ret;
	}

    /**
     * Applies a swipe, keyboard-reader or NFC read: sets reader type and input method, stores the
     * tracks, then on the UI thread either asks for a chip insert or fills the form and may open
     * confirmation. Returns false only when setTransactionTrackInfo rejects the data.
     */
    private boolean processTrackData(CreditCardUtils.TrackInfo trackData, boolean isNFC, boolean isIDTech){
    	Log.d(TAG, "processTrackData");
    	
    	boolean returnVal = true;
    	this.isNFC = isNFC;
    	
    	// card input method: 2 = contactless, 1 = swiped
    	if(isNFC) {
    		_transaction.setCardReaderType("1");
    		_transaction.setCardInputMethod(2);
    	}
    	else  {
    		_transaction.setCardReaderType("0");
    		_transaction.setCardInputMethod(1);
    	}
    	
        new CreditCardUtils();
        
        if (setTransactionTrackInfo(trackData))
        {
        	Log.d(TAG, "card in block1");
            // Swiped data replaces any chip read: raw EMV data and PIN data are cleared.
            _emvData = "";
            _pinData = null;

    		runOnUiThread(new Runnable() {

    			@Override
    			public void run() {

    				// submitSwipe starts false and becomes true only when the swipe is accepted
    				// below.
    				submitSwipe = false;
    				// chip cards (service code 2xx / 6xx) swiped on a chip-capable reader must be inserted
    				if(!fallBackMode  && DeviceUtils.getSwiper().isChipCapable() && _trackInfo.serviceCode.length() >0 && (_trackInfo.serviceCode.charAt(0)== '2' || _trackInfo.serviceCode.charAt(0)== '6'  )) {

    					((View)_cardNumber.getParent()).setVisibility(View.GONE);
    					// Reached when the reader is chip-capable, the service code starts with 2
    					// or 6 (for example "201") and no fallback is active: the card must be
    					// inserted instead, so the insert prompt shows and _trackInfo is dropped.
    					PeripheralDevice swiper = DeviceUtils.getSwiper();
    					if(swiper != null && swiper.isConnected()) {
    						DeviceUtils.getSwiper().sendTextMessage(mRes.getString(R.string.insert_emv_card));
    					}
    					if(error_insert_swipe_Dialog == null) {
    						error_insert_swipe_Dialog = new SPAlertDialog(CreditTransactionActivity.this);
    						error_insert_swipe_Dialog.buildAlertDialog(1, _isReturn, false);
    					}
    					stopCardAnimation();
    					showCardAnimation(INSERT);
    					error_insert_swipe_Dialog.setMessage(mRes.getString(R.string.insert_emv_card));
    					error_insert_swipe_Dialog.hideHeaders(true, false);
    					error_insert_swipe_Dialog.setSingleOnCickListener(mRes.getString(R.string.Ok), new View.OnClickListener() {
    						@Override
    						public void onClick(View v) {
    							DeviceUtils.cancelSwipeListener();
    							DeviceUtils.setSwipeListener(CreditTransactionActivity.this);
    							error_insert_swipe_Dialog.dismiss();
    						}
    					});
    			    	error_insert_swipe_Dialog.show();
    			    	_trackInfo = null;
    				}
    				else {
    					if(!fallBackMode  && _trackInfo.serviceCode.length() >0 && (_trackInfo.serviceCode.charAt(0)!= '2' || _trackInfo.serviceCode.charAt(0)!= '6' )) {
    						_isEMV = false;
    					}

    					// The layout is rebuilt for the read card, which locks the read fields.
    					doTenderSpecificLayout();
    					// The number is shown and the swipe accepted when not in chip mode or when
    					// a prompt was showing.
    					if(_isEMV == false || isSwipeShowing == true || isInsertShowing == true) 
    					{
    						_cardNumber.setText(_trackInfo.cardNumber);
    						if(Globals.DEBUG){
    							((View)_cardNumber.getParent()).setVisibility(View.VISIBLE);
    						}
    						submitSwipe = true;
    					}
    					Log.d(TAG, "submit swipe = "+submitSwipe);
    					if (_trackInfo != null)
    					{
    						// On a PIN-capable reader, non-return transactions go through account
    						// selection (the RBM dialog, or clearing the PIN flag for brands other
    						// than SetPay); returns only load the bin.
    						if(DeviceUtils.getSwiper().isPINCapable()) {
    							if(!_transaction.getTransactionType().equals("Return")) {

    								if(Globals.brand.equals("RBM"))
    									rbm_accountSelection();
    								else if(!Globals.brand.equalsIgnoreCase("SetPay"))
    									accountSelection();
    							}
    							else {
    								_bin = Utils.getBin(_trackInfo.cardNumber);
    							}
    						}
    					}

    					// Any pending reader command is aborted; brands other than RBM attach the
    					// swipe listener again right away.
    					PeripheralDevice swiper = DeviceUtils.getSwiper();
    					if(swiper!=null){
    						DeviceUtils.getSwiper().sendAbortCommand();
    					}

    					if(!Globals.brand.equals("RBM")){
    						DeviceUtils.cancelSwipeListener();
    						DeviceUtils.setSwipeListener(CreditTransactionActivity.this);
    					}

    					// Automatic submission happens only when a prompt was showing. A sale, or a
    					// return on a reader without a chip, goes through the confirmation dialog. A
    					// return on a chip reader skips confirmation and starts the EMV flow directly.
    					if (submitSwipe == true && (isInsertShowing == true || isSwipeShowing==true)){
    						if(_isReturn == false || !swiper.isChipCapable()) {
    							Log.d(TAG, "card call confirm");
    							showConfirmEmvTransaction();
    						}
    						else {
    							if(processingDialog != null)
    								processingDialog.dismiss();
    							hideCardAnimation();
    							startEMVTransaction();
    						}
    					}
    					
    				}
    			}
    		});
    		
        }
        else
        {
            returnVal = false;
        }
        
        return returnVal;
    }	
    
    /**
     * The menu is rebuilt each time it opens; intent launches show items only when editMenu
     * allowed it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
		menu.clear();
    	if(!_isLaunchedThroughIntent || (_isLaunchedThroughIntent && _editMenu == true))
    	{
	        // The tip receipt item needs a connected printer and a visible tip field.
	        if(DeviceUtils.isPrinterConnected() && _tipAmount.isShown())
	        {
	            menu.add(Menu.NONE, MENU_TIP_RECEIPT, Menu.NONE,  mRes.getString(R.string.Print_Tip_Receipt));
	        }
    	
    		if(Globals.brand.equalsIgnoreCase("SetPay"))
    		{
				menu.add(0, actionbar_device, 0, mRes.getString(R.string.actionbar_devices));
				menu.add(0, actionbar_transaction_list, 0, mRes.getString(R.string.actionbar_transaction_list));
				menu.add(0, actionbar_support, 0, mRes.getString(R.string.actionbar_support));
				menu.add(0, actionbar_config, 0, mRes.getString(R.string.actionbar_config));
    		}
    	}
        return true;
    }
    
    /**
     * Both switches run; ret_val ends true when either one handles the id, so SetPay ids still
     * count as handled after the first switch's default.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean ret_val = true;
        
        switch (item.getItemId())
        {
            case MENU_TIP_RECEIPT: // print tip receipt
                printTipReceipt();
                break;
            default:
                ret_val = false;
                break;
        }
        
    	if(Globals.brand.equalsIgnoreCase("SetPay"))
    	{
    	    switch(item.getItemId())
    	    {
    	        case actionbar_config: // settings
    	    		Intent setpayConfigActivityIntent = new Intent(this, SetPayConfigActivity.class);
    	            startActivityForResult(setpayConfigActivityIntent, REQUEST_REFRESH_LAYOUT);
    	            ret_val = true;
    	            break;
    	        case actionbar_support: // support
    	    		Intent supportActivityIntent = new Intent(this, SupportActivity.class);
    	    		startActivity(supportActivityIntent);
    	            ret_val = true;
    	            break;	
    	        case actionbar_transaction_list: // transaction log
    	    		Intent currentDayLogActivityIntent = new Intent(this, CurrentDayLogActivity.class);
    	    		startActivity(currentDayLogActivityIntent);
    	            ret_val = true;
    	            break;  
    	        case actionbar_device: // devices
    		    	Intent peripInfoIntent = new Intent(this, PeripheralDevicesActivity.class);
    		        startActivity(peripInfoIntent);
    		        ret_val = true;
    		        break;
    	    }
    	}
    	
        return ret_val;
    }
    
    /**
     * Routes results from screens this one started. The first check stands apart from the chain
     * below, so a REQUEST_REFRESH_LAYOUT result also runs whichever branch of that chain matches
     * its code.
     */
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
    	Log.d("CRASHFINDER", "onacitivityResult req,res" + requestCode + ", " + resultCode );
    	// returned from the brand configuration screen
    	if(requestCode == REQUEST_REFRESH_LAYOUT) {
    		refreshLayout();
    		calculateAmounts(_saleAmount);
    	}
    	
    	// returned from the peripheral configuration
    	if(requestCode == DeviceUtils.REQUEST_UPDATE_PERIPHERAL) {
    		// Marks the configuration as run. The rebooted result bit reconnects devices,
    		// otherwise only the swipe listener is attached again; if key injection or
    		// configuration is still incomplete the flag is reset and a retry dialog offered.
    		Log.d("CRASHFINDER", "onactivtyresult do peripheral updates" );
    		Globals.peripheralConfigPerformed = true;
    		if((resultCode & UpdatePeripheralActivity.RESULT_UPDATE_CONFIG_COMPLETE_REBOOTED) != 0) {
    			connectAllDevices();
    			DeviceUtils.getSwiper().reconnectSkip = false;
    		}
    		else {
    			DeviceUtils.cancelSwipeListener();
    			DeviceUtils.setSwipeListener(this);
    		}
    		if(!Globals.isRKIComplete || !Globals.isPeripheralConfigComplete) {
    			
    			Globals.peripheralConfigPerformed = false;
    			final SPAlertDialog dialog = new SPAlertDialog(CreditTransactionActivity.this);
    			dialog.buildAlertDialog(1, _isReturn, false);
    			dialog.hideHeaders(true, false);
    			dialog.requestButtonLayout(3);
    			dialog.setMessage(mRes.getString(R.string.Peripheral_Device_Not_Configured));
    			dialog.setAcceptOnCickListener(mRes.getString(R.string.Retry), new View.OnClickListener() {

    				@Override
    				public void onClick(View v) {
    					DeviceUtils.doPeripheralUpdate(CreditTransactionActivity.this);
    					dialog.dismiss();
    				}
    			});
    			dialog.setCancelOnCickListener(mRes.getString(R.string.Cancel), null);
    			dialog.show();

    		}
    	} else if (requestCode == REQUEST_SIGNATURE_ACTIVITY) {
    		
    		// The approved transaction is copied, updated from the signature screen's result,
    		// decrypted and shown; a card removal reported there clears _isCardInserted. The
    		// result intent carries the transaction string.
    		Transaction tran = new Transaction(_transaction);
    		
    		if (data != null) 
			{
    			String transString = data.getStringExtra("transaction");
    			
    			if (transString != null) tran.loadString(transString);
    			
    	            _isCardRemoved = data.getBooleanExtra("wasEmvCardRemoved", false);
    	            if (_isCardRemoved) _isCardInserted = false;
			}
    		
			CryptoUtils cu = new CryptoUtils(null);
    		cu.LoadDataEncryptionKey(this);
    		cu.DecryptSensitiveData(tran);
    		
    		approvedTransactionDialog(
    				tran, true, data, this);
   
		Intent resultIntent = new Intent();
		resultIntent.putExtra("transaction", tran.toString());
		setResult(Activity.RESULT_OK, resultIntent);
		_cancelPeripheralListener = true;
    	} 
    	else if ( requestCode == RESTART_ACTIVITY )
        {
            reCreateActivity(shouldDialogDisplay());
            Globals.startTimeoutThread();
        }
        else if ( requestCode == REQUEST_PROCESS_EMV_TRANSACTION )
        {
       	// From the EMV processing screen: user_cancel is kept for onFinishedClick, and the
       	// returned transaction string replaces _transaction's contents.
       	_userCanceled = data != null && data.getBooleanExtra("user_cancel", false);

            if (data != null) 
            {
                Bundle temp = data.getExtras();
                
                if (temp != null)
                {
                    String tran = temp.getString("transaction");
                    
                    if (tran != null) 
                        _transaction.loadString(tran);
                }

                // With a host response, its EMV response data is sent to the card as bytes through
                // continueEMVTransaction and the continue dialog is shown; the card's verdict
                // comes back through emvDataAvailable.
                if(!_transaction.isNoResponse()) 
                {
		        this.runOnUiThread(new Runnable() {
		    	
			    @Override
			    public void run() {
			        showDialog(DIALOG_EMV_CONTINUE_PROCESSING);
			    }});
     	
                	DeviceUtils.getSwiper().continueEMVTransaction(new EMVOnlineAuthResponse(
                			(byte) 1, hexStringToByteArray(_transaction.getEMVResponseData())));
            	
                }
                else
                {
                    // No response: shouldClearPending is turned off and the message goes to the
                    // reader and a dialog, whose OK asks for removal in chip mode, idles the
                    // reader and passes a canceled result to the base class.
                    String responseMessage = _transaction.getResponse();
                	shouldClearPending = false;
            	
    			    PeripheralDevice swiper = DeviceUtils.getSwiper();
    			
    			    if(swiper != null && swiper.isConnected()) {
    				    DeviceUtils.getSwiper().sendTextMessage(responseMessage);
    			    }
            	
		        CAWAlertDialog.buildAlertDialog(this)
                            .setMessage(responseMessage)
                            .setCancelable(false)
                            .setPositiveButton(mRes.getString(R.string.Ok), new DialogInterface.OnClickListener() 
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which) 
                                {
                                	if(_isEMV == true) {
                                		showCardAnimation(REMOVE);
        							    PeripheralDevice swiper = DeviceUtils.getSwiper();
        							    if(swiper != null && swiper.isConnected()) {
        								    DeviceUtils.getSwiper().sendTextMessage(mRes.getString(R.string.Please_Remove_Card));
        							    }
                                    }
                                	PeripheralDevice swiper = DeviceUtils.getSwiper();
    							    if(swiper != null) {
    								    DeviceUtils.getSwiper().sendIdleMessage();
    							    }
                            	
                                	_cancelPeripheralListener = true;
                                    CreditTransactionActivity.super.onActivityResult( 100, Activity.RESULT_CANCELED, null);
                                }
                            })
                            .create()
                            .show();
                }
            }
        }
    	else 
    	{
    	    // Other codes go to the base class; for returns the reader is sent its abort message
    	    // first.
    	    if(_transaction.getTransactionType().equals("Return"))
    	    {
    	    	PeripheralDevice swiper = DeviceUtils.getSwiper();
    	    	if(swiper!=null)
    	    		swiper.sendAbortMessage();
    	    }
    	    super.onActivityResult(requestCode, resultCode, data);
    	}
    }
    
	/**
	 * Turns hex text into bytes two characters at a time, so "1A2F" gives {0x1A, 0x2F}; expects an
	 * even length of uppercase digits 0-9 and A-F. Null or empty input returns null.
	 */
	public static byte[] hexStringToByteArray(String s) {

	    byte[] b = null;
	    if(s != null && s.length() > 0) {
	    	String HEXCHARS="0123456789ABCDEF";
	    	b = new byte[s.length() / 2];
	    	for (int i = 0; i < s.length(); i += 2) {
	    		// The first character's index, shifted left 4, is the high nibble; the next
	    		// character fills the low nibble.
	    		b[i / 2] = (byte) ((HEXCHARS.indexOf(s.charAt(i)) & 0xF) << 4);
	    		b[i / 2] |= HEXCHARS.indexOf(s.charAt(i + 1)) & 0xF;
	    	}
	    	return b;
	    }
	    return b;
	}
    
    
    /**
     * Back is handled here, other keys go to the base class. With a card prompt up it aborts the
     * reader and resets, waiting for removal if a card is in; with the card number visible it
     * aborts and resets at once; otherwise intent launches exit and others get the sign-out
     * dialog.
     */
    public boolean onKeyDown(int keyCode, KeyEvent ev)
    {
    	boolean handled = false;
	    	
    	if (keyCode == KeyEvent.KEYCODE_BACK)
    	{
	    	_cancelPeripheralListener = true;
	    	
	    	if(cardAnimationLayout.getVisibility() == View.VISIBLE) {
	    		Log.d("CRASHFINDER", "card animation back"   );
	    		isInsertShowing = false;
				PeripheralDevice swiper = DeviceUtils.getSwiper();
				if(swiper != null){
					DeviceUtils.getSwiper().sendAbortCommand();
				}
	    		
	    		reCreateActivity(_isCardInserted);
	    		if(swiper != null && _isCardInserted) {
					DeviceUtils.getSwiper().sendTextMessage(mRes.getString(R.string.Please_Remove_Card));
					DeviceUtils.getSwiper().sendIdleMessage();
				}
	    		
	    	} else if (_cardNumber.getVisibility() == View.VISIBLE && ((View)_cardNumber.getParent()).getVisibility() == View.VISIBLE) 
	    	{
				PeripheralDevice swiper = DeviceUtils.getSwiper();
				if(swiper != null){
					swiper.sendAbortCommand();
					swiper.sendIdleMessage();
				}

		    		reCreateActivity(false);
	    	}
	    	else {
		    	if (_isLaunchedThroughIntent)
		        {
		            if (SPAlertBroadCastRecieverDialog != null) SPAlertBroadCastRecieverDialog.unregisterReceiver();
		    		exitApp();
		    		return true;
		        }
	    		
		        SPAlertDialog dialog = new SPAlertDialog(CreditTransactionActivity.this);
		        dialog.buildAlertDialog(3, _isReturn, true);
		        dialog.hideHeaders(false, true);		        
		        dialog.setTitle(mRes.getString(R.string.sign_out_question));
		        dialog.setAcceptOnCickListener(mRes.getString(R.string.sign_out_signout), new View.OnClickListener() {
		        	
					@Override
					public void onClick(View v) {
						// Sign out sets lastLoginTime to "-1" before exiting; the other button
						// exits and leaves it alone.
						Globals.updateSetting(mContext,"lastLoginTime","-1");
						if (SPAlertBroadCastRecieverDialog != null) SPAlertBroadCastRecieverDialog.unregisterReceiver();
		        		exitApp();
					}
				});

		        dialog.setCancelOnCickListener(mRes.getString(R.string.sign_out_exit), new View.OnClickListener() {
		        	
					@Override
					public void onClick(View v) {
						if (SPAlertBroadCastRecieverDialog != null) SPAlertBroadCastRecieverDialog.unregisterReceiver();
		        		exitApp();
					}
				});

		        dialog.show();
	    	}

	    	handled = true;
    	}
    	else 
    	{
    		handled = super.onKeyDown(keyCode, ev);
    	}

    	return handled;
    }

	/**
	 * Disconnects peripherals, returns -12 as the result for launches not made through the intent,
	 * turns off the indicator and cleans up USB and globals before finishing.
	 */
	private void exitApp() {
		Log.d(TAG, "exitapp called");
		DeviceUtils.disconnectAllPeripheralDevices();//Call Disconnect
		if(!_isLaunchedThroughIntent)
			setResult(-12);
		disableBTIndicator();
		DeviceUtils.cleanupUSB(this);
		Globals.cleanup(this);
		onClose();
		finish();
	}
    
    /**
     * Saves each credit field's text, enabled state and container visibility under keys that
     * onRestoreTenderSpecificInstanceState reads back.
     */
    protected void onSaveTenderSpecificInstanceState( Bundle out )
    {
        out.putSerializable("_trackInfo", _trackInfo);
        
        // card holder name
        out.putString("_nameOnCard", _nameOnCard.getText().toString());
        out.putBoolean("_nameOnCardEnabled", _nameOnCard.isEnabled());
        out.putInt("_nameOnCardVisibility", ((View)_nameOnCard.getParent()).getVisibility());

        // card number
        out.putString("_fullCardNumber", _cardNumber.getCardNumber());
        // Both the full number and the shown text are saved, since the field may display masked
        // digits while holding the full number.
        out.putString("_cardNumber", _cardNumber.getText().toString());
        out.putBoolean("_cardNumberEnabled", _cardNumber.isEnabled());
        out.putInt("_cardNumberVisibility", ((View)_cardNumber.getParent()).getVisibility());

        // expiration date
        out.putString("_expDate", _expDate.getText().toString());
        out.putBoolean("_expDateEnabled", _expDate.isEnabled());

        // approval code
            out.putString("_approvalCode", _approvalCode.getText().toString());
        out.putInt("_approvalCodeVisibility", ((View)_approvalCode.getParent()).getVisibility());

        // card present
        out.putBoolean("_cardPresent", _cardPresent.isChecked());
        out.putBoolean("_cardPresentEnabled", _cardPresent.isEnabled());
        out.putInt("_cardPresentVisibility", _cardPresent.getVisibility());

        //Address
        out.putString("_address", _address.getText().toString());
        out.putInt("_addressVisibility", ((View)_address.getParent()).getVisibility());

        // ZIP
        out.putString("_zipCode", _zipCode.getText().toString());
        out.putInt("_zipCodeVisibility", ((View)_zipCode.getParent()).getVisibility());

        // CVVI
        out.putInt("_cvvi", _cvvi.getSelectedItemPosition());
        out.putInt("_cvviVisibility", ((View)_cvvi.getParent()).getVisibility());

        // CVV
        out.putString("_cvv", _cvv.getText().toString());
        out.putInt("_cvvVisibility", ((View)_cvv.getParent()).getVisibility());

        //purchase code
        out.putString("_purchaseCode", _purchaseCode.getText().toString());
        out.putInt("_purchaseCodeVisibility", ((View)_purchaseCode.getParent()).getVisibility());
        
        //taxExempt
        out.putBoolean("_taxExempt", _taxExempt.isChecked());
        out.putInt("_taxExemptVisibility", _taxExempt.getVisibility());
    }

	/** Restores the card entry fields from the saved state */
	@Override
	protected void onRestoreTenderSpecificInstanceState(Bundle savedInstanceState)
	{
		//Restore Name
		_trackInfo = (CreditCardUtils.TrackInfo) savedInstanceState.getSerializable("_trackInfo");
		// Each value falls back to the view's current state when its key is missing, and missing
		// strings become empty text.
		String value = savedInstanceState.getString("_nameOnCard");
		_nameOnCard.setText(((value == null) ? "" : value));
		_nameOnCard.setEnabled(savedInstanceState.getBoolean("_nameOnCardEnabled", _nameOnCard.isEnabled()));
		// Focusability is restored from the saved enabled flag, as there is no separate key for
		// it.
		_nameOnCard.setFocusable(savedInstanceState.getBoolean("_nameOnCardEnabled", _nameOnCard.isEnabled()));
		
		((View)_nameOnCard.getParent()).setVisibility(savedInstanceState.getInt("_nameOnCardVisibility", ((View)_nameOnCard.getParent()).getVisibility()));
		
		//Restore Card Number
		_cardNumber.setFullCardNumber(savedInstanceState.getString("_fullCardNumber"));
		value = savedInstanceState.getString("_cardNumber");
		_cardNumber.setText(((value == null) ? "" : value));
		_cardNumber.setEnabled(savedInstanceState.getBoolean("_cardNumberEnabled", _cardNumber.isEnabled()));
		_cardNumber.setFocusable(savedInstanceState.getBoolean("_cardNumberEnabled", _cardNumber.isEnabled()));
		
		((View)_cardNumber.getParent()).setVisibility(savedInstanceState.getInt("_cardNumberVisibility", ((View)_cardNumber.getParent()).getVisibility()));
		
		//Expiration Day 
		value = savedInstanceState.getString("_expDate");
		_expDate.setText(((value == null) ? "" : value));
		_expDate.setEnabled(savedInstanceState.getBoolean("_expDateEnabled", _expDate.isEnabled()));
		_expDate.setFocusable(savedInstanceState.getBoolean("_expDateEnabled", _expDate.isEnabled()));
		
		//Approval Code
		value = savedInstanceState.getString("_approvalCode");
		_approvalCode.setText(((value == null) ? "" : value));
		((View)_approvalCode.getParent()).setVisibility(savedInstanceState.getInt("_approvalCodeVisibility", ((View)_approvalCode.getParent()).getVisibility()));
		
		// Card Present
		_cardPresent.setChecked(savedInstanceState.getBoolean("_cardPresent", _cardPresent.isChecked()));
		_cardPresent.setEnabled(savedInstanceState.getBoolean("_cardPresentEnabled", _cardPresent.isEnabled()));
		_cardPresent.setFocusable(savedInstanceState.getBoolean("_cardPresentEnabled", _cardPresent.isEnabled()));
		_cardPresent.setVisibility(savedInstanceState.getInt("_cardPresentVisibility", _cardPresent.getVisibility()));
		
		//Address
		value = savedInstanceState.getString("_address");
		_address.setText(((value == null) ? "" : value));
		((View)_address.getParent()).setVisibility(savedInstanceState.getInt("_addressVisibility", ((View)_address.getParent()).getVisibility()));
		
		//Zip Code
		value = savedInstanceState.getString("_zipCode");
		_zipCode.setText(((value == null) ? "" : value));
		((View)_zipCode.getParent()).setVisibility(savedInstanceState.getInt("_zipCodeVisibility", ((View)_zipCode.getParent()).getVisibility()));
		
		//CVV indicator
		_cvvi.setSelection(savedInstanceState.getInt("_cvvi", _cvvi.getSelectedItemPosition()));
		((View)_cvvi.getParent()).setVisibility(savedInstanceState.getInt("_cvviVisibility", ((View)_cvvi.getParent()).getVisibility()));
		
		//CVV
		value = savedInstanceState.getString("_cvv");
		_cvv.setText(((value == null) ? "" : value));
		((View)_cvv.getParent()).setVisibility(savedInstanceState.getInt("_cvvVisibility", ((View)_cvv.getParent()).getVisibility()));
		
		//PO Number
		value = savedInstanceState.getString("_purchaseCode");
		_purchaseCode.setText(((value == null) ? "" : value));
		((View)_purchaseCode.getParent()).setVisibility(savedInstanceState.getInt("_purchaseCodeVisibility", ((View)_purchaseCode.getParent()).getVisibility()));
		
		//Tax Exemption
		_taxExempt.setChecked(savedInstanceState.getBoolean("_taxExempt", _taxExempt.isChecked()));
		_taxExempt.setVisibility(savedInstanceState.getInt("_taxExemptVisibility", _taxExempt.getVisibility()));
	}
	
	/**
	 * Drops every '.' and parses the rest, so "12.34" gives 1234 cents; text that still fails to
	 * parse, such as one with a comma or currency sign or beyond int range, gives 0.
	 */
	private int convertAmountToInt(String amount){
		String stringAmount = amount.replace(".", "");
		int newAmount = 0;
		
		try {
			newAmount = Integer.parseInt(stringAmount);
		} catch (Exception e) {
		}
		
		return newAmount;
	}
	
	
	/**
	 * Starts PIN entry on a PIN-capable reader with the sale amount in cents and masked track 2,
	 * locking submit and the amount fields until pinAvailable. Needs _trackInfo.
	 */
	private void startPinEntryProcess(){
		if(DeviceUtils.getSwiper() != null)
		{
			if(DeviceUtils.getSwiper().isPINCapable()){
				int oldamount = convertAmountToInt(_saleAmount.getText().toString());
				saleAmounttEnabled = _saleAmount.isEnabled();
				taxPercentEnabled = _taxSelector.isEnabled();
				taxAmountEnabled = _taxAmount.isEnabled();
				taxedAmountEnabled = _taxedAmount.isEnabled();
				tipPercentEnabled = _tipPercent.isEnabled();
				tipAmounttEnabled = _tipAmount.isEnabled();
				
				_saleAmount.setEnabled(false);
				_taxAmount.setEnabled(false);
				_taxedAmount.setEnabled(false);
				_tipPercent.setEnabled(false);
				_tipAmount.setEnabled(false);
				
				TextView submitButton = (TextView)findViewById(R.id.submit);
				submitButton.setEnabled(false);
				DeviceUtils.getSwiper().enablePIN(oldamount, _trackInfo.maskedTrack2);
				showDialog(WAITING_FOR_PIN);
			}
		}
	}
	
	/**
	 * Builds the confirmation texts: element 0 for the screen dialog, element 1 for the reader,
	 * which only the SetPay brand fills. Needs _trackInfo, since each branch prints last4.
	 */
	private String[] getConfimationMessage()
	{
		String brand = Globals.brand;
		String Confimation_message = "";
		String ConfirmationEMVMessage = "";
		if (brand.equals("RBM")) { //RBM
			int settingInt = Globals.getSettingInt(this, "TaxPromptTextIndex");
			String Ref = "", Card ="xxx", MB = "Monto Base: $", Prop = "Propina: $", Total = "TOTAL: $";
			String Cuotas = "Cuotas: ", vCuotas = "1";
			
			// RBM returns add the invoice number as Recibo; the tip line appears when the tip is
			// non-empty and not "0".
			if(_transaction.getTransactionType().equals("Return")){
				Ref = "Recibo: " + _transaction.getInvoiceNum() +"\r\n"; 
			}
				
			Confimation_message += Ref + "Tarjeta: " + Card + _trackInfo.last4+"\r\n";
			Confimation_message += MB + _saleAmount.getText().toString() + "\r\n";
			
			if (_tipAmount.getText().toString().length() >0) {
				if(!_tipAmount.getText().toString().equals("0"))
					Confimation_message += Prop + _tipAmount.getText().toString() + "\r\n";
			}
				
			Confimation_message += Total+_grandTotal.getText().toString()+"\r\n";
			
			// RBM credit account sales add the instalment count, 1 when the field is absent.
			if(Utils.isCreditAccountType_RBM(this._accountType) && _transaction.getTransactionType().equals("Sale")){
				if(_numPayments != null)
					vCuotas = _numPayments.getText().toString();
				Confimation_message += Cuotas + vCuotas +"\r\n";
			}
			
			Confimation_message += mRes.getString(R.string.Are_You_Sure);
			
		}else if (brand.equalsIgnoreCase("SetPay"))
		{
			String cardUse = "Card#: xxx"+_trackInfo.last4+"\r\n";
			String total = "Total:" + _grandTotal.getText().toString() + " \u20ac\r\n";
			cardUse += "Sale:" + _saleAmount.getText().toString() + " \u20ac\r\n";
			
			if (_taxAmount.getText().length() > 0){
				if(!_taxAmount.getText().toString().equals("0"))
					cardUse += "Tax:" + _taxAmount.getText().toString() +" \u20ac\r\n";
			}
			
			if (_tipAmount.getText().length() > 0){
				if(!_tipAmount.getText().toString().equals("0"))
					cardUse += "Tip:" + _tipAmount.getText().toString() +" \u20ac\r\n";
			}
			cardUse += total;
			Confimation_message += cardUse;
			String is = "NO";
			String ok = "SI";
	        // The reader text ends lines with '\r' only, uses a different currency character and
	        // adds a NO/SI pair formatted to width 21.
	        cardUse = "Card#: xxx"+_trackInfo.last4+"\r";
	        total = "Total:" + _grandTotal.getText().toString() + " \u0080\r";
	        
	        cardUse += total + Utils.formatLabelContentPair(is, ok, 21);
	        
	        ConfirmationEMVMessage = cardUse;
			
		} else {
			Confimation_message = "Card#: xxx" + _trackInfo.last4 + "\r\n"
					+ "Sale: $" + _saleAmount.getText().toString() + "\r\n";
			if (_taxAmount.getText().length() > 0){
				if(!_taxAmount.getText().toString().equals("0"))
					Confimation_message += "Tax: $" + _taxAmount.getText().toString() + "\r\n";
			}
				
			if (_tipAmount.getText().length() > 0){
				if(!_tipAmount.getText().toString().equals("0"))
					Confimation_message += "Tip: $" + _tipAmount.getText().toString() + "\r\n";
			}
			
			Confimation_message += "Total: $" + _grandTotal.getText().toString() + "\r\n"
					+ mRes.getString(R.string.Are_You_Sure);
		}

		String[] msgs ={Confimation_message, ConfirmationEMVMessage};
		return msgs;
	}
	
	


	/**
	 * The outcome depends only on pinData: non-null opens the confirmation, null restores the
	 * amount fields and resets. Both paths then send the abort message and attach the swipe
	 * listener again.
	 */
	@Override
	public void pinAvailable(PINData pinData, PeripheralDevice.DeviceStatusCodes statusCode)
	{
		_pinData = pinData;
		if (statusCode == PeripheralDevice.DeviceStatusCodes.PIN_ENTRY_SUCCESS)
		{

			}
		else if (statusCode == PeripheralDevice.DeviceStatusCodes.PIN_ENTRY_FAILED)
		{
		}
		else if (statusCode == PeripheralDevice.DeviceStatusCodes.PIN_ENTRY_CANCELLED_OR_TIMED_OUT)
		{

		}
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				hideCardAnimation();
				
			}
		});

		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				TextView submitButton = (TextView)findViewById(R.id.submit);
				submitButton.setEnabled(true);
				
				if(_pinData != null)
				{
					boolean isReturn = _transaction.getTransactionType().equals("Return");
					String title = (isReturn) ? mRes.getString(R.string.Return_Confirmation) : mRes.getString(R.string.Confirmation);
					String msg = getConfimationMessage()[0];
					final SPAlertDialog dialog = new SPAlertDialog(CreditTransactionActivity.this);
					dialog.buildAlertDialog(3, _isReturn, false);
					dialog.setTitle(title);
					dialog.setMessage(msg);
					dialog.setAcceptOnCickListener(mRes.getString(R.string.Ok), new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if(validateFields())
								processSubmit();
							dialog.dismiss();
						}
					});
					
					dialog.setCancelOnCickListener(mRes.getString(R.string.Cancel), new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							showCardAnimation(REMOVE);
							DeviceUtils.getSwiper().sendTextMessage(mRes.getString(R.string.Please_Remove_Card));
							reCreateActivity(true);
						}
					});
					dialog.show();
				}
				else
				{
					_saleAmount.setEnabled(saleAmounttEnabled);
					_taxSelector.setEnabled(taxPercentEnabled);
					_taxAmount.setEnabled(taxAmountEnabled);
					_taxedAmount.setEnabled(taxedAmountEnabled);
					_tipPercent.setEnabled(tipPercentEnabled);
					_tipAmount.setEnabled(tipAmounttEnabled);
					reCreateActivity(true);
				}
				
				DeviceUtils.getSwiper().sendAbortMessage();
				DeviceUtils.cancelSwipeListener();
				DeviceUtils.setSwipeListener(CreditTransactionActivity.this);
			}
		});
	}
	
	/**
	 * Starts the chip flow with the grand total in cents and type 32 for returns, 0 otherwise,
	 * then switches the form to chip mode and shows DIALOG_EMV_PROCESSING. The reader answers
	 * through emvPINSessionStarted and emvDataAvailable.
	 */
	public void startEMVTransaction()
	{
		final PeripheralDevice device = DeviceUtils.getSwiper();
		if(device != null){
			device.sendTextMessage(mRes.getString(R.string.Please_Do_Not_Remove_Card));
		}
		
		// A grand total of 25.00 is sent as 2500.
		int newAmount = convertAmountToInt(_grandTotal.getText().toString());
		
		// 32 marks a refund, 0 a sale
		int tranType = 0;
		if(_transaction.getTransactionType().equals("Return")){
			tranType = 32;
		}
		if (device != null)
			device.startEMVTransaction(newAmount, (byte)tranType);
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				_isEMV = true;
				((View)_nameOnCard.getParent()).setVisibility(View.GONE);
				((View)_cardNumber.getParent()).setVisibility(View.GONE);
				_expLayout.setVisibility(View.GONE);
				showDialog(DIALOG_EMV_PROCESSING);
			}
		});
	}

	//*********************  EMV listener methods 
	@Override
	public void emvCardFallBack()
	{
		// Switches from chip to swipe: fallBackMode lets processTrackData accept a chip card's
		// swipe, the listener is kept across pauses, and the INSERT prompt sets isInsertShowing so
		// dataAvailable takes the data.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				DeviceUtils.cancelSwipeListener();
				DeviceUtils.setSwipeListener(CreditTransactionActivity.this);
				final PeripheralDevice device = DeviceUtils.getSwiper();
				if(device != null){
					device.sendTextMessage(mRes.getString(R.string.Use_Card_Reader));
				}
				_cancelPeripheralListener = false;
				fallBackMode = true;
				_isEMV = false;
				stopCardAnimation();
				showCardAnimation(INSERT);
				
				final SPAlertDialog dialog = new SPAlertDialog(CreditTransactionActivity.this);
				dialog.buildAlertDialog(1, _isReturn, false);
				dialog.setTitle(mRes.getString(R.string.error_defualt));
				dialog.setMessage(mRes.getString(R.string.Use_Card_Reader));
				dialog.setSingleOnCickListener(mRes.getString(R.string.Ok), null);
				dialog.show();
			}
		});
	}
	
	@Override
	public void emvCardInserted()
	{
	if (Globals.DEBUG)
		Log.d("MiruaRecieve","EMV Card Inserted");
		// These flags are static, so other instances see the insertion; _isEMV switches the screen
		// to chip mode.
		_isCardInserted = true;
		_isCardRemoved = false;
		_isEMV = true;
		
		System.err.println(_isCardInserted);
		
		try {
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					((View)_cardNumber.getParent()).setVisibility(View.GONE);
					_cardNumber.setText("");
					_expDate.setText("");
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// With the insert prompt up, hiding it also starts the EMV transaction from
		// hideCardAnimation's finally block.
		if(isInsertShowing)
			hideCardAnimation();
	}
	
	@Override
	public void emvCardRemoved()
	{
		if (Globals.DEBUG)
			Log.d("MiruaRecieve","EMV Card Removed");
		// stopReturnAnim is decided before _isCardInserted is cleared below; in the other order it
		// would always be false.
		boolean stopReturnAnim = false;
		
		if(!_isEMV && _isReturn && _isCardInserted){
			stopReturnAnim = true;
		}
		
		_isCardRemoved = true;
		_isCardInserted = false;
		
		// Acts for chip cards outside fallback and for returns read from an inserted card: an open
		// confirmation is dismissed and the screen reset; a pending recreateOnRemove finishes the
		// reset started by reCreateActivity, otherwise the prompt is hidden.
		if((!fallBackMode && _isEMV) || stopReturnAnim )
		{
			if(confirmEmvTransDialog != null)
			{
				if(confirmEmvTransDialog.isShowing())
				{
					confirmEmvTransDialog.dismiss();

					final PeripheralDevice device = DeviceUtils.getSwiper();
					if(device != null){
						reCreateActivity(false);
					}
				}
			}
			if(recreateOnRemove){
				reCreateActivity(false);
			}else{
				hideCardAnimation();
			}
		}	
	}
	
	@Override
	public void emvBackPressed()
	{
				
	}

	/**
	 * The reader's accept key acts like OK in the confirmation: after validation the reader keypad
	 * is released, the dialog closed and processSubmit called.
	 */
	@Override
	public void emvAcceptPressed()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(validateFields())
				{
					PeripheralDevice device = DeviceUtils.getSwiper();
					if(device != null){
						device.requestKeyboardStatus(false);
						device.sendTextMessage(mRes.getString(R.string.Please_Do_Not_Remove_Card));
					}
					// Expects confirmEmvTransDialog to exist already; a null here throws on the UI
					// thread.
					if(confirmEmvTransDialog.isShowing())
						confirmEmvTransDialog.dismiss();
					waitingForCustTask.cancel();
					waitingForCustTImer.purge();
					processSubmit();
				}
			}
		});
	}

	/**
	 * The reader's cancel key asks for card removal, closes the confirmation and resets with the
	 * removal wait.
	 */
	@Override
	public void emvCancelPressed()
	{
		PeripheralDevice device = DeviceUtils.getSwiper();
		if(device != null){
			device.requestKeyboardStatus(false);
			device.sendTextMessage(mRes.getString(R.string.Please_Remove_Card));	
			
		}
		
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(confirmEmvTransDialog.isShowing()){
					waitingForCustTask.cancel();
					waitingForCustTImer.purge();
					
					confirmEmvTransDialog.dismiss();
				}
						
				reCreateActivity(true);
			}
		});
	}

	/**
	 * PIN entry on the reader has begun: the progress dialog gives way to the PIN animation.
	 */
	@Override
	public void emvPINSessionStarted()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(processingDialog != null){	
					if(processingDialog.isShowing()){
						processingDialog.dismiss();
					}
				}
				showCardAnimation(PIN);
			}
		});
	}

    /**
     * Main chip callback. It keeps the card's track data and flags, then acts on the EMV state on
     * the UI thread, with separate paths for returns and sales.
     */
    @Override
    public void emvDataAvailable(final EMVData emvData) {
        if (Globals.DEBUG) Log.d(CreditTransactionActivity.class.getName(), "emvDataAvailable called with EMVState: " + ((emvData == null) ? "null" : emvData.getEMVState()));
        if (emvData != null) {
            emvState = emvData.getEMVState();
            setTransactionTrackInfo(emvData.getTrackInfo());
            // The card number from the kept track data, or empty when none was kept.
            final String s = ((_trackInfo != null) ? _trackInfo.cardNumber : "");
            isSignatureRequired = emvData.isSignatureRequired();
            _transaction.setisPinEntered(emvData.isPinEntered());
            // For returns _isEMV is cleared and no EMV data is stored; the UI either starts
            // fallback or shows the read number for confirmation.
            if (_transaction.getTransactionType().equals("Return")) {
                _isEMV = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(emvState == EMVState.PERFORM_FALLBACK){
                            previousEMVState = emvState;
                            fallBackMode = true;
                            _isEMV = false;
                            if ((processingDialog != null))
                                processingDialog.dismiss();
                            DeviceUtils.cancelSwipeListener();
                            DeviceUtils.setSwipeListener(CreditTransactionActivity.this);
                            PeripheralDevice swiper = DeviceUtils.getSwiper();
                            if (swiper != null && swiper.isConnected()) {
                                swiper.sendTextMessage(mRes.getString(R.string.Use_Card_Reader));
                            }
                            stopCardAnimation();
                            showCardAnimation(INSERT);
                            _cancelPeripheralListener = false;


                            SPAlertDialog swipeDialog = new SPAlertDialog(CreditTransactionActivity.this);
                            swipeDialog.buildAlertDialog(1, _isReturn, false);
                            swipeDialog.setTitle(mRes.getString(R.string.error_defualt));
                            swipeDialog.setMessage(mRes.getString(R.string.Use_Card_Reader));
                            swipeDialog.setSingleOnCickListener(mRes.getString(R.string.Ok), null);
                            swipeDialog.show();
                            setTransFieldsVisibility(true);
                            return;
                        }else{
                            // Each 'F' in the reader's number becomes '0' before display.
                            _cardNumber.setText(s.replace('F', '0'));
                            if(!Globals.brand.equalsIgnoreCase("SetPay"))
                                ((View)_cardNumber.getParent()).setVisibility(View.VISIBLE);
                            _cardNumber.setEnabled(false);
                            // The "****" expiry is skipped by the expiry check in validation
                            // because it starts with '*'.
                            _expDate.setText("****");
                            _expDate.setEnabled(false);
                            _bin = Utils.getBin(s);

                            try{
                                hideCardAnimation();
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                            if ((processingDialog != null))
                                processingDialog.dismiss();
                            boolean isReturn = _transaction.getTransactionType().equals("Return");
                            String title = isReturn ? mRes.getString(R.string.Return_Confirmation) : mRes
                                    .getString(R.string.Confirmation);
                            String confirmStr = getConfimationMessage()[0];

                            if (returnDialog == null) {
                                returnDialog = new SPAlertDialog(CreditTransactionActivity.this);
                            }
                            returnDialog.buildAlertDialog(3, _isReturn, false);
                            returnDialog.setTitle(title);
                            returnDialog.setMessage(confirmStr);
                            returnDialog.setAcceptOnCickListener(mRes.getString(R.string.Ok),
                                    new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            returnDialog.dismiss();
                                            if(validateFields()){
                                                // Before submitting, the transaction id takes the
                                                // sequence number: padded to 9 for versions other
                                                // than "1.0"; for "1.0" the id's last three
                                                // characters are replaced with the number padded to
                                                // 3.
                                                String sequenceNum = Globals.getSetting(mContext, "SequenceNumber");
                                                if (!_transaction.getVersion().equals("1.0")) {
                                                    _transaction.setTransactionId(Utils.leftPad(9, '0', sequenceNum));
                                                } else {
                                                    String t_id = _transaction.getTransactionId();
                                                    t_id = t_id.substring(0, t_id.length() - 3);
                                                    t_id = t_id + Utils.leftPad(3, '0', sequenceNum);
                                                    _transaction.setTransactionId(t_id);
                                                }
                                                processSubmit();
                                            }
                                        }
                                    });
                            returnDialog.setCancelOnCickListener(mRes.getString(R.string.Cancel),
                                    new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            returnDialog.dismiss();
                                            reCreateActivity(true);
                                        }
                                    });
                            if (!returnDialog.isShowing())
                                returnDialog.show();

                        }
                    }
                });



            } else {
                // Sales keep the raw EMV data and PIN data, which setupTenderSpecificTransaction
                // copies into the transaction.
                _emvData = emvData.getRawEMVData();
                _pinData = emvData.getPinData();
                _isPinTransaction = false;
                emvState = emvData.getEMVState();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _cardNumber.setText(s.replace('F', '0'));
                        // Processor 16 treats a report that follows online authorisation as an
                        // approval.
                        if (Globals.getSettingInt(CreditTransactionActivity.this, "Processor") == 16 && previousEMVState == EMVState.ONLINE_AUTH_REQUIRED){
                            emvState = EMVState.APPROVAL;
                        }

                        if (emvState == EMVState.APPROVAL) {
                            try{
                                if ((processingDialog != null))
                                    processingDialog.dismiss();
                            }catch(Exception e){

                            }
                            // An approval after online authorisation hands off to the base class
                            // with onActivityResult(100, 0, null); an approval without it asks for
                            // removal and idles the reader.
                            if (previousEMVState == EMVState.ONLINE_AUTH_REQUIRED) {
                                String response = _transaction.getResponse();
                                if (_transaction.getResponseCode().equals("000") || _transaction.getResponseCode().equals("094"))
                                    response += ": " + _transaction.getApprovalCode();
                                if (_transaction.getAVSResponse() != (char) 0) {
                                    response += Globals.NEWLINE + "AVS Resp: " + _transaction.getAVSResponseText();
                                }
                                if (_transaction.getCVVResponse() != (char) 0) {
                                    response += Globals.NEWLINE + "CVV Resp: " + _transaction.getCVVResponseText();
                                }
                                previousEMVState = emvState;
                                _cancelPeripheralListener = true;
                                CreditTransactionActivity.super.onActivityResult(100, 0, null);
                                return;
                            } else {
                                showCardAnimation(REMOVE);
                                PeripheralDevice swiper = DeviceUtils.getSwiper();
                                if (swiper != null) {
                                    swiper.sendTextMessage(mRes.getString(R.string.Please_Remove_Card));
                                    swiper.sendIdleMessage();
                                }
                                previousEMVState = emvState;
                                _cancelPeripheralListener = true;
                            }
                        } else if (emvState == EMVState.ONLINE_AUTH_REQUIRED) {
                            // Online authorisation needed: the card must stay in, RBM shows its
                            // account selection and others redo the layout, and the block after
                            // this chain opens the confirmation.
                            PeripheralDevice swiper = DeviceUtils.getSwiper();
                            if (swiper != null && swiper.isConnected()) {
                                swiper.sendTextMessage(mRes.getString(R.string.Please_Do_Not_Remove_Card));
                            }
                            previousEMVState = emvState;
                            if (Globals.brand.equals("RBM"))
                                rbm_accountSelection();
                            else
                                doTenderSpecificLayout();
                        } else if (emvState == EMVState.DECLINE) {
                            try{
                                if ((processingDialog != null))
                                    processingDialog.dismiss();
                            }catch(Exception e){

                            }
                            // A decline sets response code "FFF" with the declined text. After
                            // online authorisation a dialog shows it and its OK hands off to the
                            // base class; otherwise the reader asks for removal.
                            _transaction.setResponse(mRes.getString(R.string.EMV_Card_Declined));
                            _transaction.setResponseCode("FFF");
                            if (previousEMVState == EMVState.ONLINE_AUTH_REQUIRED) {
                                shouldClearPending = false;
                                String response = _transaction.getResponse();
                                if (_transaction.getResponseCode().equals("000") || _transaction.getResponseCode().equals("094"))
                                    response += ": " + _transaction.getApprovalCode();
                                if (_transaction.getAVSResponse() != (char) 0) {
                                    response += Globals.NEWLINE + "AVS Resp: " + _transaction.getAVSResponseText();
                                }
                                if (_transaction.getCVVResponse() != (char) 0) {
                                    response += Globals.NEWLINE + "CVV Resp: " + _transaction.getCVVResponseText();
                                }
                                PeripheralDevice swiper = DeviceUtils.getSwiper();
                                if (swiper != null && swiper.isConnected()) {
                                    swiper.sendTextMessage(response);
                                }
                                final SPAlertDialog declineDialog = new SPAlertDialog(CreditTransactionActivity.this);
                                declineDialog.buildAlertDialog(1, _isReturn, false);
                                declineDialog.setTitle(mRes.getString(R.string.error_defualt));
                                declineDialog.setMessage(response);
                                declineDialog.setSingleOnCickListener(mRes.getString(R.string.Ok), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        showCardAnimation(REMOVE);
                                        PeripheralDevice swiper = DeviceUtils.getSwiper();
                                        if (swiper != null) {
                                            swiper.sendTextMessage(mRes.getString(R.string.Please_Remove_Card));
                                            swiper.sendIdleMessage();
                                        }
                                        previousEMVState = emvState;
                                        _cancelPeripheralListener = true;
                                        CreditTransactionActivity.super.onActivityResult(100, 0, null);
                                        declineDialog.dismiss();

                                    }
                                });
                                declineDialog.show();
                                return;
                            } else {
                                showCardAnimation(REMOVE);
                                PeripheralDevice swiper = DeviceUtils.getSwiper();
                                if (swiper != null) {

                                    swiper.sendTextMessage(mRes.getString(R.string.Please_Remove_Card));
                                    swiper.sendIdleMessage();
                                }
                                previousEMVState = emvState;
                                _cancelPeripheralListener = true;
                            }
                        } else if (emvState == EMVState.PERFORM_FALLBACK) {
                            // Fallback to swipe: listening restarts, the listener is kept, and
                            // unless the swipe prompt is already up a dialog and the SWIPE prompt
                            // are shown.
                            previousEMVState = emvState;
                            fallBackMode = true;
                            _isEMV = false;
                            if ((processingDialog != null))
                                processingDialog.dismiss();
                            DeviceUtils.cancelSwipeListener();
                            DeviceUtils.setSwipeListener(CreditTransactionActivity.this);
                            PeripheralDevice swiper = DeviceUtils.getSwiper();
                            if (swiper != null && swiper.isConnected()) {
                                swiper.sendTextMessage(mRes.getString(R.string.Use_Card_Reader));
                            }
                            stopCardAnimation();
                            _cancelPeripheralListener = false;
                            if(!isSwipeShowing){
                                SPAlertDialog swipeDialog = new SPAlertDialog(CreditTransactionActivity.this);
                                swipeDialog.buildAlertDialog(1, _isReturn, false);
                                swipeDialog.setTitle(mRes.getString(R.string.error_defualt));
                                swipeDialog.setMessage(mRes.getString(R.string.Use_Card_Reader));
                                swipeDialog.setSingleOnCickListener(mRes.getString(R.string.Ok), null);
                                swipeDialog.show();

                                showCardAnimation(SWIPE);
                                return;
                            }

                        } else if (emvState == EMVState.USER_CANCELLED) {
                            // Cancel and errors reset with the removal wait; for RBM after online
                            // authorisation with a pending transaction, the reader first shows
                            // Transaction_Reversed.
                            previousEMVState = emvState;
                            reCreateActivity(true);
                            return;
                        } else if (emvState == EMVState.ERROR_OCCURRED) {
                            if (Globals.brand.equalsIgnoreCase("RBM") && previousEMVState == EMVState.ONLINE_AUTH_REQUIRED) {
                                if(Globals.getPendingTransaction(CreditTransactionActivity.this) != null){
                                    PeripheralDevice swiper = DeviceUtils.getSwiper();
                                    if (swiper != null && swiper.isConnected()) {
                                        swiper.sendTextMessage(mRes.getString(R.string.Transaction_Reversed));
                                    }
                                }
                                previousEMVState = emvState;
                                reCreateActivity(true);
                                return;
                            } else  {
                                previousEMVState = emvState;
                                reCreateActivity(true);
                                return;
                            }
                        }

                        // Runs after the chain for ONLINE_AUTH_REQUIRED only: shows the number
                        // read-only (hidden for SetPay), loads the bin and opens the confirmation.
                        if (emvState == EMVState.ONLINE_AUTH_REQUIRED) {
                            if(!Globals.brand.equalsIgnoreCase("SetPay")){
                                ((View)_cardNumber.getParent()).setVisibility(View.VISIBLE);
                                _cardNumber.setEnabled(false);
                                _expDate.setText("****");
                                _expDate.setEnabled(false);
                            }else{
                                ((View)_cardNumber.getParent()).setVisibility(View.GONE);
                                ((View)_expDate.getParent()).setVisibility(View.GONE);
                                ((View)_grandTotal.getParent()).setVisibility(View.GONE);
                            }
                            _bin = Utils.getBin(s);
                            if ((processingDialog != null))
                                processingDialog.dismiss();
                            TextView submitBttn = (TextView) findViewById(R.id.submit);
                            if(Globals.brand.equalsIgnoreCase("SetPay"))
                                submitBttn.setText(mRes.getString(R.string.continue_submit_bttn));
                            else
                                submitBttn.setText(mRes.getString(R.string.Submit));
                            showConfirmEmvTransaction();
                        }
                    }
                });
            }
        } else {
            // A null report only shows an alert and changes no state.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SPAlertDialog spAlertDialog = new SPAlertDialog(CreditTransactionActivity.this);
                    spAlertDialog.buildAlertDialog(1, _isReturn, false);
                    spAlertDialog.setTitle("EMV Data NULL");
                    spAlertDialog.hideHeaders(false,true);
                    spAlertDialog.setSingleOnCickListener(mRes.getString(R.string.Ok), null);
                    spAlertDialog.show();
                }
            });
        }
    }

    @Override
    public void p2peStateAvailable(PeripheralDevice.P2PEState p2PEState) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (_receiver != null) // none when onResume closed the screen before registering it
            unregisterReceiver();

        // GPS updates are stopped if Globals.gps exists.
        if (Globals.gps != null)
            Globals.gps.disableUpdates();
    }

    @Override
    public void configFileVersionsAvailable(int selectedBitmap) {
    }

  /* ******************************************************************************************
   * *********************************************************************************************
   * ********************   Transaction TYPE SELECTION TABS  ****************************
   * *******************************************************************************************
   * ******************************************************************************************
   */
  public void transactionTypeSelectionTabs(View view)
  {
    View saleHint = null;
    View returnHint = null;
    ActionBar actionBar = getSupportActionBar();
    TextView saleBttn = (TextView)findViewById(R.id.submit);
    
    try {
      saleHint = (View)findViewById(R.id.saleSelectedIndicator);
      returnHint = (View)findViewById(R.id.returnSelectedIndicator);
    } catch (Exception e) {
    }
    
    // The sale tab selects type string 1 and the return tab type string 6; both zero the sale
    // amount, so callers that keep an amount set it afterwards. Both indicator views must exist,
    // as they are used without null checks.
    if (view.getId() == R.id.spain_sale_bttn) // Sale Tab is Clicked
    {
      _isReturn = false;
      _saleAmount.setText(Utils.formatCurrency(0));
      _transaction.setTransactionType(CreditCardCommon.getTransactionTypeString(1));
      saleHint.setVisibility(View.VISIBLE);
      returnHint.setVisibility(View.INVISIBLE);
      saleBttn.setText(mRes.getString(R.string.Continue));
      
      Utils.setBackground(saleBttn, mRes.getDrawable(R.drawable.blue_selector));
      actionBar.setIcon(getResources().getDrawable(R.drawable.icon_sup));
      
      // HostNameIndex 0 with toggleTestModeBanners "1" gives the normal blue or purple bar;
      // otherwise the background is left as it is.
      if (Globals.getSettingInt(this, "HostNameIndex") == 0 && Globals.getSetting(this, "toggleTestModeBanners").equals("1")) {
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_background));
      }

      // Taxes show on sales; on returns they are hidden and the percent zeroed.
      setTaxesVisibility(true);
    } else if (view.getId() == R.id.spain_return_bttn) // Return Tab is Clicked
    {
      _isReturn = true;
      _saleAmount.setText(Utils.formatCurrency(0));
      _transaction.setTransactionType(CreditCardCommon.getTransactionTypeString(6));
      saleHint.setVisibility(View.INVISIBLE);
      returnHint.setVisibility(View.VISIBLE);
      saleBttn.setText(mRes.getString(R.string.Return_Bttn));
      Utils.setBackground(saleBttn, mRes.getDrawable(R.drawable.purple_selector));
      actionBar.setIcon(getResources().getDrawable(R.drawable.return_icon));
      if (Globals.getSettingInt(this, "HostNameIndex") == 0 && Globals.getSetting(this, "toggleTestModeBanners").equals("1")) {
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_purple_background));
      }
      setTaxesVisibility(false);
    }
  }

  @Override
  protected void determineActionBarTheme()
  {

    ActionBar bar = getSupportActionBar();

    // That setting pair picks normal colours; any other combination uses the test-mode banner and
    // mustard indicators.
    if (Globals.getSettingInt(this, "HostNameIndex") == 0 && Globals.getSetting(this, "toggleTestModeBanners").equals("1")) {
      bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_background));
      Utils.setBackground(findViewById(R.id.saleSelectedIndicator), new ColorDrawable(mRes.getColor(R.color.setpay_actionbar_blue)));
      Utils.setBackground(findViewById(R.id.returnSelectedIndicator), new ColorDrawable(mRes.getColor(R.color.setpay_royal_purple)));
    } else {
      bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.test_mode_banner));
      Utils.setBackground(findViewById(R.id.saleSelectedIndicator), new ColorDrawable(mRes.getColor(R.color.setpay_test_mode_mustard)));
      Utils.setBackground(findViewById(R.id.returnSelectedIndicator), new ColorDrawable(mRes.getColor(R.color.setpay_test_mode_mustard)));
    }

    TextView saleBttn = (TextView)findViewById(R.id.submit);

    // Screens not launched through the intent return to the Sale tab here, on create and on each
    // resume.
    if (saleBttn != null && !_isLaunchedThroughIntent) {
      Button saleTabBttn = (Button)findViewById(R.id.spain_sale_bttn);
      transactionTypeSelectionTabs(saleTabBttn);
    }

    // Enabling and then disabling home-as-up leaves it off; isResumeDABT limits this to once per
    // resume.
    if (isResumeDABT) {
      bar.setDisplayHomeAsUpEnabled(true);
      bar.setDisplayHomeAsUpEnabled(false);
      isResumeDABT = false;
    }

  }

  /* *******************************************************************************************
   * ********************* APPROVED TRANSACTION DIALOG ****************************************
   * *******************************************************************************************
   */
  private void approvedTransactionDialog(final Transaction tran, final boolean signatureCaptured, final Intent data, CreditTransactionActivity obj)
  {
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    String responseMessage = tran.getResponse();

    // The reader gets the plain response before the approval code and AVS/CVV lines are added for
    // the screen.
    PeripheralDevice swiper = DeviceUtils.getSwiper();
    if (swiper != null && swiper.isConnected()) {
      swiper.sendTextMessage(responseMessage);
    }

    if (tran.getResponseCode().equals("000") || tran.getResponseCode().equals("094")) {
      responseMessage = responseMessage + ": " + tran.getApprovalCode();
    }
    // AVS and CVV presence is checked on _transaction, while their text comes from tran.
    if (_transaction.getAVSResponse() != '\0') {
      responseMessage = responseMessage + Globals.NEWLINE + "AVS Resp: " + tran.getAVSResponseText();
    }
    if (_transaction.getCVVResponse() != '\0') {
      responseMessage = responseMessage + Globals.NEWLINE + "CVV Resp: " + tran.getCVVResponseText();
    }

    // Hand the result back to the launching app
    if (_isLaunchedThroughIntent) {
      // last4 is empty when the number has fewer than 4 characters.
      String cardNumber = tran.getCardNumber();
      String last4 = cardNumber.length() >= 4 ? cardNumber.substring(cardNumber.length() - 4) : "";
      Intent resultIntent = new Intent();
      Bundle extras = new Bundle();
      extras.putString("last4", last4);
      extras.putString("cardHolderName", tran.getFullName());
      extras.putString("responseCode", tran.getResponseCode());
      extras.putString("caTransactionId", tran.getTransactionId());
      extras.putString("referenceNumber", tran.getReferenceNumber());
      extras.putString("approvalCode", tran.getApprovalCode());
      extras.putString("authorizedAmt", tran.getAuthorizedAmount());
      resultIntent.putExtras(extras);
      setResult(RESULT_OK, resultIntent);
    }

    // Receipt choices are bit flags: 8 print, 4 SMS, 2 email. Element 0 of the Vector is the
    // current set and each tap XORs its bit, so email then print gives 2 then 10, and email again
    // gives 8.
    int receiptOptions = 0;
    final Vector<Integer> bytes = new Vector<>();
    bytes.add(receiptOptions);

    final SPAlertDialog dialog = new SPAlertDialog(this);
    dialog.buildAlertDialog(4, _isReturn, false);
    dialog.hideHeaders(true, false);
    dialog.setMessage(responseMessage);
    
    if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
      dialog.disbaleSMSOption();
    }

    dialog.setSMSOnCickListener(new View.OnClickListener() {
      public void onClick(View v)
      {
        runOnUiThread(new Runnable() {
          public void run() {
            int temp = bytes.get(0);
            temp = temp ^ 4;
            dialog.setSelectedReceiptOption(4, temp);
            // add(0, ...) inserts at the front, so get(0) reads the newest value.
            bytes.add(0, temp);
          }
        });
      }
    });
    dialog.setMailOnCickListener(new View.OnClickListener() {
      public void onClick(View v)
      {
        int temp = bytes.get(0);
        temp = temp ^ 2;
        dialog.setSelectedReceiptOption(2, temp);
        bytes.add(0, temp);

      }
    });
    dialog.setPrintOnCickListener(new View.OnClickListener() {
      public void onClick(View v)
      {
        // Print can only be selected with a connected printer.
        if (!DeviceUtils.isPrinterConnected()) {
          SPAlertDialog noPrinterDialog = new SPAlertDialog(CreditTransactionActivity.this);
          noPrinterDialog.buildAlertDialog(1, false, true);
          noPrinterDialog.setTitle(mRes.getString(R.string.error_defualt));
          noPrinterDialog.setMessage(mRes.getString(R.string.error_no_printer));
          noPrinterDialog.setSingleOnCickListener(mRes.getString(R.string.Ok), null);
          noPrinterDialog.show();
        } else {
          int temp = bytes.get(0);
          temp = temp ^ 8;
          dialog.setSelectedReceiptOption(8, temp);
          bytes.add(0, temp);
        }
      }
    });

    dialog.setRcptAcceptOnCickListener(mRes.getString(R.string.Yes), new View.OnClickListener() {
      public void onClick(View v)
      {
        // Yes needs at least one option; otherwise a toast asks for one.
        if (bytes.get(0) != 0) {
          receiptOptionSelected(bytes.get(0), tran, signatureCaptured, data);
          dialog.dismiss();
        } else {
          runOnUiThread(new Runnable() {
            public void run() {
              Toast.makeText(CreditTransactionActivity.this, "Select an option", Toast.LENGTH_LONG).show();
            }
          });
        }
      }
    });

    dialog.setRcptCancelOnCickListener(mRes.getString(R.string.No), new View.OnClickListener() {
      public void onClick(View v)
      {
        dialog.dismiss();
        // No resets, waiting for removal unless a swipe was submitted, and also when a return was
        // read from an inserted card.
        boolean isReturn = false;
        // checking for the waitRemoveCard state
        if (!_isEMV && _isReturn && _isCardInserted) {
          isReturn = true;
        }

        reCreateActivity(!submitSwipe || isReturn);
      }
    });
    dialog.show();
  }

  /**
   * Handles options chosen on approved transaction dialog
   * 
   * @param optionsSelected - Options flags
   * @param tran
   * @param signatureCaptured
   * @param data
   */
  protected void receiptOptionSelected(int optionsSelected, final Transaction tran, boolean signatureCaptured, Intent data)
  {
    // Print sends the merchant receipt, with the captured signature when there is one, then the
    // customer receipt; the bit is cleared, and if nothing else was chosen the screen resets.
    if ((optionsSelected & 8) != 0) {
      DeviceUtils.loadReceiptLogos(this);
      if (signatureCaptured) {
        byte[] signature = null;
        int width = 0;
        int height = 0;
        if (data != null) {
          signature = data.getByteArrayExtra("signature");
          width = data.getIntExtra("width", 0);
          height = data.getIntExtra("height", 0);
        }
        Utils.printMerchantReceipt(this, tran, true, signature, width, height);
      } else {
        Utils.printMerchantReceipt(this, tran, true);
      }
      Utils.printCustomerReceipt(this, tran, true);
      
      optionsSelected = optionsSelected ^ 8;
      if (optionsSelected == 0)
        reCreateActivity(shouldDialogDisplay());

    }
    // SMS takes precedence over email, and the remaining flags travel as receiptOptions: 14
    // prints, then sends SMS with receiptOptions 2.
    if ((optionsSelected & 4) != 0) {
      if (data == null) {
        data = new Intent();
      }
      data.putExtra("transaction", tran.toString());
      data.putExtra("isSMS", true);
      optionsSelected = optionsSelected ^ 4;
      data.putExtra("receiptOptions", optionsSelected);
      Utils.generateSMSEMailReceipts(this, this, data);

    } else if ((optionsSelected & 2) != 0) {
      if (data == null) {
        data = new Intent();
      }
      data.putExtra("transaction", tran.toString());
      data.putExtra("isSMS", false);
      optionsSelected = optionsSelected ^ 2;
      data.putExtra("receiptOptions", optionsSelected);
      Utils.generateSMSEMailReceipts(this, this, data);
    }

  }

  /**
   * Starts recreation of the activity.
   * 
   */
  public void handleMessage(Message msg)
  {
    // Resets, waiting for removal when in chip mode.
    reCreateActivity(_isEMV);
  }

  /*********************************************************************************************************
   * 
   * @param showDialog
   *          -> Boolean
   * 
   *          -> Whether the remove card animation may be shown before the fields are reset
   * 
   *******************************************************************************************************/
  public void reCreateActivity(final boolean showDialog)
  {
    Log.d("CRASHFINDER", "recreateactivity");
    // The work is posted to the UI thread, so reader callbacks may call this. With showDialog and
    // a card that may still be in, the REMOVE prompt shows and recreateOnRemove lets
    // emvCardRemoved finish the reset; otherwise reLauncher resets now.
    runOnUiThread(new Runnable() {
      public void run()

      {
        // EMV data is cleared first so a following submit cannot reuse it.
        _emvData = "";
        dismissAllDialogs();

        // An inserted card gets a removal message on the reader whichever branch follows.
        if (_isCardInserted) {
          try {
            PeripheralDevice device = DeviceUtils.getSwiper();
            if (device != null && device.isConnected())
              device.sendTextMessage(mRes.getString(R.string.Please_Remove_Card));
          } catch (Exception e) {
          }

        }

        // In a return transaction the card can still be inserted while _isEMV is false;
        // the card animation is shown in that case too
        boolean isReturn = false;
        if (_isEMV == false && _isReturn && _isCardInserted) {
          isReturn = true;
        }

        // show the card animation and wait for the card to be removed
        if ((_isEMV || isReturn == true) && showDialog) {
          _cardNumber.setText("");
          _expDate.setText("");
          ((View)_cardNumber.getParent()).setVisibility(View.GONE);
          // Card already out: the call repeats with false, posting a second run that goes straight
          // to reLauncher.
          if (_isCardRemoved) {
            reCreateActivity(false);
          } else {
            showCardAnimation(REMOVE);
            recreateOnRemove = true;
          }
        } else {
          // _isEMV is set before reLauncher, so the next transaction starts in chip mode.
          _isEMV = true;
          reLauncher();
        }

      }
    });
  };

  /*
   * reLauncher() : Relaunch the activity and initialise the Transaction fields with the empty value
   */
  private void reLauncher()
  {
    if (_isLaunchedThroughIntent) {
      exitApp();
    }
    Log.d("CRASHFINDER", "relauncher");
    DeviceUtils.cancelSwipeListener();
    DeviceUtils.setSwipeListener(this);
    PeripheralDevice swiper = DeviceUtils.getSwiper();
    // Only MiuraManager readers get the abort, idle and swipe-state reset.
    if (swiper != null && swiper instanceof MiuraManager) {
      swiper.sendAbortCommand();
      swiper.sendIdleMessage();
      ((MiuraManager)swiper).resetArmCardSwipeState();
    }

    isSignatureRequired = false;
    submitSwipe = false;
    isProcessing = false;
    isNFC = false;

    // A new transaction with the sequence number padded to 9 as its id, sale type and tender type
    // 4.
    _transaction = new Transaction();
    _transaction.setTransactionId(Utils.leftPad(9, '0', Globals.getSetting(this, "SequenceNumber")));
    _transaction.setTransactionType(CreditCardCommon.getTransactionTypeString(1));
    _transaction.setTenderType(4);

    setTransFieldsVisibility(true);

    mSetPayNote.setText("");
    _saleAmount.setEnabled(true);
    _saleAmount.setFocusable(true);
    fallBackMode = false;

    // Debug builds raise the test amount by 0.01 on each reset.
    if (Globals.DEBUG) {
      debugAmount += .01;
      _saleAmount.setText("" + debugAmount);
    } else {
      _saleAmount.setText(Utils.formatCurrency("0.00"));
    }
    _saleAmount.requestFocus();
    _saleAmount.setFocusableInTouchMode(true);

    _cardNumber.setText("");

    recreateOnRemove = false;
    isInsertShowing = false;
    isSwipeShowing = false;

    _confirmationDisplayed = false;

    // Leaving the return tab, the button text, colour and icon go back to sale.
    if (_isReturn) {
      ActionBar actionBar = getSupportActionBar();
      TextView saleBttn = (TextView)findViewById(R.id.submit);
      saleBttn.setText(mRes.getString(R.string.Continue));
      Utils.setBackground(saleBttn, mRes.getDrawable(R.drawable.blue_selector));
      actionBar.setIcon(getResources().getDrawable(R.drawable.icon_sup));
    }

    // The transaction type is reset to sale
    _isReturn = false;


    // Show the Tax data on the transaction
    boolean enabledTaxes = Globals.isSettingOn(this, "TaxPrompt");
    // With TaxPrompt on, the selected tax percent and the new transaction's tax amount are shown
    // again and the label follows TaxPromptTextIndex; a percent that fails to parse is logged as
    // Invalid_Tax_Percent.
    if (enabledTaxes) {
      String taxPercent;
      taxPercent = _SPTaxes.get(_taxSelector.getSelectedItemPosition()).getTaxPercent();
      try {
        int taxPercentInCents = (int)(Math.round(Double.parseDouble(taxPercent) * (int)Math.pow(10, Globals.numberOfDecimals)));
      } catch (Exception e) {
        Globals.logMessage(this, mRes.getString(R.string.Invalid_Tax_Percent));
        e.printStackTrace();
      }
      _taxPercent.setText(Utils.formatCurrency(taxPercent));
      _taxAmount.setText(Utils.formatCurrency(_transaction.getTaxAmount()));

      int index = Globals.getSettingInt(this, "TaxPromptTextIndex");
      ((TextView)findViewById(R.id.taxAmountLbl)).setText(SettingsConstants.taxChoicesText[index]);
    }

    try {
      ((View)_cardNumber.getParent()).setVisibility(View.GONE);
    } catch (Exception e) {
      e.printStackTrace();
    }

    _expDate.setText("");
    
    // The Sale tab is shown as selected
    try {
      findViewById(R.id.saleSelectedIndicator).setVisibility(View.VISIBLE);
      findViewById(R.id.returnSelectedIndicator).setVisibility(View.INVISIBLE);

      hideCardAnimation();
    } catch (Exception e) {
      
    }

  }

  /**
   * Detaches the reader's listener, then on a new thread connects all peripherals, restarts
   * listening and, when enabled, starts auto reconnect; the indicator is refreshed 3 s later.
   */
  private synchronized void connectAllDevices()
  {
    
    PeripheralDevice swiper = DeviceUtils.getSwiper();
    if (swiper != null) {
      DeviceUtils.getSwiper().setPeripheralDeviceListener(null);
    }
    
    // The Handler binds to the calling thread's looper, so the delayed refresh runs on that
    // thread.
    final Handler handler = new Handler();
        
        new Thread() {
          public void run()
          {
            if (Globals.DEBUG) {
              Log.d("DEBUG", "connecting all devices");
            }
            
            
            try {
              DeviceUtils.connectAllPeripheralDevices(CreditTransactionActivity.this, CreditTransactionActivity.this, false);
              
              if (swiper != null) {
                DeviceUtils.getSwiper().startListeningForData();
              }
              
              // This block runs only when the BluetoothAutoReconnect setting is 1 (on).
              if (Globals.getSettingInt(Globals.context, "BluetoothAutoReconnect") == 1) {
                // When BluetoothAutoReconnect is 1, a dialog receiver is registered, a connected
                // reader is updated once, and isAutoReconnect stops the second update below.
                SPAlertBroadCastRecieverDialog = new SPAlertDialog(mContext);
                SPAlertBroadCastRecieverDialog.registerDialogRequestIntentFilter(CreditTransactionActivity.this);
                if (DeviceUtils.getSwiper() != null && DeviceUtils.getSwiper().isConnected()) {
                  DeviceUtils.doPeripheralUpdate(CreditTransactionActivity.this);
                }
                
                DeviceUtils.startAutoReconnect(CreditTransactionActivity.this, CreditTransactionActivity.this, false);
                isAutoReconnect = true;
              }
            } catch (Exception e) {
              e.printStackTrace();
            }
            
            PeripheralDevice swiper = DeviceUtils.getSwiper();
            if (DeviceUtils.getSwiper() != null && swiper.isConnected() && !isAutoReconnect) {
              DeviceUtils.doPeripheralUpdate(CreditTransactionActivity.this);
            }

            
            handler.postDelayed(new Runnable() {
              public void run()
              {
                refreshBTNofication();
              }
            }, 3000);

            
          }

        }.start();

  }

	/**
	 * Passes messages to classObj.handleMessage, which resets the screen.
	 */
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			CreditTransactionActivity.this.classObj.handleMessage(msg);
		}
	}

	// Drops the connection indicator once the connected peripheral stops responding
	private class btCheckTask extends TimerTask {

		/**
		 * Runs on the timer thread every 20 s. The printer is checked first, then a separate
		 * connected reader, then the taxi meter; if the meter is missing or shared with printer or
		 * reader, the indicator goes off.
		 */
		@Override
		public void run() {
			if (Globals.DEBUG) {
				Log.d(getClass().getName(),
						"btCheckTask - checking bluetooth status");
			}
			boolean needsDisable;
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
				CreditTransactionActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						CreditTransactionActivity.this.disableBTIndicator();

					}
				});
			}
		}
	}

	/**
	 * Registered once on the application context, so unregisterReceiver must use that context as
	 * well; onDestroy removes it.
	 */
	private synchronized void registerReceiver() {
		if (_receiver == null) {
			Log.d(TAG, "Registering Receiver");
			_receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					final String action = intent.getAction();
					Bundle bundle = intent.getExtras();
					// The device extra is read for both actions, which carry it.
					final BluetoothDevice device = bundle
							.getParcelable("android.bluetooth.device.extra.DEVICE");
					final PeripheralDevice swiper = DeviceUtils.getSwiper();
					final PeripheralDevice printer = DeviceUtils.getPrinter();
					runOnUiThread(new Runnable() {
						public void run() {
							// On disconnect with setup complete, the screen resets and a toast
							// reports it; then the matching reader or printer is disconnected with
							// auto reconnect allowed, and when reader and printer are one object a
							// single disconnect is done.
							if (action
									.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
								if (Globals.isPeripheralConfigComplete
										&& Globals.isRKIComplete
										&& Globals.isUpdatePeripheralComplete) {
									reCreateActivity(false);
									Toast.makeText(mContext,mContext.getString(R.string.bluetooth_connect_lost),
												Toast.LENGTH_LONG).show();
								}
								if (swiper == printer) {
									if (swiper != null) {
										if (swiper.getDeviceAddress().equals(
												device.getAddress())) {
											Log.d(TAG,
													"Disconnecting swiper == printer");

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
							// On connect the indicator turns on if the device matches the reader
							// or printer address.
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
	 * Clearing the field lets registerReceiver register again later.
	 */
	private synchronized void unregisterReceiver() {
		Log.d(TAG, "Unregistering Receiver");
		getApplicationContext().unregisterReceiver(_receiver);
		_receiver = null;
	}

	/**
	 * Opens the confirmation for the current card.
	 */
	private void showConfirmEmvTransaction() {
		Log.d(TAG, "card start confirm");
		// && binds tighter than ||, so this reads (ONLINE_AUTH_REQUIRED and not yet shown) or
		// fallBackMode or submitSwipe; only the online case is limited to one showing.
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
			// A swiped card does not get the keep-card-in message.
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
					if (validateFields()) {
						// A swipe taken from a prompt gets a fresh transaction id from the
						// sequence number before submit: for version "1.0", a 12-character id
						// keeps its first 9 and gains the number padded to 3.
						if (submitSwipe && isInsertShowing) {
							String sequenceNumber = Globals.getSetting(mContext, "SequenceNumber");
							if (!_transaction.getVersion().equals("1.0")) {
								_transaction.setTransactionId(Utils.leftPad(9, '0', sequenceNumber));
							} else {
								// the last three digits of the id carry the sequence number
								String transID = _transaction.getTransactionId();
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
			// Cancel asks for removal and resets with the removal wait.
			confirmEmvTransDialog.setCancelOnCickListener(mRes.getString(R.string.emv_cancel_popup),
					new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PeripheralDevice cardSwiper = DeviceUtils.getSwiper();
					if (cardSwiper != null && cardSwiper.isConnected()) {
						cardSwiper.sendTextMessage(mRes.getString(R.string.Please_Remove_Card));
					}
					reCreateActivity(true);
					confirmEmvTransDialog.dismiss();
				}
			});
			confirmEmvTransDialog.show();
		}
	}

	/**
	 * Closes each dialog this screen may have up. dismissDialog throws for an id with no managed
	 * dialog, which the catches absorb; returnDialog is dropped so the next return builds a new
	 * one.
	 */
	private void dismissAllDialogs() {
		try {
			dismissDialog(DIALOG_EMV_CONTINUE_PROCESSING);
		} catch (Exception e) {
		}
		try {
			dismissDialog(DIALOG_EMV_PROCESSING);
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
	 * True when a reset should wait for card removal: no swipe was submitted and the screen is in
	 * chip mode or a return was read from an inserted card.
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
			// A fully transparent background hides the previous frame.
			cardAnimationImage.setBackgroundColor(Color.parseColor("#00000000"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows one prompt full screen over the form and sends its text to the reader. With a card
	 * already inserted, INSERT_SWIPE and INSERT start the EMV transaction instead.
	 */
	private void showCardAnimation(int type) {
		Log.d("CRASHFINDER", "showcardanimation");
		try {
			// For INSERT and INSERT_SWIPE, an already inserted card skips the prompt and starts the
			// transaction directly.
			if (type == INSERT_SWIPE) {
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
			} else if (type == INSERT) {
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
			} else if (type == SWIPE) {
				// SWIPE sets both prompt flags, so dataAvailable accepts the swipe.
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
			} else if (type == PIN) {
				// PIN Required
				PeripheralDevice cardSwiper = DeviceUtils.getSwiper();
				if (cardSwiper != null && cardSwiper.isConnected()) {
					cardSwiper.sendTextMessage(mRes
							.getString(R.string.animation_enter_pin));
				}
				cardAnimationLabel
						.setText(mRes.getString(R.string.animation_enter_pin));
				cardAnimationImage.setBackgroundResource(R.drawable.emv_pin);
			} else if (type == REMOVE) {
				// Remove Card
				if ( _isCardRemoved || submitSwipe) {
					// No removal prompt when the card is already out or was swiped.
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
			// Tabs, form, instructions and tax controls are hidden while the prompt is up.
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
			// The prompt drawable is cast to AnimationDrawable and started; a failure anywhere in
			// this block is caught and logged.
			splashAnimation = (AnimationDrawable) cardAnimationImage
					.getBackground();
			splashAnimation.start();
			setTransFieldsVisibility(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.gc();
	}

	/**
	 * Hides the prompt and restores the form on the UI thread.
	 */
	private void hideCardAnimation() {
		try {
			Log.d("CRASHFINDER", "HIDECARDANIMATION");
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
			// The finally block runs at once on the calling thread: if the insert prompt was up
			// outside fallback and swipe, it clears the flag and starts the EMV transaction.
			// Callers that only want the prompt gone must clear isInsertShowing first, as
			// reLauncher does.
			if (isInsertShowing && !fallBackMode && !submitSwipe) {
				isInsertShowing = false;
				startEMVTransaction();
			}
		}
	}
	
	/**
	 * Turns the indicator on and schedules btCheckTask; does nothing while a timer exists.
	 */
	private void enableBTIndicator() {
		if (btTimer == null) {
			setBTColorNotification(true);
			btTimer = new Timer();
			btTimer.purge();
			// check every 20s
			btTimer.scheduleAtFixedRate(new btCheckTask(), BT_STATUS_CHECK_INTERVAL, BT_STATUS_CHECK_INTERVAL);
		}
	}
	
	/**
	 * Tints the icon only while it is visible: on is mustard in developer mode or blue otherwise;
	 * off is the debug purple or no tint.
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
		if (btTimer != null) {
			btTimer.cancel();
		}
		btTimer = null;
	}
	
	/**
	 * The printer comes first: a connected printer of connection type 0 turns the indicator on,
	 * one of another type leaves it as it is. The reader is checked only with no printer
	 * connected, and with neither the indicator goes off.
	 */
	private void refreshBTNofication() {
		if (Globals.DEBUG) {
			Log.d(getClass().getName(), "refreshBTNotification");
		}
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


	/**
	 * Shows or hides the note, submit, amount group and instructions; showing also restores the
	 * tax controls.
	 */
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
	/**
	 * Showing applies only with TaxPrompt on and keeps the tax and taxed amounts read-only; hiding
	 * zeroes the tax percent.
	 */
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

	/**
	 * Only logs the trim level; nothing is released here.
	 */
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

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

public class CreditTransactionActivity extends BaseTransactionActivity implements PeripheralDeviceListener,
        BluetoothStateListener, ComponentCallbacks {
    static final private int DIALOG_SWIPE = 4;
    static final private int DIALOG_ENTER_LAST_FOUR = 3;
    static final private int DIALOG_RBM_ACCOUNT_TYPE = 5;
    private static final int WAITING_FOR_PIN = 6;
    static final private int DIALOG_EMV_PROCESSING = 7;
    static final private int DIALOG_ASK_PINDEBIT = 8;
    static final private int DIALOG_EMV_CONTINUE_PROCESSING = 9;
    static final private int DIALOG_ASK_CUSTOMER_NUMBER = 10;
    static final private int DIALOG_ENABLING_BLUETOOTH = 11;
    private static final int REQUEST_REFRESH_LAYOUT = 69;
    private static final int REQUEST_SIGNATURE_ACTIVITY = 0;

    static final private int MENU_TIP_RECEIPT = 0;

    private static final int actionbar_device = 1;
    private static final int actionbar_transaction_list = actionbar_device + 1;
    private static final int actionbar_support = actionbar_transaction_list + 1;
    private static final int actionbar_config = actionbar_support + 1;
    private static final int actionbar_config_menu = actionbar_config + 1;

    public static boolean _isCardInserted = false;
    public static boolean _isCardRemoved = false;

    private String _transactionId;
    private EditText _address;
    private EditText _zipCode;
    private EditText _cvv;
    private Spinner _cvvi;

    private CheckBox _cardPresent;
    private CheckBox _taxExempt;
    private Boolean _editMenu;
    private boolean _runOffline;

    String _accountType;
    private boolean _confirmationDisplayed = false;
    private Context mContext;

    public static final int INSERT = 0;
    public static final int INSERT_SWIPE = 1;
    public static final int PIN = 2;
    public static final int REMOVE = 3;
    public static final int SWIPE = 4;
    public static final int RESTART_ACTIVITY = 99;

    private String[][] mTechLists;
    private PendingIntent mNFCPendingIntent;
    private IntentFilter[] mFilters;

    AnimationDrawable splashAnimation;

    private EditText _purchaseCode;
    private EditText mSetPayNote;
    private EditText _nameOnCard;

    private EditText _city;
    private EditText _state;

    private Handler mUnimagHandler;
    private CardNumberEditText _cardNumber;
    private EditText _expDate;
    private TextView _euroCurrencySymbol;
    private EditText _approvalCode;
    private SPAlertDialog returnDialog;
    private LinearLayout _expLayout;

    private CreditTransactionActivity classObj;
    private SPAlertDialog confirmEmvTransDialog;
    private boolean _collectSignature = false;
    private boolean _allowManualEntry = false;
    private CreditCardUtils.TrackInfo _trackInfo = null;
    private PINData _pinData = null;
    private boolean _isPinTransaction = false;
    private boolean _isEMV = false;
    private boolean _isRecreate = false;
    private boolean isNFC;
    private boolean isTransProcessing;

    private LinearLayout buttonLayout;

    private LinearLayout cardAnimationLayout;
    private ImageView cardAnimationImage;
    private TextView cardAnimationLabel;
    private TextView instructions;

    protected BroadcastReceiver _receiver;
    private boolean isInsertShowing = false;
    private boolean isSwipeShowing = false;
    private boolean submitSwipe = false;

    public boolean _isReturn = false;

    private String _emvData = "";
    Bin _bin = null;

    private TextView mSwipeButton;
    private SPAlertDialog processingDialog;
    private SPAlertDialog error_insert_swipe_Dialog;
    private SPAlertDialog SPAlertBroadCastRecieverDialog;
    private SPAlertDialog DIALOG_ASK_CUSTOMER_NUMBER_Dialog;
    private SPAlertDialog DIALOG_ENTER_LAST_FOUR_Dialog;

    private Timer btTimer;
    private static final int BT_STATUS_CHECK_INTERVAL = 20000;

    private Timer waitingForCustTImer;
    private TimerTask waitingForCustTask;
    private ImageView setpay_icon;

    private LinearLayout tabButtons;

    private ScrollView mainLayoutScroll;

    private boolean tipPercentEnabled;
    private boolean tipAmounttEnabled;

    private boolean taxPercentEnabled;
    private boolean taxAmountEnabled;
    private boolean taxedAmountEnabled;
    private boolean saleAmounttEnabled;

    boolean fallBackMode = false;

    boolean recreateOnRemove = false;

    private boolean isResumeDABT = false;

    private boolean isDeveloperToggled = false;

    private SPAlertDialog DIALOG_ENABLING_BT_Dialog;

    private boolean isSignatureRequired = false;

    private boolean _cancelPeripheralListener = true;

    private int tapCount = 0;
    private long startTime = 0L;
    private final String Tag = getClass().getName();
    private final String TAG = getClass().getName();
    int alpha = 255;
    boolean switchDir = false;

    private View.OnClickListener mSwipeButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showDialog(DIALOG_SWIPE);

        }
    };

    private CompoundButton.OnCheckedChangeListener checked_change_listener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (buttonView.equals(_cardPresent)) {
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
                        _cvvi.setSelection(0);
                        ((View) _cvv.getParent()).setVisibility(isChecked ? View.GONE : View.VISIBLE);
                        _cvv.setText("");
                    }
                }
            } else if (buttonView.equals(_taxExempt)) {
                if (_taxExempt.isChecked()) {
                    ((View) _taxAmount.getParent()).setVisibility(View.GONE);
                    _taxSelector.setVisibility(View.GONE);
                    taxpadVis.setVisibility(View.GONE);
                    taxpadInvis1.setVisibility(View.INVISIBLE);
                    taxpadInvis2.setVisibility(View.INVISIBLE);
                } else {
                    ((View) _taxAmount.getParent()).setVisibility(View.VISIBLE);
                    String taxPercent = _taxPercent.getText().toString();
                    if (!taxPercent.equals("") && Double.parseDouble(taxPercent) > 0.0) {
                        _taxSelector.setVisibility(View.VISIBLE);
                        taxpadVis.setVisibility(View.VISIBLE);
                        taxpadInvis1.setVisibility(View.GONE);
                        taxpadInvis2.setVisibility(View.GONE);
                    }
                }
                calculateAmounts(_taxAmount);
            }
        }
    };

    private AdapterView.OnItemSelectedListener item_selected_listener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (parent.equals(_cvvi)) {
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
                _taxPercent.setText(_SPTaxes.get(position).getTaxPercent());
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapter) {
        }
    };

    private EMVData.EMVState previousEMVState = EMVData.EMVState.NONE;
    private EMVData.EMVState emvState = EMVData.EMVState.NONE;
    boolean isAutoReconnect = false;

    // Three taps on the icon within 1.5 seconds reconnect all registered devices
    private View.OnClickListener simboloClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (Globals.DEBUG) {
                Log.d(getClass().getName(), "Tap");
            }
            if (System.currentTimeMillis() - startTime > 1500L) {
                tapCount = 0;
            }
            if (tapCount == 0) {
                startTime = System.currentTimeMillis();
            }
            tapCount++;
            if (tapCount == 3) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(mContext, mRes.getString(R.string.connect_registered_devices),
                                Toast.LENGTH_SHORT).show();
                    }
                });
                disableBTIndicator();
                ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(1000L);
                DeviceUtils.refreshAllPeripheralDevices(CreditTransactionActivity.this, CreditTransactionActivity.this);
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
        setTheme(R.style.CustomThemeWithSupportActionBar);

        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Log.d("TAG", "SPMEMORY - app oncreate");

        Log.d("TAG", "oncreate");

        ActionBar bar = getSupportActionBar();
        bar.setDisplayShowHomeEnabled(true);
        bar.setHomeButtonEnabled(false);
        mContext = this;
        mRes = getResources();

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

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


        if ("ConnectDevices".equalsIgnoreCase(getIntent().getAction())) {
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
        _transaction.setTenderType(4);
        if (_transaction.getBankAccountType().length() > 0) {
            _accountType = _transaction.getBankAccountType();
        }

        if (Globals.brand.equalsIgnoreCase("SetPay")) {
            _isEMV = true;
        }

        addTenderSpecificFields(R.layout.credit_transaction_fields);

        mSetPayNote = (EditText) findViewById(R.id.setpay_notes_field);
        Bundle extras = getIntent().getExtras();

        if (extras != null) {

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
                if (!editAmount)
                    _saleAmount.setEnabled(false);

                String _note = extras.getString("concept");
                Boolean editNote = extras.getBoolean("editNote", false);

                if (_note != null)
                    mSetPayNote.setText(_note);
                if (!editNote)
                    mSetPayNote.setEnabled(false);

                int transactionType = extras.getInt("transactionType");

                if (transactionType == 2) {
                    Button returnTabButton = (Button) findViewById(R.id.spain_return_bttn);
                    transactionTypeSelectionTabs(returnTabButton);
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
                Globals.updateSetting(this, "Offline", String.valueOf(_runOffline ? 0 : 1));
            } else {
                CreditCardUtils.TrackInfo trackInfo = (CreditCardUtils.TrackInfo) extras.getParcelable("trackInfo");

                if (trackInfo != null) {
                    if (trackInfo.isEmv())
                        _isEMV = true;
                    else {
                        setTransactionTrackInfo(trackInfo);
                        isNFC = extras.getBoolean("isNfc", false);
                        if (isNFC) {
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

        if (_accountType == null || _accountType.length() == 0)
            _accountType = "00";

        alertDevDebugEnabled();
    }

	/*
     * Operaciones a ejecutar cuando detectemos que se ha habilitado el modo debug. Sirve para
	 * evidenciar que se ha levantado el modo debug desde el Manifest.xml
	 */

    private void alertDevDebugEnabled() {

        isDeveloperToggled = (mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                || Globals.DEBUG;
        if (isDeveloperToggled) {
            setpay_icon.setColorFilter(Color.argb(alpha, 90, 44, 101)); // make it purple
        }

    }

    @Override
    public void onBluetoothStateChanged(int bluetoothState) {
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


    private void accountSelection() {
        _isPinTransaction = false;
    }

    private void rbm_accountSelection() {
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



}

/*
 * Shows the startup splash, runs one-time initialization, then routes the user to registration or
 * a demo-expired screen before finishing. onCreate inflates the layout, may swap in a custom
 * splash image, and schedules setupTask on setupTimer to run one second later. setup runs on the
 * timer thread and posts its UI work through runOnUiThread. It registers the Bluetooth receiver
 * and initializes Globals, asking the user to acknowledge a database-corruption message if that
 * fails, then hands off to finishSetup, which picks the next activity. onActivityResult either
 * chains to InitialRegistrationActivity or passes the child's result up and finishes.
 */
package com.renredor.mobilepaymentsapp;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belberen.base.DemoExpiredActivity;
import com.belberen.base.InitialRegistrationActivity;
import com.belberen.bluetooth.BluetoothReceiver;
import com.belberen.bluetooth.VersionedBluetoothAdapter;
import com.belberen.deviceutils.GPS;
import com.belberen.utils.FeatureManager;
import com.belberen.utils.Globals;
import com.belberen.utils.UserProfile;
import com.belberen.utils.Utils;

import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class StartupActivity extends Activity {
    private final String Tag;
    private static final int REQUEST_REGISTRATION = 0;
    private static final int REQUEST_INITIAL_REG = 1;
    /**
     * One-shot timer: the task cancels it after setup, and Back and onDestroy cancel it too. A
     * cancelled java.util.Timer accepts no further tasks, so setup runs at most once per instance.
     */
    private Timer setupTimer;
    private TimerTask setupTask;

    {
        Tag = getClass().getName();
        setupTimer = new Timer();
        // Runs on the Timer's own thread rather than the main thread, which is why setup and
        // finishSetup wrap their view and dialog work in runOnUiThread.
        setupTask = new TimerTask() {
            @Override
            public void run() {
                setup();
                // Once setup returns, cancel() stops this task and setupTimer.cancel() ends the
                // timer thread.
                cancel();
                setupTimer.cancel();
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(getClass().getName(), "onCreate");
        super.onCreate(savedInstanceState);
        Globals.initSettings(this);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.startup_activity);
        int pLabeling = Globals.getSettingInt(this, "PrivateLabeling");
        // A PrivateLabeling value of 0 replaces the default startup view with a splash image; any
        // other value keeps the layout as inflated.
        if (pLabeling == 0) {
            // onCreate already runs on the main thread, so runOnUiThread executes this block at
            // once instead of queueing it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ImageView iv;
                    try
                    {
                        // Customized splash image
                        Bitmap image = null;
                        String[] privateFiles = null;
                        privateFiles = fileList();

                        // One brand value uses the bundled splash_logo; otherwise a private app
                        // file named resellsp, if it exists, is decoded. With neither, image stays
                        // null and the ImageView shows nothing.
                        if (Globals.brand.equalsIgnoreCase("SetPay")) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            image = BitmapFactory.decodeResource(getResources(),
                                    R.drawable.splash_logo, options);

                        } else if (privateFiles != null && Arrays.asList(privateFiles).contains("resellsp")) {
                            FileInputStream fs = openFileInput("resellsp");
                            try {
                                image = BitmapFactory.decodeStream(fs);
                            } finally {
                                // Closes the stream even when decodeStream throws.
                                fs.close();
                            }
                        }

                        iv = (ImageView) findViewById(R.id.splashImage);
                        iv.setImageBitmap(image);

                        iv.setVisibility(ImageView.VISIBLE);

                        ProgressBar pb = (ProgressBar) findViewById(R.id.progress_large);
                        pb.setVisibility(ProgressBar.GONE);
                        RelativeLayout rl = (RelativeLayout) findViewById(R.id.startupBackground);
                        rl.setBackgroundColor(Color.TRANSPARENT);

                        TextView tv;

                        tv = (TextView) findViewById(R.id.splashCopyRight1);
                        tv.setVisibility(TextView.GONE);

                        tv = (TextView) findViewById(R.id.splashCopyRight2);
                        tv.setVisibility(TextView.GONE);
                    }
                    catch (Exception ex)
                    {
                        // A failure here, such as an unreadable resellsp file, leaves the views as
                        // far as they got, and startup goes on as scheduled.
                        ex.printStackTrace();
                    }
                }
            });
        }

        
        // Delays setup by 1000 ms; when it fires, it runs on the timer thread.
        setupTimer.schedule(setupTask, 1000);
    }

    private void setup() {

        // load any settings
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    DisplayMetrics dm = new DisplayMetrics();
                    Display display = getWindowManager().getDefaultDisplay();
                    display.getMetrics(dm);
                    float currentDensity = dm.density;
                    
                    // Only densities above 1.0 overwrite Globals.screenDensity: a device reporting
                    // 1.5 stores 1.5, while one reporting 1.0 or 0.75 keeps the existing value.
                    if (currentDensity > 1.0f)
                    {
                        Globals.screenDensity = currentDensity;
                    }

                    // initialize bluetooth receiver (for reference)
                    Globals.btAdapter = VersionedBluetoothAdapter.newInstance();
                    Globals.bluetoothReceiver = new BluetoothReceiver();

                    // set receiver filters
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
                    filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                    filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                    filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
                    filter.addAction(BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED);

                    // register bluetooth receiver
                    getApplicationContext().registerReceiver(Globals.bluetoothReceiver, filter);
                }
                catch (Exception e) {
                    // A Bluetooth failure is logged, and startup still continues to Globals.init.
                    e.printStackTrace();
                    Globals.logMessage(StartupActivity.this, "Error initializing Bluetooth Receiver");
                    Globals.logMessage(StartupActivity.this, e.getMessage());
                }
            }
        });


        // When Globals.init reports failure, the user sees DBCorruptionMessage; pressing the
        // button calls Globals.init once more and goes on to finishSetup, whatever that second
        // call returns.
        if (!Globals.init(StartupActivity.this)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            Globals.init(StartupActivity.this);
                            finishSetup();
                        }
                    };

                    Utils.alert(getResources().getString(R.string.DBCorruptionMessage), StartupActivity.this, listener);
                }
            });
        } else {
            // finishSetup therefore runs on the timer thread on this path but on the main thread
            // after the corruption alert, which is why its view work is posted with runOnUiThread.
            finishSetup();
        }
    }

    private void finishSetup() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Globals.isSettingOn(StartupActivity.this, "Gps")) {
                    // GPS is constructed on the main thread, and only when the Gps setting is on.
                    Globals.gps = new GPS(StartupActivity.this);
                }
            }
        });

        int pLabeling = Globals.getSettingInt(this, "PrivateLabeling");

        if (pLabeling == 0 && !Globals.brand.equalsIgnoreCase("SetPay")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ImageView iv;
                    try
                    {
                        // Customized splash image
                        Bitmap image = null;
                        String[] privateFiles = null;
                        privateFiles = fileList();

                        if (privateFiles != null && Arrays.asList(privateFiles).contains("resellsp")) {
                            FileInputStream fs = openFileInput("resellsp");
                            try {
                                image = BitmapFactory.decodeStream(fs);
                            } finally {
                                fs.close();
                            }
                        }

                        iv = (ImageView) findViewById(R.id.splashImage);
                        iv.setImageBitmap(image);

                        iv.setVisibility(ImageView.VISIBLE);

                        ProgressBar pb = (ProgressBar) findViewById(R.id.progress_large);
                        pb.setVisibility(ProgressBar.GONE);
                        RelativeLayout rl = (RelativeLayout) findViewById(R.id.startupBackground);
                        rl.setBackgroundColor(Color.TRANSPARENT);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            });
        }

        // Unregistered installs get a fresh UserProfile. With no ProfileName and a brand other
        // than the bundled-logo one, RegistrationActivity opens; otherwise startup ends with
        // RESULT_OK.
        if (!FeatureManager.isRegistered(StartupActivity.this)) {
            Globals.currentUser = new UserProfile();

            if (Globals.getSetting(this, "ProfileName").equals("") && !Globals.brand.equalsIgnoreCase("SetPay")) {
                Intent initialReg = new Intent(StartupActivity.this, com.belberen.base.RegistrationActivity.class);
                startActivityForResult(initialReg, REQUEST_REGISTRATION);
            } else {
                setResult(RESULT_OK);
                finish();
            }
        } else {
            String expDate = Globals.getSetting(this, "DemoExpiration");

            // DemoExpiration holds a day number that is compared with Utils.getTodaysJulianDay.
            // For example, a stored 100 against today's 101 opens DemoExpiredActivity, while an
            // empty value, or 101 against 101, finishes.
            if (!expDate.equals("") && Long.parseLong(expDate) < Utils.getTodaysJulianDay()) {
                Intent reg = new Intent(StartupActivity.this, DemoExpiredActivity.class);
                // The request code is REQUEST_REGISTRATION, so onActivityResult treats the
                // return from DemoExpiredActivity like a registration return.
                startActivityForResult(reg, REQUEST_REGISTRATION);
            } else {
                // Finishes without calling setResult, so the caller receives the default
                // RESULT_CANCELED.
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        Log.d(getClass().getName(), "onResume");
        super.onResume();
        // When Globals.lockedOut is set, the screen closes on every resume, including on return
        // from a child activity.
        if (Globals.lockedOut) {
            if (Globals.DEBUG)
                Log.d(getClass().getName(), "locked out!");
            finish();
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent ev) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // Stops a setup that has not fired yet; a setup already running on the timer thread is
            // not interrupted.
            setupTimer.cancel();
            setResult(RESULT_CANCELED, new Intent());
            finish();
            break;
        default:
        }
        return super.onKeyDown(keyCode, ev);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Chains to InitialRegistrationActivity only when all of these hold: the return carries
        // the registration code with RESULT_OK, FREEMIUM_DISABLED is false, ProfileName is still
        // empty, and the install is still unregistered. Every other return, including
        // REQUEST_INITIAL_REG, forwards the child's code and data and finishes.
        if (requestCode == REQUEST_REGISTRATION && !Globals.FREEMIUM_DISABLED && resultCode == RESULT_OK && Globals.getSetting(this, "ProfileName").equals("") && !FeatureManager.isRegistered(StartupActivity.this)) {
            Intent initialReg = new Intent(StartupActivity.this, InitialRegistrationActivity.class);
            startActivityForResult(initialReg, REQUEST_INITIAL_REG);
        } else {
            setResult(resultCode, data);
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the window background after a configuration change handled by this activity.
        getWindow().setBackgroundDrawableResource(R.drawable.background);
    }

    @Override
    protected void onDestroy() {
        Log.d(getClass().getName(), "destory");
        // Cancels the timer, so a setup that has not fired yet never runs after destruction.
        setupTimer.cancel();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Log.d(getClass().getName(), "pause");
        super.onPause();
    }

    @Override
    protected void onRestart() {
        Log.d(getClass().getName(), "restart");
        super.onRestart();
    }

    @Override
    protected void onStart() {
        Log.d(getClass().getName(), "start");
        super.onStart();
    }

    @Override
    protected void onStop() {
        Log.d(getClass().getName(), "stop");
        super.onStop();
    }
}

/*
 * Runs RKI and configuration-file updates on the device returned by DeviceUtils.getSwiper, then
 * finishes with a bit-flag result. onCreate turns the intent action into the updateAction bitmask.
 * When the RKI bit is set, it starts a 30-second timeout and asks the device for its P2PE state;
 * p2peStateAvailable then either runs RKI, whose outcome arrives in RKICompleted, or moves on. The
 * config check follows with its own timeout, and configFileVersionsAvailable updates files on a
 * worker thread and resets the device on success. Timer tasks and device callbacks share
 * timeoutTimer, and cancelTimeoutTimer decides which of them proceeds.
 */
package com.renredor.mobilepaymentsapp.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.belberen.base.CAWAlertDialog;
import com.belberen.deviceutils.DeviceUtils;
import com.belberen.deviceutils.PeripheralDevice;
import com.belberen.deviceutils.PeripheralDeviceListener;
import com.belberen.deviceutils.RKICompleteListener;
import com.belberen.utils.CreditCardUtils;
import com.belberen.utils.EMVData;
import com.belberen.utils.Globals;
import com.belberen.utils.PINData;
import com.renredor.mobilepaymentsapp.R;

import java.util.Timer;
import java.util.TimerTask;

public class UpdatePeripheralActivity extends Activity implements PeripheralDeviceListener, RKICompleteListener {
    // This activity is called and the action and (optional) "force" extra data should be supplied in the intent.
    // It will return the following bit-flag data:
    public static final int RESULT_RKI_COMPLETE = 1;
    /**
     * Each result is a separate bit, so several can be ORed into activityResult; for example RKI
     * success plus a config check needing no files gives 1 | 4 = 5.
     */
    public static final int RESULT_UPDATE_CONFIG_COMPLETE_REBOOTED = 2;
    public static final int RESULT_UPDATE_CONFIG_COMPLETE_NO_REBOOT = 4;
    public static final int RESULT_RKI_FAILED = 16;
    public static final int RESULT_UPDATE_CONFIG_FAILED = 32;

    /**
     * onCreate maps these intent actions to the PERFORM_* bits; a missing action is treated as a
     * complete update, and any other action leaves updateAction at 0 so no step starts.
     */
    public static final String ACTION_PERFORM_RKI = "com.belberen.deviceutils.PERFORM_RKI";
    public static final String ACTION_PERFORM_CONFIG_UPDATE = "com.belberen.deviceutils.PERFORM_CONFIG_UPDATE";
    public static final String ACTION_PERFORM_COMPLETE_UPDATE = "com.belberen.deviceutils.PERFORM_COMPLETE_UPDATE";
    public static final String INTENT_FORCE_KEY = "force";

    public static final int PERFORM_RKI = 1;
    public static final int PERFORM_CONFIG_UPDATE = 2;
    /**
     * 2 | 1 = 3, so both the RKI bit and the config bit test as set.
     */
    public static final int PERFORM_COMPLETE_UPDATE = PERFORM_CONFIG_UPDATE | PERFORM_RKI;

    /**
     * Managed-dialog ids passed to showDialog and dismissDialog; onCreateDialog picks the message
     * text by id.
     */
    private static final int DIALOG_CHECK_P2PE_STATUS = 0;
    private static final int DIALOG_RUNNING_RKI = 1;
    private static final int DIALOG_CHECK_CONFIG_FILES = 2;
    private static final int DIALOG_UPDATING_CONFIG_FILES = 3;
    private static final int DIALOG_DEVICE_REBOOTING = 4;

    Resources mRes;
    Context context;
    /**
     * Holds the one pending timeout; null means none is armed or it has already been claimed
     * through cancelTimeoutTimer.
     */
    Timer timeoutTimer;
    Handler handler = null;
    PeripheralDevice swiper;
    int updateAction = 0;
    /**
     * When true, RKI runs even if the device reports PIN_AND_SRED_READY, and config files are
     * updated even if the reported mask is zero.
     */
    boolean force = false;
    /**
     * Accumulates RESULT_* bits across steps and is passed to setResult just before finish.
     */
    int activityResult = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setup runs only on first creation; when saved state is restored nothing here runs, so no
        // step is restarted.
        if (savedInstanceState == null) {

            setContentView(R.layout.update_peripheral_activity);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            context = this;
            mRes = this.context.getResources();
            handler = new Handler();

            Intent intent = getIntent();

            if (intent != null) {
                String action = intent.getAction();
                Bundle extraData = intent.getExtras();

                if (extraData != null)
                    force = extraData.getBoolean(INTENT_FORCE_KEY, false);

                if (action == null || action.equals(ACTION_PERFORM_COMPLETE_UPDATE))
                    updateAction = PERFORM_COMPLETE_UPDATE;
                else if (action.equals(ACTION_PERFORM_RKI))
                    updateAction = PERFORM_RKI;
                else if (action.equals(ACTION_PERFORM_CONFIG_UPDATE))
                    updateAction = PERFORM_CONFIG_UPDATE;
            }

            swiper = DeviceUtils.getSwiper();

            // With no device, no step starts and no result is set here.
            if (swiper != null) {
                DeviceUtils.setSwipeListener(this);

                // RKI is tested first; the config step starts from here only when the RKI bit is
                // clear, otherwise it is chained later from p2peStateAvailable or RKICompleted.
                if ((updateAction & PERFORM_RKI) != 0) {
                    setRKITimeoutTimer();
                    showDialog(DIALOG_CHECK_P2PE_STATUS);
                    swiper.checkP2PEStatus();
                }
                else if ((updateAction & PERFORM_CONFIG_UPDATE) != 0) {
                    setConfigTimeoutTimer();
                    showDialog(DIALOG_CHECK_CONFIG_FILES);
                    swiper.checkConfigFiles();
                }
            }
        }
    }

    /**
     * Replaces any armed timeout with one that fires after 30,000 ms; this timer only guards the
     * P2PE status check, since p2peStateAvailable cancels it before RKI starts and RKI itself runs
     * without one.
     */
    private void setRKITimeoutTimer() {
        if (timeoutTimer != null)
            timeoutTimer.cancel();

        timeoutTimer = new Timer();
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // A TimerTask runs on the Timer's own thread, so the work is posted to the UI
                // thread, where dialogs are dismissed and finish is called.
                runOnUiThread(new Runnable() {
                    public void run() {
                        // If a device callback already claimed the timer, the timeout does
                        // nothing; otherwise it records the failure bit, dismisses the check
                        // dialog and returns the accumulated flags.
                        if (!cancelTimeoutTimer())
                            return;
                        activityResult |= RESULT_RKI_FAILED;
                        dismissDialog(DIALOG_CHECK_P2PE_STATUS);
                        swiper.sendIdleMessage();
                        setResult(activityResult);
                        finish();
                    }
                });

            }
        }, 30000L);
    }

    /**
     * Same pattern as setRKITimeoutTimer but for the config-file check; on expiry it adds
     * RESULT_UPDATE_CONFIG_FAILED, so after a successful RKI the result is 1 | 32 = 33.
     */
    private void setConfigTimeoutTimer() {
        if (timeoutTimer != null)
            timeoutTimer.cancel();

        timeoutTimer = new Timer();
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (!cancelTimeoutTimer())
                            return;
                        activityResult |= RESULT_UPDATE_CONFIG_FAILED;
                        dismissDialog(DIALOG_CHECK_CONFIG_FILES);
                        swiper.sendIdleMessage();
                        setResult(activityResult);
                        finish();
                    }
                });

            }
        }, 30000L);
    }

    /**
     * Cancels the pending timeout. Returns false if no timeout was pending.
     */
    private synchronized boolean cancelTimeoutTimer() {
        // Being synchronized and nulling the field make this a one-time claim: the first of the
        // timeout task or a device callback gets true and proceeds, and any later caller gets
        // false and returns.
        if (timeoutTimer == null)
            return false;
        timeoutTimer.cancel();
        timeoutTimer = null;
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;
        // Android creates a managed dialog once per id and then reuses it, so this body, including
        // the text sent to the device with sendTextMessage, runs only the first time each id is
        // shown.
        ProgressDialog progressDialog = new ProgressDialog(this);
        LayoutInflater layoutInflator = progressDialog.getLayoutInflater();
        View layout = layoutInflator.inflate(R.layout.custom_dialog, (ViewGroup) findViewById(R.id.body));
        TextView text = (TextView) layout.findViewById(R.id.message);

        switch (id) {
            case DIALOG_CHECK_P2PE_STATUS:
                swiper.sendTextMessage(mRes.getString(R.string.Checking_P2PE_Status) + "...");
                text.setText(mRes.getString(R.string.Checking_P2PE_Status) + "...");
                break;
            case DIALOG_RUNNING_RKI:
                swiper.sendTextMessage(mRes.getString(R.string.Running_RKI) + "...");
                text.setText(mRes.getString(R.string.Running_RKI) + "...");
                break;
            case DIALOG_CHECK_CONFIG_FILES:
                swiper.sendTextMessage(mRes.getString(R.string.Checking_File_Versions) + "...");
                text.setText(mRes.getString(R.string.Checking_File_Versions) + "...");
                break;
            case DIALOG_UPDATING_CONFIG_FILES:
                swiper.sendTextMessage(mRes.getString(R.string.Updating_Config_Files) + "...");
                text.setText(mRes.getString(R.string.Updating_Config_Files) + "...");
                break;
            case DIALOG_DEVICE_REBOOTING:
                swiper.sendTextMessage(mRes.getString(R.string.Please_Wait_While_Device_Reboots) + "...");
                text.setText(mRes.getString(R.string.Please_Wait_While_Device_Reboots) + "...");
                break;
            default:
                break;
        }

        try { Thread.sleep(100); } catch (InterruptedException e) { e.printStackTrace(); }

        // Every id gets the same non-cancelable Please Wait dialog; only the message view differs,
        // and an unknown id leaves the message as the layout defines it.
        dlg = CAWAlertDialog.buildAlertDialog(this)
                            .setTitle(mRes.getString(R.string.Please_Wait))
                            .setCancelable(false)
                            .setView(layout)
                            .create();

        return dlg;
    }


    @Override
    public void configFileVersionsAvailable(final int filesToUpdateMask) {
        // Claims the config timeout; if the timer already fired and finished the activity, this
        // late callback is ignored.
        if (!cancelTimeoutTimer())
            return;
        dismissDialog(DIALOG_CHECK_CONFIG_FILES);

        // A zero mask means no file needs updating; unless force is set, the step ends at once
        // with RESULT_UPDATE_CONFIG_COMPLETE_NO_REBOOT.
        if (filesToUpdateMask == 0 && !force) {
            activityResult |= RESULT_UPDATE_CONFIG_COMPLETE_NO_REBOOT;
            Globals.isPeripheralConfigComplete = true;
            swiper.sendIdleMessage();
            setResult(activityResult);
            finish();
        } else {
            runOnUiThread(new Runnable() {
                public void run() {
                    showDialog(DIALOG_UPDATING_CONFIG_FILES);

                    // delay the method for a short amount of time to let the dialog render
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            // updateConfigFiles returns its outcome directly, so it is called on a
                            // new thread to keep the UI thread free, and only the boolean result
                            // is posted back for the result dialog.
                            new Thread(new Runnable() {
                            public void run() {
                            // With force set, 255 is passed in place of the reported mask.
                            final boolean configUpdateResult = swiper.updateConfigFiles(UpdatePeripheralActivity.this, force ? 255 : filesToUpdateMask);
                            runOnUiThread(new Runnable() {
                            public void run() {
                            dismissDialog(DIALOG_UPDATING_CONFIG_FILES);

                            CAWAlertDialog.buildAlertDialog(UpdatePeripheralActivity.this)
                                          .setTitle(mRes.getString(R.string.Update_Config_Result))
                                          .setCancelable(false)
                                          .setMessage(mRes.getString(configUpdateResult ? R.string.Config_Update_Completed : R.string.Config_Update_Failed))
                                          .setPositiveButton(mRes.getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                              @Override
                                              public void onClick(DialogInterface dialog, int which) {
                                                  swiper.sendIdleMessage();

                                                  // On success the device is reset and the REBOOTED
                                                  // bit is set; the activity stays open on the
                                                  // rebooting dialog until the delayed finish below.
                                                  // On failure it finishes at once with
                                                  // RESULT_UPDATE_CONFIG_FAILED added.
                                                  if (configUpdateResult) {
                                                      activityResult |= RESULT_UPDATE_CONFIG_COMPLETE_REBOOTED;
                                                      Globals.isPeripheralConfigComplete = true;
                                                      swiper.resetDevice();
                                                      showDialog(DIALOG_DEVICE_REBOOTING);

                                                      // close after 12 seconds...this gives the reboot time to occur
                                                      handler.postDelayed(new Runnable() {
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
                                          })
                                          .show();
                            }
                            });
                            }
                            }).start();
                        }
                    }, 150);
                }
            });
        }
    }

    @Override
    public void RKICompleted(final boolean success, String message) {
        // This callback makes no timeout claim, since no timer runs during RKI; the dialog work is
        // posted to the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                dismissDialog(DIALOG_RUNNING_RKI);

                CAWAlertDialog.buildAlertDialog(UpdatePeripheralActivity.this)
                              .setTitle(mRes.getString(R.string.RKI_Result))
                              .setMessage(mRes.getString(success ? R.string.RKI_Completed_Successfully : R.string.RKI_Failed))
                              .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                  @Override
                                  public void onClick(DialogInterface dialog, int which) {
                                      swiper.sendIdleMessage();

                                      // A failed RKI returns RESULT_RKI_FAILED alone, not ORed
                                      // with activityResult, and skips the config step even when
                                      // its bit is set.
                                      if (!success) {
                                          setResult(RESULT_RKI_FAILED);
                                          finish();
                                      } else {
                                          activityResult |= RESULT_RKI_COMPLETE;
                                          Globals.isRKIComplete = true;

                                          // After RKI succeeds, a complete update goes on to the
                                          // config check, ending with 1 | 2 = 3 after a reset or 1
                                          // | 4 = 5 when no file needed updating.
                                          if ((updateAction & PERFORM_CONFIG_UPDATE) != 0) {
                                              // automatically continue with the config check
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
                }
            });
    }

    // unused methods
    @Override
    public void emvAcceptPressed() {}

    @Override public boolean dataAvailable(CreditCardUtils.TrackInfo trackData, PeripheralDevice peripheralDevice) { return false; }
    @Override public void pinAvailable(PINData pinData, PeripheralDevice.DeviceStatusCodes deviceStatusCodes) {}
    @Override public void emvCardInserted() { }
    @Override public void emvCardRemoved() { }
    @Override public void emvDataAvailable(EMVData emvData) { }
    @Override public void emvPINSessionStarted() {}

    @Override public void emvBackPressed() {}
    @Override public void emvCancelPressed() {}
    @Override public void emvCardFallBack() {}

    @Override
    public void p2peStateAvailable(final PeripheralDevice.P2PEState state) {
        // Claims the RKI timeout before doing anything; a state arriving after the 30-second
        // timeout has finished the activity is dropped.
        if (!cancelTimeoutTimer())
            return;

        runOnUiThread(new Runnable() {
            public void run() {
                dismissDialog(DIALOG_CHECK_P2PE_STATUS);

                // RKI runs when the device is not PIN_AND_SRED_READY or force is set; this
                // activity is registered as the RKI listener first so the outcome arrives in
                // RKICompleted.
                if (state != PeripheralDevice.P2PEState.PIN_AND_SRED_READY || force) {
                    showDialog(DIALOG_RUNNING_RKI);
                    swiper.addRKICompleteListener(UpdatePeripheralActivity.this);
                    swiper.performCompleteRKI(UpdatePeripheralActivity.this);
                } else {
                    // A ready device counts as RKI complete without running it, and the flow
                    // continues the same way as after a successful RKI.
                    activityResult |= RESULT_RKI_COMPLETE;
                    Globals.isRKIComplete = true;

                    if ((updateAction & PERFORM_CONFIG_UPDATE) != 0) {
                        // automatically continue with the config check
                        setConfigTimeoutTimer();
                        showDialog(DIALOG_CHECK_CONFIG_FILES);
                        swiper.checkConfigFiles();
                    } else {
                        // RKI-only run on a ready device: the result is RESULT_RKI_COMPLETE, 1.
                        swiper.sendIdleMessage();
                        setResult(activityResult);
                        finish();
                    }
                }
            }
        });
    }
}

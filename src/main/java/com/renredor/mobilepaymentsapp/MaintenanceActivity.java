package com.renredor.mobilepaymentsapp;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.belberen.base.BelbeRenBaseActivity;
import com.belberen.base.RegistrationActivity;
import com.belberen.deviceutils.GPS;
import com.belberen.utils.CustomIconifiedText;
import com.belberen.utils.CustomIconifiedTextListAdapter;
import com.belberen.utils.Globals;
import com.belberen.utils.MaintenanceManager;
import com.belberen.utils.Utils;
import com.renredor.mobilepaymentsapp.utils.SPAlertDialog;

public class MaintenanceActivity extends CustomActionBarListActivity {

    /**
     * These values are list positions and must follow the order of the options array built in
     * onCreate.
     */
    private final int ROTATEKEYS = 0, ROTATELOGS = 1, GPSENABLED = 2, SHOWINTRODIALOG = 3, BACK = 4;
    Resources res;

    private static final int DIALOG_PROGRESS = 0;
    private static final int DIALOG_ENABLE_GPS = 1;
    private static final int DIALOG_AJR_UPDATE = 2;

    private SPAlertDialog PROGRESS_DIALOG;
    private SPAlertDialog ENABLE_GPS_DIALOG;
    private SPAlertDialog AJR_DIALOG;
    Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.string.Maintenance);

        Resources res = getResources();

        // The order of this array defines the positions that onListItemClick switches on
        // (ROTATEKEYS through BACK). Reordering the entries means changing those constants too.
        CustomIconifiedText[] _options = new CustomIconifiedText[]{
                new CustomIconifiedText(mRes.getString(R.string.Rotate_Keys), null),
                new CustomIconifiedText(mRes.getString(R.string.Rotate_Logs), null),
                new CustomIconifiedText(mRes.getString(R.string.View_GPS_Data), null),
                new CustomIconifiedText(mRes.getString(R.string.set_pay_set_login_timeout), null),
                new CustomIconifiedText(mRes.getString(R.string.Back), res.getDrawable(R.drawable.icon_back))
        };

        CustomIconifiedTextListAdapter listAdapter = new CustomIconifiedTextListAdapter(this, _options);

        setListAdapter(listAdapter);

        context = this;

        Resources resources = context.getResources();
    }

    /**
     * Opens RegistrationActivity with the "_registration" extra set to the string "false".
     */
    private void unregister() {
        Intent myIntent = new Intent();
        myIntent.setClass(MaintenanceActivity.this, RegistrationActivity.class);
        myIntent.putExtra("_registration", "false");
        startActivity(myIntent);
    }

    /**
     * GPSActivity opens directly only when the "Gps" setting is on. Otherwise the user is asked to
     * enable it first.
     */
    private void viewGPSData() {
        if (Globals.isSettingOn(this, "Gps")) {
            Intent myIntent = new Intent();
            myIntent.setClass(MaintenanceActivity.this, GPSActivity.class);
            startActivity(myIntent);
        } else {
            showDialog(DIALOG_ENABLE_GPS);
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // position is the row index in the adapter and maps one-to-one onto the constants declared
        // above.
        switch (position) {
            case ROTATEKEYS:
                try {
                    final SPAlertDialog dialog = new SPAlertDialog(this);
                    dialog.buildAlertDialog(5, false, false);
                    dialog.setMessage(getResources().getString(R.string.updating_text));
                    dialog.hideHeaders(true, false);
                    dialog.show();

                    final Context activity = this;

                    // Key rotation runs off the UI thread while the progress dialog stays up. The
                    // dialog is dismissed from the finally block, so it closes whether rotation
                    // returns false, throws, or succeeds.
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            boolean success = false;

                            try {
                                // KeyRotationDate is written only when rotateKeys reports success,
                                // so a failed rotation leaves the previous date in place.
                                if (MaintenanceManager.rotateKeys(activity)) {
                                    // Record the key rotation date
                                    Globals.updateSetting(activity, "KeyRotationDate", Long.toString(Utils.getTodaysJulianDay()));
                                    success = true;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // An exception leaves success false, which makes the user see the
                                // failure alert instead of nothing.
                                Globals.logMessage(activity, mRes.getString(R.string.Issue_Rotating_Keys));
                            } finally {
                                // success is reassigned above, so a final copy is needed before
                                // the inner Runnable can capture it.
                                final int fSuccess = success ? 1 : 0;
                                // Dismissing the dialog and showing the alert touch views, so they
                                // are posted to the UI thread.
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        dialog.dismiss();
                                        if (fSuccess != 0)
                                            Utils.alert(mRes.getString(R.string.Rotating_Keys_Success), MaintenanceActivity.this);
                                        else
                                            Utils.alert(mRes.getString(R.string.Problem_Rotating_Keys), MaintenanceActivity.this);
                                    }
                                });
                            }
                        }
                    };
                    thread.start();
                } catch (SQLiteException e) {
                    Utils.alert(mRes.getString(R.string.Error_Loading_Transactions), this);
                }
                break;

            case ROTATELOGS:
                try {
                    final SPAlertDialog progDialog = new SPAlertDialog(this);
                    progDialog.buildAlertDialog(5, false, false);
                    progDialog.setMessage(getResources().getString(R.string.updating_text));
                    progDialog.hideHeaders(true, false);
                    progDialog.show();

                    final Context activity = this;

                    // This mirrors the key rotation flow. The dialog is always dismissed in
                    // finally, and the alert reflects the rotateLogs result.
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            boolean success = false;

                            try {
                                if (MaintenanceManager.rotateLogs(activity))
                                    success = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                                Globals.logMessage(activity, mRes.getString(R.string.Issue_Rotating_Logs));
                            } finally {
                                final int fSuccess = success ? 1 : 0;
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        progDialog.dismiss();
                                        if (fSuccess != 0)
                                            Utils.alert(mRes.getString(R.string.Rotating_Logs_Success), MaintenanceActivity.this);
                                        else
                                            Utils.alert(mRes.getString(R.string.Problem_Rotating_Logs), MaintenanceActivity.this);
                                    }
                                });
                            }
                        }
                    };
                    thread.start();
                } catch (SQLiteException e) {
                    Utils.alert(mRes.getString(R.string.Error_Loading_Transactions), this);
                }
                break;

            case GPSENABLED:
                try {
                    viewGPSData();
                } catch (SQLiteException e) {
                    Utils.alert(mRes.getString(R.string.Error_Loading_Transactions), this);
                }
                break;

            case SHOWINTRODIALOG:
                try {
                    final Context activity = this;

                    // The numeric input type limits the keyboard to digits. The field starts with
                    // the stored timeout so the user edits the current value.
                    final EditText timeoutValue = new EditText(this);
                    timeoutValue.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
                    timeoutValue.setTextColor(Color.parseColor("#FF000000"));
                    timeoutValue.setInputType(InputType.TYPE_CLASS_NUMBER);
                    timeoutValue.setGravity(Gravity.CENTER_HORIZONTAL);

                    timeoutValue.setText(Globals.getSetting(this, "loginTimeoutValue"));

                    final SPAlertDialog timeoutDialog = new SPAlertDialog(this);
                    timeoutDialog.buildAlertDialog(3, false, false);
                    timeoutDialog.insertView(timeoutValue, false, false);
                    timeoutDialog.setTitle(getResources().getString(R.string.set_pay_set_login_timeout));
                    timeoutDialog.setMessage(getResources().getString(R.string.set_pay_set_login_timeout_message));
                    timeoutDialog.setAcceptOnCickListener(getString(R.string.Ok), new OnClickListener() {
                        public void onClick(View arg0) {

                            String entry = timeoutValue.getText().toString();

                            // Only "" and a single space are rejected here. Any other text goes to
                            // Utils.parseInt, and the result must still be greater than zero.
                            if (!entry.equals("") && !entry.equals(" ")) {
                                int value = Utils.parseInt(entry);

                                if (value > 0) {
                                    // The parsed number is stored rather than the raw text. The
                                    // dialog closes only on a valid entry.
                                    Globals.updateSetting(activity, "loginTimeoutValue", "" + value);
                                    timeoutDialog.dismiss();
                                } else {
                                    // invalid entry
                                    timeoutDialog.setMessageColor(Color.parseColor("#FFFF0000"));
                                    timeoutDialog.setMessage(activity.getResources().getString(R.string.set_pay_set_login_timeout_invalid_entry));
                                    timeoutValue.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.shaker));
                                    timeoutValue.setText("");

                                    // After 5000 ms the normal prompt and black text are restored,
                                    // so the error stays visible for five seconds.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            timeoutDialog.setMessageColor(Color.parseColor("#FF000000"));
                                            timeoutDialog.setMessage(activity.getResources().getString(R.string.set_pay_set_login_timeout_message));
                                        }
                                    }, 5000);
                                }

                            } else {
                                // invalid entry
                                timeoutDialog.setMessageColor(Color.parseColor("#FFFF0000"));
                                timeoutDialog.setMessage(activity.getResources().getString(R.string.set_pay_set_login_timeout_invalid_entry));
                                timeoutValue.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.shaker));
                                timeoutValue.setText("");

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        timeoutDialog.setMessageColor(Color.parseColor("#FF000000"));
                                        timeoutDialog.setMessage(activity.getResources().getString(R.string.set_pay_set_login_timeout_message));
                                    }
                                }, 5000);
                            }
                        }
                    });
                    // A null listener gives Cancel no action beyond what SPAlertDialog does by
                    // default.
                    timeoutDialog.setCancelOnCickListener(getString(R.string.Cancel), null);
                    timeoutDialog.show();
                } catch (SQLiteException e) {
                    Utils.alert(mRes.getString(R.string.Error_Loading_Transactions), this);
                }
                break;

            case BACK:

                try {
                    finish();
                } catch (SQLiteException e) {
                    Utils.alert(mRes.getString(R.string.Error_Loading_Transactions), this);
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The screen closes itself on return once unregistration has been flagged, so it is never
        // shown for an unregistered device.
        if (BelbeRenBaseActivity.unregistered)
            finish();
    }

    /**
     * Each dialog is built and shown here, and null is returned. The framework therefore keeps no
     * managed dialog, and every showDialog call builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_PROGRESS:
                PROGRESS_DIALOG = new SPAlertDialog(context);
                PROGRESS_DIALOG.buildAlertDialog(5, false, false);
                PROGRESS_DIALOG.setTitle(mRes.getString(R.string.Please_Wait));
                PROGRESS_DIALOG.setMessage(mRes.getString(R.string.Rotating) + "...");
                PROGRESS_DIALOG.show();
                break;

            case DIALOG_ENABLE_GPS:
                ENABLE_GPS_DIALOG = new SPAlertDialog(context);
                ENABLE_GPS_DIALOG.buildAlertDialog(3, false, false);
                ENABLE_GPS_DIALOG.setTitle(mRes.getString(R.string.GPS));
                ENABLE_GPS_DIALOG.setMessage(mRes.getString(R.string.GPS_Is_Currently_Disabled));
                ENABLE_GPS_DIALOG.setAcceptOnCickListener(mRes.getString(R.string.Yes), new OnClickListener() {
                    public void onClick(View arg0) {
                        // Accepting writes the "Gps" setting and creates Globals.gps before
                        // opening GPSActivity. The next viewGPSData call then goes straight
                        // through.
                        Globals.updateSetting(MaintenanceActivity.this, "Gps", "0");
                        Globals.gps = new GPS(MaintenanceActivity.this);
                        Intent myIntent = new Intent();
                        myIntent.setClass(MaintenanceActivity.this, GPSActivity.class);
                        startActivity(myIntent);
                    }
                });
                // The No button gets only a label and no listener.
                ENABLE_GPS_DIALOG.setCancelButtonText(mRes.getString(R.string.No));
                ENABLE_GPS_DIALOG.show();
                break;

            case DIALOG_AJR_UPDATE:
                AJR_DIALOG = new SPAlertDialog(context);
                AJR_DIALOG.buildAlertDialog(5, false, false);
                AJR_DIALOG.setMessage(mRes.getString(R.string.updating_text) + "...");
                AJR_DIALOG.hideHeaders(true, false);
                AJR_DIALOG.show();
                break;
        }

        return null;
    }

}

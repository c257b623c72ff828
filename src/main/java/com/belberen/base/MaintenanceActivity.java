/*
 * Shows a fixed list of maintenance actions and dispatches each tap by its list position to an
 * inline handler. Key rotation, log rotation and the AJR file update run on background threads.
 * Each thread reports back through runOnUiThread, which closes a progress dialog and shows a
 * success or failure alert. Key rotation also records today's Julian day under KeyRotationDate
 * when it succeeds. The other entries open the registration, trace, GPS or upload-log screens, and
 * GPS is gated by the Gps setting and a confirmation dialog. onResume closes this screen once the
 * static unregistered flag on BelbeRenBaseActivity is set.
 */
package com.belberen.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belberen.deviceutils.GPS;
import com.belberen.utils.CustomIconifiedText;
import com.belberen.utils.CustomIconifiedTextListAdapter;
import com.belberen.utils.CustomListActivity;
import com.belberen.utils.Globals;
import com.belberen.utils.MaintenanceManager;
import com.belberen.utils.Utils;

public class MaintenanceActivity extends CustomListActivity {

	/**
	 * These are the positions of the entries in the array built in onCreate, and onListItemClick
	 * switches on the tapped position. If the array is reordered without renumbering these, taps
	 * go to the wrong action; for example, position 8 must stay the Back entry.
	 */
	private final int
		ROTATEKEYS = 0,
		ROTATELOGS = 1,
		UNREGISTER = 2,
		REVIEWTRACE = 3,
		REVIEWLOGINTRACE = 4,
		VIEWGPSDATA = 5,
		CASHUPLOADS = 6,
		UPDATE_AJR_FILE = 7,
		BACK = 8;

	/**
	 * Ids passed to showDialog and resolved in onCreateDialog.
	 */
	private static final int
		DIALOG_PROGRESS = 0,
		DIALOG_ENABLE_GPS = 1,
		DIALOG_AJR_UPDATE = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.string.Maintenance);

		Resources res = getResources();

		// The order here defines the list positions matched by the constants above. Only Back
		// carries an icon, and the AJR entry uses a literal label instead of a string resource.
		CustomIconifiedText[] _options = {
				new CustomIconifiedText(mRes.getString(R.string.Rotate_Keys),null),
				new CustomIconifiedText(mRes.getString(R.string.Rotate_Logs),null),
				new CustomIconifiedText(mRes.getString(R.string.Unregister),null),
				new CustomIconifiedText(mRes.getString(R.string.Review_Trace),null),
				new CustomIconifiedText(mRes.getString(R.string.Review_Login_Trace),null),
				new CustomIconifiedText(mRes.getString(R.string.View_GPS_Data),null),
				new CustomIconifiedText(mRes.getString(R.string.Pending_Uploads),null),
				new CustomIconifiedText("Update AJR File",null),
				new CustomIconifiedText(mRes.getString(R.string.Back),res.getDrawable(R.drawable.icon_back))
		};

		CustomIconifiedTextListAdapter adapter = new CustomIconifiedTextListAdapter(this, _options);
		setListAdapter(adapter);

	}

	/**
	 * The _registration extra is stored as the string "false", not a boolean, so a receiver must
	 * read it with getStringExtra.
	 */
	private void unregister()
	{
		Intent myIntent = new Intent();
		myIntent.setClass(this,RegistrationActivity.class);
		myIntent.putExtra("_registration", "false");

		startActivity(myIntent);
	}

	private void viewGPSData()
	{
		// if GPS is off then prompt user to turn it on
		if (Globals.isSettingOn(this,"Gps"))
		{
			Intent myIntent = new Intent();
			myIntent.setClass(this,GPSActivity.class);
			startActivity(myIntent);
		}
		else
		{
			showDialog(DIALOG_ENABLE_GPS);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		// Only SQLiteException is caught here. The background threads run after this method has
		// returned, so each thread catches its own exceptions.
		try
		{

			switch (position) {
			case BACK:

				finish();
				break;

			case ROTATEKEYS: {
				// The dialog is created on the UI thread before the worker starts. It is dismissed
				// only from the runOnUiThread callback in the finally block, so it closes on
				// success, on a false return and on an exception alike.
				final CAWProgressDialog pDialog = new CAWProgressDialog(MaintenanceActivity.this, "Updating");
				final Context activity = this;
				final Thread thread = new Thread() {
					@Override
					public void run() {

						// This stays false unless rotateKeys returns true, so a false result and a
						// thrown exception both lead to the failure alert.
						boolean succeeded = false;
						try {
							if (MaintenanceManager.rotateKeys(activity)) {
								// The rotation date is written only after a successful rotation,
								// as today's Julian day in string form.
								Globals.updateSetting(activity,
										"KeyRotationDate", Long
												.toString(Utils.getTodaysJulianDay()));

								succeeded = true;
							}
						} catch (Exception e) {
							e.printStackTrace();
							Globals.logMessage(activity, mRes.getString(R.string.Issue_Rotating_Keys));
						} finally {
							// Copied into a final local so the anonymous Runnable can capture it.
							final boolean notify = succeeded;

							runOnUiThread(new Runnable() {

								public void run() {
									pDialog.dismissDialog();
									if (notify) {
										Utils.alert(mRes.getString(R.string.Rotating_Keys_Success), MaintenanceActivity.this);
									} else {
										Utils.alert(mRes.getString(R.string.Problem_Rotating_Keys), MaintenanceActivity.this);
									}
								}

							});
						}
					}
				};
				thread.start();

				break;
			}
			case ROTATELOGS: {
				// Follows the same pattern as key rotation but records no date.
				final CAWProgressDialog progDialog = new CAWProgressDialog(MaintenanceActivity.this, "Updating");
				final Context activity = this;
				final Thread thread = new Thread() {
					@Override
					public void run() {

						boolean succeeded = false;
						try {
							if (MaintenanceManager.rotateLogs(activity)) {
								succeeded = true;
							}
						} catch (Exception e) {
							e.printStackTrace();
							Globals.logMessage(activity, mRes.getString(R.string.Issue_Rotating_Logs));
						} finally {
							final boolean notify = succeeded;

							runOnUiThread(new Runnable() {

								public void run() {
									progDialog.dismissDialog();
									if (notify) {
										Utils.alert(mRes.getString(R.string.Rotating_Logs_Success), MaintenanceActivity.this);
									} else {
										Utils.alert(mRes.getString(R.string.Problem_Rotating_Logs), MaintenanceActivity.this);
									}
								}

							});
						}
					}
				};
				thread.start();

				break;
			}
			case UNREGISTER:
			{
				unregister();
				break;
			}
			case REVIEWTRACE:
			{
				Intent myIntent = new Intent(this,TraceActivity.class);
				startActivity(myIntent);
				break;
			}
			case REVIEWLOGINTRACE:
			{
				Intent myIntent = new Intent(this,TraceActivity.class);
				// Opens the same TraceActivity as REVIEWTRACE and differs only by the boolean
				// login extra set to true.
				myIntent.putExtra("login", true);
				startActivity(myIntent);
				break;
			}

			case VIEWGPSDATA:
			{
				viewGPSData();
				break;
			}
			case CASHUPLOADS:
			{
				Intent myIntent = new Intent(this,CashUploadLogActivity.class);
				startActivity(myIntent);
				break;
			}
			case UPDATE_AJR_FILE:
			{
				// Unlike the rotation cases, this uses the managed dialog DIALOG_AJR_UPDATE. The
				// callback removes it with removeDialog, so onCreateDialog builds a fresh one the
				// next time it is shown.
				showDialog(DIALOG_AJR_UPDATE);

				final Context activity = this;
				final Thread thread = new Thread() {
					@Override
					public void run() {

						// updateAJRFile returns false when the download or the write failed.
						boolean succeeded = true;
						try {
							succeeded = Utils.updateAJRFile(MaintenanceActivity.this);
						} catch (Exception e) {
							e.printStackTrace();
							Globals.logMessage(activity, "AJR File Update Issue");
							succeeded = false;
						} finally {
							final boolean notify = succeeded;

							runOnUiThread(new Runnable() {

								public void run() {
									removeDialog(DIALOG_AJR_UPDATE);
									if (notify) {
										Utils.alert("AJR File Update Successful", MaintenanceActivity.this);
									} else {
										Utils.alert("AJR File Update Failed", MaintenanceActivity.this);
									}
								}

							});
						}
					}
				};
				thread.start();
				break;
			}

			}
		}
		catch (SQLiteException ex)
		{
			Utils.alert(mRes.getString(R.string.Error_Loading_Transactions), this);
		}
	}

	@Override
	protected void onResume() {

		super.onResume();
		// Checked on every resume, so returning to this screen after the flag is set finishes it
		// at once.
		if (BelbeRenBaseActivity.unregistered) {
			finish();
		}
	}

	@Override
 	protected Dialog onCreateDialog(int id) {
		// An unknown id falls through and returns null.
		Dialog dialog = null;
		switch (id) {
			case DIALOG_PROGRESS: {
				// The ProgressDialog only supplies a layout inflater. The dialog actually returned
				// is a non-cancelable alert that shows the inflated custom view with the rotating
				// message.
				ProgressDialog progressDialog = new ProgressDialog(this);

				LayoutInflater layoutInflator = progressDialog.getLayoutInflater();
				View layout = layoutInflator.inflate(R.layout.custom_dialog, (ViewGroup)findViewById(R.id.body));

				TextView textView = (TextView)layout.findViewById(R.id.message);
				textView.setText(mRes.getString(R.string.Rotating)+"...");

				dialog = CAWAlertDialog.buildAlertDialog(this).setTitle(mRes.getString(R.string.Please_Wait)).setCancelable(false).setView(layout).create();
				break;
			}
			case DIALOG_ENABLE_GPS: {
				dialog = CAWAlertDialog.buildAlertDialog(this).setTitle(mRes.getString(R.string.GPS)).setMessage(mRes.getString(R.string.GPS_Is_Currently_Disabled))
				.setPositiveButton(mRes.getString(R.string.Yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// On Yes, this writes the Gps setting, replaces the global GPS object with
						// one bound to this activity, and opens GPSActivity. No just closes the
						// dialog.
						Globals.updateSetting(MaintenanceActivity.this,"Gps", "0");

						Globals.gps = new GPS(MaintenanceActivity.this);

						Intent myIntent = new Intent();
						myIntent.setClass(MaintenanceActivity.this,GPSActivity.class);
						startActivity(myIntent);
						}
				}).setNegativeButton(mRes.getString(R.string.No), null).create();

				break;
			}
			case DIALOG_AJR_UPDATE: {
				LayoutInflater layoutInflator = getLayoutInflater();
				View layout = layoutInflator.inflate(R.layout.custom_dialog, (ViewGroup)findViewById(R.id.body));
				CAWProgressDialog dialog2 = new CAWProgressDialog();
				// The helper builds the dialog from the inflated layout, and its return value
				// becomes the managed dialog for DIALOG_AJR_UPDATE.
				dialog = dialog2.showDialog(this, "Updating...", layout, false);
				break;
			}
		}
		return dialog;
	}
}

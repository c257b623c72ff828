/*
 * Collects error-level logcat output in the background, puts a device and version header in front
 * of it, and hands the text to an email chooser. onCreate reads the "maxLines" extra and shows the
 * progress dialog. Creating that dialog calls sendLogCat, which builds the extra logcat arguments
 * and the header string and starts CollectLogTask. The task runs logcat on a worker thread and
 * returns the text. onPostExecute on the UI thread trims the text, prepends the header, removes
 * the dialog, opens the chooser and finishes the activity.
 */
package com.belberen.base;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SendingLogPopupActivity extends Activity {
	//CA is used in the Log.e so when filtering via logcat only the needed messages will be displayed.

	private final static int TRANSACTION_RECEIPT = 0;
	private Resources mRes;
	/**
	 * Bundle.getInt gives 0 when the "maxLines" extra is absent. CollectLogTask compares its line
	 * counter against this value when it builds the short log.
	 */
	private int mMaxLines = 0; //maximum lines of a log file
	private TextView  mProgressDialogTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate( savedInstanceState );

		// Keep screen on while the log is being sent
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.custom_dialog_activity);
		mRes = getResources();
		// Only a fresh launch shows the dialog from here, so a re-created activity does not start
		// another collection from onCreate.
		if (savedInstanceState == null) {

			Bundle savedData = getIntent().getExtras();
	
			if (savedData != null) {
				mMaxLines = savedData.getInt("maxLines");
			}
			// The first showDialog for this id calls onCreateDialog, and that call starts the log
			// collection.
			showDialog(TRANSACTION_RECEIPT);
		}
	}
	
	@Override 
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		LayoutInflater inflater;
		ProgressDialog progressDialog;
		View layout;

		switch (id) {
			case TRANSACTION_RECEIPT:
				progressDialog = new ProgressDialog(this);
				
				
				inflater = progressDialog.getLayoutInflater();
				layout = inflater.inflate(R.layout.custom_dialog,
						(ViewGroup) findViewById(R.id.body));
				
				mProgressDialogTextView = (TextView) layout.findViewById(R.id.message);
				mProgressDialogTextView.setText(mRes.getString(
						R.string.Sending_Log) + "...");
				
				// Collection starts before the dialog object is built. onPostExecute later removes
				// this dialog by the same id.
				sendLogCat();
				
				// The dialog is not cancelable, so the user cannot dismiss it while logcat is
				// still being read.
				dialog = new CAWProgressDialog().showDialog(this,
						mRes.getString(R.string.Sending_Log) + "...", false)
						.setTitle(mRes.getString(R.string.Please_Wait))
						.setCancelable(false).create();
				break;
		}
		return dialog;
	}

	private void finishSending(){
		finish();
	}

	public void sendLogCat() {
		final ArrayList<String> allLogCommand = new ArrayList<String>();

		// These arguments are appended after the task's own base arguments, so the full command is
		// "logcat -d *:E -v time".
		allLogCommand.add("-v");
		allLogCommand.add("time");
		String version = "";
		// If building the header throws, including a NullPointerException from
		// getFormattedKernelVersion, the header keeps its initial value and collection still goes
		// ahead.
		try {
			version = getString(R.string.device_info_fmt,
						getVersionNumber(this), Build.MODEL,
						Build.VERSION.RELEASE, getFormattedKernelVersion(),
						Build.DISPLAY);
		} catch (Exception e) {
			e.printStackTrace();
		}
		final CollectLogTask task = new CollectLogTask(this, version);

		task.execute(allLogCommand);
	}
	
	private String getFormattedKernelVersion() {
		String FormattedVersion;
    	try {
            // The second argument sets a 256-character read buffer. Only one line is read.
            BufferedReader reader = new BufferedReader(new FileReader("/proc/version"), 256);
            String procVersionStr;
            
            try {
                procVersionStr = reader.readLine();
            } finally {
                reader.close();
            }

            final String PROC_VERSION_REGEX =
                "\\w+\\s+" + /* ignore: Linux */
                "\\w+\\s+" + /* ignore: version */
                "([^\\s]+)\\s+" + /* group 1: 2.6.22-omap1 */
                "\\(([^\\s@]+(?:@[^\\s.]+)?)[^)]*\\)\\s+" + /* group 2: (xxxxxx@xxxxx.constant) */
                "\\([^)]+\\)\\s+" + /* ignore: (gcc ..) */
                "([^\\s]+)\\s+" + /* group 3: #26 */
                "(?:PREEMPT\\s+)?" + /* ignore: PREEMPT (optional) */
                "(.+)"; /* group 4: date */

            Pattern p = Pattern.compile(PROC_VERSION_REGEX);
            // If the file is empty, readLine returns null and matcher(null) throws a
            // NullPointerException. That exception is not an IOException, so it reaches the catch
            // in sendLogCat.
            Matcher m = p.matcher(procVersionStr);

            if (!m.matches()) {
                Log.e("CA", "Regex did not match on /proc/version: " + procVersionStr);
                FormattedVersion = "Unavailable";
            } else if (m.groupCount() < 4) {
                Log.e("CA", "Regex match on /proc/version only returned " + m.groupCount() + " groups");
                FormattedVersion = "Unavailable";
            } else {
            	FormattedVersion = new StringBuilder(m.group(1)).append("\n").append(m.group(2)).append(" ").append(m.group(3)).append("\n")
            .append(m.group(4)).toString();
            }
        } catch (IOException e) {
            Log.e(
                "CA",
                "IO Exception when getting kernel version for Device Info screen",
                 e);
            FormattedVersion = "Unavailable";
        }
        return FormattedVersion;
    }
	
	private String  getVersionNumber(Context context) {

		// "?" is returned if the resource lookup throws.
		String version = "?";
		try {

			Resources myResources = getResources();
			version = myResources.getString(R.string.appversion);

		} catch (Exception e) {}

		return version;
	}

	/**
	 * The task runs logcat with the given arguments off the UI thread. It returns the full text
	 * and also fills mShortLog, which onPostExecute reads afterwards.
	 */
	private class CollectLogTask extends AsyncTask<ArrayList<String>, Void, StringBuilder> {
		private String mAdditionalInfo;
		private StringBuilder mShortLog;
		
		public CollectLogTask(Context context, String addInfo) {
			mAdditionalInfo = addInfo;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected StringBuilder doInBackground(ArrayList<String>... params) {
			final StringBuilder log = new StringBuilder();
			final StringBuilder shortLog = new StringBuilder();
			// doInBackground publishes the builder in this field so onPostExecute can prepend the
			// header to it. AsyncTask runs onPostExecute after doInBackground has finished.
			mShortLog = shortLog;
			try {

				String separator = System.getProperty("line.separator");

				final ArrayList<String> commandLine = new ArrayList<String>();
				commandLine.add("logcat");
				// "-d" makes logcat dump its buffer and exit, so the read loop ends at end of
				// stream. "*:E" keeps only error-priority messages and higher.
				commandLine.add("-d");
				commandLine.add("*:E");
				// When no argument list is passed, the base command runs on its own.
				if (params != null && params.length > 0 && params[0] != null) {
					commandLine.addAll(params[0]);
				}

				Process process = Runtime.getRuntime().exec(commandLine.toArray(new String[0]));
				BufferedReader bufferedReader = new BufferedReader(
						new InputStreamReader(process.getInputStream()));

				try {
					String line;
					int counter = 0;
					while ((line = bufferedReader.readLine()) != null) {
						log.append(line);
						log.append(separator);

						if (counter > mMaxLines) {
							counter++;
							shortLog.append(line);
							shortLog.append(separator);
						}
					}
				} finally {
					// The process is destroyed before the reader is closed. Both run even when
					// reading fails.
					process.destroy();
					bufferedReader.close();
				}
			} catch(IOException e) {
				// After an IOException, whatever text was read so far is still returned and sent.
				Log.e("CA", "CollectLogTask.doInBackground failed", e);
			}
			return log;
		}

		@Override
		protected void onPostExecute(StringBuilder log) {
			if (log != null) {
				// Keeps only the last 100000 characters. For example, a length of 150000 gives
				// keep = 50000, so the first 50000 characters are deleted. A length of 80000 gives
				// max(-20000, 0) = 0, so nothing is deleted.
				int keep = Math.max(log.length() - 100000, 0);
				if (keep > 0) {
					log.delete(0, keep);
				}

				if (mAdditionalInfo != null) {
					// Both inserts go at index 0, so the separator goes in first and the header
					// lands in front of it, giving header, line break, then log.
					log.insert(0, System.getProperty("line.separator"));
					log.insert(0, mAdditionalInfo);
					mShortLog.insert(0, System.getProperty("line.separator"));
					mShortLog.insert(0, mAdditionalInfo);
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				// The recipients and the subject are fixed. Only the log text changes between
				// sends.
				sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"log-recipient-1@mail.example", "log-recipient-2@mail.example"});
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, "CA CRASH");
				sendIntent.setType("text/plain");
				//add logcat to email
				sendIntent.putExtra(Intent.EXTRA_TEXT, log.toString());
				
				// The progress dialog is removed before the chooser opens.
				removeDialog(TRANSACTION_RECEIPT); //remove the progress dialog box
				
				//show next dialog box for user to select email client
				startActivity(Intent.createChooser(sendIntent, new StringBuilder(mRes.getString(
						R.string.Send_Email_With)).append("...").toString()));
				// The activity finishes right after launching the chooser, which runs as a
				// separate activity.
				finishSending();

			} else {
				Log.d("CA", "Failed to send Logs");
			}
		}
	}

}

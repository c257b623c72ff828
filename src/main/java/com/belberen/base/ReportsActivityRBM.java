/*
 * Shows transaction report totals built by a ReportsManager from a bit mask, which comes from the
 * detail spinner, the payment-method checkboxes in a sliding drawer, and a clerk-number filter.
 * onCreate finds the views and sets defaults, then calls updateReportWrapper. That shows a
 * progress dialog, waits 500 ms, and runs updateReport on a worker thread, which fetches the rows
 * and hands the view rebuild to the UI thread. Closing the drawer repeats the refresh. Each
 * refresh sets reportFields and reportTime, which the menu actions read: expand and collapse
 * toggle each row, print sends plain text, and email sends base64 HTML.
 */
package com.belberen.base;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.belberen.deviceutils.DeviceUtils;
import com.belberen.deviceutils.PeripheralDevice;
import com.belberen.utils.CustomActivity;
import com.belberen.utils.CustomSlidingDrawer;
import com.belberen.utils.FeatureManager;
import com.belberen.utils.Globals;
import com.belberen.utils.ReportsListItemLayoutRBM;
import com.belberen.utils.ReportsManager;
import com.belberen.utils.SettingsConstants;
import com.belberen.utils.Utils;

import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Vector;

/*
 * ReportsActivityRBM handles the display and interaction
 * with the reports for the RBM platform.
 * A list of reports is displayed grouped by franchise. The
 * user may expand or collapse the list to show all reports.
 * The user may also print or email the list of reports
 *
*/
public class ReportsActivityRBM extends CustomActivity implements CustomSlidingDrawer.OnDrawerCloseListener, CompoundButton.OnCheckedChangeListener
{
	/** handler messages */
	private static final int UPDATE_REPORTS = 2;

	/**
	 * Dialog ids share the Handler's msg.what space with UPDATE_REPORTS, so the three values must
	 * stay distinct.
	 */
	private static final int DIALOG_PROGRESS = 0;
	private static final int DIALOG_FINISH = 1;

	/**
	 * Item ids matched in onOptionsItemSelected; print and email sit in menu group 0, expand and
	 * collapse in group 1.
	 */
	private static final int MENU_PRINT_REPORT  = 0;
	private static final int MENU_COLLAPSE_ALL  = 1;
	private static final int MENU_EXPAND_ALL    = 2;
	private static final int MENU_EMAIL_REPORT  = 3;

	/** views on this activity */
	private TextView reportTitle;
	private TextView reportSubtitle;
	private LinearLayout reportLayout;
	private Spinner detailLevel;
	private Spinner cardType;
	private CustomSlidingDrawer reportOptions;
	private CheckBox showACH;
	private CheckBox showCash;
	private CheckBox showCheck;
	private CheckBox showCredit;
	private CheckBox showGift;
	private CheckBox showGrandTotal;
	private EditText filterClerkNumber;

	/** the report */
	private ReportsManager reportsManager;
	private Handler mHandler;
	/**
	 * Rows from the latest refresh; they are added to reportLayout and read by print, email and
	 * expand/collapse. They stay null until the first worker run finishes, so menu actions need at
	 * least one completed refresh.
	 */
	private Vector<ReportsListItemLayoutRBM> reportFields;
	/**
	 * Set on the UI thread in each refresh, then reused as the header of the printed and emailed
	 * report.
	 */
	private String reportTime;
	private Resources mRes;

	/**
	 * A Handler made with no Looper binds to the constructing thread, so handleMessage runs there
	 * and may touch dialogs and views.
	 */
	public ReportsActivityRBM()
	{
		mHandler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				switch(msg.what)
				{
				case DIALOG_PROGRESS:
				{
					showDialog(DIALOG_PROGRESS);
				}
				break;
				case DIALOG_FINISH:
				{
					// dismissDialog throws if the dialog was never shown; that case is only logged
					// in debug builds.
					try
					{
						dismissDialog(DIALOG_PROGRESS);
					}
					catch(Exception ex)
					{
						if(Globals.DEBUG)
						{
							Log.d(ReportsActivityRBM.class.getName(),"Dismiss Progress Dialog Failed");
							ex.printStackTrace();
						}
					}
				}
				break;
				case UPDATE_REPORTS:
				{
					updateReport();
				}
				break;
				}
				super.handleMessage(msg);
			}
		};
	}

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The theme call sets the content view, so every findViewById below depends on it coming
		// first.
		Globals.setCustomTheme(this, R.string.Transaction_Reports, R.layout.reports_activity, true);

		mRes = getResources();

		//Report display
		reportTitle = (TextView)findViewById(R.id.reportTitle);
		reportSubtitle = (TextView)findViewById(R.id.reportSubtitle);
		reportLayout = (LinearLayout)findViewById(R.id.linearLayout);

		//Detail level
		detailLevel = (Spinner)findViewById(R.id.detailLevel);
		ArrayAdapter<CharSequence> adapter_detailLevel = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
		adapter_detailLevel.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		detailLevel.setAdapter(adapter_detailLevel);

		// Spinner positions follow DetailLevelText order; updateReport maps position 1 and 2 to
		// mask bits, so changing that array shifts the mapping.
		for(int i = 0; i < SettingsConstants.DetailLevelText.length; i++)
		{
			adapter_detailLevel.add(mRes.getString(SettingsConstants.DetailLevelText[i]));
		}
		detailLevel.setSelection(0);

		//Card Type
		cardType = (Spinner)findViewById(R.id.cardType);

		//Options
		reportOptions = (CustomSlidingDrawer)findViewById(R.id.reportOptions);
		reportOptions.setOnDrawerCloseListener(this);
		showACH = (CheckBox)reportOptions.findViewById(R.id.checkbox_ach);
		showCash = (CheckBox)reportOptions.findViewById(R.id.checkbox_cash);
		showCheck = (CheckBox)reportOptions.findViewById(R.id.checkbox_check);
		showCredit = (CheckBox)reportOptions.findViewById(R.id.checkbox_credit);
		showGift = (CheckBox)reportOptions.findViewById(R.id.checkbox_gift);
		showGrandTotal = (CheckBox)reportOptions.findViewById(R.id.checkbox_grandtotal);
		filterClerkNumber = (EditText)reportOptions.findViewById(R.id.clerkNumber);

		// Whatever the feature checks set, the lines after them leave credit as the only visible
		// payment checkbox once registered.
		if(FeatureManager.isRegistered(this))
		{
			if(FeatureManager.isAchEnabled())
			{
				showACH.setVisibility(View.VISIBLE);
			}
			if(FeatureManager.isCreditEnabled())
			{
				showCredit.setVisibility(View.VISIBLE);
			}
			if(FeatureManager.isGiftEnabled())
			{
				showGift.setVisibility(View.VISIBLE);
			}

			//only allow for credit
			showACH.setVisibility(View.GONE);
			showCash.setVisibility(View.GONE);
			showCheck.setVisibility(View.GONE);
			showCredit.setVisibility(View.VISIBLE);
			showGift.setVisibility(View.GONE);
		}

		// Defaults: only credit and grand total are checked. With detail position 0, the first
		// mask is 0x20 | 0x2 = 0x22.
		showACH.setChecked(false);
		showCash.setChecked(false);
		showCheck.setChecked(false);
		showCredit.setChecked(true);
		showGift.setChecked(false);
		showGrandTotal.setChecked(true);

		// First load; reportsManager is created lazily on the worker thread inside this call.
		updateReportWrapper();
	}

	private void updateReportWrapper()
	{
		showDialog(DIALOG_PROGRESS);
		// The delay is posted on the main thread, and the Runnable starts a new Thread, so report
		// loading never blocks the UI. Each call starts another worker, so refreshes that overlap
		// can interleave.
		mHandler.postDelayed(
			new Runnable()
			{
				public void run()
				{
					new Thread()
					{
						public void run()
						{
							if(reportsManager == null)
								reportsManager = new ReportsManager(ReportsActivityRBM.this);
							updateReport();
						}
					}.start();
				}
			}, 500);
	}

	private void updateReport()
	{
		//get the selected detail level
		int filterMask = 0;

		// Position 0 adds no detail bit. For example, position 2 with credit checked and grand
		// total checked gives 0x80 | 0x20 | 0x2 = 0xA2.
		switch(detailLevel.getSelectedItemPosition())
		{
		case 1:
		{
			filterMask |= 0x100;
		}
		break;
		case 2:
		{
			filterMask |= 0x80;
		}
		break;
		}

		//check the displayed payment methods
		if((showACH.getVisibility() == View.VISIBLE) && showACH.isChecked())
		{
			// A payment bit is set only when its checkbox is both visible and checked, so a hidden
			// checkbox that is still checked adds nothing.
			filterMask |= 0x4;
		}
		if((showCash.getVisibility() == View.VISIBLE) && showCash.isChecked())
		{
			filterMask |= 0x8;
		}
		if((showCheck.getVisibility() == View.VISIBLE) && showCheck.isChecked())
		{
			filterMask |= 0x10;
		}
		if((showCredit.getVisibility() == View.VISIBLE) && showCredit.isChecked())
		{
			filterMask |= 0x20;
		}
		if((showGift.getVisibility() == View.VISIBLE) && showGift.isChecked())
		{
			filterMask |= 0x40;
		}
		// Unlike the payment boxes, the grand-total bit ignores visibility.
		if(showGrandTotal.isChecked())
		{
			filterMask |= 0x2;
		}

		//filter out non-matching clerks
		final int constFilterMask = filterMask;
		// An empty string means no clerk filter; the subtitle is hidden in that case.
		final String clerkNumber = filterClerkNumber.getText().toString();

		// Runs on the calling thread, the worker when it comes from updateReportWrapper.
		// fieldCount is captured here so the UI Runnable reads a fixed count.
		reportFields = reportsManager.getReportFieldsRBM(constFilterMask, clerkNumber);
		final int fieldCount = reportFields.size();

		//refresh the views
		runOnUiThread(
			new Runnable()
			{
				public void run()
				{
					int viewsCount = reportLayout.getChildCount();

					//update report title
			  		reportTime = Utils.getDateTime();
			  		// Swaps the first two two-character fields and keeps everything from index 6.
			  		// A value "AA-BB-rest" becomes "BB/AA/rest". It throws if the string is
			  		// shorter than 6 characters.
			  		reportTime = reportTime.substring(3, 5) + "/" + reportTime.substring(0, 2) + "/" + reportTime.substring(6);
					reportTitle.setText(mRes.getString(R.string.Report_Time) + ": " + reportTime);

					//update report subtitle
					if(!clerkNumber.equals(""))
					{
						reportSubtitle.setVisibility(View.VISIBLE);
						reportSubtitle.setText(mRes.getString(R.string.Only_Showing_Clerk_Number) + clerkNumber);
					}
					else
					{
						reportSubtitle.setVisibility(View.GONE);
					}

					//keep the first two child views, replace the report fields
					if(viewsCount > 2)
						reportLayout.removeViews(2, viewsCount - 2);

					// Indices 0 and 1 are fixed header children; only the row views after them are
					// replaced.
					for(int i = 0; i < fieldCount; i++)
					{
						reportLayout.addView(reportFields.get(i));
					}
				}
			});

		// Called from the worker, not the Runnable, so the dialog can be removed before the posted
		// view update has run.
		removeDialog(DIALOG_PROGRESS);
	}

	/**
	 * The listener was registered in onCreate; each close rebuilds the mask from the current
	 * drawer settings.
	 */
	public void onDrawerClosed()
	{
		updateReportWrapper();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
	}

	public boolean onKeyDown(int keyCode, KeyEvent ev)
	{
		boolean handled;
		// Back closes an open options drawer instead of leaving the activity, and the close
		// listener then refreshes the report.
		if((keyCode == KeyEvent.KEYCODE_BACK) && reportOptions.isOpened())
		{
			reportOptions.animateClose();
			handled = true;
		}
		else
		{
			handled = super.onKeyDown(keyCode, ev);
		}
		return handled;
	}

	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The menu is rebuilt on each open, so the print item appears only while a printer is
		// reported connected.
		menu.clear();

		if(DeviceUtils.isPrinterConnected())
			menu.add(0, MENU_PRINT_REPORT, Menu.NONE, mRes.getString(R.string.Print_Report));
		menu.add(1, MENU_EXPAND_ALL, Menu.NONE, mRes.getString(R.string.Expand_All));
		menu.add(1, MENU_COLLAPSE_ALL, Menu.NONE, mRes.getString(R.string.Collapse_All));
		menu.add(0, MENU_EMAIL_REPORT, Menu.NONE, mRes.getString(R.string.Email_Report));

		return true;
	}

	/**
	 * Parses settings of the form "key=value&key=value". Keys are upper-cased, so lookups ignore
	 * case. A token without '=' is skipped. A missing id yields an empty string.
	 */
	private String getProcessorInfo(boolean html)
	{
		Hashtable<String, String> vMerchantProcessorInfo = new Hashtable<String, String>();
		Hashtable<String, String> vDeviceProcessorInfo = new Hashtable<String, String>();
		String vRetailerID = "";
		String vTerminalId = "";

		try
		{
			String[] tokens = Globals.getSetting(this, "MerchantProcessorInfo").split("&");
			for(int i = 0; i < tokens.length; i++)
			{
				String[] values = tokens[i].split("=");
				// Extra '=' parts are ignored: "A=b=c" stores "b" under "A".
				if (values.length < 2) continue;
				vMerchantProcessorInfo.put(values[0].toUpperCase(), values[1]);
			}

			tokens = Globals.getSetting(this, "DeviceProcessorInfo").split("&");
			for(int i = 0; i < tokens.length; i++)
			{
				String[] values = tokens[i].split("=");
				if (values.length < 2) continue;
				vDeviceProcessorInfo.put(values[0].toUpperCase(), values[1]);
			}
		}
		catch (Exception ex)
		{
		}

		// Any exception while reading settings is swallowed, leaving the tables partly filled and
		// the ids empty.
		if (vMerchantProcessorInfo.containsKey("RetailerID".toUpperCase()))
			vRetailerID = vMerchantProcessorInfo.get("RetailerID".toUpperCase());

		if (vDeviceProcessorInfo.containsKey("TerminalId".toUpperCase()))
			vTerminalId = vDeviceProcessorInfo.get("TerminalId".toUpperCase());

		return html ?
			"<tr><td>C.UNICO: " + vRetailerID + "</td></tr>" +
			"<tr><td>TERMINAL: " + vTerminalId + "</td></tr>" :
			"C.UNICO: " + vRetailerID + "\n" +
			"TERMINAL: " + vTerminalId;
	}

	/**
	 * Builds the receipt text and prints it between the merchant logo and the powered-by logo.
	 */
	private void printReport()
	{
		String data = "";
		PeripheralDevice printer = DeviceUtils.getPrinter();
		// 24 columns is the width used when no printer object is available; otherwise the printer
		// supplies it.
		int charsPerLine = 24;
		if(printer == null)
		{
			charsPerLine = 24;
		}
		else
		{
			charsPerLine = printer.getCharsPerLine();
		}

		// Centers each header line to charsPerLine, then each row renders its own receipt text at
		// the same width.
		data += Utils.centerText(reportTime, charsPerLine) + "\n";
		if(reportSubtitle.getVisibility() == View.VISIBLE)
			data += Utils.centerText(reportSubtitle.getText().toString(), charsPerLine) + "\n";
		data += "\n";
		data += Utils.centerText("REPORTE DE CIERRE", charsPerLine) + "\n\n";
		data += getProcessorInfo(false) + "\n\n";
		data += Utils.centerText("TOTAL TRANS POR FRANQUICIA", charsPerLine) + "\n\n";

		int fieldCount = reportFields.size();
		for(int i = 0; i < fieldCount; i++)
		{
			data += reportFields.get(i).getReceipt(charsPerLine) + "\n";
		}
		data += "\n";

		// Logos are loaded before the merchant logo is printed, and the print calls run in the
		// order they appear on paper.
		DeviceUtils.loadReceiptLogos(ReportsActivityRBM.this);

		Utils.printMerchantLogo(this);
		Utils.print(this, "\n");
		Utils.print(this, data);
		Utils.printPoweredByLogo(this);
		Utils.print(this, "\n \n");
	}


	/*
	 * This function formats the ReportFields object and emails it.
	*/
	private void emailReport()
	{
		// Builds an HTML table with the same header and rows as the printout, then passes it to
		// EmailReceiptActivity.
		Resources res = getResources();

		String data = "";

		data += "<html>";
		data += "<body>";
		data += "<table align=\"center\" style=\"margin-top: 100px\">";
		data += "<tr><td colspan=3 align=center>" + reportTime + "</td></tr>";
		if(reportSubtitle.getVisibility() == View.VISIBLE)
			data += "<tr><td colspan=3 align=center>" + reportSubtitle.getText().toString() + "</td></tr>";
		data += "<tr><td colspan=3 align=center>REPORTE DE CIERRE" + "</td></tr>";
		data += getProcessorInfo(true);
		data += "<tr><td colspan=3>TOTAL TRANS POR FRANQUICIA</td></tr>";

		int fieldCount = reportFields.size();
		for(int i = 0; i < fieldCount; i++)
		{
			data += reportFields.get(i).getReceipt_html() + "\n";
		}
		data += "</table>";
		data += "</body>";
		data += "</html>";

		// Each char is cast to a byte, keeping only its low 8 bits, so characters above 0xFF are
		// not kept intact.
		char[] buffer = data.toCharArray();
		byte[] bytes = new byte[buffer.length];
		for(int i=0; i<bytes.length; i++)
		{
			bytes[i] = (byte)buffer[i];
		}

		// Base64 output is URL-encoded as well; the intent flags html and base64 tell the receiver
		// how to decode it.
		char[] receiptDataB64 = com.belberen.utils.Base64.encode(bytes, buffer.length);
		StringBuffer stringBuf = new StringBuffer();
		stringBuf.append(receiptDataB64);
		String rData = stringBuf.toString();
		rData = URLEncoder.encode(rData);

		Intent emailIntent = new Intent(this, EmailReceiptActivity.class);
		emailIntent.putExtra("receiptData", rData);
		emailIntent.putExtra("title_id", R.string.Email_Report);
		emailIntent.putExtra("progressMessage", res.getString(R.string.Sending_Report));
		emailIntent.putExtra("confirmationMessage", res.getString(R.string.Report_Sent));
		emailIntent.putExtra("subject", res.getString(R.string.Report_Text));
		emailIntent.putExtra("html", true);
		emailIntent.putExtra("base64", true);
		startActivity(emailIntent);
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;

		switch(item.getItemId())
		{
		case MENU_PRINT_REPORT:
			printReport();
			handled = true;
			break;

		case MENU_COLLAPSE_ALL:
			// Collapse and expand pass false or true to toggleDetails on each current row; they
			// act on views already shown, with no refresh.
			int fieldCount = reportFields.size();

			for(int i = 0; i < fieldCount; i++)
			{
				reportFields.get(i).toggleDetails(false);
			}
			handled = true;
			break;

		case MENU_EXPAND_ALL:
			fieldCount = reportFields.size();
			for(int i = 0; i < fieldCount; i++)
			{
				reportFields.get(i).toggleDetails(true);
			}
			handled = true;
			break;

		case MENU_EMAIL_REPORT:
			emailReport();
			handled = true;
			break;

		default:
			handled = false;
			break;
		}
		return handled;
	}

	protected Dialog onCreateDialog(int id)
	{
		switch(id)
		{
		case DIALOG_PROGRESS:
		{
			ProgressDialog progressDialog = new ProgressDialog(this);
			LayoutInflater layoutInflator = progressDialog.getLayoutInflater();
			// The ProgressDialog supplies only a LayoutInflater; the returned dialog is the alert
			// built below around the inflated view.
			View layout1 = layoutInflator.inflate( R.layout.custom_dialog, (ViewGroup) findViewById(R.id.body));

			TextView mProgressDialogTextView = (TextView) layout1.findViewById(R.id.message);
			mProgressDialogTextView.setText(mRes.getString(R.string.Processing) + "...");

			// Not cancelable, so the user cannot dismiss it; it closes through removeDialog or the
			// Handler's dismiss case.
			return CAWAlertDialog.buildAlertDialog(this)
				.setTitle(mRes.getString(R.string.Please_Wait))
				.setCancelable(false)
				.setView(layout1)
				.create();
		}
		default:
			return super.onCreateDialog(id);
		}
	}
}

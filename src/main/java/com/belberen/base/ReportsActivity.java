/*
 * Shows a filtered transaction report and lets the user print it or email it. onCreate fills the
 * detail-level and card-type spinners, reveals the option checkboxes that registered features
 * allow, and renders once through updateReport. updateReport turns the options into a bit mask,
 * asks ReportsManager for the report rows, and swaps them into the layout below its two header
 * views; closing the options drawer renders again. Printing and emailing read reportFields,
 * reportTime and the subtitle from the last render, so option edits take effect only once the
 * drawer is closed.
 */
package com.belberen.base;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.belberen.deviceutils.DeviceUtils;
import com.belberen.deviceutils.PeripheralDevice;
import com.belberen.utils.Base64;
import com.belberen.utils.CardType;
import com.belberen.utils.CustomActivity;
import com.belberen.utils.CustomSlidingDrawer;
import com.belberen.utils.FeatureManager;
import com.belberen.utils.Globals;
import com.belberen.utils.ReportsListItemLayout;
import com.belberen.utils.ReportsManager;
import com.belberen.utils.SettingsConstants;
import com.belberen.utils.Utils;

import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Vector;

/** Reports activity
 */

public class ReportsActivity extends CustomActivity implements CustomSlidingDrawer.OnDrawerCloseListener,
   CompoundButton.OnCheckedChangeListener {
   /** Menu Item Keys */

   private final static int MENU_PRINT_REPORT = 0;
   /**
    * Print and email items go in menu group 0 and expand/collapse in group 1;
    * onOptionsItemSelected dispatches on these ids.
    */
   private final static int MENU_COLLAPSE_ALL = 1;
   private final static int MENU_EXPAND_ALL = 2;
   private final static int MENU_EMAIL_REPORT = 3;

   /** Resources */

   private Resources mRes;

   /** Report Manager */

   private ReportsManager reportsManager;

   /** Report Fields */

   private Vector<ReportsListItemLayout> reportFields;

   /** Report Options */

   private CheckBox showACH, showCash, showCheck, showCredit, showGift, showGrandTotal;
   /**
    * The detailLevel position is mapped to mask bits in updateReport, and the cardType selection
    * supplies the card type id.
    */
   private Spinner detailLevel, cardType;
   private EditText filterClerkNumber;

   /** Report Views */

   private TextView reportTitle, reportSubtitle;
   /**
    * The first two children of reportLayout are header views that updateReport never removes.
    */
   private LinearLayout reportLayout;
   private CustomSlidingDrawer reportOptions;

   /** Report time */

   private String reportTime;

   /* (non-Javadoc)
    * @see android.app.Activity#onCreate(android.os.Bundle)
    */

   private ArrayAdapter<CardType> adapter_cardType;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      // setup layout
      super.onCreate(savedInstanceState);
      // Sets the content view, so it must run before any findViewById call below.
      Globals.setCustomTheme(this, R.string.Transaction_Reports, R.layout.reports_activity, true);

      // load resources
      mRes = getResources();

      // setup report header
      reportTitle = (TextView) findViewById(R.id.reportTitle);
      reportSubtitle = (TextView) findViewById(R.id.reportSubtitle);
      reportLayout = (LinearLayout) findViewById(R.id.linearLayout);

      // setup the detail & card type spinners, and associated adaptors
      detailLevel = (Spinner) findViewById(R.id.detailLevel);
      ArrayAdapter<CharSequence> adapter_detailLevel = new ArrayAdapter<CharSequence>(this,
         android.R.layout.simple_spinner_item);
      adapter_detailLevel.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      detailLevel.setAdapter(adapter_detailLevel);
      for (int i = 0; i < SettingsConstants.DetailLevelText.length; i++) {
         adapter_detailLevel.add(mRes.getString(SettingsConstants.DetailLevelText[i]));
      }
      // Needs DetailLevelText to have at least three entries; position 2 adds bit 0x80 to the
      // filter mask in updateReport.
      detailLevel.setSelection(2); // default detail level
      cardType = (Spinner) findViewById(R.id.cardType);
      adapter_cardType = new ArrayAdapter<CardType>(this,
         android.R.layout.simple_spinner_item);
      adapter_cardType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      cardType.setAdapter(adapter_cardType);
      // The "All" entry is position 0, the default selection, and sends id "00" to ReportsManager.
      adapter_cardType.add(new CardType("00", "All", "All", ""));
      // Entries after "All" follow the key enumeration order of SettingsConstants.cardTypes.
      Enumeration<String> keys = SettingsConstants.cardTypes.keys();
      while (keys.hasMoreElements()) {
         adapter_cardType.add(SettingsConstants.cardTypes.get(keys.nextElement()));
      }
      cardType.setSelection(0);

      // setup report options pane
      reportOptions = ((CustomSlidingDrawer) findViewById(R.id.reportOptions));
      reportOptions.setOnDrawerCloseListener(this);
      showACH = (CheckBox) reportOptions.findViewById(R.id.checkbox_ach);
      showCash = (CheckBox) reportOptions.findViewById(R.id.checkbox_cash);
      showCheck = (CheckBox) reportOptions.findViewById(R.id.checkbox_check);
      showCredit = (CheckBox) reportOptions.findViewById(R.id.checkbox_credit);
      showGift = (CheckBox) reportOptions.findViewById(R.id.checkbox_gift);
      showGrandTotal = (CheckBox) reportOptions.findViewById(R.id.checkbox_grandtotal);
      filterClerkNumber = (EditText) reportOptions.findViewById(R.id.clerkNumber);

      // show/hide report options
      if (FeatureManager.isRegistered(ReportsActivity.this)) {
         if (FeatureManager.isAchEnabled())
            showACH.setVisibility(View.VISIBLE);
         if (FeatureManager.isCreditEnabled()) {
            showCredit.setVisibility(View.VISIBLE);
            showCredit.setOnCheckedChangeListener(this);
         }
         if (FeatureManager.isGiftEnabled())
            showGift.setVisibility(View.VISIBLE);
      }

      // set report options to defaults
      showACH.setChecked(true);
      showCash.setChecked(true);
      showCheck.setChecked(true);
      showCredit.setChecked(true);
      showGift.setChecked(true);
      showGrandTotal.setChecked(true);

      // create report manager
      reportsManager = new ReportsManager(this);

      // render report based on default options
      updateReport();
   }

   /** Update the report
    */

   private void updateReport() {
      // get report options as a filter bit mask
      int filterMask = 0;
      // Position 0 adds no detail bit, 1 adds 0x100, and 2 adds 0x80.
      switch(detailLevel.getSelectedItemPosition()) {
         case 1:
            filterMask |= 0x100;
            break;
         case 2:
            filterMask |= 0x80;
            break;
         case 0:
         default:
            break;
      }
      CardType selectedCard = (CardType) adapter_cardType.getItem(cardType.getSelectedItemPosition());
      String cardTypeId = selectedCard.mId;
      // A box counts only when visible and checked. With the default detail level and all five
      // payment boxes visible and checked, plus grand total, the mask is 0x80|4|8|0x10|0x20|0x40|2
      // = 0xFE.
      if (showACH.getVisibility() == View.VISIBLE && showACH.isChecked())
         filterMask |= 4;
      if (showCash.getVisibility() == View.VISIBLE && showCash.isChecked())
         filterMask |= 8;
      if (showCheck.getVisibility() == View.VISIBLE && showCheck.isChecked())
         filterMask |= 0x10;
      if (showCredit.getVisibility() == View.VISIBLE && showCredit.isChecked())
         filterMask |= 0x20;
      if (showGift.getVisibility() == View.VISIBLE && showGift.isChecked())
         filterMask |= 0x40;
      // The grand total bit ignores visibility; it depends only on the checked state.
      if (showGrandTotal.isChecked())
         filterMask |= 2;
      String clerkNumber = filterClerkNumber.getText().toString();

      // get the report time
      reportTime = Utils.getDateTime();

      // show the report time
      reportTitle.setText(mRes.getString(R.string.Report_Time) + ": " + reportTime);

      // show the optional clerk number
      if (!clerkNumber.equals("")) {
         reportSubtitle.setVisibility(View.VISIBLE);
         reportSubtitle.setText(mRes.getString(R.string.Only_Showing_Clerk_Number) + clerkNumber);
      } else {
         reportSubtitle.setVisibility(View.GONE);
      }

      // generate the report fields
      reportFields = reportsManager.getReportFields(filterMask, clerkNumber, cardTypeId);

      // show the items
      int numItems = reportFields.size();

      // remove all the views except the header ones
      int totalItems = reportLayout.getChildCount();
      // Clears the rows of the previous render so they are not shown twice.
      if (totalItems > 2)
         reportLayout.removeViews(2, totalItems - 2);

      // add all the views
      for (int i = 0; i < numItems; i++) {
         // The row views from ReportsManager are added directly, and the menu's expand/collapse
         // acts on these same objects.
         reportLayout.addView(reportFields.get(i));
      }
   }

   /** (non-Javadoc)
    * @see com.belberen.utils.CustomSlidingDrawer.OnDrawerCloseListener#onDrawerClosed()
    */

   public void onDrawerClosed() {
      // The only re-render trigger after onCreate, so drawer changes apply on close.
      updateReport();
   }

   public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      // Only showCredit registers this listener. Hiding hides the spinner's parent container, but
      // updateReport still applies the current card type selection.
      if (buttonView == showCredit) {
         if (isChecked)
            ((View) cardType.getParent()).setVisibility(View.VISIBLE);
         else
            ((View) cardType.getParent()).setVisibility(View.GONE);
      }
   }

   /** (non-Javadoc)
    * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
    */

   public boolean onKeyDown(int keyCode, KeyEvent event) {
      boolean consumed;

      // While the drawer is open, Back closes it and is consumed, so the activity does not finish.
      if ((keyCode == KeyEvent.KEYCODE_BACK) && reportOptions.isOpened()) {
         reportOptions.animateClose();
         consumed = true;
      }
      else {
         consumed = super.onKeyDown(keyCode, event);
      }

      return consumed;
   }

   /** (non-Javadoc)
    * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
    */

   public boolean onPrepareOptionsMenu(Menu menu) {
      // initialize the menu
      menu.clear();

      // setup menu items
      if (DeviceUtils.isPrinterConnected()) {
         // The menu is cleared and rebuilt on every open, so this item appears only while a
         // printer is connected.
         menu.add(0, MENU_PRINT_REPORT, 0, mRes.getString(R.string.Print_Report));
      }
      menu.add(1, MENU_EXPAND_ALL, 0, mRes.getString(R.string.Expand_All));
      menu.add(1, MENU_COLLAPSE_ALL, 0, mRes.getString(R.string.Collapse_All));
      menu.add(0, MENU_EMAIL_REPORT, 0, mRes.getString(R.string.Email_Report));

      return true;
   }

   /** (non-Javadoc)
    * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
    */

   public boolean onOptionsItemSelected(MenuItem item) {
      // Unknown ids return false, leaving the event for other handlers.
      boolean consumed = false;

      switch (item.getItemId()) {
         case MENU_PRINT_REPORT:
            printReport();
            consumed = true;
            break;
         case MENU_COLLAPSE_ALL: {
            // Acts on the rows from the last updateReport, which are the views now on screen.
            int numItems = reportFields.size();
            for (int i = 0; i < numItems; i++) {
               ReportsListItemLayout item2 =
                  (ReportsListItemLayout) reportFields.get(i);
               item2.toggleDetails(false);
            }
            consumed = true;
            break;
         }
         case MENU_EXPAND_ALL: {
            int numItems = reportFields.size();
            for (int i = 0; i < numItems; i++) {
               ReportsListItemLayout item2 =
                  (ReportsListItemLayout) reportFields.get(i);
               item2.toggleDetails(true);
            }
            consumed = true;
            break;
         }
         case MENU_EMAIL_REPORT:
            emailReport();
            consumed = true;
            break;
      }

      return consumed;
   }

   private void printReport() {
      // initialize the report to print
      String reportToPrint = "";

      PeripheralDevice printer = DeviceUtils.getPrinter();
      // Width used to center and lay out every printed line; it stays 24 when no printer is
      // configured.
      int CHARS_PER_LINE = 24;

      if (printer == null) { // use default
     	  CHARS_PER_LINE = 24;
      } else { // configured printer
         CHARS_PER_LINE = printer.getCharsPerLine();
      }

      // report title
      reportToPrint += Utils.centerText(reportTime, CHARS_PER_LINE) + "\n";
	
      // report subtitle
      if (reportSubtitle.getVisibility() == View.VISIBLE) {
         // Prints the subtitle only when the clerk filter made it visible.
         reportToPrint += Utils.centerText(reportSubtitle.getText().toString(), CHARS_PER_LINE) + "\n";
      }
	
      // the section separator
      reportToPrint += "\n";
	
      // get the report items
      int numItems = reportFields.size();
      for (int i = 0; i < numItems; i++) {
         // Each row renders itself as plain text for the given line width.
         reportToPrint += reportFields.get(i).getReceipt(CHARS_PER_LINE) + "\n";
      }
	
      // the section separator
      reportToPrint += "\n";
      
      // Loads the logos before the merchant logo is printed. The order is: logo, blank line,
      // report body, powered-by logo, trailing newlines.
      DeviceUtils.loadReceiptLogos(this);

      // print the merchant logo
      Utils.printMerchantLogo(this);
      Utils.print(this, "\n");

      // print the report
      Utils.print(this, reportToPrint);

      // end
      Utils.printPoweredByLogo(this);
      Utils.print(this, "\n \n");
   }
   
   /**
    * Walks by code point so that a surrogate pair becomes a single reference: U+1F600 turns into
    * "&#128512;" and advances i by 2, U+20AC turns into "&#8364;", while U+00E9 is copied
    * unchanged as one char.
    */
   private static String escapeAboveLatin1(String s) {
      StringBuilder sb = new StringBuilder(s.length());
      // i is advanced inside the body by the code point's char count, not in the loop header.
      for (int i = 0; i < s.length(); ) {
         int cp = s.codePointAt(i);
         if (cp > 0xFF)
            sb.append("&#").append(cp).append(';');
         else
            sb.append((char) cp);
         i += Character.charCount(cp);
      }
      return sb.toString();
   }

   private void emailReport() {
	   Resources res = getResources();
	   
	   String receiptData = "";
	   
	   //html header
	   receiptData += "<html>";
	   receiptData += "<body>";
	   
	   //start table
	   receiptData += "<table align=\"center\" style=\"margin-top: 100px\">";
		
	   // report subtitle
	   if (reportSubtitle.getVisibility() == View.VISIBLE) {
		   // The subtitle holds user-entered clerk text, so it is HTML-encoded before insertion;
		   // reportTime comes from Utils and is inserted as is.
		   receiptData += "<tr><td colspan=3 align=center>" + TextUtils.htmlEncode(reportSubtitle.getText().toString()) + "</td></tr>";
	   }

	   //title
	   receiptData += "<tr><td colspan=3 align=center>Report</td></tr>";
	   
	   // report time
	   receiptData += "<tr><td colspan=3 align=center>" + reportTime + "</td></tr>";
	
	  
	// get the report items
	   int numItems = reportFields.size();
	   for (int i = 0; i < numItems; i++) {
	      // Each row supplies its own HTML table markup.
	      receiptData += reportFields.get(i).getReceipt_html() + "\n";
	   }
	   
	   //html footer
	   receiptData += "</table>";
	   receiptData += "</body>";
	   receiptData += "</html>";
	   
	   
	   // After escaping, every char is at most 0xFF, which is what lets the narrowing loop below
	   // keep each value.
	   char[] receiptData_c = escapeAboveLatin1(receiptData).toCharArray();

      // Each char is narrowed to its low 8 bits. Characters above U+00FF were already written as
      // HTML character references, so every char here keeps its value.
      byte[] receiptData_b = new byte[receiptData_c.length];
      for (int i = 0; i < receiptData_b.length; i++) {
         receiptData_b[i] = (byte) receiptData_c[i];
      }

      // Encodes all bytes, since the length equals the array length, and yields the Base64 text as
      // chars.
      receiptData_c = Base64.encode(receiptData_b, receiptData_c.length);

      StringBuffer stringBuf = new StringBuffer();

      stringBuf.append(receiptData_c);

      receiptData = stringBuf.toString();

      // The single-argument encoder uses the platform default charset; it makes the Base64 text
      // safe to carry as URL-encoded form data.
      receiptData = URLEncoder.encode(receiptData);
      
      
      Intent emailIntent = new Intent(this, EmailReceiptActivity.class);
      // The payload is URL-encoded Base64 of the HTML, and the html and base64 flags describe that
      // format to EmailReceiptActivity.
      emailIntent.putExtra("receiptData", receiptData);
      emailIntent.putExtra("title_id", R.string.Email_Report);
      emailIntent.putExtra("progressMessage", res.getString(R.string.Sending_Report));
      emailIntent.putExtra("confirmationMessage", res.getString(R.string.Report_Sent));
      emailIntent.putExtra("subject", res.getString(R.string.Report_Text));
      emailIntent.putExtra("html", true);
      emailIntent.putExtra("base64", true);
      
      startActivity(emailIntent);
	   
   }
}

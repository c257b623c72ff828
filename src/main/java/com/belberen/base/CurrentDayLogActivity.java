/*
 * Shows the current day's transactions from the data file "CurrentDay.dat", which it passes to the
 * LogsListActivity setup, and opens TransactionViewActivity for a tapped row. Which actions that
 * screen offers depends on the brand and on the transaction. When the view screen returns, the
 * list is reloaded. The screen registers itself as the swipe listener, but its only callback with
 * an effect is EMV card removal, which aborts the swiper.
 */
package com.belberen.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.belberen.deviceutils.DeviceUtils;
import com.belberen.deviceutils.PeripheralDevice;
import com.belberen.deviceutils.PeripheralDeviceListener;
import com.belberen.utils.CreditCardUtils;
import com.belberen.utils.EMVData;
import com.belberen.utils.Globals;
import com.belberen.utils.LogsListActivity;
import com.belberen.utils.PINData;

/**
 * Used to display the current day's transaction logs
 */
public class CurrentDayLogActivity extends LogsListActivity implements PeripheralDeviceListener {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The title resource and file name go to the base class, which owns the _transactions and
    // _listItemIds lists used when a row is clicked.
    super.onCreate(savedInstanceState, R.string.Current_Day_Logs, "CurrentDay.dat");
    DeviceUtils.setSwipeListener(this);
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    // The base-class selection fields are set before launching, so they match the row that was
    // opened.
    _selectedIndex = position;
    _selectedTransaction = _transactions.get(position);

    Intent myIntent = new Intent();
    myIntent.setClass(CurrentDayLogActivity.this, TransactionViewActivity.class);

    // The transaction travels as its string form, together with the row's list item id.
    myIntent.putExtra("transaction", _selectedTransaction.toString());
    myIntent.putExtra("transactionId", _listItemIds[position]);
    myIntent.putExtra("enableRetry", true);
    // Void is offered for every brand except "RBM". For "RBM", Return is offered only on a Sale
    // whose settlement amount parses to a nonzero value, so "0.00" gets no Return.
    if (!Globals.brand.equals("RBM")) {
      myIntent.putExtra("enableVoid", true);
    }
    if (Globals.brand.equals("RBM")) {
      if (_selectedTransaction.getTransactionType().equals("Sale")) {
        // Double.parseDouble throws NumberFormatException on a non-numeric amount and
        // NullPointerException on null.
        if (Double.parseDouble(_selectedTransaction.getSettlementAmount()) != 0) {
          myIntent.putExtra("enableReturn", true);
        }
      }
    }
    myIntent.putExtra("enablePrintMerchantCopy", true);
    myIntent.putExtra("enablePrintCustomerCopy", true);
    myIntent.putExtra("enableEmailCustomerCopy", true);
    // Request code 0 is not checked; onActivityResult ignores both the code and the result.
    startActivityForResult(myIntent, 0);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Reloads whatever the result, so the list reflects any change made on the view screen.
    loadTransactions();
  }

  @Override
  public boolean dataAvailable(CreditCardUtils.TrackInfo trackData, PeripheralDevice peripheralDevice) {
    return false;
  }

  @Override
  public void pinAvailable(PINData pinData, PeripheralDevice.DeviceStatusCodes statusCode) {
  }

  @Override
  public void emvCardInserted() {
  }

  @Override
  public void emvCardRemoved() {
    // Removing an EMV card aborts the swiper's current operation.
    DeviceUtils.getSwiper().sendAbortMessage();
  }

  @Override
  public void emvDataAvailable(EMVData emvData) {
  }

  @Override
  public void emvPINSessionStarted() {
  }

  @Override
  public void configFileVersionsAvailable(int filesToUpdateMask) {
  }

  @Override
  public void p2peStateAvailable(PeripheralDevice.P2PEState state) {
  }

  @Override
  public void emvBackPressed() {
  }

  @Override
  public void emvAcceptPressed() {
  }

  @Override
  public void emvCancelPressed() {
  }

  @Override
  public void emvCardFallBack() {
  }
}

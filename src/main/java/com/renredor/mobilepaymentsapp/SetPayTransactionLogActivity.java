/*
 * Lists the current day's transactions loaded from CurrentDay.dat and opens a tapped entry in the
 * transaction view, with action buttons chosen per brand. The list reloads whenever that view
 * returns. The activity registers itself as the swipe listener so card-reader events reach it
 * while the log is open. The only event it acts on is EMV card removal, which sends the swiper an
 * abort.
 */
package com.renredor.mobilepaymentsapp;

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

public class SetPayTransactionLogActivity extends LogsListActivity implements PeripheralDeviceListener
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState, R.string.Current_Day_Logs, "CurrentDay.dat");
		
		DeviceUtils.setSwipeListener(this);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// The selection is kept in inherited fields, and the transaction is passed as its string
		// form plus its list id.
		_selectedIndex = position;
		_selectedTransaction = _transactions.get(position);

		Intent myIntent = new Intent();
		myIntent.setClass(SetPayTransactionLogActivity.this, TransactionViewActivity.class);
		myIntent.putExtra("transaction", _selectedTransaction.toString());
		myIntent.putExtra("transactionId", _listItemIds[position]);
		myIntent.putExtra("enableRetry", true);

		// Void is offered for every brand except RBM. RBM gets Return instead, and only for a Sale
		// whose settlement amount parses to nonzero, so a sale of "0.00" gets no Return; a
		// non-numeric amount makes parseDouble throw.
		if (!Globals.brand.equals("RBM"))
		{
			myIntent.putExtra("enableVoid", true);
		}

		if (Globals.brand.equals("RBM") && _selectedTransaction.getTransactionType().equals("Sale") && (Double.parseDouble(_selectedTransaction.getSettlementAmount()) != 0))
		{
			myIntent.putExtra("enableReturn", true);
		}

		myIntent.putExtra("enablePrintMerchantCopy", true);
		myIntent.putExtra("enablePrintCustomerCopy", true);
		myIntent.putExtra("enableEmailCustomerCopy", true);

		startActivityForResult(myIntent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Reloads on every return, whatever the request or result code.
		loadTransactions();
	}

	@Override
	public boolean dataAvailable(CreditCardUtils.TrackInfo trackData,
			PeripheralDevice device) {
		// Swiped track data is ignored here, and false is returned for it.
		return false;
	}

	@Override
	public void pinAvailable(PINData pinData,
			PeripheralDevice.DeviceStatusCodes statusCode) {
		
	}

	@Override
	public void configFileVersionsAvailable(int filesToUpdateMask) {
		
	}

	@Override
	public void p2peStateAvailable(PeripheralDevice.P2PEState state) {
		
	}

	@Override
	public void emvCardInserted() {
		
	}

	@Override
	public void emvCardRemoved() {
		DeviceUtils.getSwiper().sendAbortMessage();
		
	}

	@Override
	public void emvDataAvailable(EMVData paramMap) {
		
	}

	@Override
	public void emvPINSessionStarted() {
		
	}

	@Override
	public void emvCardFallBack() {
		
	}
	
	@Override
	public void emvAcceptPressed() {
		
	}

	@Override
	public void emvCancelPressed() {
		
	}

	@Override
	public void	emvBackPressed() {
		
	}
	
}

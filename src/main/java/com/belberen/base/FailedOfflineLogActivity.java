/*
 * Lists the transactions that the base list class loads from "FailedOffline.dat" and lets the user
 * resend them one at a time or all together. Both paths copy the current GPS coordinates onto each
 * transaction when the "Gps" setting is on. They then turn each transaction into a string with
 * toString and pass it with its list id to another activity, started for a result. When that
 * activity returns, the whole list is reloaded, whatever result it gave.
 */
package com.belberen.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.belberen.utils.Globals;
import com.belberen.utils.LogsListActivity;
import com.belberen.utils.Transaction;
import com.belberen.utils.TransactionProcessingDialogActivity;

public class FailedOfflineLogActivity extends LogsListActivity {

    /**
     * Id of the only item this menu ever adds; onOptionsItemSelected matches on it.
     */
    private final static int MENU_SEND_ALL = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.string.Failed_Offline_Logs, "FailedOffline.dat", true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt each time it is prepared, so Send All shows only while online and
        // while at least one transaction is listed.
        menu.clear();

        if (!isOffline && _transactions.size() > 0) {
            menu.add(Menu.NONE, MENU_SEND_ALL, Menu.NONE, mRes.getString(R.string.Send_All));
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only Send All is consumed. It returns true even when offline, where it does nothing, and
        // any other id returns false.
        boolean rc = false;
        switch (item.getItemId()) {
        case MENU_SEND_ALL:
            if (!isOffline) {
                SendAllOffLines();
            }
            rc = true;
            break;
        }
        return rc;
    }

    private void SendAllOffLines() {
        boolean gpsEnabled = Globals.isSettingOn(this, "Gps");
        // The count comes from the id array, but the transactions come from _transactions by the
        // same index. The two must be parallel, and _transactions needs at least N entries.
        int N = _listItemIds.length;

        String[] transactionStrings = new String[N];

        for (int i = 0; i < N; i++) {

            Transaction transaction = _transactions.get(i);

            // Set the GPS Data in the Offline Logs
            if (gpsEnabled) {
                transaction.setLongitude(Globals.gps.getLongitude());
                transaction.setLatitude(Globals.gps.getLatitude());
            }
            // Entry i of this array pairs with entry i of _listItemIds, which is sent alongside it
            // unchanged.
            transactionStrings[i] = transaction.toString();
        }

        Intent intent = new Intent(this, TransactionProcessingDialogActivity.class);

        intent.putExtra("transactions", transactionStrings);
        intent.putExtra("transactionIds", _listItemIds);
        intent.putExtra("isOfflineTransaction", true);
        // Request code 0 is not checked; onActivityResult reloads on any return.
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Stored in the base class fields, so the chosen entry stays known after the view activity
        // returns.
        _selectedIndex = position;
        _selectedTransaction = _transactions.get(position);

        if (Globals.isSettingOn(this, "Gps")) {
            // Set the GPS Data in the Offline Logs
            _selectedTransaction.setLongitude(Globals.gps.getLongitude());
            _selectedTransaction.setLatitude(Globals.gps.getLatitude());
        }

        Intent myIntent = new Intent();
        myIntent.setClass(this, TransactionViewActivity.class);
        myIntent.putExtra("transaction", _selectedTransaction.toString());
        myIntent.putExtra("transactionId", _listItemIds[position]);
        // Every action flag is turned on here, and the offline flag marks the transaction as
        // coming from the failed offline store.
        myIntent.putExtra("enableSend", true);
        myIntent.putExtra("enableVoid", true);
        myIntent.putExtra("enablePrintMerchantCopy", true);
        myIntent.putExtra("enablePrintCustomerCopy", true);
        myIntent.putExtra("enableEmailCustomerCopy", true);
        myIntent.putExtra("isOfflineTransaction", true);
        startActivityForResult(myIntent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads regardless of request or result code, so the list picks up whatever the started
        // activity changed.
        loadTransactions();
    }

}

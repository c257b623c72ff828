/*
 * Lists stored transactions grouped by day, with a total per day. Either onCreate overload records
 * the transaction type and calls init, which reads the Offline setting, loads rows through
 * loadTransactions and restyles the list with a header. loadTransactions fills _transactions and
 * _listItemIds in step from Globals.getAllTransactions, sorting them for SetPay and keeping only
 * approved rows for RBM outside the offline files. filterLogItemsByDate then groups the rows into
 * datedLogs and passes the groups and totals to LogsListAdapter. In test mode
 * (ApplicationModeIndex "1") nothing is loaded and a toast is shown instead.
 */
package com.renredor.mobilepaymentsapp.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belberen.utils.Globals;
import com.belberen.utils.Transaction;
import com.renredor.mobilepaymentsapp.CustomActionBarListActivity;
import com.renredor.mobilepaymentsapp.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Vector;

public class LogsListActivity extends CustomActionBarListActivity {

	/**
	 * _listItems is static, so every instance shares it. _listItemIds holds one id per entry
	 * of _transactions, in the same order.
	 */
	protected static LogsListItem[] _listItems = null;
	protected Vector<Transaction> _transactions = new Vector<Transaction>();
	protected int[] _listItemIds = null;
	protected Transaction _selectedTransaction = null;
	protected int _selectedIndex = -1;
	protected boolean isOffline;
	/**
	 * Maps a date label (formatted with set_pay_date_format) to that day's rows; each
	 * filterLogItemsByDate call builds it anew.
	 */
	protected LinkedHashMap<String, Vector<LogsListItem>> datedLogs;
	private String transactionsType;
	
    @Override
    public void onCreate(Bundle savedInstanceState, int layoutId) {
        super.onCreate(savedInstanceState, 0, layoutId);
		
		/* Get Intent extras & set title */
		Bundle extras = getIntent().getExtras(); 
		// The title goes into the layout's title view when there is one, otherwise it becomes the
		// activity title; transactionType, null if absent, is passed to Globals.getAllTransactions
		// as the source to read.
		if (extras != null) {
			String title = extras.getString("title");
			if (title != null) {
				if ((TextView) findViewById(R.id.title) != null) {
					((TextView) findViewById(R.id.title)).setText(title);
				} else {
					setTitle(title);
				}
			}
			transactionsType = extras.getString("transactionType");
		}
		init();
    }

   	@Override
	protected void onResume() {
		super.onResume();

	}

    public void onCreate(Bundle savedInstanceState, int titleId, String transType) {
    	
    	new AssertionError("Need to know who calls this");

    	onCreate(savedInstanceState, titleId, transType, R.layout.custom_list_activity);
	}

    
    public void onCreate(Bundle savedInstanceState, int titleId, String transType, int layoutId) {
    	
        super.onCreate(savedInstanceState, titleId, layoutId);
        
		transactionsType = transType;
				
		init();
	}
    
	private void init() {
		
		isOffline = Globals.isSettingOn(this, "Offline");
		
		loadTransactions(false);

		// The SetPay list styling and header are applied for every brand.
		setupSetPayListView();
	}
	
	private void setupSetPayListView() {
		
		// Sizes are given in dp and converted to pixels for the screen: at a density of 2.0 the
		// 8dp divider height is 16 px.
		getListView().setBackgroundColor(mRes.getColor(R.color.setpay_actionbar_blue));		
		
		ViewGroup viewParent = (ViewGroup) getListView().getParent();
		
		// A fully transparent divider turns the divider height into an empty gap between rows.
		getListView().setDivider(new ColorDrawable(Color.parseColor("#00000000")));
		
		getListView().setDividerHeight((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                8, getResources().getDisplayMetrics()));
		
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getListView().getLayoutParams();
		
		params.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, mRes.getDisplayMetrics());		// TopMargin
		
		params.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, mRes.getDisplayMetrics());	// Left Margin
		
		params.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, mRes.getDisplayMetrics());	// Right Margin
		
		params.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, mRes.getDisplayMetrics());	// Bottom Margin
		 		
		getListView().setLayoutParams(params);
		
		getListView().setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		getListView().setScrollbarFadingEnabled(false);
		
		viewParent.setBackgroundColor(mRes.getColor(R.color.setpay_actionbar_blue));
		
		// The header is inserted as the first child of the list's parent.
		View header = ((LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.setpay_transactionlist_header, null);
		
		viewParent.addView(header, 0);
	}

	protected void loadTransactions(boolean isRefresh) {
		// _listItemIds is set to null first, so a test-mode run or an empty load leaves no stale
		// ids.
		getListView().clearChoices();
		
		// Check maintenance window
		Globals.checkMaintenance(this);
		_listItemIds = null;
		
		// _transactions is handed to getAllTransactions below to be filled, so a refresh clears it
		// first instead of keeping the previous rows.
		if (isRefresh) {
			if (_transactions != null)
				_transactions.clear();
		}
		
		if (Globals.getSetting(this, "ApplicationModeIndex").equals("1")) {
			Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.transaction_list_empty_test_mode), Toast.LENGTH_LONG).show();	
		} else {

			if (Globals.brand.equalsIgnoreCase("SetPay")) {
				// SetPay loads with a null type; sortSetPayLogs then reorders and filters the ids
				// and _transactions together.
				_listItemIds = Globals.getAllTransactions(this, _transactions, null);
				if (_listItemIds != null)
					_listItemIds = sortSetPayLogs(_listItemIds);
			} else {
	
				// RBM rows are filtered unless the type is one of the two offline files, which are
				// listed as loaded.
				if (Globals.brand.equals("RBM") && !transactionsType.equals("Offline.dat") && !transactionsType.equals("FailedOffline.dat")) {
					Vector<Transaction> temp_transactions = new Vector<Transaction>();
					
					int[] temp_listItemIds = Globals.getAllTransactions(this, temp_transactions, transactionsType);
					if(temp_listItemIds != null){
							
						// keep approved transactions, skipping zero-amount sales of tender type 4
						for(int i = 0; i < temp_listItemIds.length; i++){
							// A row is kept if its response code is "000", unless it is a Sale of
							// tender type 4 with a settlement amount of 0: such a Sale for 0.00 is
							// skipped, the same Sale for 5.00 is kept.
							if(temp_transactions.get(i).getResponseCode().equals("000")) {
								if (!((temp_transactions.get(i).getTenderType() == 4) &&  
										(temp_transactions.get(i).getTransactionType().equals("Sale")) &&  
										(Double.parseDouble(temp_transactions.get(i).getSettlementAmount()) == 0)))
								_transactions.add(temp_transactions.get(i));
							}
						}
						// The second pass repeats the same test so the id array can be sized to
						// the kept count and filled in the same order, keeping _listItemIds[k]
						// matched with _transactions.get(k).
						int count = 0;
						_listItemIds = new int[_transactions.size()];
						for(int i = 0; i < temp_listItemIds.length; i++){
							if(temp_transactions.get(i).getResponseCode().equals("000")) {
								if (!((temp_transactions.get(i).getTenderType() == 4) &&  
										(temp_transactions.get(i).getTransactionType().equals("Sale")) &&  
										(Double.parseDouble(temp_transactions.get(i).getSettlementAmount()) == 0))) {
									_listItemIds[count++] = temp_listItemIds[i];
								}
							}
						}
					}
					
				} else {		
					_listItemIds = Globals.getAllTransactions(this, _transactions, transactionsType);
				}
			}
			
			// if there aren't any, just show an empty list
			if (_listItemIds == null) {
				// Null ids give an empty list; an empty but non-null id array still goes through
				// filterLogItemsByDate.
				setListAdapter(null);
			} else {
				filterLogItemsByDate();
			}
		}	
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		
	}

	/**
	 * Puts the rows newest first by their parsed date (the stored MM/dd/yy text sorts December
	 * after the January that follows it) and leaves out the CashUploads.dat copy of a cash sale
	 * waiting for upload, whose CurrentDay.dat row is listed. Returns the ids in the new order.
	 */
	private int[] sortSetPayLogs(int[] ids) {
		// The CashUploads.dat rows go into a throwaway vector, because only their ids are needed
		// for the exclusion test.
		int[] uploadIds = Globals.getAllTransactions(this, new Vector<Transaction>(), "CashUploads.dat");
		// A copy of the loaded rows, indexed like ids, so _transactions can be cleared and
		// refilled in sorted order; it relies on _transactions matching ids index by index.
		Vector<Transaction> all = new Vector<Transaction>(_transactions);
		final long[] times = new long[ids.length];
		Integer[] order = new Integer[ids.length];
		SimpleDateFormat sFormatter = new SimpleDateFormat("MM/dd/yy HH:mm:ss");
		for (int i = 0; i < ids.length; i++) {
			order[i] = i;
			try {
				times[i] = sFormatter.parse(all.get(i).getDateAndTime()).getTime();
			} catch (ParseException e) {
				// A date that cannot be parsed counts as now, so such rows sort to the top.
				times[i] = System.currentTimeMillis();
			}
		}
		// Indices are sorted instead of rows, so times, ids and all stay aligned, and the
		// comparator puts later times first: times 100, 300, 200 give the order 1, 2, 0.
		// Arrays.sort on objects is stable, so equal times keep their loaded order.
		Arrays.sort(order, new Comparator<Integer>() {
			public int compare(Integer a, Integer b) {
				return Long.compare(times[b], times[a]);
			}
		});
		_transactions.clear();
		int[] sorted = new int[ids.length];
		for (int i : order) {
			boolean isUpload = false;
			for (int j = 0; uploadIds != null && j < uploadIds.length; j++)
				isUpload |= uploadIds[j] == ids[i];
			if (!isUpload) {
				// Each kept id is stored at the current size of _transactions, keeping both in
				// step; the unused tail is cut off on return.
				sorted[_transactions.size()] = ids[i];
				_transactions.add(all.get(i));
			}
		}
		// Returns null when every row was an upload, and loadTransactions shows that as an empty
		// list.
		return _transactions.isEmpty() ? null : Arrays.copyOf(sorted, _transactions.size());
	}

	/**
	 * What a row adds to its day's total: only approved rows count and a return subtracts. A void
	 * adds nothing, because it is stored over the row of the sale that it voided.
	 */
	private double dayTotalAmount(Transaction trans) {
		String transType = trans.getTransactionType();
		if (!trans.getResponseCode().equals("000") || transType.equals("Void"))
			return 0;
		double amount = com.belberen.utils.Utils.parseDouble(trans.getGrandTotal());
		// An approved Return of 12.50 gives -12.50; a Sale with any response code other than "000"
		// gives 0.
		return transType.equals("Return") ? -amount : amount;
	}
	
    /**
     * Groups transactions by day into datedLogs, with a total per day. The LinkedHashMap
     * keeps dates in order of first appearance, so groups follow the order of _transactions.
     */
    private void filterLogItemsByDate() {   

		LinkedHashMap<String, Double> datedLogsTotals;
    	/* use a LinkedHashMap to add vector log items */
    	datedLogs = new LinkedHashMap<String, Vector<LogsListItem>>();
    	datedLogsTotals =  new LinkedHashMap<String, Double>();
    	
		for (Transaction trans : _transactions) {
	    	// If the date does not parse, cal keeps the current time and the row is grouped under
	    	// today.
	    	Calendar cal = Calendar.getInstance();
	    	try {
	    		/* format is MM/dd/yy HH:mm:ss */
	    	    SimpleDateFormat sFormatter = new SimpleDateFormat("MM/dd/yy HH:mm:ss");
	    	    cal.setTime(sFormatter.parse(trans.getDateAndTime()));
	    	} catch (ParseException e) {
	    		if (Globals.DEBUG)
	    			e.printStackTrace();
	    	}
	    	
	    	// Rows with equal formatted dates share a key and so form one group.
	    	SimpleDateFormat dateFormatter = new SimpleDateFormat(mRes.getString(R.string.set_pay_date_format));
	 	    String keyDate = dateFormatter.format(cal.getTime());	 
	 	    
	 	    // Putting an existing key back into a LinkedHashMap does not move it, so groups keep
	 	    // the order in which they first appeared.
	 	    if (datedLogs.get(keyDate) != null) {
	 	    	Vector<LogsListItem> tempList = datedLogs.get(keyDate); 
	 	    	tempList.add(new LogsListItem(this, trans));
	 	    	double tempTotals = datedLogsTotals.get(keyDate);
	 	    		
	 			tempTotals += dayTotalAmount(trans);
	 		    
	 			datedLogsTotals.put(keyDate, tempTotals);
	 		    datedLogs.put(keyDate, tempList);
		 	    	
	 	    } else {
	 			Vector<LogsListItem> tempList = new Vector<LogsListItem>();	 			
	 			double tempTotals = 0;
	 			tempList.add(new LogsListItem(this, trans));	 			
	 			tempTotals += dayTotalAmount(trans);
	 			datedLogsTotals.put(keyDate, tempTotals);
	 		    datedLogs.put(keyDate, tempList);
	 		}	 	    
	 	    // The adapter and the touch listener are set inside the loop, so they are rebuilt for
	 	    // each row; the ones left after the last row cover every group, and with no rows no
	 	    // adapter is set here.
	 	    LogsListAdapter adapter = new LogsListAdapter(this, datedLogs, datedLogsTotals);
			setListAdapter(adapter);
			
			getListView().setTextFilterEnabled(true);
			
			getListView().setOnTouchListener(new View.OnTouchListener() {
		        @Override
		        public boolean onTouch(View v, MotionEvent event)
		        {            
		        	// Lets the list's parent intercept touches again, and returns false so the
		        	// list itself still handles the event.
		        	ListView scroll = (ListView)v.findViewById(R.id.scrollViewOfTransactions);
		        	    scroll.getParent().requestDisallowInterceptTouchEvent(false);
		            return false;
		        }
		    });
		   	    	    	    
		 }
    }
    
 
    
}

/*
 * Lists the current day's logs as expandable rows. Tapping a row opens an animated child list of
 * that day's transactions inline, and only one row stays open at a time. The open row is tracked
 * through mLastSelectedItem, mLastListView and mLastView, and it collapses when tapped again, when
 * its header is tapped, when another row opens, or when the parent list starts scrolling. Tapping
 * a transaction opens TransactionViewActivity with the actions allowed for the brand, and any
 * result reloads the transactions. The activity also listens for peripheral device events; most of
 * them are ignored, and removing an EMV card aborts on the swiper.
 */
package com.renredor.mobilepaymentsapp;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.belberen.deviceutils.DeviceUtils;
import com.belberen.deviceutils.PeripheralDevice;
import com.belberen.deviceutils.PeripheralDeviceListener;
import com.belberen.utils.CreditCardUtils;
import com.belberen.utils.EMVData;
import com.belberen.utils.Globals;
import com.belberen.utils.PINData;
import com.renredor.mobilepaymentsapp.utils.LogsListActivity;
import com.renredor.mobilepaymentsapp.utils.LogsListChildAdapter;
import com.renredor.mobilepaymentsapp.utils.LogsListItem;

public class CurrentDayLogActivity extends LogsListActivity implements 					
																		PeripheralDeviceListener{

	/**
	 * Position of the expanded row, or -1 when none is open.
	 */
	private int mLastSelectedItem = -1;
	private ListView mParentListView =null;
	/**
	 * Parent list and row view of the expanded row, kept so it can be collapsed from another tap
	 * or from a scroll.
	 */
	private ListView mLastListView =null;
	private View mLastView =null;	
	private final String TAG = this.getClass().getName();
	
	public class ani extends Animation
	{

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState, R.string.Current_Day_Logs, null);
		// Registers this activity for card reader callbacks, so the listener methods below receive
		// device events while this screen is set.
		DeviceUtils.setSwipeListener(this);
		ImageView iconToRemove = (ImageView) this.findViewById(R.id.dark_logo);
		iconToRemove.setVisibility(View.GONE);
	}

	@Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
		
		if(Globals.DEBUG)
			Log.d(TAG, "mLastSelectedItem " + mLastSelectedItem +
						" position "+ position);
		
		// A second tap on the open row collapses it and leaves nothing selected.
		if(mLastSelectedItem != -1 &&
				mLastSelectedItem == position)
		{
			if(mLastSelectedItem == position)
			{	
				mLastSelectedItem = -1;
				displayCurrentDayTransactions(list, view, true);
			}
		}
		else
		{
			// A different row was tapped: the old one collapses first, so at most one child list
			// is ever visible.
			if(mLastSelectedItem != -1 && mLastView != null)
				displayCurrentDayTransactions(mLastListView, mLastView, true);
			mLastSelectedItem = position;
			displayCurrentDayTransactions(list, view, false);
		}
	}	
		
	//Expands or collapses the transactions of the selected day
	private void displayCurrentDayTransactions(final ListView list, 
							final View view, boolean hideChildren)
	{
		// The row layout must contain the divider, the nested transaction list and the header
		// layout looked up here.
		LinearLayout divider = (LinearLayout) view.findViewById(R.id.scrollview_divider); 
		final ListView listOfTrans = (ListView) view.findViewById(R.id.scrollViewOfTransactions);
		LinearLayout headerView = (LinearLayout) view.findViewById(R.id.transactionViewLinearLayout);
		
		if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.GINGERBREAD) //Remove over scroll for API 9 and up
			listOfTrans.setOverscrollFooter(null);
		
		listOfTrans.setCacheColorHint(Color.TRANSPARENT);
				
		if(hideChildren)
		{
			// Collapsing drops the adapter and every listener and resets mLastSelectedItem, so the
			// next tap on any row expands it.
			listOfTrans.setAdapter(null);
			divider.setVisibility(View.GONE);
			listOfTrans.setVisibility(View.GONE);
			
			headerView.setOnClickListener(null);
			headerView.setClickable(false);
			listOfTrans.setOnTouchListener(null);
			listOfTrans.setOnItemClickListener(null);
			mLastSelectedItem = -1;
		}
		else
		{
			divider.setVisibility(View.VISIBLE);
			// The child list slides in with no start delay.
			final Animation anime = AnimationUtils.loadAnimation(this,  R.anim.listview_animation_one);
			anime.setStartOffset(0); //No Delay
			listOfTrans.setAnimation(anime);
			mLastListView = list;
			mLastView = view;
			//Once the animation ends, collapse the children as soon as the parent list scrolls
			anime.setAnimationListener(new Animation.AnimationListener() {
				
				public void onAnimationStart(Animation animation) {
					return;					
				}
				
				public void onAnimationRepeat(Animation animation) {
					return;					
				}
			
				public void onAnimationEnd(Animation animation) {					
					// Attached only after the animation ends, so the row's own opening does not
					// collapse it; the first non-idle scroll of the parent collapses the row and
					// removes both listeners, so it fires once.
					mLastListView.setOnScrollListener(new AbsListView.OnScrollListener() {
						
						public void onScrollStateChanged(AbsListView view, int scrollState) {
							if(scrollState != SCROLL_STATE_IDLE)
							{
								if(Globals.DEBUG)
									Log.d(TAG, "Look daddy Im scrolling Wee (*o*) ");
								
								displayCurrentDayTransactions(mLastListView, mLastView, true);
								mLastListView.setOnScrollListener(null);
								anime.setAnimationListener(null);
							}
						}
					
						public void onScroll(AbsListView view, int firstVisibleItem,
								int visibleItemCount, int totalItemCount) {
						
						}
					});
				}
			});
			listOfTrans.setVisibility(View.VISIBLE);
			// The row's tag is the key into datedLogs, so each parent row view must carry the key
			// of its day.
			LogsListChildAdapter adapter = new LogsListChildAdapter(this, datedLogs.get(view.getTag()));
			listOfTrans.setAdapter(adapter);
			listOfTrans.setOnItemClickListener(childAdapterListener);
			adapter.notifyDataSetInvalidated();
			// Asks the parent list not to intercept touches so the nested list can scroll itself;
			// returning false lets normal touch handling continue.
			listOfTrans.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					
					v.getParent().
						requestDisallowInterceptTouchEvent(true);
					return false;
				}
			});
		
			//Make row click close
			headerView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					displayCurrentDayTransactions(list, view, true);	
				}
			});
		}
    }
	
	 private AdapterView.OnItemClickListener childAdapterListener 
								= new AdapterView.OnItemClickListener() {
															  	
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				
				// The clicked child row's LogsListItem carries the Transaction that is passed on
				// as a string.
				LogsListItem selectedItem = (LogsListItem) 
						((Adapter) parent.getAdapter()).getItem(position);
				
				Intent myIntent = new Intent();
				myIntent.setClass(CurrentDayLogActivity.this,
								   	TransactionViewActivity.class);
				
				myIntent.putExtra("transaction", selectedItem.getmTransaction().toString());
				// _listItemIds lines up with _transactions, which holds the same Transaction objects
				// as the day's items, so the row id is found through the transaction.
				myIntent.putExtra("transactionId", _listItemIds[_transactions.indexOf(selectedItem.getmTransaction())]);
				myIntent.putExtra("enableRetry", true);
				
			    // Void is offered on every brand except "RBM"; RBM gets the conditional return
			    // option below instead.
			    if(!Globals.brand.equals("RBM"))
			    	myIntent.putExtra("enableVoid", true);					    	
				
			    //Only allow returns on RBM sales with a non-zero settlement amount
			    if(Globals.brand.equals("RBM") &&
			       selectedItem.getmTransaction().getTransactionType().equals("Sale") &&
			       Double.parseDouble(selectedItem.getmTransaction().getSettlementAmount()) != 0d)
			    {
					myIntent.putExtra("enableReturn", true);
			    }
			    
			    myIntent.putExtra("enablePrintMerchantCopy", true);
				myIntent.putExtra("enablePrintCustomerCopy", true);
				myIntent.putExtra("enableEmailCustomerCopy", true);
				
				startActivityForResult(myIntent, 0);					
			}
		};

		//***********************************************************************/
		//************************************************Overrides
		//***********************************************************************/
		
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
					
			// Reloads on any result, whatever the request or result code, so changes made in the
			// transaction view show up here.
			this.loadTransactions(true);
		}
		
		//********************************************************************************************/
		//********************************************************************************************/
	    //*********************************** other Peripheral things!
	    //********************************************************************************************/
	    //********************************************************************************************/
		
		//Swiped card data is ignored on this screen
	    public boolean dataAvailable(CreditCardUtils.TrackInfo trackData, PeripheralDevice device) {
	    	 
	    	// Returns false for every swipe, so card data is not used on this screen.
	    	return false;
	    }
	    
	    @Override
	    public void pinAvailable(PINData pinData, PeripheralDevice.DeviceStatusCodes statusCode) {
			
		}
	    
		@Override
		public void configFileVersionsAvailable(int filesToUpdateMask) {
			
		}

		@Override
		public void emvCardInserted(){
		}
		
		@Override
		public void emvCardRemoved(){
			//Abort the transaction when its removed
			DeviceUtils.getSwiper().sendAbortMessage();
		}

		@Override
		public void emvDataAvailable(EMVData emvData){
			
		}
	
		@Override
		public void emvBackPressed(){
			
		}
	
		@Override
		public void emvAcceptPressed(){
			
		}
	
		@Override
		public void emvCancelPressed(){
			
		}
		
		@Override
		public void emvPINSessionStarted(){
			
		}
	   
		@Override
	    public void emvCardFallBack(){
	    }
	    
	    @Override
	    public void p2peStateAvailable(PeripheralDevice.P2PEState p2peState){
			
		}
}

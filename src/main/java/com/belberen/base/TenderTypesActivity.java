/*
 * Shows the configured tender types as a list with a trailing Back row, and starts the matching
 * transaction screen when a row is picked. loadTenderTypes reads up to five setting slots into
 * four parallel lists that drive both the rows and click handling. A click checks that the tender
 * is usable and that Globals.currentUser's security mask has that tender's bit. If the bit is
 * missing, the current user is saved in oldUser and a login screen starts, and onActivityResult
 * then either continues through processTransaction or puts the saved user back. Locked tenders
 * offer an upgrade or add-features flow, after which the list is rebuilt.
 */
package com.belberen.base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.belberen.utils.CustomIconifiedText;
import com.belberen.utils.CustomIconifiedTextListAdapter;
import com.belberen.utils.CustomListActivity;
import com.belberen.utils.FeatureManager;
import com.belberen.utils.Globals;
import com.belberen.utils.ProcessorInfo;
import com.belberen.utils.SettingsConstants;
import com.belberen.utils.UserProfile;
import com.belberen.utils.Utils;

import java.util.ArrayList;

public class TenderTypesActivity extends CustomListActivity
{
	/**
	 * Each flow has its own request code so onActivityResult can tell which screen returned; the
	 * five login codes map one-to-one to the five tender types.
	 */
	private final static int REQUEST_PROCESS_TENDER = 0;
	private final static int REQUEST_ADD_FEATURES = 1;
	private final static int REQUEST_ACH_LOGIN = 2;
	private final static int REQUEST_CASH_LOGIN = 3;
	private final static int REQUEST_CHECK_LOGIN = 4;
	private final static int REQUEST_CREDIT_LOGIN = 5;
	private final static int REQUEST_GIFT_LOGIN = 6;
	
	/**
	 * Parallel lists indexed by row position: entry i of each describes row i, and addTenderType
	 * is the only place in this class that appends, which keeps all four the same length.
	 */
	private ArrayList<Integer> tenderTypes;	
	private ArrayList<String> tenderNames;
	private ArrayList<Integer> tenderDrawables;
	private ArrayList<Integer> tenderOverlayDrawables;
	/**
	 * Holds the user who was current before a per-tender login screen. It is restored when the
	 * tender activity returns, or when the login does not lead to a tender.
	 */
	private UserProfile oldUser;	
	/**
	 * Row position of the tender last clicked; processTransaction reads it, also after a login
	 * round trip, so it is set before any login starts.
	 */
	private int selectedIndex;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Globals.setCustomTheme(this, R.string.Tender_Types, R.layout.tender_types_activity);
		mRes = getResources();

		// A zero cache color hint stops the list from painting a solid color behind rows while
		// scrolling, so the themed background stays visible.
		getListView().setCacheColorHint(0);

		loadTenderTypes();
	}

	private void loadTenderTypes()
	{
		tenderTypes = new ArrayList<Integer>();
		tenderNames = new ArrayList<String>();
		tenderDrawables = new ArrayList<Integer>();
		tenderOverlayDrawables = new ArrayList<Integer>();
		
		int valueInt;
		
		// Slot 1 is always added; each later slot is read only while the previous one is nonzero,
		// so the list stops at the first zero slot. TenderTypesConfigActivity saves nonzero
		// choices packed to the front, so no tender sits after a gap.
		valueInt = Globals.getSettingInt(this, "TenderType1Index");			
		
		addTenderType(valueInt);
		
		valueInt = Globals.getSettingInt(this, "TenderType2Index");
		if(valueInt != 0)
		{
			addTenderType(valueInt);
			
			valueInt = Globals.getSettingInt(this, "TenderType3Index");
			if(valueInt != 0)
			{
				addTenderType(valueInt);
				
				valueInt = Globals.getSettingInt(this, "TenderType4Index");
				if(valueInt != 0)
				{
					addTenderType(valueInt);
					
					valueInt = Globals.getSettingInt(this, "TenderType5Index");
					if(valueInt != 0)
					{
						addTenderType(valueInt);
					}
				}
			}
		}

		Resources res = getResources();

		int N = tenderNames.size();		
		// One extra entry holds the Back row at index N, after all tenders; onListItemClick
		// detects Back by position == tenderNames.size(), e.g. with three tenders positions 0 to 2
		// are tenders and 3 is Back.
		CustomIconifiedText[] options = new CustomIconifiedText[N+1];

		for (int i=0 ; i<N; i++)
		{
			// An overlay id of 0 means no lock, so the row gets only the tender icon.
			if(tenderOverlayDrawables.get(i) != 0)
			{
				options[i] = new CustomIconifiedText(tenderNames.get(i),
					res.getDrawable(tenderDrawables.get(i)),
					res.getDrawable(tenderOverlayDrawables.get(i)));
			}
			else
			{
				options[i] = new CustomIconifiedText(tenderNames.get(i),
					res.getDrawable(tenderDrawables.get(i)));
			}
		}

		options[N] = new CustomIconifiedText(mRes.getString(R.string.Back), res.getDrawable(R.drawable.icon_back));
	
		CustomIconifiedTextListAdapter adapter = new CustomIconifiedTextListAdapter(this, options);
		setListAdapter(adapter);
	}
	
	private void addTenderType(int value)
	{
		tenderTypes.add(value);
		tenderNames.add(getTenderName(value));
		tenderDrawables.add(getTenderDrawable(value));
		tenderOverlayDrawables.add(getTenderOverlayDrawable(value));	
	}
	
	/**
	 * The type value doubles as the index into SettingsConstants.TenderTypeText, the same array
	 * whose positions the config spinners save, so a saved spinner position names its type
	 * directly.
	 */
	private String getTenderName(int type)
	{
		String name = mRes.getString(SettingsConstants.TenderTypeText[type]);
		
		// Only add "(Locked)" if the Tender is not Cash/Check and is not enabled
		if(type != 2 && type != 3 && !FeatureManager.isTenderEnabled(type))
			name = name + " (" + mRes.getString(R.string.Locked) + ")";
		
		return name;
	}
	
	private int getTenderDrawable(int type)
	{
		int imageID = 0;
		
		switch(type)
		{
		case 1:	// ACH
			imageID = R.drawable.icon_ach;
			break;
		case 2: // Cash
			imageID = R.drawable.icon_cash;
			break;
		case 3: // Check
			imageID = R.drawable.icon_check;
			break;
		case 4:	// Credit
			imageID = R.drawable.icon_credit;
			break;
		case 5:	// Gift
			imageID = R.drawable.icon_gift;
			break;
		}	
		
		return imageID;
	}
	
	/**
	 * Returns 0 (no overlay) when the tender is usable; it applies the same rule as the name
	 * suffix in getTenderName, so a row's label and icon agree about being locked.
	 */
	private int getTenderOverlayDrawable(int type)
	{
		int imageID = 0;
		
		// Only add the lock image if the Tender is not Cash/Check and is not enabled
		if(type != 2 && type != 3 && !FeatureManager.isTenderEnabled(type))
			imageID = R.drawable.icon_lock_overlay;	

		return imageID;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		if (position == tenderNames.size())	// back
		{
			finish();
		} 
		else
		{
			// A Tender was selected
			int type = tenderTypes.get(position);

			// Cash (2) and Check (3) are usable without a feature check; the other types need
			// FeatureManager.isTenderEnabled, otherwise the branch below offers to add features or
			// upgrade.
			if (type == 2 || type == 3 || FeatureManager.isTenderEnabled(type))
			{
				selectedIndex = position;
				
				// Each case tests its own bit of this mask, and the same bit is tested again in
				// onActivityResult for that tender's login code; changing one without the other
				// makes a login continue or stop under a different rule than the click.
				int mask = Globals.currentUser.SecurityMask;

				switch(type)
				{
					// ACH
					case 1:
						// While processor setup is still needed for ACH, only the prompt is shown
						// and this method starts neither a transaction nor a login; the Credit
						// case follows the same pattern.
						if(ProcessorInfo.isACHInfoNeeded())
						{
							ProcessorInfo.showPrompt(this, "ACH ");
						}
						else
						{
							if ((mask & 0x1) != 0)
								processTransaction();
							else
							{
								oldUser = Globals.currentUser;
								Intent myIntent = new Intent(this, UserLoginActivity.class);
								startActivityForResult(myIntent, REQUEST_ACH_LOGIN);
							}
						}
						break;

					// Cash
					case 2:
						if ((mask & 0x8) != 0)
							processTransaction();
						else
						{
							oldUser = Globals.currentUser;
							Intent myIntent = new Intent(this, UserLoginActivity.class);
							startActivityForResult(myIntent, REQUEST_CASH_LOGIN);
						}
						break;

					// Check
					case 3:
						if ((mask & 0x100000) != 0)
							processTransaction();
						else
						{
							oldUser = Globals.currentUser;
							Intent myIntent = new Intent(this,UserLoginActivity.class);
							startActivityForResult(myIntent, REQUEST_CHECK_LOGIN);
						}
						break;

					// Credit
					case 4:
						if(ProcessorInfo.isCreditInfoNeeded())
						{
							ProcessorInfo.showPrompt(this, "Credit ");
						}
						else
						{
							if ((mask & 0x40) != 0)
								processTransaction();
							else
							{
								oldUser = Globals.currentUser;
								Intent myIntent = new Intent(this, UserLoginActivity.class);
								startActivityForResult(myIntent, REQUEST_CREDIT_LOGIN);
							}
						}
						break;

					// Gift
					case 5:
						if ((mask & 0x2000) != 0)
							processTransaction();
						else
						{
							oldUser = Globals.currentUser;
							Intent myIntent = new Intent(this, UserLoginActivity.class);
							startActivityForResult(myIntent, REQUEST_GIFT_LOGIN);
						}
						break;
				}
			}
			else
			{
				// Both dialogs start their flow with REQUEST_ADD_FEATURES, so returning from
				// either rebuilds the list and re-evaluates every tender's lock.
				if (FeatureManager.isRegistered(this))
				{
					AlertDialog dlg = CAWAlertDialog.buildAlertDialog(this).setTitle(mRes.getString(R.string.New_Features)).setMessage(getResources().getString(R.string.Ask_More_Features)).setCancelable(false).setPositiveButton(mRes.getString(R.string.Add), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							Utils.getServicesProcess(TenderTypesActivity.this, REQUEST_ADD_FEATURES);
						}
					}).setNegativeButton(mRes.getString(R.string.Cancel), null).create();
	
					dlg.show();
				}
				else
				{
					AlertDialog dlg = CAWAlertDialog.buildAlertDialog(this).setTitle(mRes.getString(R.string.Upgrade)).setMessage(getResources().getString(R.string.Ask_Upgrade)).setCancelable(false).setPositiveButton(mRes.getString(R.string.Upgrade), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							Utils.startUpgradeProcess(TenderTypesActivity.this, REQUEST_ADD_FEATURES);
						}
					}).setNegativeButton(mRes.getString(R.string.Cancel), null).create();
	
					dlg.show();
				}
			}
		}
	}
	
	private void processTransaction()
	{
		// start the tender activity
		Intent tenderIntent = new Intent();
		// The caller's extras are forwarded whole, so the tender screen receives the same inputs
		// this screen was started with; a null bundle just leaves the new intent without extras.
		Intent sentIntent = getIntent();
		
		// copy extras
		Bundle sentExtras = sentIntent.getExtras();
		if(sentExtras != null)
		{
			tenderIntent.putExtras(sentExtras);
		}
		
		// post selected tender type
		switch(tenderTypes.get(selectedIndex))
		{
			case 1:	// ACH
				tenderIntent.setClass(this, ACHTransactionsActivity.class); 
				break;
			case 2:	// Cash
				tenderIntent.setClass(this, CashTransactionsActivity.class); 
				break;
			case 3:	// Check
				tenderIntent.setClass(this, CheckTransactionsActivity.class); 
				break;
			case 4:	// Credit
				tenderIntent.setClass(this, CreditTransactionsActivity.class); 
				break;
			case 5:	// Gift
				tenderIntent.setClass(this, PrivateTransactionsActivity.class); 
				break;
		}
		
		// Started for a result so that the REQUEST_PROCESS_TENDER return can restore a user
		// swapped in by a login and, for external callers, relay the result.
		startActivityForResult(tenderIntent, REQUEST_PROCESS_TENDER);
	}

	/**
	 * Clearing oldUser after restoring stops a later result from reinstating the saved user a
	 * second time.
	 */
	private void restoreOldUser()
	{
		if(oldUser != null)
		{
			Globals.currentUser = oldUser;
			oldUser = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d("com.belberen.belberen", "tenders");
		Log.d("com.belberen.belberen", "old : " + oldUser + "   new: " + Globals.currentUser);		
		
		// Read from Globals.currentUser as it stands when the result arrives, before any restore,
		// so the login cases test whichever user is current at that point.
		int mask = Globals.currentUser.SecurityMask;
		
		switch (requestCode)
		{
		//Returning from tender transaction activity
		case REQUEST_PROCESS_TENDER:
			// Same restore as restoreOldUser; it runs on every return from a tender screen,
			// whatever the result code.
			if(oldUser != null)
			{
				Globals.currentUser = oldUser;
				oldUser = null;
			}
			// When the caller set isExternal, the tender screen's result code and data are passed
			// straight back and this screen closes; otherwise the list stays open for another
			// tender.
			if (getIntent().getBooleanExtra("isExternal", false)) {
				setResult(resultCode, data);
				finish();
			}
			break;
					
		// Returning from adding More Features
		case REQUEST_ADD_FEATURES:
			// Rebuilds all four lists and the adapter so names and lock icons reflect features
			// added in that flow.
			loadTenderTypes();
			break;
			
		// Returning from ACH Login
		case REQUEST_ACH_LOGIN:
			// The transaction continues only if the login succeeded and the new user holds the ACH
			// bit; otherwise nothing starts and the earlier user is put back.
			if (resultCode == RESULT_OK && (mask & 0x1) != 0)
			{
				// Continue the transaction after login
				processTransaction();
			}
			else
				restoreOldUser();
			break;
			
		// Returning from Cash Login
		case REQUEST_CASH_LOGIN:
			if (resultCode == RESULT_OK && (mask & 0x8) != 0)
			{
				// Continue the transaction after login
				processTransaction();
			}
			else
				restoreOldUser();
			break;
		
		// Returning from Check Login
		case REQUEST_CHECK_LOGIN:
			if (resultCode == RESULT_OK && (mask & 0x100000) != 0)
			{
				// Continue the transaction after login
				processTransaction();
			}
			else
				restoreOldUser();
			break;
			
		// Returning from Credit Login
		case REQUEST_CREDIT_LOGIN:
			if (resultCode == RESULT_OK && (mask & 0x40) != 0)
			{
				// Continue the transaction after login
				processTransaction();
			}
			else
				restoreOldUser();
			break;
		
		// Returning from Gift Login
		case REQUEST_GIFT_LOGIN:
			if (resultCode == RESULT_OK && (mask & 0x2000) != 0)
			{
				// Continue the transaction after login
				processTransaction();
			}
			else
				restoreOldUser();
			break;
		}
	}
}

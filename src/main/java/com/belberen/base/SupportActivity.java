/*
 * Shows a support menu whose rows open support screens or finish, with the last row always being
 * Back. The RBM brand drops the first two rows, so onListItemClick adds 2 to its row number to map
 * each row onto the same option constants as the full seven-row list. The About row builds its
 * text from app strings, settings and device build information.
 */
package com.belberen.base;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.belberen.deviceutils.DeviceUtils;
import com.belberen.utils.CustomIconifiedText;
import com.belberen.utils.CustomIconifiedTextListAdapter;
import com.belberen.utils.CustomListActivity;
import com.belberen.utils.Globals;
import com.belberen.utils.Utils;

public class SupportActivity extends CustomListActivity {
	/**
	 * These values match row positions in the full list; RBM rows are shifted by 2 to reach them.
	 */
	private final int SUPPORTEDPROCESSORS = 0;
	private final int HELPDESKINFO = 1;
	private final int CARDTYPEINFO = 2;
	private final int FAQ = 3;
	private final int SENDLOG = 4;
	private final int ABOUT = 5;

	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState, R.string.Support );
		
		Resources res = getResources();

		// The RBM list leaves out Supported Processors and Help Desk Info, so its first row is
		// Card Type Info.
		if (Globals.brand.equals("RBM")) {
			CustomIconifiedText[] _options = new CustomIconifiedText[] {
					new CustomIconifiedText(mRes.getString(R.string.Card_Type_Info), null),
					new CustomIconifiedText(mRes.getString(R.string.FAQ), null),
					new CustomIconifiedText(mRes.getString(R.string.Send_Log), null),
					new CustomIconifiedText(mRes.getString(R.string.About), null),
					new CustomIconifiedText(mRes.getString(R.string.Back), res.getDrawable(R.drawable.icon_back)),
			};	
			CustomIconifiedTextListAdapter itla = new CustomIconifiedTextListAdapter(this, _options);
			super.setListAdapter(itla);
		}
		else {
			CustomIconifiedText[] _options = new CustomIconifiedText[] {
					new CustomIconifiedText(mRes.getString(R.string.Supported_Processors), null),
					new CustomIconifiedText(mRes.getString(R.string.Help_Desk_Info), null),
					new CustomIconifiedText(mRes.getString(R.string.Card_Type_Info), null),
					new CustomIconifiedText(mRes.getString(R.string.FAQ), null),
					new CustomIconifiedText(mRes.getString(R.string.Send_Log), null),
					new CustomIconifiedText(mRes.getString(R.string.About), null),
					new CustomIconifiedText(mRes.getString(R.string.Back), res.getDrawable(R.drawable.icon_back)),
			};	
			CustomIconifiedTextListAdapter itla = new CustomIconifiedTextListAdapter(this, _options);
			super.setListAdapter(itla);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Back is matched by being the last row, so it works for both the five-row and the
		// seven-row lists.
		if (position == l.getCount() - 1) { //back
			finish();
		}
		else {
			// Example: for RBM, row 0 becomes 2 (CARDTYPEINFO) and row 3 becomes 5 (ABOUT); for
			// other brands the row number is used as is.
			int optionIndex = Globals.brand.equals("RBM") ? position+2 : position;
			Intent myIntent = new Intent();
			switch(optionIndex) {	
				case SUPPORTEDPROCESSORS:
					// The -1 argument to showMerchantAccountInfo is passed as it stands.
					Utils.showMerchantAccountInfo(this,-1);
					break;
				case HELPDESKINFO:
					myIntent.setClass(this, HelpDeskActivity.class);
					startActivity(myIntent);
					break;
				case CARDTYPEINFO:
					myIntent.setClass(this, TextActivity.class);
					myIntent.putExtra("title", mRes.getString(R.string.Card_Type_Info));
					myIntent.putExtra("text", mRes.getString(R.string.Card_Type_Info_Data));
					startActivity(myIntent);
					break;
				case FAQ:
					myIntent.setClass(this, TextActivity.class);
					myIntent.putExtra("text", mRes.getString(R.string.FAQ_Message));
					myIntent.putExtra("title", mRes.getString(R.string.FAQ));
					// Only the FAQ text is sent with the "print" extra set.
					myIntent.putExtra("print", true);
					startActivity(myIntent);
					break;
				case SENDLOG:
					Intent intent = new Intent(this, SendingLogPopupActivity.class);
					startActivity(intent);
					break;
				case ABOUT:
					String value;
					if (Globals.FREEMIUM_DISABLED) {
							value = getResources().getString(R.string.apptitle) + "\n"
									+ "Powered by CHARGE Anywhere®";
					}
					else {
							value = "BelbeRen for Android";
					}
					value += "\n" + mRes.getString(R.string.Version) + getResources().getString(R.string.appversion);
					value += "\n" + mRes.getString(R.string.Customer_Id) + ": " + Globals.getSetting(SupportActivity.this, "CompanyId") + "\n";
					
					// Build.VERSION.SDK is a string, so it is parsed before the API level is
					// turned into a release name.
					int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
					// Levels 3, 4, 7, 8 and 9 are shown as release numbers; any other level is
					// shown as a raw number, e.g. 10 gives "SDK: 10".
					switch (sdkVersion) {
					case 3:  value += "SDK: 1.5"; break;
					case 4:  value += "SDK: 1.6"; break;
					case 7:  value += "SDK: 2.1"; break;
					case 8:  value += "SDK: 2.2"; break;
					case 9:  value += "SDK: 2.3"; break;
					default: value += "SDK: " + sdkVersion;
					}
					
					value += "\n" + mRes.getString(R.string.Manufacturer) + ": " + DeviceUtils.getManufacturer();
					value += "\n" + mRes.getString(R.string.Model) + ": " + Build.MODEL;
					
					myIntent.setClass(this, TextActivity.class);
					myIntent.putExtra("text", value);
					myIntent.putExtra("title", mRes.getString(R.string.About));
					startActivity(myIntent);
					break;
				default:
					break;
			}
	    }
	}
}

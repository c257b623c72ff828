/*
 * Lists support options and opens the screen behind the chosen row. onCreate builds a five-row
 * list (card type info, FAQ, send log, about, back) for the brand value it tests, and a two-row
 * list (FAQ, support email) for any other brand. onListItemClick shifts positions for that brand
 * by two, so both lists map onto a single set of constants.
 */
package com.renredor.mobilepaymentsapp;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.belberen.base.SendingLogPopupActivity;
import com.belberen.deviceutils.DeviceUtils;
import com.belberen.utils.CustomIconifiedText;
import com.belberen.utils.CustomIconifiedTextListAdapter;
import com.belberen.utils.Globals;

public class SupportActivity extends CustomActionBarListActivity {

    private final int FAQ = 0;
    private final int SUPPORTEMAIL = 1;
    /**
     * For RBM these values are the list positions plus two, as onListItemClick shifts them.
     */
    private final int CARDTYPEINFO = 2;
    private final int RBMFAQ = 3;
    private final int SENDLOG = 4;
    private final int ABOUT = 5;
    private final int BACK = 6;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The superclass takes the Support title and provides mRes, which supplies all the row
        // labels; res is used only for the back icon.
        super.onCreate(savedInstanceState, R.string.Support);

        Resources res = getResources();
        
        if (Globals.brand.equals("RBM")) {
        
            // Row order must match the shifted constants: position 0 lands on CARDTYPEINFO (2),
            // and each later row follows in turn up to position 4 on BACK (6).
            CustomIconifiedText[] supportOptions = {
                    new CustomIconifiedText(mRes.getString(R.string.Card_Type_Info), null),
                    new CustomIconifiedText(mRes.getString(R.string.FAQ), null),
                    new CustomIconifiedText(mRes.getString(R.string.Send_Log), null),
                    new CustomIconifiedText(mRes.getString(R.string.About), null),
                    new CustomIconifiedText(mRes.getString(R.string.Back), res.getDrawable(R.drawable.icon_back))
            };

            CustomIconifiedTextListAdapter adapter = new CustomIconifiedTextListAdapter(this, supportOptions);
            setListAdapter(adapter);
        }
        else {
            CustomIconifiedText[] supportOptions = {
                    new CustomIconifiedText(mRes.getString(R.string.FAQ), null),
                    new CustomIconifiedText(mRes.getString(R.string.Send_Support_Email), null)
            };
                
            CustomIconifiedTextListAdapter adapter = new CustomIconifiedTextListAdapter(this, supportOptions);
            setListAdapter(adapter);
            
        }
    }
    
    @Override
    protected void onListItemClick(ListView lv, View v, int position, long id) {
        int copyPosition = position;

        if (Globals.brand.equals("RBM")) {
            // For example, the Send Log row at position 2 becomes 4, which is SENDLOG; without the
            // shift it would land on CARDTYPEINFO.
            copyPosition += 2;
        }
        
       Intent myIntent = new Intent();

       // For non-RBM brands, position 0 opens FAQActivity and position 1 opens
       // SupportEmailActivity. RBM rows arrive shifted onto CARDTYPEINFO..BACK.
       switch (copyPosition) {
  		case CARDTYPEINFO:
  			myIntent.setClass(SupportActivity.this, TextActivity.class);
  			myIntent.putExtra("title", mRes.getString(R.string.Card_Type_Info));
  			myIntent.putExtra("text", mRes.getString(R.string.Card_Type_Info_Data));
  			startActivity(myIntent);
  			break;

  		case FAQ:
  		// FAQ (0) serves the two-row list and RBMFAQ (3) the shifted list; both open FAQActivity.
  		case RBMFAQ:
   	        
   			myIntent.setClass(SupportActivity.this, FAQActivity.class);
   			startActivity(myIntent);
   			break;

  		case SUPPORTEMAIL:
  			Intent supportEmail = new Intent(SupportActivity.this, SupportEmailActivity.class);
  			startActivity(supportEmail);
   			break;

  		case SENDLOG:
  			startActivity(new Intent(SupportActivity.this, SendingLogPopupActivity.class));
  			break;

  		case ABOUT:
  			// The same text as the library's support screen shows under About.
  			String value = Globals.FREEMIUM_DISABLED
  					? mRes.getString(R.string.apptitle) + "\n" + "Powered by CHARGE Anywhere®"
  					: "BelbeRen for Android";
  			value += "\n" + mRes.getString(R.string.Version) + mRes.getString(R.string.appversion);
  			value += "\n" + mRes.getString(R.string.Customer_Id) + ": " + Globals.getSetting(SupportActivity.this, "CompanyId") + "\n";
  			// Build.VERSION.SDK holds the API level as a string. The listed levels print their
  			// release numbers, and any other level prints itself, so level 19 gives "SDK: 19".
  			int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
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
  			myIntent.setClass(SupportActivity.this, TextActivity.class);
  			myIntent.putExtra("text", value);
  			myIntent.putExtra("title", mRes.getString(R.string.About));
  			startActivity(myIntent);
  			break;

  		case BACK:
  			finish();
  			break;
       // A position that matches no constant does nothing.
       default :
       }
    }

}

package com.renredor.mobilepaymentsapp;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.belberen.utils.CustomIconifiedText;
import com.belberen.utils.CustomIconifiedTextListAdapter;
import com.belberen.utils.Globals;

/**
 * Support menu whose entries depend on the brand.
 */
public class SupportActivity extends CustomActionBarListActivity {

    /**
     * For non-RBM brands these values are the list positions of the two entries built in onCreate.
     */
    private final int FAQ = 0;
    private final int SUPPORTEMAIL = 1;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState, R.string.Support);

        Resources res = getResources();
        
        // RBM gets five entries, and only Back carries an icon. Other brands get FAQ and support
        // email.
        if (Globals.brand.equals("RBM")) {
        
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
            copyPosition += 2;
        }
        
       Intent myIntent = new Intent();

       // For non-RBM brands, position 0 opens FAQActivity and position 1 opens
       // SupportEmailActivity. Any other value starts nothing.
       switch (copyPosition) {
  		case FAQ:
   	        
   			myIntent.setClass(SupportActivity.this, FAQActivity.class);
   			startActivity(myIntent);
   			break;

  		case SUPPORTEMAIL:
  			Intent supportEmail = new Intent(SupportActivity.this, SupportEmailActivity.class);
  			startActivity(supportEmail);
   			break;
       default :
       }
    }

}

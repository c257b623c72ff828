/*
 * Shows a registration prompt that offers two choices: go on with the free app, or open an
 * upgrades dialog. Closing, by the free-app choice or by Back, may save "DoNotShowInitialPopup",
 * then plays a zoom-out and finishes with RESULT_OK when it ends. The dialog starts
 * RegistrationActivity or the upgrade process for a result. onActivityResult then finishes this
 * popup with the child's result code, unless the child was cancelled and the app is still
 * unregistered.
 */
package com.belberen.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.TextView;

import com.belberen.utils.AnimUtils;
import com.belberen.utils.FeatureManager;
import com.belberen.utils.Globals;
import com.belberen.utils.Utils;

public class PopupRegistrationInstructionActivity extends Activity {

	private static final int REQUEST_ACTIVATE = 0;
	private static final int REQUEST_UPGRADE = 1;
	
	private TextView freeApp;
	private TextView upgrades;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.CustomTheme);
        setContentView(R.layout.popup_registration_instruction_activity);
        
        freeApp = (TextView)findViewById(R.id.freeApp);
        upgrades = (TextView)findViewById(R.id.upgrades);
        
        // start the animation NOW
        AnimUtils.startZoomIn(findViewById(R.id.popup_layout), 300L);
    }
    /**
     * Compares the clicked view with the two saved TextViews; a click on any other view does
     * nothing.
     */
    public void onButtonClick(View v) {
    	if (v == freeApp) {
    		closePopup();
    	} else if (v == upgrades) {
    		showUpgradesPopup();
    	}
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent ev) {
    	boolean result = true;
    	// Back is consumed and routed through closePopup, so the zoom-out plays and the result is
    	// RESULT_OK instead of the default cancel.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		closePopup();
    	} else {
    		result = super.onKeyDown(keyCode, ev);
    	}
    	return result;
    }
    
    private Animation.AnimationListener zoomOut_listener = new Animation.AnimationListener() {
		@Override public void onAnimationStart(Animation animation) { }
		@Override public void onAnimationRepeat(Animation animation) { }
		@Override public void onAnimationEnd(Animation animation) {
	        setResult(RESULT_OK);
			finish();
		}
    };
    private void closePopup() {
    	CheckBox checkbox = (CheckBox)findViewById(R.id.stop_nagging);
    	// The setting is written only when the box is ticked; an unticked box leaves any earlier
    	// value in place.
    	if (checkbox.isChecked()) {
    		// remember not to show this popup again
            Globals.updateSetting(this, "DoNotShowInitialPopup", "1");
    	}
    	
        // start the animation NOW
    	AnimUtils.startZoomOut(findViewById(R.id.popup_layout), 0L, zoomOut_listener);
    }
    private void showUpgradesPopup() {
		Resources mRes = getResources();
    	
        AlertDialog.Builder builder = CAWAlertDialog.buildAlertDialog(this);
        builder.setTitle(mRes.getString(R.string.Choose_One_Of_The_Following))
    	       .setItems(new String[] {
    	    		   mRes.getString(R.string.I_Have_A_License_Key),
    	    		   mRes.getString(R.string.I_Do_Not_Have_A_License_Key)
    	    	}, new DialogInterface.OnClickListener() {
    	    		@Override
    	    		public void onClick(DialogInterface dialog, int which) {
    	    			// which is the index of the tapped item in the array above, so 0 and 1
    	    			// follow the order of the two strings.
    	    			switch (which) {
    	    				case 0:	// I have an ActivationKey
        	    				startActivityForResult(new Intent(PopupRegistrationInstructionActivity.this, RegistrationActivity.class), REQUEST_ACTIVATE);
		    					break;
    	    				case 1:	// I do not have an ActivationKey
    	    					Utils.startUpgradeProcess(PopupRegistrationInstructionActivity.this, REQUEST_UPGRADE);
    	    					break;
    	    			}
    	    		}
    	    	});
        // show popup
    	builder.create().show();
    }
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// close if activation took place
		if (resultCode != RESULT_CANCELED || FeatureManager.isRegistered(this) == true) {
			setResult(resultCode);
			finish();
		}
	}
}

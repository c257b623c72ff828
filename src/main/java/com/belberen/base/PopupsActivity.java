/*
 * Each time it opens, shows the next of five feature images in rotation by advancing a stored
 * "PopupIndex" setting, with buttons to close or to start the upgrade process. Close and Back play
 * a zoom-out and finish with RESULT_OK when it ends. The upgrade path finishes this activity with
 * the child's result code unless the child was cancelled.
 */
package com.belberen.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.belberen.utils.AnimUtils;
import com.belberen.utils.Globals;
import com.belberen.utils.Utils;

public class PopupsActivity extends Activity {
	
	private TextView moreInfo;
	private TextView cancel;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.CustomTheme);
        setContentView(R.layout.popups_activity);
        
        moreInfo = (TextView)findViewById(R.id.moreInfo);
        cancel = (TextView)findViewById(R.id.close);
        
        // show the next feature popup in rotation
        ImageView image = (ImageView)findViewById(R.id.popupImage);
        // The stored index picks the image; a value outside 0 to 4 matches no case, so no image is
        // set.
        int index = Globals.getSettingInt(this, "PopupIndex");
        switch (index) {
        	case 0:
        		image.setImageResource(R.drawable.popup_1);
        		break;
        	case 1:
        		image.setImageResource(R.drawable.popup_2);
        		break;
        	case 2:
        		image.setImageResource(R.drawable.popup_3);
        		break;
        	case 3:
        		image.setImageResource(R.drawable.popup_4);
        		break;
        	case 4:
        		image.setImageResource(R.drawable.popup_5);
        		break;
        }
        // The index wraps after 4: storing index + 1 turns 4 into 0. So stored 2 shows popup_3 and
        // stores 3, and stored 4 shows popup_5 and stores 0; any other value is simply stored one
        // higher.
        if (index == 4) {
        	index = -1;
        }
        Globals.updateSetting(this, "PopupIndex", "" + (index + 1));
        
        // start the animation NOW
        AnimUtils.startZoomIn(findViewById(R.id.popup_layout), 300L);
    }
    public void onButtonClick(View v) {
    	if (v == cancel) {
    		closePopup();
    	} else if (v == moreInfo) {
            // Request code 0 comes back to onActivityResult, which does not check it.
            Utils.startUpgradeProcess(this, 0);
    	}
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent ev) {
    	boolean result = true;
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
        // start the animation NOW
    	AnimUtils.startZoomOut(findViewById(R.id.popup_layout), 0L, zoomOut_listener);
    }
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// close unless the upgrade process was cancelled
		if (resultCode != RESULT_CANCELED) {
			setResult(resultCode);
			finish();
		}
	}
}

/*
 * Shows a full-screen, non-cancelable dialog that plays one of three card animations: insert, PIN
 * or remove. Callers construct it with a Context, call buildAlertDialog with a type, then call
 * show, which starts the animation for that stored type once the dialog is up. dismiss stops the
 * animation and closes the dialog.
 */
package com.renredor.mobilepaymentsapp.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.renredor.mobilepaymentsapp.R;

public class EMVCardScreens extends ActionBarActivity {
	
	private Dialog dialog;
	private Context _context;
	private int _alertType;
	private View view;
	
	public static final int INSERT = 1;
	public static final int PIN = 2;
	public static final int REMOVE = 3;
	
	
	AnimationDrawable splashAnimation;
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {}
	};
	  
	public EMVCardScreens(Context context) {
		_context = context;
	}
		  
	/**
	 * Inflates the layout into a new dialog with a clear background and records the type; it
	 * returns false if any step throws, and show needs a true result first.
	 */
	public boolean buildAlertDialog(int alertType){
	    boolean built=false;
	    try {
	    	_alertType = alertType;
	    	LayoutInflater factory = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	view = factory.inflate(R.layout.emv_card_screens, null); 
	        dialog = new Dialog(new ContextThemeWrapper(_context, android.R.style.Theme_Black_NoTitleBar_Fullscreen));
	        dialog.getWindow().setBackgroundDrawableResource(R.color.clear);
	        dialog.setContentView(view);
	        // Not cancelable, so the back key reaches only the key listener that show installs.
	        dialog.setCancelable(false);
	        System.gc();
	        built=true;
	
		}catch (Exception e) {
			System.gc();
			e.printStackTrace();
		}
		return built;
	 }
	 
	 public void show() {
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Back dismisses; returning true for every key consumes all key events while the
				// dialog is showing.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dismiss();
				}
				return true;
			}		        	
		});
	    dialog.show();
	    startTheAnimations(_alertType);
	 }
	 
	 private void startTheAnimations(int alertType) {
  	  	System.gc();
  	  	try {
  	        ImageView image = (ImageView) view.findViewById(R.id.emvCardanimations);

  	        // A type other than the three constants leaves the layout's own background in place.
  	        if(alertType == INSERT) {
  	        	image.setBackgroundResource(R.drawable.emv_insert);
  	        }else if(alertType == PIN) {
  	        	image.setBackgroundResource(R.drawable.emv_pin);
  	        }else if(alertType == REMOVE) {
  	        	image.setBackgroundResource(R.drawable.emv_remove);
  	        }
  	          	        
  	        // The chosen drawable must be an AnimationDrawable; a failed cast or a missing view is
  	        // caught and printed, and no animation starts.
  	        splashAnimation=(AnimationDrawable) image.getBackground();       
  	        splashAnimation.start();       
  	    } catch (Exception e) {
  	        e.printStackTrace();
  	    }
	  	System.gc();
  	 }
	 
     public void dismiss() {
    	splashAnimation.stop();
 		dialog.dismiss();
 		finish();
    }
     
}

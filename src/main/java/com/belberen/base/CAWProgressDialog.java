/*
 * Shows or builds a progress-style AlertDialog around a caption, styled by the theme preference
 * from CAWAlertDialog. The caption constructor shows the dialog at once. createDialogOnly and the
 * view overload return an unshown dialog, and the three-argument overload returns only a builder.
 * Each dialog-producing call stores its dialog in an instance field that show and dismiss act on,
 * so one of those calls must succeed first. The caption TextView is kept in a static field, so the
 * most recent setup by any instance is the one that setTextViewMessage changes.
 */
package com.belberen.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

public class CAWProgressDialog extends Activity 
{
	 public static final String DIALOG_Theme = "caw_dialog_theme";
	 public static final String THEME_TAG_USE_DARK_DIALOG = "theme_holo_dialog";
	 public static final String THEME_TAG_USE_LIGHT_DIALOG = "theme_holo_dialog_light";
	 
	private AlertDialog dialog;
	/**
	 * Static, so it is shared across all instances and overwritten by every builder method.
	 */
	private static TextView text;

	 
	public CAWProgressDialog(Context context, String caption) 
	{
		showDialog(context, caption);
	}

	/**
	 * Leaves dialog null; show and dismiss need a later build call first.
	 */
	public CAWProgressDialog() 
	{
	}
	  
	/**
	 * The context must be an Activity, because inflation goes through its LayoutInflater. A failed
	 * cast or inflation is printed and the method returns with no dialog shown.
	 */
	public void showDialog(Context context, String caption) 
	{
		boolean bIsHoneyComb = false; 
		if ( (Build.VERSION.SDK_INT) >= (Build.VERSION_CODES.HONEYCOMB)) // is it HoneyComb?
			 bIsHoneyComb = true;
			 
		String sTheme = (new CAWAlertDialog(context)).getThemePref();
		
		View view;
		 try
		 {
			  view = ((Activity)context).getLayoutInflater().inflate(R.layout.custom_caw_progress_dialog, null);
		 }
		 catch (Exception e)
		 {
			 e.printStackTrace();
			 return;
		 }
			  
		  text = (TextView) view.findViewById(R.id.progress_message);
		  text.setText(caption);


		 // Dark theme uses myActionBar_DialogStyleProgress, and any other stored value uses
		 // myActionBar_DialogStyleLight. setCancelable(false) keeps the back key from closing the
		 // dialog.
		 dialog = (bIsHoneyComb ?
		 			sTheme.equals(THEME_TAG_USE_DARK_DIALOG) ? new AlertDialog.Builder(context, R.style.myActionBar_DialogStyleProgress).setView(view).setCancelable(false).create() : new AlertDialog.Builder(context, R.style.myActionBar_DialogStyleLight).setView(view).setCancelable(false).create() 
		 			: new AlertDialog.Builder(context).setView(view).setCancelable(false).create());
			 
		 // Text colour is forced only on Honeycomb or later: white on dark, black otherwise. Older
		 // levels keep the layout's colour.
		 if (bIsHoneyComb) 
		 { 
			 if ( sTheme.equals(THEME_TAG_USE_DARK_DIALOG))
				 text.setTextColor(Color.WHITE); 
			 else
				 text.setTextColor(Color.BLACK);
		 } 

		 dialog.show();
	}
	
	/**
	 * Same build steps as showDialog, but it returns the dialog unshown, or null if inflation
	 * fails; the caller or show() displays it.
	 */
	public AlertDialog createDialogOnly(Context context, String caption)
	{
		boolean bIsHoneyComb = false; 
		if ( (Build.VERSION.SDK_INT) >= (Build.VERSION_CODES.HONEYCOMB)) // is it HoneyComb?
			 bIsHoneyComb = true;
			 
		String sTheme = (new CAWAlertDialog(context)).getThemePref();
		
		View view;
		 try
		 {
			  view = ((Activity)context).getLayoutInflater().inflate(R.layout.custom_caw_progress_dialog, null);
		 }
		 catch (Exception e)
		 {
			 e.printStackTrace();
			 return null;
		 }
			  
		  text = (TextView) view.findViewById(R.id.progress_message);
		  text.setText(caption);
			 

		 dialog = (bIsHoneyComb ?
		 			sTheme.equals(THEME_TAG_USE_DARK_DIALOG) ? new AlertDialog.Builder(context, R.style.myActionBar_DialogStyleProgress).setView(view).setCancelable(false).create() : new AlertDialog.Builder(context, R.style.myActionBar_DialogStyleLight).setView(view).setCancelable(false).create() 
		 			: new AlertDialog.Builder(context).setView(view).setCancelable(false).create());
			 
		 if (bIsHoneyComb) { 
			 if ( sTheme.equals(THEME_TAG_USE_DARK_DIALOG))
				 text.setTextColor(Color.WHITE); 
			 else
				 text.setTextColor(Color.BLACK);
		 } 
		 return dialog;
	}
	

	/**
	 * Uses the caller's view instead of inflating one. That view must contain a TextView with id
	 * message, not progress_message. The dialog is returned unshown, and its cancelability follows
	 * bCancelAble.
	 */
	public AlertDialog showDialog(Context context, String caption, View view, boolean bCancelAble)
	{
		boolean bIsHoneyComb = false; 
		if ( (Build.VERSION.SDK_INT) >= (Build.VERSION_CODES.HONEYCOMB)) // is it HoneyComb?
			 bIsHoneyComb = true;
		
		String sTheme = (new CAWAlertDialog(context)).getThemePref();
				 
		 dialog = (bIsHoneyComb ?
			sTheme.equals(THEME_TAG_USE_DARK_DIALOG) ? new AlertDialog.Builder(context, R.style.myActionBar_DialogStyleProgress).setView(view).setCancelable(bCancelAble).create() : new AlertDialog.Builder(context, R.style.myActionBar_DialogStyleLight).setView(view).setCancelable(bCancelAble).create()
			: new AlertDialog.Builder(context).setView(view).setCancelable(bCancelAble).create());
				 
		text = (TextView) view.findViewById(R.id.message); 
		text.setText(caption); 
		if (bIsHoneyComb)
		{
			if ( sTheme.equals(THEME_TAG_USE_DARK_DIALOG))
				text.setTextColor(Color.WHITE); 
			else
				text.setTextColor(Color.BLACK);
		}
		 
		return (dialog);
	}
	
	
	/**
	 * Returns a builder, not a dialog, and leaves the dialog field as it was. The dark branch uses
	 * myActionBar_DialogStyle rather than the progress style. Returns null if inflation fails.
	 */
	public AlertDialog.Builder showDialog(Context context, String caption,boolean bCancelAble) 
	{
		boolean bIsHoneyComb = false; 
		if ( (Build.VERSION.SDK_INT) >= (Build.VERSION_CODES.HONEYCOMB)) // is it HoneyComb?
			 bIsHoneyComb = true;
		
		String sTheme = (new CAWAlertDialog(context)).getThemePref();
		
		AlertDialog.Builder builder = null;
		
		View view;
		 try
		 {
			  view = ((Activity)context).getLayoutInflater().inflate(R.layout.custom_caw_progress_dialog, null);
		 }
		 catch (Exception e)
		 {
			 e.printStackTrace();
			 return null;
		 }

		text = (TextView) view.findViewById(R.id.progress_message);
		text.setText(caption);
		
		if (bIsHoneyComb)	
		 {
			if ( sTheme.equals(THEME_TAG_USE_DARK_DIALOG) )
			 {
				text.setTextColor(Color.WHITE); 
				builder = new AlertDialog.Builder(context, R.style.myActionBar_DialogStyle).setView(view).setCancelable(bCancelAble); 
			 }
			 else
			 {
				 text.setTextColor(Color.BLACK); 
				 builder = new AlertDialog.Builder(context, R.style.myActionBar_DialogStyleLight).setView(view).setCancelable(bCancelAble); 
			 }	
		 }
		else
			builder = new AlertDialog.Builder(context).setView(view).setCancelable(bCancelAble);
		
		return (builder);
	}
	
	public void setTextViewMessage(String text)
	{
		// The parameter shadows the static field, so the field is reached through the class name.
		CAWProgressDialog.text.setText(text);
	}
	
	/**
	 * Same effect as dismiss().
	 */
	public void dismissDialog()
	{
		dialog.dismiss();
	}
	
	public void show()
	{
		dialog.show();
	}
	
	public void dismiss()
	{
		dialog.dismiss();
	}
}

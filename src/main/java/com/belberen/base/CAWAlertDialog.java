/*
 * Builds AlertDialog.Builder objects styled from a dialog theme choice kept in a private
 * SharedPreferences file. storeTheme and clearThemes write that file; the static builders read it
 * back through a short-lived instance. On API level HONEYCOMB or higher the stored value picks a
 * dark or light app style, with left alignment or an icon as variants. On older levels the theme
 * is ignored and a plain builder is returned.
 */
package com.belberen.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public class CAWAlertDialog extends Activity
{
	 /**
	  * Preference key that getThemePref reads; storeTheme accepts any key, but only this one
	  * affects the builders.
	  */
	 public static final String DIALOG_Theme = "caw_dialog_theme";
	 public static final String THEME_TAG_USE_DARK_DIALOG = "theme_holo_dialog";
	 public static final String THEME_TAG_USE_LIGHT_DIALOG = "theme_holo_dialog_light";
	 
	 /**
	  * Only ALIGN_LEFT changes the style choice; any other value, ALIGN_CENTER included, gets the
	  * centered style.
	  */
	 public static int ALIGN_LEFT = 1;
	 public static int ALIGN_CENTER = 2;
	 
	 private String CAW_THEMEPREFS = "caw_themeprefs";
	 private SharedPreferences prefs;
	 
	 // Constructor.  Pass in the calling Activity context. 
	 public CAWAlertDialog(Context context) 
	 {
		 prefs = context.getSharedPreferences(CAW_THEMEPREFS, Activity.MODE_PRIVATE);
	 }
	 
	 /**
	  * Removes every stored key and returns the commit result, or true when prefs is null. After
	  * clearing, getThemePref falls back to the dark tag.
	  */
	 public boolean clearThemes()
	 {
		 boolean bSuccess = true;
		 if ( prefs != null )
		 {
			 SharedPreferences.Editor spe = prefs.edit();
			 spe.clear();
			 bSuccess = spe.commit();
		 }
		 return (bSuccess);
	 }
	 
	 /**
	  * commit() writes synchronously; its success flag is discarded here.
	  */
	 public void storeTheme(String themeSetting, String themeChoice)
	 {
		 SharedPreferences.Editor spe = prefs.edit();
		 spe.putString(themeSetting, themeChoice);
		 spe.commit();
	 }
	 
	 public String getThemePref()
	 {
		 // An unset preference counts as dark.
		 return prefs.getString(DIALOG_Theme, THEME_TAG_USE_DARK_DIALOG);
	 }
	 
	 public static AlertDialog.Builder buildAlertDialog(Context context)
	 {
		 return buildAlertDialog(context, ALIGN_CENTER);
	 }
	 
	 public static AlertDialog.Builder buildAlertDialog(Context context, int nAlignment)
	 {
		 boolean bIsHoneyComb = false; 
		 if ( (Build.VERSION.SDK_INT) >= (Build.VERSION_CODES.HONEYCOMB)) // is it HoneyComb?
			 bIsHoneyComb = true;
		 
		 // Each call builds a fresh instance so it reads the current stored value.
		 String sTheme = (new CAWAlertDialog(context)).getThemePref();

		 // Any stored value other than the dark tag selects the light styles. For example, API
		 // HONEYCOMB or higher, a stored light tag and ALIGN_LEFT give
		 // myActionBar_DialogStyleLight_LeftAligned.
		 return (bIsHoneyComb ?
				 sTheme.equals(THEME_TAG_USE_DARK_DIALOG) ? ((nAlignment == ALIGN_LEFT) ? new AlertDialog.Builder(context, R.style.myActionBar_DialogStyle_LeftAligned): new AlertDialog.Builder(context, R.style.myActionBar_DialogStyle)) : ( (nAlignment == ALIGN_LEFT) ? new AlertDialog.Builder(context, R.style.myActionBar_DialogStyleLight_LeftAligned) : new AlertDialog.Builder(context, R.style.myActionBar_DialogStyleLight)) 
				 : new AlertDialog.Builder(context));
	 }
	 
	 public static AlertDialog.Builder buildAlertDialog(Context context, boolean bShowIcon)
	 {
		 boolean bIsHoneyComb = false; 
		 if ( (Build.VERSION.SDK_INT) >= (Build.VERSION_CODES.HONEYCOMB)) // is it HoneyComb?
			 bIsHoneyComb = true;
		 
		 String sTheme = (new CAWAlertDialog(context)).getThemePref();
		 // When bShowIcon is false, resource id 0 goes to setIcon. The light theme uses the light
		 // icon, while pre-Honeycomb builders use the standard icon.
		 AlertDialog.Builder ab = (bIsHoneyComb ?
				 sTheme.equals(THEME_TAG_USE_DARK_DIALOG) ? new AlertDialog.Builder(context, R.style.myActionBar_DialogStyle).setIcon(bShowIcon ? R.drawable.alert_dialog_icon : 0) : new AlertDialog.Builder(context, R.style.myActionBar_DialogStyleLight).setIcon(bShowIcon ? R.drawable.alert_dialog_icon_light : 0) 
				 : new AlertDialog.Builder(context).setIcon(bShowIcon ? R.drawable.alert_dialog_icon : 0));
		 
		 return(ab);		 
	 }
	 
}

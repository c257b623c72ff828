/*
 * Records which payment processors have details entered, as bit flags in a static mask that is
 * also saved as a setting. The mask and the credit and ACH feature switches decide whether credit
 * or ACH details are still missing. If they are, showPrompt asks the user to enter them now,
 * through a type chooser or a single entry screen, or later, through a help message.
 */
package com.belberen.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;

import com.belberen.base.CAWAlertDialog;
import com.belberen.base.R;
import com.belberen.deviceutils.DeviceAdapter;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * ProcessorInfo
 * 
 * This class represents possible card processors the
 * merchant has setup their credit card processing
 * For now, only Credit and ACH info is used.
 * However, the other designations are available
 */
public class ProcessorInfo {

	public static final int PROCESSORINFO_CASH = 1;
	public static final int PROCESSORINFO_CREDIT = 2;
	public static final int PROCESSORINFO_DEBIT = 4;
	public static final int PROCESSORINFO_GIFT= 8;
	public static final int PROCESSORINFO_ACH = 16;
	public static final int PROCESSORINFO_CHECK = 32;

	/**
	 * Holds the flags whose details are entered; it is 0 until setProcessorInfoMask runs, so every
	 * enabled feature then counts as needing info.
	 */
	private static int ProcessorInfoMask;
	/**
	 * All six flags together, 63.
	 */
	public static final int MAX_PROCESSOR_MASK = (1 + 2 + 4 + 8 + 16 + 32);

    public static void setProcessorInfoMask(Context context, int processorMask) {
        ProcessorInfoMask = processorMask;
        // Saved as a decimal string under "ProcessorInfoMask", e.g. credit plus ACH gives 2 + 16 =
        // "18".
        Globals.updateSetting(context, "ProcessorInfoMask", "" +
                ProcessorInfoMask);
    }

	public static boolean isCreditInfoNeeded() {
		// Credit details are needed only when credit is enabled and its bit is clear, e.g. mask 16
		// needs credit but not ACH.
		return (FeatureManager.isCreditEnabled() && (ProcessorInfoMask & ProcessorInfo.PROCESSORINFO_CREDIT) == 0);
	}

	public static boolean isACHInfoNeeded() {
		return (FeatureManager.isAchEnabled() && (ProcessorInfoMask & ProcessorInfo.PROCESSORINFO_ACH) == 0);
	}

	public static void showPrompt(final Activity activity) {
		showPrompt(activity, null);
	}

	public static void showPrompt(final Activity activity, String types) {
	    Resources res = activity.getResources();

		// Nothing is shown when FREEMIUM_DISABLED is set, even if details are missing.
		if (Globals.FREEMIUM_DISABLED) {
		    return;
		}

		// With no caller text, the list comes from the checks: both give "Credit and ACH ", one
		// gives "Credit " or "ACH ". The trailing space fits the sentence.
		if (types == null) {
			types = "";
        	if (ProcessorInfo.isCreditInfoNeeded())
            	types = "Credit ";
        	if (ProcessorInfo.isACHInfoNeeded()) {
        		if (types.equals(""))
        		{
            		types += "ACH ";
        		}
        		else
        		{
            		types += "and ACH ";
        		}
        	}
        }
    	// An empty type list means nothing is missing, so no dialog appears.
    	if (!types.equals("")) {
    		final String message = "More information must be entered before " + types + "transactions are enabled.\n\nWould you like to enter this info now?";										
            AlertDialog.Builder builder = CAWAlertDialog.buildAlertDialog(activity);
            builder.setMessage(message)
            .setPositiveButton(res.getString(R.string.Yes), new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
            	   // The Yes handler looks for "Credit" and "ACH" in the message, not at the mask,
            	   // so caller text controls it too. Both words open the type chooser; one word
            	   // opens that entry screen.
            	   int creditPosition = message.indexOf("Credit");
            	   int achPosition = message.indexOf("ACH");
            	   if (creditPosition != -1 && achPosition != -1) {
            		   dialog.dismiss();
            		   ProcessorInfo.showTypeList(activity);
            	   }
            	   else {
            		   if (creditPosition != -1) {
                   	    Utils.getCreditProcessorInfo(activity, -1);
            		   }
            		   else {
            			   if (achPosition != -1) {
                   	            Utils.getACHProcessorInfo(activity, -1);
            			   }
            		}            		   
            	   }
               }
            })
            .setNegativeButton("Enter Later", new DialogInterface.OnClickListener() {
                // Declining dismisses the prompt and shows where to find the entry screens later.
                public void onClick(DialogInterface dialog, int id) {
               	 dialog.dismiss();
               	 showHelpInfo(activity);
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
    	}
	}
	
	public static void showTypeList(final Activity activity) {
	    // List positions must match the switch below: 0 is credit, 1 is ACH.
	    AlertDialog.Builder builder = CAWAlertDialog.buildAlertDialog(activity).
	            setTitle("Choose Type").
	            setAdapter(new DeviceAdapter(activity, new ArrayList<String>(Arrays.asList("Credit Processor", "ACH Processor"))), new DialogInterface.OnClickListener() {  
	               public void onClick(DialogInterface dialog, int which) {  
	            	   // Other positions fall through and do nothing.
	            	   switch ( which ) {  
	            	   case 0:
	            		   Utils.getCreditProcessorInfo(activity, -1);
	            		   break;
	            	   case 1:
	            		   Utils.getACHProcessorInfo(activity, -1);
	            		   break;            		   	            		   
	            	   }
	               }  
	           });  
        AlertDialog alert = builder.create();  
        alert.show();  
        
	}
	
	/**
	 * Shows a message only; the OK button has no listener of its own.
	 */
	public static void showHelpInfo(final Activity activity) {
	    Resources res = activity.getResources();

	        AlertDialog.Builder builder = CAWAlertDialog.buildAlertDialog(activity);
            builder.setMessage("To enter processor info at a later time, please go to\nConfig -> Feature Options -> Processor Info")
            .setPositiveButton(res.getString(R.string.Ok), null);
            AlertDialog alert = builder.create();
            alert.show();
    	}
}

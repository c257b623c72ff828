package com.renredor.mobilepaymentsapp.utils;

import android.app.Activity;
import android.content.res.Resources;

/**
 * Builds and displays an alert dialog box.
 */
class AlertDialogRunnable implements Runnable {
    /**
     * title may be null; run then builds the dialog with its headers hidden.
     */
    private final String title;
	private final Activity activity;
    private final String message;
	private final Resources res;

    /**
     * Creates the Runnable type AlertDialogRunnable that builds, displays and handles actions for an alert dialog box.
     * @param title     Title of dialog box
     * @param activity  Activity that shows the dialog
     * @param message   Message to display in dialog box
     * @param res       Resources used for the button text
     */
    AlertDialogRunnable(String title, Activity activity, String message, Resources res) {
        this.title = title;
		this.activity = activity;
        this.message = message;
		this.res = res;
	}

    /**
     * Runnable type definition
     */
	@Override
	public void run() {
        if (title != null){
            SPAlertDialog  noExpressCheckoutDialog = new SPAlertDialog(activity);
            noExpressCheckoutDialog.buildAlertDialog(1, false, false);

            if(title != null)
                noExpressCheckoutDialog.setTitle(title);
            else
                noExpressCheckoutDialog.hideHeaders(true,false);

            if(message != null)
                noExpressCheckoutDialog.setMessage(message);
            else
                noExpressCheckoutDialog.hideHeaders(true,false);

            // res supplies the OK label, so res must not be null.
            noExpressCheckoutDialog.setSingleOnCickListener(res.getString(com.renredor.mobilepaymentsapp.R.string.Ok), new TitledAlertDismissListener(this,noExpressCheckoutDialog));
            noExpressCheckoutDialog.show();
        } else {
            SPAlertDialog noExpressCheckoutDialog = new SPAlertDialog(activity);
            noExpressCheckoutDialog.buildAlertDialog(1,false,false);
            noExpressCheckoutDialog.hideHeaders(true,false);

            if(message != null)
                noExpressCheckoutDialog.setMessage(message);
            else
                noExpressCheckoutDialog.hideHeaders(true,false);

            noExpressCheckoutDialog.setSingleOnCickListener(res.getString(com.renredor.mobilepaymentsapp.R.string.Ok), new UntitledAlertDismissListener(this,noExpressCheckoutDialog));
            noExpressCheckoutDialog.show();
        }
	}

}

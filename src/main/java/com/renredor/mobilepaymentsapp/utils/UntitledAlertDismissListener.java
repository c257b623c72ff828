package com.renredor.mobilepaymentsapp.utils;

/**
 * Alert untitled listener
 */
class UntitledAlertDismissListener implements android.view.View.OnClickListener {
    /**
     * Reference to the runnable that built the dialog; onClick does not use it.
     */
    final AlertDialogRunnable outer;
    private final SPAlertDialog dialog;

    /**
     * Stores the enclosing runnable and the dialog to dismiss.
     * @param o
     * @param dialog
     */
    UntitledAlertDismissListener(final AlertDialogRunnable o,
            final SPAlertDialog dialog) {
        outer = o;
        this.dialog = dialog;
	}

    /**
     * Dismisses the dialog.
     * @param v
     */
	public void onClick(final android.view.View v) {
        // This only dismisses the dialog; no other action follows.
        dialog.dismiss();

	}

}

package com.belberen.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;

import com.belberen.base.R;

import java.lang.reflect.Method;

/**
 * A dialog that blocks its caller until it is answered. Called on the UI thread: showAlertDialog
 * shows the dialog, then runs the thread's own message queue (so the dialog draws and its buttons
 * work) until a listener sets mQuitModal.
 */
public class ModalDialog {
	/** Set by the dialog's listeners to end showAlertDialog. */
	public boolean mQuitModal = false;
	private final String mTitle;
	private boolean mConfirmed = false;

	public ModalDialog(Context context, String title) {
		mTitle = title;
	}

	public AlertDialog.Builder prepareBuilder(Context context, String title) {
		return new AlertDialog.Builder(context).setTitle(title);
	}

	/** Shows the dialog and returns once mQuitModal is set. */
	public void showAlertDialog(AlertDialog dialog) {
		dialog.show();
		try {
			// Looper.loop() can only be left by an exception, so messages are taken one at a time.
			Method next = MessageQueue.class.getDeclaredMethod("next");
			next.setAccessible(true);
			MessageQueue queue = Looper.myQueue();
			while (!mQuitModal) {
				Message msg = (Message) next.invoke(queue);
				if (msg == null)
					return; // the looper is quitting
				msg.getTarget().dispatchMessage(msg);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Asks message with Yes and No; true for Yes, false for No or cancel. */
	public boolean showConfirmDialog(Context context, String message) {
		mQuitModal = false;
		mConfirmed = false;
		AlertDialog dialog = prepareBuilder(context, mTitle)
			.setMessage(message)
			.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int which) {
					mConfirmed = true;
					mQuitModal = true;
				}
			})
			.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int which) {
					mQuitModal = true;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface d) {
					mQuitModal = true;
				}
			})
			.create();
		showAlertDialog(dialog);
		return mConfirmed;
	}
}

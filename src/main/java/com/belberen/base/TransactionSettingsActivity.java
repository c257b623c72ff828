/*
 * Lets the user view and edit transaction settings through checkboxes, text fields and two
 * spinners, and saves them only when asked. onCreate reads each setting through Globals into its
 * widget, and saveSettings writes the widgets back under the same keys. The save button closes the
 * screen only when saveSettings returns true. Every checkbox setting is stored as 0 for checked
 * and 1 for unchecked. One change listener handles the offline and quantity-prompt checkboxes,
 * showing warnings through displayDialog and printing a notice when a printer is present.
 */
package com.belberen.base;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.belberen.deviceutils.DeviceUtils;
import com.belberen.deviceutils.PeripheralDevice;
import com.belberen.utils.AmountEditText;
import com.belberen.utils.CustomActivity;
import com.belberen.utils.Globals;
import com.belberen.utils.NumberEditText;
import com.belberen.utils.SettingsConstants;
import com.belberen.utils.Utils;

public class TransactionSettingsActivity extends CustomActivity {

    /**
     * Dialog ids passed to displayDialog; its switch does nothing for any other value.
     */
    private static final int DIALOG_OFFLINE = 0;
    private static final int DIALOG_QUANTITYPROMPT = 1;

    private CheckBox enableSignature;
    private NumberEditText retryAttempts;
    private Spinner noResponseAction;
    private CheckBox enableOffline;
    private AmountEditText defaultAmount;
    private CheckBox quantityPrompt;
    private CheckBox showSubtotal;
    private CheckBox enablePurchaseCards;
    private CheckBox enableExternals;
    private Spinner swipeOption;
    private EditText etBootText;

    private Resources mRes;

    /**
     * Scratch fields overwritten at every read and write step in onCreate and saveSettings; they
     * hold no state between calls.
     */
    private int valueInt;
    private String valueString;

    /**
     * Shared by enableOffline and quantityPrompt, telling them apart by comparing object
     * references against the fields.
     */
    private OnCheckedChangeListener checked_change_listener = new OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                boolean isChecked) {
            if (buttonView == enableOffline) {
                if (isChecked) {
                    // The warning dialog appears only when offline mode is turned on, but the
                    // printout below happens in both directions.
                    displayDialog(DIALOG_OFFLINE);
                }

                // With no printer returned, the toggle only changes the checkbox and skips
                // printing.
                PeripheralDevice printer = DeviceUtils.getPrinter();

                if (printer != null) {
                    String message;
                    if (isChecked) {
                        message = Utils
                                .FormatLongMessageForPrinting(mRes
                                        .getString(R.string.Offline_Disclaimer));
                    } else {
                        message = Utils
                                .FormatLongMessageForPrinting(mRes
                                        .getString(R.string.ONLINE_MODE));
                    }
                    // Two line breaks, with a space between them, are appended after the formatted
                    // message before it is printed.
                    message += "\n \n";
                    Utils.print(TransactionSettingsActivity.this, message);
                }
            } else if (buttonView == quantityPrompt
                    && isChecked
                    && defaultAmount.getText().toString()
                            .equals(Utils.formatCurrency(0))) {
                // Checking the quantity prompt while the default amount equals the formatted zero
                // amount is undone at once. Calling setChecked(false) runs this listener again
                // with isChecked false, which matches neither branch, so it does not loop.
                quantityPrompt.setChecked(false);
                displayDialog(DIALOG_QUANTITYPROMPT);
            }
        }
    };

    private OnClickListener submit_listener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // When validation fails, saveSettings has already shown a dialog, and the screen stays
            // open so the user can correct the fields.
            if (saveSettings()) {
                finish();
            }
        }
    };

    private OnClickListener cancel_listener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Nothing is written before save, so cancelling drops every edit made on this screen.
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        int x;
        super.onCreate(savedInstanceState);

        Globals.setCustomTheme(this, R.string.Transaction_Settings,
                R.layout.transaction_settings_activity);

        mRes = getResources();

        enableSignature = (CheckBox) this.findViewById(R.id.enableSignature);
        // A stored 0 means signature capture is on. Any other value leaves the box unchecked.
        valueInt = Globals.getSettingInt(this, "SignatureCapture");
        enableSignature.setChecked(valueInt == 0);

        retryAttempts = (NumberEditText) this.findViewById(R.id.retryAttempts);
        valueString = Globals.getSetting(this, "TransactionRetryAttempts");
        retryAttempts.setText(valueString);

        // The stored value is a position in SettingsConstants.OfflineOptionsText. For example, a
        // stored 2 selects the third option once the items are added below.
        valueInt = Globals.getSettingInt(this, "StoreOfflinePrompt");
        noResponseAction = (Spinner) this.findViewById(R.id.noResponseAction);
        ArrayAdapter<CharSequence> adapter_noResponseAction = new ArrayAdapter<CharSequence>(
                this, android.R.layout.simple_spinner_item);
        adapter_noResponseAction
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        noResponseAction.setAdapter(adapter_noResponseAction);
        for (x = 0; x < SettingsConstants.OfflineOptionsText.length; x++) {
            adapter_noResponseAction.add(mRes
                    .getString(SettingsConstants.OfflineOptionsText[x]));
        }
        // The selection is set only after the adapter is filled, so the stored position refers to
        // an existing item.
        noResponseAction.setSelection(valueInt);

        enableOffline = (CheckBox) this.findViewById(R.id.enableOffline);
        valueInt = Globals.getSettingInt(this, "Offline");
        enableOffline.setChecked(valueInt == 0);
        // The listener is attached after setChecked, so loading the saved state shows no dialog
        // and prints nothing.
        enableOffline.setOnCheckedChangeListener(checked_change_listener);

        defaultAmount = (AmountEditText) this.findViewById(R.id.defaultAmount);
        valueString = Globals.getSetting(this, "DefaultAmount");
        // The default amount is stored as display text, and it is later compared as a string with
        // Utils.formatCurrency(0).
        defaultAmount.setText(valueString);

        quantityPrompt = (CheckBox) this.findViewById(R.id.quantityPrompt);
        valueInt = Globals.getSettingInt(this, "QuantityPrompt");
        quantityPrompt.setChecked(valueInt == 0);
        // As with enableOffline, the listener is attached after loading, so a saved checked state
        // with a zero amount is not rejected here.
        quantityPrompt.setOnCheckedChangeListener(checked_change_listener);

        enablePurchaseCards = (CheckBox) this
                .findViewById(R.id.enablePurchaseCards);
        valueInt = Globals.getSettingInt(this, "PurchaseCardSupport");
        enablePurchaseCards.setChecked(valueInt == 0);

        enableExternals = (CheckBox) this.findViewById(R.id.enableExternals);
        valueInt = Globals.getSettingInt(this, "ExternalsEnabled");
        enableExternals.setChecked(valueInt == 0);

        etBootText = (EditText) this.findViewById(R.id.etBootText);
        valueString = Globals.getSetting(this, "ETScreenText");
        etBootText.setText(valueString);

        // Stored as a position in SettingsConstants.SwipeOptionsText, and saved back from
        // getSelectedItemPosition.
        valueInt = Globals.getSettingInt(this, "SwipeOption");
        swipeOption = (Spinner) this.findViewById(R.id.swipeOption);
        ArrayAdapter<CharSequence> adapter_swipeOption = new ArrayAdapter<CharSequence>(
                this, android.R.layout.simple_spinner_item);
        adapter_swipeOption
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        swipeOption.setAdapter(adapter_swipeOption);
        for (x = 0; x < SettingsConstants.SwipeOptionsText.length; x++) {
            adapter_swipeOption.add(mRes
                    .getString(SettingsConstants.SwipeOptionsText[x]));
        }
        swipeOption.setSelection(valueInt);

        showSubtotal = (CheckBox) this.findViewById(R.id.showSubtotal);
        valueInt = Globals.getSettingInt(this, "ShowSubtotal");
        showSubtotal.setChecked(valueInt == 0);

        TextView button = (TextView) findViewById(R.id.save);
        button.setOnClickListener(submit_listener);

        button = (TextView) findViewById(R.id.cancel);
        button.setOnClickListener(cancel_listener);

        // Keeps the soft keyboard hidden when the screen opens, even though it has text fields.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Returns false and writes nothing if validation fails. Otherwise it writes every setting and
     * returns true.
     */
    private boolean saveSettings() {
        boolean result = true;

        // Repeats the listener's check because the amount can be edited to zero after the box was
        // checked. For example, with the box checked and the amount changed to formatCurrency(0),
        // nothing is saved, the dialog shows, and the method returns false.
        if (quantityPrompt.isChecked()
                && defaultAmount.getText().toString()
                        .equals(Utils.formatCurrency(0))) {
            result = false;
            displayDialog(DIALOG_QUANTITYPROMPT);
        } else {
            valueInt = enableSignature.isChecked() ? 0 : 1;
            Globals.updateSetting(this, "SignatureCapture", "" + valueInt);

            // The retry count is saved as raw text, exactly as typed.
            valueString = retryAttempts.getText().toString();
            Globals.updateSetting(this, "TransactionRetryAttempts",
                    valueString);

            // The spinner position is stored as an index, the reverse of setSelection in onCreate.
            valueInt = noResponseAction.getSelectedItemPosition();
            Globals.updateSetting(this, "StoreOfflinePrompt", "" + valueInt);

            valueInt = enableOffline.isChecked() ? 0 : 1;
            Globals.updateSetting(this, "Offline", "" + valueInt);

            valueString = defaultAmount.getText().toString();
            Globals.updateSetting(this, "DefaultAmount", valueString);

            valueInt = quantityPrompt.isChecked() ? 0 : 1;
            Globals.updateSetting(this, "QuantityPrompt", "" + valueInt);

            valueInt = enablePurchaseCards.isChecked() ? 0 : 1;
            Globals.updateSetting(this, "PurchaseCardSupport", "" + valueInt);

            valueInt = enableExternals.isChecked() ? 0 : 1;
            Globals.updateSetting(this, "ExternalsEnabled", "" + valueInt);

            valueString = etBootText.getText().toString();
            Globals.updateSetting(this, "ETScreenText", valueString);

            valueInt = swipeOption.getSelectedItemPosition();
            Globals.updateSetting(this, "SwipeOption", "" + valueInt);

            // The inverted form gives the same 0 for checked and 1 for unchecked as the other
            // checkboxes.
            valueInt = !showSubtotal.isChecked() ? 1 : 0;
            Globals.updateSetting(this, "ShowSubtotal", "" + valueInt);
        }

        return result;
    }

    /**
     * This is used to display the dialogs
     * 
     * @param dialogType
     *            : The integer value that represents the dialog type to open
     */
    protected void displayDialog(int dialogType) {
        // Each dialog has one OK button with a null listener, so pressing it only closes the
        // dialog. setCancelable(false) stops the back key from closing it.
        switch (dialogType) {
        case DIALOG_OFFLINE:
            // Title and message follow the checkbox state at the moment the dialog opens. The
            // listener calls this only after checking, so the ONLINE_MODE text appears only when
            // the box is unchecked at call time.
            CAWAlertDialog.buildAlertDialog(this, true)
                    .setIcon(R.drawable.alert_dialog_icon)
                    .setCancelable(false)
                    .setTitle(
                            enableOffline.isChecked() ? mRes
                                    .getString(R.string.Offline_Warning)
                                    : mRes.getString(R.string.ONLINE_MODE)
                                            + "...")
                    .setMessage(
                            enableOffline.isChecked() ? mRes
                                    .getString(R.string.Offline_Disclaimer)
                                    : mRes.getString(R.string.ONLINE_MODE)
                                            + "...")
                    .setPositiveButton(mRes.getString(R.string.Ok), null)
                    .create().show();
            break;
        case DIALOG_QUANTITYPROMPT:
            // Shown both when the checkbox is rejected in the listener and when saveSettings
            // refuses to save.
            CAWAlertDialog
                    .buildAlertDialog(this, true)
                    .setIcon(R.drawable.alert_dialog_icon)
                    .setCancelable(false)
                    .setTitle(mRes.getString(R.string.Quantity_Prompt))
                    .setMessage(
                            mRes.getString(R.string.Quantity_Prompt_Amount_Warning))
                    .setPositiveButton(mRes.getString(R.string.Ok), null)
                    .create().show();
            break;
        default:
            break;
        }
    }
}

/*
 * Edits six fraud-control settings: a check box for entering the last four digits and five
 * spinners whose labels come from the string resource arrays in SettingsConstants. Each setting is
 * stored as a decimal string of an int. For the check box, 0 means checked. For a spinner, the
 * number is its selected position. Loading parses each stored string and selects that position;
 * saving reverses this. Before writing, saveSettings rejects two card-present combinations with an
 * alert and writes nothing, which keeps the screen open so the user can change them.
 */
package com.belberen.base;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.belberen.utils.CustomActivity;
import com.belberen.utils.Globals;
import com.belberen.utils.SettingsConstants;
import com.belberen.utils.Utils;

public class FraudControlActivity extends CustomActivity {
    private CheckBox enterLast4Digits;
    private Spinner displayNameAndCardNumber;
    private Spinner cardPresent;
    private Spinner avs;
    private Spinner cvv;
    private Spinner truncation;

    /**
     * Scratch value reused for each setting in turn while loading and saving; it holds no state
     * between calls.
     */
    private int valueInt;

    private Resources mRes;

    private View.OnClickListener submit_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Stays open after a warning so the user can change the choices.
            if (saveSettings()) {
                // Finishing only on success means a rejected combination leaves every setting
                // unchanged and the screen still open.
                finish();
            }
        }
    };

    private View.OnClickListener cancel_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Globals.setCustomTheme(this, R.string.Fraud_Control, R.layout.fraud_control_activity);

        mRes = getResources();

        enterLast4Digits = (CheckBox) findViewById(R.id.enterLast4Digits);

        // Integer.parseInt throws NumberFormatException if the stored setting is missing or not a
        // decimal integer, so each of these keys must already hold a number.
        valueInt = Integer.parseInt(Globals.getSetting(this, "EnterLastFour"));
        // Inverted encoding: a stored 0 means checked and 1 means unchecked, the same as the Gps
        // setting elsewhere.
        enterLast4Digits.setChecked(valueInt == 0);

        valueInt = Integer.parseInt(Globals.getSetting(this, "DisplayNameAndNumber"));
        displayNameAndCardNumber = (Spinner) findViewById(R.id.displayNameAndCardNumber);
        // The adapter is attached empty and filled afterwards; ArrayAdapter.add notifies the
        // spinner of each new item.
        ArrayAdapter<CharSequence> adapter_cardNumber = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
        adapter_cardNumber.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        displayNameAndCardNumber.setAdapter(adapter_cardNumber);
        for (int i = 0; i < SettingsConstants.DisplayNameCardText.length; i++) {
            adapter_cardNumber.add(mRes.getString(SettingsConstants.DisplayNameCardText[i]));
        }
        // The stored number is used directly as the spinner position, so it must be an index into
        // DisplayNameCardText. The four spinners below follow the same rule with their own arrays.
        displayNameAndCardNumber.setSelection(valueInt);

        valueInt = Integer.parseInt(Globals.getSetting(this, "CardPresentIndex"));
        cardPresent = (Spinner) findViewById(R.id.cardPresent);
        ArrayAdapter<CharSequence> adapter_cardPresent = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
        adapter_cardPresent.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cardPresent.setAdapter(adapter_cardPresent);
        for (int i = 0; i < SettingsConstants.CardPresentChoicesText.length; i++) {
            adapter_cardPresent.add(mRes.getString(SettingsConstants.CardPresentChoicesText[i]));
        }
        cardPresent.setSelection(valueInt);

        valueInt = Integer.parseInt(Globals.getSetting(this, "AVSIndex"));
        avs = (Spinner) findViewById(R.id.avs);
        ArrayAdapter<CharSequence> adapter_avs = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
        adapter_avs.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        avs.setAdapter(adapter_avs);
        for (int i = 0; i < SettingsConstants.AVSChoicesText.length; i++) {
            adapter_avs.add(mRes.getString(SettingsConstants.AVSChoicesText[i]));
        }
        avs.setSelection(valueInt);

        valueInt = Integer.parseInt(Globals.getSetting(this, "CVVIndex"));
        cvv = (Spinner) findViewById(R.id.cvv);
        ArrayAdapter<CharSequence> adapter_cvv = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
        adapter_cvv.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cvv.setAdapter(adapter_cvv);
        for (int i = 0; i < SettingsConstants.CVVChoicesText.length; i++) {
            adapter_cvv.add(mRes.getString(SettingsConstants.CVVChoicesText[i]));
        }
        cvv.setSelection(valueInt);

        valueInt = Integer.parseInt(Globals.getSetting(this, "CardTruncationIndex"));
        truncation = (Spinner) findViewById(R.id.truncation);
        ArrayAdapter<CharSequence> adapter_truncation = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
        adapter_truncation.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        truncation.setAdapter(adapter_truncation);
        for (int i = 0; i < SettingsConstants.CardTruncationText.length; i++) {
            adapter_truncation.add(mRes.getString(SettingsConstants.CardTruncationText[i]));
        }
        truncation.setSelection(valueInt);

        TextView button = (TextView) findViewById(R.id.save);
        button.setOnClickListener(submit_listener);

        TextView button1 = (TextView) findViewById(R.id.cancel);
        button1.setOnClickListener(cancel_listener);
    }

    private boolean saveSettings() {
        // Card Present/AVS/CVV Warning
        if (cardPresent.getSelectedItemPosition() == 2) {
            if (avs.getSelectedItemPosition() == 2) {
                Utils.alert(mRes.getString(R.string.Card_Present_AVS_Warning), FraudControlActivity.this);
                return false;
            } else if (cvv.getSelectedItemPosition() == 1) {
                Utils.alert(mRes.getString(R.string.Card_Present_CVV_Warning), FraudControlActivity.this);
                return false;
            }
        }

        // Reverses the load rule: checked is written as 0, unchecked as 1.
        valueInt =  ((enterLast4Digits.isChecked()) ? 0 : 1);
        // Appending the int gives its decimal string, for example 1 becomes "1", which
        // Integer.parseInt reads back in onCreate.
        Globals.updateSetting(this, "EnterLastFour", new StringBuilder().append(valueInt).toString());

        valueInt = displayNameAndCardNumber.getSelectedItemPosition();
        Globals.updateSetting(this, "DisplayNameAndNumber", new StringBuilder().append(valueInt).toString());

        valueInt = cardPresent.getSelectedItemPosition();
        Globals.updateSetting(this, "CardPresentIndex", new StringBuilder().append(valueInt).toString());

        valueInt = avs.getSelectedItemPosition();
        Globals.updateSetting(this, "AVSIndex", new StringBuilder().append(valueInt).toString());

        valueInt = cvv.getSelectedItemPosition();
        Globals.updateSetting(this, "CVVIndex", new StringBuilder().append(valueInt).toString());

        valueInt = truncation.getSelectedItemPosition();
        Globals.updateSetting(this, "CardTruncationIndex", new StringBuilder().append(valueInt).toString());
        // Reaching here means no warning fired and all six settings have been written.
        return true;
    }
}

/*
 * Edits the two amount settings SaleHALO and ReturnHALO with AmountEditText fields. Save writes
 * both fields back as text and closes; Cancel closes without writing.
 */
package com.belberen.base;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.belberen.utils.AmountEditText;
import com.belberen.utils.CustomActivity;
import com.belberen.utils.Globals;

public class HaloActivity extends CustomActivity {

    private AmountEditText saleHalo;
    private AmountEditText returnHalo;

    private View.OnClickListener submit_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            saveSettings();
            finish();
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
        Globals.setCustomTheme(this, R.string.Halo, R.layout.halo_activity);

        saleHalo = (AmountEditText) findViewById(R.id.saleHalo);
        // The stored string is shown as is; any formatting comes from AmountEditText.
        saleHalo.setText(Globals.getSetting(this, "SaleHALO"));

        returnHalo = (AmountEditText) findViewById(R.id.returnHalo);
        returnHalo.setText(Globals.getSetting(this, "ReturnHALO"));

        TextView button = (TextView) findViewById(R.id.save);
        button.setOnClickListener(submit_listener);

        TextView button1 = (TextView) findViewById(R.id.cancel);
        button1.setOnClickListener(cancel_listener);
    }

    private void saveSettings() {
        // Both amounts are written as the field text, with no check here that they are valid
        // numbers.
        String amount = saleHalo.getText().toString();
        Globals.updateSetting(this, "SaleHALO", amount);

        amount = returnHalo.getText().toString();
        Globals.updateSetting(this, "ReturnHALO", amount);
    }
}

/*
 * Edits the tax settings: a checkbox for the TaxPrompt flag and a list of tax name and percent
 * rows loaded from the TaxPercent setting. populateTaxes fills the shared taxes vector, which the
 * TaxBaseAdapter displays and the header button appends to. saveSettings copies the on-screen
 * field values back into that vector and writes it as one string. Cancel closes without writing
 * anything.
 */
package com.renredor.mobilepaymentsapp;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belberen.utils.AmountEditText;
import com.belberen.utils.Globals;
import com.renredor.mobilepaymentsapp.utils.SetPayTax;
import com.renredor.mobilepaymentsapp.utils.TaxBaseAdapter;

import java.util.Vector;

public class OptionalPromptsActivity extends CustomActivity {


    private Context context;
    private ListView taxesList;
    private TaxBaseAdapter adapter;
    private Vector<SetPayTax> taxes;
    private EditText taxName;
    private AmountEditText taxPercent;
    private CheckBox taxPrompt;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupActionBar(R.string.taxes_menu, R.layout.optional_prompts_activity);

        context = this;

        Resources res = this.getResources();

        Globals.getSettingInt(this, "ClerkNumberPrompt");

        taxesList = (ListView) findViewById(R.id.taxesListView);

        taxPrompt = (CheckBox) findViewById(R.id.taxPrompt);
        int valueInt = Globals.getSettingInt(this, "TaxPrompt");
        // The flag is inverted: a stored 0 means checked, and saveSettings writes 0 when checked
        // and 1 otherwise.
        taxPrompt.setChecked((valueInt == 0));

        TextView button = (TextView) findViewById(R.id.save);
        button.setOnClickListener(submit_listener);

        TextView button1 = (TextView) findViewById(R.id.cancel);
        button1.setOnClickListener(cancel_listener);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        populateTaxes();
    }

    private void populateTaxes() {
        taxes = new Vector<SetPayTax>();
        // Entries are split on "~" plus any spaces after it, so "A~ B" gives two entries; an empty
        // setting still yields one entry, built from an empty string.
        String[] taxArr = Globals.getSetting(this, "TaxPercent").split("~[ ]*");
        for (int i = 0; i < taxArr.length; i++) {
            SetPayTax tax = new SetPayTax();
            tax.loadFromString(taxArr[i]);
            taxes.add(tax);
        }

        // instantiate form's ListView header
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout addNewButton = (RelativeLayout) inflater.inflate(R.layout.tax_add_line_item, null);
        // now bind the header with the ListView then attach the ListView adapter
        taxesList.addHeaderView(addNewButton);
        adapter = new TaxBaseAdapter(context, taxes);
        taxesList.setAdapter(adapter);

        // set the button (inside the header) event
        addNewButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // adds a new entry then notifies the adapter that the data has changed
                taxes.add(new SetPayTax("TAX", "8.00"));
                adapter.notifyDataSetChanged();
            }
        });
    }

    private OnClickListener submit_listener = new OnClickListener() {
        public void onClick(View v) {
            saveSettings();

            finish();

        }
    };

    private OnClickListener cancel_listener = new OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };


    private void saveSettings() {
        int valueInt;

        if (taxPrompt.isChecked())
            valueInt = 0;
        else
            valueInt = 1;

        Globals.updateSetting(this, "TaxPrompt", new StringBuilder().append(valueInt).toString());

        // Called before the fields are read below, so no row is still being edited while its text
        // is copied.
        adapter.requestEditsLoseFocus();

        // Get string values from user input controls in ListView

        StringBuffer taxesStr = new StringBuffer();
        // Example: with first visible position 3, tax 4 sits at list position 5 and is child 2,
        // while tax 1 gives index -1, for which getChildAt returns null.
        for (int i = 0; i < taxes.size(); i++) {
            // Only the rows on screen are children of the ListView, counted from the first
            // visible position (the header is position 0). A row off screen keeps what its
            // fields last copied into taxes.
            LinearLayout taxRow = (LinearLayout) taxesList.getChildAt(i + 1 - taxesList.getFirstVisiblePosition());
            if (taxRow == null) {
                taxesStr.append(taxes.get(i).toString());
                continue;
            }

            EditText taxName = (EditText) taxRow.findViewById(R.id.taxName);
            AmountEditText taxPercent = (AmountEditText) taxRow.findViewById(R.id.taxPercent);

            taxes.get(i).setTaxName(taxName.getText().toString());
            taxes.get(i).setTaxPercent(taxPercent.getText().toString());
            // Entries are appended with no separator added here, so reloading through the "~"
            // split in populateTaxes depends on the text SetPayTax.toString produces.
            taxesStr.append(taxes.get(i).toString());
        }

        Globals.updateSetting(this, "TaxPercent", taxesStr.toString());
        // Sets the shared updateTaxes flag in Globals after the new tax string is stored.
        Globals.updateTaxes = true;
    }

}

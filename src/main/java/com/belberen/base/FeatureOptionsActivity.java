/*
 * Shows a menu of feature actions and runs the one the user taps. The menu has four entries
 * normally but only two (Refresh Services and Back) when Globals.FREEMIUM_DISABLED is set. Tap
 * positions are shifted so that both menu layouts map onto the same four constants.
 */
package com.belberen.base;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.belberen.utils.CustomIconifiedText;
import com.belberen.utils.CustomIconifiedTextListAdapter;
import com.belberen.utils.CustomListActivity;
import com.belberen.utils.FeatureUpdateProcessingDialogActivity;
import com.belberen.utils.Globals;
import com.belberen.utils.Utils;

public class FeatureOptionsActivity extends CustomListActivity {
    /**
     * These values are list positions in the full four-item menu. The order of the _options array
     * in onCreate must match them.
     */
    private final int ADDFEATURES = 0;
    private final int GETHARDWARE = 1;
    private final int UPDATE = 2;
    private final int BACK = 3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.string.Feature_Options);

        // Get a list of the icons
        Resources res = getResources();

        if (Globals.FREEMIUM_DISABLED) {
            CustomIconifiedText[] _options = { new CustomIconifiedText(mRes.getString(R.string.Refresh_Services), null),
                    new CustomIconifiedText(mRes.getString(R.string.Back), res.getDrawable(R.drawable.icon_back)) };

            CustomIconifiedTextListAdapter itla = new CustomIconifiedTextListAdapter(this, _options);
            setListAdapter(itla);

        } else {

            CustomIconifiedText[] _options = { new CustomIconifiedText(mRes.getString(R.string.Add_Features_Options), null),
                    new CustomIconifiedText(mRes.getString(R.string.Get_Hardware), null),
                    new CustomIconifiedText(mRes.getString(R.string.Refresh_Services), null),

                    new CustomIconifiedText(mRes.getString(R.string.Back), res.getDrawable(R.drawable.icon_back)) };

            CustomIconifiedTextListAdapter itla = new CustomIconifiedTextListAdapter(this, _options);
            setListAdapter(itla);
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // With freemium disabled only the last two options are shown
        if (Globals.FREEMIUM_DISABLED) {
            // Shifts the short menu onto the full menu's numbering: tap 0 (Refresh Services)
            // becomes 2, UPDATE, and tap 1 (Back) becomes 3, BACK.
            position = position + 2;
        }

        switch (position) {
        case ADDFEATURES:
            // Both helper calls pass the current activity and -1, and leave the rest of the flow
            // to Utils.
            Utils.getServicesProcess(FeatureOptionsActivity.this, -1);
            break;
        case GETHARDWARE:
            Utils.getHardwareProcess(FeatureOptionsActivity.this, -1);
            break;
        case UPDATE:
            // Unlike Back, this leaves the menu open underneath, so the user comes back to it
            // after the update.
            Intent i = new Intent(FeatureOptionsActivity.this, FeatureUpdateProcessingDialogActivity.class);
            startActivity(i);
            break;
        case BACK:
            finish();
            break;
        }
    }

}

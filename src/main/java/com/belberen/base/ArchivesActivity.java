/*
 * Menu of three archive logs plus Back. Each archive row opens LogsListActivity with its title and
 * the archive file name.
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
import com.belberen.utils.LogsListActivity;

public class ArchivesActivity extends CustomListActivity {

	/**
	 * Positions match the row order of _options in onCreate.
	 */
	private final int 
	ARCHIVE1 = 0, 
	ARCHIVE2 = 1,
	ARCHIVE3 = 2,
	BACK = 3;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.string.Archives);

		Resources res = getResources();

		CustomIconifiedText[] _options = new CustomIconifiedText[] {
				new CustomIconifiedText (
						mRes.getString(R.string.Archive_1), null),
				new CustomIconifiedText (
						mRes.getString(R.string.Archive_2), null),
				new CustomIconifiedText (
						mRes.getString(R.string.Archive_3), null),
				new CustomIconifiedText (
						mRes.getString(R.string.Back), res.getDrawable(R.drawable.icon_back)),
		};
		CustomIconifiedTextListAdapter itla = new CustomIconifiedTextListAdapter(
				this, _options);
		setListAdapter(itla);
	}

	protected void onListItemClick (ListView l, View v, int position, long id) {
		Resources res = getResources();

		Intent myIntent = new Intent(this, LogsListActivity.class);
		switch(position) {
		case ARCHIVE1:
			myIntent.putExtra("title", res.getString(R.string.Archive_1));
			// The "transactionType" extra carries the archive file name, not a numeric type.
			myIntent.putExtra("transactionType", "Archive1.dat");
			startActivity(myIntent);
			break;
		case ARCHIVE2:
			myIntent.putExtra("title", res.getString(R.string.Archive_2));
			myIntent.putExtra("transactionType", "Archive2.dat");
			startActivity(myIntent);
			break;
		case ARCHIVE3:
			myIntent.putExtra("title", res.getString(R.string.Archive_3));
			myIntent.putExtra("transactionType", "Archive3.dat");
			startActivity(myIntent);
			break;
		// Back closes without starting the prepared intent.
		case BACK:
			finish();
			break;
		}
	}
}

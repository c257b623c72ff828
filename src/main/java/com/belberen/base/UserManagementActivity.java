package com.belberen.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.belberen.deviceutils.DeviceAdapter;
import com.belberen.utils.CustomIconifiedText;
import com.belberen.utils.CustomIconifiedTextListAdapter;
import com.belberen.utils.CustomListActivity;
import com.belberen.utils.Globals;
import com.belberen.utils.UserProfile;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Activity for adding, editing and deleting users
 * 
 */
public class UserManagementActivity extends CustomListActivity {
	private final int ADD_USER					= 0;
	private final int EDIT_USER       = 1;
	private final int DELETE_USER     = 2;
	private final int BACK						= 3;

	private static final int DIALOG_EDIT          	= 0;				// edit a user
	private static final int DIALOG_DELETE        	= 1;				// delete a user
	private static final int DIALOG_CONFIRM_DELETE	= 2;				// confirm delete of a user

	private String deleteUserName;  // name of user to be deleted

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.string.User_Management);

		// initialize custom icons
		Resources res = getResources();

		// these are the menu options that appear for this screen
		CustomIconifiedText _options[] = new CustomIconifiedText[] {
				new CustomIconifiedText(mRes.getString(R.string.Add_User), null),
				new CustomIconifiedText(mRes.getString(R.string.Edit_User), null),
				new CustomIconifiedText(mRes.getString(R.string.Delete_User), null),
				new CustomIconifiedText(mRes.getString(R.string.Back), res.getDrawable(R.drawable.icon_back))
		};

		CustomIconifiedTextListAdapter adapter = new CustomIconifiedTextListAdapter(this, _options);
		setListAdapter(adapter);
	}

	/**
	 * Event listener for user selecting an item from the ListView
	 * 
	 *  @param	l			List view containing option selected
	 *  @param	v			Current view
	 * 	@param	position	Index of option selected
	 * 	@param	id			Row Id of option selected
	 *  
	 */
	@Override
	protected void onListItemClick(
			ListView l, // The ListView 
			View v, // The View  
			int position, // The position of the view in the list 
			long id) // The row id of the item that was clicked 
	{
		switch (position) {	
		case ADD_USER: {
			startActivity(new Intent(UserManagementActivity.this, UserProfileActivity.class));
			break;
		}
		case EDIT_USER:  {
			removeDialog(DIALOG_EDIT);
			showDialog(DIALOG_EDIT);
			break;
		}
		case DELETE_USER:  {
			removeDialog(DIALOG_DELETE);
			showDialog(DIALOG_DELETE);
			break;
		}
		case BACK:	{
			finish();
			break;
		}
		}
	}

	/**
	 * Creates a Dialog to prompt the user to edit or delete a user, or to confirm a deletion
	 */
	@Override 
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder adb;
		AlertDialog alertDialog;
		ArrayList userNames;

		alertDialog = null;
		userNames = new ArrayList(Arrays.asList(Globals.getAllUserNames(this)));
		
		if ((userNames == null) || (userNames.size() < 0)) {
			return null;
		}

		switch (id) {
		case DIALOG_EDIT: {
			/**
			 * get list of all users and create dialog that contains all of those users
			 * so the owner can select the correct one to edit
			 */
			adb = CAWAlertDialog.buildAlertDialog(this)
					.setTitle(mRes.getString(R.string.Edit_User))	
			.setAdapter(new DeviceAdapter(UserManagementActivity.this, userNames), 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(UserManagementActivity.this, UserProfileActivity.class);
					intent.putExtra("userName", userNames.get(which).toString());
					startActivity(intent);
					removeDialog(DIALOG_EDIT);
				}
			});
			alertDialog = adb.create();
			break;
		}
		case DIALOG_DELETE: {
			/**
			 * get list of all users and create dialog that contains all of those users
			 * so the owner can select the correct one to delete
			 */
			adb = CAWAlertDialog.buildAlertDialog(this)
					.setTitle(mRes.getString(R.string.Delete_User))	
			.setAdapter(new DeviceAdapter(UserManagementActivity.this, userNames), 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					deleteUserName = userNames.get(which).toString();
					/** 
					 * make sure the admin user is not deleted
					 */
					if (deleteUserName.toLowerCase().equals(Globals.adminName)) {
						Toast.makeText(UserManagementActivity.this, mRes.getString(R.string.Cannot_Delete_Admin),
								Toast.LENGTH_SHORT).show();
					} else {
						// rebuild the confirmation so it names the selected user
						removeDialog(DIALOG_CONFIRM_DELETE);
						showDialog(DIALOG_CONFIRM_DELETE);
					}
					removeDialog(DIALOG_DELETE);
				}
			});
			alertDialog = adb.create();
			break;
		}
		case DIALOG_CONFIRM_DELETE: {
			adb = CAWAlertDialog.buildAlertDialog(this)
					.setTitle(mRes.getString(R.string.Are_You_Sure))
					.setMessage(mRes.getString(R.string.Delete) + " " + deleteUserName + "?")
					.setPositiveButton(mRes.getString(R.string.Delete), new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							UserProfile user = Globals.getUserProfile(UserManagementActivity.this, deleteUserName);
							if (Globals.deleteUser(UserManagementActivity.this, user.dbId)) {
								Toast.makeText(UserManagementActivity.this, deleteUserName + " " + mRes.getString(R.string.Deleted),
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(UserManagementActivity.this, mRes.getString(R.string.Delete_Unsuccessful),
										Toast.LENGTH_SHORT).show();
							}
						} 
					})
					.setNegativeButton(mRes.getString(R.string.Cancel), null);
			alertDialog = adb.create();					
			break;
		}
		}

		return alertDialog;
	}
}

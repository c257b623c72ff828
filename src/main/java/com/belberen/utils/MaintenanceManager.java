/*
 * Runs the daily log upkeep. It shifts the transaction stores down one slot, CurrentDay to
 * Archive1 to Archive2 to Archive3, after emptying Archive3. If that rotation works, it deletes
 * AuthOnly entries older than seven days, resets the sequence number and records today's date.
 */
package com.belberen.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabaseCorruptException;

import java.util.Enumeration;
import java.util.Vector;

public class MaintenanceManager {
	public static void deleteAgedTransactions(Context ctx, String storeName,
			int days) throws Exception {
		// Ids are gathered first and deleted only after the loop, so the lists being read are not
		// changed during it.
		Vector<Integer> itemsToDelete = new Vector<Integer>();
		Vector<Transaction> transactions = new Vector<Transaction>();
		int[] ids = Globals.getAllTransactions(ctx, transactions, storeName);
		if (ids != null) {
			int N = ids.length;
			for (int i = 0; i < N; i++) {
				long daysBetween = Utils.CompareDates(Utils.getDateTime(),
						transactions.get(i).getDateAndTime()); // This is in millis
				// The gap is in milliseconds; days 7 gives a threshold of 604,800,000, which still
				// fits in an int.
				if (daysBetween > 86400000 * days )
					itemsToDelete.add(ids[i]);
			}
			Enumeration<Integer> enu = itemsToDelete.elements();
			while (enu.hasMoreElements())
				Globals.deleteTransaction(ctx, enu.nextElement());
		}
	}

	public static boolean rotateLogs(Context ctx) {
		// Archive3's signatures are deleted before its rows; this call's result is not checked.
		Globals.deleteAllSignaturesForTransactions(ctx, "Archive3.dat");
		// The steps run oldest-first so each store is empty before it takes in the next one. The
		// && chain stops at the first false, and the method returns true only when all four steps
		// succeed.
		return 	(Globals.deleteAllTransactions(ctx, "Archive3.dat")) &&
				(Globals.updateTransactionTypes(ctx, "Archive2.dat",
						 "Archive3.dat")) &&
				(Globals.updateTransactionTypes(ctx, "Archive1.dat",
						 "Archive2.dat")) &&
				(Globals.updateTransactionTypes(ctx, "CurrentDay.dat",
						 "Archive1.dat"));
	}

	public static boolean runDailyMaintenance(Context ctx) {
		boolean success = false;
		try {
			if (rotateLogs(ctx) == true) {
				// Delete AuthOnly transactions older than 7 days
				deleteAgedTransactions(ctx, "AuthOnly.dat", 7);
				// The sequence number restarts at "1" after each successful run.
				Globals.updateSetting(ctx, "SequenceNumber", "1");
				Globals.updateSetting(ctx, "LastMaintenance",
						Utils.getDate());
				success = true;
			}
		} catch (Exception e) {
			// Database corruption is passed on to the caller, while any other error is only
			// printed and leaves success false.
			if (e instanceof SQLiteDatabaseCorruptException)
				throw (SQLiteDatabaseCorruptException) e;
			else
				e.printStackTrace();
		}
		return success;
	}

	public static boolean rotateKeys(Context ctx) {
		return RotateUtils.rotateKeys(ctx);
	}

}

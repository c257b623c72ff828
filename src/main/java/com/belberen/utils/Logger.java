/*
 * Keeps two rolling text logs in one private shared-preferences file: a general trace and a login
 * trace. Each is stored as a single newline-separated string, with a running entry count beside
 * it. Each write reads the string and count, trims the oldest text once the count passes 49,
 * prepends the new timestamped entry and commits both values together. Readers get the whole
 * string back, newest first, and the clear methods reset the string to empty and the count to
 * zero.
 */
package com.belberen.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Logger.java is used to write to the local log for the CHARGE Anywhere
 * application. The log is kept in shared preferences.
 */

public class Logger {

	private static final String CA_TRACEPREFS = "ca_traceprefs";

	private static final String CA_TRACEPREFS_TRACE = "ca_traceprefs.trace";
	private static final String CA_TRACEPREFS_TRACECOUNT = "ca_traceprefs.tracecount";

	private static final String CA_TRACEPREFS_LOGINTRACE = "ca_traceprefs.logintrace";
	private static final String CA_TRACEPREFS_LOGINTRACECOUNT = "ca_traceprefs.logintracecount";

	/**
	 * Creates a Logger object. The filename is not used.
	 * 
	 * @param filename
	 */
	public Logger(String filename) {
	}

	/**
	 * Creates a Logger object.
	 */
	public Logger() {
	}

	private SharedPreferences getTracePrefs(Context context) {
		return context.getSharedPreferences(CA_TRACEPREFS, Context.MODE_PRIVATE);
	}

	/**
	 * Prepends the message to the log, trimming the log once it grows too long
	 * 
	 * @param message
	 *            the message to write to the log
	 */
	public void logMessage(Context context, String message) {

		SharedPreferences prefs = getTracePrefs(context);
		SharedPreferences.Editor prefsEditor = prefs.edit();

		String trace = prefs.getString(CA_TRACEPREFS_TRACE, "");
		int traceCount = prefs.getInt(CA_TRACEPREFS_TRACECOUNT, 0);

		// Keeps only the text before the 40th newline. A general entry is date, newline, message,
		// newline, so for single-line messages that is the newest 20 entries, which is why the
		// count drops to 20. With 50 entries stored, the 51st write leaves 21.
		if (traceCount > 49) {
			int len = 0;
			for (int i = 0; i < 40; i++) {
				int tmp = trace.substring(len + 1).indexOf(Globals.NEWLINE);
				len += tmp + 1;
			}
			trace = trace.substring(0, len);
			traceCount = 20;
		}

		prefsEditor.putString(CA_TRACEPREFS_TRACE, Utils.getDateTime()
						+ Globals.NEWLINE + message + Globals.NEWLINE + trace);
		prefsEditor.putInt(CA_TRACEPREFS_TRACECOUNT, traceCount + 1);
		// commit writes synchronously, so the entry is stored before the method returns.
		prefsEditor.commit();
	}

	public void logLogin(Context context) {
		SharedPreferences prefs = getTracePrefs(context);
		SharedPreferences.Editor prefsEditor = prefs.edit();

		String trace = prefs.getString(CA_TRACEPREFS_LOGINTRACE, "");
		int traceCount = prefs.getInt(CA_TRACEPREFS_LOGINTRACECOUNT, 0);

		// Login entries are one line each, so cutting at the 40th newline keeps 40 entries and the
		// count is reset to match.
		if (traceCount > 49) {
			int len = 0;
			for (int i = 0; i < 40; i++) {
				int tmp = trace.substring(len + 1).indexOf(Globals.NEWLINE);
				len += tmp + 1;
			}
			trace = trace.substring(0, len);
			traceCount = 40;
		}

		// Reads Globals.currentUser, so it must be set before this is called.
		prefsEditor.putString(CA_TRACEPREFS_LOGINTRACE, Utils.getDateTime() + " - " + Globals.currentUser.UserName + Globals.NEWLINE + trace);
		prefsEditor.putInt(CA_TRACEPREFS_LOGINTRACECOUNT, traceCount + 1);
		prefsEditor.commit();
	}
	
	public void logFailedLogin(Context context, String user) {
		SharedPreferences prefs = getTracePrefs(context);
		SharedPreferences.Editor prefsEditor = prefs.edit();

		String trace = prefs.getString(CA_TRACEPREFS_LOGINTRACE, "");
		int traceCount = prefs.getInt(CA_TRACEPREFS_LOGINTRACECOUNT, 0);

		if (traceCount > 49) {
			int len = 0;
			for (int i = 0; i < 40; i++) {
				int tmp = trace.substring(len + 1).indexOf(Globals.NEWLINE);
				len += tmp + 1;
			}
			trace = trace.substring(0, len);
			traceCount = 40;
		}

		// Shares the login log and its count with logLogin, so failed and successful attempts
		// interleave, newest first.
		prefsEditor.putString(CA_TRACEPREFS_LOGINTRACE, Utils.getDateTime() + " - Failed Attempt - User: " + user + Globals.NEWLINE + trace);
		prefsEditor.putInt(CA_TRACEPREFS_LOGINTRACECOUNT, traceCount + 1);
		prefsEditor.commit();
	}

	public String getTrace(Context context) {
		SharedPreferences prefs = getTracePrefs(context);
		return prefs.getString(CA_TRACEPREFS_TRACE, "");
	}

	public String getLoginTrace(Context context) {
		SharedPreferences prefs = getTracePrefs(context);
		return prefs.getString(CA_TRACEPREFS_LOGINTRACE, "");
	}

	public void clearTrace(Context context) {
		SharedPreferences prefs = getTracePrefs(context);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		// Resetting the count along with the text keeps the trim threshold in step with what is
		// actually stored.
		prefsEditor.putString(CA_TRACEPREFS_TRACE, "");
		prefsEditor.putInt(CA_TRACEPREFS_TRACECOUNT, 0);
		prefsEditor.commit();
	}

	public void clearLoginTrace(Context context) {
		SharedPreferences prefs = getTracePrefs(context);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString(CA_TRACEPREFS_LOGINTRACE, "");
		prefsEditor.putInt(CA_TRACEPREFS_LOGINTRACECOUNT, 0);
		prefsEditor.commit();
	}
}

/*
 * Holds one day's group of log rows: a date string, a running total as a double, and a Vector of
 * LogsListItem entries.
 */
package com.renredor.mobilepaymentsapp.utils;

import com.belberen.utils.LogsListItem;

import java.util.Vector;

public class DatedLogListItems {

	private String date;
	private double totalToDate;
	private Vector<LogsListItem> logListTransactions;
	
	public DatedLogListItems(String d, double t) {		
		this.date = d;
		this.totalToDate = t;
	}
	public String getDate() {
		return this.date;
	}
	
	public void setDate(String date) {
		this.date = date;
	}
	
	public double getTotalToDate() {
		return this.totalToDate;
	}
	
	public void setTotalToDate(double total) {
		this.totalToDate = total;
	}
	
	public Vector<LogsListItem> getLogListTransactions() {
		return this.logListTransactions;
	}
	
	public void setLogListTransactions(Vector<LogsListItem> logListTrans) {
		this.logListTransactions = logListTrans;
	}
	
	/**
	 * The Vector is created on the first add, so getLogListTransactions returns null until an item
	 * is added or a list is set.
	 */
	public void addLogListTransaction(LogsListItem logListItem) {
		if (logListTransactions == null) {
			logListTransactions = new Vector<LogsListItem>();
			logListTransactions.add(logListItem);
		}
		else {
			logListTransactions.add(logListItem);
		}
	}
}

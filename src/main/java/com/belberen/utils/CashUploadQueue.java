/*
 * Queues cash transactions in memory and uploads them one at a time on a background thread that
 * loops while the queue is non-empty. The worker sends the head transaction to the host. On
 * approval, notifyCashUploadFinished deletes the stored copy from CashUploads.dat and removes the
 * transaction from the queue; on failure the worker retries. purgeCashUploadQueue empties the
 * queue and increments purgeCount, which makes a running worker stop at its next check. The static
 * synchronized methods and the worker's synchronized block share the class lock.
 */
package com.belberen.utils;

import android.content.Context;
import android.util.Log;

import java.util.Vector;

public class CashUploadQueue
{
	private static Vector<Transaction> cashUploads = new Vector<Transaction>();
	
	public static synchronized void addCashUpload(Context context, Transaction trans)
	{
		if( Globals.DEBUG )
			Log.d(CashUploadQueue.class.getName(), "Adding Cash Upload #" + cashUploads.size());
		
		// Only an add to an empty queue starts a worker; later adds are picked up by the worker
		// that is already looping.
		if( cashUploads.size() == 0 )
		{
			cashUploads.addElement(trans);
			new CashUploadThread(context).start();
		}
		else
			cashUploads.addElement(trans);
	}
	
	
	/****************************************
	* 
	* static class CashUploadThread
	* 
	*****************************************/
	private static class CashUploadThread extends Thread
	{
		private Context mContext;
		private int mPurgeCount;
		private String origId = null;
		
		public CashUploadThread(Context context)
		{
			mContext = context;
			// Records the purge count at creation. A later purge makes the counts differ, and this
			// thread then leaves its loop.
			mPurgeCount = purgeCount;
		}
		
		@Override
		public void run()
		{
			loopCount = 0;
			while( cashUploads.size() > 0 )
			{
				// While offline, the worker only waits and checks again; nothing is sent.
				if( Globals.isSettingOn(mContext, "Offline") )
				{
					System.err.println("In Offline Mode - try cash upload again in 5 min");
					sleep5Min();
					continue;
				}
				
				System.err.println("Starting cash upload...");
				System.out.println("" + Utils.getDateTime());
				Transaction trans;
				synchronized( CashUploadQueue.class )
				{
					// The head is read but not removed. It stays queued until
					// notifyCashUploadFinished removes it after approval.
					if( cashUploads.isEmpty() || mPurgeCount != purgeCount )
						break;
					trans = cashUploads.elementAt(0);
				}
				if( uploadCashTransaction(mContext, trans) )
				{
					notifyCashUploadFinished(mContext, trans, origId);
					origId = null;
				}
				else
				{
					System.err.println("Bad Response - trying again");
					Globals.logMessage(mContext, "Cash Upload - Bad Response - trying again");
					// loopCount counts failures. The first seven each wait 10 seconds while
					// loopCount goes from 0 to 7. The eighth finds 7 > 6, waits 5 minutes and
					// resets the count.
					if( loopCount > timeout )
					{
						System.err.println("Not getting responses - Try again in 5 min");
						Globals.logMessage(mContext, "Not getting responses - Try again in 5 min");
						sleep5Min();
						loopCount = 0;
					}
					else
					{
						sleep10Sec();
						loopCount++;
					}
				}
			}
		}
		
		
		private boolean uploadCashTransaction(Context context, Transaction trans)
		{
			//***********
			// Build the URL
			//***********
			if( trans.getTransactionHash().length() == 0 )
				trans.generateTransactionHash(context);
			String transactionData = trans.getTaggedTransaction();
			String hostAddress = Globals.getHostAddress(context);
			// The tagged transaction is placed in the query string of an HTTPS URL built from the
			// configured host address.
			String url = "https://" + hostAddress + "/comsgate.asp?TransactionData=" + transactionData;
			
			//***********
			// Now open HTTP session and send the request
			//***********
			System.err.println(url);
			boolean httpSessionCompleted = false;
			try
			{
				String hostResponse = Utils.sendData(context, url);
				System.err.println("hostResponse = " + hostResponse);
				httpSessionCompleted = httpSessionCompleted(context, hostResponse, trans);
			}
			catch (Exception ex)
			{
				// Any exception is logged and counts as a failed upload, so the worker retries.
				Globals.logMessage(context, ex.toString());
				ex.printStackTrace();
			}
			
			return httpSessionCompleted;
		}
		
		private boolean httpSessionCompleted(Context context, String hostResponse, Transaction trans)
		{
			boolean success = false;
			
			//***********
			// Get the response code
			//***********
			String respCode = Utils.getDataBetweenTags(hostResponse, "<AC>", "</AC>");
			
			// An empty response or code FE4 counts as a failure.
			if( !hostResponse.equals("") &&
				!respCode.equals("FE4") )
			{
				// FE2 means the host returned its sequence number in <AF>. The transaction is
				// renumbered from that number and rehashed, and false is returned so the loop
				// resends it under the new id. origId keeps the id from before the first
				// renumbering. Version "1.0" replaces only the last three characters: an id ending
				// "012" with sequence "7" ends "007". Other versions use the sequence padded to
				// nine digits.
				if( respCode.equals("FE2") )
				{
					if( origId == null ) origId = trans.getTransactionId();
					
					String sequenceNumber = Utils.getDataBetweenTags(hostResponse, "<AF>", "</AF>");
					Globals.updateSetting(context, "SequenceNumber", sequenceNumber);
					
					if( trans.getVersion().equals("1.0") == false )
						trans.setTransactionId( Utils.leftPad(9, '0', sequenceNumber) );
					else
					{
						String transID = trans.getTransactionId();
						transID = transID.substring(0, transID.length() - 3);
						transID += Utils.leftPad(3, '0', sequenceNumber);
						trans.setTransactionId(transID);
					}
					
					trans.generateTransactionHash(context);
				}
				else
				{
					trans.parseHostResponse(hostResponse);
					
					//***********
					// Check if transaction was approved
					//***********
					if( trans.getResponseCode().equals("000") ||
						trans.getResponseCode().equals("094") )
						success = true;
				}
			}
			
			return success;
		}
		
		private void sleep5Min()
		{
			try
			{
				sleep(300000);
			}
			catch (InterruptedException e) {e.printStackTrace();}//sleep for 5 minutes
		}
		
		private void sleep10Sec()
		{
			try { sleep(10000); } catch (InterruptedException e) {e.printStackTrace();}
		}
	}
	
	private static synchronized void notifyCashUploadFinished(Context context, Transaction trans, String origId)
	{
		String transId = trans.getTransactionId();
		// After renumbering, the record found under its original id is updated and the stored
		// sequence number is advanced by one. The lookup below uses the original id.
		if( origId != null )
		{
			Globals.updateTransaction(context, Globals.findTransaction(context, new Transaction(), origId, "CurrentDay.dat"), trans, "CurrentDay.dat");
			transId = origId;
			Globals.updateSetting(context, "SequenceNumber", "" + (Globals.getSettingInt(context, "SequenceNumber")+1));
		}
		
		//***********
		// Remove the finished upload from the stored queue
		//***********
		int id = Globals.findTransaction(context, new Transaction(), transId, "CashUploads.dat");
		if( id != -1 ) Globals.deleteTransaction(context, id);
		System.err.println("Upload Finished!");
		System.out.println("" + Utils.getDateTime());
		// Removes, by equality, the transaction the worker just uploaded, which is the queue head.
		if( cashUploads.isEmpty() == false )
			cashUploads.removeElement(trans);
	}
	
	/**
	 * timeout is the number of failures allowed at 10-second spacing before a 5-minute wait.
	 * loopCount is shared by all workers and is reset when each run starts.
	 */
	private static int timeout = 6;
	private static int loopCount;
	private static int purgeCount = 0;
	
	public static synchronized void purgeCashUploadQueue()
	{
		System.err.println("Purging Cash Uploads!");
		cashUploads.removeAllElements();
		purgeCount++;
	}
	
	public static synchronized boolean isEmpty()
	{
		return cashUploads.isEmpty();
	}
	
	public static void loadTransactionsFromDb(Context context)
	{
		Vector<Transaction> transactions = new Vector<Transaction>();
		Globals.getAllTransactions(context, transactions, "CashUploads.dat");
		
		int N = transactions.size();
		// Adds records from the last one read to the first, so the last record read is uploaded
		// first.
		for(int i=N-1;i>-1;i--)
		{
			addCashUpload(context, transactions.get(i));
		}
	}
}

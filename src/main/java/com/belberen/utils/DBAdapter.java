/*
 * Stores payment transactions and user accounts in a local SQLite database, with a nested
 * SQLiteOpenHelper that creates the schema and migrates older versions. Transactions are flattened
 * into text columns by populateColumns and rebuilt by populateTransaction. Sensitive fields pass
 * through CryptoUtils: they are encrypted with the data encryption key before each insert or
 * update and decrypted after each read. Line items share one column, joined and split with
 * LINEITEM_DELIM. User rows are written by name and read back by column position, and
 * checkUserLogin decrypts the stored password with the key encryption key. Each public method
 * opens a database from the shared helper and closes it in a finally block; errors raised inside
 * the try blocks are logged and turned into -1, null or false rather than thrown.
 */
package com.belberen.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Vector;

public class DBAdapter
{
	/**
	 * Separator placed between the compressed strings of a transaction's line items in the
	 * _lineItems column. populateColumns joins with it and populateTransaction splits on it, so no
	 * compressed line item may contain this text, or it would come back as extra items.
	 */
	public static final String LINEITEM_DELIM = "<LINEITEM_DELIM>";
	/**
	 * Row id column of both tables. It is declared first in each create statement, which is why
	 * findTransaction, getAllTransactions and populateUserProfile can read it at cursor index 0.
	 */
	public static final String KEY_ROWID = "_id";
	/**
	 * Caller-supplied category that findTransaction, getAllTransactions, updateTransactionTypes
	 * and deleteAllTransactions filter on. It is separate from _transactionType, which is copied
	 * from the Transaction itself.
	 */
	public static final String KEY_TYPE = "_type";
	/**
	 * Set from the device clock on every insert and update; nothing in this class reads it back.
	 */
	public static final String KEY_TIMESTAMP = "_timestamp";
	public static final String KEY_ADDRESS = "_address";
	public static final String KEY_APPROVALCODE = "_approvalCode";
	public static final String KEY_AVSRESPONSE = "_avsRespcnse";
	public static final String KEY_BANKACCOUNTNUMBER = "_backAccountNumber";
	public static final String KEY_BANKACCOUNTTYPE = "_bankAccountType";
	public static final String KEY_BANKROUTINGNUMBER = "_bankRoutingNumber";
	public static final String KEY_CARDNUMBER = "_cardNumber";
	public static final String KEY_CARDPRESENT = "_cardPresent";
	public static final String KEY_CARDREADERTYPE = "_cardReaderType";
	public static final String KEY_CARDTYPE = "_cardType";
	public static final String KEY_CASHBACKAMOUNT = "_cashBackAmount";
	public static final String KEY_CHECKNUMBER = "_checkNumber";
	public static final String KEY_CLERKNUM = "_clerkNum";
	public static final String KEY_CLERKNUMPROMPT = "_clerkNumPrompt";
	public static final String KEY_CUSTOMERNUM = "_customerNum";
	public static final String KEY_CVVBYPASSREASON = "_cvvBypassReason";
	public static final String KEY_CVVCODE = "_cvvCode";
	public static final String KEY_CVVRESPONSE = "_cvvResponse";
	public static final String KEY_DATASOURCE = "_dataSource";
	public static final String KEY_DATEANDTIME = "_dataAndTime";
	public static final String KEY_EXPDATE = "_expDate";
	public static final String KEY_FULLNAME = "_fullName";
	public static final String KEY_GRANDTOTAL = "_grandTotal";
	public static final String KEY_INVOICENUM = "_invoiceNum";
	public static final String KEY_INVOICENUMPROMPT = "_invoiceNumPrompt";
	public static final String KEY_ITEMAMOUNT = "_itemAmount";
	public static final String KEY_ITEMQUANTITY = "_itemQuantity";
	public static final String KEY_KSN = "_ksn";
	public static final String KEY_LATITUDE = "_latitude";
	public static final String KEY_LONGITUDE = "_longitude";
	public static final String KEY_MERCHANTID = "_merchantId";
	public static final String KEY_ORIGAPPROVALCODE = "_origApprovalCode";
	public static final String KEY_ORIGGRANDTOTAL = "_origGrandTotal";
	public static final String KEY_ORIGTRANSACTIONID = "_origTransactionId";
	public static final String KEY_ORIGTRANSACTIONTYPE = "_origTransactionType";
	public static final String KEY_PINBLOCK = "_pinBlock";
	public static final String KEY_IS_PIN_ENTERED = "_isPinEntered";
	public static final String KEY_POSDEVID = "_posDevId";
	public static final String KEY_PURCHASECODE = "_purchaseCode";
	public static final String KEY_PURCHASELEVEL = "_purchaseLevel";
	public static final String KEY_RECURRINGEFFECTIVEDATE = "_recurringEffectiveDate";
	public static final String KEY_RECURRINGFREQUENCY = "_recurringFrequency";
	public static final String KEY_RECURRINGNUMBEROFPAYMENTS = "_recurringNumberOfPayments";
	public static final String KEY_REFERENCENUMBER = "_referenceNumber";
	public static final String KEY_RESPONSE = "_response";
	public static final String KEY_RESPONSECODE = "_responseCode";
	public static final String KEY_RETRYTRANSACTION = "_retryTransaction";
	public static final String KEY_SALEAMOUNT = "_saleAmount";
	public static final String KEY_SUBTOTAL = "_subTotal";
	public static final String KEY_TAXAMOUNT = "_taxAmount";
	public static final String KEY_TAXEXEMPT = "_taxExempt";
	public static final String KEY_TAXPERCENT = "_taxPercent";
	public static final String KEY_TENDERTYPE = "_tenderType";
	public static final String KEY_TERMINALID = "_terminalId";
	public static final String KEY_TIPAMOUNT = "_tipAmount";
	public static final String KEY_TIPPERCENT = "_tipPercent";
	public static final String KEY_TRACK1DATA = "_track1Data";
	public static final String KEY_TRACK2DATA = "_track2Data";
	public static final String KEY_TRANSACTIONID = "_transactionId";
	public static final String KEY_TRANSACTIONTYPE = "_transactionType";
	public static final String KEY_VERSION = "_version";
	public static final String KEY_ZIPCODE = "_zipCode";
	public static final String KEY_E2EMODE = "_e2eMode";
	public static final String KEY_E2EKSN = "_e2eKsn";
	public static final String KEY_LINE_ITEMS = "_lineItems";
	public static final String KEY_TRANSACTION_HASH = "_transactionHash";
	public static final String KEY_TAXEDAMOUNT = "_taxedAmount";
	public static final String KEY_AUTHORIZEDAMOUNT = "_authorizedAmount";
	public static final String KEY_SETTLEMENTAMOUNT = "_settlementAmount";
	public static final String KEY_CARDPAYMENTMETHOD = "_cardPaymentMethod";
	public static final String KEY_EMVREQUESTDATA = "_emvRequestData";
	public static final String KEY_EMVRESPONEDATA = "_emvResponseData";
	public static final String KEY_EMVFALLBACKINDICATOR = "_emvFallBackIndicator";
	public static final String KEY_TRANSACTION_NOTE = "_transactionNote";
	
	/**
	 * Column names of the users table. populateUserProfile reads these columns by position, so
	 * their order in DATABASE_CREATE_USERS_TABLE matters as much as the names.
	 */
	public static final String KEY_USER_NAME = "_userName";
	public static final String KEY_USER_PASSWORD = "_userPassword";
	public static final String KEY_USER_PASSWORD_EXPIRATION = "_userPasswordExpiration";
	public static final String KEY_USER_PASSWORD_1 = "_userPassword1";
	public static final String KEY_USER_PASSWORD_2 = "_userPassword2";
	public static final String KEY_USER_PASSWORD_3 = "_userPassword3";
	public static final String KEY_USER_PASSWORD_4 = "_userPassword4";
	public static final String KEY_USER_CLERKNUMBER = "_userClerkNumber";
	/**
	 * Written as the profile gives it and read back with getInt; populateUserProfile tests three
	 * of its bits.
	 */
	public static final String KEY_USER_SECURITYMASK= "_userSecurityMask";
	public static final String KEY_USER_LOCKEDOUT = "_userLockedOut";

	private static final String TAG = "DBAdapter";
	
	private static final String DATABASE_NAME = "belberen.db";
	private static final String TABLE_TRANSACTIONS = "transactions";
	private static final String TABLE_TAXES = "taxes";
	private static final String TABLE_USERS = "users";
	/**
	 * Schema version handed to SQLiteOpenHelper. Raising it makes the helper call onUpgrade on
	 * existing databases, so each new transactions column needs an entry in the create statement
	 * for fresh installs and an ALTER TABLE step in onUpgrade for existing ones.
	 */
	private static final int DATABASE_VERSION = 10;

	/**
	 * Full schema for fresh databases. Every value column is text not null, so booleans, chars and
	 * numbers are stored as strings and converted by populateColumns and populateTransaction, and
	 * a null value for any column makes the write fail. Upgraded tables get their later columns
	 * appended at the end, so column order differs between fresh and upgraded databases; only _id
	 * keeps a fixed position.
	 */
	private static final String DATABASE_CREATE_TRANSACTIONS_TABLE =
		"create table " + TABLE_TRANSACTIONS + " (" + KEY_ROWID + " integer primary key autoincrement, "
        + KEY_TYPE + " text not null, " + KEY_TIMESTAMP + " datetime not null, "
		+ KEY_ADDRESS + " text not null, "
		+ KEY_APPROVALCODE + " text not null, "
		+ KEY_AVSRESPONSE + " text not null, "
		+ KEY_BANKACCOUNTNUMBER + " text not null, "
		+ KEY_BANKACCOUNTTYPE + " text not null, "
		+ KEY_BANKROUTINGNUMBER + " text not null, "
		+ KEY_CARDNUMBER + " text not null, "
		+ KEY_CARDPRESENT + " text not null, "
		+ KEY_CARDREADERTYPE + " text not null, "
		+ KEY_CARDTYPE + " text not null, "
		+ KEY_CASHBACKAMOUNT + " text not null, "
		+ KEY_CHECKNUMBER + " text not null, "
		+ KEY_CLERKNUM + " text not null, "
		+ KEY_CLERKNUMPROMPT + " text not null, "
		+ KEY_CUSTOMERNUM + " text not null, "
		+ KEY_CVVBYPASSREASON + " text not null, "
		+ KEY_CVVCODE + " text not null, "
		+ KEY_CVVRESPONSE + " text not null, "
		+ KEY_DATASOURCE + " text not null, "
		+ KEY_DATEANDTIME + " text not null, "
		+ KEY_EXPDATE + " text not null, "
		+ KEY_FULLNAME + " text not null, "
		+ KEY_GRANDTOTAL + " text not null, "
		+ KEY_INVOICENUM + " text not null, "
		+ KEY_INVOICENUMPROMPT + " text not null, "
		+ KEY_ITEMAMOUNT + " text not null, "
		+ KEY_ITEMQUANTITY + " text not null, "
		+ KEY_KSN + " text not null, "
		+ KEY_LATITUDE + " text not null, "
		+ KEY_LONGITUDE + " text not null, "
		+ KEY_MERCHANTID + " text not null, "
		+ KEY_ORIGAPPROVALCODE + " text not null, "
		+ KEY_ORIGGRANDTOTAL + " text not null, "
		+ KEY_ORIGTRANSACTIONID + " text not null, "
		+ KEY_ORIGTRANSACTIONTYPE + " text not null, "
		+ KEY_PINBLOCK + " text not null, "
		+ KEY_IS_PIN_ENTERED + " text not null, "
		+ KEY_POSDEVID + " text not null, "
		+ KEY_PURCHASECODE + " text not null, "
		+ KEY_PURCHASELEVEL + " text not null, "
		+ KEY_RECURRINGEFFECTIVEDATE + " text not null, "
		+ KEY_RECURRINGFREQUENCY + " text not null, "
		+ KEY_RECURRINGNUMBEROFPAYMENTS + " text not null, "
		+ KEY_REFERENCENUMBER + " text not null, "
		+ KEY_RESPONSE + " text not null, "
		+ KEY_RESPONSECODE + " text not null, "
		+ KEY_RETRYTRANSACTION + " text not null, "
		+ KEY_SALEAMOUNT + " text not null, "
		+ KEY_SUBTOTAL + " text not null, "
		+ KEY_TAXAMOUNT + " text not null, "
		+ KEY_TAXEXEMPT + " text not null, "
		+ KEY_TAXPERCENT + " text not null, "
		+ KEY_TENDERTYPE + " text not null, "
		+ KEY_TERMINALID + " text not null, "
		+ KEY_TIPAMOUNT + " text not null, "
		+ KEY_TIPPERCENT + " text not null, "
		+ KEY_TRACK1DATA + " text not null, "
		+ KEY_TRACK2DATA + " text not null, "
		+ KEY_TRANSACTIONID + " text not null, "
		+ KEY_TRANSACTIONTYPE + " text not null, "
		+ KEY_VERSION + " text not null, "
		+ KEY_ZIPCODE + " text not null, "
		+ KEY_E2EMODE + " text not null, "
		+ KEY_E2EKSN + " text not null, "
		+ KEY_LINE_ITEMS + " text not null, "
		+ KEY_TRANSACTION_HASH + " text not null, "
		+ KEY_TAXEDAMOUNT + " text not null, "
		+ KEY_AUTHORIZEDAMOUNT + " text not null, "
		+ KEY_SETTLEMENTAMOUNT + " text not null, "
		+ KEY_CARDPAYMENTMETHOD + " text not null, "
		+ KEY_EMVREQUESTDATA + " text not null, "
		+ KEY_EMVRESPONEDATA + " text not null, "
		+ KEY_EMVFALLBACKINDICATOR + " text not null, "
		+ KEY_TRANSACTION_NOTE + " text not null" 
		+ " );";

	
	/**
	 * Uses "if not exists" because onCreate also runs from the drop-and-recreate branch of
	 * onUpgrade, where the users table already exists and must keep its rows. The column order
	 * here is the order in which populateUserProfile reads by index.
	 */
	private static final String DATABASE_CREATE_USERS_TABLE =
		"create table if not exists " + TABLE_USERS + " (" + KEY_ROWID + " integer primary key autoincrement, "
		+ KEY_USER_NAME + " text not null, "
		+ KEY_USER_PASSWORD + " text not null, "
		+ KEY_USER_PASSWORD_1 + " text not null, "
		+ KEY_USER_PASSWORD_2 + " text not null, "
		+ KEY_USER_PASSWORD_3 + " text not null, "
		+ KEY_USER_PASSWORD_4 + " text not null, "
		+ KEY_USER_PASSWORD_EXPIRATION + " text not null, "
		+ KEY_USER_CLERKNUMBER + " text not null, "
		+ KEY_USER_SECURITYMASK + " text not null, "
		+ KEY_USER_LOCKEDOUT + " text not null" 
		+ ");";

	
	/**
	 * Used by Globals.logMessage in the methods that take no Context parameter. findTransaction,
	 * getLastTransaction and checkUserLogin shadow it with their own argument.
	 */
	private final Context context;

	/**
	 * One helper per adapter. Every method asks it for a database and closes that database before
	 * returning, so no connection stays open between calls.
	 */
	private DatabaseHelper mDBHelper;
	
	/**
	 * Creating the helper does not open or create the database file; that happens on the first
	 * getReadableDatabase or getWritableDatabase call.
	 */
	public DBAdapter(Context ctx)
	{
		context = ctx;
		mDBHelper = new DatabaseHelper(context);
	}
	
	/**
	 * Creates the schema on first open and runs onUpgrade when the stored version is lower than
	 * DATABASE_VERSION.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		DatabaseHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Runs only when the database file is new, creating both tables from the constants above.
		 */
		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL(DATABASE_CREATE_TRANSACTIONS_TABLE);
			db.execSQL(DATABASE_CREATE_USERS_TABLE);
		}

		/**
		 * On every upgrade, user rows named 'owner' are first renamed to 'admin'. Stored versions
		 * of 5 or more keep their transactions and get the missing columns appended with ALTER
		 * TABLE. Older versions lose all transactions: the table is dropped and recreated empty,
		 * while the users table keeps its rows. For example, going from 7 to 10 runs the blocks
		 * for versions below 8, 9 and 10 and adds six columns.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			//must change users table
			db.execSQL("UPDATE users SET _userName='admin' where _userName='owner';");

			//for versions that can just add additional columns
			if(oldVersion != newVersion && oldVersion >= 5)
			{
				// A version 5 database lacks the hash column and the three amount columns, so they
				// are added here. A 5 to 10 upgrade then continues through the three blocks below.
				if(oldVersion == 5)
				{
					Log.w(TAG, "Upgrading database from version " + oldVersion 
							+ " to "
							+ newVersion + ", which will add new columns");
			
					// SQLite only allows ADD COLUMN with not null when a non-null default is
					// given, so each added column defaults to the empty string for existing rows.
					// populateTransaction must therefore cope with '' in every column added this
					// way.
					db.execSQL("ALTER TABLE " + TABLE_TRANSACTIONS + " ADD COLUMN " +KEY_TRANSACTION_HASH+" text not null DEFAULT '';");
					db.execSQL("ALTER TABLE " + TABLE_TRANSACTIONS + " ADD COLUMN " +KEY_TAXEDAMOUNT+" text not null DEFAULT '';");
					db.execSQL("ALTER TABLE " + TABLE_TRANSACTIONS + " ADD COLUMN " +KEY_AUTHORIZEDAMOUNT+" text not null DEFAULT '';");
					db.execSQL("ALTER TABLE " + TABLE_TRANSACTIONS + " ADD COLUMN " +KEY_SETTLEMENTAMOUNT+" text not null DEFAULT '';");
				}
					
				if(oldVersion == 5 && newVersion == 6)
				{
					
					Log.w(TAG, "Upgrading database from version " + oldVersion 
							+ " to "
							+ newVersion + ", which will add new columns");
					
					db.execSQL("ALTER TABLE " + TABLE_TRANSACTIONS + " ADD COLUMN " +KEY_TRANSACTION_HASH+" text not null DEFAULT '';");
					db.execSQL("ALTER TABLE " + TABLE_TRANSACTIONS + " ADD COLUMN " +KEY_TAXEDAMOUNT+" text not null DEFAULT '';");
					db.execSQL("ALTER TABLE " + TABLE_TRANSACTIONS + " ADD COLUMN " +KEY_AUTHORIZEDAMOUNT+" text not null DEFAULT '';");
					db.execSQL("ALTER TABLE " + TABLE_TRANSACTIONS + " ADD COLUMN " +KEY_SETTLEMENTAMOUNT+" text not null DEFAULT '';");
					
				}
				
				// Adds the card payment method column and the three EMV columns for versions 5
				// through 7; existing rows get ''.
				if(oldVersion < 8)
				{
					db.execSQL("ALTER TABLE " + TABLE_TRANSACTIONS + " ADD COLUMN " +KEY_CARDPAYMENTMETHOD+" text not null DEFAULT '';");
					db.execSQL("ALTER TABLE " + TABLE_TRANSACTIONS + " ADD COLUMN " +KEY_EMVREQUESTDATA+" text not null DEFAULT '';");
					db.execSQL("ALTER TABLE " + TABLE_TRANSACTIONS + " ADD COLUMN " +KEY_EMVRESPONEDATA+" text not null DEFAULT '';");
					db.execSQL("ALTER TABLE " + TABLE_TRANSACTIONS + " ADD COLUMN " +KEY_EMVFALLBACKINDICATOR+" text not null DEFAULT '';");
				}
				
				// Versions 5 through 8 get the note column, with '' in existing rows.
				if(oldVersion < 9)
				{
					db.execSQL("ALTER TABLE " + TABLE_TRANSACTIONS + " ADD COLUMN " +KEY_TRANSACTION_NOTE+" text not null DEFAULT '';");
				}
				
				if(oldVersion < 10)
				{
					// Existing rows get '' here, which Boolean.parseBoolean in populateTransaction
					// turns into false.
					db.execSQL("ALTER TABLE " + TABLE_TRANSACTIONS + " ADD COLUMN " +KEY_IS_PIN_ENTERED+" text not null DEFAULT '';");
				}
			}
			else
			{
				//drop and recreate the transactions table
				Log.w(TAG, "Upgrading database from version " + oldVersion 
						+ " to "
						+ newVersion + ", which will destroy all old data");
		
				// Discards every stored transaction. onCreate then rebuilds the table with the
				// current schema, and its users statement has no effect when that table already
				// exists.
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRANSACTIONS);
				onCreate(db);
			}
		}
	}    

	/**
	 * Finds the first row whose _transactionId and _type both match, fills trans from it and
	 * decrypts its sensitive fields. Returns that row's _id, or -1 when no row matches or any step
	 * fails. On a miss trans is untouched, but after a failure it may already hold some of the
	 * row's fields.
	 */
	public int findTransaction(Context context, Transaction trans, String transId, String type)
	{
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(TABLE_TRANSACTIONS);
		int ret = -1;
		
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try
		{
			db = mDBHelper.getReadableDatabase();
			// String.valueOf turns a null argument into the text "null", so a null transId or type
			// matches only rows holding that literal string rather than throwing.
			cursor = qb.query(db, null, KEY_TRANSACTIONID+"=? AND "+KEY_TYPE+"=?",
					new String[] { String.valueOf(transId), String.valueOf(type) },
					null, null, null);
			if(cursor == null || !cursor.moveToFirst()) return ret;
						
			// Column 0 is _id in both fresh and upgraded tables, because upgrades only append
			// columns.
			ret = cursor.getInt(0);
			populateTransaction(cursor, trans);

			// Loads the same data encryption key that addNewTransaction and updateTransaction load
			// before encrypting.
			CryptoUtils cryptoUtils = new CryptoUtils(null);
			cryptoUtils.LoadDataEncryptionKey(context);
			cryptoUtils.DecryptSensitiveData(trans);
		}
		catch(Exception ex)
		{
			// Any exception from the query, the conversions in populateTransaction or decryption
			// ends here, so callers see only -1.
			ret = -1;
			ex.printStackTrace();
			Globals.logMessage(context, "Error finding transaction");
			Globals.logMessage(context, ex.toString());
		}
		finally
		{
			// Runs on every path, including the early return on a miss.
			if(cursor != null)
				cursor.close();
			if(db != null)
				db.close();
		}
		
		return ret;
	}
	
	//returns list of db ids beside each transaction
	public int[] getAllTransactions(Context context, Vector<Transaction> trans, String type)
	{
		// The key is loaded once here and handed to the three-argument overload, which reuses it
		// for every row. An exception thrown while loading it is outside any try block and reaches
		// the caller.
		CryptoUtils cryptoUtils = new CryptoUtils(null);
		cryptoUtils.LoadDataEncryptionKey(context);
		return getAllTransactions(trans, type, cryptoUtils);
	}
	
	//returns list of db ids beside each transaction
	public int[] getAllTransactions(Vector<Transaction> trans, String type, CryptoUtils cryptoUtils)
	{
		// Appends one decrypted Transaction per matching row to trans and returns an array whose
		// element i is the _id of the i-th transaction appended by this call. Returns null, not an
		// empty array, when nothing matches, and also null after any failure; in that case trans
		// may already hold the rows read before the failure. If the vector already has entries,
		// its indexes no longer line up with the returned array.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(TABLE_TRANSACTIONS);
		
		SQLiteDatabase db = null;
		Cursor cursor = null;
		int[] ret = null;
		try
		{
			db = mDBHelper.getReadableDatabase();
			// A null or empty type lists every transaction regardless of _type. Sorting on
			// _dataAndTime compares stored text, so the result is newest first only if the strings
			// the Transactions supplied sort that way.
			if(type != null && !type.equals(""))
				cursor = qb.query(db, null, KEY_TYPE+"=?", new String[] { type }, 
						null, null, KEY_DATEANDTIME+" DESC");
			else
				cursor = qb.query(db, null, 
						null, null, 
						null, null, KEY_DATEANDTIME+" DESC");
			
			if(cursor == null || !cursor.moveToFirst()) return ret;
						
			// With 3 rows, the array has length 3, and cursor positions 0 to 2 fill it in the same
			// order the transactions are appended.
			ret = new int[cursor.getCount()]; 
			Transaction tran = null;
			do
			{
				tran = new Transaction();
				// The cursor position doubles as the array index.
				ret[cursor.getPosition()] = cursor.getInt(0);
				populateTransaction(cursor, tran);
	
				// A conversion or decryption failure on any row jumps to the catch, leaving the
				// rest of the rows unread.
				cryptoUtils.DecryptSensitiveData(tran);
				
				trans.add(tran);
			}
			while(cursor.moveToNext());
			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			Globals.logMessage(context, "Error reading all transactions");
			Globals.logMessage(context, ex.toString());
			// Discards the partly filled id array so the caller cannot mistake a failed read for a
			// complete one.
			ret = null;
		}
		finally
		{
			if(cursor != null)
				cursor.close();
			if(db != null)
				db.close();
		}
		
		return  ret;	
	}
	
	/**
	 * Returns the row with the highest _id, which is the most recently inserted row because
	 * autoincrement ids only grow, or null when the table is empty or reading fails. It orders by
	 * _id, not _dataAndTime, so a row inserted earlier and updated later is not picked.
	 */
	public Transaction getLastTransaction(Context context)
	{
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(TABLE_TRANSACTIONS);
		
		Transaction ret = null;

		// The key is loaded before the try block, so a failure here reaches the caller instead of
		// returning null.
		CryptoUtils cryptoUtils = new CryptoUtils(null);
		cryptoUtils.LoadDataEncryptionKey(context);
		
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try
		{
			db = mDBHelper.getReadableDatabase();
			cursor = qb.query(db, null, 
							null, null, 
							null, null, KEY_ROWID+" DESC");
			
			if(cursor == null || !cursor.moveToFirst()) return ret;
						
			ret = new Transaction();
			populateTransaction(cursor, ret);
			cryptoUtils.DecryptSensitiveData(ret);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			Globals.logMessage(context, "Error reading all transactions");
			Globals.logMessage(context, ex.toString());
			ret = null;
		}
		finally
		{
			if(cursor != null)
				cursor.close();
			if(db != null)
				db.close();
		}
		
		return ret;	
	}

	/**
	 * Copies one row into trans, looking up each column by name because upgraded tables hold the
	 * appended columns in a different order than fresh ones. Booleans come back through
	 * Boolean.parseBoolean, which yields false for anything but "true". Numbers come back through
	 * parseInt or parseByte, which throw on empty or non-numeric text and so make the calling
	 * method fail.
	 */
	private void populateTransaction(Cursor cursor, Transaction trans)
	{
		trans.setAddress(cursor.getString(cursor.getColumnIndex(KEY_ADDRESS)));
		trans.setApprovalCode(cursor.getString(cursor.getColumnIndex(KEY_APPROVALCODE)));
		// Takes the first character. populateColumns stores the char as a one-character string,
		// and an empty stored value would throw here.
		trans.setAVSResponse(cursor.getString(cursor.getColumnIndex(KEY_AVSRESPONSE)).charAt(0));
		trans.setBankAccountNumber(cursor.getString(cursor.getColumnIndex(KEY_BANKACCOUNTNUMBER)));
		trans.setBankAccountType(cursor.getString(cursor.getColumnIndex(KEY_BANKACCOUNTTYPE)));
		trans.setBankRoutingNumber(cursor.getString(cursor.getColumnIndex(KEY_BANKROUTINGNUMBER)));
		trans.setCardNumber(cursor.getString(cursor.getColumnIndex(KEY_CARDNUMBER)));
		trans.setCardPresent(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex(KEY_CARDPRESENT))));
		trans.setCardReaderType(cursor.getString(cursor.getColumnIndex(KEY_CARDREADERTYPE)));
		trans.setCardType(cursor.getString(cursor.getColumnIndex(KEY_CARDTYPE)));
		trans.setCashBackAmount(cursor.getString(cursor.getColumnIndex(KEY_CASHBACKAMOUNT)));
		trans.setCheckNumber(cursor.getString(cursor.getColumnIndex(KEY_CHECKNUMBER)));
		trans.setClerkNum(cursor.getString(cursor.getColumnIndex(KEY_CLERKNUM)));
		trans.setClerkNumPrompt(cursor.getString(cursor.getColumnIndex(KEY_CLERKNUMPROMPT)));
		trans.setCustomerNum(cursor.getString(cursor.getColumnIndex(KEY_CUSTOMERNUM)));
		// parseByte accepts only -128 to 127 and throws outside that range.
		trans.setCVVBypassReason(Byte.parseByte(cursor.getString(cursor.getColumnIndex(KEY_CVVBYPASSREASON))));
		trans.setCVVCode(cursor.getString(cursor.getColumnIndex(KEY_CVVCODE)));
		trans.setCVVResponse(cursor.getString(cursor.getColumnIndex(KEY_CVVRESPONSE)).charAt(0));
		trans.setDataSource(cursor.getString(cursor.getColumnIndex(KEY_DATASOURCE)));
		trans.setDateAndTime(cursor.getString(cursor.getColumnIndex(KEY_DATEANDTIME)));
		trans.setExpDate(cursor.getString(cursor.getColumnIndex(KEY_EXPDATE)));
		trans.setFullName(cursor.getString(cursor.getColumnIndex(KEY_FULLNAME)));
		trans.setGrandTotal(cursor.getString(cursor.getColumnIndex(KEY_GRANDTOTAL)));
		trans.setInvoiceNum(cursor.getString(cursor.getColumnIndex(KEY_INVOICENUM)));
		trans.setInvoiceNumPrompt(cursor.getString(cursor.getColumnIndex(KEY_INVOICENUMPROMPT)));
		trans.setItemAmount(cursor.getString(cursor.getColumnIndex(KEY_ITEMAMOUNT)));
		// The item quantity, purchase level, tax percent, tender type, tip percent and E2E mode
		// columns must hold integer text, as written by populateColumns.
		trans.setItemQuantity(Integer.parseInt(cursor.getString(cursor.getColumnIndex(KEY_ITEMQUANTITY))));
		trans.setKSN(cursor.getString(cursor.getColumnIndex(KEY_KSN)));
		trans.setLatitude(cursor.getString(cursor.getColumnIndex(KEY_LATITUDE)));
		trans.setLongitude(cursor.getString(cursor.getColumnIndex(KEY_LONGITUDE)));
		trans.setMerchantId(cursor.getString(cursor.getColumnIndex(KEY_MERCHANTID)));
		trans.setOrigApprovalCode(cursor.getString(cursor.getColumnIndex(KEY_ORIGAPPROVALCODE)));
		trans.setOrigGrandTotal(cursor.getString(cursor.getColumnIndex(KEY_ORIGGRANDTOTAL)));
		trans.setOrigTransactionId(cursor.getString(cursor.getColumnIndex(KEY_ORIGTRANSACTIONID)));
		trans.setOrigTransactionType(cursor.getString(cursor.getColumnIndex(KEY_ORIGTRANSACTIONTYPE)));
		trans.setPINBlock(cursor.getString(cursor.getColumnIndex(KEY_PINBLOCK)));
		// Rows from before version 10 hold '' here, which reads as false.
		trans.setisPinEntered(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex(KEY_IS_PIN_ENTERED))));
		trans.setPosDevId(cursor.getString(cursor.getColumnIndex(KEY_POSDEVID)));
		trans.setPurchaseCode(cursor.getString(cursor.getColumnIndex(KEY_PURCHASECODE)));
		trans.setPurchaseLevel(Integer.parseInt(cursor.getString(cursor.getColumnIndex(KEY_PURCHASELEVEL))));
		trans.setRecurringEffectiveDate(cursor.getString(cursor.getColumnIndex(KEY_RECURRINGEFFECTIVEDATE)));
		trans.setRecurringFrequency(cursor.getString(cursor.getColumnIndex(KEY_RECURRINGFREQUENCY)));
		trans.setRecurringNumberOfPayments(cursor.getString(cursor.getColumnIndex(KEY_RECURRINGNUMBEROFPAYMENTS)));
		trans.setReferenceNumber(cursor.getString(cursor.getColumnIndex(KEY_REFERENCENUMBER)));
		trans.setResponse(cursor.getString(cursor.getColumnIndex(KEY_RESPONSE)));
		trans.setResponseCode(cursor.getString(cursor.getColumnIndex(KEY_RESPONSECODE)));
		trans.setRetryTransaction(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex(KEY_RETRYTRANSACTION))));
		trans.setSaleAmount(cursor.getString(cursor.getColumnIndex(KEY_SALEAMOUNT)));
		trans.setSubTotal(cursor.getString(cursor.getColumnIndex(KEY_SUBTOTAL)));
		trans.setTaxAmount(cursor.getString(cursor.getColumnIndex(KEY_TAXAMOUNT)));
		trans.setTaxExempt(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex(KEY_TAXEXEMPT))));
		trans.setTaxPercent(Integer.parseInt(cursor.getString(cursor.getColumnIndex(KEY_TAXPERCENT))));
		trans.setTenderType(Integer.parseInt(cursor.getString(cursor.getColumnIndex(KEY_TENDERTYPE))));
		trans.setTerminalId(cursor.getString(cursor.getColumnIndex(KEY_TERMINALID)));
		trans.setTipAmount(cursor.getString(cursor.getColumnIndex(KEY_TIPAMOUNT)));
		trans.setTipPercent(Integer.parseInt(cursor.getString(cursor.getColumnIndex(KEY_TIPPERCENT))));
		trans.setTrack1Data(cursor.getString(cursor.getColumnIndex(KEY_TRACK1DATA)));
		trans.setTrack2Data(cursor.getString(cursor.getColumnIndex(KEY_TRACK2DATA)));
		trans.setTransactionId(cursor.getString(cursor.getColumnIndex(KEY_TRANSACTIONID)));
		trans.setTransactionType(cursor.getString(cursor.getColumnIndex(KEY_TRANSACTIONTYPE)));
		trans.setVersion(cursor.getString(cursor.getColumnIndex(KEY_VERSION)));
		trans.setZipCode(cursor.getString(cursor.getColumnIndex(KEY_ZIPCODE)));
		
		trans.setE2EMode(Integer.parseInt(cursor.getString(cursor.getColumnIndex(KEY_E2EMODE))));
		trans.setE2EKsn(cursor.getString(cursor.getColumnIndex(KEY_E2EKSN)));
		
		
		// Never null, because populateColumns always writes a string, empty when the transaction
		// has no line items.
		String lineItemString = cursor.getString(cursor.getColumnIndex(KEY_LINE_ITEMS));
		
		// An empty column leaves the Transaction's line items as they were instead of setting an
		// empty list.
		if(!lineItemString.equals(""))
		{			
			// Each piece returned by the split becomes one TransactionLineItem, kept in stored
			// order; for example, two joined items give a list of two.
			String[] lineItemStringArray = Utils.split(lineItemString, DBAdapter.LINEITEM_DELIM);
			TransactionLineItem lineItem;
			ArrayList<TransactionLineItem> lineItemArray = new ArrayList<TransactionLineItem>();
			int N = lineItemStringArray.length;
			for(int x=0; x<N; x++)
			{
				lineItem = new TransactionLineItem();
				lineItem.inflateFromString(lineItemStringArray[x]);
				lineItemArray.add(lineItem);
			}
			
			trans.setLineItems(lineItemArray);
		}
		
		trans.setTransactionHash(cursor.getString(cursor.getColumnIndex(KEY_TRANSACTION_HASH)));
		trans.setTaxedAmount(cursor.getString(cursor.getColumnIndex(KEY_TAXEDAMOUNT)));
		trans.setAuthorizedAmount(cursor.getString(cursor.getColumnIndex(KEY_AUTHORIZEDAMOUNT)));
		trans.setSettlementAmount(cursor.getString(cursor.getColumnIndex(KEY_SETTLEMENTAMOUNT)));
		// Rows from before version 8 hold the empty default; the Transaction then keeps its own value.
		String cardPaymentMethod = cursor.getString(cursor.getColumnIndex(KEY_CARDPAYMENTMETHOD));
		if(!cardPaymentMethod.equals(""))
			trans.setCardPaymentMethod(Integer.parseInt(cardPaymentMethod));
		trans.setEMVRequestData(cursor.getString(cursor.getColumnIndex(KEY_EMVREQUESTDATA)));
		trans.setEMVResponseData(cursor.getString(cursor.getColumnIndex(KEY_EMVRESPONEDATA)));
		trans.setEMVFallBackIndicator(cursor.getString(cursor.getColumnIndex(KEY_EMVFALLBACKINDICATOR)));
		trans.setTransactionNote(cursor.getString(cursor.getColumnIndex(KEY_TRANSACTION_NOTE)));
	}

	/**
	 * Loads the data encryption key from the context and delegates to the three-argument overload.
	 * The result is the new row id or -1.
	 */
	public long addNewTransaction(Context context, Transaction trans, String type)
	{
		CryptoUtils cryptoUtils = new CryptoUtils(null);
		cryptoUtils.LoadDataEncryptionKey(context);
		return addNewTransaction(trans, type, cryptoUtils);
	}
	

	/**
	 * Writes trans as a new row tagged with type. EncryptSensitiveData runs before populateColumns
	 * reads the fields, so the row holds the encrypted values. insert returns the new _id, or -1
	 * when the insert fails, for example when a getter returns null for a not-null column. Other
	 * exceptions are logged and also give -1.
	 */
	public long addNewTransaction(Transaction trans, String type, CryptoUtils cryptoUtils)
	{
		SQLiteDatabase db = null;
		try
		{
			db = mDBHelper.getWritableDatabase();

			//encrypt sensitive data before it is stored
			cryptoUtils.EncryptSensitiveData(trans);
			
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_TYPE, type);
			// Date.toString of the current time, stored as text even though the column is declared
			// datetime.
			initialValues.put(KEY_TIMESTAMP, Calendar.getInstance().getTime().toString());
			populateColumns(initialValues, trans);
			
			// Returning from inside the try still runs the finally block, which closes the
			// database.
			return db.insert(TABLE_TRANSACTIONS, null, initialValues);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			Globals.logMessage(context, ex.toString());
		}
		finally
		{
			if(db != null)
				db.close();
		}
		
		return -1;
	}
	
	/**
	 * Overwrites every column of row rowId with the encrypted values of trans, including _type and
	 * a fresh _timestamp. Returns true only when a row with that id existed. update throws on a
	 * null value in a not-null column, and the catch turns that into false.
	 */
	public boolean updateTransaction(Context context, long rowId, Transaction trans, String type)
	{	
		boolean ret = false;
		SQLiteDatabase db = null;
		try
		{
			db = mDBHelper.getWritableDatabase();
			
			CryptoUtils cryptoUtils = new CryptoUtils(null);
			cryptoUtils.LoadDataEncryptionKey(context);
			// The key is loaded inside the try block, so a key failure here gives false instead of
			// an exception.
			cryptoUtils.EncryptSensitiveData(trans);
			
			ContentValues args = new ContentValues();

			args.put(KEY_TYPE, type);
			args.put(KEY_TIMESTAMP, Calendar.getInstance().getTime().toString());
			populateColumns(args, trans);
			
			if(db.update(TABLE_TRANSACTIONS, args, KEY_ROWID + "=" + rowId, null) > 0)
				ret = true;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			Globals.logMessage(context, ex.toString());
		}
		finally
		{
			if(db != null)
				db.close();
		}
		
		return ret;
	}
	
	/**
	 * Inverse of populateTransaction: flattens trans into ContentValues under the same column
	 * names, using String.valueOf for booleans, chars and numbers so each column receives text.
	 * Both methods must change together when a column is added.
	 */
	private void populateColumns(ContentValues args, Transaction trans)
	{
		args.put(KEY_ADDRESS, trans.getAddress());
		args.put(KEY_APPROVALCODE, trans.getApprovalCode());
		args.put(KEY_AVSRESPONSE, String.valueOf(trans.getAVSResponse()));
		args.put(KEY_BANKACCOUNTNUMBER, trans.getBankAccountNumber());
		args.put(KEY_BANKACCOUNTTYPE, trans.getBankAccountType());
		args.put(KEY_BANKROUTINGNUMBER, trans.getBankRoutingNumber());
		args.put(KEY_CARDNUMBER, trans.getCardNumber());
		args.put(KEY_CARDPRESENT, String.valueOf(trans.getCardPresent()));
		args.put(KEY_CARDREADERTYPE, trans.getCardReaderType());
		args.put(KEY_CARDTYPE, trans.getCardType());
		args.put(KEY_CASHBACKAMOUNT, trans.getCashBackAmount());
		args.put(KEY_CHECKNUMBER, trans.getCheckNumber());
		args.put(KEY_CLERKNUM, trans.getClerkNum());
		args.put(KEY_CLERKNUMPROMPT, trans.getClerkNumPrompt());
		args.put(KEY_CUSTOMERNUM, trans.getCustomerNum());
		args.put(KEY_CVVBYPASSREASON, String.valueOf(trans.getCVVBypassReason()));
		args.put(KEY_CVVCODE, trans.getCVVCode());
		args.put(KEY_CVVRESPONSE, String.valueOf(trans.getCVVResponse()));
		args.put(KEY_DATASOURCE, trans.getDataSource());
		args.put(KEY_DATEANDTIME, trans.getDateAndTime());
		args.put(KEY_EXPDATE, trans.getExpDate());
		args.put(KEY_FULLNAME, trans.getFullName());
		args.put(KEY_GRANDTOTAL, trans.getGrandTotal());
		args.put(KEY_INVOICENUM, trans.getInvoiceNum());
		args.put(KEY_INVOICENUMPROMPT, trans.getInvoiceNumPrompt());
		args.put(KEY_ITEMAMOUNT, trans.getItemAmount());
		args.put(KEY_ITEMQUANTITY, String.valueOf(trans.getItemQuantity()));
		args.put(KEY_KSN, trans.getKSN());
		args.put(KEY_LATITUDE, trans.getLatitude());
		args.put(KEY_LONGITUDE, trans.getLongitude());
		args.put(KEY_MERCHANTID, trans.getMerchantId());
		args.put(KEY_ORIGAPPROVALCODE, trans.getOrigApprovalCode());
		args.put(KEY_ORIGGRANDTOTAL, trans.getOrigGrandTotal());
		args.put(KEY_ORIGTRANSACTIONID, trans.getOrigTransactionId());
		args.put(KEY_ORIGTRANSACTIONTYPE, trans.getOrigTransactionType());
		args.put(KEY_PINBLOCK, trans.getPINBlock());
		args.put(KEY_IS_PIN_ENTERED, String.valueOf(trans.getIsPinEntered()));
		args.put(KEY_POSDEVID, trans.getPosDevId());
		args.put(KEY_PURCHASECODE, trans.getPurchaseCode());
		args.put(KEY_PURCHASELEVEL, String.valueOf(trans.getPurchaseLevel()));
		args.put(KEY_RECURRINGEFFECTIVEDATE, trans.getRecurringEffectiveDate());
		args.put(KEY_RECURRINGFREQUENCY, trans.getRecurringFrequency());
		args.put(KEY_RECURRINGNUMBEROFPAYMENTS, trans.getRecurringNumberOfPayments());
		args.put(KEY_REFERENCENUMBER, trans.getReferenceNumber());
		args.put(KEY_RESPONSE, trans.getResponse());
		args.put(KEY_RESPONSECODE, trans.getResponseCode());
		args.put(KEY_RETRYTRANSACTION, String.valueOf(trans.getRetryTransaction()));
		args.put(KEY_SALEAMOUNT, trans.getSaleAmount());
		args.put(KEY_SUBTOTAL, trans.getSubTotal());
		args.put(KEY_TAXAMOUNT, trans.getTaxAmount());
		args.put(KEY_TAXEXEMPT, String.valueOf(trans.getTaxExempt()));
		args.put(KEY_TAXPERCENT, String.valueOf(trans.getTaxPercent()));
		args.put(KEY_TENDERTYPE, String.valueOf(trans.getTenderType()));
		args.put(KEY_TERMINALID, trans.getTerminalId());
		args.put(KEY_TIPAMOUNT, trans.getTipAmount());
		args.put(KEY_TIPPERCENT, String.valueOf(trans.getTipPercent()));
		args.put(KEY_TRACK1DATA, trans.getTrack1Data());
		args.put(KEY_TRACK2DATA, trans.getTrack2Data());
		args.put(KEY_TRANSACTIONID, trans.getTransactionId());
		args.put(KEY_TRANSACTIONTYPE, trans.getTransactionType());
		args.put(KEY_VERSION, trans.getVersion());
		args.put(KEY_ZIPCODE, trans.getZipCode());
		args.put(KEY_E2EMODE, trans.getE2EMode());
		args.put(KEY_E2EKSN, trans.getE2EKsn());
		
		// Writes the first compressed item, then the delimiter plus each later item. Three items
		// A, B and C give A<LINEITEM_DELIM>B<LINEITEM_DELIM>C. A null or empty list gives the
		// empty string, which populateTransaction treats as having no line items.
		ArrayList<TransactionLineItem> lineItems = trans.getLineItems();
		StringBuffer lineItemBuffer = new StringBuffer();
		if(lineItems != null && lineItems.size() > 0)
		{
			lineItemBuffer.append(lineItems.get(0).compressToString());
		
			int N = lineItems.size();
			for(int x=1; x<N; x++)
			{
				lineItemBuffer.append(LINEITEM_DELIM);
				lineItemBuffer.append(lineItems.get(x).compressToString());
			}
		}
		
		args.put(KEY_LINE_ITEMS, lineItemBuffer.toString());
		
		args.put(KEY_TRANSACTION_HASH, trans.getTransactionHash());
		args.put(KEY_TAXEDAMOUNT, trans.getTaxedAmount());
		args.put(KEY_AUTHORIZEDAMOUNT, trans.getAuthorizedAmount());
		args.put(KEY_SETTLEMENTAMOUNT, trans.getSettlementAmount());
		// Always writes the number's text, so only rows from before version 8 keep the '' default
		// that populateTransaction checks for.
		args.put(KEY_CARDPAYMENTMETHOD, String.valueOf(trans.getCardPaymentMethod()));
		args.put(KEY_EMVREQUESTDATA, trans.getEMVRequestData());
		args.put(KEY_EMVRESPONEDATA, trans.getEMVResponseData());
		args.put(KEY_EMVFALLBACKINDICATOR, trans.getEMVFallBackIndicator());
		args.put(KEY_TRANSACTION_NOTE, trans.getTransactionNote());
	}
	
	/**
	 * Moves every transaction of one _type to another. Returns true whenever the update runs, even
	 * when no row matched, and false only when an exception is thrown.
	 */
	public boolean updateTransactionTypes(String oldType, String newType)
	{		
		SQLiteDatabase db = null;
		try
		{
			db = mDBHelper.getWritableDatabase();
			
			ContentValues args = new ContentValues();

			args.put(KEY_TYPE, newType);

			
			// A null oldType becomes the text "null" through String.valueOf and matches only rows
			// holding that string.
			db.update(TABLE_TRANSACTIONS, args, KEY_TYPE + "=?", new String[] { String.valueOf(oldType) });
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			Globals.logMessage(context, ex.toString());
			return false;
		}
		finally
		{
			if(db != null)
				db.close();
		}
		
		return true;
	}
	
	
	/**
	 * Returns true only when a row with rowId was removed; a missing id gives false and logs
	 * nothing.
	 */
	public boolean deleteTransaction(long rowId)
	{	
		boolean ret = false;
		SQLiteDatabase db = null;
		try
		{
			db = mDBHelper.getWritableDatabase();
			if(db.delete(TABLE_TRANSACTIONS, KEY_ROWID + "=" + rowId, null) > 0)
				ret = true;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			Globals.logMessage(context, ex.toString());
		}
		finally
		{
			if(db != null)
				db.close();
		}
		
		return ret;
	}
	
	
	/**
	 * Removes every transaction whose _type matches. Returns true even when none matched, and
	 * false only on an exception.
	 */
	public boolean deleteAllTransactions(String type)
	{		
		SQLiteDatabase db = null;
		try
		{
			db = mDBHelper.getWritableDatabase();
			db.delete(TABLE_TRANSACTIONS, KEY_TYPE + "=?", new String[] { String.valueOf(type) });
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			Globals.logMessage(context, ex.toString());
			return false;
		}
		finally
		{
			if(db != null)
				db.close();
		}
		
		return true;
	}

	/**
	 * Looks up the first user row with the given name and compares the supplied password with the
	 * decrypted stored one. Returns false for an unknown name, a mismatch or any exception,
	 * including decryption failures. When names repeat, only the first row found is checked.
	 */
	public boolean checkUserLogin(Context context, String userName, String userPassword)
	{
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(TABLE_USERS);
		
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try
		{
			db = mDBHelper.getReadableDatabase();
			cursor = qb.query(db, null, KEY_USER_NAME+"=?", new String[] { String.valueOf(userName) }, null, null, null);
			if(cursor == null || !cursor.moveToFirst()) return false;
			
			// Index 2 is _userPassword, the third column of DATABASE_CREATE_USERS_TABLE after _id
			// and _userName.
			String encryptedPassword = cursor.getString(2);

			
			CryptoUtils cryptoUtil = new CryptoUtils(null);
			// Passwords use the key encryption key, not the data encryption key used for
			// transaction fields.
			cryptoUtil.LoadKeyEncryptionKey(context);
			String password = cryptoUtil.DecryptString(encryptedPassword);
			
			if(!password.equals(userPassword))
			{
				return false;
			}
					
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			Globals.logMessage(context, ex.toString());
			return false;
		}
		finally
		{
			if(cursor != null)
				cursor.close();
			if(db != null)
				db.close();
		}
		
		return true;
	}
	
	/**
	 * Builds a profile from the first user row with that name. Returns null when no row has that
	 * name or reading fails.
	 */
	public UserProfile getUserProfile(String userName)
	{
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(TABLE_USERS);
		
		UserProfile ret = null;
		
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try
		{
			db = mDBHelper.getReadableDatabase();
			cursor = qb.query(db, null, KEY_USER_NAME+"=?", new String[] { String.valueOf(userName) }, null, null, null);
			if(cursor == null || !cursor.moveToFirst()) return null;
						
			ret = new UserProfile();
			populateUserProfile(cursor, ret);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			Globals.logMessage(context, "Error finding UserProfile");
			Globals.logMessage(context, ex.toString());
			ret = null;
		}
		finally
		{
			if(cursor != null)
				cursor.close();
			if(db != null)
				db.close();
		}
		
		return ret;	
	}
	
	/**
	 * Returns every user name in the order the query yields them, or null when the table is empty
	 * or reading fails.
	 */
	public String[] getAllUserNames()
	{
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(TABLE_USERS);
		
		String[] ret = null;
		
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try
		{
			db = mDBHelper.getReadableDatabase();
			cursor = qb.query(db, null, null, null, null, null, null);
			if(cursor == null || !cursor.moveToFirst()) return null;
						
			ret = new String[cursor.getCount()];

			int counter = 0;
			do
			{
				// Index 1 is _userName in the create statement's column order.
				ret[counter] = (cursor.getString(1));
				counter++;
			}
			while(cursor.moveToNext());

		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			Globals.logMessage(context, "Error finding UserProfile");
			Globals.logMessage(context, ex.toString());
			ret = null;
		}
		finally
		{
			if(cursor != null)
				cursor.close();
			if(db != null)
				db.close();
		}
		
		return ret;
	}
	
	
	/**
	 * Stores the profile's fields exactly as given, so Password must already be in the form that
	 * checkUserLogin decrypts with the key encryption key. Returns true for a positive row id, and
	 * false when insert returns -1 or throws.
	 */
	public boolean addNewUser(UserProfile user)
	{
		boolean ret = false;
		SQLiteDatabase db = null;
		try
		{
			db = mDBHelper.getWritableDatabase();
			ContentValues initialValues = new ContentValues();
			populateUserColumns(initialValues, user);
			
			if(db.insert(TABLE_USERS, null, initialValues) > 0)
				ret = true;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			Globals.logMessage(context, ex.toString());
		}
		finally
		{
			if(db != null)
				db.close();
		}
		
		return ret;
	}
	
	/**
	 * Overwrites the row whose _id equals user.dbId, which populateUserProfile fills when the
	 * profile is read. Returns false when no row has that id or the write throws.
	 */
	public boolean updateUser(UserProfile user)
	{	
		boolean ret = false;
		SQLiteDatabase db = null;
		try
		{
			db = mDBHelper.getWritableDatabase();
			
			ContentValues args = new ContentValues();

			populateUserColumns(args, user);

			if(db.update(TABLE_USERS, args, KEY_ROWID + "=" + user.dbId, null) > 0)
				ret = true;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			Globals.logMessage(context, ex.toString());
		}
		finally
		{
			if(db != null)
				db.close();
		}
		
		return ret;
	}
	
	/**
	 * Returns true only when a user row with rowId was removed.
	 */
	public boolean deleteUser(long rowId)
	{	
		boolean ret = false;
		SQLiteDatabase db = null;
		try
		{
			db = mDBHelper.getWritableDatabase();
			if(db.delete(TABLE_USERS, KEY_ROWID + "=" + rowId, null) > 0)
				ret = true;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			Globals.logMessage(context, ex.toString());
		}
		finally
		{
			if(db != null)
				db.close();
		}
		
		return ret;
	}
	
	/**
	 * Writes the ten user columns from the profile's fields. _id is left for SQLite to assign on
	 * insert and stays unchanged on update.
	 */
	private void populateUserColumns(ContentValues args, UserProfile user)
	{
		args.put(KEY_USER_NAME, user.UserName);
		args.put(KEY_USER_PASSWORD, user.Password);
		args.put(KEY_USER_PASSWORD_1, user.Password1);
		args.put(KEY_USER_PASSWORD_2, user.Password2);
		args.put(KEY_USER_PASSWORD_3, user.Password3);
		args.put(KEY_USER_PASSWORD_4, user.Password4);
		args.put(KEY_USER_PASSWORD_EXPIRATION, user.PasswordExpiration);
		args.put(KEY_USER_CLERKNUMBER, user.ClerkNumber);
		args.put(KEY_USER_SECURITYMASK, user.SecurityMask);
		args.put(KEY_USER_LOCKEDOUT, user.LockedOut);
	}

	/**
	 * Reads columns strictly by position, so the assignments must follow the column order of
	 * DATABASE_CREATE_USERS_TABLE. Inserting a column in the middle of that statement would shift
	 * every field after it.
	 */
	private void populateUserProfile(Cursor cursor, UserProfile user)
	{
		int index =0;
		user.dbId = cursor.getInt(index); ++index;
		user.UserName = cursor.getString(index); ++index;
		user.Password = cursor.getString(index); ++index;
		user.Password1 = cursor.getString(index); ++index;
		user.Password2 = cursor.getString(index); ++index;
		user.Password3 = cursor.getString(index); ++index;
		user.Password4 = cursor.getString(index); ++index;
		user.PasswordExpiration = cursor.getString(index); ++index;
		user.ClerkNumber = cursor.getString(index); ++index;
		// Stored as text but read with getInt, so SQLite converts the stored value to an integer.
		user.SecurityMask = cursor.getInt(index); ++index;
		user.LockedOut = cursor.getString(index);
		
		//check if it could possible be a timed lockout
		int securityMask = user.SecurityMask;
		// Any one of the three bits is enough: a mask of 0x4000001 has 0x4000000 set and marks the
		// profile. TimedLockout is only ever set to true here, so a profile with none of these
		// bits keeps whatever value it already had.
		if((securityMask & 0x4000000) != 0 ||
				(securityMask & 0x8000000) != 0 ||
				(securityMask & 0x2000000) != 0)
		{
			user.TimedLockout = true;
		}
	}
	
	
	//clears the transactions and users tables
	public void deleteAllTables()
	{
		SQLiteDatabase db = null;
		try
		{
			db = mDBHelper.getWritableDatabase();
			// Deletes rows but keeps both tables and the schema version. Because of AUTOINCREMENT,
			// new rows keep numbering after the highest _id ever used. If the first delete throws,
			// the users table is left as it was, and the error is only logged since the method
			// returns nothing.
			db.delete(TABLE_TRANSACTIONS, null, null);
			db.delete(TABLE_USERS, null, null);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			Globals.logMessage(context, ex.toString());
		}
		finally
		{
			if(db != null)
				db.close();
		}
	}

}

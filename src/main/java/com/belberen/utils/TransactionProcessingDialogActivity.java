/*
 * Runs one or a batch of payment transactions handed in through the launching Intent on worker
 * threads, behind a progress dialog, and returns the final transaction as the "transaction" result
 * extra. sendTransaction picks a local result (offline, demo, cash, local void) or sends the
 * tagged request with retries, then hands the reply to httpSessionCompleted. httpSessionCompleted
 * parses the reply, advances the SequenceNumber setting, picks a log file and saves. The worker
 * threads and the UI thread share mTransaction, mResponseMessage, mTransactionId and pDialog.
 * Dialogs are shown or dismissed only through mHandler messages or posted Runnables.
 */
package com.belberen.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.belberen.base.CAWAlertDialog;
import com.belberen.base.CAWProgressDialog;
import com.belberen.base.R;
import com.belberen.deviceutils.DeviceUtils;

public class TransactionProcessingDialogActivity extends Activity {
	
	/**
	 * The transaction being processed. It is replaced for each batch item, by the pending copy
	 * when a reversal cannot reach the host, and by the inquiry after a timeout reversal.
	 */
	private Transaction mTransaction;
	/**
	 * Row id of the stored log entry. When it is non-zero, saveTransaction updates that row; zero
	 * adds a new one.
	 */
	private int mTransactionId;

	/**
	 * Canned replies in the host's tag format; the code reads the response code from the AC tag
	 * and the sequence/reference field from the AF tag. NO_RESPONSE is the demo reply for totals
	 * of 100 or more.
	 */
	private static final String NO_RESPONSE = "<AC>FE4</AC><AD>No Response From Server</AD><AF></AF>";
	/**
	 * Parsing this marks a transaction approved with code 000 so that it can be logged as an
	 * offline entry.
	 */
	private static final String OFFLINE_RESPONSE = "<AC>000</AC><AD>APRVD-OFFLNE</AD><AF>OFFLNE</AF>";
	
	/**
	 * These ids serve both as mHandler message codes and as showDialog ids, but onCreateDialog
	 * builds dialogs only for DIALOG_FINISH and DIALOG_OFFLINE_SAVE.
	 */
	private static final int DIALOG_FINISH = 0;
	private static final int DIALOG_PROGRESS = 1;
	private static final int DIALOG_OFFLINE_SAVE = 2;
	private static final int DIALOG_PROGRESS_EXIT = 3;
	
	private CAWProgressDialog pDialog;
	private String mResponseMessage;
	private Resources mRes;
	
	/**
	 * Comes from the "isOfflineTransaction" extra; when set, a non-000 result is logged to
	 * FailedOffline.dat.
	 */
	private boolean mIsOfflineTransaction;
	/**
	 * The batch thread sets this to true, and httpSessionCompleted then counts approvals and
	 * prints a receipt instead of raising the finish dialog or the offline prompt.
	 */
	private boolean mSendMultiple = false;
	/**
	 * Counts only code 000 in a batch, so a 094 result is reported under Failed in the summary.
	 */
	private int mSuccessCount = 0;
	
	/**
	 * Created while the activity is being constructed, so it runs on the main thread and lets the
	 * worker threads drive the dialogs.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage( Message msg ) {
			switch ( msg.what ) {
				case DIALOG_FINISH: {
					showDialog( DIALOG_FINISH );
					break;
				}
				case DIALOG_OFFLINE_SAVE: {
					showDialog( DIALOG_OFFLINE_SAVE );
					break;
				}
				case DIALOG_PROGRESS: {
					pDialog = new CAWProgressDialog(TransactionProcessingDialogActivity.this,"Processing");
					break;
				}
				case DIALOG_PROGRESS_EXIT: {
					try {
						// The progress dialog may never have been created; any exception here is
						// only printed, so the finish dialog still appears.
						if ( pDialog != null ) pDialog.dismissDialog();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
			}
			super.handleMessage( msg );
		}
	};
	
	@Override
    protected void onCreate( Bundle savedInstanceState ) {		
		super.onCreate( savedInstanceState );		
		setContentView( R.layout.custom_dialog_activity );
		mRes = getResources();
		// A restored instance only reloads its saved state; processing threads start only on a
		// fresh launch.
		if ( savedInstanceState != null ) {
			String savedTransaction = savedInstanceState.getString( "transaction" );
			if ( savedTransaction != null ) {
				mTransaction = new Transaction();
				mTransaction.loadString( savedTransaction );
			}
			mResponseMessage = savedInstanceState.getString( "responseMessage" );
			mTransactionId = savedInstanceState.getInt( "transactionId" );
		}
		if ( savedInstanceState == null ) {
			
	        Bundle extras = this.getIntent().getExtras();
	        // Without extras there is nothing to process, so errorInit logs the problem and
	        // finishes.
	        if ( extras == null ) {
	        	errorInit();
	        } else {
				
				try {
					// Posting the Runnable builds the progress dialog on the main thread once
					// onCreate has returned.
					mHandler.post( new Runnable(){
						public void run(){
							pDialog = new CAWProgressDialog(TransactionProcessingDialogActivity.this,"Processing");
						}
					});
				} catch ( Exception e ) {
					e.printStackTrace();
				}
						        	
	        	// The extras hold either a single "transaction" with its "transactionId", or
	        	// parallel "transactions"/"transactionIds" arrays. Batch ids are read at the same
	        	// index, so the id array must be at least as long.
	        	mIsOfflineTransaction = extras.getBoolean("isOfflineTransaction");
	        	String sentTransaction = extras.getString("transaction");
	        	if ( sentTransaction == null ) {
	        		
	        		final String[] sentTransactions = extras.getStringArray("transactions");
	        		if ( sentTransactions == null ) {
	        			errorInit();
	        			mHandler.sendEmptyMessage( DIALOG_PROGRESS_EXIT );
	        		} else {
	        			final int[] transactionIds = extras.getIntArray("transactionIds");
	        			if ( transactionIds == null ) {
	        				mHandler.sendEmptyMessage( DIALOG_PROGRESS_EXIT );
	        				errorInit();
	        			} else {
	        				
	        				// For each item the thread shows progress, e.g. "Processing
	        				// Transaction 2 of 5", then loads, sends and uploads the signature.
	        				// With 5 items and 3 approvals the summary reads Approved: 3, Failed:
	        				// 2.
	        				new Thread() {public void run() {
	        					// This is set before the first send so that every
	        					// httpSessionCompleted call takes the batch branch.
	        					mSendMultiple = true;
	        					final int count = sentTransactions.length;
	        					for ( int i = 0; i < count; i++ ) {
	        						
	        						final int position = i;
	        						runOnUiThread(new Runnable(){
	        							public void run(){
	        								if ( pDialog != null ) pDialog.setTextViewMessage( "Processing Transaction " + (position+1) + " of " + count );
	        							}
	        						});
	        						
		        					// The shared fields are overwritten for each item, so
		        					// saveTransaction updates the stored row for this id.
		        					mTransactionId = transactionIds[i];
		        		        	mTransaction = new Transaction();
		        		        	mTransaction.loadString( sentTransactions[i] );
		        		        	sendTransaction();
		        					// This must follow sendTransaction because it reads the parsed
		        					// response code and the hash generated there.
		        					sendSignature();
		        				}
	        					mResponseMessage = "Send All Completed\nApproved: " + mSuccessCount + "\nFailed: " + (count - mSuccessCount);
	        					// In batch mode httpSessionCompleted raises no finish dialog
	        					// itself, so the summary is shown here.
	        					mHandler.sendEmptyMessage( DIALOG_FINISH );
	        				} }.start();
	        				
		        			
	        			}
	        		}
	        	} else {
	        		Log.d("com.chargeAnywere.chargeAnywere","send signal");
		        	mTransactionId = extras.getInt( "transactionId" );
		        	Log.d("com.chargeAnywere.chargeAnywere","transaction id" +mTransactionId);
		        	mTransaction = new Transaction();
		        	Log.d("com.chargeAnywere.chargeAnywere","new transaction   ");
		        	mTransaction.loadString( sentTransaction );
		        	Log.d("com.chargeAnywere.chargeAnywere","load  transaction string   ");
		    		new Thread() {
						public void run() {
							// An Inquiry skips the pending-reversal check and the signature
							// upload.
							if ( mTransaction.getTransactionType().equals("Inquiry") ) {
								sendTransaction();
							} else {
								// A false result means a pending reversal could not reach the
								// host. The new transaction is then not sent, and mTransaction now
								// holds the copy of the pending one.
								if ( doPendingTransactionCheck() ) {
									sendTransaction();
									Log.d("com.chargeAnywere.chargeAnywere","sendTransaction   ");
									sendSignature();
									Log.d("com.chargeAnywere.chargeAnywere","sendSignature   ");
								}
								else {
									CryptoUtils cryptoUtils = new CryptoUtils(null);
									Log.d("com.chargeAnywere.chargeAnywere","new CryptoUtils  ");
									cryptoUtils.LoadDataEncryptionKey( TransactionProcessingDialogActivity.this );
									Log.d("com.chargeAnywere.chargeAnywere","LoadDataEncryptionKey  ");
									cryptoUtils.EncryptSensitiveData( mTransaction );
									Log.d("com.chargeAnywere.chargeAnywere","EncryptSensitiveData  ");
									// The result is a communication failure rather than a host
									// reply, and the finish dialog returns the pending copy.
									mResponseMessage = getResources().getString(R.string.Communication_Failure);
									Log.d("com.chargeAnywere.chargeAnywere","response  "+mResponseMessage);
									mHandler.sendEmptyMessage( DIALOG_FINISH );
									Log.d("com.chargeAnywere.chargeAnywere","bye bye progress dialog  ");
								}
							}
			    		}
					}.start();
	        	}
	        }
		}
    }
	
	@Override
	protected void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );
		// The transaction is saved in its toString form, which onCreate reloads with loadString.
		if ( mTransaction != null ) outState.putString( "transaction", mTransaction.toString() );
		outState.putString( "responseMessage", mResponseMessage );
		outState.putInt( "transactionId", mTransactionId );
	}
	
	private void errorInit() {
		Globals.logMessage( this, "Processing Transaction Intent not sent correctly");
        finish();
	}
	
	/**
	 * This applies only when Globals.brand matches the checked brand and a pending transaction is
	 * stored. The pending transaction is resent once, without retries, as a void Inquiry (flag V)
	 * that keeps its original type and total. An empty or FE4 reply copies it into mTransaction
	 * and returns false. Any other reply is parsed, the pending entry is cleared unless it still
	 * counts as no response, and the caller's transaction gets the next sequence number: 41
	 * becomes 42 and the id becomes "000000042".
	 */
	public boolean doPendingTransactionCheck() {
		boolean proceed = true;
		if ( Globals.brand.equals("RBM") ) {
			Globals.getLastTransaction(this);
			Transaction pendingTrans = Globals.getPendingTransaction(this);
			if ( pendingTrans != null ) {
				if ( Globals.DEBUG ) Log.d(TransactionProcessingDialogActivity.class.getName(), "Reversing Transaction");
				pendingTrans.setOrigTransactionType( pendingTrans.getTransactionType() );
				pendingTrans.setOrigGrandTotal( pendingTrans.getGrandTotal() );
				pendingTrans.setTransactionType("Inquiry");
				pendingTrans.setInquiryFlag("V");
				pendingTrans.setDateAndTime(Utils.getDateTime());
				String transactionData = pendingTrans.getTaggedTransaction();
				
				String hostAddress = Globals.getHostAddress(this);
		    	String url = "https://" + hostAddress + "/comsgate.asp?TransactionData=" + transactionData;
				
		    	String hostResponse = Utils.sendData( this, url );
		    	String respCode = Utils.getDataBetweenTags( hostResponse, "<AC>", "</AC>" );
		    	if ( hostResponse.equals("") || respCode.equals("FE4") ) {
		    		mTransaction = new Transaction( pendingTrans );
		    		proceed = false;
		    	} else {
		    		pendingTrans.parseHostResponse( hostResponse );
		    		if ( ! pendingTrans.isNoResponse() ) {
		    			Globals.clearPendingTransaction( this );
		    		}
		    		Globals.updateSetting( getApplicationContext(), "SequenceNumber", "" + (Globals.getSettingInt( this, "SequenceNumber" ) + 1) );
		    		mTransaction.setTransactionId( Utils.leftPad( 9, '0', Globals.getSetting( getApplicationContext(), "SequenceNumber" ) ) );
		    	}
			}
		}
		return proceed;
	}
	
	/**
	 * This runs only for codes 000 or 094 with a non-empty hash and reference number. It loads the
	 * stored signature image keyed by the hash and submits it with the reference number; the reply
	 * is only logged.
	 */
	public void sendSignature() {
		if ( mTransaction.getResponseCode().equals("000") || mTransaction.getResponseCode().equals("094") ) {
			String transactionHash = mTransaction.getTransactionHash();
			String referenceNumber = mTransaction.getReferenceNumber();
			
			if ( transactionHash != null && transactionHash.length() > 0 && referenceNumber != null && referenceNumber.length() > 0 ) {
				String imageString = SignatureUtils.loadSignature( mTransaction.getTransactionHash() );
				if ( imageString != null && imageString.length() > 0 ) {
					String response = SignatureUtils.submitSignature( this, referenceNumber, imageString );
					Log.d( getClass().getName(), "Signature Response: " + response);
				}
			}
		}
	}
	
	/**
	 * The checks run in this order: tender 4 or 5 with the Offline setting on gets
	 * OFFLINE_RESPONSE without network; demo mode (ApplicationModeIndex "1") gets getDemoResponse;
	 * tender 2 or 3 is approved locally; an L-Void is saved locally; anything else goes to the
	 * host. httpSessionCompleted calls this again after an FE2 reply.
	 */
	public void sendTransaction() {
		
		Log.d("com.chargeAnywere.chargeAnywere","begin transaction");
		// Each call, including a resend after FE2, gets a fresh timestamp and hash.
		mTransaction.setDateAndTime( Utils.getDateTime() );
		mTransaction.generateTransactionHash(this);
	    		
		if ( (mTransaction.getTenderType() == 4 || mTransaction.getTenderType() == 5) && Globals.isSettingOn( this, "Offline" ) ) {
			httpSessionCompleted( OFFLINE_RESPONSE );
		} else {
			if ( Globals.getSetting( this, "ApplicationModeIndex" ).equals( "1" ) ) {
				httpSessionCompleted( getDemoResponse() );
		    } else {
		    	int tenderType = mTransaction.getTenderType();
		    	// The cash and L-Void paths skip httpSessionCompleted, so they set the message,
		    	// save and raise the finish dialog themselves.
		    	if ( tenderType == 2 || tenderType == 3 ) {
		    		mResponseMessage = mRes.getString(R.string.Done);
		    		mTransaction.setResponse( "APPROVED-CASH" );
		    		mTransaction.setResponseCode( "000" );
		    	    saveTransaction( "CurrentDay.dat" );
		    	    
		    	    // When the feature is registered and cash is enabled, the cash sale is also
		    	    // logged to CashUploads.dat and queued for upload.
		    	    if ( FeatureManager.isRegistered( this ) && FeatureManager.isCashEnabled() ) {
		    	    	saveTransaction( "CashUploads.dat" );
	    	    		CashUploadQueue.addCashUpload( this, mTransaction );
	    	    	}
		    		 
		    		Globals.updateSetting( this, "SequenceNumber", "" + (Globals.getSettingInt( this, "SequenceNumber" ) + 1) );
		    		mHandler.sendEmptyMessage( DIALOG_FINISH );
		    	} else if ( mTransaction.getTransactionType().equals("L-Void") ) {
		    		saveTransaction( "CurrentDay.dat" );
		    		mResponseMessage = mRes.getString(R.string.Transaction_Voided);
		    		mHandler.sendEmptyMessage( DIALOG_FINISH );
		    	} else {
		    		// These four tender-4 types are stored as pending before sending, so a later
		    		// doPendingTransactionCheck can reverse them; onCreateDialog clears the entry
		    		// once a real response arrives.
		    		if ( tenderType == 4 && (mTransaction.getTransactionType().equals("Sale") || mTransaction.getTransactionType().equals("Auth Only") || mTransaction.getTransactionType().equals("Force") || mTransaction.getTransactionType().equals("Return")) ) {
	    				Globals.storePendingTransaction( this, mTransaction );
	    			}
		    	
			    	mTransaction.setAppVersion( mRes.getString( R.string.appversion) );
			    	
			    	String transactionData = mTransaction.getTaggedTransaction();
			    	String hostAddress = Globals.getHostAddress( this );
			    	String hostResponse = "";
			    	String url = "https://" + hostAddress + "/comsgate.asp?TransactionData=" + transactionData;
			    	if ( Globals.DEBUG ) Log.d( "DEBUG", "URL: " + url );
			    	try {   	    	
			    	    // There is one initial send plus up to TransactionRetryAttempts resends on
			    	    // an empty or FE4 reply. With the setting at 2 and no answer, the request
			    	    // is sent three times; with 0 it is sent once.
			    	    final int maxRetry = Globals.getSettingInt( this, "TransactionRetryAttempts" );
			    	    int retryCount = 0;
			    	    hostResponse = Utils.sendData( this, url );
			    	    if ( Globals.DEBUG ) Log.d( getClass().getName(), "hostResponse = " + hostResponse );
			    	    while ( retryCount < maxRetry ) {
			    	    	String respCode = Utils.getDataBetweenTags( hostResponse, "<AC>", "</AC>" );
			    	    	if ( hostResponse.equals("") || respCode.equals("FE4") ) {
		    	    			retryCount++;
								final int retCount = retryCount;
								mHandler.post( new Runnable(){
									public void run(){
										if ( pDialog != null ) pDialog.setTextViewMessage( "" + mRes.getString(R.string.No_Response) + ".\n" + "Retrying " + retCount + " of " + maxRetry );
									}
								});
				    			// Each resend places "Retry" between the C tags of the request
				    			// data in the URL.
				    			url = Utils.replaceDataBetweenTags( url, "Retry", "<C>", "</C>" );
				    			hostResponse = Utils.sendData( this, url );
				    		} else {
			    	    		break;
			    	    	}
			    	    }
		    		} catch ( Exception ex ) {
		    			Globals.logMessage( this, ex.toString() );
		    			ex.printStackTrace();
		    		} finally {
		    			// Only a qualifying no-response result triggers a reversal; every other
		    			// reply is processed normally.
		    			if ( qualifiesForTimeOutReversal( hostResponse ) ) {
							sendTimeOutReversal();
						} else {
							httpSessionCompleted( hostResponse );
						}
				  	}
				}
			}
		}
	}
	
	
	
	/**
	 * An empty reply counts as FE4. The tender and type test matches the one used when the
	 * transaction was stored as pending.
	 */
	private boolean qualifiesForTimeOutReversal( final String hostResponse ) {
		String respCode = Utils.getDataBetweenTags( hostResponse, "<AC>", "</AC>" );
    	if ( hostResponse.equals("") ) respCode = "FE4";
    	String transactionType = mTransaction.getTransactionType();
    	return Globals.brand.equals("RBM") && respCode.equals("FE4") && mTransaction.getTenderType() == 4 && (transactionType.equals("Sale") || transactionType.equals("Auth Only") || transactionType.equals("Force") || transactionType.equals("Return"));
	}
	
	/**
	 * A copy of mTransaction is sent as a void Inquiry with a fixed two resends (three sends at
	 * most), without the Retry marker. The inquiry then replaces mTransaction, so its result is
	 * what gets parsed, saved and returned.
	 */
	private void sendTimeOutReversal() {
		Transaction inquiry = new Transaction( mTransaction );
		inquiry.setTransactionType( "Inquiry" );
		inquiry.setInquiryFlag("V");
		inquiry.setOrigTransactionType( mTransaction.getTransactionType() );
		inquiry.setOrigGrandTotal( mTransaction.getGrandTotal() );
		inquiry.setDateAndTime(Utils.getDateTime());
    	String transactionData = inquiry.getTaggedTransaction();
    	String hostAddress = Globals.getHostAddress( this );
    	String hostResponse = "";
    	String url = "https://" + hostAddress + "/comsgate.asp?TransactionData=" + transactionData;
    	if ( Globals.DEBUG ) Log.d( "DEBUG", "URL: " + url );
    	try {   	    	
    	    final int maxRetry = 2;
    	    int retryCount = 0;
    	    hostResponse = Utils.sendData( this, url );
    	    if ( Globals.DEBUG ) Log.d( getClass().getName(), "hostResponse = " + hostResponse );
    	    while ( retryCount < maxRetry ) {
    	    	String respCode = Utils.getDataBetweenTags( hostResponse, "<AC>", "</AC>" );
    	    	if ( hostResponse.equals("") || respCode.equals("FE4") ) {
	    	    	retryCount++;
					final int retCount = retryCount;
					mHandler.post( new Runnable(){
						public void run(){
							pDialog.setTextViewMessage( "" + mRes.getString(R.string.No_Response) + ".\n" + "Retrying " + retCount + " of " + maxRetry );
						}
					});
	    			hostResponse = Utils.sendData( this, url );
	    		} else {
	    	    	break;
	    	    }
    	    }
		} catch ( Exception ex ) {
			Globals.logMessage( this, ex.toString() );
			ex.printStackTrace();
		} finally {
			mTransaction = inquiry;
			httpSessionCompleted( hostResponse );
	  	}
	}
	
	/**
	 * An empty reply becomes a local FE4 no-response result. An FE2 reply resynchronizes the
	 * sequence number and resends. Any other reply is parsed into the message. The log file and
	 * sanitizing are then chosen before saving or prompting.
	 */
	private void httpSessionCompleted( String hostResponse ) {
		if ( ! hostResponse.equals("") ) {
			String errorCode = Utils.getDataBetweenTags( hostResponse, "<AC>", "</AC>" );
			if ( errorCode.equals("FE2") ) { /* Sequence Number Out of Sync */
	    		Globals.clearPendingTransaction(this);
	    	    // The host's sequence number is taken from the AF tag and stored as the new
	    	    // SequenceNumber setting.
	    	    String sequenceNumber = Utils.getDataBetweenTags( hostResponse, "<AF>", "</AF>" );
	    	    Globals.updateSetting( this, "SequenceNumber", sequenceNumber );
	    	    // A version "1.0" id keeps all but its last three characters and appends the
	    	    // sequence padded to three digits, so "ABC123001" with sequence "7" becomes
	    	    // "ABC123007". Other versions use the sequence padded to nine digits: "000000007".
	    	    if ( ! mTransaction.getVersion().equals("1.0") ) {
		    	    mTransaction.setTransactionId( Utils.leftPad( 9, '0', sequenceNumber ) );
	    	    } else {
	    	    	String transID = mTransaction.getTransactionId();
	    	    	transID = transID.substring( 0, transID.length() - 3 );
	    	    	transID = transID + Utils.leftPad( 3, '0', sequenceNumber );
		    	    mTransaction.setTransactionId( transID );
	    	    }
	    	    // The return means this FE2 reply is not processed further; the resend's reply
	    	    // goes through this method again.
	    	    sendTransaction();
	    	    return;
			}
			
	    	mTransaction.parseHostResponse( hostResponse );
	    	mResponseMessage = mTransaction.getResponse();
	    	// When the parsed response text is empty, the message falls back to the AY tag.
	    	if ( mResponseMessage.equals("") ) {
	    		mResponseMessage = Utils.getDataBetweenTags( hostResponse, "<AY>", "</AY>" );
	    	}
	    	// For approvals the approval code is appended, giving for example "APPROVED: "
	    	// followed by the code.
	    	if ( mTransaction.getResponseCode().equals("000") || mTransaction.getResponseCode().equals("094") ) {
	    		mResponseMessage = mResponseMessage + ": " + mTransaction.getApprovalCode();
	    	}
	    	
	    	// A value of '\0' means the reply carried no AVS result; the CVV check below works the
	    	// same way.
	    	if ( mTransaction.getAVSResponse() != '\0' ) {
	    		mResponseMessage = mResponseMessage + Globals.NEWLINE + "AVS Resp: " + mTransaction.getAVSResponseText();
		    }
	    							    	
	    	if ( mTransaction.getCVVResponse() != '\0' ) {
	    		mResponseMessage = mResponseMessage + Globals.NEWLINE + "CVV Resp: " + mTransaction.getCVVResponseText();
	    	}
	    					    	    
	    	// The sequence number advances after every host reply except for Void and Inquiry
	    	// transactions.
	    	if ( ! mTransaction.getTransactionType().equals("Void") && ! mTransaction.getTransactionType().equals("Inquiry") ) {
	    		Globals.updateSetting( this, "SequenceNumber", "" + (Globals.getSettingInt( this, "SequenceNumber" ) + 1) );
	    	}
	    	
	    	// A successful void inquiry finds the original in CurrentDay.dat by transaction id.
	    	// For the checked brand that row is deleted; otherwise mTransactionId points
	    	// saveTransaction at that row, which it then rewrites as a Void.
	    	if ( mTransaction.getTransactionType().equals("Inquiry") && mTransaction.getInquiryFlag().equals("V") && mTransaction.getResponseCode().equals("000") ) {
	    		mResponseMessage = mRes.getString(R.string.Transaction_Reversed);
	    		int id = Globals.findTransaction( this, new Transaction(), mTransaction.getTransactionId(), "CurrentDay.dat" );
	    		if ( id != -1 ) {
	    			if ( Globals.brand.equals("RBM") ) {
	    				Globals.deleteTransaction( this, id );
	    			} else {
	    				mTransactionId = id;
	    			}
	    		}
	    		Globals.clearPendingTransaction( this );
	    	}
		} else {
			mResponseMessage = mRes.getString(R.string.No_Response);
			mTransaction.setResponseCode( "FE4" );
			mTransaction.setResponse( CreditCardCommon.getResponseText( "FE4", "No Response From Server" ) );
		}
		
    	if ( mResponseMessage.equals("") ) {
    		mResponseMessage = mRes.getString(R.string.No_Response);
    	}
    	
    	// By default the result goes to CurrentDay.dat and is sanitized. A failed offline resend
    	// goes to FailedOffline.dat. For tender 4, the Offline setting sends it to Offline.dat and
    	// an approved Auth Only goes to AuthOnly.dat. A no-response result stays unsanitized and
    	// may be offered for offline storage.
    	boolean shouldSanitize = true;
		String fileSource = "CurrentDay.dat";
		if ( mIsOfflineTransaction ) {
			if ( ! mTransaction.getResponseCode().equals("000") ) {
				fileSource = "FailedOffline.dat";
				shouldSanitize = false;
			}
	    } else {
	    	if ( mTransaction.getTenderType() == 4 ) {
				if ( Globals.isSettingOn( this, "Offline" ) ) {
					fileSource = "Offline.dat";
					shouldSanitize = false;
				} else if ( mTransaction.getResponseCode().equals("000") ) {
					if ( mTransaction.getTransactionType().equals("Auth Only") ) {
						fileSource = "AuthOnly.dat";
					}
				} else {
			    	if ( mTransaction.isNoResponse() ) {		    		
			    		shouldSanitize = false;
			    		if ( ! mSendMultiple && mTransaction.canSaveToOffline() ) {
			    			// 0 shows the offline prompt and returns without saving, leaving the
			    			// save to the dialog buttons. 1 moves the transaction to Offline.dat
			    			// automatically. Any other value leaves it unsanitized in
			    			// CurrentDay.dat.
			    			switch ( Globals.getSettingInt( this, "StoreOfflinePrompt" ) ) {
			    				case 0: /* Prompt for User Decision */
			    					Globals.updateSetting( this, "SequenceNumber", "" + (Globals.getSettingInt( this, "SequenceNumber" ) + 1) );
			    					mHandler.sendEmptyMessage( DIALOG_OFFLINE_SAVE );
			    					return;
			    				case 1: /* Automatically Move to Offline Log */
			    					Globals.updateSetting( this, "SequenceNumber", "" + (Globals.getSettingInt( this, "SequenceNumber" ) + 1) );
			    					mResponseMessage = mResponseMessage + " - Saved to Offline Logs";
			    					mTransaction.parseHostResponse( OFFLINE_RESPONSE );
			    					fileSource = "Offline.dat";
			    					break;
			    			}
			    		}
					}
			    }
			}
		}
			
		// Tender 5 with the Offline setting on always ends in Offline.dat, overriding the choice
		// made above.
		if ( mTransaction.getTenderType() == 5 ) {
			if ( Globals.isSettingOn( this, "Offline" ) ) {
				fileSource = "Offline.dat";
				shouldSanitize = false;
			}
		}
				
	   	if ( shouldSanitize ) mTransaction.sanitize();
	   	if ( ! mSendMultiple ) {
	   		// A Void is saved only when it was approved with 000; every other type is always
	   		// saved.
	   		if ( ! mTransaction.getTransactionType().equals("Void") || mTransaction.getResponseCode().equals("000") ) {
   	    		saveTransaction( fileSource );
   	    	}
	   		mHandler.sendEmptyMessage( DIALOG_FINISH );
	   	} else {
	   		if ( mTransaction.getResponseCode().equals("000") ) {
	   			mSuccessCount++;
	   		}
	   		// The copy is taken before saveTransaction, which can turn an Inquiry into a Void, so
	   		// the receipt prints the state as it was before the save.
	   		Transaction tran = new Transaction( mTransaction );
	   		saveTransaction( fileSource );
	   		DeviceUtils.loadReceiptLogos(this);
	        Utils.printCustomerReceiptNoHeaderTrailer( this, tran );
	   	}
	}
	
	/**
	 * This does nothing in demo mode. An Inquiry is never stored for the checked brand; for other
	 * brands an approved "v" inquiry is stored as a Void. A failed add or update only appends "Can
	 * Not Save Transaction" to the message.
	 */
	protected void saveTransaction( String fileSource ) {
		if ( ! Globals.getSetting( this, "ApplicationModeIndex" ).equals( "1" ) ) {
			if ( mTransaction.getTransactionType().equals("Inquiry") ) {
				if ( Globals.brand.equals("RBM") ) {
					return;
				} else if ( mTransaction.getInquiryFlag().equalsIgnoreCase("v") && mTransaction.getResponseCode().equals("000") ) { 
						mTransaction.setTransactionType("Void");
				}
			}
	
			Globals.checkMaintenance(this);
			if ( mTransactionId != 0 ) {
				if ( ! Globals.updateTransaction( this, mTransactionId, mTransaction, fileSource ) ) {
					mResponseMessage = mResponseMessage + Globals.NEWLINE + "Can Not Save Transaction";
				}
			} else {
				if ( Globals.addNewTransaction( this, mTransaction, fileSource ) < 0 ) {
					mResponseMessage = mResponseMessage + Globals.NEWLINE + "Can Not Save Transaction";
				}
			}
		}
	}
	
	/**
	 * The reply depends on the grand total: null or under 10 is approved with 000 (VOIDED for a
	 * Void), under 100 is declined with FFE (25.00, for example), and anything else gets
	 * NO_RESPONSE, which the demo path processes without retries.
	 */
	private String getDemoResponse() {
		String returnVal = "";
		
		String grandTotal = mTransaction.getGrandTotal();
		if ( grandTotal == null || Utils.parseDouble( grandTotal ) < 10 ) {
			returnVal += "<AC>";
	    	returnVal +=  "000";
	    	returnVal += "</AC>";
	    	
	    	returnVal += "<AD>";
	    	if ( mTransaction.getTransactionType().equals("Void") ) {
	    		returnVal += "VOIDED";
	    	} else {
	    		returnVal += "APPROVED";
	    	}
	    	returnVal += "</AD>";
	    	
	    	returnVal += "<AF>";
	    	returnVal +=  "000000";
	    	returnVal += "</AF>";
		} else if ( Utils.parseDouble( grandTotal ) < 100 ) {
			returnVal += "<AC>";
	    	returnVal +=  "FFE";
	    	returnVal += "</AC>";
	    	
	    	returnVal += "<AD>";
	    	returnVal += "DECLINED";
	    	returnVal += "</AD>";
	    	
	    	returnVal += "<AF>";
	    	returnVal += "</AF>";
		} else {
			returnVal += NO_RESPONSE;
		}
		return returnVal;
	}
	
	@Override
	protected Dialog onCreateDialog( int id ) {
        switch( id ) {
        	case DIALOG_FINISH: {
        		
        		try {
					mHandler.sendEmptyMessage( DIALOG_PROGRESS_EXIT );
        		} catch (Exception ex) {
        		}
				
				if ( mTransaction.getEMVRequestData() != null && mTransaction.getEMVRequestData().length() > 0 ) {
        	    	Intent resultIntent = new Intent();
        	        resultIntent.putExtra( "transaction", mTransaction.toString() );
        	        setResult( RESULT_OK, resultIntent );
        	        finish();
        			break;
        		}
        		
        		// This is where the pending entry stored by sendTransaction is cleared after a
        		// normal reply.
        		if ( ! mTransaction.isNoResponse() ) {
	    			Globals.clearPendingTransaction( this );
	    		}
        		
        		if ( DeviceUtils.getSwiper() != null ) {
        			DeviceUtils.getSwiper().sendTextMessage( mResponseMessage );
        		}
                
                AlertDialog dialog = CAWAlertDialog.buildAlertDialog( this )
                .setMessage( mResponseMessage )
                .setCancelable( false )
              	.setPositiveButton( mRes.getString(R.string.Ok), new DialogInterface.OnClickListener() {
                	public void onClick( DialogInterface dialog, int whichButton ) {
                		Intent resultIntent = new Intent();
            	        resultIntent.putExtra( "transaction", mTransaction.toString() );
            	        setResult( RESULT_OK, resultIntent );
            	        finish();
                	}
                })
                .create();
                return dialog;
	        }
        	// Yes marks the transaction approved offline and logs it to Offline.dat; No logs it
        	// unchanged to CurrentDay.dat. Both buttons return the transaction and finish.
        	case DIALOG_OFFLINE_SAVE: {
        		
        		mHandler.sendEmptyMessage( DIALOG_PROGRESS_EXIT );
        		
        		AlertDialog offlineDialog = CAWAlertDialog.buildAlertDialog( this )
                .setMessage( mRes.getString(R.string.No_Response) + "\n" +  mRes.getString(R.string.Save_to_Offline_Logs_Question) )
                .setCancelable( false )
              	.setPositiveButton( mRes.getString(R.string.Yes), new DialogInterface.OnClickListener() {
                	public void onClick( DialogInterface dialog, int whichButton ) {
                		mTransaction.parseHostResponse( OFFLINE_RESPONSE );
                		saveTransaction( "Offline.dat" );
                		Intent resultIntent = new Intent();
            	        resultIntent.putExtra( "transaction", mTransaction.toString() );
            	        setResult( RESULT_OK, resultIntent );
            	        finish();
                	}
                })
                .setNegativeButton( mRes.getString(R.string.No), new DialogInterface.OnClickListener() {
                	public void onClick( DialogInterface dialog, int whichButton ) {
                	    saveTransaction( "CurrentDay.dat" );
                	    Intent resultIntent = new Intent();
            	        resultIntent.putExtra( "transaction", mTransaction.toString() );
            	        setResult( RESULT_OK, resultIntent );
            	        finish();
                	}
                })
                .create();
        		return offlineDialog;
	        }
        }
        return null;
	}
}

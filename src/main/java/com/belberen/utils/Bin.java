/*
 * Holds one card-number range rule: start and end strings, a length, a card type id, and flags for
 * checks and prompts. Each flag is true only when its source text is exactly "Y".
 */
package com.belberen.utils;

public class Bin
{
	public String mStart;
	public String mEnd;
	public int mLen;
	public boolean mMod10;
	public String mCardTypeId;
	public boolean mCustomerAccountSelection;
	public boolean mPinEntryRequired;
	public boolean mExpirationDateRequired;
	public boolean mVerifyLast4Digits;
	public boolean mCollectNumberOfPayments;
	public boolean mAskForCustomerNumber;
	public boolean mBlockRefunds;
	
	public Bin(String Start, String End, String Len, String Mod10, String CardTypeId,
			String CustomerAccountSelection, String PinEntryRequired, String ExpirationDateRequired,
			String VerifyLast4Digits, String CollectNumberOfPayments, String AskForCustomerNumber,
			String BlockRefunds)
	{
		mStart = Start;
		mEnd = End;
		mLen = Utils.ToInt(Len);
		// The comparison is case-sensitive, so "y", "N" or "" all give false. A null argument
		// throws NullPointerException.
		mMod10 = Mod10.equals("Y");
		mCardTypeId = CardTypeId;
		mCustomerAccountSelection = CustomerAccountSelection.equals("Y");
		mPinEntryRequired = PinEntryRequired.equals("Y");
		mExpirationDateRequired = ExpirationDateRequired.equals("Y");
		mVerifyLast4Digits = VerifyLast4Digits.equals("Y");
		mCollectNumberOfPayments = CollectNumberOfPayments.equals("Y");
		mAskForCustomerNumber = AskForCustomerNumber.equals("Y");
		mBlockRefunds = BlockRefunds.equals("Y");
	}
	
	/**
	 * Takes the same twelve values as the other constructor, in the same order. An array shorter
	 * than twelve throws ArrayIndexOutOfBoundsException.
	 */
	public Bin(String[] data)
	{
		mStart = data[0];
		mEnd = data[1];
		mLen = Utils.ToInt(data[2]);
		mMod10 = data[3].equals("Y");
		mCardTypeId = data[4];
		mCustomerAccountSelection = data[5].equals("Y");
		mPinEntryRequired = data[6].equals("Y");
		mExpirationDateRequired = data[7].equals("Y");
		mVerifyLast4Digits = data[8].equals("Y");
		mCollectNumberOfPayments = data[9].equals("Y");
		mAskForCustomerNumber = data[10].equals("Y");
		mBlockRefunds = data[11].equals("Y");
	}
}

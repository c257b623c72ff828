package com.belberen.utils;

/**
 * The encrypted PIN a reader returns: its DUKPT key serial number and PIN block, both as hex text.
 */
public class PINData {
	private final String mKsn;
	private final String mPinBlock;

	public PINData(String ksn, String pinBlock) {
		mKsn = ksn;
		mPinBlock = pinBlock;
	}

	public String getKsn() {
		return mKsn;
	}

	public String getPinBlock() {
		return mPinBlock;
	}
}

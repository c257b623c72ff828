package com.belberen.utils;

import java.io.ByteArrayOutputStream;

/**
 * The host's answer to an EMV online authorisation, handed to the reader to complete the chip
 * transaction. toEMVTags gives the EMV data as BER-TLV: the host's own TLV (the &lt;DE&gt; reply)
 * as it came, then 8A (authorisation response code), 91 (issuer authentication data) and the
 * 71/72 issuer scripts for each field that is set.
 */
public class EMVOnlineAuthResponse {
	/** 1 when the host was reached; kept with the response, the reader takes the outcome from the tags. */
	private final byte mOnlineResult;
	private byte[] mHostTags;
	private String mAuthResponseCode;
	private byte[] mIssuerAuthData;
	private byte[] mIssuerScript71;
	private byte[] mIssuerScript72;

	/** hostTags: the host's EMV response TLV (may be null). */
	public EMVOnlineAuthResponse(byte onlineResult, byte[] hostTags) {
		mOnlineResult = onlineResult;
		mHostTags = hostTags;
	}

	/** authResponseCode: two characters such as "00" (may be null). */
	public EMVOnlineAuthResponse(byte onlineResult, String authResponseCode) {
		this(onlineResult, authResponseCode, null, null, null);
	}

	public EMVOnlineAuthResponse(byte onlineResult, String authResponseCode, byte[] issuerAuthData,
			byte[] issuerScript71, byte[] issuerScript72) {
		mOnlineResult = onlineResult;
		mAuthResponseCode = authResponseCode;
		mIssuerAuthData = issuerAuthData;
		mIssuerScript71 = issuerScript71;
		mIssuerScript72 = issuerScript72;
	}

	/** The response as EMV TLV; an empty array when nothing is set. */
	public byte[] toEMVTags() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (mHostTags != null)
			out.write(mHostTags, 0, mHostTags.length);
		if (mAuthResponseCode != null)
			addTag(out, 0x8A, mAuthResponseCode.getBytes());
		addTag(out, 0x91, mIssuerAuthData);
		addTag(out, 0x71, mIssuerScript71);
		addTag(out, 0x72, mIssuerScript72);
		return out.toByteArray();
	}

	private static void addTag(ByteArrayOutputStream out, int tag, byte[] value) {
		if (value != null) {
			out.write(tag);
			if (value.length > 255)
				out.write(0x82);
			else if (value.length > 127)
				out.write(0x81);
			if (value.length > 255)
				out.write(value.length >> 8);
			out.write(value.length);
			out.write(value, 0, value.length);
		}
	}
}

package com.belberen.utils;

/**
 * Standard Base64 (RFC 4648 alphabet, '=' padding, no line breaks), returned as characters.
 */
public class Base64 {

	/** Encodes the whole array. */
	public static char[] encode(byte[] in) {
		return encode(in, in.length);
	}

	/** Encodes the first len bytes of in. */
	public static char[] encode(byte[] in, int len) {
		return android.util.Base64.encodeToString(in, 0, len, android.util.Base64.NO_WRAP).toCharArray();
	}

	/** Decodes standard Base64, skipping characters outside the alphabet; throws IllegalArgumentException on bad padding. */
	public static byte[] decode(String in) {
		return android.util.Base64.decode(in, android.util.Base64.DEFAULT);
	}
}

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
		return java.util.Base64.getEncoder().encodeToString(java.util.Arrays.copyOf(in, len)).toCharArray();
	}

	/** Decodes standard padded Base64; throws IllegalArgumentException on bad input. */
	public static byte[] decode(String in) {
		return java.util.Base64.getDecoder().decode(in);
	}
}

package com.belberen.utils;

/**
 * Hex conversions for reader and card data.
 */
public class ByteConvert {

	/**
	 * Debug text of a buffer: the label and ": " (left out when the label is empty), then each
	 * byte as two lower-case hex digits separated by spaces, e.g. "SW: 6a 82".
	 */
	public static String buf2String(String label, byte[] buf) {
		StringBuilder sb = new StringBuilder();
		if (label != null && label.length() > 0)
			sb.append(label).append(": ");
		for (int i = 0; i < buf.length; i++) {
			if (i > 0)
				sb.append(' ');
			sb.append(String.format("%02x", buf[i] & 0xFF));
		}
		return sb.toString();
	}

	/** The first len bytes of buf as upper-case hex without separators, e.g. "0A1B". */
	public static String hexBytes2HexString(int len, byte[] buf) {
		StringBuilder sb = new StringBuilder(len * 2);
		for (int i = 0; i < len; i++)
			sb.append(String.format("%02X", buf[i] & 0xFF));
		return sb.toString();
	}

	/** Hex text (either case, two digits a byte) to bytes; throws on an odd length or a non-hex digit. */
	public static byte[] hexString2HexBytes(String hex) {
		byte[] out = new byte[hex.length() / 2];
		if (hex.length() % 2 != 0)
			throw new IllegalArgumentException("odd hex length: " + hex.length());
		for (int i = 0; i < out.length; i++)
			out[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		return out;
	}
}

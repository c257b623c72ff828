package com.belberen.deviceutils;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Builds the command frames BlueBambooP25Manager sends and reads the data out of the frames the
 * reader sends back (format in Frame). Strings map one char to one byte (ISO-8859-1), so raster
 * bytes passed as a String survive.
 */
public class Transfer {

	/**
	 * A command frame (type STX) whose body is command, then header (may be null), then the first
	 * length chars of data. flag goes into the frame's flag byte (-1 = none).
	 */
	public static byte[] createSendData(byte[] header, String command, int length, String data, int flag)
			throws UnsupportedEncodingException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] part = command.getBytes("ISO-8859-1");
		body.write(part, 0, part.length);
		if (header != null) {
			body.write(header, 0, header.length);
		}
		part = data.substring(0, length).getBytes("ISO-8859-1");
		body.write(part, 0, part.length);
		return Frame.build((byte) 0x02, (byte) flag, body.toByteArray());
	}

	/**
	 * The body of a frame from the reader as a String, or null when the frame is not well formed.
	 */
	public static String parseData(byte[] frame) {
		byte[] body = Frame.body(frame);
		try {
			return body == null ? null : new String(body, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
}

package com.belberen.deviceutils;

import java.io.ByteArrayOutputStream;

/**
 * The frame format BlueBambooP25Manager speaks, in both directions:
 * <pre>
 * [0]    0xC0 start
 * [1]    frame type: a control code (ENQ 0x05, EOT 0x04; the reader answers ACK 0x06, 0x04 after
 *        data, 0x03 after EOT, NAK 0x15), STX 0x02 for a command frame from the app, or the
 *        type of the reader's data (0x48, 0x90 card data)
 * [2..5] body length before escaping, four upper-case ASCII hex digits
 * [6]    flag byte given by the sender (0xFF = none)
 * [7]    0x5F, end of header
 * [8..]  body; a command frame's body is the command character, the command header and the data
 * last   0xC1 end
 * </pre>
 * Inside the body 0xC0, 0xC1 and 0x7D are sent as 0x7D followed by the byte XOR 0x20, so the end
 * marker only occurs at the end.
 */
public class Frame {

	static final byte START = (byte) 0xC0;
	static final byte END = (byte) 0xC1;
	static final byte ESCAPE = 0x7D;
	static final byte HEADER_END = 0x5F;
	static final int HEADER_LENGTH = 8;

	public static final byte[] FRAME_ENQ_COMMAND = build((byte) 0x05, (byte) 0xFF, new byte[0]);
	public static final byte[] FRAME_EOT_COMMAND = build((byte) 0x04, (byte) 0xFF, new byte[0]);

	static byte[] build(byte type, byte flag, byte[] body) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(START);
		out.write(type);
		byte[] length = String.format("%04X", body.length).getBytes();
		out.write(length, 0, length.length);
		out.write(flag);
		out.write(HEADER_END);
		for (byte b : body) {
			if (b == START || b == END || b == ESCAPE) {
				out.write(ESCAPE);
				b ^= 0x20;
			}
			out.write(b);
		}
		out.write(END);
		return out.toByteArray();
	}

	/**
	 * The unescaped body of a whole frame (start to end marker), or null when the frame is not
	 * well formed or its length field does not match.
	 */
	static byte[] body(byte[] frame) {
		int last = frame.length - 1;
		if (frame.length < HEADER_LENGTH + 1 || frame[0] != START || frame[last] != END
				|| frame[7] != HEADER_END) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = HEADER_LENGTH; i < last; i++) {
			byte b = frame[i];
			if (b == ESCAPE && i + 1 < last) {
				b = (byte) (frame[++i] ^ 0x20);
			}
			out.write(b);
		}
		try {
			if (Integer.parseInt(new String(frame, 2, 4, "ISO-8859-1"), 16) != out.size()) {
				return null;
			}
		} catch (Exception e) {
			return null;
		}
		return out.toByteArray();
	}
}

/*
 * Builds the kettle's short command frames, turns them into bytes, and sends one frame over TCP,
 * returning the reply as lowercase hex. Each command builder returns a new array of head, command
 * code, optional key and end. SendByTCPNew converts that array with intToByteArray2 and opens a
 * new socket for every call.
 */
package com.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * The kettle's frames: 0xEE, command, payload, 0x0D.
 */
public class SocketHelper {
	private static SocketHelper instance = null;
	private static final char HEAD = 0xee;
	private static final char END = 0x0d;

	public static SocketHelper Instance() {
		if (instance == null) {
			instance = new SocketHelper();
		}
		return instance;
	}

	/** 检查设备, the kettle answers with its water state */
	public char[] getCheckDevide() {
		return new char[] { HEAD, 0x10, END };
	}

	/** 按键命令 */
	public char[] getBtnCmd(char key) {
		return new char[] { HEAD, 0x01, key, END };
	}

	public char[] getSelectCmd(char key) {
		return new char[] { HEAD, 0x03, key, END };
	}

	/** 保温时间设置 */
	public char[] getSettingCmd(char key) {
		return new char[] { HEAD, 0x02, key, END };
	}

	/** One byte a char */
	public static byte[] intToByteArray2(char[] data) {
		byte[] bytes = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			// The cast keeps only the low 8 bits, so 0xee becomes the byte -18.
			bytes[i] = (byte) data[i];
		}
		return bytes;
	}

	public static byte[] hexStringToBytes(String hexString) {
		// Two hex digits make one byte, so "ee0d" gives (byte)0xee then 0x0d; an odd trailing
		// digit is ignored.
		byte[] bytes = new byte[hexString.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hexString.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	/**
	 * Sends one frame and returns the kettle's reply as a hex string.
	 */
	public String SendByTCPNew(String ip, int port, char[] frame) throws IOException {
		Socket socket = new Socket(ip, port);
		try {
			// Two-second read timeout: if the kettle never answers, read throws
			// SocketTimeoutException and the finally block still closes the socket.
			socket.setSoTimeout(2000);
			socket.getOutputStream().write(intToByteArray2(frame));
			InputStream in = socket.getInputStream();
			byte[] reply = new byte[256];
			// A single read of at most 256 bytes; end of stream returns -1, which is clamped to 0
			// so the result is an empty string.
			int len = Math.max(in.read(reply), 0);
			StringBuilder hex = new StringBuilder();
			for (int i = 0; i < len; i++) {
				// Masking with 0xff makes each byte unsigned, so -18 prints as ee rather than as a
				// negative number.
				hex.append(String.format("%02x", reply[i] & 0xff));
			}
			return hex.toString();
		} finally {
			socket.close();
		}
	}
}

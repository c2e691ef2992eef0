package com.cynerix.goup.util;

// Byte helpers of the first BLE prototype. Multi-byte values are little-endian: the first argument is the least significant byte.
public class DataConversion {

	// e.g. "1A2B"
	public static String bytesToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02X", b & 0xff));
		}
		return sb.toString();
	}

	public static int getUnsignedByte(byte b) {
		return b & 0xff;
	}

	public static int getUnsigned_Data(byte b0, byte b1) {
		return (b0 & 0xff) | ((b1 & 0xff) << 8);
	}

	public static int getUnsigned_Data(byte b0, byte b1, byte b2) {
		return getUnsigned_Data(b0, b1) | ((b2 & 0xff) << 16);
	}

	public static int getUnsigned_Data(byte b0, byte b1, byte b2, byte b3) {
		return getUnsigned_Data(b0, b1, b2) | ((b3 & 0xff) << 24);
	}
}

package com.cynerix.goup.bluetooth;

import java.io.UnsupportedEncodingException;

/**
 * Reads the advertising data of a scanned device.
 */
public class ScannerServiceParser {

	private static final int COMPLETE_LOCAL_NAME = 0x09;
	private static final int SHORTENED_LOCAL_NAME = 0x08;

	/** The device name from the advertising data (AD type 0x09 or 0x08), or null. */
	public static String decodeDeviceName(byte[] data) {
		if (data == null) {
			return null;
		}
		int index = 0;
		while (index < data.length) {
			int length = data[index] & 0xff;
			if (length == 0 || index + length >= data.length) {
				break;
			}
			int type = data[index + 1] & 0xff;
			if (type == COMPLETE_LOCAL_NAME || type == SHORTENED_LOCAL_NAME) {
				try {
					return new String(data, index + 2, length - 1, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					return null;
				}
			}
			index += length + 1;
		}
		return null;
	}
}

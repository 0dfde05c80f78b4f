/*
 * Replacement of the card vendor's SDK (cn.com.melrevik) byte utility: only the members this app
 * calls.
 */
package cn.com.melrevik.util;

import java.util.Arrays;

public class FM_Bytes {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * Joins the arrays in order; a null array counts as empty.
	 */
	public static byte[] concatArrays(byte[] first, byte[]... rest) {
		int length = first == null ? 0 : first.length;
		if (rest != null) {
			for (byte[] array : rest) {
				length += array == null ? 0 : array.length;
			}
		}
		byte[] result = new byte[length];
		int index = 0;
		if (first != null) {
			System.arraycopy(first, 0, result, 0, first.length);
			index = first.length;
		}
		if (rest != null) {
			for (byte[] array : rest) {
				if (array != null) {
					System.arraycopy(array, 0, result, index, array.length);
					index += array.length;
				}
			}
		}
		return result;
	}

	/**
	 * Upper-case hex, two digits per byte; null gives "".
	 */
	public static String bytesToHexString(byte[] src) {
		if (src == null) {
			return "";
		}
		StringBuilder builder = new StringBuilder(src.length * 2);
		for (byte b : src) {
			builder.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
		}
		return builder.toString();
	}

	/**
	 * Reads two hex digits per byte (either case); null or "" gives an empty array.
	 */
	public static byte[] hexStringToBytes(String hex) {
		if (hex == null || hex.length() == 0) {
			return new byte[0];
		}
		if (hex.length() % 2 != 0) {
			throw new IllegalArgumentException("odd hex length: " + hex);
		}
		byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; i++) {
			int high = Character.digit(hex.charAt(i * 2), 16);
			int low = Character.digit(hex.charAt(i * 2 + 1), 16);
			if (high < 0 || low < 0) {
				throw new IllegalArgumentException("not hex: " + hex);
			}
			result[i] = (byte) ((high << 4) | low);
		}
		return result;
	}

	public static byte[] copyOfRange(byte[] original, int from, int to) {
		return Arrays.copyOfRange(original, from, to);
	}

	/**
	 * The low len bytes of value, big-endian: (0x1234, 4) gives 00 00 12 34.
	 */
	public static byte[] intToBytes(int value, int len) {
		byte[] result = new byte[len];
		for (int i = 0; i < len; i++) {
			int shift = (len - 1 - i) * 8;
			result[i] = shift < 32 ? (byte) (value >> shift) : 0;
		}
		return result;
	}

	/**
	 * True when the reply ends with the status word 90 00.
	 */
	public static boolean isEnd9000(byte[] response) {
		return response != null && response.length >= 2
				&& response[response.length - 2] == (byte) 0x90
				&& response[response.length - 1] == 0x00;
	}
}

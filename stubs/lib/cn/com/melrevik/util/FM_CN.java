/*
 * Replacement of the card vendor's SDK (cn.com.melrevik) BCD utility: only the members this app
 * calls. regionMatches stands for a decoder of hidden strings; it does not decode and returns its
 * input unchanged.
 */
package cn.com.melrevik.util;

public class FM_CN {

	/**
	 * Packed BCD, two digits per byte with the high nibble first; reading stops at the first nibble
	 * that is not a digit (the F that pads an odd count). 13 80 0F gives "138000".
	 */
	public static String bcdBytesToString(byte[] bcd) {
		StringBuilder builder = new StringBuilder(bcd.length * 2);
		for (byte b : bcd) {
			int high = (b >> 4) & 0x0F;
			if (high > 9) {
				break;
			}
			builder.append((char) ('0' + high));
			int low = b & 0x0F;
			if (low > 9) {
				break;
			}
			builder.append((char) ('0' + low));
		}
		return builder.toString();
	}

	/**
	 * Digits to packed BCD, high nibble first; an odd count is padded with F: "12345" gives 12 34 5F.
	 */
	public static byte[] string2Bcd(String digits) {
		byte[] result = new byte[(digits.length() + 1) / 2];
		for (int i = 0; i < digits.length(); i++) {
			int digit = Character.digit(digits.charAt(i), 10);
			if (digit < 0) {
				throw new IllegalArgumentException("not a digit: " + digits);
			}
			if (i % 2 == 0) {
				result[i / 2] = (byte) (digit << 4);
			} else {
				result[i / 2] |= (byte) digit;
			}
		}
		if (digits.length() % 2 != 0) {
			result[result.length - 1] |= 0x0F;
		}
		return result;
	}

	/**
	 * Stands for the decoder of a hidden string: returns the string unchanged.
	 */
	public static String regionMatches(String encoded, int key) {
		return encoded;
	}
}

/*
 * Replacement of the card vendor's SDK (cn.com.melrevik) class BCCUtil: only the member this app calls,
 * which stands for a decoder of hidden strings. It does not decode: it returns its input unchanged.
 */
package cn.com.melrevik.util;

public class BCCUtil {

	public static String equals(String encoded, int key, int step) {
		return encoded;
	}
}

/*
 * Replacement of the card vendor's SDK (cn.com.melrevik) class CRCUtil: only the member this app calls,
 * which stands for a decoder of hidden strings. It does not decode: it returns its input unchanged.
 */
package cn.com.melrevik.util;

public class CRCUtil {

	public static String startsWith(int key, String encoded) {
		return encoded;
	}
}

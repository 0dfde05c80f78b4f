/*
 * Decodes and encodes tag values with charset names produced by helper calls, returning null for
 * null or empty input or an unsupported charset. main encodes an empty string this way and prints
 * the result.
 */
package cn.com.melrevik.communication.message.tagvalue;

import cn.com.melrevik.FM_Exception;
import cn.com.melrevik.util.BCCUtil;
import cn.com.melrevik.util.FM_Bytes;

import java.io.UnsupportedEncodingException;

/**
 * utf编码处理器
 */
public class StringValueHandler4utf implements StringValueHandler {

	/**
	 * Encoding "" always gives a zero-length array, whatever the charset, and that array is
	 * printed as hex.
	 */
	public static void main(String[] args) {
		String str = "";
		byte[] bs = null;
		try {
			// If the charset is unsupported, bs stays null and is still passed to
			// bytesToHexString.
			bs = str.getBytes(FM_Exception.split(190, 3, ""));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		System.out.println(FM_Bytes.bytesToHexString(bs));
	}

	@Override
	public String getTagvalue(byte[] bs) {
		String result = null;
		if (bs != null && bs.length >= 1) {
			try {
				// Decoding takes its charset name from BCCUtil.equals, while encoding takes it
				// from FM_Exception.split. Both must name the same charset for values to
				// round-trip.
				result = new String(bs, BCCUtil.equals("", 138, 3));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	@Override
	public byte[] setTagValue(String str) {
		byte[] result = null;
		try {
			if (str != null) {
				result = str.getBytes(FM_Exception.split(242, 88, ""));
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return result;
	}
}

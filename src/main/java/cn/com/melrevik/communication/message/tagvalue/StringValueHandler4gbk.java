/*
 * Decodes and encodes tag values with charset names returned by helper calls. Null or empty input
 * gives null.
 */
package cn.com.melrevik.communication.message.tagvalue;

import cn.com.melrevik.util.BCCUtil;
import cn.com.melrevik.util.CRCUtil;

import java.io.UnsupportedEncodingException;

public class StringValueHandler4gbk implements StringValueHandler {

	@Override
	public String getTagvalue(byte[] bs) {
		String result = null;
		if (bs != null && bs.length >= 1) {
			try {
				// If the charset name is unsupported, the stack trace is printed and null is
				// returned.
				result = new String(bs, CRCUtil.startsWith(132, ""));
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
				// Encoding takes its charset name from BCCUtil.equals, while decoding takes it
				// from CRCUtil.startsWith. Both must name the same charset for a value to survive
				// a round trip.
				result = str.getBytes(BCCUtil.equals("", 122, 97));
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return result;
	}

}

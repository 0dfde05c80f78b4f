/*
 * Converts tag values between BCD bytes and digit strings through the FM_CN helpers. Null or empty
 * input, or an exception from a helper, gives null.
 */
package cn.com.melrevik.communication.message.tagvalue;

import cn.com.melrevik.util.FM_CN;

/**
 * 预置号码处理器
 */
public class StringValueHandler4cn implements StringValueHandler {
	@Override
	public String getTagvalue(byte[] bs) {
		String str = null;
		try {
			// A zero-length array returns null without calling the helper.
			if (bs != null && bs.length >= 1)
				str = FM_CN.bcdBytesToString(bs);
		} catch (Exception e) {
		}
		return str;
	}

	@Override
	public byte[] setTagValue(String str) {
		byte[] values = null;
		try {
			if (str != null) {
				values = FM_CN.string2Bcd(str);
			}
		} catch (Exception e) {
		}
		return values;
	}
}

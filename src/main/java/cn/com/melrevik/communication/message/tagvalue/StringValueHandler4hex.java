/*
 * Converts tag values between raw bytes and hexadecimal text via FM_Bytes. Null or empty input, or
 * any exception during conversion, gives null.
 */
package cn.com.melrevik.communication.message.tagvalue;

import cn.com.melrevik.util.FM_Bytes;

/**
 * 16进制处理器
 */
public class StringValueHandler4hex implements StringValueHandler {

	@Override
	public String getTagvalue(byte[] bs) {
		String str = null;
		try {
			// A zero-length array returns null, not an empty string.
			if (bs != null && bs.length >= 1)
				str = FM_Bytes.bytesToHexString(bs);
		} catch (Exception e) {
		}
		return str;
	}

	@Override
	public byte[] setTagValue(String str) {
		byte[] values = null;
		try {
			if (str != null) {
				values = FM_Bytes.hexStringToBytes(str);
			}
		} catch (Exception e) {
		}

		return values;
	}
}

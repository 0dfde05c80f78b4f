/*
 * Converts tag values between bytes and strings using the platform default charset. Null or empty
 * input gives null.
 */
package cn.com.melrevik.communication.message.tagvalue;

/**
 * 字符串编码处理器
 */
public class StringValueHandler4asc implements StringValueHandler {

	@Override
	public String getTagvalue(byte[] bs) {
		String str = null;
		try {
			// An empty array yields null, not "", so callers must handle null.
			if (bs != null && bs.length >= 1)
				str = new String(bs);
		} catch (Exception e) {
		}
		return str;
	}

	@Override
	public byte[] setTagValue(String str) {
		byte[] value = null;
		try {
			if (str != null) {
				value = str.getBytes();
			}
		} catch (Exception e) {
		}
		return value;
	}
}

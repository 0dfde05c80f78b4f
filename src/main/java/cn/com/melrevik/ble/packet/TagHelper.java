/*
 * Encodes and decodes tag-length-value records with a one-byte tag and a length of one byte, or
 * 0xFF followed by a two-byte big-endian length. setTLV builds one record; getTLV splits a buffer
 * into a map from tag to value.
 */
package cn.com.melrevik.ble.packet;

import cn.com.melrevik.util.FM_Bytes;

import java.util.HashMap;
import java.util.Map;

public class TagHelper {
	private static final int LEN_MAX_BYTE = 254;
	private static final int LEN_LEN_COMMON = 1;
	private static final int LEN_LEN_LONG = 3;

	/**
	 * Lengths up to 254 fit in one byte; 300 becomes FF 01 2C.
	 */
	public static byte[] setLength(int len) {
		byte[] lenBuffer;
		if (len > LEN_MAX_BYTE) {
			lenBuffer = new byte[3];
			lenBuffer[0] = (byte) 0xFF;
			lenBuffer[1] = (byte) ((len >> 8) & 0xFF);
			lenBuffer[2] = (byte) (len & 0xFF);
		} else {
			lenBuffer = new byte[1];
			lenBuffer[0] = (byte) (len & 0xFF);
		}
		return lenBuffer;
	}

	/**
	 * Null gives 0; the long form is read only when three or more bytes start with 0xFF.
	 */
	public static int getLength(byte[] lenBuffer) {
		int length = 0;
		if (lenBuffer != null) {
			if (lenBuffer.length >= LEN_LEN_LONG && lenBuffer[0] == (byte) 0xFF) {
				length = ((lenBuffer[1] & 0xFF) << 8) + (lenBuffer[2] & 0xFF);
			} else {
				length = (lenBuffer[0] & 0xFF);
			}
		}
		return length;
	}

	/**
	 * 
	 * @param data
	 * @return Map<String, byte[]> key：tag值的十六进制字符串<br>
	 *         value：tag标志对应的内容
	 */
	public static Map<String, byte[]> getTLV(byte[] data) {
		Map<String, byte[]> result = new HashMap<String, byte[]>();
		int i = 0;
		// Stops when no byte remains for the length or the long length is cut short. A value
		// running past the end is not stored and moves i past the end, ending the loop; a repeated
		// tag overwrites the earlier value.
		while (i < data.length) {
			// 获取标志
			byte tagByte = data[i];
			if (i + LEN_LEN_COMMON >= data.length) {
				break;
			}
			// 计算长度
			int lenLen = LEN_LEN_COMMON;
			if (data[i + LEN_LEN_COMMON] == (byte) 0xFF) {
				lenLen = LEN_LEN_LONG;
			}
			if (lenLen > data.length - i - LEN_LEN_COMMON) {
				break;
			}
			byte[] lenBuffer = FM_Bytes.copyOfRange(data, i + LEN_LEN_COMMON, i + LEN_LEN_COMMON
					+ lenLen);
			int len = getLength(lenBuffer);
			// 判断内容是否出错
			if (len <= data.length - i - lenLen - LEN_LEN_COMMON) {
				String tagString = FM_Bytes.bytesToHexString(new byte[] { tagByte });
				byte[] byteValue = FM_Bytes.copyOfRange(data, i + LEN_LEN_COMMON + lenLen, i
						+ lenLen + len + LEN_LEN_COMMON);
				result.put(tagString, byteValue);
				i += lenLen + len + LEN_LEN_COMMON;
			} else {
				i += lenLen + len + LEN_LEN_COMMON;
			}
		}
		return result;
	}

	public static byte[] setTLV(String tag, byte[] data) {
		return FM_Bytes.concatArrays(
				FM_Bytes.hexStringToBytes(tag), setLength(data.length), data);
	}
}

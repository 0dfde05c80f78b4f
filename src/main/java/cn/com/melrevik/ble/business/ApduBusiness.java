/*
 * Frames outgoing APDU data behind a one-byte message type and reads replies whose first byte is a
 * status code. getResponseState maps that code to a message, getTransferResult adds the hex of the
 * remaining bytes, and getResult returns the payload only for the success code.
 */
package cn.com.melrevik.ble.business;

import cn.com.melrevik.util.FM_Bytes;

import java.util.Arrays;

/**
 * <p>描述：基于通讯协议的业务层封装接口</p>
 */
public class ApduBusiness {

	private static final byte MSG_APDU_TRANSFER = (byte) 0x99;

	private static final byte RESPONSE_SUCCESS = (byte) 0x00;
	private static final byte RESPONSE_RESOLVE_ERR = (byte) 0x70;
	private static final byte RESPONSE_HANDLER_EXCEPTION = (byte) 0x73;

	/**
	 * 用于APDU指令数据交换
	 * 
	 * @param apdus
	 *            APDU指令数据
	 * @return 以APDU传输消息类型开头的待发送数据
	 */
	public static byte[] transfer(byte[] apdus) {
		return FM_Bytes.concatArrays(new byte[] { MSG_APDU_TRANSFER }, apdus);
	}

	/**
	 * 处理返回结果,返回对应的提示文字结果
	 * 
	 * @param result
	 *            APDU执行的结果
	 * @return 提示文字
	 */
	public static String getTransferResult(byte[] result) {
		String resultMsg = "没有获取返回数据";
		if (result != null && result.length > 0) {
			resultMsg = getResponseState(result[0]);
			if (result.length > 1) {
				// E.g. {0x00, 0x90, 0x00} yields the success text followed by the hex of 90 00.
				resultMsg += ",应答数据:" + FM_Bytes.bytesToHexString(Arrays.copyOfRange(result, 1, result.length));
			}
		}
		return resultMsg;
	}

	/**
	 * 获取APDU返回的结果数据
	 * 
	 * @param result
	 *            APDU执行的结果
	 * @return 数据部分
	 */
	public static byte[] getResult(byte[] result) {

		// Null is returned for a null or empty reply and for any non-success status.
		byte[] responseAPDU = null;

		if (result != null && result.length > 0 && result[0] == RESPONSE_SUCCESS) {
			responseAPDU = Arrays.copyOfRange(result, 1, result.length);
			// The end index equals responseAPDU.length, so this drops one more leading byte: a
			// reply {00,a,b,c,d} becomes {a,b,c,d}, then {b,c,d}; payloads of one or two bytes
			// stay whole.
			if (responseAPDU.length > 2) {
				responseAPDU = Arrays.copyOfRange(responseAPDU, 1, result.length - 1);
			}
		}

		return responseAPDU;
	}

	/**
	 * 处理返回结果,返回对应的提示文字
	 * 
	 * @param resultCode
	 *            APDU执行的结果Code
	 * @return 提示文字
	 */
	public static String getResponseState(byte resultCode) {
		String resultMsg = "无该返回状态";
		switch (resultCode) {
		case RESPONSE_SUCCESS:
			resultMsg = "指令执行成功";
			break;
		case RESPONSE_RESOLVE_ERR:
			resultMsg = "指令解析失败";
			break;
		case RESPONSE_HANDLER_EXCEPTION:
			resultMsg = "指令执行异常";
			break;
		default:
			resultMsg += (":" + FM_Bytes.bytesToHexString(new byte[] { resultCode }));
			break;
		}
		return resultMsg;
	}

}

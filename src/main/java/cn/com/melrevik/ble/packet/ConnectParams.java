/*
 * Holds default and adjustable connection parameters, plus log2, which Package uses to turn a
 * maximum frame length into the FLX exponent of the connect frame.
 */
package cn.com.melrevik.ble.packet;

public class ConnectParams {
	public static final int DEFAULT_TIMEOUT = 100;
	public static final int DEFAULT_MAX_LEN = 1024;
	public static final int DEFAULT_EQUIPMENT_ID = 0;
	public static final int DEFAULT_WINDOWS_COUNT = 1;
	public static final byte DEFAULT_WTX = 0;
	public static final byte DEFALUT_EID = 0;
	public static final byte DEFAULT_FLX = 0;
	public static final byte DEFAULT_MWN = 1;
	public static int PARAMS_MAX_LEN = 16;
	public static int PARAMS_TIMEOUT = 1 * 1000;
	public static int PARAMS_BODY_MSG = 1;
	public static int PARAMS_WINDOWS_COUNT = 3;
	public static byte PARAMS_EID = 0;

	/**
	 * Integer base-2 logarithm rounded down by repeated halving: 16 gives 4, 20 gives 4, and 1 or
	 * less gives 0.
	 */
	public static byte log2(int maxDataLen) {
		int count = 0;
		while (maxDataLen > 1) {
			count += 1;
			maxDataLen = maxDataLen / 2;
		}
		return (byte) (count & 0xFF);
	}
}

/*
 * Checked exception that carries only a message, plus a static helper that reverses a rolling XOR
 * over a string, one character at a time.
 */
package cn.com.melrevik;

import unnamed.a;

/**
 * <p>
 * 描述：所有异常抛出的父类，主要对异常信息进行处理
 * </p>
 */
public class FM_Exception extends Exception {

	private static final long serialVersionUID = -4590066155361981024L;


	public FM_Exception(String message) {
		super(message);
	}

	/**
	 * 以滚动异或掩码对字符串逐字符解码
	 * @param key 初始掩码(减2后使用)
	 * @param step 每个字符后掩码的增量
	 * @param encoded 待解码的字符串
	 * @return 解码后的字符串
	 */
	public static String split(int key, int step, String encoded) {
		int index = 0;
		int mask = key - 2;
		
		String result = null;
		try {
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			while (index != length) {
				// The & binds tighter than ^, so each char is XORed with (mask & 0x5F); e.g. key 5
				// and step 1 give masks 3, 4, 5 for the first three chars.
				chars[index] = (char) (mask & 0x5F ^ chars[index]);
				index++;
				mask += step;
			}
			result = String.valueOf(chars, 0, length).intern();
		} catch (a ignored) {
		}

		// Stays null when the catch branch was taken.
		return result;
	}

}

/*
 * XORs every byte into one check byte, which Package appends when encoding a frame and compares
 * when parsing; an empty array gives 0.
 */
package cn.com.melrevik.ble.packet;

public class CheckCode {
	public static final int LEN_CHECK_CODE=1;
	
	private CheckCode(){
	}
	
	
	public static byte getCheckCode(byte[] data){
		byte byteCheckCode=0;
		for(byte b:data){
			byteCheckCode^=b;
		}
		
		return byteCheckCode;
	}
	
	public static boolean isCorrected(byte[] data,byte byteCheckCode){
		return getCheckCode(data)==byteCheckCode;
	}
	
}

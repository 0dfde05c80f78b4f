/*
 * Replacement of the card vendor's SDK (cn.com.melrevik) tag utility: only the member this app
 * calls.
 */
package cn.com.melrevik.nfcos.client.libs.general.util;

import cn.com.melrevik.ble.packet.TagHelper;
import cn.com.melrevik.util.FM_Bytes;

public class TagUitl {

	/**
	 * Tag byte, length (as TagHelper.setLength writes it) and value; a null value counts as empty.
	 * (0x01, {12 34}) gives 01 02 12 34.
	 */
	public static byte[] buildTLV(byte tag, byte[] value) {
		byte[] data = value == null ? new byte[0] : value;
		return FM_Bytes.concatArrays(new byte[]{tag}, TagHelper.setLength(data.length), data);
	}
}

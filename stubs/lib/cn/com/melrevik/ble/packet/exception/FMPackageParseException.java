/*
 * Replacement of the card vendor's SDK (cn.com.melrevik) exception for a BLE packet that cannot be
 * parsed: only the member this app calls.
 */
package cn.com.melrevik.ble.packet.exception;

import cn.com.melrevik.FM_Exception;

public class FMPackageParseException extends FM_Exception {

	private static final long serialVersionUID = 1L;

	private FMPackageParseException(String message) {
		super(message);
	}

	public static FMPackageParseException buildException(String message) {
		return new FMPackageParseException(message);
	}
}

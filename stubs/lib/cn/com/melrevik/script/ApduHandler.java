/*
 * Replacement of the card vendor's SDK (cn.com.melrevik) APDU channel interface: only what the
 * present BleApduHandler classes use.
 */
package cn.com.melrevik.script;

import cn.com.melrevik.script.exception.FMScriptHandleException;

public interface ApduHandler {

	enum ApduHandlerType {
		NFC
	}

	byte[] transceive(byte[] apdu) throws FMScriptHandleException;
}

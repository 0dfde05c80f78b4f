/*
 * Replacement of the card vendor's SDK (cn.com.melrevik) exception for a failed APDU exchange: only
 * the constructor this app calls.
 */
package cn.com.melrevik.script.exception;

import cn.com.melrevik.FM_Exception;

public class FMScriptHandleException extends FM_Exception {

	private static final long serialVersionUID = 1L;

	public FMScriptHandleException(String message) {
		super(message);
	}
}

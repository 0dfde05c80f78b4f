/*
 * Replacement of the card vendor's SDK (cn.com.melrevik) external APDU channel: only the members
 * this app implements and calls. The app's subclass (ApduExternalHandlerImp) carries the APDUs to
 * the card in the watch; the card layer (CardManager) talks to the card only through this class.
 */
package cn.com.melrevik.nfcos.communication.external;

import cn.com.melrevik.util.FM_Bytes;
import cn.com.melrevik.util.log.FMLog;
import cn.com.melrevik.util.log.LogFactory;

public abstract class ApduExternalHandler {

	private static final String TAG = "ApduExternalHandler";

	private byte[] aid = new byte[0];

	/**
	 * Opens the channel to the card; true when the card answered the reset.
	 */
	public abstract boolean connect();

	public abstract boolean isConnect();

	public abstract void disConnect();

	/**
	 * Sends one command APDU and returns the card's reply (data and status word), or null when no
	 * reply came.
	 */
	public abstract byte[] handle(byte[] apdu);

	/**
	 * Chooses the card application (by AID) that the next exchanges are for; the card layer selects
	 * it after connecting.
	 */
	public void open(byte[] aid) {
		this.aid = aid == null ? new byte[0] : aid.clone();
	}

	/**
	 * The AID given to open last (empty at first).
	 */
	public byte[] getAid() {
		return aid.clone();
	}

	public byte[] transceive(byte[] apdu) {
		log("C-APDU " + FM_Bytes.bytesToHexString(apdu));
		byte[] response = handle(apdu);
		log("R-APDU " + (response == null ? "null" : FM_Bytes.bytesToHexString(response)));
		return response;
	}

	public void close() {
		disConnect();
	}

	private void log(String msg) {
		FMLog log = LogFactory.getInstance().getLog();
		if (log != null) {
			log.debug(TAG, msg);
		}
	}
}

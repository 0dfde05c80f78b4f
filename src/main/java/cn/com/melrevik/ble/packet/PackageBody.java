/*
 * Holds a frame body as a byte array, copied in and out with clone so callers never share the
 * internal array. Data bodies carry raw bytes; connect bodies are a TLV list built through
 * TagHelper.
 */
package cn.com.melrevik.ble.packet;

import cn.com.melrevik.ble.packet.exception.FMPackageParseException;
import cn.com.melrevik.util.FM_Bytes;

public class PackageBody {
	private static final String TAG_EID = "03";

	private static final String TAG_FLX = "02";

	private static final String TAG_MWN = "04";

	private static final String TAG_WTX = "01";

	private byte[] data = new byte[0];

	private PackageBody() {

	}

	public byte[] toData() {
		return data.clone();
	}

	public static PackageBody fromData(byte[] dataBody)
			throws FMPackageParseException {
		if (dataBody != null) {
			PackageBody body = new PackageBody();
			body.data = dataBody.clone();
			return body;
		}
		throw FMPackageParseException.buildException("包体为空");
	}

	public byte[] getData() {
		return data.clone();
	}

	public static PackageBody boxDataPackageBody(byte[] data) {
		PackageBody body = new PackageBody();
		body.data = data.clone();
		return body;
	}

	/**
	 * Appends a TLV only for a value that differs from its default (0, or 1 for mwn), in the order
	 * WTX, FLX, EID, MWN; with all defaults the body stays empty, and wtx 10 alone gives tag 01,
	 * length 01, value 0A.
	 */
	public static PackageBody boxConnectPackageBody(byte wtx, byte flx,
			byte eid, byte mwn) {
		PackageBody body = new PackageBody();

		if (wtx != 0) {
			body.data = FM_Bytes.concatArrays(body.data, new byte[][]{TagHelper.setTLV(TAG_WTX,
					new byte[] { wtx })});
		}
		if (flx != 0) {
			body.data = FM_Bytes.concatArrays(body.data, new byte[][]{TagHelper.setTLV(TAG_FLX,
					new byte[] { flx })});
		}
		if (eid != 0) {
			body.data = FM_Bytes.concatArrays(body.data, new byte[][]{TagHelper.setTLV(TAG_EID,
					new byte[] { eid })});
		}
		if (mwn != 1) {
			body.data = FM_Bytes.concatArrays(body.data, new byte[][]{TagHelper.setTLV(TAG_MWN,
					new byte[] { mwn })});
		}
		return body;
	}
}

/*
 * Builds and parses frames laid out as a length byte, a one-byte head, an optional body and an XOR
 * check byte. The box factories choose head and body for each frame type, toData serialises them,
 * and fromData reverses the layout after verifying the check byte. Heads draw sequence numbers
 * from the shared PackageSequence counter, which boxConnectPackage clears, so frames built after a
 * connect count from 1.
 */
package cn.com.melrevik.ble.packet;

import cn.com.melrevik.ble.packet.exception.FMPackageParseException;
import cn.com.melrevik.util.FM_Bytes;

public class Package {

	public PackageBody getPackageBody() {
		return packageBody;
	}

	public PackageHead getPackageHead() {
		return packageHead;
	}

	public PackageType getType() {
		return type;
	}

	PackageHead packageHead;
	PackageBody packageBody;
	PackageType type;

	private Package() {
	}

	/**
	 * Each call advances the shared sequence counter; isChanning sets bit 4 of the control byte.
	 */
	public static Package boxDataPackage(byte[] data,boolean isChanning) {
		Package pckg = new Package();
		pckg.type = PackageType.DATA;
		pckg.packageHead = PackageHead.boxDataPackageHeadSeqReset(isChanning);
		pckg.packageBody = PackageBody.boxDataPackageBody(data);
		return pckg;
	}

	/**
	 * Only values that differ from the ConnectParams defaults are encoded: timeout 1000 gives wtx
	 * 10, and maxLen 256 gives flx log2(16)=4.
	 */
	public static Package boxConnectPackage(int timeout, int maxLen,
			byte equipmentId, int windowsCount) {
		Package pckg = new Package();
		pckg.type = PackageType.CONNECT;
		byte wtx = ConnectParams.DEFAULT_WTX;
		byte flx = ConnectParams.DEFAULT_FLX;
		byte eid = ConnectParams.DEFALUT_EID;
		byte mwn = ConnectParams.DEFAULT_MWN;

		if (timeout != ConnectParams.DEFAULT_TIMEOUT)
			wtx = (byte) ((timeout / 100) & 0xFF);
		if (maxLen != ConnectParams.DEFAULT_MAX_LEN)
			flx = ConnectParams.log2(maxLen / 16);
		if (equipmentId != ConnectParams.DEFAULT_EQUIPMENT_ID)
			eid = equipmentId;
		if (windowsCount != ConnectParams.DEFAULT_WINDOWS_COUNT)
			mwn = (byte) (windowsCount & 0xFF);
		// Clearing here means the next data, ACK or ECHO frame gets sequence 1.
		PackageSequence.clearSeqence();
		pckg.packageHead = PackageHead.boxConnectPackageHead(wtx, flx, eid);
		pckg.packageBody = PackageBody.boxConnectPackageBody(wtx, flx, eid, mwn);
		return pckg;
	}

	public static Package getPackage(PackageType type) {
		Package pckg = new Package();
		pckg.type = type;
		pckg.packageHead = PackageHead.boxPackageHeadSeqReset(type);
		pckg.packageBody = null;
		return pckg;
	}

	private static final int LEN_PACKAGE_HEADER = 1;

	public byte[] toData() {
		byte[] lenHeader = new byte[1];
		byte[] head = packageHead.toData();
		byte[] body = null;
		// len counts the length byte, head and body but not the check byte, and only its low six
		// bits are kept; a 3-byte body gives 1+1+3=5 and a 6-byte frame.
		int len = LEN_PACKAGE_HEADER + head.length;
		byte[] data = head.clone();
		if (packageBody != null) {
			body = packageBody.toData();
			len += body.length;
			data = FM_Bytes.concatArrays(head, body);
		}
		lenHeader[0] = (byte) (len & 0x3F);
		byte[] checkCodes = new byte[1];
		checkCodes[0] = CheckCode.getCheckCode(data);
		return FM_Bytes.concatArrays(lenHeader, data, checkCodes);
	}

	public static Package fromData(byte[] data) throws FMPackageParseException {
		int dataIndex = 0;
		int dataLen = 0;
		int len = LEN_PACKAGE_HEADER;
		// The bit test is on the loop index, so non-empty input stops at i=0 with dataIndex 1 and
		// dataLen from the low six bits of data[0]; empty input leaves dataIndex 0 and fails
		// below.
		for (int i = 0; i < data.length; i++) {
			int index = i;
			byte indexByte = (byte) index;
			index = indexByte & 0xC0;
			if (index == 0) {
				dataIndex = i + LEN_PACKAGE_HEADER;
				dataLen = data[i] & 0x3F;
				break;
			}
		}
		if (dataIndex > 0 && dataIndex <= data.length
				&& dataLen > 0 && dataIndex <= data.length - dataLen) {
			// The check byte is the last one the length covers, e.g. dataLen 5 puts it at data[5],
			// after head and body in data[1..4].
			byte checkCode = data[dataIndex + dataLen - 1];
			byte[] dataHeadBody = FM_Bytes.copyOfRange(data, dataIndex, ((dataIndex + dataLen) - 1));
			if (CheckCode.isCorrected(dataHeadBody, checkCode)) {
				Package pckg = new Package();
				byte[] dataHead = FM_Bytes.copyOfRange(dataHeadBody, 0, len);
				pckg.packageHead = PackageHead.fromData(dataHead);
				if (pckg.packageHead == null) {
					throw FMPackageParseException
							.buildException("包头为空,包头数据:"
									+ FM_Bytes.bytesToHexString(dataHead));
				}
				pckg.type = pckg.getPackageHead().getType();
				if (dataHeadBody.length - len > 0) {
					byte[] dataBody = FM_Bytes.copyOfRange(dataHeadBody, len,
							dataHeadBody.length - len + 1);
					pckg.packageBody = PackageBody.fromData(dataBody);
					if (pckg.packageBody == null) {
						throw FMPackageParseException
								.buildException("包体为空,包体数据:"+ FM_Bytes.bytesToHexString(dataBody));
					}
				}
				return pckg;
			}else{
				throw FMPackageParseException.buildException("校验错误,校验码:"+checkCode+"|计算验证码:"+FM_Bytes.bytesToHexString(dataHeadBody));
			}
		} else {
			throw FMPackageParseException.buildException("起始位置解析失败");
		}
	}
}

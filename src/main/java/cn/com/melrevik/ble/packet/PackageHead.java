/*
 * Encodes and decodes the one-byte frame head: the control byte's upper bits select the frame type
 * and its lower bits carry a sequence number, a WTX value or connect flags. Factory methods set
 * the fields for each type, taking sequence numbers from the shared PackageSequence counter where
 * needed; toData packs the fields and fromData unpacks them, returning null for bytes it does not
 * recognise.
 */
package cn.com.melrevik.ble.packet;

public class PackageHead {
	private byte flx = 0;
	private byte eid = 0;
	private byte wtx = 0;
	private boolean isChanning = false;
	private byte packageSequence = 0;
	public static final int LEN_PACKAGE_HEADER = 1;
	public static final int INDEX_PACKAGE_HEADER_CONTROLWORD = 0;
	private PackageType type;
	/**
	 * Set only when parsing a connect response; true when bit 0 of the control byte is clear.
	 */
	private boolean isConnected=false;

	private static final byte BLOCK_CONTROL_CONNECT = (byte) 0x90;
	private static final byte BLOCK_CONTROL_DISCONNECT = (byte) 0xC0;
	private static final byte BLOCK_CONTROL_CONNECT_REQUEST = (byte) 0x90;
	private static final byte BLOCK_CONTROL_CONNECT_RESPONSE = (byte) 0x98;
	private static final byte BLOCK_CONTROL_ACK = (byte) 0xA0;
	private static final byte BLOCK_CONTROL_NAK = (byte) 0xB0;
	private static final byte BLOCK_CONTROL_WTX = (byte) 0xF0;
	private static final byte BLOCK_CONTROL_ECHO = (byte) 0x80;
	private static final byte BLOCK_DATA = 0x00;

	public static PackageHead boxPackageHead(PackageType type) {
		PackageHead head = new PackageHead();
		head.type = type;
		return head;
	}

	/**
	 * NAK repeats the current sequence number, ECHO and ACK advance the shared counter, and every
	 * other type keeps 0.
	 */
	public static PackageHead boxPackageHeadSeqReset(PackageType type) {
		PackageHead head = boxPackageHead(type);
		if (type == PackageType.NAK) {
			head.packageSequence = PackageSequence.getCurrentSeqence();
		} else if (type == PackageType.ECHO || type == PackageType.ACK) {
			head.packageSequence = PackageSequence.getNextSeqence();
		}
		return head;
	}

	public static PackageHead boxDataPackageHeadSeqReset(boolean isChanning) {
		PackageHead head = boxDataPackageHead(isChanning);
		head.packageSequence = PackageSequence.getNextSeqence();
		return head;
	}

	public static PackageHead boxWtxPackageHead(byte wtx) {
		PackageHead head = boxPackageHead(PackageType.WTX);
		head.wtx = wtx;
		return head;
	}

	public static PackageHead boxDataPackageHead(boolean isChanning) {
		PackageHead head = boxPackageHead(PackageType.DATA);
		head.isChanning = isChanning;
		return head;
	}

	public static PackageHead boxConnectPackageHead(byte wtx, byte flx,
			byte eid) {
		PackageHead head = boxPackageHead(PackageType.CONNECT);
		head.wtx = wtx;
		head.flx = flx;
		head.eid = eid;
		return head;
	}

	public byte[] toData() {
		byte[] data = new byte[LEN_PACKAGE_HEADER];
		byte ctrlByte = (byte) 0x00;
		// Connect flags add into the low three bits of 0x90: wtx +1, flx +2, eid +4, so wtx and
		// eid set give 0x95; mwn appears only in the body.
		if (this.type == PackageType.CONNECT) {
			ctrlByte = BLOCK_CONTROL_CONNECT;
			if (wtx != 0) {
				ctrlByte = (byte) (ctrlByte + 1);
			}
			if (flx != 0) {
				ctrlByte = (byte) (ctrlByte + 2);
			}
			if (eid != 0) {
				ctrlByte = (byte) (ctrlByte + 4);
			}
		} else if (this.type == PackageType.DATA) {
			ctrlByte = BLOCK_DATA;
			if (isChanning) {
				ctrlByte = (byte) (ctrlByte + 0x10);
			}
			ctrlByte = (byte) (ctrlByte + (packageSequence & 0x0F));
		} else if (this.type == PackageType.WTX) {
			ctrlByte = BLOCK_CONTROL_WTX;
			ctrlByte = (byte) (ctrlByte + (wtx));
		} else if (this.type == PackageType.DISCONNECT) {
			ctrlByte = BLOCK_CONTROL_DISCONNECT;
		} else {
			// ACK, NAK and ECHO carry the sequence in the low nibble, e.g. ACK with sequence 5
			// gives 0xA5.
			if (this.type == PackageType.ACK) {
				ctrlByte = BLOCK_CONTROL_ACK;
			} else if (this.type == PackageType.NAK) {
				ctrlByte = BLOCK_CONTROL_NAK;
			} else if (this.type == PackageType.ECHO) {
				ctrlByte = BLOCK_CONTROL_ECHO;
			}
			ctrlByte = (byte) (ctrlByte + (packageSequence & 0x0F));
		}
		data[0] = ctrlByte;
		return data.clone();
	}

	/**
	 * Checks run in order: bit 7 clear means DATA; high nibble 0xC yields DISCONNECT only for
	 * exactly 0xC0; top five bits 0x98 (0x98–0x9F) mean a connect response; high nibble 0xF means
	 * WTX with its low nibble; high nibble 0xA, 0xB or 0x8 means ACK, NAK or ECHO with a sequence.
	 * Anything else, such as 0x90–0x97, 0xD0 or 0xE0, or an array not exactly one byte long, gives
	 * null.
	 */
	public static PackageHead fromData(byte[] data) {
		PackageHead head = null;
		if (data != null && data.length == LEN_PACKAGE_HEADER) {
			byte ctrlByte = data[0];
			// Each masked value is cast back to byte so it compares equal to the negative byte
			// constants such as (byte) 0xC0.
			byte checkBit = (byte) (ctrlByte & 0x80);
			if (checkBit == BLOCK_DATA) {
				boolean isSbit = (ctrlByte & 0x10) == 0x10;
				head = boxDataPackageHead(isSbit);
				head.packageSequence = (byte) (ctrlByte & 0x0F);
			} else {
				byte disConnectCheck = (byte) (ctrlByte & 0xF0);
				if (disConnectCheck == BLOCK_CONTROL_DISCONNECT) {
					if (ctrlByte==BLOCK_CONTROL_DISCONNECT)
						head = boxPackageHead(PackageType.DISCONNECT);
				} else {
					byte connectCheck = (byte) (ctrlByte & 0xF8);
					if (connectCheck == BLOCK_CONTROL_CONNECT_RESPONSE) {
						head = boxPackageHead(PackageType.CONNECT);
						head.isConnected=(ctrlByte&0x01)==0;
					} else {
						byte wtxCheck = (byte) (ctrlByte & 0xF0);
						if (wtxCheck == BLOCK_CONTROL_WTX) {
							head = boxWtxPackageHead((byte) (ctrlByte & 0x0F));
						} else {
							byte typeCheck = (byte) (ctrlByte & 0xF0);
							PackageType type = null;
							if (typeCheck == BLOCK_CONTROL_ACK) {
								type = PackageType.ACK;
							} else if (typeCheck == BLOCK_CONTROL_NAK) {
								type = PackageType.NAK;
							} else if (typeCheck == BLOCK_CONTROL_ECHO) {
								type = PackageType.ECHO;
							}
							if (type != null) {
								head = boxPackageHead(type);
								head.packageSequence = (byte) (ctrlByte & 0x0F);
							}
						}
					}
				}
			}
		}
		return head;
	}

	public PackageType getType() {
		return type;
	}

	public int getSeqence() {
		return packageSequence;
	}
	public boolean isConnected(){
		return this.isConnected;
	}

	public boolean isChanning(){
		return this.isChanning;
	}
	
	/**
	 * Scales wtx by 100, the inverse of the division in Package.boxConnectPackage, so wtx 10 gives
	 * 1000.
	 */
	public int getWtx(){
		return wtx*100;
	}

}

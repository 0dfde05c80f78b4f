/*
 * Replacement of the card vendor's SDK (cn.com.melrevik) card layer for the transit card's e-purse
 * application: the members this app calls and those the SDK replacement uses. It reads the card and
 * loads it by exchanging standard ISO 7816 / PBOC e-purse APDUs through the ApduExternalHandler
 * (in this app ApduExternalHandlerImp, which carries them to the card in the watch):
 *   SELECT by AID          00 A4 04 00 Lc AID            (the AID given to the handler's open)
 *   GET BALANCE            80 5C 00 02 04                -> balance (4 bytes, fen)
 *   READ BINARY SFI 0x15   00 B0 95 00 1E                -> application data; bytes 10-19 are the
 *                                                           application number
 *   READ RECORD SFI 0x18   00 B2 nn C4 17 (nn = 1..10)   -> transaction record (23 bytes), 6A 83
 *                                                           after the last one
 *   INITIALIZE FOR LOAD    80 50 00 02 0B 01 amount(4) terminal(6) 10
 *   CREDIT FOR LOAD        80 52 00 00 0B date(4) time(3) MAC2(4) 04
 * Every read connects the handler, selects the application, exchanges and closes the handler.
 */
package cn.com.melrevik.tsm.business.card.base;

import cn.com.melrevik.nfcos.communication.external.ApduExternalHandler;
import cn.com.melrevik.tsm.business.bean.CardAppRecord;
import cn.com.melrevik.tsm.business.enums.EnumCardAppStatus;
import cn.com.melrevik.tsm.business.enums.EnumTradeType;
import cn.com.melrevik.tsm.business.exception.BusinessException;
import cn.com.melrevik.util.FM_Bytes;
import cn.com.melrevik.util.FM_CN;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class CardManager {

	private static final byte[] GET_BALANCE = new byte[]{(byte) 0x80, 0x5C, 0x00, 0x02, 0x04};
	private static final byte[] READ_APP_DATA = new byte[]{0x00, (byte) 0xB0, (byte) 0x95, 0x00, 0x1E};
	private static final int APP_NO_OFFSET = 10;
	private static final int APP_NO_LENGTH = 10;

	// READ RECORD P2: SFI 0x18 in the high five bits, 100b = record number in P1
	private static final byte RECORD_P2 = (byte) ((0x18 << 3) | 0x04);
	private static final int RECORD_LENGTH = 23;
	private static final int RECORD_COUNT = 10;

	private static final byte LOAD_KEY_INDEX = 0x01;
	// The stand-in service holds no issuer keys, so it cannot compute MAC2 and sends zeros.
	private static final byte[] MAC2 = new byte[4];

	private ApduExternalHandler apduHandler = null;

	public void setApduHandler(ApduExternalHandler apduHandler) {
		this.apduHandler = apduHandler;
	}

	/**
	 * Called inside a session where the application is already selected: installed when its
	 * application data can be read.
	 */
	public EnumCardAppStatus getStatus() {
		byte[] response = apduHandler.transceive(READ_APP_DATA);
		return FM_Bytes.isEnd9000(response) ? EnumCardAppStatus.STATUS_INSTALL : EnumCardAppStatus.STATUS_NO_APP;
	}

	/**
	 * The e-purse balance in fen.
	 */
	public int getBalance() throws BusinessException {
		begin();
		try {
			return readBalance();
		} finally {
			apduHandler.close();
		}
	}

	public byte[] getAppNo() throws BusinessException {
		begin();
		try {
			return readAppNo();
		} finally {
			apduHandler.close();
		}
	}

	/**
	 * The number printed on the card: the application number's BCD digits.
	 */
	public String getFaceID() throws BusinessException {
		return FM_CN.bcdBytesToString(getAppNo());
	}

	/**
	 * The card's transaction log, newest first. Each record gives serial(2) overdraft(3) amount(4)
	 * type(1) terminal(6) date(4, BCD yyyyMMdd) time(3, BCD HHmmss); the balance after each trade is
	 * worked back from the present balance.
	 */
	public List<CardAppRecord> getRecords() throws BusinessException {
		List<CardAppRecord> records = new ArrayList<CardAppRecord>();
		begin();
		try {
			int balance = readBalance();
			for (int i = 1; i <= RECORD_COUNT; i++) {
				byte[] response = apduHandler.transceive(new byte[]{0x00, (byte) 0xB2, (byte) i, RECORD_P2, RECORD_LENGTH});
				if (response != null && response.length == 2
						&& response[0] == 0x6A && response[1] == (byte) 0x83) {
					break;
				}
				byte[] record = check(response, "READ RECORD " + i);
				if (record.length < RECORD_LENGTH) {
					throw new BusinessException("交易记录长度错误:" + FM_Bytes.bytesToHexString(record),
							BusinessException.ErrorMessage.local_apdu_reponse_invalid);
				}
				int amount = toInt(record, 5, 4);
				EnumTradeType type = EnumTradeType.fromId(record[9] & 0xFF);
				String date = FM_Bytes.bytesToHexString(Arrays.copyOfRange(record, 16, 20));
				String time = FM_Bytes.bytesToHexString(Arrays.copyOfRange(record, 20, 23));
				records.add(new CardAppRecord(type, amount, balance, date, time));
				if (type == EnumTradeType.onlineRecharge || type == EnumTradeType.recharge) {
					balance -= amount;
				} else {
					balance += amount;
				}
			}
		} finally {
			apduHandler.close();
		}
		return records;
	}

	/**
	 * Loads amount (fen) onto the e-purse as the service commands it. Throws with
	 * local_load_result_unknown when CREDIT FOR LOAD got no reply (the card may or may not be
	 * loaded); any other exception means the card was not loaded.
	 */
	public void load(int amount, byte[] terminalId, Date time) throws BusinessException {
		begin();
		try {
			check(apduHandler.transceive(FM_Bytes.concatArrays(new byte[]{(byte) 0x80, 0x50, 0x00, 0x02, 0x0B, LOAD_KEY_INDEX},
					FM_Bytes.intToBytes(amount, 4), terminalId, new byte[]{0x10})), "INITIALIZE FOR LOAD");
			byte[] date = FM_CN.string2Bcd(new SimpleDateFormat("yyyyMMdd").format(time));
			byte[] clock = FM_CN.string2Bcd(new SimpleDateFormat("HHmmss").format(time));
			byte[] response = apduHandler.transceive(FM_Bytes.concatArrays(new byte[]{(byte) 0x80, 0x52, 0x00, 0x00, 0x0B},
					date, clock, MAC2, new byte[]{0x04}));
			if (response == null) {
				throw new BusinessException("圈存无应答", BusinessException.ErrorMessage.local_load_result_unknown);
			}
			check(response, "CREDIT FOR LOAD");
		} finally {
			apduHandler.close();
		}
	}

	/**
	 * Connects the handler and selects the application given to its open.
	 */
	private void begin() throws BusinessException {
		if (apduHandler == null) {
			throw new BusinessException("APDU通道为空", BusinessException.ErrorMessage.local_business_apdu_handler_null);
		}
		if (!apduHandler.connect()) {
			throw new BusinessException("卡片连接失败", BusinessException.ErrorMessage.business_1920_unknow);
		}
		try {
			byte[] aid = apduHandler.getAid();
			check(apduHandler.transceive(FM_Bytes.concatArrays(new byte[]{0x00, (byte) 0xA4, 0x04, 0x00, (byte) aid.length}, aid)),
					"SELECT " + FM_Bytes.bytesToHexString(aid));
		} catch (BusinessException e) {
			apduHandler.close();
			throw e;
		}
	}

	private int readBalance() throws BusinessException {
		byte[] data = check(apduHandler.transceive(GET_BALANCE), "GET BALANCE");
		if (data.length < 4) {
			throw new BusinessException("余额长度错误:" + FM_Bytes.bytesToHexString(data),
					BusinessException.ErrorMessage.local_apdu_reponse_invalid);
		}
		return toInt(data, 0, 4);
	}

	private byte[] readAppNo() throws BusinessException {
		byte[] data = check(apduHandler.transceive(READ_APP_DATA), "READ BINARY 15");
		if (data.length < APP_NO_OFFSET + APP_NO_LENGTH) {
			throw new BusinessException("应用数据长度错误:" + FM_Bytes.bytesToHexString(data),
					BusinessException.ErrorMessage.local_apdu_reponse_invalid);
		}
		return Arrays.copyOfRange(data, APP_NO_OFFSET, APP_NO_OFFSET + APP_NO_LENGTH);
	}

	/**
	 * The reply's data without the status word; throws unless it ends with 90 00.
	 */
	private static byte[] check(byte[] response, String command) throws BusinessException {
		if (!FM_Bytes.isEnd9000(response)) {
			throw new BusinessException(command + " 应答:" + (response == null ? "无" : FM_Bytes.bytesToHexString(response)),
					BusinessException.ErrorMessage.local_apdu_reponse_invalid);
		}
		return Arrays.copyOfRange(response, 0, response.length - 2);
	}

	private static int toInt(byte[] data, int offset, int length) {
		int value = 0;
		for (int i = offset; i < offset + length; i++) {
			value = (value << 8) | (data[i] & 0xFF);
		}
		return value;
	}
}

/*
 * A transit card for the watch stand-in (host glue, not part of the app): the card in the watch's
 * secure element that the app reaches over the fff6 channel. Give it to the watch with
 * watch.setApduResponder(card). It holds the SEID, the e-purse balance (fen), the application
 * number and the transaction records, and answers the commands the app's card layer sends:
 *   (empty APDU)           the two SEID reads of the app (their commands are hidden strings that
 *                          stay empty): the chip data, SEID in bytes 15-18 and 23-26
 *   SELECT by AID          00 A4 04 00 Lc AID       90 00 for the transit application, else 6A 82
 *   GET BALANCE            80 5C 00 02 04           balance (4 bytes, big-endian)
 *   READ BINARY SFI 0x15   00 B0 95 00 Le           application data, number in bytes 10-19
 *   READ RECORD SFI 0x18   00 B2 nn C4 17           record nn (1 the newest), 6A 83 after the last
 *   INITIALIZE FOR LOAD    80 50 00 02 0B key amount(4) terminal(6) [Le]
 *                          old balance(4) serial(2) key version, algorithm, random(4), MAC1(4)
 *   CREDIT FOR LOAD        80 52 00 00 0B date(4) time(3) MAC2(4) [Le]
 *                          the balance grows by the amount, a load record goes first; TAC(4)
 * A record: serial(2) overdraft(3) amount(4) type(1) terminal(6) date(4 BCD) time(3 BCD); types as
 * the card layer reads them (01 online load, 02 load, 03 bus, 05 subway...). The card holds the
 * last ten. Without keys it checks no MAC and gives zeros for MAC1 and TAC.
 */
package com.fendaza.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TransitCard implements WatchStandIn.ApduResponder {

	public static final byte[] AID = new byte[] { (byte) 0xA0, 0x00, 0x00, 0x00, 0x03, (byte) 0x86, (byte) 0x98, 0x07, 0x01 };
	static final int LOAD = 0x02;
	private static final int RECORDS = 10;
	private static final byte[] OK = new byte[] { (byte) 0x90, 0x00 };

	private final byte[] seid;
	private final byte[] appNo;
	private int balance;
	private int serial;
	/** Newest first. */
	private final List<byte[]> records = new ArrayList<byte[]>();
	/** The load INITIALIZE FOR LOAD began: amount and terminal; null when none. */
	private byte[] load;

	/** seid: 16 hex digits; balance in fen; appNo: the 20 digits of the application number. */
	public TransitCard(String seid, int balance, String appNo) {
		this.seid = hex(seid);
		this.balance = balance;
		this.appNo = hex(appNo);
	}

	public synchronized int balance() {
		return balance;
	}

	/** A trade done before the run, as the newest record (the balance is the one given). */
	public synchronized void addRecord(int type, int amount, String date, String time) {
		record(type, amount, new byte[6], hex(date), hex(time));
	}

	@Override
	public synchronized byte[] reply(byte[] apdu) {
		byte[] pending = load;
		load = null;
		if (apdu.length == 0) {
			byte[] data = new byte[27];
			System.arraycopy(seid, 0, data, 15, 4);
			System.arraycopy(seid, 4, data, 23, 4);
			return ok(data);
		}
		if (apdu.length < 5) {
			return sw(0x6700);
		}
		int command = (apdu[0] & 0xFF) << 8 | (apdu[1] & 0xFF);
		int p1p2 = (apdu[2] & 0xFF) << 8 | (apdu[3] & 0xFF);
		int lc = apdu[4] & 0xFF;
		switch (command) {
		case 0x00A4:
			if (p1p2 != 0x0400 || apdu.length < 5 + lc) {
				return sw(0x6A86);
			}
			return Arrays.equals(Arrays.copyOfRange(apdu, 5, 5 + lc), AID) ? OK.clone() : sw(0x6A82);
		case 0x805C:
			return p1p2 == 0x0002 ? ok(int4(balance)) : sw(0x6A86);
		case 0x00B0:
			if (p1p2 != 0x9500) {
				return sw(0x6A82);
			}
			byte[] data = new byte[30];
			System.arraycopy(appNo, 0, data, 10, 10);
			return ok(Arrays.copyOf(data, Math.min(lc == 0 ? 30 : lc, 30)));
		case 0x00B2:
			if ((p1p2 & 0xFF) != 0xC4) {
				return sw(0x6A82);
			}
			int number = p1p2 >> 8;
			return number >= 1 && number <= records.size() ? ok(records.get(number - 1)) : sw(0x6A83);
		case 0x8050:
			if (p1p2 != 0x0002 || lc != 0x0B || apdu.length < 16) {
				return sw(0x6A86);
			}
			load = Arrays.copyOfRange(apdu, 6, 16);
			byte[] init = new byte[16];
			System.arraycopy(int4(balance), 0, init, 0, 4);
			init[4] = (byte) (serial >> 8);
			init[5] = (byte) serial;
			init[6] = 0x01;
			return ok(init);
		case 0x8052:
			if (p1p2 != 0x0000 || lc != 0x0B || apdu.length < 16) {
				return sw(0x6A86);
			}
			if (pending == null) {
				return sw(0x6985);
			}
			int amount = (int) u32(pending, 0);
			balance += amount;
			record(LOAD, amount, Arrays.copyOfRange(pending, 4, 10), Arrays.copyOfRange(apdu, 5, 9),
					Arrays.copyOfRange(apdu, 9, 12));
			return ok(new byte[4]);
		default:
			return sw(0x6D00);
		}
	}

	private void record(int type, int amount, byte[] terminal, byte[] date, byte[] time) {
		byte[] record = new byte[23];
		serial++;
		record[0] = (byte) (serial >> 8);
		record[1] = (byte) serial;
		System.arraycopy(int4(amount), 0, record, 5, 4);
		record[9] = (byte) type;
		System.arraycopy(terminal, 0, record, 10, 6);
		System.arraycopy(date, 0, record, 16, 4);
		System.arraycopy(time, 0, record, 20, 3);
		records.add(0, record);
		if (records.size() > RECORDS) {
			records.remove(RECORDS);
		}
	}

	private static byte[] ok(byte[] data) {
		byte[] reply = Arrays.copyOf(data, data.length + 2);
		reply[data.length] = (byte) 0x90;
		return reply;
	}

	private static byte[] sw(int sw) {
		return new byte[] { (byte) (sw >> 8), (byte) sw };
	}

	private static byte[] int4(long value) {
		return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
	}

	private static long u32(byte[] data, int at) {
		return ((long) (data[at] & 0xFF) << 24) | ((data[at + 1] & 0xFF) << 16) | ((data[at + 2] & 0xFF) << 8)
				| (data[at + 3] & 0xFF);
	}

	/** Hex digits (BCD digits are the same) to bytes. */
	private static byte[] hex(String digits) {
		byte[] bytes = new byte[digits.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}

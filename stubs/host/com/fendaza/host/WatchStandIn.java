/*
 * The watch stand-in (host glue, not part of the app): a plain stand-in for the sports watch, which
 * the app meets through Robolectric's Bluetooth shadows, as on a phone: the adapter is on, an LE
 * scan finds the watch, connectGatt reaches it, and its one service holds the characteristics the
 * app picks by UUID (fff1 the app writes, fff2 the watch indicates on, fff6 the transit-card
 * channel, both ways). It takes what the app writes (frames of FE 01, length, cmdId, seq, body,
 * in 20-byte pieces) and answers through the app's BluetoothGattCallback
 * (onCharacteristicChanged), from the data the run or test gives it. Everything it does runs on
 * the main looper: a test idles the main looper (Session.waitFor) to let the talk go on.
 *
 * API
 *   WatchStandIn watch = WatchStandIn.start("C8:0F:10:A1:B2:C3");
 *       Puts a watch with this address (upper case, as Android gives it) in range. Call it at the
 *       start of a test, before the app makes its BluetoothLeManager.
 *   What the watch holds, set before the app talks to it:
 *       model ("KW9" keeps the link after a sync, "KW2" lets the app drop it), version (firmware),
 *       battery (percent), alarmEnable/alarmHour/alarmMinute (sent with the battery),
 *       addAlarm(index, days, hour, minute) (the alarm list of newer firmware),
 *       addRecord(endSeconds, steps, type) (records not yet synced; the first starts at
 *       recordsStart(seconds), each next one at the end of the one before; types as the app
 *       stores them: 1/10 walk, 11 run, 2/9 sleep...), advertising (false: scans do not find it).
 *   What the watch got: commands() (bodies of the app's own commands, cmdId 4005), time() (the
 *       seconds the app set), rom() (a firmware image, once whole and its CRC16 right), picture()
 *       (the 384 bytes of a splash picture, once all pieces came), isConnected().
 *   Hook for the transit card:
 *       setApduResponder(ApduResponder): the transit card behind fff6. The app's reset (the CCCD
 *           of fff6 switched on) gets the cmdId 100 answer; each APDU (cmdId 1) goes to the
 *           responder and its reply comes back as cmdId 101 (no responder: no reply).
 * The talk of a sync: the app switches on fff2's indications; the watch asks auth (10001) and init
 * (10003), then sends the time request (10002 type 8 with the model); after the app's time (type 3)
 * it sends its records in blocks (type 13, each with block number and count), the version (type
 * 1) and, unless the app offers a firmware (type 4: then the watch pulls it in chunks, type 6/7),
 * the battery (type 2). Its own answers to 4005 commands: alarm, alarm list entry and seat remind
 * (1E 01 / 1E 03 / 1E 0A x) are kept and confirmed, the alarm list read (22 03) is answered with
 * the list, the picture area (24 x) is opened or cleared and each picture piece (25) confirmed;
 * the others need no answer.
 */
package com.fendaza.host;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

public class WatchStandIn implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {

	public static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	public static final UUID WRITE = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	public static final UUID NOTIFY = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	public static final UUID CARD = UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb");
	public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/** The app's own commands (both ways). */
	public static final int COMMAND = 4005;
	static final int AUTH = 10001;
	static final int DATA = 10002;
	static final int INIT = 10003;
	static final int AUTH_REPLY = 20001;
	static final int DATA_REPLY = 20002;
	static final int INIT_REPLY = 20003;
	static final int CARD_APDU = 1;
	static final int CARD_RESET_REPLY = 100;
	static final int CARD_APDU_REPLY = 101;
	/** Bytes per notification, as over the air. */
	private static final int PIECE = 20;
	/** Records per type-13 frame: a frame must stay within the app's 1024-byte buffer. */
	private static final int RECORDS_PER_BLOCK = 100;
	/** Bytes asked per firmware chunk. */
	private static final int ROM_CHUNK = 512;

	/** The transit card: the reply (R-APDU) to a command APDU. */
	public interface ApduResponder {
		byte[] reply(byte[] apdu);
	}

	public String model = "KW9";
	public int version = 45;
	public int battery = 80;
	public int alarmEnable;
	public int alarmHour;
	public int alarmMinute;
	public boolean advertising = true;

	private final String mac;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final BluetoothGattService service;
	private final BluetoothGattCharacteristic writeChar;
	private final BluetoothGattCharacteristic notifyChar;
	private final BluetoothGattCharacteristic cardChar;
	private BluetoothDevice device;
	private BluetoothGatt gatt;
	private BluetoothGattCallback app;
	private ApduResponder apduResponder;

	private final ByteArrayOutputStream fromApp = new ByteArrayOutputStream();
	private final ByteArrayOutputStream fromAppCard = new ByteArrayOutputStream();
	private final List<byte[]> commands = new ArrayList<byte[]>();
	private int seq;
	private long time;
	/** The alarm list: {index, days, hour, minute} each. */
	private final List<byte[]> alarms = new ArrayList<byte[]>();

	/** Records not synced yet: {end (s), steps, type}. */
	private final List<long[]> records = new ArrayList<long[]>();
	private long recordsStart;
	private int blockSent;
	private int block;
	private int blocks;

	private byte[] romBuffer;
	private int romCrc;
	private int romOffset;
	private byte[] rom;

	private final byte[] pictureBuffer = new byte[384];
	private int pictureBytes;
	private byte[] picture;

	private WatchStandIn(String mac) {
		this.mac = mac;
		service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		writeChar = new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE
				| BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		notifyChar = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY
				| BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_READ);
		notifyChar.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
		cardChar = new BluetoothGattCharacteristic(CARD, BluetoothGattCharacteristic.PROPERTY_WRITE
				| BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
		cardChar.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(writeChar);
		service.addCharacteristic(notifyChar);
		service.addCharacteristic(cardChar);
	}

	/** Puts a watch with this address in range of the phone (see the API above). */
	public static WatchStandIn start(String mac) {
		final WatchStandIn watch = new WatchStandIn(mac);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
		shadowAdapter.setEnabled(true);
		watch.device = adapter.getRemoteDevice(mac);
		ShadowBluetoothDevice shadowDevice = Shadow.extract(watch.device);
		shadowDevice.setGattConnectionInterceptor(watch);
		// The shadow keeps the running scans in a set and tells no one of a new one: a set that
		// answers each scan as the watch's advertising would.
		Set<BluetoothAdapter.LeScanCallback> scans = new LinkedHashSet<BluetoothAdapter.LeScanCallback>() {
			@Override
			public boolean add(final BluetoothAdapter.LeScanCallback scan) {
				watch.main.post(new Runnable() {
					@Override
					public void run() {
						if (watch.advertising && contains(scan)) {
							Shadow.<ShadowBluetoothDevice> extract(watch.device).setName(watch.model);
							scan.onLeScan(watch.device, -60, new byte[0]);
						}
					}
				});
				return super.add(scan);
			}
		};
		ReflectionHelpers.setField(shadowAdapter, "leScanCallbacks", scans);
		return watch;
	}

	public synchronized void recordsStart(long seconds) {
		recordsStart = seconds;
	}

	public synchronized void addRecord(long endSeconds, int steps, int type) {
		records.add(new long[] { endSeconds, steps, type });
	}

	/** Sets the list entry of this index, as the app's 1E 03 does; a new index is added. */
	public synchronized void addAlarm(int index, int days, int hour, int minute) {
		byte[] alarm = { (byte) index, (byte) days, (byte) hour, (byte) minute };
		for (int i = 0; i < alarms.size(); i++) {
			if (alarms.get(i)[0] == alarm[0]) {
				alarms.set(i, alarm);
				return;
			}
		}
		alarms.add(alarm);
	}

	public synchronized void setApduResponder(ApduResponder responder) {
		apduResponder = responder;
	}

	public synchronized boolean isConnected() {
		return gatt != null && Shadow.<ShadowBluetoothGatt> extract(gatt).isConnected();
	}

	public synchronized List<byte[]> commands() {
		return new ArrayList<byte[]>(commands);
	}

	/** The phone's time the app set (seconds since 1970), or 0. */
	public synchronized long time() {
		return time;
	}

	public synchronized byte[] rom() {
		return rom;
	}

	public synchronized byte[] picture() {
		return picture;
	}

	/** Sends one of the app's own commands (cmdId 4005) to the app. */
	private void sendCommand(byte[] fac) {
		send(notifyChar, COMMAND, fac);
	}

	@Override
	public synchronized void onNewGattConnection(BluetoothGatt newGatt) {
		gatt = newGatt;
		ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
		app = shadowGatt.getGattCallback();
		shadowGatt.addDiscoverableService(service);
		shadowGatt.allowCharacteristicNotification(notifyChar);
		shadowGatt.allowCharacteristicNotification(cardChar);
		shadowGatt.setGattCallback(new Tap(app));
		fromApp.reset();
		fromAppCard.reset();
		// Reported later, as a radio would: reported inside connectGatt, the app would take its own
		// "connecting" for the state after it.
		final BluetoothGatt connecting = gatt;
		main.post(new Runnable() {
			@Override
			public void run() {
				Shadow.<ShadowBluetoothGatt> extract(connecting).notifyConnection(mac);
			}
		});
	}

	/** Sees what the app writes before the app's callback goes on with the next piece. */
	private class Tap extends BluetoothGattCallback {
		private final BluetoothGattCallback app;

		Tap(BluetoothGattCallback app) {
			this.app = app;
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			app.onConnectionStateChange(gatt, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			app.onServicesDiscovered(gatt, status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			app.onCharacteristicRead(gatt, characteristic, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			written(characteristic, characteristic.getValue());
			app.onCharacteristicWrite(gatt, characteristic, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			switchedOn(descriptor.getCharacteristic(), descriptor.getValue());
			app.onDescriptorWrite(gatt, descriptor, status);
		}
	}

	private synchronized void written(BluetoothGattCharacteristic characteristic, byte[] piece) {
		boolean card = characteristic.getUuid().equals(CARD);
		ByteArrayOutputStream buffer = card ? fromAppCard : fromApp;
		buffer.write(piece, 0, piece.length);
		byte[] data = buffer.toByteArray();
		if (data.length < 8 || data.length < u16(data, 2)) {
			return;
		}
		buffer.reset();
		final byte[] frame = Arrays.copyOf(data, u16(data, 2));
		if (card) {
			main.post(new Runnable() {
				@Override
				public void run() {
					cardFrame(frame);
				}
			});
			return;
		}
		if (u16(frame, 4) == COMMAND) {
			commands.add(Arrays.copyOfRange(frame, 8, frame.length));
		}
		main.post(new Runnable() {
			@Override
			public void run() {
				frame(frame);
			}
		});
	}

	private void switchedOn(BluetoothGattCharacteristic characteristic, byte[] value) {
		if (characteristic.getUuid().equals(NOTIFY) && Arrays.equals(value, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
			main.post(new Runnable() {
				@Override
				public void run() {
					send(notifyChar, AUTH, new byte[0]);
				}
			});
		} else if (characteristic.getUuid().equals(CARD) && Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
			main.post(new Runnable() {
				@Override
				public void run() {
					send(cardChar, CARD_RESET_REPLY, new byte[0]);
				}
			});
		}
	}

	/** A whole frame the app wrote on fff1. */
	private void frame(byte[] frame) {
		byte[] body = Arrays.copyOfRange(frame, 8, frame.length);
		switch (u16(frame, 4)) {
		case AUTH_REPLY:
			send(notifyChar, INIT, new byte[0]);
			break;
		case INIT_REPLY:
			sendData(new byte[] { 0, 8, (byte) model.charAt(0), (byte) model.charAt(1), (byte) model.charAt(2) });
			break;
		case DATA_REPLY:
			dataReply(body);
			break;
		case COMMAND:
			command(body);
			break;
		default:
			break;
		}
	}

	/** The app's reply to the watch's last data frame: what the watch sends next. */
	private void dataReply(byte[] fac) {
		switch (fac[1]) {
		case 3: // the time: the sync starts
			synchronized (this) {
				time = u32(fac, 2);
				blocks = (records.size() + RECORDS_PER_BLOCK - 1) / RECORDS_PER_BLOCK;
				block = 0;
			}
			sendRecordsOrVersion();
			break;
		case 13: // a block of records taken
			synchronized (this) {
				if (blockSent > 0) {
					recordsStart = records.get(blockSent - 1)[0];
					records.subList(0, blockSent).clear();
					blockSent = 0;
				}
			}
			sendRecordsOrVersion();
			break;
		case 1: // the version taken, no firmware offered
			sendData(new byte[] { 0, 2, (byte) battery, 0, 0, 0, (byte) alarmEnable, (byte) alarmHour, (byte) alarmMinute });
			break;
		case 4: // a firmware offered: size, CRC16
			synchronized (this) {
				romBuffer = new byte[(int) u32(fac, 2)];
				romCrc = u16(fac, 6);
				romOffset = 0;
				rom = null;
			}
			askRom();
			break;
		case 7: // a firmware chunk: size, offset, data
			int size = (int) u32(fac, 2);
			int offset = (int) u32(fac, 6);
			synchronized (this) {
				System.arraycopy(fac, 10, romBuffer, offset, size);
				romOffset = offset + size;
				if (romOffset >= romBuffer.length) {
					if (crc16(romBuffer) == romCrc) {
						rom = romBuffer;
					}
					return;
				}
			}
			askRom();
			break;
		default:
			break;
		}
	}

	private void sendRecordsOrVersion() {
		byte[] fac;
		synchronized (this) {
			int count = Math.min(records.size(), RECORDS_PER_BLOCK);
			if (count == 0) {
				fac = null;
			} else {
				fac = new byte[8 + count * 8 + 4];
				fac[1] = 13;
				put16(fac, 2, count);
				put32(fac, 4, recordsStart);
				for (int i = 0; i < count; i++) {
					long[] record = records.get(i);
					put32(fac, 8 + i * 8, record[0]);
					put16(fac, 12 + i * 8, (int) record[1]);
					put16(fac, 14 + i * 8, (int) record[2]);
				}
				block++;
				put16(fac, 8 + count * 8, block);
				put16(fac, 10 + count * 8, Math.max(blocks, block));
				blockSent = count;
			}
		}
		if (fac == null) {
			sendData(new byte[] { 0, 1, (byte) (version >> 8), (byte) version, (byte) model.charAt(0),
					(byte) model.charAt(1), (byte) model.charAt(2) });
		} else {
			sendData(fac);
		}
	}

	/** Asks the next firmware chunk: 8 bytes the app does not read, offset, size. */
	private void askRom() {
		byte[] fac = new byte[18];
		fac[1] = 6;
		synchronized (this) {
			put32(fac, 10, romOffset);
			put32(fac, 14, Math.min(ROM_CHUNK, romBuffer.length - romOffset));
		}
		sendData(fac);
	}

	/** One of the app's own commands: the watch's own answers. */
	private void command(byte[] fac) {
		switch (fac[1]) {
		case 30: // 1E: alarm (01), alarm list entry (03), screen (04, no answer), seat remind (0A x)
			if (fac[2] == 0x01 || fac[2] == 0x03) {
				synchronized (this) {
					if (fac[2] == 0x03) {
						addAlarm(fac[4], fac[5], fac[6], fac[7]);
					} else {
						alarmEnable = fac[3]; // 0: off, without a time
						if (fac.length > 5) {
							alarmHour = fac[4];
							alarmMinute = fac[5];
						}
					}
				}
				sendCommand(new byte[] { 0, 30, fac[2] });
			} else if (fac[2] == 0x0A) {
				sendCommand(new byte[] { 0, 30, 0x0A, fac[3] });
			}
			break;
		case 34: // 22 03: the alarm list read: count, then the entries
			if (fac[2] == 0x03) {
				byte[] list;
				synchronized (this) {
					list = new byte[4 + 4 * alarms.size()];
					list[3] = (byte) alarms.size();
					for (int i = 0; i < alarms.size(); i++) {
						System.arraycopy(alarms.get(i), 0, list, 4 + 4 * i, 4);
					}
				}
				list[1] = 34;
				list[2] = 3;
				sendCommand(list);
			}
			break;
		case 36: // 24: picture area opened (01) or cleared
			synchronized (this) {
				pictureBytes = 0;
				if (fac[2] != 0x01) {
					picture = null;
				}
			}
			sendCommand(new byte[] { 0, 36, fac[2] });
			break;
		case 37: // 25: a picture piece: offset, 48 bytes
			synchronized (this) {
				int offset = (int) u32(fac, 2);
				System.arraycopy(fac, 6, pictureBuffer, offset, fac.length - 6);
				pictureBytes += fac.length - 6;
				if (pictureBytes >= pictureBuffer.length) {
					picture = pictureBuffer.clone();
				}
			}
			sendCommand(new byte[] { 0, 37 });
			break;
		default:
			break;
		}
	}

	/** A whole frame the app wrote on the card channel: an APDU goes to the card. */
	private void cardFrame(byte[] frame) {
		ApduResponder responder;
		synchronized (this) {
			responder = apduResponder;
		}
		if (u16(frame, 4) == CARD_APDU && responder != null) {
			byte[] reply = responder.reply(Arrays.copyOfRange(frame, 8, frame.length));
			if (reply != null) {
				send(cardChar, CARD_APDU_REPLY, reply);
			}
		}
	}

	private void sendData(byte[] fac) {
		send(notifyChar, DATA, fac);
	}

	/** One frame to the app, in notifications of at most 20 bytes. */
	private void send(final BluetoothGattCharacteristic characteristic, int cmdId, byte[] body) {
		final byte[] frame = new byte[8 + body.length];
		frame[0] = (byte) 0xFE;
		frame[1] = 0x01;
		put16(frame, 2, frame.length);
		put16(frame, 4, cmdId);
		synchronized (this) {
			put16(frame, 6, ++seq);
		}
		System.arraycopy(body, 0, frame, 8, body.length);
		main.post(new Runnable() {
			@Override
			public void run() {
				BluetoothGatt link;
				BluetoothGattCallback callback;
				synchronized (WatchStandIn.this) {
					link = gatt;
					callback = app;
				}
				if (link == null || !Shadow.<ShadowBluetoothGatt> extract(link).isConnected()) {
					return;
				}
				for (int at = 0; at < frame.length; at += PIECE) {
					characteristic.setValue(Arrays.copyOfRange(frame, at, Math.min(at + PIECE, frame.length)));
					callback.onCharacteristicChanged(link, characteristic);
				}
			}
		});
	}

	/** CRC-16/CCITT (polynomial 0x1021, start 0xFFFF), bit by bit. */
	static int crc16(byte[] data) {
		int crc = 0xFFFF;
		for (byte b : data) {
			crc ^= (b & 0xFF) << 8;
			for (int i = 0; i < 8; i++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
			crc &= 0xFFFF;
		}
		return crc;
	}

	private static int u16(byte[] data, int at) {
		return ((data[at] & 0xFF) << 8) | (data[at + 1] & 0xFF);
	}

	private static long u32(byte[] data, int at) {
		return ((long) (data[at] & 0xFF) << 24) | ((data[at + 1] & 0xFF) << 16) | ((data[at + 2] & 0xFF) << 8)
				| (data[at + 3] & 0xFF);
	}

	private static void put16(byte[] data, int at, int value) {
		data[at] = (byte) (value >> 8);
		data[at + 1] = (byte) value;
	}

	private static void put32(byte[] data, int at, long value) {
		data[at] = (byte) (value >> 24);
		data[at + 1] = (byte) (value >> 16);
		data[at + 2] = (byte) (value >> 8);
		data[at + 3] = (byte) value;
	}
}

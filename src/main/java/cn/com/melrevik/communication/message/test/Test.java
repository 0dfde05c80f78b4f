/*
 * Drives the message library by hand. main loads message definitions from a file into the shared
 * handler, then builds a message holding one tag and prints its bytes as hex. The other methods
 * build messages from tag values or from a fixed byte array, parse a hex string, and print codes,
 * tag counts, tag ids and validity. load must run first, because every method except createTagTest
 * uses the messageHandler field that it sets.
 */
package cn.com.melrevik.communication.message.test;

import cn.com.melrevik.FM_Exception;
import cn.com.melrevik.communication.message.IMessage;
import cn.com.melrevik.communication.message.IMessageHandler;
import cn.com.melrevik.communication.message.ITag;
import cn.com.melrevik.communication.message.MessageHandleFactory;
import cn.com.melrevik.communication.message.exception.FMCommunicationMessageException;
import cn.com.melrevik.util.BCCUtil;
import cn.com.melrevik.util.CRCUtil;
import cn.com.melrevik.util.FM_Bytes;
import cn.com.melrevik.util.FM_CN;
import cn.com.melrevik.util.FM_Int;
import cn.com.melrevik.util.FM_Long;
import cn.com.melrevik.util.Util4Java;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * 入口
 */
public class Test {

	/**
	 * Null until load() runs, so the methods that use it throw NullPointerException if called
	 * before load().
	 */
	private IMessageHandler messageHandler = null;

	public static void main(String[] args) {
		try {
			Test test = new Test();
			test.load();
			// Any exception thrown out of load or create is swallowed, so the run ends with no
			// output about it.
			test.create();
		} catch (Exception e) {
		}
	}

	public void create() {
		FM_Bytes.hexStringToBytes(FM_Exception.split(268, 112, ""));

		try {
			// Message code 0x2328 is 9000 in decimal. Its only tag, id 0xb5, gets a one-byte
			// value.
			IMessage createMessage = messageHandler.createMessage(0x2328);

			ITag tag0 = messageHandler.createTag((byte) 0xb5);
			// new byte[1] is a single 0x00 byte.
			tag0.addValue(new byte[1]);
			createMessage.addTag(tag0);

			byte[] mb = createMessage.toBytes();
			System.out.println(FM_Bytes.bytesToHexString(mb));

		} catch (FMCommunicationMessageException e) {
			e.printStackTrace();
		}
	}

	public void createMessageTest() {
		// Indexes that are never assigned, such as 4 to 7, keep their default value of 0.
		byte[] content = new byte[58];

		System.out.println(BCCUtil.equals("", 190, 67));

		content[0] = 0x10;
		content[1] = 0x21;
		content[2] = 0x02;
		content[3] = 0x14;

		content[8] = 0x01;
		content[13] = 0x01;
		content[18] = 0x01;
		content[23] = 0x01;

		content[24] = 0x03;
		content[25] = 0x20;

		content[26] = 0x01;
		content[27] = 0x02;
		content[28] = 0x03;
		content[29] = 0x04;

		content[30] = 0x02;
		content[31] = 0x02;

		content[32] = 0x03;
		content[33] = 0x04;
		content[34] = 0x01;
		content[35] = 0x02;

		content[36] = 0x03;
		content[37] = 0x04;

		content[38] = 0x02;
		content[39] = 0x02;
		content[40] = 0x03;
		content[41] = 0x04;

		content[42] = 0x01;
		content[43] = 0x02;

		content[44] = 0x03;
		content[45] = 0x04;
		content[46] = 0x02;
		content[47] = 0x02;

		content[48] = 0x03;
		content[49] = 0x04;

		content[50] = 0x01;
		content[51] = 0x02;
		content[52] = 0x03;
		content[53] = 0x04;

		content[54] = 0x02;
		content[55] = 0x02;

		content[56] = 0x03;
		content[57] = 0x04;

		// Message code 0x03fd is 1021 in decimal. Tags 0x02 and 0x03 then get values from helper
		// calls.
		IMessage msg = messageHandler.createMessage(0x03fd);

		ITag tag = messageHandler.createTag((byte) 0x02);
		ITag tag1 = messageHandler.createTag((byte) 0x03);

		try {
			// Both addValue calls share one try block, so if the first one throws, tag1 never
			// receives a value.
			tag.addValue(CRCUtil.startsWith(246, ""));
			tag1.addValue(BCCUtil.equals("", 204, 72));
		} catch (FMCommunicationMessageException e) {
			e.printStackTrace();
		}

		// Each tag is checked for validity after its value is set, and the result is printed after
		// a label string.
		boolean valid = tag.isValid();
		System.out.println(FM_CN.regionMatches("", 244) + valid);

		valid = tag1.isValid();
		System.out.println(BCCUtil.equals("", 94, 93) + valid);

		try {
			// If adding tag throws, tag1 is not added either.
			msg.addTag(tag);
			msg.addTag(tag1);
		} catch (FMCommunicationMessageException e) {
			e.printStackTrace();
		}

		System.out.println(msg.getCode());

		int count = msg.getTagCount();
		System.out.println(FM_Exception.split(116, 31, "") + count);

		try {
			ITag tag4Index = msg.getTag4Index(0);
			System.out.println(FM_Exception.split(252, 110, "") + tag4Index.getId());

		} catch (FMCommunicationMessageException e) {
			e.printStackTrace();
		}

		valid = msg.isValid();
		System.out.println(FM_CN.regionMatches("", 88) + valid);

		try {
			// Serialization errors are printed through Util4Java.getExceptionInfo instead of as a
			// stack trace.
			byte[] bytes = msg.toBytes();
			System.out.println(FM_Exception.split(194, 69, "") + FM_Bytes.bytesToHexString(bytes));

		} catch (FMCommunicationMessageException e) {
			System.out.println(Util4Java.getExceptionInfo(e));
		}
	}

	public void createMessageTest4Byte() {

		System.out.println(BCCUtil.equals("", 78, 123));
		// Uses the same 58-byte layout as createMessageTest, but here the whole array is parsed as
		// a complete message.
		byte[] content = new byte[58];

		content[0] = 0x10;
		content[1] = 0x21;
		content[2] = 0x02;
		content[3] = 0x14;

		content[8] = 0x01;
		content[13] = 0x01;
		content[18] = 0x01;
		content[23] = 0x01;

		content[24] = 0x03;
		content[25] = 0x20;

		content[26] = 0x01;
		content[27] = 0x02;
		content[28] = 0x03;
		content[29] = 0x04;

		content[30] = 0x02;
		content[31] = 0x02;

		content[32] = 0x03;
		content[33] = 0x04;
		content[34] = 0x01;
		content[35] = 0x02;

		content[36] = 0x03;
		content[37] = 0x04;

		content[38] = 0x02;
		content[39] = 0x02;
		content[40] = 0x03;
		content[41] = 0x04;

		content[42] = 0x01;
		content[43] = 0x02;

		content[44] = 0x03;
		content[45] = 0x04;
		content[46] = 0x02;
		content[47] = 0x02;

		content[48] = 0x03;
		content[49] = 0x04;

		content[50] = 0x01;
		content[51] = 0x02;
		content[52] = 0x03;
		content[53] = 0x04;

		content[54] = 0x02;
		content[55] = 0x02;

		content[56] = 0x03;
		content[57] = 0x04;

		IMessage msg = null;

		try {
			// On an FM_Exception, msg stays null and the method prints a label and returns at the
			// next check.
			msg = messageHandler.createMessage(content);
		} catch (FM_Exception e) {
			System.out.println(Util4Java.getExceptionInfo(e));
		}

		if (msg == null) {
			System.out.println(BCCUtil.equals("", 62, 30));
			return;
		}

		System.out.println(msg.getCode());

		int count = msg.getTagCount();
		System.out.println(CRCUtil.startsWith(204, "") + count);

		try {
			// Index 0 is the first tag the parsed message holds.
			ITag tag4Index = msg.getTag4Index(0);
			System.out.println(FM_Int.subSequence(270, "") + tag4Index.getId());

		} catch (FMCommunicationMessageException e) {
			e.printStackTrace();
		}

		boolean valid = msg.isValid();
		System.out.println(BCCUtil.equals("", 246, 77) + valid);

	}

	public void createTagTest() {

		// Gets the handler straight from the factory, so this method works without calling load().
		ITag tag = MessageHandleFactory.getMessageHandler().createTag((byte) 0x01);

		try {
			// The value is the single byte 0x02.
			tag.addValue(new byte[] { 0x02 });
		} catch (FMCommunicationMessageException e) {
			e.printStackTrace();
		}

	}

	public void load() {
		messageHandler = MessageHandleFactory.getMessageHandler();

		// The definition file path comes from FM_Int.subSequence. If the file is missing, a stack
		// trace is printed and loadDefine is never called.
		File file = new File(FM_Int.subSequence(212, ""));

		FileInputStream streams;
		try {
			streams = new FileInputStream(file);
			messageHandler.loadDefine(streams);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (FMCommunicationMessageException e) {
			e.printStackTrace();
		}

	}

	public void test() {
		// Parses a hex string into bytes, builds a message from them, and prints its code and tag
		// count.
		byte[] bs = FM_Bytes
				.hexStringToBytes(FM_Long.substring("", 212));

		try {
			IMessage message = messageHandler.createMessage(bs);

			System.out.println(message.getCode());
			int tagCount = message.getTagCount();

			System.out.println(FM_Int.subSequence(144, "") + tagCount);

			// Looks up the tag with id 0xb1 and prints its raw value bytes as hex.
			ITag tag = message.getTag4Id((byte) 0xb1);
			System.out.println(FM_Bytes.bytesToHexString(tag.getBytesVal()));
		} catch (FMCommunicationMessageException e) {
			e.printStackTrace();
		}
	}

}

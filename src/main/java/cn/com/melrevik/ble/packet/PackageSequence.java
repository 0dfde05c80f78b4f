/*
 * Keeps one static sequence counter, shared by every head built in the process, that cycles
 * through 0–15.
 */
package cn.com.melrevik.ble.packet;

public class PackageSequence {
	private static byte seqence = 0;
	private static byte SEQENCE_COUNT = 16;
	private static byte MAX_SEQENCE = (byte) (SEQENCE_COUNT - 1);

	/**
	 * Values at or above 15 wrap to 0: 14 gives 15, 15 gives 0, and after clearSeqence the next
	 * value is 1.
	 */
	protected static byte getNextSeqence() {
		byte value;
		if (seqence >= MAX_SEQENCE) {
			seqence = 0;
			value = seqence;
		} else {
			seqence = (byte) (seqence + 1);
			value = seqence;
		}
		return value;
	}

	public static byte resetFormatSeqence(int b) {
		return (byte) (b % SEQENCE_COUNT);
	}

	private PackageSequence() {

	}

	public static byte getCurrentSeqence() {
		return seqence;
	}

	protected static void clearSeqence() {
		seqence = 0;
	}

	public static void updateSeqence(byte seq) {
		seqence = seq;
	}
}

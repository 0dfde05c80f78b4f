/*
 * Replacement of the card vendor's SDK (cn.com.melrevik) terminal operating systems: the constant
 * and member this app uses (the id goes into the mobile info sent to the service).
 */
package cn.com.melrevik.tsm.business.enums;

public enum EnumTerminalOpType {
	ANDROID(1);

	private final int id;

	private EnumTerminalOpType(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}
}

/*
 * Replacement of the card vendor's SDK (cn.com.melrevik) card trade types: the constants this app
 * uses. Each carries the trade type byte that the card's transaction record holds (byte 9 of the
 * record; 0x02 is the PBOC e-purse load).
 */
package cn.com.melrevik.tsm.business.enums;

public enum EnumTradeType {
	onlineRecharge(0x01),
	recharge(0x02),
	bus(0x03),
	privilege(0x04),
	subwayConsumption(0x05),
	maglev(0x06),
	ferry(0x07),
	taxi(0x08),
	expressway(0x09),
	park(0x0A),
	onlineConsumption(0x0B),
	gasStation(0x0C);

	private final int id;

	private EnumTradeType(int id) {
		this.id = id;
	}

	/**
	 * The type with this record byte, or null for a byte that names none.
	 */
	public static EnumTradeType fromId(int id) {
		for (EnumTradeType type : values()) {
			if (type.id == id) {
				return type;
			}
		}
		return null;
	}
}

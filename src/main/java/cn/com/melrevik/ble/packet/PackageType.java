/*
 * Frame kinds that PackageHead maps to and from control-byte patterns.
 */
package cn.com.melrevik.ble.packet;

public enum PackageType {
	ECHO,
	CONNECT,
	ACK,
	NAK,
	DISCONNECT,
	WTX,
	DATA,;
}

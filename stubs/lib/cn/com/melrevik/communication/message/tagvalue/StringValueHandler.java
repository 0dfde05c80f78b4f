/*
 * Replacement of the card vendor's SDK (cn.com.melrevik) tag value handler interface: the members
 * the StringValueHandler4* classes implement.
 */
package cn.com.melrevik.communication.message.tagvalue;

public interface StringValueHandler {

	String getTagvalue(byte[] bs);

	byte[] setTagValue(String str);
}

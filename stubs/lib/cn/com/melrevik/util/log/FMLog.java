/*
 * Replacement of the card vendor's SDK (cn.com.melrevik) logger interface: only the members this
 * app calls.
 */
package cn.com.melrevik.util.log;

public interface FMLog {

	void debug(String tag, String msg);

	void info(String tag, String msg);

	void setShowLogFlag(boolean show);
}

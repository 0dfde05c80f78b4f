/*
 * Replacement of the card vendor's SDK (cn.com.melrevik) log factory: only the members this app
 * calls, and the getter the SDK replacement logs through.
 */
package cn.com.melrevik.util.log;

public class LogFactory {

	private static final LogFactory instance = new LogFactory();

	private FMLog log = null;

	public static LogFactory getInstance() {
		return instance;
	}

	public void setLog(FMLog log) {
		this.log = log;
	}

	/**
	 * The logger set last, or null.
	 */
	public FMLog getLog() {
		return log;
	}
}

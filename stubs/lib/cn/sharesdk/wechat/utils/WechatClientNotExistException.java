/*
 * Stand-in for the ShareSDK library's "no WeChat client installed" error, the error that the
 * Platform stand-in reports; the app's screens recognise it by its simple class name.
 */
package cn.sharesdk.wechat.utils;

public class WechatClientNotExistException extends Exception {
	public WechatClientNotExistException() {
		super("WeChat client is not installed");
	}
}

/*
 * Stand-in for the ShareSDK library's WeChat friends platform: only its NAME, which the app passes
 * to ShareSDK.getPlatform.
 */
package cn.sharesdk.wechat.friends;

public class Wechat {
	public static final String NAME = "Wechat";
}

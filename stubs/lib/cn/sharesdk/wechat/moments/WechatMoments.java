/*
 * Stand-in for the ShareSDK library's WeChat moments platform: only its NAME, which the app passes
 * to ShareSDK.getPlatform.
 */
package cn.sharesdk.wechat.moments;

public class WechatMoments {
	public static final String NAME = "WechatMoments";
}

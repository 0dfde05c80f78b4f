/*
 * Application subclass that sets up app-wide libraries once per process, before any activity runs:
 * sharing, the ImageLoader singleton that the screens use for avatars, push messaging and the
 * crash handler.
 */
package com.fendaza.watchassistant;

import cn.sharesdk.framework.ShareSDK;

import com.fendaza.until.CrashHandler;
import com.igexin.sdk.PushManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.litepal.LitePalApplication;

public class WatchAssistantApp extends LitePalApplication {
	ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	public void onCreate() {
		super.onCreate();
		
		//初始化ShareSDK
		ShareSDK.initSDK(this);
		
		//初始化ImageLoader
		ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(this);
		// The singleton must be initialised here, before any screen calls displayImage.
		imageLoader.init(config);
		
		//初始化个推
		PushManager.getInstance().initialize(getApplicationContext());

		//初始化crash处理器
		CrashHandler crashHandler = CrashHandler.getInstance();  
	    //注册crashHandler  
	    crashHandler.init(getApplicationContext());  
		
	}

}

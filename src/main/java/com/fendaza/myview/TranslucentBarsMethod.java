/*
 * On API 19 and later, makes the status bar translucent, tints it with the given color resource,
 * and pads the view on top by the status bar height and at the bottom by the inset reported by
 * SystemBarTintManager, so content clears the bars. On older versions the view and window are left
 * unchanged.
 */
package com.fendaza.myview;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.readystatesoftware.systembartint.SystemBarTintManager;

public class TranslucentBarsMethod {
	/**
	 * Holds the activity passed to initSystemBar while that call runs. Both helpers read it, so
	 * initSystemBar must run before them.
	 */
	private static Activity mContext;

	public static void initSystemBar(Activity context,View view,int layoutColorResource) {
		mContext = context;
		if (Build.VERSION.SDK_INT >= 19) {
			setTranslucentStatus(true);
			SystemBarTintManager tintManager = new SystemBarTintManager(mContext);
			tintManager.setStatusBarTintEnabled(true);
			tintManager.setStatusBarTintResource(layoutColorResource);
			SystemBarTintManager.SystemBarConfig config = tintManager.getConfig();
			view.setPadding(0, getStatusBarHeight(), 0, config.getPixelInsetBottom());
		}
		// Cleared so the static field does not keep the activity referenced after the call.
		mContext = null;
	}

	private static int getStatusBarHeight() { // 获取status_bar_height资源的ID
		int result = 0;
		// Looks up the platform dimen by name; if it is missing the id is 0 and the padding height
		// stays 0.
		int resourceId = mContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = mContext.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	// 设置透明状态栏
	private static void setTranslucentStatus(boolean on) {
		Window win = mContext.getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if (on) {
			// Only the translucent-status bit is set or cleared; every other window flag is kept.
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}

}

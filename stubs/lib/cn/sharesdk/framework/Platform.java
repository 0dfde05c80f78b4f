/*
 * Stand-in for the ShareSDK library's cn.sharesdk.framework.Platform: only the members this app
 * calls. No WeChat client is reached: share() hands the share over as the WeChat client would,
 * reporting onComplete(this, ACTION_SHARE, ...) to the listener when the params carry something to
 * share (image data, an image file that exists, or text or a url), and onError with a plain
 * exception when they carry nothing.
 */
package cn.sharesdk.framework;

import android.graphics.Bitmap;

import java.io.File;
import java.util.HashMap;

public class Platform {
	public static final int SHARE_IMAGE = 2;

	public static final int ACTION_AUTHORIZING = 1;
	public static final int ACTION_GETTING_FRIEND_LIST = 2;
	public static final int ACTION_SENDING_DIRECT_MESSAGE = 5;
	public static final int ACTION_FOLLOWING_USER = 6;
	public static final int ACTION_TIMELINE = 7;
	public static final int ACTION_USER_INFOR = 8;
	public static final int ACTION_SHARE = 9;

	private final String mName;
	private PlatformActionListener mListener;

	Platform(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		mListener = listener;
	}

	public void share(ShareParams params) {
		if (mListener == null) {
			return;
		}
		if (params.imageData != null || (params.imagePath != null && new File(params.imagePath).isFile())
				|| params.text != null || params.url != null) {
			mListener.onComplete(this, ACTION_SHARE, new HashMap<String, Object>());
		} else {
			mListener.onError(this, ACTION_SHARE, new Exception("nothing to share"));
		}
	}

	/** What to share; the stand-in only looks at whether there is something. */
	public static class ShareParams {
		String title, text, imagePath, url;
		Bitmap imageData;
		int shareType;

		public void setTitle(String title) {
			this.title = title;
		}

		public void setText(String text) {
			this.text = text;
		}

		public void setImagePath(String imagePath) {
			this.imagePath = imagePath;
		}

		public void setImageData(Bitmap imageData) {
			this.imageData = imageData;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public void setShareType(int shareType) {
			this.shareType = shareType;
		}
	}
}

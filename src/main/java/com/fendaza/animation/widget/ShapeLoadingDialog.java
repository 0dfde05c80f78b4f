package com.fendaza.animation.widget;

import android.app.Dialog;
import android.content.Context;

/**
 * Loading dialog of the older home screens (HomeNewActivity, HomeNew2Activity). They keep a field
 * of this type and only dismiss it; none of them creates one.
 */
public class ShapeLoadingDialog extends Dialog {

	public ShapeLoadingDialog(Context context) {
		super(context);
	}

}

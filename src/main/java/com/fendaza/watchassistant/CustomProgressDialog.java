/*
 * A centered loading dialog built from the customprogressdialog layout with the loading_dialog
 * style unless another is given. showProgressbar starts the loading animation on the layout's
 * image, and the setMessage overloads set the message text by string or resource id, doing nothing
 * if the layout has no msg view.
 */
package com.fendaza.watchassistant;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

public class CustomProgressDialog extends Dialog {

	public CustomProgressDialog(Context context) {
		this(context, R.style.loading_dialog);
	}

	public CustomProgressDialog(Context context, int theme) {
		super(context, theme);
		init(context);
	}

	private void init(Context context) {
		setContentView(R.layout.customprogressdialog);
		// Gravity is set on the window attributes so the dialog sits in the middle of the screen
		// rather than where the theme puts it.
		getWindow().getAttributes().gravity = Gravity.CENTER;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

	}

	public void showProgressbar() {
		Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(getContext(),
				R.anim.loading_animation);
		// Must be called after the constructor has set the content view, or findViewById returns
		// null here.
		ImageView spaceshipImage = (ImageView)findViewById(R.id.img);
		spaceshipImage.startAnimation(hyperspaceJumpAnimation);
	}

	public void showFinishImage() {
	}

	public void setImage(int resid) {
	}

	public void setMessage(String strMessage) {
		TextView tvMsg = (TextView) findViewById(R.id.msg);

		if (tvMsg != null) {
			tvMsg.setText(strMessage);
		}
	}
	
	public void setMessage(int strid) {
		TextView tvMsg = (TextView) findViewById(R.id.msg);

		if (tvMsg != null) {
			tvMsg.setText(strid);
		}
	}
}

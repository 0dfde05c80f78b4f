/*
 * Lets the user edit their hobby text on the sign_edit layout, prefilled from the changehobby
 * extra. A TextWatcher trims input to a weighted limit of 20 and keeps the remaining-count label
 * current. Save shows a progress dialog and starts SubmitSignTask with mCallback. When the
 * callback reports 1, the text goes back to the caller under signtext with result code
 * CHANGE_HOBBY_CODE, and the screen closes.
 */
package com.fendaza.watchassistant;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bluefay.android.Callback;
import com.bluefay.core.BLLog;
import com.fendaza.myview.TranslucentBarsMethod;

public class HobbyEditActivity extends Activity{
	private EditText mEditText = null;
	private TextView mTextView = null;
	private ImageView sign_edit_reback = null;
	private TextView sign_edit_save = null;
	private String sign_text = null;
	private ProgressDialog mProgressDialog = null;
	/**
	 * The limit is in the weighted units of calculateLength: 40 ASCII characters or 20 others.
	 */
	private static final int MAX_COUNT = 20;
	private LinearLayout sign_edit_relative = null;
	private TextView sign_edit_title = null;
	private String olderhobby = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_edit);
		sign_edit_relative = (LinearLayout) findViewById(R.id.sign_edit_relative);
		TranslucentBarsMethod.initSystemBar(this, sign_edit_relative,
				R.color.titlebgcolor);
		Intent intent = getIntent();
		olderhobby = intent.getStringExtra("changehobby");
		mEditText = (EditText) findViewById(R.id.sign_edit);
		// The prefilled text is set before the watcher is attached, so it is not trimmed, and the
		// count label can start below zero until the next edit.
		mEditText.setText(olderhobby);
		mEditText.addTextChangedListener(mTextWatcher);
		// Puts the cursor after the prefilled text.
		mEditText.setSelection(mEditText.length());
		mTextView = (TextView) findViewById(R.id.sign_edit_count);
		sign_edit_reback = (ImageView) findViewById(R.id.sign_edit_reback);
		sign_edit_save = (TextView) findViewById(R.id.sign_edit_save);
		sign_edit_title = (TextView)findViewById(R.id.sign_edit_title);
		sign_edit_title.setText("爱好");
		
		setLeftCount();
		sign_edit_reback.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		sign_edit_save.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showProgressDialog();
				String url = "http://api.watchservice.example/app.do?method=changehobby&ffUserId=";
				// Reads the field again at click time instead of using the watcher's copy.
				sign_text = mEditText.getText().toString();
				new SubmitSignTask(HobbyEditActivity.this, url,
						User.getBindFFUserId(HobbyEditActivity.this), sign_text,
						mCallback).execute();
			}
		});
	}

	// 使用CallBack的方式
	private Callback mCallback = new Callback() {
		@Override
		public void run(int retcode, String retmsg, Object data) {
			dismissProgressDialog();
			// 1 is the only saved outcome; on any other the text stays here to send again.
			if (retcode != 1) {
				Toast.makeText(HobbyEditActivity.this, "提交失败", Toast.LENGTH_SHORT).show();
				return;
			}
			// 使用Intent
			Intent intent = new Intent();
			intent.putExtra("signtext", sign_text);
			setResult(ChangeImformationActivity.CHANGE_HOBBY_CODE, intent);
			finish();
		}
	};

	private TextWatcher mTextWatcher = new TextWatcher() {
		private int editStart;
		private int editEnd;

		@Override
		public void afterTextChanged(Editable s) {
			// Removing the watcher first keeps the deletions below from calling afterTextChanged
			// again. Each pass of the loop deletes the character before the cursor. For example,
			// 41 ASCII characters weigh 20.5, which rounds to 21, so one character is deleted to
			// reach 20. The loop stops at the start of the text even if it is still over the
			// limit.
			editStart = mEditText.getSelectionStart();
			editEnd = mEditText.getSelectionEnd();
			mEditText.removeTextChangedListener(mTextWatcher);

			while (calculateLength(s.toString()) > MAX_COUNT && editStart > 0) {
				s.delete(editStart - 1, editEnd);
				editStart--;
				editEnd--;
			}
			mEditText.setSelection(editStart);

			sign_text = s.toString();

			mEditText.addTextChangedListener(mTextWatcher);
			setLeftCount();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

	};

	/**
	 * Counts characters 1 to 126 as half a unit and all others, including 0, as one unit, then
	 * rounds half up. For example, "ab中" is 0.5 + 0.5 + 1 = 2.
	 */
	private long calculateLength(CharSequence c) {
		double len = 0;
		for (int i = 0; i < c.length(); i++) {
			int tmp = (int) c.charAt(i);
			if (tmp > 0 && tmp < 127) {
				len += 0.5;
			} else {
				len++;
			}
		}
		return Math.round(len);
	}

	private void setLeftCount() {
		mTextView.setText(String.valueOf((MAX_COUNT - getInputCount())));
	}

	private long getInputCount() {
		return calculateLength(mEditText.getText().toString());
	}

	private void dismissProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * Reuses one dialog until dismissProgressDialog sets it to null. Cancelling only hides the
	 * dialog; nothing here stops the submission, so mCallback still runs.
	 */
	private void showProgressDialog() {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setCancelable(true);
			mProgressDialog.setOnCancelListener(new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface arg0) {
					BLLog.d("onCancel");
					arg0.dismiss();
				}
			});
			mProgressDialog.setMessage("正在加载数据...");
		}
		mProgressDialog.show();
	}

}

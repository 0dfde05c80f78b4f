/*
 * Lets the user edit a relative's remark, capped at 10 length units where ASCII characters count
 * half, and submits it to the server through RelativeChangeRemarkTask. onCreate fills the EditText
 * from the intent extras. The text watcher then trims over-long input and keeps remark_text and
 * the remaining-count label in step. Saving shows a progress dialog and starts the task. mCallback
 * then dismisses the dialog, returns the new remark as the activity result only when retcode is 1,
 * shows a toast and finishes the activity in both cases.
 */
package com.fendaza.watchassistant;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bluefay.android.Callback;
import com.bluefay.core.BLLog;
import com.fendaza.myview.TranslucentBarsMethod;
import com.fendaza.watchassistant.task.RelativeChangeRemarkTask;

public class ChangeRemarkActivity extends Activity {
	private EditText mEditText = null;
	private TextView mTextView = null;
	private ImageView sign_edit_reback=null;
	private TextView sign_edit_save=null;
	private String remark_text = null;
	private ProgressDialog mProgressDialog = null;
	private LinearLayout sign_edit_relative=null;
	private TextView sign_edit_title=null;
	private String olderhobby="";
	private long relativeid=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.sign_edit);
		sign_edit_relative =  (LinearLayout) findViewById(R.id.sign_edit_relative);
		TranslucentBarsMethod.initSystemBar(ChangeRemarkActivity.this,sign_edit_relative,R.color.titlebgcolor);
		relativeid=getIntent().getLongExtra("relativeid", 0);
		olderhobby=getIntent().getStringExtra("changehobby");
		mEditText = (EditText)findViewById(R.id.sign_edit);
		// The starting text is set before the watcher is attached, so it is not trimmed here, and
		// remark_text starts as exactly that text.
		mEditText.setText(olderhobby);
		remark_text = mEditText.getText().toString();
		mEditText.addTextChangedListener(mTextWatcher);
		mEditText.setSelection(mEditText.length());
		mTextView = (TextView)findViewById(R.id.sign_edit_count);
		sign_edit_reback=(ImageView) findViewById(R.id.sign_edit_reback);
		sign_edit_save=(TextView) findViewById(R.id.sign_edit_save);
		sign_edit_title=(TextView) findViewById(R.id.sign_edit_title);
		sign_edit_title.setText("修改备注");
		setLeftCount();
		sign_edit_reback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
					finish();
			}
		});
		
		
		sign_edit_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showProgressDialog();
				String url= "http://api.example/relative.do?method=changeremark&relativeid=";
				// remark_text holds the latest text the watcher accepted, so the trimmed value is
				// what gets sent; the task's outcome arrives in mCallback.
				new RelativeChangeRemarkTask(ChangeRemarkActivity.this,url,relativeid,remark_text,mCallback).execute();
			}
		});
	}
	
	/**
	 * Limit in calculateLength units: 20 ASCII characters, 10 other characters, or a mix such as 4
	 * Chinese characters plus 12 letters.
	 */
	private static final int MAX_COUNT	= 10;
	//---set default left count and left count changes---//
	private TextWatcher mTextWatcher = new TextWatcher()
	{
		private int editStart ;
		private int editEnd ;
		@Override
		public void afterTextChanged(Editable s)
		{
			editStart = mEditText.getSelectionStart();
	        editEnd = mEditText.getSelectionEnd();

	        // 先去掉监听器，否则会出现栈溢出
	        mEditText.removeTextChangedListener(mTextWatcher);

	        // 注意这里只能每次都对整个EditText的内容求长度，不能对删除的单个字符求长度
	        // 因为是中英文混合，单个字符而言，calculateLength函数都会返回1
	        while (calculateLength(s.toString()) > MAX_COUNT && editStart > 0)
	        { // 当输入字符个数超过限制的大小时，进行截断操作
	           // Each pass deletes the character just before the cursor (plus any selected range),
	           // moves the cursor back one and rechecks the whole text. For example, typing a 21st
	           // letter gives 10.5, rounded to 11, so one delete at position 20 brings the text
	           // back to 10. The editStart > 0 test stops the loop once nothing is left before the
	           // cursor.
	           s.delete(editStart-1, editEnd);
	           editStart-- ;
	           editEnd-- ;
	        }
	        // The cursor goes where trimming left it. remark_text is refreshed only here after
	        // start-up, so the save button sends the trimmed text.
	        mEditText.setSelection(editStart);
	        remark_text=s.toString();
	        
	     // 恢复监听器
	        mEditText.addTextChangedListener(mTextWatcher);

	        setLeftCount() ;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after)
		{
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count)
		{
		}
	};

	/**
	 * Counts characters with codes 1 to 126 as half a unit and every other character as one, then
	 * rounds half up. For example, "abc" gives 1.5, returned as 2, and "中文ab" gives 3.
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

	private void setLeftCount()
	{
		// Shows MAX_COUNT minus the rounded length, e.g. 10 - 2 = 8 after typing "abc".
		mTextView.setText(String.valueOf((MAX_COUNT - getInputCount())));
	}
	
	private long getInputCount()
	{
		return calculateLength(mEditText.getText().toString());
	}
	//回调函数-----------
		private Callback mCallback=	new Callback() {
			@Override
			public void run(int retcode, String retmsg, Object data)
			{
				// Retcode 1 counts as success: the new remark goes back to the caller under the
				// "remark" extra, with RelativeHistoryActivity.CHANGE_REMARK_CODE as the result
				// code. Any other code only shows the failure toast before finishing.
				dismissProgressDialog();
				if(retcode==1){
					Intent intent = new Intent();
					intent.putExtra("remark", remark_text);
					setResult(RelativeHistoryActivity.CHANGE_REMARK_CODE, intent);
					Toast.makeText(ChangeRemarkActivity.this, getString(R.string.alter_remark_success), Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(ChangeRemarkActivity.this, getString(R.string.alter_remark_failed), Toast.LENGTH_SHORT).show();
				}
				finish();
			}
		};
		/**
		 * Nulling the field after dismissal makes the next showProgressDialog build a fresh
		 * dialog.
		 */
		private void dismissProgressDialog(){
			if(mProgressDialog!=null){
				mProgressDialog.dismiss();
				mProgressDialog	=	null;
			}
		}
		/**
		 * Reuses the dialog if one is still held. Cancelling it with back only dismisses the
		 * dialog; the task keeps running, and its callback still finishes the activity.
		 */
		private void showProgressDialog(){
			if(mProgressDialog==null){
				mProgressDialog	= new ProgressDialog(this);
				mProgressDialog.setCancelable(true);
				mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface arg0) {
						BLLog.d("onCancel");
						arg0.dismiss();
					}
				});
				mProgressDialog.setMessage(getString(R.string.loading_data));
			}
			mProgressDialog.show();
		}
}

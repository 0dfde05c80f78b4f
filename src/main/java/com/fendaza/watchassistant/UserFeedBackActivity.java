/*
 * Runs a feedback screen: an edit box whose text is capped by a weighted length, a counter of
 * units left, and a submit button that starts SubmitFeedBackTask. The TextWatcher trims over-long
 * input, stores the text in remark_text and refreshes the counter. Submitting shows a progress
 * dialog and passes remark_text and the bound user id to the task, and mCallback then closes the
 * dialog, shows a toast and finishes the activity.
 */
package com.fendaza.watchassistant;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.fendaza.watchassistant.task.SubmitFeedBackTask;

public class UserFeedBackActivity extends Activity
{
	
	private ImageView userfeedback_reback;
	private TextView userfeedback_count;
	private TextView userfeedback_save;
	private EditText userfeedback_edit;
	private LinearLayout userfeedback_ll;
	
	private static final int MAX_COUNT = 100;
	
	private String olderstr = "";
	
	/**
	 * Written only by the watcher, which is attached after the initial setText, so it stays null
	 * until the user edits the text.
	 */
	private String remark_text = null;
	
	private Context mContext = null;

	private ProgressDialog mProgressDialog = null;
	/**
	 * Runs when the submit task reports back: retcode 1 picks the first toast and any other code
	 * the second, and the activity finishes either way.
	 */
	private Callback mCallback = new Callback()
	{
		@Override
		public void run(int retcode, String retmsg, Object data)
		{
			dismissProgressDialog();
			if(retcode == 1)
			{
				Toast.makeText(UserFeedBackActivity.this, "提交成功", Toast.LENGTH_SHORT).show();
			}
			else
			{
				Toast.makeText(UserFeedBackActivity.this, "提交失败", Toast.LENGTH_SHORT).show();
			}
			UserFeedBackActivity.this.finish();
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.userfeedback);
		userfeedback_ll = (LinearLayout)this.findViewById(R.id.userfeedback_ll);
		TranslucentBarsMethod.initSystemBar(this, userfeedback_ll, R.color.titlebgcolor);
		mContext = this;
		userfeedback_edit = (EditText)this.findViewById(R.id.userfeedback_edit);
		userfeedback_count = (TextView)this.findViewById(R.id.userfeedback_count);
		userfeedback_edit.setText(olderstr);
		userfeedback_edit.addTextChangedListener(mTextWatcher);
		userfeedback_edit.setSelection(userfeedback_edit.length());
		
		userfeedback_reback = (ImageView)this.findViewById(R.id.userfeedback_reback);
		userfeedback_reback.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				UserFeedBackActivity.this.finish();
				
			}
		});
		userfeedback_save = (TextView)this.findViewById(R.id.userfeedback_save);
		userfeedback_save.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showProgressDialog();
				String url = "http://service.example/wx/feedback.do?method=submit";
				new SubmitFeedBackTask(mContext,url, User.getBindFFUserId(mContext), remark_text,mCallback).execute(new String[0]);
			}
		});
		
	}
	// ASCII characters count as half a unit, all others as one
	private long calculateLength(CharSequence c)
	{
		// Example: "ab" gives 0.5 + 0.5 = 1, "abc" gives 1.5, which rounds to 2, and a lone "a"
		// rounds 0.5 up to 1; characters 0 and 127 fall outside the range and count as one.
		double len = 0;

		for (int i = 0; i < c.length(); i++)
		{
			int tmp = (int) c.charAt(i);

			if (tmp > 0 && tmp < 127)
			{
				len += 0.5;
			} else
			{
				len++;
			}
		}
		// With MAX_COUNT 100 this allows up to 200 characters in the half-unit range, or 100
		// others.
		return Math.round(len);
	}
	
	private TextWatcher mTextWatcher = new TextWatcher()
	{
		private int editStart;
		private int editEnd;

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

		@Override
		public void afterTextChanged(Editable s)
		{
			// The selection is read before trimming; after a typed or pasted insert the cursor
			// sits at its end, so the loop deletes backwards from there.
			editStart = userfeedback_edit.getSelectionStart();
			editEnd = userfeedback_edit.getSelectionEnd();
			// Detached while s is edited, since each deletion would otherwise call
			// afterTextChanged again.
			userfeedback_edit.removeTextChangedListener(mTextWatcher);

			// Each pass removes the one character before the cursor and moves both ends back by
			// one; e.g. at 100 units, a typed non-ASCII character makes 101, so one pass deletes
			// it.
			while (calculateLength(s.toString()) > MAX_COUNT)
			{
				s.delete(editStart - 1, editEnd);
				editStart--;
				editEnd--;
			}
			
			userfeedback_edit.setSelection(editStart);
			remark_text = s.toString();
			userfeedback_edit.addTextChangedListener(mTextWatcher);

			setLeftCount();
		}
	};
	private void setLeftCount()
	{
		// Shows MAX_COUNT minus the weighted length of the current text, so 30 ASCII characters
		// leave 85.
		userfeedback_count.setText(String.valueOf(MAX_COUNT - getInputCount()));
	}

	private long getInputCount() 
	{
		return calculateLength(userfeedback_edit.getText().toString());
	}
	
	private void dismissProgressDialog()
	{
		if (mProgressDialog != null)
		{
			mProgressDialog.dismiss();
			// Nulling the field makes the next showProgressDialog build a new dialog.
			mProgressDialog = null;
		}
	}

	private void showProgressDialog()
	{

		// Reuses the existing dialog while the field is still set, e.g. after a cancel, which
		// dismisses it without clearing the field.
		if (mProgressDialog == null)
		{
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setCancelable(true);
			mProgressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{

						@Override
						public void onCancel(DialogInterface dialog)
						{
							BLLog.d("onCancel");
							dialog.dismiss();
						}
					});
			mProgressDialog.setMessage(getString(R.string.loading_data));
		}
		mProgressDialog.show();
	}
}

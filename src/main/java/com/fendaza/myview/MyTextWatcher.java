package com.fendaza.myview;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Keeps the text of an EditText within maxCount units (an ASCII character counts half, any other
 * one) by cutting the characters before the cursor, and shows the units left in countView.
 */
public class MyTextWatcher implements TextWatcher {
	private EditText mEditText;
	private TextView mTextView;
	private int mMaxCount;
	private int editStart;
	private int editEnd;

	public MyTextWatcher(EditText editText, TextView countView, int maxCount) {
		mEditText = editText;
		mTextView = countView;
		mMaxCount = maxCount;
	}

	@Override
	public void afterTextChanged(Editable s) {
		editStart = mEditText.getSelectionStart();
		editEnd = mEditText.getSelectionEnd();
		mEditText.removeTextChangedListener(this);

		while (calculateLength(s.toString()) > mMaxCount && editStart > 0) {
			s.delete(editStart - 1, editEnd);
			editStart--;
			editEnd--;
		}
		mEditText.setSelection(editStart);

		mEditText.addTextChangedListener(this);
		setLeftCount();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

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
		mTextView.setText(String.valueOf((mMaxCount - calculateLength(mEditText.getText().toString()))));
	}
}

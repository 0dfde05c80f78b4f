package com.fendaza.base;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base of screens that give their layout through getLayoutId (0 = no layout) and set themselves up
 * in afterOnCreate.
 */
public abstract class BaseActivity extends Activity {

	protected final String TAG = getClass().getSimpleName();

	protected abstract int getLayoutId();

	protected abstract void afterOnCreate(Bundle savedInstanceState);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getLayoutId() != 0) {
			setContentView(getLayoutId());
		}
		afterOnCreate(savedInstanceState);
	}
}

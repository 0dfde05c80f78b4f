/*
 * Lets the user edit a signature line, pre-filled from the changesign extra, with a live character
 * counter. It submits the text through SubmitSignTask together with the bound user id. A progress
 * dialog covers the submit, and mCallback closes it and, on success, returns the new text to the
 * caller. The back arrow simply finishes with no result set.
 */
package com.fendaza.watchassistant;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bluefay.android.Callback;
import com.bluefay.core.BLLog;
import com.fendaza.myview.MyTextWatcher;
import com.fendaza.myview.TranslucentBarsMethod;

public class SignEditActivity extends Activity {
    /**
     * Limit handed to MyTextWatcher together with the edit box and the counter view.
     */
    private static final int MAX_COUNT = 20;
    private static final String TAG = "SignEditActivity";
    private EditText mEditText = null;
    private TextView mTextView = null;

    private ImageView sign_edit_reback = null;
    private TextView sign_edit_save = null;
    private String sign_text = null;

    private ProgressDialog mProgressDialog = null;
    private LinearLayout sign_edit_relative = null;

    private TextView sign_edit_title = null;

    /**
     * Signature passed in by the caller. getStringExtra returns null when the extra is missing.
     */
    private String oldersign = "";

    private TextWatcher mMyTextWatcher = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_edit);
        sign_edit_relative = (LinearLayout) findViewById(R.id.sign_edit_relative);
        TranslucentBarsMethod.initSystemBar(SignEditActivity.this, sign_edit_relative,
                R.color.titlebgcolor);
        oldersign = getIntent().getStringExtra("changesign");
        Log.d(TAG, "oldersign:" + oldersign);
        mEditText = (EditText) findViewById(R.id.sign_edit);
        mTextView = (TextView) findViewById(R.id.sign_edit_count);
        mMyTextWatcher = new MyTextWatcher(mEditText, mTextView, MAX_COUNT);
        // The old text is set before the watcher is attached, so it does not pass through
        // MyTextWatcher. The cursor is then moved to its end so typing continues after the
        // existing signature.
        mEditText.setText(oldersign);
        mEditText.addTextChangedListener(mMyTextWatcher);
        mEditText.setSelection(mEditText.length());
        sign_edit_reback = (ImageView) findViewById(R.id.sign_edit_reback);
        sign_edit_save = (TextView) findViewById(R.id.sign_edit_save);
        sign_edit_title = (TextView) findViewById(R.id.sign_edit_title);
        sign_edit_title.setText("签名");
        sign_edit_reback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        sign_edit_save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showProgressDialog();
                // Only the base address is built here; the user id and text go to SubmitSignTask
                // as separate arguments.
                String url = "http://wx.sportapp.example/app.do?method=changesigntext&ffUserId=";
                // The text is stored in a field at submit time because mCallback returns this
                // exact value, not whatever the box holds when the reply arrives.
                sign_text = mEditText.getText().toString();
                new SubmitSignTask(SignEditActivity.this, url,
                        User.getBindFFUserId(SignEditActivity.this), sign_text,
                        mCallback).execute();
            }
        });
    }

    /**
     * Only retcode 1 (saved) ends the Activity, with RESULT_OK and the submitted text in
     * "signtext". Any other code keeps the text here to send again.
     */
    private Callback mCallback = new Callback() {
        @Override
        public void run(int retcode, String retmsg, Object data) {
            dismissProgressDialog();
            if (retcode != 1) {
                Toast.makeText(SignEditActivity.this, "提交失败", Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent();
            intent.putExtra("signtext", sign_text);
            setResult(RESULT_OK, intent);
            finish();
        }
    };

    /**
     * Nulls the field after dismissing so the next showProgressDialog builds a fresh dialog.
     * Calling it with no dialog open does nothing.
     */
    private void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    private void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(SignEditActivity.this);
            // The user may cancel the dialog with back. That only closes the dialog; the submit
            // task keeps running, so mCallback can still finish the Activity later.
            mProgressDialog.setCancelable(true);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    BLLog.d("onCancel");
                    dialog.dismiss();
                }
            });
            mProgressDialog.setMessage("正在加载数据...");
        }
        mProgressDialog.show();
    }
}

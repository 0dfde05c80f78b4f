/*
 * Lets the user write a short care message to one relative, whose id comes from the
 * "relativetouserid" extra (0 when absent), and sends it with RelativeSendMessageTask. A
 * TextWatcher keeps the text within MAX_COUNT weighted units, copies it into message_text and
 * refreshes the remaining-count label. Save shows a progress dialog and starts the task. Its
 * callback dismisses the dialog, toasts the result and closes the screen in every case. The
 * sign_edit layout is reused with its title replaced.
 */
package com.fendaza.watchassistant.friends;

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
import com.fendaza.watchassistant.R;
import com.fendaza.watchassistant.User;
import com.fendaza.watchassistant.task.RelativeSendMessageTask;

public class RelativeSendMessageActivity extends Activity{
    /**
     * Measured by calculateLength, so the limit allows up to 20 ASCII characters or 10 other
     * characters.
     */
    private static final int MAX_COUNT = 10;  //留言最大长度
    private Context mContext;
    
    private EditText mEditText = null;  //输入框
    private TextView mTextView = null;  //剩余可输入字数
    
    private ImageView sign_edit_reback=null; //返回按钮
    private TextView sign_edit_save=null; //保存
    /**
     * Updated only in afterTextChanged, so pressing save before any edit sends null.
     */
    private String message_text=null;
    private ProgressDialog mProgressDialog=null;
	private LinearLayout sign_edit_relative;
	private TextView sign_edit_title;
	private long touserid=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	setContentView(R.layout.sign_edit);
    	sign_edit_relative = (LinearLayout) findViewById(R.id.sign_edit_relative);
		//签名编辑界面透明和沉浸式（控制状态栏颜色）
		TranslucentBarsMethod.initSystemBar(this, sign_edit_relative, R.color.titlebgcolor);
		mContext=this;
		touserid=getIntent().getLongExtra("relativetouserid", 0);
		
        // The watcher is attached before mTextView is looked up below. Any text set on the field
        // before that lookup would reach setLeftCount while mTextView is still null.
        mEditText = (EditText)findViewById(R.id.sign_edit);
        mEditText.addTextChangedListener(mTextWatcher);
        mEditText.setSelection(mEditText.length());
        mTextView = (TextView)findViewById(R.id.sign_edit_count);
        sign_edit_reback=(ImageView) findViewById(R.id.sign_edit_reback);
        sign_edit_save=(TextView) findViewById(R.id.sign_edit_save);
        sign_edit_title=(TextView) findViewById(R.id.sign_edit_title);
        sign_edit_title.setText("关爱留言");
        //初始化信息
        setLeftCount();
        
        sign_edit_reback.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        
        sign_edit_save.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//显示进度条
				showProgressDialog();
				//发送关爱留言
				 String url="http://service.example/relative.do?method=sendmessage";
				 new RelativeSendMessageTask(mContext,url,User.getBindFFUserId(mContext), touserid, message_text,mCallback).execute();
			}
		});
    }
    
    private TextWatcher mTextWatcher = new TextWatcher() {
        private int editStart;
        private int editEnd;
        public void afterTextChanged(Editable s) {
            // The caret positions are captured before trimming. Each loop pass below deletes the
            // character just before the caret and moves both ends back by one.
            editStart = mEditText.getSelectionStart();
            editEnd = mEditText.getSelectionEnd();

            // 先去掉监听器，否则会出现栈溢出
            mEditText.removeTextChangedListener(mTextWatcher);

            // 注意这里只能每次都对整个EditText的内容求长度，不能对删除的单个字符求长度
            while (calculateLength(s.toString()) > MAX_COUNT) { // 当输入字符个数超过限制的大小时，进行截断操作
                // Example: with 10 Chinese characters (10 units), typing an 11th at the end gives
                // 11 units, and one pass removes it.
                s.delete(editStart - 1, editEnd);
                editStart--;
                editEnd--;
            }

            // Puts the caret back where the deleted characters were.
            mEditText.setSelection(editStart);
            
            // Captured after trimming, so the sent text always respects the limit.
            message_text=s.toString();

            // 恢复监听器
            mEditText.addTextChangedListener(mTextWatcher);

            setLeftCount();
        }

        public void beforeTextChanged(CharSequence s, int start, int count,int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };
    /**
     * The screen closes on both success and failure, so a failed message is not kept for retrying.
     */
    private Callback mCallback = new Callback() {
		
		@Override
		public void run(int retcode, String retmsg, Object data) {
			dismissProgressDialog();
			if(retcode==1){
				Toast.makeText(RelativeSendMessageActivity.this, "发送成功", Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(RelativeSendMessageActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
			}
			
			finish();
		}
	}; 
    /** 
     * 计算分享内容的字数，一个汉字=两个英文字母，一个中文标点=两个英文标点 
     * 注意：该函数的不适用于对单个字符进行计算，因为单个字符四舍五入后都是1 
     */  
    private long calculateLength(CharSequence c) {  
        // Characters with codes 1 to 126 count 0.5 each; every other character, including 0 and
        // 127, counts 1. Math.round rounds halves up, so "abc" gives 1.5 and then 2, and "ab中"
        // gives exactly 2.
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
    
    /** 
     * 刷新剩余输入字数 
     */  
    private void setLeftCount() {  
        // Example: three Chinese characters plus two ASCII letters count 4, so the label shows 6.
        // Trimming keeps the count at MAX_COUNT or below, so the label never goes below 0 after an
        // edit.
        mTextView.setText(String.valueOf((MAX_COUNT - getInputCount())));  
    }  
    
    /** 
     * 获取用户输入的分享内容字数 
     */  
    private long getInputCount() {  
        return calculateLength(mEditText.getText().toString());  
    }  
    /**
     * Setting the field to null makes the next showProgressDialog build a fresh dialog.
     */
    private void dismissProgressDialog() {
    	if (mProgressDialog != null) {
    		mProgressDialog.dismiss();
    		mProgressDialog = null;
    	}
    }

    private void showProgressDialog() {
    	// The dialog is created lazily and reused until it is dismissed. Cancelling with back only
    	// logs and hides it. Nothing here stops the send task, so its callback still runs and
    	// closes the screen.
    	if (mProgressDialog == null) {
    		mProgressDialog = new ProgressDialog(this);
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

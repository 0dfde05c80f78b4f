/*
 * Collects what is needed to join one group, identified by the gid from the launching intent, and
 * submits it. The is_company and needvalidate extras shape the form. A plain group needs only a
 * verification code, and not even that when needvalidate is 0. A company group also needs a
 * nickname and a department picked from a list fetched by GetDepartmentThread. Plain joins run on
 * JoinGroupThread and report back through mHandler message codes; company joins post JSON through
 * JoinCompanyPostTask and report through mAddCompanyPostTaskCallback. Both success paths start
 * AddGroupActivity and broadcast FINISH_ACTIVITY and DOWNLOAD_GROUP, and each join reply dismisses
 * the progress dialog shown at submit.
 */
package com.fendaza.watchassistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fendaza.model.Department;
import com.fendaza.myview.TranslucentBarsMethod;
import com.fendaza.watchassistant.task.GetDepartmentThread;
import com.fendaza.watchassistant.task.JoinCompanyPostTask;
import com.fendaza.watchassistant.task.JoinGroupThread;

import org.json.JSONObject;

import java.util.ArrayList;

public class AddGroupVerifyActivity extends Activity {
	private static final String TAG = "AddGroupVerifyActivity";
	private Context mContext = null;
	private Button add_group_pulldown_bt;
	private ProgressDialog mProgressDialog = null;
	private long gid = 0;
	private LinearLayout add_group_iscomany_ll;
	private ImageView back;
	private Button add_group_sure_bt;
	private EditText group_verify_et;//验证码
	private EditText group_name_et;
	private TextView group_department;
 
	/**
	 * These defaults match the fallbacks initData uses when the extras are absent.
	 */
	private int is_company = 0, needvalidate = 1; //是否是公司群组  是否需要验证
	private ArrayList<Department> departmentList = null;
	private LinearLayout add_group_verify_ll;
	private LinearLayout group_verify_ll;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_group_verify);
		add_group_verify_ll = (LinearLayout)findViewById(R.id.add_group_verify_ll);
		TranslucentBarsMethod.initSystemBar(this, add_group_verify_ll, R.color.titlebgcolor);
		mContext = this;
		initData();
		initView();
	}
	private void initData() {
		// A missing extra leaves gid at 0, which is still sent as the group id.
		gid = getIntent().getLongExtra("gid", 0);
		is_company = getIntent().getIntExtra("is_company", 0);
		needvalidate = getIntent().getIntExtra("needvalidate", 1);
		// The department list is fetched only for company groups; it arrives later as message 161,
		// and until then the pull-down button does nothing.
		if(is_company == 1){
			String url="http://wx.service.example/group.do?method=getdepartment";
			GetDepartmentThread getDepartmentThread = new GetDepartmentThread(mContext, url, gid, mHandler);
			getDepartmentThread.start();
		}
	}
	/**
	 * On success it leaves the same way as message 158, and on failure it only shows a toast, so
	 * the form stays filled in for another try.
	 */
	private JoinCompanyPostTask.AddCompanyPostTaskCallback mAddCompanyPostTaskCallback = new JoinCompanyPostTask.AddCompanyPostTaskCallback() {
		
		@Override
		public void run(boolean sucess) {
			if(mProgressDialog != null)
			{
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			if(sucess){
				Toast.makeText(mContext, "加入群组成功", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent();
				intent.setClass(mContext, AddGroupActivity.class);
				startActivity(intent);
				Intent finishIntent = new Intent("com.fendaza.watchassistant.FINISH_ACTIVITY");
				sendBroadcast(finishIntent);
				Intent refeshIntent = new Intent("com.fendaza.watchassistant.DOWNLOAD_GROUP");
				sendBroadcast(refeshIntent);
				
			}else{
				Toast.makeText(mContext, "加入群组失败，请重新加入", Toast.LENGTH_SHORT).show();
			}
		}
	};
	/**
	 * These hold the department dialog's selection; a departmentId of 0 means none has been chosen
	 * yet, and it blocks the company submit.
	 */
	private int choiceIndex = 0;
    private long departmentId = 0;
	private void initView() {
		group_department = (TextView) findViewById(R.id.group_department);
		group_verify_et = (EditText)findViewById(R.id.group_verify_et);
		add_group_sure_bt = (Button)findViewById(R.id.add_group_sure_bt);
		add_group_iscomany_ll = (LinearLayout)findViewById(R.id.add_group_iscomany_ll);
		back = (ImageView)findViewById(R.id.back);
		group_name_et = (EditText)findViewById(R.id.group_name_et);
		add_group_pulldown_bt = (Button)findViewById(R.id.add_group_pulldown_bt);
		group_verify_ll = (LinearLayout)findViewById(R.id.group_verify_ll);
		if(needvalidate == 0){
			group_verify_ll.setVisibility(View.GONE);
		}else{
			group_verify_ll.setVisibility(View.VISIBLE);
		}
		
		// For company groups the code row is shown whatever needvalidate says, and the company
		// branch does not require the code to be non-empty.
		if(is_company == 0){
			add_group_iscomany_ll.setVisibility(View.GONE);
			if(needvalidate == 0){
				group_verify_ll.setVisibility(View.GONE);
			}else{
				group_verify_ll.setVisibility(View.VISIBLE);
			}
		}else{
			add_group_iscomany_ll.setVisibility(View.VISIBLE);
			group_verify_ll.setVisibility(View.VISIBLE);
		}
		
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		add_group_pulldown_bt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(departmentList != null)
				dialogSingleChoice();
			}
		});
		add_group_sure_bt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(is_company == 0){
					String JONI_GROUP_URL = "http://wx.service.example/group.do?method=joingroup";
					String verifyCode = group_verify_et.getEditableText().toString();
					// The code is required only when needvalidate is non-zero; with needvalidate 0
					// an empty code is sent.
					if (needvalidate != 0 && (verifyCode == null || verifyCode.isEmpty()))
					{
						Toast.makeText(mContext, "请输入验证码", Toast.LENGTH_SHORT).show();
					}
					else{
						mProgressDialog = new ProgressDialog(mContext);
						mProgressDialog.setMessage("正在加入……");
						mProgressDialog.show();
						JoinGroupThread joinGroupThread = new JoinGroupThread(mContext, JONI_GROUP_URL, gid, verifyCode, mHandler);
						joinGroupThread.start();
					}
				}else if(is_company == 1){
					String JOIN_COMPANY_URL = "http://wx.service.example/group.do?method=joincompanygroup";
					String nickName = group_name_et.getText().toString();
					if(nickName == null || nickName.isEmpty() || nickName == ""){
						Toast.makeText(mContext, "请填写昵称", Toast.LENGTH_SHORT).show();
					}else{
						String passWrod = group_verify_et.getText().toString();
						if(departmentId == 0){
							Toast.makeText(mContext, "请选择部门", Toast.LENGTH_SHORT).show();
						}else{
							// JSONObject.quote escapes and wraps the strings, while the numbers go
							// in as written: nickname Ann, department 3, empty code and gid 42
							// give
							// {"nick_name":"Ann","department_id":3,"validate_code":"","group_id":42}.
							String jsonStr = "{\"nick_name\":" + JSONObject.quote(nickName) + ",\"department_id\":"
									+ departmentId + ",\"validate_code\":" + JSONObject.quote(passWrod) + ",\"group_id\":"
									+ gid + "}";
							mProgressDialog = new ProgressDialog(mContext);
							mProgressDialog.setMessage("正在加入……");
							mProgressDialog.show();
							JoinCompanyPostTask joinCompanyPostTask = new JoinCompanyPostTask(mContext,JOIN_COMPANY_URL,mAddCompanyPostTaskCallback,jsonStr);
							// All input goes through the constructor, so the task is started with
							// an empty argument array.
							joinCompanyPostTask.execute(new String[0]);
						}
					}
				}
			}
		});
	}
	/**
	 * A Handler built without a Looper binds to the thread that creates it, here the activity's
	 * main thread, so replies posted from the worker threads can touch views and dialogs here.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 158://加入群组成功
				if (mProgressDialog != null)
				{
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				Intent iintent = new Intent();
				iintent.setClass(mContext, AddGroupActivity.class);
				startActivity(iintent);
				Intent finishIntent = new Intent("com.fendaza.watchassistant.FINISH_ACTIVITY");
				sendBroadcast(finishIntent);
				Intent refeshIntent = new Intent("com.fendaza.watchassistant.DOWNLOAD_GROUP");
				sendBroadcast(refeshIntent);
				break;
			case 159://加入群组失败
				if (mProgressDialog != null)
				{
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				Toast toast = Toast.makeText(mContext, "加入失败", Toast.LENGTH_SHORT);
				toast.show();
				break;
			case 160://您已经在群组里
				if (mProgressDialog != null)
				{
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				Toast.makeText(mContext, "您已经在群组里", Toast.LENGTH_SHORT).show();
				break;
			case 161: 
				// The sender must put an ArrayList<Department> in obj, because the cast is
				// unchecked; this reply does not touch the progress dialog.
				departmentList = (ArrayList<Department>) msg.obj;
				break;
			}
		}
	};
	private void dialogSingleChoice() {
		int length = departmentList.size();
		// Names are copied in list order, so a dialog index maps straight back to the Department
		// at that index.
		final String[] items = new String[length]; // 部门名称
		for(int i = 0; i < length; i++){
			items[i] = departmentList.get(i).departmentName;
		}
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle("请选择部门");
        // Item 0 starts checked, but departmentId changes only when the user taps an item or
        // confirms.
        builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            	choiceIndex = which;
            	group_department.setText(items[choiceIndex]);
            	departmentId = departmentList.get(choiceIndex).id;
            }
        });
        builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            	// Confirming without tapping applies the current choiceIndex, which is the first
            	// department on a first open or the last pick on a later one.
            	group_department.setText(items[choiceIndex]);
            	departmentId = departmentList.get(choiceIndex).id;
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
}

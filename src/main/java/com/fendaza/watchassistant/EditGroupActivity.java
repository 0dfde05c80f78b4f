/*
 * Lets the user edit one group's settings and save them to the server. The group's id, target and
 * validation state arrive as intent extras that onCreate uses to fill the views. The validation
 * switch flips the shared field g_need_validate, which the save button later reads to choose which
 * updategroup GET URL to build. Saving shows a progress dialog and starts a CommonServerGetThread
 * whose reply codes 100 and 101 reach mHandler, which dismisses the dialog, finishes the activity
 * and shows a toast.
 */
package com.fendaza.watchassistant;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fendaza.myview.TranslucentBarsMethod;

public class EditGroupActivity extends Activity
{
	private ProgressDialog mLoadingDialog = null;
	private Context mContext = null;

	/**
	 * When true, onBackPressed reports RESULT_OK to the caller before closing.
	 */
	boolean changed = false;
	
	private LinearLayout deparment_change_name_container;
	private LinearLayout department_add_container;
	
	ImageView is_open_validate;
	EditText validate_code;
	private LinearLayout group_l;
	private LinearLayout validate_code_container;

	private LinearLayout validate_container;
	EditText group_target_view;
	
	/**
	 * 1 means validation is on and 0 means off; it starts from the group_need_validate extra, is
	 * flipped by the switch listener and is read when the save URL is built.
	 */
	private int g_need_validate;
	
	/**
	 * Handles the reply from the save thread. Code 100 is treated as success and 101 as failure,
	 * and both paths close this screen and clear the dialog field.
	 */
	private Handler mHandler = new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					if(msg.what == 100)
					{
						// The result is set before finish so the calling activity receives
						// RESULT_OK after a successful save.
						setResult(RESULT_OK, null);
						finish();
						if(mLoadingDialog != null)
							mLoadingDialog.dismiss();
						
						mLoadingDialog = null;
						

						Toast.makeText(EditGroupActivity.this, "保存修改成功", Toast.LENGTH_LONG).show();
					}
					else if(msg.what == 101)
					{
						// The failure path sets no result, so the caller gets the default result
						// for a finished activity.
						finish();
						if(mLoadingDialog != null)
							mLoadingDialog.dismiss();
						
						mLoadingDialog = null;
					

						Toast.makeText(EditGroupActivity.this, "保存修改失败", Toast.LENGTH_LONG).show();

					}

				}
			};
	 
	@Override
	public void onBackPressed()
	{
		if(changed)
		{
			setResult(RESULT_OK, null);

		}
		
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_group);
		mContext = this;
		// A missing groupid extra becomes 0; it is declared final so the click listeners below can
		// capture it.
		final long groupid = getIntent().getLongExtra("groupid",0);
		final boolean is_company = getIntent().getBooleanExtra("is_company", false);

		String group_name = getIntent().getStringExtra("group_name");
		String group_desc = getIntent().getStringExtra("group_desc");
		int group_cnt = getIntent().getIntExtra("group_cnt",0);
		int group_target = getIntent().getIntExtra("group_target",0);

		int group_need_validate = getIntent().getIntExtra("group_need_validate",0);
		String group_validate_code = getIntent().getStringExtra("group_validate_code");

		
		g_need_validate = group_need_validate;
		
		group_l = (LinearLayout) findViewById(R.id.group_l);
		TranslucentBarsMethod.initSystemBar(this,group_l, R.color.titlebgcolor);
		
		deparment_change_name_container = (LinearLayout) findViewById(R.id.deparment_change_name_container);
		department_add_container = (LinearLayout) findViewById(R.id.department_add_container);
		
		group_target_view = (EditText) findViewById(R.id.group_target);
		// The int target is shown as text, and setSelection puts the cursor at the end, so a
		// target of 8000 leaves the cursor at position 4.
		group_target_view.setText(""+group_target);
		group_target_view.setSelection(group_target_view.length());
		is_open_validate = (ImageView) findViewById(R.id.is_open_validate);
		validate_code = (EditText) findViewById(R.id.validate_code);
		
		validate_container  = (LinearLayout)findViewById(R.id.validate_container);
		validate_code_container = (LinearLayout)findViewById(R.id.validate_code_container);

		// Company groups hide the whole validation section; for other groups, the code row is
		// visible only when validation is on.
		if(is_company)
		{
			validate_container.setVisibility(View.GONE);
		}
		else
		{
			if(group_need_validate == 1)
			{
				validate_code_container.setVisibility(View.VISIBLE);
			}
			else
			{
				validate_code_container.setVisibility(View.GONE);
			}
		}
		

		// The switch icon follows the extra even for company groups, and the code field is
		// prefilled only when validation is on.
		if(group_need_validate == 1)
		{
			is_open_validate.setImageResource(R.drawable.call_on);
			validate_code.setText(group_validate_code);
		}
		else
		{
			is_open_validate.setImageResource(R.drawable.call_off);
		}
		
		
		is_open_validate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0)
			{
				// Each tap flips the flag between 0 and 1 and keeps the icon and the code row in
				// step with it.
				if(g_need_validate == 0)
				{
					g_need_validate = 1;
					is_open_validate.setImageResource(R.drawable.call_on);

					validate_code_container.setVisibility(View.VISIBLE);
				}
				else
				{
					g_need_validate = 0;
					is_open_validate.setImageResource(R.drawable.call_off);
					validate_code_container.setVisibility(View.INVISIBLE);
				}
				
			}
		});
		
		deparment_change_name_container.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				Intent intent = new Intent();
				intent.putExtra("groupid", groupid);
				intent.setClass(mContext, GroupChangeDepartmentNameActivity.class);
				startActivity(intent);  
			}
		});
		
		department_add_container.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				Intent intent = new Intent();
				intent.putExtra("groupid", groupid);
				intent.setClass(mContext, GroupAddDepartmentActivity.class);
				startActivity(intent);  
			}
		});
		
		ImageView back = (ImageView)findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				finish();
			}
		});
		LinearLayout manage_group =  (LinearLayout)findViewById(R.id.manage_group);
		manage_group.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				Intent intent = new Intent(EditGroupActivity.this, ManageGroupActivity.class);
				intent.putExtra("groupid", groupid);
				intent.putExtra("is_company",is_company);
				startActivity(intent);
			}
		});

		TextView update_group = (TextView)findViewById(R.id.update_group);
		update_group.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				String url;
				// Company groups always require a code, and their URL carries no needvalidate
				// parameter.
				if(is_company)
				{
					String code = validate_code.getText().toString();
					
					if (code == null || code.isEmpty())
					{
						Toast.makeText(EditGroupActivity.this, "请输入验证码", Toast.LENGTH_LONG).show();

						return;
					}

					
					// Uri.encode escapes user text so it cannot break the query, for example a
					// code "a b" is sent as "a%20b".
					url = "http://api.watch.example/group.do?method=updategroup&ffuserid="
							+ User.getBindFFUserId(EditGroupActivity.this) + "&groupid=" + groupid+"&validatecode="+Uri.encode(code)+"&target="+Uri.encode(group_target_view.getText().toString());
				}
				else
				{
					// For other groups, the URL states needvalidate explicitly; a code is demanded
					// only when validation is switched on.
					if(g_need_validate == 1)
					{
						String code = validate_code.getText().toString();
						
						if (code == null || code.isEmpty())
						{
							Toast.makeText(EditGroupActivity.this, "请输入验证码", Toast.LENGTH_LONG).show();

							return;
						}

						
						url = "http://api.watch.example/group.do?method=updategroup&ffuserid="
								+ User.getBindFFUserId(EditGroupActivity.this) + "&groupid=" + groupid+"&needvalidate=1&validatecode="+Uri.encode(code)+"&target="+Uri.encode(group_target_view.getText().toString());
					}
					else
					{
						// With validation off, no validatecode parameter is sent.
						url = "http://api.watch.example/group.do?method=updategroup&ffuserid="
								+ User.getBindFFUserId(EditGroupActivity.this) + "&groupid=" + groupid+"&needvalidate=0"+"&target="+Uri.encode(group_target_view.getText().toString());
					}
					
				}
				
				// The dialog is kept in a field so mHandler can dismiss it later; touching outside
				// the dialog does not close it during the save.
				mLoadingDialog = new ProgressDialog(EditGroupActivity.this);
				mLoadingDialog.setMessage("正在保存……");
				mLoadingDialog.setCanceledOnTouchOutside(false);
				mLoadingDialog.show();

				// The codes 100 and 101 passed here are the ones mHandler's handleMessage checks.
				CommonServerGetThread thread = new CommonServerGetThread(url, mHandler,100, 101);
				thread.start();

			}
		});
	}
	
}

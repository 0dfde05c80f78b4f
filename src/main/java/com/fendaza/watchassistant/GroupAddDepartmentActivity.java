/*
 * Lets the user add departments to a group: the activity loads the group's existing departments
 * using the group id from the intent, lets the user append extra name rows, and on save posts each
 * new name in turn. mHandler ties the steps together. Message 161 stores the existing departments,
 * 173 advances to the next non-empty added row, and 174 stops the process with a toast. After the
 * last name is accepted, the activity broadcasts REFRESH_COMPANY_RANK and finishes.
 */
package com.fendaza.watchassistant;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fendaza.base.BaseActivity;
import com.fendaza.model.Department;
import com.fendaza.myview.TranslucentBarsMethod;
import com.fendaza.watchassistant.task.AddDepartmentPostThread;
import com.fendaza.watchassistant.task.GetDepartmentThread;

import java.util.ArrayList;
import java.util.List;

public class GroupAddDepartmentActivity extends BaseActivity implements
		View.OnClickListener {

	private ImageView reback;

	private LinearLayout group_edit_department_l;
	private LinearLayout add_department;
	private LinearLayout department_container;
	private TextView save_edit_department;

	private EditText first_department;

	/**
	 * Fields of the added rows, in the order they were appended; during save, mNextDepartment
	 * indexes into this list.
	 */
	private ArrayList<EditText> mDepartmentArray = new ArrayList<EditText>();

	/**
	 * Numeral labels for the added rows; an index past its end falls back to decimal digits.
	 */
	private String[] digitarray = { "一", "二", "三", "四", "五", "六", "七", "八", "九",
			"十", "十一", "十二", "十三", "十四", "十五" };

	/**
	 * 0 means there is no valid group; both the initial load and save check mGroupId > 0 first.
	 */
	private long mGroupId = 0;

	private Context mContext = null;

	private ProgressDialog mProgressDialog = null;

	private String mDepartmentName = null;

	/**
	 * Null until message 161 arrives; the duplicate check treats null as having no existing
	 * departments.
	 */
	private List<Department> mDepartmentList =  null;

	/** The adddepartment request, and the next added row to send after a name is taken. */
	private String mAddDepartmentUrl = null;
	private int mNextDepartment = 0;

	@Override
	protected int getLayoutId() {
		return R.layout.group_edit_department;
	}

	@Override
	protected void afterOnCreate(Bundle savedInstanceState) {

		group_edit_department_l = (LinearLayout) findViewById(R.id.group_edit_department_l);
		TranslucentBarsMethod.initSystemBar(this, group_edit_department_l,
				R.color.titlebgcolor);

		initData();
		initView();
	}

	private void initData() {
		mContext = this;
		mGroupId = getIntent().getLongExtra("groupid", 0);
		// Without a positive id no request is made, and save later only shows the same toast.
		if(mGroupId > 0){
			String url = "http://api.watchvendor.example/group.do?method=getdepartment";
			new GetDepartmentThread(mContext, url, mGroupId, mHandler).start();
		}else{
			Toast.makeText(mContext, "群组不存在", Toast.LENGTH_SHORT).show();
		}
	}

	private void initView() {
		reback = (ImageView) findViewById(R.id.back);
		add_department = (LinearLayout) findViewById(R.id.add_department);
		department_container = (LinearLayout) findViewById(R.id.department_container);
		save_edit_department = (TextView) findViewById(R.id.save_edit_department);
		first_department = (EditText) findViewById(R.id.first_department);

		reback.setOnClickListener(this);
		add_department.setOnClickListener(this);
		save_edit_department.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.back:
			finish();
			break;
		case R.id.add_department:
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.department_item, null);
			LinearLayout.LayoutParams paramss = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			department_container.addView(view, paramss);
			EditText dd = (EditText) view.findViewById(R.id.department_id);
			TextView department_indi = (TextView) view
					.findViewById(R.id.department_indi);
			// Labels start at index 2, so the first added row (list size 0) uses digitarray[2];
			// the fourteenth (size 13) gets index 15, which is past the end, so it shows 16.
			int indiIndex = mDepartmentArray.size() + 2;
			department_indi.setText("部门" + (indiIndex < digitarray.length
					? digitarray[indiIndex] : String.valueOf(indiIndex + 1)));
			mDepartmentArray.add(dd);

			break;

		case R.id.save_edit_department:
			if (mGroupId > 0) {
				// Only the first field's name is compared with the existing list, ignoring case;
				// the added rows are not checked.
				mDepartmentName = first_department.getText().toString();

				// 避免重复添加相同部门
				boolean is_same = false;
				for(int i = 0; mDepartmentList != null && i < mDepartmentList.size(); i++){
					if(mDepartmentName.equalsIgnoreCase(mDepartmentList.get(i).departmentName)){
						is_same = true;
					}
				}

				if(!is_same){
					mProgressDialog = new ProgressDialog(mContext);
					mProgressDialog.setMessage("正在提交……");
					mProgressDialog.show();
	
					mAddDepartmentUrl = "http://api.watchvendor.example/group.do?method=adddepartment&groupid="
							+ mGroupId + "&ffuserid="
							+ User.getBindFFUserId(mContext);
					// Reset here so the chain in message 173 starts again from the first added
					// row.
					mNextDepartment = 0;
					// The first field goes first, and the added rows follow one at a time as each
					// 173 comes back.
					new AddDepartmentPostThread(mAddDepartmentUrl, mDepartmentName, mHandler).start();
				}else{
					Toast.makeText(mContext, "部门名重复", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(mContext, "群组不存在", Toast.LENGTH_SHORT).show();
			}

			break;
		}

	}

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 161:
				// 161 carries the group's existing departments, which are kept for the duplicate
				// check on save.
				@SuppressWarnings("unchecked")
				List<Department> departmentList = (List<Department>) msg.obj;
				mDepartmentList = departmentList;

				Log.d(TAG, "department List Size:"
						+ String.valueOf(mDepartmentList));
				break;
			case 174:
				// A failure stops the chain: rows not yet sent are never posted, and the activity
				// stays open.
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}

				Toast.makeText(mContext, "提交更改失败", Toast.LENGTH_SHORT).show();
				break;
			case 173:
				// the added rows go up one at a time, each once the one before it is taken;
				// empty ones are left out
				while (mNextDepartment < mDepartmentArray.size()) {
					// The index moves past this row before the post, so the next 173 resumes after
					// it. With rows A, empty, B, the first 173 posts A, the next skips the empty
					// row and posts B, and the third finds none left and finishes.
					String name = mDepartmentArray.get(mNextDepartment++).getText().toString();
					if (!name.isEmpty()) {
						new AddDepartmentPostThread(mAddDepartmentUrl, name, mHandler).start();
						return;
					}
				}
				// This is reached only when no non-empty row remains, so the dialog stays up
				// through the whole chain.
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}

				Toast.makeText(mContext, "新增部门成功", Toast.LENGTH_SHORT)
						.show();

				// The refresh action is broadcast before finish, so any registered receiver can
				// reload once all names are in.
				Intent refresh_intent = new Intent(
						"com.fendaza.watchassistant.REFRESH_COMPANY_RANK");
				GroupAddDepartmentActivity.this.sendBroadcast(refresh_intent);

				finish();
				break;
			default:
				break;
			}
		}
	};
}

/*
 * Lets the user edit their own profile inside one group: a display name and, for company groups, a
 * department picked from a list the server supplies. onCreate reads the group id and company flag
 * from the intent. It then starts worker threads that fetch the department list (company groups
 * only) and the current profile. Those threads report back to mHandler by message code, and the
 * handler fills the fields. The save button posts the edits, and a success message broadcasts a
 * group refresh, sets RESULT_OK and finishes. mSelectDepartMentId is shared state: the loaded
 * profile and the department dialog both write it, and saving reads it.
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
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fendaza.model.Department;
import com.fendaza.myview.TranslucentBarsMethod;
import com.fendaza.watchassistant.task.ChangeGroupImformationPostThread;
import com.fendaza.watchassistant.task.GetDepartmentThread;
import com.fendaza.watchassistant.task.PersonalInfoGetThread;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupImformationEditActivity extends Activity implements
		View.OnClickListener {

	private static final String TAG = "GroupImformationEditActivity";
	private Context mContext = null;
	private LinearLayout group_imformation_edit_ll;
	private ImageView back;
	private EditText group_name_et;
	private TextView group_department;
	private Button edit_group_pulldown_bt;
	private LinearLayout group_department_ll;
	private Button group_edit_save_bt;
	private View group_name_line;
	/**
	 * Set once from the "is_company" extra in initData. It chooses the request URLs, the save body
	 * format and whether the department row is shown.
	 */
	private boolean mIsCompany = false;
	private long mGroupId;
	private long mFFUserId;
	private String mUrl = null;
	private int choiceIndex = 0;
	/**
	 * Department id sent on save. It starts at the loaded profile's departmentid and is replaced
	 * whenever a department is tapped or confirmed in the dialog.
	 */
	private long mSelectDepartMentId = 0;
	/**
	 * Last-known profile values. They are empty strings so that failure message 164 can still
	 * write them into the views.
	 */
	private String nickname = "";
	private String departMent = "";
	private long departMentId = 0;
	/**
	 * Stays null until message 161 arrives, and while it is null the pulldown button does nothing.
	 */
	private ArrayList<Department> departmentList = null;
	private ProgressDialog mProgressDialog = null;
	/**
	 * Becomes true only in the save-success case, and onBackPressed reads it.
	 */
	private boolean changed = false;
	/**
	 * Runs on the main thread, so only this handler touches the views. Each case matches a message
	 * code sent by one of the task threads.
	 */
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 163: // personal info loaded
				String personal_info_json = (String) msg.obj;
				try {
					// Each key is optional, and a missing key keeps the earlier value. A parse
					// error keeps whatever was read before it, and the views are still filled
					// below.
					JSONObject jsonobj = new JSONObject(personal_info_json);
					if (jsonobj.has("nickname")) {
						nickname = jsonobj.getString("nickname");
					}
					if (jsonobj.has("department")) {
						departMent = jsonobj.getString("department");
					}
					if (jsonobj.has("departmentid")) {
						departMentId = jsonobj.getLong("departmentid");
						// Seeds the save value, so saving without opening the dialog sends the
						// current department.
						mSelectDepartMentId = departMentId;
					}

				} catch (JSONException e) {
					Log.d(TAG, "json error,msg:" + e.getMessage());
				}
				group_name_et.setText(nickname);
				// Moves the cursor to the end of the loaded name.
				group_name_et.setSelection(group_name_et.length());
				group_department.setText(departMent);

				break;
			case 161: // department list loaded
				departmentList = (ArrayList<Department>) msg.obj;

				break;

			case 164: // personal info request failed

				group_name_et.setText(nickname);
				group_department.setText(departMent);
				break;
			case 165: // changes saved

				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;

				}
				changed = true;
				Toast.makeText(mContext, "保存修改成功", Toast.LENGTH_SHORT).show();
				// Screens listening for this action reload the group data.
				Intent refresh_intent = new Intent("com.fendaza.watchassistant.DOWNLOAD_GROUP");
				sendBroadcast(refresh_intent);
				setResult(RESULT_OK, null);
				finish();
				break;
			case 166: // saving changes failed

				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;

				}
				changed = false;
				Toast.makeText(mContext, "保存修改失败", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_imformation_edit);
		group_imformation_edit_ll = (LinearLayout) findViewById(R.id.group_imformation_edit_ll);
		TranslucentBarsMethod.initSystemBar(this, group_imformation_edit_ll,
				R.color.titlebgcolor);
		mContext = this;
		// initData must run first so that mIsCompany is known in initView. The threads it starts
		// reply through mHandler on the main thread, and those replies are handled only after
		// onCreate returns, so the views are found by then.
		initData();
		initView();

	}

	private void initData() {
		Intent intent = getIntent();
		mGroupId = intent.getLongExtra("groupid", 0);
		mIsCompany = intent.getBooleanExtra("is_company", false);
		mFFUserId = User.getBindFFUserId(mContext);
		// Company groups also load the department list and read the profile through getuserinfo;
		// personal groups use getpersonalinfo.
		if (mIsCompany) {
			String url = "http://group.service.example/group.do?method=getdepartment";
			new GetDepartmentThread(mContext, url, mGroupId, mHandler).start();

			mUrl = "http://group.service.example/group.do?method=getuserinfo&groupid="
					+ mGroupId + "&ffuserid=" + mFFUserId;

		} else {
			mUrl = "http://group.service.example/group.do?method=getpersonalinfo&groupid="
					+ mGroupId + "&ffuserid=" + mFFUserId;

		}
		new PersonalInfoGetThread(mUrl, mHandler).start();

	}

	private void initView() {
		back = (ImageView) findViewById(R.id.back);
		group_name_et = (EditText) findViewById(R.id.group_name_et);
		group_department = (TextView) findViewById(R.id.group_department);
		edit_group_pulldown_bt = (Button) findViewById(R.id.edit_group_pulldown_bt);
		group_department_ll = (LinearLayout) findViewById(R.id.group_department_ll);
		group_edit_save_bt = (Button) findViewById(R.id.group_edit_save_bt);
		group_name_line = findViewById(R.id.group_name_line);
		// In personal groups both the department row and the divider under the name are hidden.
		if (mIsCompany) {
			group_department_ll.setVisibility(View.VISIBLE);

		} else {
			group_department_ll.setVisibility(View.GONE);
			group_name_line.setVisibility(View.GONE);
		}
		back.setOnClickListener(this);
		edit_group_pulldown_bt.setOnClickListener(this);
		group_edit_save_bt.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		case R.id.back:
			finish();
			break;

		case R.id.edit_group_pulldown_bt:
			if (departmentList != null) {
				dialogSingleChoice();
			}
			break;

		case R.id.group_edit_save_bt:
			// Only one progress dialog is created; handler cases 165 and 166 dismiss it and clear
			// the field.
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(mContext);
				mProgressDialog.setMessage("正在保存更改……");
				mProgressDialog.show();
			}
			String postStr = group_name_et.getText().toString();
			String department = group_department.getText().toString();
			String url;
			// Company groups post a JSON object, and JSONObject.quote escapes the text fields so
			// quotes inside a name stay valid. For example, name Tom, department Sales and id 7
			// give {"nickname":"Tom","department":"Sales","departmentid":7}. Personal groups post
			// the raw name text.
			if (mIsCompany) {

				postStr = "{\"nickname\":" + JSONObject.quote(postStr)
						+ ",\"department\":" + JSONObject.quote(department)
						+ ",\"departmentid\":" + mSelectDepartMentId + "}";

				url = "http://group.service.example/group.do?method=updateuserinfo&groupid="
						+ mGroupId + "&ffuserid=" + mFFUserId;
			} else {
				url = "http://group.service.example/group.do?method=updatepersonalinfo&groupid="
						+ mGroupId + "&ffuserid=" + mFFUserId;
			}
			Log.d(TAG, "url:" + url + "  postStr:" + postStr);
			new ChangeGroupImformationPostThread(url, postStr, mHandler)
					.start();

			break;

		}

	}

	/**
	 * Lists the department names in list order with the first one pre-checked. Tapping an item
	 * updates the label and mSelectDepartMentId at once, and OK re-applies choiceIndex.
	 * choiceIndex starts at 0, so pressing OK without tapping anything selects the first
	 * department.
	 */
	private void dialogSingleChoice() {
		int length = departmentList.size();

		final String[] items = new String[length];
		for (int i = 0; i < length; i++) {
			items[i] = departmentList.get(i).departmentName;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("请选择部门");
		builder.setSingleChoiceItems(items, 0,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						choiceIndex = which;
						group_department.setText(items[choiceIndex]);
						mSelectDepartMentId = departmentList.get(choiceIndex).id;
					}
				});
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				group_department.setText(items[choiceIndex]);
				mSelectDepartMentId = departmentList.get(choiceIndex).id;
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();

	}

	@Override
	public void onBackPressed() {

		// Passes RESULT_OK back only if a save succeeded earlier in this activity.
		if (changed) {
			setResult(RESULT_OK, null);

		}
		super.onBackPressed();

	}

}

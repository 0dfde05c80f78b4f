/*
 * Shows a group's departments and lets the user rename one. initData reads the group id and starts
 * GetDepartmentThread, which reports back through mHandler; case 161 fills the list and case 162
 * shows the failure panel in place of the progress panel. Tapping a row opens a dialog; if the new
 * name matches no existing department name, ChangeDepartmentPostThread sends it, and on success
 * (171) the handler renames the row at mCurrentSelectPosition and broadcasts a refresh.
 * mChangeName and mCurrentSelectPosition are set just before the rename thread starts, and the
 * handler reads them when the result arrives.
 */
package com.fendaza.watchassistant;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fendaza.base.BaseActivity;
import com.fendaza.model.Department;
import com.fendaza.myview.TranslucentBarsMethod;
import com.fendaza.watchassistant.task.ChangeDepartmentPostThread;
import com.fendaza.watchassistant.task.GetDepartmentThread;

import java.util.List;

public class GroupChangeDepartmentNameActivity extends BaseActivity implements View.OnClickListener{

	private ImageView reback;
	private Context mContext = null;
	private List<Department> mDepartmentList = null;
	private DepartmenListAdapter mDepartmenListAdapter = null;
	/**
	 * Stays 0 when the intent has no "groupid" extra, which initData treats as no group.
	 */
	private long mGroupId = 0;
	private ProgressDialog mProgressDialog =null;
	/**
	 * Row labels, looked up by row position in getView, so row 0 shows the first entry and row 2
	 * the third.
	 */
	private String[] digitarray = {"一","二","三","四","五","六","七","八","九","十","十一","十二","十三","十四","十五"};
	private ListView group_department_lv;
	/**
	 * Name submitted in the dialog; case 171 writes it into the list only after the server accepts
	 * it.
	 */
	private String mChangeName = null;
	private LinearLayout get_department_ll;
	private LinearLayout department_list_ll;
	private LinearLayout progressBar_ll;
	/**
	 * Row whose rename is in flight, captured at submit so case 171 updates that row even if the
	 * user has tapped another row since.
	 */
	private int mCurrentSelectPosition = 0;
	private LinearLayout group_change_department_name_l;

	@Override
	protected int getLayoutId() {
		
		return R.layout.group_change_department;
	}

	@Override
	protected void afterOnCreate(Bundle savedInstanceState) {
		group_change_department_name_l = (LinearLayout) findViewById(R.id.group_change_department_name_l);
		TranslucentBarsMethod.initSystemBar(this, group_change_department_name_l, R.color.titlebgcolor);
		// initData may start the load thread before initView finds the views. This is fine because
		// mHandler runs on the main looper and cannot handle the result until afterOnCreate has
		// returned.
		initData();
		initView();
	}

	private void initData() {
		mContext = this;
		mGroupId = getIntent().getLongExtra("groupid", 0);
		if(mGroupId>0){
			String url = "http://api.example/group.do?method=getdepartment";
			new GetDepartmentThread(mContext, url, mGroupId,mHandler).start();
		}else{
			Toast.makeText(mContext, "群组不存在", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Message codes come from the worker threads: 161 carries the department List in msg.obj, 162
	 * means loading failed, and 171/172 are rename success and failure.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 161:
				progressBar_ll.setVisibility(View.GONE);
				get_department_ll.setVisibility(View.GONE);
				department_list_ll.setVisibility(View.VISIBLE);
				mDepartmentList = (List)msg.obj;
				Log.d(TAG,"department List Size:"+mDepartmentList);
				mDepartmenListAdapter = new DepartmenListAdapter(mContext, mDepartmentList);
				group_department_lv.setAdapter(mDepartmenListAdapter);
				break;
			case 162:
				progressBar_ll.setVisibility(View.GONE);
				get_department_ll.setVisibility(View.VISIBLE);
				department_list_ll.setVisibility(View.GONE);
				break;
			case 171:
				if(mProgressDialog!=null){
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				// Updates the in-memory entry instead of reloading the list from the server.
				mDepartmentList.get(mCurrentSelectPosition).departmentName = mChangeName;
				mDepartmenListAdapter.notifyDataSetChanged();
				//刷新公司排行榜
				Intent refresh_intent = new Intent("com.fendaza.watchassistant.REFRESH_COMPANY_RANK");
				// Tells other screens that show the company ranking to reload, since a department
				// name has changed.
				sendBroadcast(refresh_intent);
				break;
			case 172:
				if(mProgressDialog!=null){
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				Toast.makeText(mContext, "提交更改失败", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		};
	};
	
	private void initView() {
		reback = (ImageView) findViewById(R.id.back);
		group_department_lv = (ListView) findViewById(R.id.group_department_lv);
		progressBar_ll = (LinearLayout) findViewById(R.id.progressBar_ll);
		get_department_ll = (LinearLayout) findViewById(R.id.get_department_ll);
		department_list_ll = (LinearLayout) findViewById(R.id.department_list_ll);
		
		// Starts in the loading state; only mHandler switches to the list panel or the failure
		// panel.
		progressBar_ll.setVisibility(View.VISIBLE);
		get_department_ll.setVisibility(View.GONE);
		department_list_ll.setVisibility(View.GONE);
		
		reback.setOnClickListener(this);
		
		// The row position (arg2) indexes mDepartmentList directly, because the adapter shows that
		// list in order.
		group_department_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, final int arg2,
					long arg3) {
				View view = LayoutInflater.from(mContext).inflate(R.layout.department_change_dialog_view, null);
				final EditText change_department_et = (EditText)view.findViewById(R.id.change_name_et);
				change_department_et.setText(mDepartmentList.get(arg2).departmentName);
				// Puts the cursor after the current name so the user can edit from the end.
				change_department_et.setSelection(change_department_et.getText().length());
				AlertDialog.Builder bulider = new AlertDialog.Builder(mContext).setTitle("修改部门名").setView(view)
		                .setPositiveButton("提交", new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						mChangeName = change_department_et.getText().toString();//修改后的部门名
						boolean is_same = false;
						// Compares against every department, ignoring case, including the tapped
						// one. Entering "sales" when "Sales" exists is rejected, and so is
						// resubmitting the name unchanged.
						for(int i = 0 ; i < mDepartmentList.size() ;i ++){
							if(mChangeName.equalsIgnoreCase(mDepartmentList.get(i).departmentName)){
								is_same = true;
							}
						}
						if(is_same){
							Toast.makeText(mContext, "部门名重复", Toast.LENGTH_SHORT).show();
						}else{
							mProgressDialog = new ProgressDialog(mContext);
							mProgressDialog.setMessage("正在提交……");
							mProgressDialog.show();
							// The URL carries group, bound user and department ids; the new name
							// is passed to the thread separately.
							String url = "http://api.example/group.do?method=changedptname&groupid="+mGroupId+"&ffuserid="+User.getBindFFUserId(mContext)+"&departmentid="+mDepartmentList.get(arg2).id;
							if(mChangeName==null){
								mChangeName = "";
							}
							mCurrentSelectPosition = arg2;
							new ChangeDepartmentPostThread(url, mChangeName,mHandler).start();
						}
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				bulider.create();
				bulider.show();
			}
		});
	}

	@Override
	public void onClick(View v) {
		
		int id = v.getId();
		switch (id) {
		case R.id.back:
			finish();
			break;

		default:
			break;
		}
	}

	private class DepartmenListAdapter extends BaseAdapter{

		private List<Department> departmentList ;
		private Context context;
		public DepartmenListAdapter(Context context,List<Department> departmentList) {
			this.departmentList = departmentList;
			this.context = context;
		}
		
		@Override
		public int getCount() {
			// A null list shows an empty ListView instead of throwing.
			return departmentList == null?0:departmentList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HolderView holder = null;
			// Reuses recycled rows and keeps their TextViews in the tag, so findViewById runs once
			// per inflated row.
			if(convertView==null){
				holder = new HolderView();
				convertView = View.inflate(mContext, R.layout.department_list_item, null);
				holder.departmentCount = (TextView)convertView.findViewById(R.id.departmen_count_tv);
				holder.departmentName = (TextView)convertView.findViewById(R.id.department_name_tv);
				convertView.setTag(holder);
			}else {
				holder = (HolderView)convertView.getTag();
			}
			holder.departmentCount.setText("部门"+digitarray[position]);
			holder.departmentName.setText(departmentList.get(position).departmentName);
			return convertView;
		}
		
	}
	
	private class HolderView{
		private TextView departmentCount;
		private TextView departmentName;
	}
}

/*
 * Shows a ranking list for one group and lets the user switch between day, week and month views
 * through three tabs. A caller supplies the date through setDate before the view is built, and
 * supplies "which" and "gid" through the arguments bundle. onCreateView restores the date, then
 * initData starts a background request for the selected day and initView wires the tabs and list.
 * Each tab tap restyles the tabs and starts a new request. Replies reach mHandler through a
 * per-request Handler; mHandler either fills the ListView with an adapter or shows the error view.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fendaza.model.Department;
import com.fendaza.until.LogUtil;
import com.fendaza.watchassistant.Contant;
import com.fendaza.watchassistant.DepartmentMemberActivity;
import com.fendaza.watchassistant.DepartmentRankAdapter;
import com.fendaza.watchassistant.FFUser;
import com.fendaza.watchassistant.PersonalRankAdapter;
import com.fendaza.watchassistant.R;
import com.fendaza.watchassistant.User;
import com.fendaza.watchassistant.task.GetDepartmentRankThread;
import com.fendaza.watchassistant.task.GetGroupRankThread;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Implements View.OnClickListener so that the three tab views share one onClick, which tells them
 * apart by view id.
 */
public class CompanyRankItemFragment extends Fragment implements
		View.OnClickListener {
	/**
	 * Read from the "which" argument. 0 sends the company-rank requests and 1 sends the
	 * department-rank requests and enables item clicks; any other value starts no request at all.
	 */
	private int which =0;
	/**
	 * Read from the "gid" argument and placed in every request URL; it is also passed to
	 * GetDepartmentRankThread.
	 */
	private long groupid =0;
	private View contextView = null;
	private ListView mDataList;

	private TextView mErrorView;
	private LinearLayout mProgressContainer;
	/**
	 * True only until the first initView, which shows the progress view and then clears it; later
	 * views start with both progress and error hidden unless setRefreshFlag(true) is called again.
	 */
	private boolean mIsRefresh = true;
	private ArrayList<FFUser> mFFUserList = null;
	private ArrayList<Department> mDepartmentList = null;
    
    /**
     * mMonth is zero-based, as Calendar uses it (the label adds 1). mWeek must be 1 or more
     * because initView reads Contant.WEEK_STR[mWeek - 1].
     */
    private int mYear;
    private int mMonth;
    private int mDay;
    private int mWeek;

	/**
	 * Exactly one of these three flags is true; onClick ignores a tap on the tab that is already
	 * selected, so the same range is not re-requested.
	 */
	private boolean mTodayRankFlag = true;
	private boolean mWeekRankFlag = false;
	private boolean mMonthRankFlag = false;
	/**
	 * Set in initData from cal.set(year, month, day). That call leaves the hour fields of
	 * Calendar.getInstance() unchanged, so the value carries the current time of day on the
	 * selected date.
	 */
	private long mSelectTime = 0;

	private TextView today_rank, week_rank, month_rank;

	private TextView rank_date;
    
    /**
     * Sent as the rank_type query parameter of the week and month requests.
     */
    private static final int RANK_MONTH = 11;
    private static final int RANK_WEEK = 12;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogUtil.logsync("==== CompanyRankItemFragment onCreateView ====");
		Context context = new ContextThemeWrapper(getActivity(),
				R.style.NotTitleActivity);
		contextView = inflater.cloneInContext(context).inflate(
				R.layout.company_rank_item, container, false);// 注意这里重新封装inflater,也可以在布局层次不多的情况使用inflater.from(context)的方式
		// Saved values take precedence over what setDate stored; a missing key falls back to the
		// current field value.
		if (savedInstanceState != null) {
			mYear = savedInstanceState.getInt("year", mYear);
			mMonth = savedInstanceState.getInt("month", mMonth);
			mDay = savedInstanceState.getInt("day", mDay);
			mWeek = savedInstanceState.getInt("week", mWeek);
		}
		// initData runs before initView, yet its replies only touch views later: the Handler is
		// bound to the calling thread's looper, so messages are handled after onCreateView has
		// returned and initView has assigned the views.
		initData();
		initView();
		return contextView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("year", mYear);
		outState.putInt("month", mMonth);
		outState.putInt("day", mDay);
		outState.putInt("week", mWeek);
	}

	/**
	 * @param isRefresh
	 *            if isRefresh == true ,must refresh list
	 */
	public void setRefreshFlag(boolean isRefresh) {
		// Only read by initView, so it affects the next view creation and not the current one.
		mIsRefresh = isRefresh;
	}
	
	/**
	 * Only stores the values and does not reload or redraw; it must be called before onCreateView,
	 * because initData and initView read these fields during view creation.
	 */
	public void setDate(int year, int month, int day, int week){
		mYear = year;
		mMonth = month;
		mDay = day;
		mWeek = week;
		LogUtil.logsync("CompanyRankItemFragment setDate year:"+mYear+"  month:"+mMonth+"  day:"+mDay+" week:"+mWeek);
	}
	

	/**
	 * getArguments() must return a bundle, since it is dereferenced without a check. The method
	 * builds the selected day's range and starts the request that matches the day tab selected by
	 * default.
	 */
	private void initData() {
		LogUtil.logsync("==== CompanyRankItemFragment initData ====");
		Bundle mBundle = getArguments();
		which = mBundle.getInt("which");
		groupid = mBundle.getLong("gid");
		Calendar cal = Calendar.getInstance();
		cal.set(mYear, mMonth, mDay);
		mSelectTime = cal.getTimeInMillis();
		LogUtil.logsync("CompanyRankItemFragment mSelectTime:"+mSelectTime);
		mDepartmentList = new ArrayList<Department>();
		
		// Truncates to 00:00:00.000 for startTime, then sets 23:59:59 for endTime. MILLISECOND
		// stays 0, so the range covers from midnight to one second before the next midnight.
		cal.setTime(new Date(mSelectTime));
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		cal.set(Calendar.MILLISECOND, 0);
		long startTime = cal.getTimeInMillis();
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
		long endTime = cal.getTimeInMillis();
		
		String url ;
		// Only which 0 and which 1 start a request; any other value leaves the progress view
		// showing with no reply to hide it.
		if (which == 0) {
			url = "http://wx.rankservice.example/group.do?method=getcompanyrank&ffuserid="
					+ User.getBindFFUserId(getActivity()) + "&groupid=" + groupid 
					+ "&begintime=" + startTime + "&endtime=" + endTime;
			LogUtil.logsync("==== CompanyRankItemFragment GetGroupRankThread start ====");
			// newRequestHandler replaces mRequestHandler, so replies to any earlier request in
			// flight are dropped.
			GetGroupRankThread mGetGroupRankThread = new GetGroupRankThread(url, newRequestHandler());
			mGetGroupRankThread.start();
		}
		else if(which == 1){
			LogUtil.logsync("==== CompanyRankItemFragment GetDepartmentRankThread start ====");
			url = "http://wx.rankservice.example/group.do?method=getdepartmentrank&ffuserid="
					+ User.getBindFFUserId(getActivity()) + "&groupid=" + groupid + "&begintime=" + startTime 
					+ "&endtime=" + endTime;
			GetDepartmentRankThread mGetDepartmentRankThread = new GetDepartmentRankThread(url, groupid, newRequestHandler());
			mGetDepartmentRankThread.start();
		}
	}

	private void initView() {
		LogUtil.logsync("==== CompanyRankItemFragment initView ====");
       
		mErrorView = (TextView) contextView.findViewById(R.id.error);
        mDataList = (ListView) contextView.findViewById(R.id.ranklist_view);
		mProgressContainer = (LinearLayout) contextView
				.findViewById(R.id.progress_container);
        
		today_rank = (TextView) contextView.findViewById(R.id.today_rank);
		week_rank = (TextView) contextView.findViewById(R.id.week_rank);
		month_rank = (TextView) contextView.findViewById(R.id.month_rank);
		
		rank_date =  (TextView) contextView.findViewById(R.id.rank_date);
		// mMonth + 1 converts the zero-based month for display; mWeek - 1 converts the 1-based
		// weekday to an array index.
		rank_date.setText(mYear+"年"+(mMonth+1)+"月"+mDay+"日  "+Contant.WEEK_STR[mWeek - 1]);

		// Highlights the day tab at start, matching mTodayRankFlag's initial true.
		today_rank.setBackgroundResource(R.drawable.group_rank_today_focuse_bg);
		Resources resouces = getResources();
		ColorStateList colors = resouces.getColorStateList(R.color.white);
		today_rank.setTextColor(colors);

		today_rank.setOnClickListener(this);
		week_rank.setOnClickListener(this);
		month_rank.setOnClickListener(this);

		// On the first creation, progress is shown until mHandler hides it. mDataList visibility
		// is not set here, so it keeps whatever the layout gives it.
		if (mIsRefresh) {
			mProgressContainer.setVisibility(View.VISIBLE);
			mErrorView.setVisibility(View.GONE);
			mIsRefresh = false;
		}else{
			mProgressContainer.setVisibility(View.GONE);
			mErrorView.setVisibility(View.GONE);
		}
        mDataList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

		 @Override
		 public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
			 // Only department lists open a detail screen. The size check guards against a
			 // position past mDepartmentList, which stays empty until a department reply arrives.
			 if(which == 1 && mDepartmentList != null && position < mDepartmentList.size()){
				LogUtil.logsync("position:"+position + " mDepartmentList size:"+mDepartmentList.size());
		        Department department = mDepartmentList.get(position);
		        
		        long departmentId = department.id;
		        long groupId = department.groupId;
		        String departmentName = department.departmentName;
		        LogUtil.logsync("groupid:"+groupId + "  departmentId:"+departmentId);
		        Intent intent = new Intent(getActivity(), DepartmentMemberActivity.class);
		        intent.putExtra("department_id", departmentId);
		        intent.putExtra("group_id", groupId);
		        intent.putExtra("department_name", departmentName);
		        // Passes the same date fields this fragment uses, so the member screen works from
		        // the same selected day.
		        intent.putExtra("year", mYear);
				intent.putExtra("month", mMonth);
				intent.putExtra("day", mDay);
				intent.putExtra("week", mWeek);
		        startActivity(intent);
			 }
		 }});
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		Resources resouces = getResources();
		ColorStateList colors;
		String url = "";

		switch (id) {
		case R.id.today_rank:
			if (!mTodayRankFlag) {
				mTodayRankFlag = true;
				mWeekRankFlag = false;
				mMonthRankFlag = false;

				today_rank
						.setBackgroundResource(R.drawable.group_rank_today_focuse_bg);
				week_rank
						.setBackgroundResource(R.drawable.group_rank_week_normal_bg);
				month_rank
						.setBackgroundResource(R.drawable.group_rank_month_normal_bg);

				colors = resouces.getColorStateList(R.color.white);
				today_rank.setTextColor(colors);
				colors = resouces.getColorStateList(R.color.titlebgcolor);
				week_rank.setTextColor(colors);
				month_rank.setTextColor(colors);

				mProgressContainer.setVisibility(View.VISIBLE);
				mErrorView.setVisibility(View.GONE);
				mDataList.setVisibility(View.GONE);
				
				// Builds the same midnight-to-23:59:59 range as initData, so the day tab always
				// re-requests the selected day and not the current one.
				Calendar cal = Calendar.getInstance();
				cal.setTime(new Date(mSelectTime));
				cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
				cal.set(Calendar.MILLISECOND, 0);
				long startTime = cal.getTimeInMillis();
				cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
				long endTime = cal.getTimeInMillis();
				
				if (which == 0) {
					url = "http://wx.rankservice.example/group.do?method=getcompanyrank&ffuserid="
							+ User.getBindFFUserId(getActivity()) + "&groupid=" + groupid 
							+ "&begintime=" + startTime + "&endtime=" + endTime;
					LogUtil.logsync("==== CompanyRankItemFragment GetGroupRankThread start ====");
					GetGroupRankThread mGetGroupRankThread = new GetGroupRankThread(url, newRequestHandler());
					mGetGroupRankThread.start();
				}else if(which == 1){
					LogUtil.logsync("==== CompanyRankItemFragment GetDepartmentRankThread start ====");
					url = "http://wx.rankservice.example/group.do?method=getdepartmentrank&ffuserid="
							+ User.getBindFFUserId(getActivity()) + "&groupid=" + groupid + "&begintime=" + startTime 
							+ "&endtime=" + endTime;
					GetDepartmentRankThread mGetDepartmentRankThread = new GetDepartmentRankThread(url, groupid, newRequestHandler());
					mGetDepartmentRankThread.start();
				}
			}
			break;
		case R.id.week_rank:
			if (!mWeekRankFlag) {

				mTodayRankFlag = false;
				mWeekRankFlag = true;
				mMonthRankFlag = false;

				today_rank
						.setBackgroundResource(R.drawable.group_rank_today_normal_bg);
				week_rank
						.setBackgroundResource(R.drawable.group_rank_week_focuse_bg);
				month_rank
						.setBackgroundResource(R.drawable.group_rank_month_normal_bg);

				colors = resouces.getColorStateList(R.color.white);
				week_rank.setTextColor(colors);
				colors = resouces.getColorStateList(R.color.titlebgcolor);
				today_rank.setTextColor(colors);
				month_rank.setTextColor(colors);

				// should load data
				mProgressContainer.setVisibility(View.VISIBLE);
				mErrorView.setVisibility(View.GONE);
				mDataList.setVisibility(View.GONE);
				Calendar cal = Calendar.getInstance();
				cal.setTime(new Date(mSelectTime));
				cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
				
				// Week and month requests send a single timestamp, mSelectTime, plus rank_type,
				// rather than a begin/end range, and they call different server methods from the
				// day requests.
				if (which == 0) {
					url = "http://wx.rankservice.example/group.do?method=getrankdefinedcompany&ffuserid="
							+ User.getBindFFUserId(getActivity()) + "&groupid=" + groupid + "&time=" + mSelectTime
							+ "&rank_type=" + RANK_WEEK;
					LogUtil.logsync("==== CompanyRankItemFragment GetGroupRankThread start ====");
					GetGroupRankThread mGetGroupRankThread = new GetGroupRankThread(url, newRequestHandler());
					mGetGroupRankThread.start();
				}else if(which == 1){
					LogUtil.logsync("==== CompanyRankItemFragment GetDepartmentRankThread start ====");
					url = "http://wx.rankservice.example/group.do?method=getdepartmentrankdefined&ffuserid="
							+ User.getBindFFUserId(getActivity()) + "&groupid=" + groupid + "&time=" + mSelectTime 
							+ "&rank_type=" + RANK_WEEK;
					GetDepartmentRankThread mGetDepartmentRankThread = new GetDepartmentRankThread(url, groupid, newRequestHandler());
					mGetDepartmentRankThread.start();
				}
			}
			break;
		case R.id.month_rank:
			if (!mMonthRankFlag) {
				mTodayRankFlag = false;
				mWeekRankFlag = false;
				mMonthRankFlag = true;

				today_rank
						.setBackgroundResource(R.drawable.group_rank_today_normal_bg);
				week_rank
						.setBackgroundResource(R.drawable.group_rank_week_normal_bg);
				month_rank
						.setBackgroundResource(R.drawable.group_rank_month_focuse_bg);

				colors = resouces.getColorStateList(R.color.white);
				month_rank.setTextColor(colors);
				colors = resouces.getColorStateList(R.color.titlebgcolor);
				today_rank.setTextColor(colors);
				week_rank.setTextColor(colors);

				// should load data
				mProgressContainer.setVisibility(View.VISIBLE);
				mErrorView.setVisibility(View.GONE);
				mDataList.setVisibility(View.GONE);
				
				Calendar cal = Calendar.getInstance();
				cal.setTime(new Date(mSelectTime));
				cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
				
				// Same pattern as the week branch, with RANK_MONTH as the rank type.
				if (which == 0) {
					url = "http://wx.rankservice.example/group.do?method=getrankdefinedcompany&ffuserid="
							+ User.getBindFFUserId(getActivity()) + "&groupid=" + groupid + "&time=" + mSelectTime
							+ "&rank_type=" + RANK_MONTH;
					LogUtil.logsync("==== CompanyRankItemFragment GetGroupRankThread start ====");
					GetGroupRankThread mGetGroupRankThread = new GetGroupRankThread(url, newRequestHandler());
					mGetGroupRankThread.start();
				}
				else if(which == 1){
					LogUtil.logsync("==== CompanyRankItemFragment GetDepartmentRankThread start ====");
					url = "http://wx.rankservice.example/group.do?method=getdepartmentrankdefined&ffuserid="
							+ User.getBindFFUserId(getActivity()) + "&groupid=" + groupid + "&time=" + mSelectTime 
							+ "&rank_type=" + RANK_MONTH;
					GetDepartmentRankThread mGetDepartmentRankThread = new GetDepartmentRankThread(url, groupid, newRequestHandler());
					mGetDepartmentRankThread.start();
				}
			}
			break;
		}

	}
	
	/**
	 * Holds only the most recently created request handler; it is the identity compared in
	 * handleMessage.
	 */
	private Handler mRequestHandler;

	/**
	 * Creates a fresh Handler for each request and stores it as current. A reply is forwarded to
	 * mHandler only while its handler is still mRequestHandler. So if the user taps the week tab
	 * and then the month tab, a late week reply is ignored and cannot overwrite the month list.
	 */
	private Handler newRequestHandler() {
		mRequestHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (this == mRequestHandler) {
					mHandler.handleMessage(msg);
				}
			}
		};
		return mRequestHandler;
	}

	/**
	 * Handles the reply codes on the main thread. Failure codes hide progress and show the error
	 * view. Success codes build a new adapter over the returned list, show the list and hide
	 * progress. The error view is not hidden on success here; onClick and initView hide it before
	 * each request.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 162: // personal rank failed
				mProgressContainer.setVisibility(View.INVISIBLE);
				mErrorView.setVisibility(View.VISIBLE);
				break;
			case 161: // personal rank success
				LogUtil.logsync("get PersonalRank success");			
				// Unchecked cast: the thread that sends code 161 must put an ArrayList<FFUser> in
				// msg.obj, otherwise the cast fails at runtime.
				ArrayList<FFUser> list = (ArrayList<FFUser>) msg.obj;				
				PersonalRankAdapter mPersonalRankAdapter = new PersonalRankAdapter(list, getActivity());
				mDataList.setAdapter(mPersonalRankAdapter);	
				
				mDataList.setVisibility(View.VISIBLE);
				mProgressContainer.setVisibility(View.INVISIBLE);
        	
				break;
				
			case 168: // department rank failed
				LogUtil.logsync("==== CompanyRankItemFragment GET_DEPARMENT_RANK_FAILED ====");
				mProgressContainer.setVisibility(View.INVISIBLE);
				mErrorView.setVisibility(View.VISIBLE);
        		
				break;
				
			case 167: // department rank success
				LogUtil.logsync("==== CompanyRankItemFragment GET_DEPARTMENT_RANK_SUCESS ====");
				ArrayList<Department> departmentlist = (ArrayList<Department>) msg.obj;		
				// Clears and refills the existing list rather than replacing it, so the adapter
				// and the item-click listener index into the same object; a row position therefore
				// maps to the department shown.
				mDepartmentList.clear();
				mDepartmentList.addAll(departmentlist);
				DepartmentRankAdapter mDepartmentRankAdapter = new DepartmentRankAdapter(mDepartmentList, getActivity());
				mDataList.setAdapter(mDepartmentRankAdapter);	
				
				mDataList.setVisibility(View.VISIBLE);
				mProgressContainer.setVisibility(View.INVISIBLE);
				
				break;
			}
		}
	};

}

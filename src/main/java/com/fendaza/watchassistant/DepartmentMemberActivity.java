/*
 * Shows the member ranking of one department for a chosen day, week or month. afterOnCreate reads
 * the group, department and date from the launching Intent in initData, wires the views and tab
 * listeners in initView, then requests the day ranking; onClick sends a new request when another
 * tab is picked. Each request gets a fresh handler from newRequestHandler, which forwards replies
 * to mHandler only while it is still the newest one. mHandler then fills the list through
 * PersonalRankAdapter or shows the error view. The three tab flags record which tab is active, so
 * clicking the active tab again sends nothing.
 */
package com.fendaza.watchassistant;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fendaza.base.BaseActivity;
import com.fendaza.myview.TranslucentBarsMethod;
import com.fendaza.until.LogUtil;
import com.fendaza.watchassistant.task.GetDepartmentMemberThread;
import com.fendaza.watchassistant.task.GetGroupRankThread;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class DepartmentMemberActivity extends BaseActivity implements View.OnClickListener {
	private Context mContext = null;
	private long mGroupId = 0;
	private long mFFUserId = 0;
	private long mDepartmentId = 0;
	private String mDepartmentName = "";
	private ArrayList<FFUser> mFFUserList = null;
	/**
	 * Epoch millis on the selected date, set in initData; its time of day is the clock time at
	 * that moment, so the day request first normalizes it to midnight, while week and month
	 * requests send it raw.
	 */
	private long mSelectTime = 0;
	private LinearLayout department_member_ll;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_depart_menber;
	}

	@Override
	protected void afterOnCreate(Bundle savedInstanceState) {
		LogUtil.logsync("==== DepartmentMemberActivity afterOnCreate ====");
		department_member_ll = (LinearLayout) findViewById(R.id.department_member_ll);
		TranslucentBarsMethod.initSystemBar(this, department_member_ll,
				R.color.titlebgcolor);
		// mContext must be set before initData runs, because initData passes it to
		// User.getBindFFUserId.
		mContext = this;
		initData();
		initView();
		// No request is sent when either extra is missing (default 0), so the progress and list
		// views keep whatever state the layout gives them.
		if (mGroupId != 0 && mDepartmentId != 0) {
			// The window runs from 00:00:00 to 23:59:59 local time on the selected day.
			// Calendar.set leaves the milliseconds alone, so they are cleared explicitly before
			// both bounds are taken.
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date(mSelectTime));
			cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
					cal.get(Calendar.DATE), 0, 0, 0);
			cal.set(Calendar.MILLISECOND, 0);
			long startTime = cal.getTimeInMillis();
			cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
					cal.get(Calendar.DATE), 23, 59, 59);
			// Worked example: on a day with no clock shift, endTime is startTime plus 86,399,000
			// ms, because the milliseconds stay at 0 from the earlier reset.
			long endTime = cal.getTimeInMillis();
			String url = "http://api.example/group.do"
					+ "?method=getdepartmentusers&groupid=" + mGroupId
					+ "&ffuserid=" + mFFUserId + "&departmentid="
					+ mDepartmentId + "&begintime=" + startTime + "&endtime="
					+ endTime;
			// The today tab is the starting tab, matching the initial true of mTodayRankFlag, so
			// the first request is always the day ranking.
			new GetDepartmentMemberThread(url, newRequestHandler()).start();
		}
	}

	private void initData() {
		LogUtil.logsync("==== DepartmentMemberActivity initData ====");
		Intent intent = getIntent();
		mGroupId = intent.getLongExtra("group_id", 0);
		mDepartmentId = intent.getLongExtra("department_id", 0);
		// mMonth is later passed to Calendar.set, so it is a month index counted from 0; the
		// defaults give 1970, month index 1, day 1 and week 1.
		mYear = intent.getIntExtra("year", 1970);
		mMonth = intent.getIntExtra("month", 1);
		mDay = intent.getIntExtra("day", 1);
		// mWeek is used as the index mWeek - 1 into Contant.WEEK_STR, so it counts from 1; the
		// default of 1 picks the first entry.
		mWeek = intent.getIntExtra("week", 1);
		mDepartmentName = intent.getStringExtra("department_name");
		mFFUserId = User.getBindFFUserId(mContext);
		Calendar cal = Calendar.getInstance();
		// Only year, month and day are set, and the other fields keep the current time; for
		// example, a month extra of 0 with day 5 gives 5 January at the present clock time.
		cal.set(mYear, mMonth, mDay);
		mSelectTime = cal.getTimeInMillis();
		LogUtil.logsync("CompanyRankItemFragment mSelectTime:" + mSelectTime);
		LogUtil.logsync("groupid:" + mGroupId + "  departmentId:" + mDepartmentId
				+ " ffuserId:" + mFFUserId + " mDepartmentName:"
				+ mDepartmentName);
	}

	private void initView() {
		LogUtil.logsync("==== DepartmentMemberActivity initView ====");
		title = (TextView) findViewById(R.id.title);
		rank_date = (TextView) findViewById(R.id.rank_date);
		mErrorView = (TextView) findViewById(R.id.error);
		mDataList = (ListView) findViewById(R.id.ranklist_view);
		mProgressContainer = (LinearLayout) findViewById(R.id.progress_container);
		department_member_reback = (ImageView) findViewById(R.id.department_member_reback);

		today_rank = (TextView) findViewById(R.id.today_rank);
		week_rank = (TextView) findViewById(R.id.week_rank);
		month_rank = (TextView) findViewById(R.id.month_rank);
		// The month is printed as mMonth + 1, so a Calendar month index of 0 shows as 1月.
		rank_date
				.setText(new StringBuilder(String.valueOf(mYear)).append("年")
						.append(mMonth + 1).append("月").append(mDay).append("日")
						.append("  ").append(Contant.WEEK_STR[mWeek - 1])
						.toString());
		title.setText("" + mDepartmentName);

		// The today tab starts focused with white text, to match mTodayRankFlag being true.
		today_rank
				.setBackgroundResource(R.drawable.group_rank_today_focuse_bg);
		Resources resouces = getResources();
		ColorStateList colors = resouces.getColorStateList(R.color.white);
		today_rank.setTextColor(colors);

		department_member_reback.setOnClickListener(this);
		today_rank.setOnClickListener(this);
		week_rank.setOnClickListener(this);
		month_rank.setOnClickListener(this);
		mDataList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
			}
		});
	}

	/**
	 * Exactly one of the three flags is true at any time; each onClick branch sets all three
	 * together and reads the clicked tab's flag to skip repeat clicks.
	 */
	private boolean mTodayRankFlag = true;
	private boolean mWeekRankFlag = false;
	private boolean mMonthRankFlag = false;

	/**
	 * Each tab switch restyles all three tabs, shows progress, hides the error and list views, and
	 * starts a new request. mHandler then replaces the list with the result of the newest request.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		Resources resouces = getResources();
		ColorStateList colors;
		Calendar cal = Calendar.getInstance();
		String url;
		switch (id) {
		case R.id.department_member_reback:
			finish();
			break;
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
				// This rebuilds the same midnight-to-23:59:59 window as afterOnCreate from
				// mSelectTime.
				cal.setTime(new Date(mSelectTime));
				cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
						cal.get(Calendar.DATE), 0, 0, 0);
				cal.set(Calendar.MILLISECOND, 0);
				long startTime = cal.getTimeInMillis();
				cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
						cal.get(Calendar.DATE), 23, 59, 59);
				long endTime = cal.getTimeInMillis();
				url = "http://api.example/group.do"
						+ "?method=getdepartmentusers&groupid=" + mGroupId
						+ "&ffuserid=" + mFFUserId + "&departmentid="
						+ mDepartmentId + "&begintime=" + startTime
						+ "&endtime=" + endTime;
				new GetDepartmentMemberThread(url, newRequestHandler()).start();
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
				mProgressContainer.setVisibility(View.VISIBLE);
				mErrorView.setVisibility(View.GONE);
				mDataList.setVisibility(View.GONE);
				cal.setTime(new Date(mSelectTime));
				cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
						cal.get(Calendar.DATE), 0, 0, 0);
				// Week and month requests send the raw mSelectTime as time and let rank_type pick
				// the period: RANK_WEEK here and RANK_MONTH in the month branch.
				url = "http://api.example/group.do"
						+ "?method=getdepartmentusersdefined&ffuserid="
						+ mFFUserId + "&groupid=" + mGroupId
						+ "&departmentid=" + mDepartmentId + "&time="
						+ mSelectTime + "&rank_type=" + RANK_WEEK;
				new GetDepartmentMemberThread(url, newRequestHandler()).start();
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
				mProgressContainer.setVisibility(View.VISIBLE);
				mErrorView.setVisibility(View.GONE);
				mDataList.setVisibility(View.GONE);
				cal.setTime(new Date(mSelectTime));
				cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
						cal.get(Calendar.DATE), 0, 0, 0);
				url = "http://api.example/group.do"
						+ "?method=getdepartmentusersdefined&ffuserid="
						+ mFFUserId + "&groupid=" + mGroupId
						+ "&departmentid=" + mDepartmentId + "&time="
						+ mSelectTime + "&rank_type=" + RANK_MONTH;
				// The month request is run by GetGroupRankThread, again with a fresh handler from
				// newRequestHandler.
				new GetGroupRankThread(url, newRequestHandler()).start();
			}
			break;

		default:
			break;
		}

	}

	/**
	 * These values are passed as rank_type in the week and month request URLs.
	 */
	private static final int RANK_MONTH = 11;
	private static final int RANK_WEEK = 12;

	private int mYear;
	private int mMonth;
	private int mDay;
	private int mWeek;
	private LinearLayout mProgressContainer;
	private TextView rank_date;
	private TextView mErrorView;
	private ListView mDataList;
	private TextView title;
	private ImageView department_member_reback;

	private TextView today_rank;
	private TextView week_rank;
	private TextView month_rank;

	/**
	 * Holds the handler of the newest request; newRequestHandler overwrites it, so handlers from
	 * earlier requests stop matching.
	 */
	private Handler mRequestHandler;

	/**
	 * Creates the handler for one request and makes it the current one. A reply is forwarded to
	 * mHandler only if its handler is still mRequestHandler. So after clicking today and then
	 * week, a late reply to the today request is dropped and cannot replace the week list. The
	 * handler is created on the main thread, so it delivers messages on the main looper.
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
	 * Applies a reply to the views. For msg.what 161, msg.obj carries the member list and must be
	 * an ArrayList of FFUser or null; 162 and 168 end in the error view.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 161:
				LogUtil.logsync("==== DepartmentMemberActivity SUCCESS ====");

				mFFUserList = (ArrayList<FFUser>) msg.obj;
				// An empty or missing list counts as no data: the error view replaces the progress
				// view and the list is not made visible.
				if (mFFUserList == null || mFFUserList.size() <= 0) {
					mProgressContainer.setVisibility(View.INVISIBLE);
					mErrorView.setVisibility(View.VISIBLE);
				} else {
					LogUtil.logsync("mFFUserList size:" + mFFUserList.size());
					// A new adapter is built for each reply, so the list shows only the latest
					// result.
					PersonalRankAdapter adapter = new PersonalRankAdapter(
							mFFUserList, mContext);
					mDataList.setAdapter(adapter);
					mDataList.setVisibility(View.VISIBLE);
					mProgressContainer.setVisibility(View.INVISIBLE);
				}
				break;

			case 162:
			case 168: // GetDepartmentMemberThread's failure
				LogUtil.logsync("==== DepartmentMemberActivity FAILED ====");
				mProgressContainer.setVisibility(View.INVISIBLE);
				mErrorView.setVisibility(View.VISIBLE);
				break;

			default:
				break;
			}
		}

	};

}

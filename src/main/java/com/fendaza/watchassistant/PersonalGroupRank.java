/*
 * Shows a group's member ranking for the selected day, week or month, and lets the user pick
 * another date or open the group's information screen. onCreate copies the group details from the
 * launching Intent, sets the selected date to now, wires the three period tabs and calls
 * download(). download() starts a GetGroupRankThread for the active period, and its reply reaches
 * mHandler, which either fills the list through a PersonalRankAdapter or shows the error view. The
 * changed flag records that a child screen returned or the date moved, and becomes RESULT_OK when
 * the user leaves.
 */
package com.fendaza.watchassistant;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fendaza.myview.TranslucentBarsMethod;
import com.fendaza.until.LogUtil;
import com.fendaza.watchassistant.task.GetGroupRankThread;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class PersonalGroupRank extends FragmentActivity implements OnClickListener {

	private final static String TAG = "PersonalGroupRank";
	private Context mContext = null;

	private TextView today_rank, week_rank, month_rank;
	private ImageView reback;
	private LinearLayout group_rank_history;
	private LinearLayout rank;
    private TextView rank_date;
    private ImageView enter_group_home;
    
    /*-- 群排名列表 -- */
	private ListView mDataList;
	private TextView mErrorView;
	private LinearLayout mProgressContainer;

	/**
	 * Set when a child screen returns; both the back arrow and onBackPressed read it to decide
	 * whether to report RESULT_OK.
	 */
	private boolean changed = false;
	
    /**
     * Group details read from the launching Intent and passed on unchanged to
     * GroupImformationActivity.
     */
    private long groupid; 
    private boolean is_company; 
    private String group_name; 
    private String group_desc; 
    private int group_cnt;   
    private int group_target;
    private int group_need_validate;   
    private String group_validate_code; 
    private boolean admin;
    private String group_header = "";
    private DisplayImageOptions options;     // 头像配置
    
    
    /*--- 日期控件 ---*/
	public static final String TAG_EXIT = "exit";
	/**
	 * mMonth is zero-based as Calendar returns it; mWeek is Calendar's DAY_OF_WEEK, 1 for Sunday
	 * through 7 for Saturday.
	 */
	private int mYear, mMonth, mDay, mWeek;
	/**
	 * Codes sent as rank_type in the week and month requests.
	 */
	private static final int RANK_MONTH = 11;
	private static final int RANK_WEEK = 12;
	/**
	 * Exactly one of the three flags is true at a time; onClick keeps it so, and download() reads
	 * them to choose which request to send.
	 */
	private boolean  mTodayRankFlag = true ;   // 当日排行榜
	private boolean  mWeekRankFlag  = false;   // 周排行榜
	private boolean  mMonthRankFlag = false;   // 月排行榜
	/**
	 * Epoch milliseconds of the selected day: the current time at start, then local midnight of
	 * the date picked in CalendarActivity.
	 */
	private long     mSelectTime    = 0;
	/**
	 * Only the handler stored here forwards replies, so answers to superseded requests are
	 * ignored.
	 */
	private Handler  mRequestHandler = null;   // 当前请求的回调

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			// 161 carries the ranked member list; each reply builds a new adapter rather than
			// updating the old one.
			case 161:
				ArrayList<FFUser> users = (ArrayList<FFUser>) msg.obj;
				PersonalRankAdapter mAdapter = new PersonalRankAdapter(users,PersonalGroupRank.this);
				mDataList.setAdapter(mAdapter);
				mProgressContainer.setVisibility(View.INVISIBLE);
				mDataList.setVisibility(View.VISIBLE);
				break;
				
			// 162 marks a failed request: the list stays hidden and the error view is shown.
			case 162:
				mProgressContainer.setVisibility(View.INVISIBLE);
				mErrorView.setVisibility(View.VISIBLE);
				break;
			}
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_rank);
		mContext = this;
		
		Intent intent = getIntent();
		groupid = intent.getLongExtra("groupid",0);
		is_company = intent.getBooleanExtra("is_company",false);
		group_name = intent.getStringExtra("group_name");
		group_desc = intent.getStringExtra("group_desc");
		group_cnt = intent.getIntExtra("group_cnt",0);
		group_target = intent.getIntExtra("group_target",0);
		group_need_validate = intent.getIntExtra("group_need_validate",0);
		group_validate_code = intent.getStringExtra("group_validate_code");
	    admin = intent.getBooleanExtra("admin", false);
	    group_header = intent.getStringExtra("group_header");
	    
	    mSelectTime = new Date().getTime();
	    Calendar c = Calendar.getInstance();
		c.setTimeInMillis(mSelectTime);
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
		mWeek = c.get(Calendar.DAY_OF_WEEK);

		today_rank = (TextView) findViewById(R.id.today_rank);
		week_rank = (TextView) findViewById(R.id.week_rank);
		month_rank = (TextView) findViewById(R.id.month_rank);
		rank_date = (TextView)findViewById(R.id.rank_date);
		group_rank_history = (LinearLayout)findViewById(R.id.group_rank_history);
        

        // WEEK_STR is indexed by DAY_OF_WEEK minus one, so a Wednesday (4) reads WEEK_STR[3]; the
        // month is shown one-based, so MONTH 0 prints as 1月.
        rank_date.setText(mYear+"年"+(mMonth+1) + "月" + mDay +"日  " + Contant.WEEK_STR[mWeek-1]);
		
		today_rank.setBackgroundResource(R.drawable.group_rank_today_focuse_bg);
		final Resources resouces = getResources();
        ColorStateList csl=resouces.getColorStateList(R.color.white);
		today_rank.setTextColor(csl);
		
		today_rank.setOnClickListener(this);
		week_rank.setOnClickListener(this);
		month_rank.setOnClickListener(this);

		reback = (ImageView) findViewById(R.id.rank_reback);
		reback.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (changed) {
					setResult(RESULT_OK, null);
				}
				finish();
			}
		});
		
		group_rank_history.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {			
				Intent intent = new Intent(mContext, CalendarActivity.class);
				// Request code 101 marks a date pick; onActivityResult reads year, month and day
				// from the returned Intent.
				startActivityForResult(intent, 101);
			}
		});


		rank = (LinearLayout) findViewById(R.id.rank);
		TranslucentBarsMethod.initSystemBar(this, rank, R.color.titlebgcolor); // 应用顶部栏颜色
	    options = new DisplayImageOptions.Builder() 
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();

		mErrorView = (TextView) findViewById(R.id.error);
		mDataList = (ListView) findViewById(R.id.ranklist_view);
		mProgressContainer = (LinearLayout) findViewById(R.id.progress_container);
		// download() must run after the list, error and progress views are looked up, because it
		// changes their visibility first.
		download();

		enter_group_home = (ImageView) findViewById(R.id.enter_group_home);
	    enter_group_home.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PersonalGroupRank.this, GroupImformationActivity.class);
				intent.putExtra("groupid", groupid);   
				intent.putExtra("is_company", is_company);   
				intent.putExtra("group_name", group_name);   
				intent.putExtra("group_cnt", group_cnt);   
				intent.putExtra("group_desc", group_desc);   
				intent.putExtra("group_target", group_target);   
				intent.putExtra("group_need_validate", group_need_validate);   
				intent.putExtra("group_validate_code", group_validate_code);   
				intent.putExtra("admin", admin);   
				intent.putExtra("group_header", group_header);   
				// Request code 100: any return from the group screen, whatever its result code,
				// reloads the ranking and marks the screen changed.
				startActivityForResult(intent, 100);
				
			}
		});
	
        
	}
     
	/**
	 * Hides the list and the error, shows progress, then asks the server for the active period's
	 * ranking.
	 */
	private void download() {
		mProgressContainer.setVisibility(View.VISIBLE);
		mErrorView.setVisibility(View.GONE);
		mDataList.setVisibility(View.GONE);
	
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(mSelectTime));
		// Day bounds of the selected date in local time: for a selected time of 15:20, startTime
		// is that day's 00:00:00.000 and endTime its 23:59:59.000, since milliseconds are zeroed
		// before the first read and stay zero for the second.
		calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		long startTime = calendar.getTimeInMillis();
		calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
		long endTime = calendar.getTimeInMillis();

		String url = null;
		// Each call gets a fresh handler, and the check against mRequestHandler discards a late
		// reply from an earlier tab or date once a newer request has started. Both handlers are
		// created and run on the main thread, so the comparison needs no locking.
		final Handler requestHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (mRequestHandler == this) {
					mHandler.handleMessage(msg);
				}
			}
		};
		mRequestHandler = requestHandler;
		if (mTodayRankFlag) {
			url = "http://api.server.example/group.do?method=getrank&ffuserid=" + User.getBindFFUserId(this) + "&groupid=" + groupid + "&begintime=" + startTime + "&endtime=" + endTime;	
			new GetGroupRankThread(url, requestHandler).start();
		}
		
		if (mWeekRankFlag) {
			calendar.setTime(new Date(mSelectTime));
			calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
			// Week and month requests send no begin or end time, only mSelectTime and the
			// rank_type code.
			url = "http://api.server.example/group.do?method=getrankdefined&ffuserid=" + User.getBindFFUserId(this) + "&groupid=" + groupid + "&time=" + mSelectTime + "&rank_type="+ RANK_WEEK;	
			new GetGroupRankThread(url, requestHandler).start();
		}
		
		if (mMonthRankFlag) {
			calendar.setTime(new Date(mSelectTime));
			calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
			url = "http://api.server.example/group.do?method=getrankdefined&ffuserid=" + User.getBindFFUserId(this) + "&groupid=" + groupid + "&time=" + mSelectTime + "&rank_type="+ RANK_MONTH;	
			new GetGroupRankThread(url, requestHandler).start();
		}
	}

	/**
	 * The hardware back key reports RESULT_OK only if something changed; otherwise the caller gets
	 * the default result.
	 */
	public void onBackPressed() {
		if (changed) {
			setResult(RESULT_OK, null);
		}
		super.onBackPressed();
	};

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
		  // Another screen can relaunch this one with exit set to true to close it.
		  boolean isExit = intent.getBooleanExtra(TAG_EXIT, false);     
		  if (isExit) {
				finish();
			}
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		Log.d(TAG, "==== onActivityResult ====");
		Log.d(TAG, "requestCode:" + requestCode + "  resultCode:" + resultCode);

		if (requestCode == 100)
		{
			changed = true;
			download();
			Log.d(TAG, "edit back");
		} else if (requestCode == 101 && resultCode == RESULT_OK) {
			if(data != null){
				mYear = data.getIntExtra("year", 1970);
			    mMonth = data.getIntExtra("month", 1);
			    mDay = data.getIntExtra("day", 1);
			    Calendar c = Calendar.getInstance();
			    // The returned month is used as Calendar's zero-based month; the time of day comes
			    // from now here and is zeroed below, so mSelectTime lands on the start of the
			    // picked day.
			    c.set(mYear,mMonth,mDay);
			    long time = c.getTimeInMillis();
			    c.setTimeInMillis(time);
			    c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
			    mSelectTime = c.getTimeInMillis();
			    // Recomputed from the picked date so the weekday in the label matches it.
			    mWeek = c.get(Calendar.DAY_OF_WEEK);
			    LogUtil.logsync("onActivityResult year:"+mYear + "  month:" +mMonth + "  day:" +mDay+ " week:"+mWeek +"  time"+time);
			    rank_date.setText(mYear+"年"+(mMonth+1) + "月" + mDay +"日  " + Contant.WEEK_STR[mWeek-1]);
			    download();
			    changed = true;
			}
		}
	}


	public void onClick(View view) {
		int id = view.getId();
		final Resources resouces = getResources();
		switch (id) {
		case R.id.today_rank:
			// Tapping the tab that is already active does nothing, so it does not restart the
			// request.
			if (!mTodayRankFlag) {
				mTodayRankFlag = true;
				mWeekRankFlag = false;
				mMonthRankFlag = false;
				// download() runs after the flags change so it builds the request for the newly
				// chosen tab.
				download();
				today_rank.setBackgroundResource(R.drawable.group_rank_today_focuse_bg);
				week_rank.setBackgroundResource(R.drawable.group_rank_week_normal_bg);
				month_rank.setBackgroundResource(R.drawable.group_rank_month_normal_bg);
				ColorStateList csl=resouces.getColorStateList(R.color.white);
				today_rank.setTextColor(csl);
				csl=resouces.getColorStateList(R.color.titlebgcolor);
				week_rank.setTextColor(csl);
				month_rank.setTextColor(csl);
			}
			break;
			
		case R.id.week_rank:
			if (!mWeekRankFlag) {
				mTodayRankFlag = false;
				mWeekRankFlag = true;
				mMonthRankFlag = false;
				download();
				today_rank.setBackgroundResource(R.drawable.group_rank_today_normal_bg);
				week_rank.setBackgroundResource(R.drawable.group_rank_week_focuse_bg);
				month_rank.setBackgroundResource(R.drawable.group_rank_month_normal_bg);
				ColorStateList csl=resouces.getColorStateList(R.color.white);
				week_rank.setTextColor(csl);
				csl=resouces.getColorStateList(R.color.titlebgcolor);
				today_rank.setTextColor(csl);
				month_rank.setTextColor(csl);
			}
			break;
			
		case R.id.month_rank:
			if (!mMonthRankFlag) {
				mTodayRankFlag = false;
				mWeekRankFlag = false;
				mMonthRankFlag = true;
				download();
				today_rank.setBackgroundResource(R.drawable.group_rank_today_normal_bg);
				week_rank.setBackgroundResource(R.drawable.group_rank_week_normal_bg);
				month_rank.setBackgroundResource(R.drawable.group_rank_month_focuse_bg);
				ColorStateList csl=resouces.getColorStateList(R.color.white);
				month_rank.setTextColor(csl);
				csl=resouces.getColorStateList(R.color.titlebgcolor);
				today_rank.setTextColor(csl);
				week_rank.setTextColor(csl);
			}
			break;

		}
	}
}

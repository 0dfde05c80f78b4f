/*
 * Shows two ranking pages for a group, each a CompanyRankItemFragment given its page index and the
 * group id, and lets the user pick the day being ranked. initData reads the group details from
 * intent extras, takes today's date and registers a receiver for a refresh broadcast; initView
 * then wires the pager, its icon indicator and the buttons. A day chosen in CalendarActivity, a
 * return from GroupImformationActivity and the broadcast each call notifyDataSetChanged, which
 * rebuilds both pages with the current date. They also set the changed flag, so leaving by the
 * back key returns RESULT_OK.
 */
package com.fendaza.watchassistant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fendaza.myview.TranslucentBarsMethod;
import com.fendaza.until.LogUtil;
import com.viewpagerindicator.CompanyRankItemFragment;
import com.viewpagerindicator.IconPageIndicator;
import com.viewpagerindicator.IconPagerAdapter;

import java.util.Calendar;
import java.util.Date;

public class ComanyRankActivity extends FragmentActivity {

	private final static String TAG = "GroupRankActivity";

	private LinearLayout group_rank_ll;
	private Context mContext = null;
	/**
	 * Group details copied from the launching intent in initData and forwarded unchanged to
	 * GroupImformationActivity; a string extra that is absent comes back as null and replaces the
	 * empty default.
	 */
	long groupid = 0;
	boolean is_company = false;
	String group_name = "";
	String group_desc = "";
	int group_cnt = 0;
	int group_target = 0;
	int group_need_validate = 0;
	String group_validate_code = "";
	boolean admin = false;
	/**
	 * Set by any refresh; onBackPressed turns it into RESULT_OK for the caller.
	 */
	private boolean changed = false;
	private IconPageIndicatorAdapter mAdapte = null;
	private String group_header = "";
	public static final String TAG_EXIT = "exit";
	
	/**
	 * Titles and indicator icons are looked up by page position, so both arrays must keep the same
	 * length; the icon array's length sets the pager's page count.
	 */
	private static final String[] TITLE = new String[] {
		"个人","部门"
	};
	private static final int[] TITLE_ICON = new int[] {
		R.drawable.tab_group_person_rank_bg,
		R.drawable.tab_group_department_rank_bg
	};
	private LinearLayout group_rank_history;
	private LinearLayout group_rank_reback;
	private ImageView enter_group_home;
	private ViewPager pager;
	/**
	 * The day whose ranking the pages show, held as Calendar fields: mMonth is zero-based and
	 * mWeek is a DAY_OF_WEEK value. Starts as today and is replaced by a date picked in
	 * CalendarActivity.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	private int mWeek;
	
	/**
	 * Acts only on the REFRESH_COMPANY_RANK action: it rebuilds the pages, returns to the first
	 * one and marks the screen as changed.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action
					.equalsIgnoreCase("com.fendaza.watchassistant.REFRESH_COMPANY_RANK")) {
				if (mAdapte != null) {
					mAdapte.notifyDataSetChanged();
					pager.setCurrentItem(0);
				}
				changed = true;
			}

		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LogUtil.logsync("==== ComanyRankActivity onCreate ==== ");
		setContentView(R.layout.group_rank);
		
		group_rank_ll = (LinearLayout) findViewById(R.id.group_rank_ll);
		TranslucentBarsMethod.initSystemBar(this, group_rank_ll,
				R.color.titlebgcolor);

		mContext = this;

		// initData runs first because the pages built by initView's adapter read groupid and the
		// date fields that initData fills.
		initData();

		initView();
	}

	@Override
	protected void onPause() {
		super.onPause();

		LogUtil.logsync("==== ComanyRankActivity onPause ==== ");
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		LogUtil.logsync("==== ComanyRankActivity onStop ==== ");
	}

	private void initData() {
		LogUtil.logsync("==== ComanyRankActivity initData ==== ");
		
		Intent intent = getIntent();
		admin = intent.getBooleanExtra("admin", false);
		groupid = intent.getLongExtra("groupid", 0L);
		is_company = intent.getBooleanExtra("is_company", false);
		group_name = intent.getStringExtra("group_name");
		group_desc = intent.getStringExtra("group_desc");
		group_cnt = intent.getIntExtra("group_cnt", 0);
		group_target = intent.getIntExtra("group_target", 0);
		group_need_validate = intent.getIntExtra("group_need_validate", 0);
		group_validate_code = intent.getStringExtra("group_validate_code");
		group_header = intent.getStringExtra("group_header");
		Date date = new Date();
		long now = date.getTime();
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(now);
		mYear = cal.get(Calendar.YEAR);
		mMonth = cal.get(Calendar.MONTH);
		mDay = cal.get(Calendar.DAY_OF_MONTH);
		mWeek = cal.get(Calendar.DAY_OF_WEEK);
		LogUtil.logsync("ComanyRankActivity initData year:"+mYear+"  month:"+mMonth+"  day:"+mDay+" week:"+mWeek);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.fendaza.watchassistant.REFRESH_COMPANY_RANK");
		// Registered here and unregistered in onDestroy, so the receiver stays active for the
		// activity's whole life.
		registerReceiver(mReceiver, intentFilter);

	}// end initData

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogUtil.logsync("==== ComanyRankActivity onDestroy ==== ");
		unregisterReceiver(mReceiver);

	}

	
	private void initView() {
		LogUtil.logsync("==== ComanyRankActivity initView ==== ");
		mAdapte = new IconPageIndicatorAdapter(getSupportFragmentManager());
		pager = (ViewPager)findViewById(R.id.group_rank_pager);
		pager.setAdapter(mAdapte);
		
		IconPageIndicator indicator = (IconPageIndicator)findViewById(R.id.group_rank_indicator);
		indicator.setViewPager(pager);
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
		group_rank_history=(LinearLayout) findViewById(R.id.group_rank_history);
		group_rank_reback=(LinearLayout) findViewById(R.id.group_rank_reback);
		group_rank_reback.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ComanyRankActivity.this.finish();			
			}
		});
		group_rank_history.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,CalendarActivity.class);
				// Request code 101 is matched in onActivityResult, which reads the picked year,
				// month and day.
				startActivityForResult(intent, 101);
			}
		});
		enter_group_home = (ImageView) findViewById(R.id.enter_group_home);
		enter_group_home.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				Intent intent = new Intent(ComanyRankActivity.this,
						GroupImformationActivity.class);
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
				// Request code 100: any return from this screen refreshes the pages, whatever its
				// result code.
				startActivityForResult(intent, 100);

			}

		});

	}// end initView
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			// An intent that has the exit extra set to true and is delivered to this existing
			// instance closes the screen.
			boolean isExit = intent.getBooleanExtra(TAG_EXIT, false);
			if (isExit) {
				finish();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtil.logsync("==== onActivityResult ====");
		LogUtil.logsync("requestCode:"+requestCode+"  resultCode:"+resultCode+" data:"+data);
		// Refreshes after the group information screen regardless of resultCode or data.
		if (requestCode == 100) {
			if (mAdapte != null) {
				mAdapte.notifyDataSetChanged();
				pager.setCurrentItem(0);
			}
			changed = true;
			Log.d(TAG, "edit back");
		} else if (requestCode == 101 && resultCode == RESULT_OK && data != null) {
			// The defaults apply only when an extra is missing; month goes straight into
			// Calendar.set, so it is read as zero-based like Calendar.MONTH.
			mYear = data.getIntExtra("year", 1970);
			mMonth = data.getIntExtra("month", 1);
			mDay = data.getIntExtra("day", 1);
			
			Calendar cal = Calendar.getInstance();
			// set replaces only the date and keeps the current time of day; DAY_OF_WEEK is then
			// recomputed for the chosen day.
			cal.set(mYear, mMonth, mDay);
			
			long time = cal.getTimeInMillis();
			cal.setTimeInMillis(time);
			mWeek = cal.get(Calendar.DAY_OF_WEEK);
			LogUtil.logsync("onActivityResult year:"+mYear+"  month:"+mMonth+"  day:"+mDay+" week:"+mWeek+"  time"+time);
			if (mAdapte != null) {
				mAdapte.notifyDataSetChanged();
				pager.setCurrentItem(0);
			}
			
			changed = true;
		} 
	}// end onActivityResult

	
	public void onBackPressed() {
		// The result must be set before super.onBackPressed finishes the activity, or the caller
		// never receives it.
		if (changed) {
			// If nothing changed, no result is set before the screen closes.
			setResult(RESULT_OK, null);
		}
      
		super.onBackPressed();
	}
	
	
	/**
	 * The adapter attached to the pager. getItem runs only when a page's fragment is first made,
	 * with its position and the group id as arguments; instantiateItem runs again on every
	 * rebuild.
	 */
	class IconPageIndicatorAdapter extends FragmentPagerAdapter implements IconPagerAdapter{

		
		public IconPageIndicatorAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			LogUtil.logsync("IconPageIndicatorAdapter getItem position:" + position);
			CompanyRankItemFragment itemFragment = new CompanyRankItemFragment();
			Bundle args = new Bundle();
			args.putInt("which", position);
			args.putLong("gid", groupid);
			itemFragment.setArguments(args);
			return itemFragment;
		}

		@Override
		public int getCount(){
			return TITLE_ICON.length;
		}

		@Override
		public int getItemPosition(Object object)
		{
			// Returning POSITION_NONE makes every notifyDataSetChanged detach and re-instantiate
			// both pages, which is how a new date reaches the fragments.
			return POSITION_NONE;
		}

			
		@Override
		public CharSequence getPageTitle(int position) {
			// The modulo keeps the lookup inside the array for any position; for example, position
			// 3 maps to index 1.
			return TITLE[position % TITLE.length];
		}	
		@Override
		public int getIconResId(int index) {
			return TITLE_ICON[index % TITLE_ICON.length];
					
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			LogUtil.logsync("==== IconPageIndicatorAdapter instantiateItem ==== position:" + position);
			// super.instantiateItem reuses the fragment the FragmentManager already holds when
			// there is one, so the date and the refresh flag are pushed on each call rather than
			// through getItem's arguments.
			Fragment fragment = (Fragment) super.instantiateItem(container,
					position);
			((CompanyRankItemFragment) fragment).setDate(mYear,mMonth,mDay,mWeek);
			((CompanyRankItemFragment) fragment).setRefreshFlag(true);
			return fragment;
		}
	}

	/**
	 * Same page setup as IconPageIndicatorAdapter but with no icons and no date passed; it only
	 * marks each page for refresh when the page is instantiated.
	 */
	class TabPageIndicatorAdapter extends FragmentPagerAdapter {
		FragmentManager fm;

		public TabPageIndicatorAdapter(FragmentManager fm) {
			super(fm);
			this.fm = fm;
		}

		@Override
		public Fragment getItem(int position) {
			Log.d(TAG, "TabPageIndicatorAdapter getItem position:" + position);
			CompanyRankItemFragment itemFragment = new CompanyRankItemFragment();
			Bundle args = new Bundle();
			args.putInt("which", position);

			args.putLong("gid", groupid);
			itemFragment.setArguments(args);
			LogUtil.logsync("TabPageIndicatorAdapter year:"+mYear+"  month:"+mMonth+"  day:"+mDay+" week:"+mWeek);
			return itemFragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return TITLE[position % TITLE.length];
		}

		@Override
		public int getCount() {
			// The page count here comes from the title array, which has two entries.
			return TITLE.length;
		}

		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Log.d(TAG, "==== instantiateItem ==== position:" + position);
			Fragment fragment = (Fragment) super.instantiateItem(container,
					position);
			((CompanyRankItemFragment) fragment).setRefreshFlag(true);

			return fragment;
		}
	}
	
}

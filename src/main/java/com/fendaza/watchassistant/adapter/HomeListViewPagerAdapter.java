/*
 * Builds the pages of a day-by-day ViewPager, one pull-to-refresh list per day. The last page is
 * the day of cacheTodayTime and each earlier page is one day before it. instantiateItem inflates a
 * list with a header, wires a long press that screenshots a row into the record editor, and then
 * calls refreshview. refreshview fills the header from the sports record for that day and, for a
 * bound device of a type other than KS0, from stored sleep data. It also binds the day's detail
 * rows through a TestListItemAdapter. The page count, record list and anchor time are shared
 * fields that setTotal swaps together.
 */
package com.fendaza.watchassistant.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fendaza.model.DaySportsData;
import com.fendaza.model.Daysleepdata;
import com.fendaza.model.Detaildata;
import com.fendaza.model.FastFoxDevice;
import com.fendaza.until.LogUtil;
import com.fendaza.until.ScreenShot;
import com.fendaza.until.TestListItemAdapter;
import com.fendaza.until.Utils;
import com.fendaza.watchassistant.R;
import com.fendaza.watchassistant.SleepDetailActivity;
import com.fendaza.watchassistant.SportsDetailDataActivity;
import com.fendaza.watchassistant.User;
import com.fendaza.watchassistant.WriteRecordActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.king.photo.util.Bimp;
import com.king.photo.util.ImageItem;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.litepal.crud.DataSupport;

public class HomeListViewPagerAdapter extends PagerAdapter {

	private LayoutInflater mInflater;
	private Context mContext;
	private DecimalFormat decimalFomat = new DecimalFormat("0.00");
	private DecimalFormat stepdecimalFomat = new DecimalFormat("00000");
	private SimpleDateFormat bartDateFormat =new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	private View.OnTouchListener mOnTouchListener;
	/**
	 * Number of pages; getCount returns it unchanged, so it must not exceed the size of a
	 * non-empty daysportsdataList.
	 */
	private int totalDays;
	/**
	 * Anchor time for the newest (rightmost) page; every page's day is derived from it by
	 * whole-day steps back.
	 */
	private long cacheTodayTime;
	/**
	 * Indexed by days back from the newest page: index 0 is today's page, index 1 the day before,
	 * and so on.
	 */
	private List<DaySportsData> daysportsdataList;
	private String mDeviceAddress = null;
	/**
	 * Recomputed inside refreshview; it holds the last computed day rather than one per page.
	 */
	private long sleepdatadate = 0;
	/**
	 * Set on each long press; both directories live under external storage.
	 */
	private File mAmmdir;
	private File mTempdir;

	public HomeListViewPagerAdapter(Context context,int total,long caltime,List<DaySportsData> daysportsdatalist,View.OnTouchListener onTouchListener) {
		LogUtil.logsync("==== HomeListViewPagerAdapter ====");
		this.mContext = context;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		totalDays = total;
		this.daysportsdataList = daysportsdatalist;
		this.mOnTouchListener = onTouchListener;
		cacheTodayTime = caltime;
		if(this.daysportsdataList!=null){
			LogUtil.logsync("daysportsdataList size:"+daysportsdataList.size()+"  totalDays:"+totalDays+"  cacheTodayTime:"+cacheTodayTime);
		}

	}
	
	/**
	 * Replaces the count, the list and the anchor together but does not redraw anything itself;
	 * pages change only when the pager re-instantiates them.
	 */
	public void setTotal(int total,List<DaySportsData> daysportsdatalist,long caltime){
		LogUtil.logsync("==== HomeListViewPagerAdapter setTotal ====");
		this.daysportsdataList = daysportsdatalist;
		totalDays = total;
		cacheTodayTime = caltime;
		LogUtil.logsync("daysportsdataList size:"+daysportsdatalist.size()+"  totalDays:"+totalDays+"  cacheTodayTime:"+cacheTodayTime);
	}

	/**
	 * POSITION_NONE marks every existing page as removed, so after notifyDataSetChanged the
	 * ViewPager destroys and re-instantiates each visible page with the current fields.
	 */
	@Override
	public int getItemPosition(Object object) {
		LogUtil.logsync("==== HomeListViewPagerAdapter getItemPosition ====");
		return POSITION_NONE;
	}

	@Override
	public View instantiateItem(final ViewGroup container, final int position) {
		LogUtil.logsync("==== HomeListViewPagerAdapter instantiateItem ====");
		
		final PullToRefreshListView home_pulltorefreshlistview = (PullToRefreshListView)mInflater.inflate(R.layout.home_pulltorefreshlistview, container,false);
		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The header is added before any adapter is set, which older ListView versions require;
		// its presence makes getAdapter return a HeaderViewListAdapter, which refreshview casts
		// to.
		final View header = mInflater.inflate(R.layout.home_header,home_pulltorefreshlistview,false);
		header.setLayoutParams(layoutParams);
		ListView sv =  home_pulltorefreshlistview.getRefreshableView();
		sv.addHeaderView(header);
		sv.setOnTouchListener(mOnTouchListener);
		
		sv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			// The row passed as arg1 is captured and queued in the shared Bimp.tempSelectBitmap
			// list, from which WriteRecordActivity can pick it up as an attached image.
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				//截图并打开记录编辑页
				mAmmdir = new File(Environment.getExternalStorageDirectory(),
						"fendaza");
				// The parent directory is created first because mkdir makes only one level, so
				// temp could not be created without fendaza.
				if (!mAmmdir.exists()) {
					mAmmdir.mkdir();
				}
				mTempdir = new File(mAmmdir, "temp");
				if (!mTempdir.exists()) {
					mTempdir.mkdir();
				}
				
				// One timestamp feeds both the full path and the bare name, so the two always name
				// the same file, e.g. "<userId>_1700000000000_compress.jpg".
				Date tmpDate = new Date();
				long currentTime=tmpDate.getTime();
				
				String mTempCapturePictureCompress = String.format(
						"%s%s%s.jpg",
						mTempdir.getAbsolutePath(),
						File.separator,
						User.getBindFFUserId(mContext) + "_" + currentTime + "_compress");
				
				String imageName = User.getBindFFUserId(mContext) + "_" + currentTime + "_compress" + ".jpg";
				
				Bitmap screenshotBitmap = ScreenShot.getbBitmap(arg1,false,mTempCapturePictureCompress);
				// If the capture fails, nothing is queued, but the editor still opens without an
				// image.
				if (screenshotBitmap != null) {
					ImageItem takePhoto = new ImageItem();
					takePhoto.setImagePath(mTempCapturePictureCompress.toString());
					takePhoto.setImageName(imageName);
					takePhoto.setImageIndex(1);
					takePhoto.setBitmap(screenshotBitmap);
					Bimp.tempSelectBitmap.add(takePhoto);
				}
				
				Intent intent = new Intent();
				intent.setClass(mContext, WriteRecordActivity.class);
				mContext.startActivity(intent);
				// Returning false leaves the long press unconsumed.
				return false;
			}
		});

		// Pull-to-refresh is switched off; the library list is used only as a ListView container.
		home_pulltorefreshlistview
				.setMode(PullToRefreshBase.Mode.DISABLED);
		home_pulltorefreshlistview.setTag("viewpager" + position);
		home_pulltorefreshlistview.setId(position);
		// Days back is getCount()-1-position. For example, with 7 pages, position 4 is 2 days
		// back, so calTime is cacheTodayTime minus 172,800,000 ms. The 24L literals keep the
		// product in long arithmetic.
		long calTime = cacheTodayTime-(getCount()-1-position)*24L*60L*60L*1000L;
		LogUtil.logsync("position:"+position+"  count:"+getCount());
		LogUtil.logsync("HomeListViewPagerAdapter cacheTodayTime:"+cacheTodayTime+"  calTime:"+calTime);
		// Only the last page counts as today; it hides the right arrow and is passed on to the
		// list adapter.
		boolean today = position==getCount()-1;
		LogUtil.logsync("HomeListViewPagerAdapter refreshforitem calTime:"+
				bartDateFormat.format(calTime)+"  today:"+today);
		Calendar cal = Calendar.getInstance();
		// The index passed is the days-back value, so the newest page reads
		// daysportsdataList.get(0).
		refreshview(home_pulltorefreshlistview,daysportsdataList,getCount()-1-position,calTime,today);
		cal.setTimeInMillis(calTime);
		cal.set(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DAY_OF_MONTH),23,59,59);
		// The two -1 arguments are MATCH_PARENT for width and height.
		container.addView(home_pulltorefreshlistview, -1, -1);
		return home_pulltorefreshlistview;
	}

	@Override
	public int getCount() {
		return totalDays;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	/**
	 * Here position is the days-back index, not the pager position. The day shown is taken from
	 * the record's daydate rather than from caltime, and it defaults to 0 when the list is empty.
	 */
	private void refreshview(PullToRefreshListView view,
			List<DaySportsData> daysportsdatalist, int position,long caltime,boolean today) {
		LogUtil.logsync("==== HomeListViewPagerAdapter refreshview ====");
		Calendar cal = Calendar.getInstance();
		sleepdatadate = cacheTodayTime-(getCount()-1-position)*24L*60L*60L*1000L;
		cal.setTimeInMillis(sleepdatadate);
		cal.set(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DAY_OF_MONTH),0,0,0);
		int total = 0;
		int weekstepsavg  = 0;
		double gonglishu = 0.0;
		double kiloria  = 0.0;
		long datetime = 0l;
		ImageView sports_distance_image = (ImageView)view.findViewById(R.id.sports_distance_image);
		ImageView sports_sleep_image = (ImageView)view.findViewById(R.id.sports_sleep_image);
		ImageView sports_right = (ImageView)view.findViewById(R.id.sports_right);
		ImageView sports_left = (ImageView)view.findViewById(R.id.sports_left);
		// The arrows only broadcast a page request; whoever registers for these actions moves the
		// pager.
		sports_right.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent("com.fendaza.watchassistant.VIEW_PAGER_RIGHT");
				mContext.sendBroadcast(intent);
			}
		});
		
		sports_left.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent("com.fendaza.watchassistant.VIEW_PAGER_LEFT");
				mContext.sendBroadcast(intent);
			}
		});
		
		if(today){
			sports_right.setVisibility(View.GONE);
		}else{
			sports_right.setVisibility(View.VISIBLE);
		}
		 
		// With an empty or null list every figure stays zero and datetime stays 0. The queries
		// below then key on the local midnight of the day containing epoch 0, which normally
		// matches nothing.
		if(daysportsdatalist!=null&&daysportsdatalist.size()>0){
			DaySportsData todaySportsData = daysportsdatalist.get(position);
			total = todaySportsData.getFullday_steps();
			weekstepsavg = todaySportsData.getWeekStepsAvg();
			gonglishu = todaySportsData.getFullday_mileage();
			kiloria = todaySportsData.getDay_consumption();
			datetime = todaySportsData.getDaydate();
			LogUtil.logsync("HomeListViewPagerAdapter todaySportsData daydate:"+todaySportsData.getDaydate()+
					"  daydate str:"+todaySportsData.getDaydate_str()+" total:"+total);
		}
		
		// cal.set clears hours, minutes and seconds but not milliseconds, so daydate keeps
		// whatever millisecond part datetime had. It must equal the stored daydate exactly for the
		// query to match.
		cal.setTimeInMillis(datetime);
		cal.set(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DAY_OF_MONTH),0,0,0);
		long daydate = cal.getTimeInMillis();
		
		// Detail rows are fetched newest start time first; the loop that follows only logs them.
		List<Detaildata> detailData = DataSupport.where("daydate == ?", String.valueOf(daydate)).order("starttime desc").find(Detaildata.class);
		for (int i = 0; i < detailData.size(); i++) {
			Detaildata detaildataItem = detailData.get(i);
			LogUtil.logsync("detaildata starttime:"+bartDateFormat.format(detaildataItem.getStarttime()));
		}
		// The first time a page is built it has no adapter, so one is created. On later calls the
		// existing TestListItemAdapter is unwrapped from the header wrapper and refilled, with
		// null meaning no rows.
		if(detailData!=null&&detailData.size()>0){
			HeaderViewListAdapter ha = (HeaderViewListAdapter)view.getRefreshableView().getAdapter();
			if(ha!=null){
				TestListItemAdapter adapter = (TestListItemAdapter)ha.getWrappedAdapter();
				adapter.setDetailData(detailData);
				adapter.notifyDataSetChanged();
			}else{
				TestListItemAdapter adapter = new TestListItemAdapter(mContext,detailData,today);
				view.setAdapter(adapter);
			}
		}else{
			HeaderViewListAdapter ha = (HeaderViewListAdapter)view.getRefreshableView().getAdapter();
			if(ha!=null){
				TestListItemAdapter adapter = (TestListItemAdapter)ha.getWrappedAdapter();
				adapter.setDetailData(null);
				adapter.notifyDataSetChanged();
			}else{
				TestListItemAdapter adapter = new TestListItemAdapter(mContext,null,today);
				view.setAdapter(adapter);
			}
		}
		LogUtil.logsync("HomeListViewPagerAdapter refreshview total:"+total);
		TextView stepsdata = (TextView) view.findViewById(R.id.steps_data);
		stepsdata.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/numberttf.ttf"));
		// stepdecimalFomat pads to five digits (1234 becomes "01234") but does not truncate:
		// 123456 stays "123456".
		if (total==0) {
			stepsdata.setText("00000");
		}else {
			String totalfomat = stepdecimalFomat.format(total);	
			stepsdata.setText(totalfomat);
		}
		
		// 获取步数平均值
		TextView text = (TextView) view.findViewById(R.id.average_run_text);

		text.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/numberttf.ttf"));
		text.setText(""+weekstepsavg);
		// 获取公里数
		TextView distance = (TextView) view.findViewById(R.id.distance_text);
		// 获取热量
		TextView kiloCalorie = (TextView) view.findViewById(R.id.ca_text);
		distance.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/numberttf.ttf"));
		kiloCalorie.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/numberttf.ttf"));

		// "0.00" rounds half-even to two decimals; for example 3.456 km shows as "3.46" and 0
		// shows as "0.00".
		DecimalFormat dfr = new DecimalFormat("0.00");
		String gonglishu_format = dfr.format(gonglishu);
		String kiloria_format = dfr.format(kiloria);
		distance.setText(""+gonglishu_format);
		kiloCalorie.setText(""+kiloria_format);
		
		// 获取睡眠时间;
		mDeviceAddress = User.getBindMac(mContext);
		// With no bound address a toast asks to reconnect and the sleep section keeps its layout
		// defaults. A bound address that matches no stored device also leaves that section
		// unchanged.
		if(mDeviceAddress!=null&&!mDeviceAddress.isEmpty()){
			FastFoxDevice mCurrentDevice = null;
			List<FastFoxDevice> fastfoxDevicesList  = DataSupport.findAll(FastFoxDevice.class);
			for (int i = 0; i < fastfoxDevicesList.size(); i++) {
				FastFoxDevice fastfoxDeviceItemt = fastfoxDevicesList.get(i);
				// The bound address is passed through Utils.removemao before a case-insensitive
				// comparison with the stored device address; the first match wins.
				if (Utils.removemao(mDeviceAddress).equalsIgnoreCase(fastfoxDeviceItemt.getMac())) {
					// 当前设备
					mCurrentDevice = fastfoxDeviceItemt;
					break;
				}
			}
			LogUtil.logsync("HomeListViewPagerAdapter refreshview mDeviceAddress:"+mDeviceAddress);
			if(mCurrentDevice != null){
				LogUtil.logsync(" deviceType:"+mCurrentDevice.getDeviceType());
				TextView totalview = (TextView)view.findViewById(R.id.sleep_text);
				TextView deepsleepview = (TextView)view.findViewById(R.id.deep_sleep);
				TextView sports_sleep_tv = (TextView) view.findViewById(R.id.sports_sleep_tv);
				ColorStateList no_sleep_number_tv_color;
				ColorStateList no_sleep_tv_color;
				// KS0 devices get a disabled sleep icon, grey colours and no click handler, so no
				// sleep query runs for them.
				if(mCurrentDevice.getDeviceType().equals("KS0")){
					sports_sleep_image.setBackgroundResource(R.drawable.sports_sleep_icon_no);
					sports_sleep_image.setEnabled(false);
					no_sleep_number_tv_color = mContext.getResources().getColorStateList(R.color.no_sleep_tv_color);
					no_sleep_tv_color = mContext.getResources().getColorStateList(R.color.no_sleep_tv_color);
				} else {
					sports_sleep_image.setBackgroundResource(R.drawable.sports_sleep_bg);
					// Both colour variables are assigned in each branch so the shared setTextColor
					// calls after the branch always have values.
					no_sleep_number_tv_color = mContext.getResources().getColorStateList(R.color.sport_data_number_tv_color);
					no_sleep_tv_color = mContext.getResources().getColorStateList(R.color.have_sleep_tv_color);
					cal.setTime(new Date(datetime));
					cal.set(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DAY_OF_MONTH),0,0,0);
					sleepdatadate = cal.getTimeInMillis();
					// The query is keyed by the midnight of this page's day. The /1000*1000
					// drops the milliseconds that cal.set does not clear. For example,
					// 1,700,000,000,123 becomes 1,700,000,000,000.
					List<Daysleepdata> daysleepdatalist = DataSupport.where("sleepDataDate == ?", String.valueOf(sleepdatadate/1000*1000)).order("sleepDataDate desc").find(Daysleepdata.class);
					String wholesleep,deepsleep;
					if(daysleepdatalist!=null&&daysleepdatalist.size()>0){
						LogUtil.logsync("HomeListViewPagerAdapter daysleepdatalist size:"+daysleepdatalist.size());
						// Only the first matching row is shown; any further rows for the same date
						// are ignored.
						Daysleepdata daysleepdata = daysleepdatalist.get(0);
						DecimalFormat df=new DecimalFormat("0.00");
						wholesleep = df.format(daysleepdata.getDaywholesleep());
						deepsleep = df.format(daysleepdata.getDaydeepsleep());
						totalview.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/numberttf.ttf"));
						totalview.setText(wholesleep);
						deepsleepview.setText(""+mContext.getString(R.string.deepsleep)+deepsleep+mContext.getString(R.string.hour));
						LogUtil.logsync("HomeListViewPagerAdapter daysleepdatalist wholesleep:"+wholesleep+"  deepsleep:"+deepsleep);
					}else{
						LogUtil.logsync("HomeListViewPagerAdapter have no daysleepdata  ");
						// A missing sleep record shows "0.00" hours for both totals instead of
						// leaving old text from a reused view.
						DecimalFormat df=new DecimalFormat("0.00");
						wholesleep = df.format(0);
						deepsleep = df.format(0);
						totalview.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/numberttf.ttf"));
						totalview.setText(wholesleep);
						deepsleepview.setText(""+mContext.getString(R.string.deepsleep)+deepsleep+mContext.getString(R.string.hour));
					}
						
					// Sleep detail opens for the day of the sports record (datetime).
					cal.setTimeInMillis(datetime);
					cal.set(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DAY_OF_MONTH),0,0,0);
					// Unlike the query key above, this value is not rounded to whole seconds. It
					// is final so the anonymous listener can capture it.
					final long sleep_date_time = cal.getTimeInMillis();
					sports_sleep_image.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							Intent intent = new Intent();
							intent.setClass(mContext, SleepDetailActivity.class);
							intent.putExtra("sleep_date_time", sleep_date_time);
							mContext.startActivity(intent);
						}
					});
				}
				totalview.setTextColor(no_sleep_number_tv_color);
				deepsleepview.setTextColor(no_sleep_tv_color);
				sports_sleep_tv.setTextColor(no_sleep_tv_color);
			}
		}else{
			Toast.makeText(mContext, mContext.getString(R.string.devces_connect_again), Toast.LENGTH_SHORT).show();
		}
		// The sports-detail date is derived from datetime in the same way for every device case,
		// including when no device is bound.
		cal.setTimeInMillis(datetime);
		cal.set(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DAY_OF_MONTH),0,0,0);
		final long sports_date_time = cal.getTimeInMillis();
		
		sports_distance_image.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.putExtra("sports_date_time", sports_date_time);
				intent.setClass(mContext, SportsDetailDataActivity.class);
				mContext.startActivity(intent);
			}
		});

	}
	

}

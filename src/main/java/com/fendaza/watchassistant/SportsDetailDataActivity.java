/*
 * Shows one day's activity detail. The day key arrives as the intent extra "sports_date_time".
 * initData loads the matching DaySportsData row and its Hourdata rows through LitePal and turns
 * each hour into a chart bar. initView then binds the views, hands the bars to the chart and calls
 * update to fill the text fields. The history row opens SportsHistoryActivity.
 */
package com.fendaza.watchassistant;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendaza.model.DaySportsData;
import com.fendaza.model.Hourdata;
import com.fendaza.model.MyChart;
import com.fendaza.myview.MyBarChartView;
import com.fendaza.myview.TranslucentBarsMethod;
import com.fendaza.until.LogUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.litepal.crud.DataSupport;

public class SportsDetailDataActivity extends Activity {

	private ImageView sports_detail_reback=null;
	private TextView sports_detaill_title=null;
	
	private TextView sports_detail_datetime_tv=null;
	private TextView sports_detail_steps_tv=null;
	private TextView sports_detail_allday_distance_tv=null;
	private TextView sports_detail_allsteps_tv=null;
	
	private TextView sports_detail_walkdistance_tv=null;
	private TextView sports_detail_walktime_tv=null;
	private TextView sports_detail_rundistance_tv=null;
	private TextView sports_detail_runtime_tv=null;
	private TextView sports_detail_walkcal_tv=null;
	private TextView sports_detail_runcal_tv=null;
	
	private LinearLayout sports_history_data=null;
	private Context mContext=null;
	
	/**
	 * Day key from the launching intent, compared for exact equality with the stored daydate; it
	 * is 0 when the extra is absent, and then a row is found only if one is stored with daydate 0.
	 */
	private long sports_date_time=0;
	private SimpleDateFormat sdf2;
	
	private int mScreenWidth;
	
	/**
	 * Stays null when no row matches the day key; update then shows zeros.
	 */
	private DaySportsData mDaySportsData=null;
	private List<Hourdata> mHourDataList=null;
	
	
	private MyBarChartView mSportsDetailBarChartView=null;
	/**
	 * One bar per Hourdata row, with the hour as the x label and the steps as y; it stays null
	 * when the day row or its hour rows are missing.
	 */
	private List<MyChart> chartDataList=null;
	
	private static final int BAR_CHART_BG_COLOR=Color.parseColor("#ffffff");
	
	private static final int BAR_CHART_BAR_NORMAL_COLOR=Color.parseColor("#ec6700");
	private static final int BAR_CHART_BAR_PRESS_COLOR=Color.parseColor("#fcc020");
	
	private static final int BAR_CHART_BAR_TEXT_NORMAL_COLOR=Color.parseColor("#ababab");
	private static final int BAR_CHART_BAR_TEXT_PRESS_COLOR=Color.parseColor("#484848");
	
	private static final int BAR_CHART_BAR_TEXT_BG_COLOR=Color.parseColor("#f5f4f9");
	
	/**
	 * Colors handed to MyBarChartView.setData in this fixed order: background, bar normal and
	 * pressed, label text normal and pressed, label background, then two zero entries.
	 */
	private static final int[] SPORTS_BAR_CHART_COLOR={BAR_CHART_BG_COLOR,
														BAR_CHART_BAR_NORMAL_COLOR,
														BAR_CHART_BAR_PRESS_COLOR,
														BAR_CHART_BAR_TEXT_NORMAL_COLOR,
														BAR_CHART_BAR_TEXT_PRESS_COLOR,
														BAR_CHART_BAR_TEXT_BG_COLOR,
														0,
														0};
	private HorizontalScrollView sports_detail_hscorllview=null;
	
	private LinearLayout sports_detail=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		LogUtil.logsync("==== SportsDetailDataActivity onCreate ====");
		setContentView(R.layout.sports_detail_data);
		
		
		sports_detail=(LinearLayout)findViewById(R.id.sports_detail);
		
		TranslucentBarsMethod.initSystemBar(SportsDetailDataActivity.this,sports_detail,R.color.sleep_detail_titlebgcolor);
		
		mContext=this;
		
		// initData must run first, because initView reads mScreenWidth and chartDataList, which
		// initData sets.
		initData();
		initView();
	}
	private void initData()
	{
		LogUtil.logsync("==== SportsDetailDataActivity initData ====");
		
		DisplayMetrics dm = new DisplayMetrics();   
		
		getWindowManager().getDefaultDisplay().getMetrics(dm);    
		// Width in pixels; both the chart area height and the scroll target for a touched bar are
		// derived from it.
		mScreenWidth = dm.widthPixels;
		
		
		sdf2 = new SimpleDateFormat("yyyy-MM-dd");
		
		sports_date_time=getIntent().getLongExtra("sports_date_time",0);
		
		LogUtil.logsync("sports_data_time:"+sports_date_time);
		
		// Exact match on the millisecond day key; if several rows share it, only the first is
		// used.
		List<DaySportsData> daySportsDataList=DataSupport.where("daydate == ? ", String.valueOf(sports_date_time)).find(DaySportsData.class);
		
		if(daySportsDataList!=null&&daySportsDataList.size()>0)
		{
			mDaySportsData=daySportsDataList.get(0);
			// Hour rows for the same day, sorted ascending so the bars run in hour order; an hour
			// with no stored row gets no bar.
			mHourDataList=DataSupport.where("daydate == ? ", String.valueOf(sports_date_time)).order("hour asc").find(Hourdata.class);
			if(mHourDataList==null||mHourDataList.size()<=0)
			{
				LogUtil.logsync(" have no hour step data");
				
			}else
			{
				chartDataList=new ArrayList<MyChart>();
				
				LogUtil.logsync("mHourDataList size:"+mHourDataList.size());
				for(int i=0;i<mHourDataList.size();i++)
				{
					long datetime;
					int steps;
					int hour;
					
					Hourdata hourdate=mHourDataList.get(i);
					datetime=hourdate.getDaydate();
					steps=hourdate.getSteps();
					hour=hourdate.getHour();
					
					LogUtil.logsync("datetime:"+datetime+" steps:"+steps+" hour:"+hour);
					
					MyChart myChart=new MyChart();
					myChart.x=String.valueOf(hour);
					myChart.y=steps;
					// y2 is always 0 here, so only the step count carries data.
					myChart.y2=0;
					chartDataList.add(myChart);
					
				}
				
			}
		}else
		{
			LogUtil.logsync("have no day sports data");
			
		}
		
		
		
	}
	private void initView()
	{
		sports_detail_reback=(ImageView)findViewById(R.id.sports_detail_reback);
		sports_detaill_title=(TextView)findViewById(R.id.sports_detaill_title);
		
		sports_detail_datetime_tv=(TextView)findViewById(R.id.sports_detail_datetime_tv);
		sports_detail_steps_tv=(TextView)findViewById(R.id.sports_detail_steps_tv);
		sports_detail_allday_distance_tv=(TextView)findViewById(R.id.sports_detail_allday_distance_tv);
		sports_detail_allsteps_tv=(TextView)findViewById(R.id.sports_detail_allsteps_tv);
		
		sports_detail_walkdistance_tv=(TextView)findViewById(R.id.sports_detail_walkdistance_tv);
		sports_detail_walktime_tv=(TextView)findViewById(R.id.sports_detail_walktime_tv);
		sports_detail_rundistance_tv=(TextView)findViewById(R.id.sports_detail_rundistance_tv);
		sports_detail_runtime_tv=(TextView)findViewById(R.id.sports_detail_runtime_tv);
		sports_detail_walkcal_tv=(TextView)findViewById(R.id.sports_detail_walkcal_tv);
		sports_detail_runcal_tv=(TextView)findViewById(R.id.sports_detail_runcal_tv);
		
		sports_history_data=(LinearLayout)findViewById(R.id.sports_history_data);
		
		mSportsDetailBarChartView=(MyBarChartView)findViewById(R.id.sports_detail_barchart);
		sports_detail_hscorllview=(HorizontalScrollView)findViewById(R.id.sports_detail_hscorllview);
		
		// The scroll area's height is half the screen width, so a 1080 px wide screen gives 540
		// px; the same value goes to setData as its last argument.
		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mScreenWidth/2);
		
		sports_detail_hscorllview.setLayoutParams(params);
		
		mSportsDetailBarChartView.setData(chartDataList, SPORTS_BAR_CHART_COLOR, true,false, false, 10000, 24, mScreenWidth/2);
		
		mSportsDetailBarChartView.setOnBarTouchListener(new MyBarChartView.OnBarTouchListener() {
			
			@Override
			public void onTouch(int position, int x) {
				// Scrolls so the touched bar's x sits at the screen centre: on a 1080 px screen,
				// x=900 scrolls to 360, and HorizontalScrollView clamps negative targets near the
				// left edge to 0.
				sports_detail_hscorllview.smoothScrollTo(x-mScreenWidth/2, 0);
			}
		});
		
		// Runs only after every TextView is bound, since update writes to all of them.
		update();
		
		sports_detail_reback.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				SportsDetailDataActivity.this.finish();
			}
		});
		
		sports_history_data.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0)
			{
		         Intent intent = new Intent();
		         // Passes the same day key on; SportsHistoryActivity never reads the intent and
		         // always loads the whole history up to now.
		         intent.putExtra("sports_date_time", sports_date_time);
		         intent.setClass(mContext, SportsHistoryActivity.class);
		         startActivity(intent);
				
			}
		});
		
	}
	private void update()
	{
		LogUtil.logsync("==== SportsDetailDataActivity update ====");
		
		sports_detaill_title.setText("运动详情");
		
		// Formats the day key as yyyy-MM-dd in the default time zone, followed by the suffix
		// meaning sports.
		sports_detail_datetime_tv.setText(sdf2.format(new Date(sports_date_time))+"运动");
		
		int allsteps=0;
		double allday_distance=0;
		double walkdistance=0;
		int walktime=0;
		double rundistance=0;
		int runtime=0;
		double walkconsumption=0;
		double runconsumption=0;
		
		// Without a day row, every figure keeps its zero default, so the screen still renders.
		if(mDaySportsData!=null)
		{
			allsteps=mDaySportsData.getFullday_steps();
			allday_distance=mDaySportsData.getFullday_mileage();
			walkdistance=mDaySportsData.getWalk_mileage();
			walktime=mDaySportsData.getWalk_time();
			rundistance=mDaySportsData.getRun_mileage();
			runtime=mDaySportsData.getRun_time();
			walkconsumption=mDaySportsData.getWalk_consumption();
			runconsumption=mDaySportsData.getRun_consumption();
		}
		sports_detail_steps_tv.setText(String.valueOf(allsteps));
		// Distances are printed with String.valueOf on the raw double, followed by the kilometre
		// suffix.
		sports_detail_allday_distance_tv.setText(String.valueOf(allday_distance)+"公里");
		sports_detail_allsteps_tv.setText(String.valueOf(allsteps));
		sports_detail_walkdistance_tv.setText(String.valueOf(walkdistance)+"公里");
		
		// Splits walk time as seconds: 5430 gives 5430/3600 = 1 hour and 5430/60 % 60 = 30
		// minutes, shown as 1小时30分.
		int walk_hour=walktime/3600;
		int walk_minu=walktime/60%60;
		sports_detail_walktime_tv.setText(String.valueOf(walk_hour)+"小时"+walk_minu+"分");
		
		// Only run distance is shown in metres: 2.5 becomes 2500, and the int cast drops any
		// fraction of a metre.
		int  rundistance_m=(int)(rundistance*1000);
		sports_detail_rundistance_tv.setText(String.valueOf(rundistance_m)+"米");
		int run_hour=runtime/3600;
		int run_minu=runtime/60%60;
		// Run time uses the same split as walk time, so 600 seconds shows 0 hours 10 minutes.
		sports_detail_runtime_tv.setText(String.valueOf(run_hour)+"小时"+run_minu+"分");
		sports_detail_walkcal_tv.setText(String.valueOf(walkconsumption)+"千卡");
		sports_detail_runcal_tv.setText(String.valueOf(runconsumption)+"千卡");
	}
}

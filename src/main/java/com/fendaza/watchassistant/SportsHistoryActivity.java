/*
 * Shows the stored daily activity history as a scrollable bar chart, with one bar per day up to
 * now, oldest first and labelled MM/dd. The selected day's figures appear below the chart.
 * initData loads the DaySportsData rows and builds the bars. initView binds the views, feeds the
 * chart, scrolls to the right end after a delay and selects the newest day. Tapping a bar makes
 * that day current and calls update, which rewrites the title and every figure from
 * mCurrentDaySportsData.
 */
package com.fendaza.watchassistant;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendaza.model.DaySportsData;
import com.fendaza.model.MyChart;
import com.fendaza.myview.MyBarChartView;
import com.fendaza.myview.TranslucentBarsMethod;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.litepal.crud.DataSupport;

public class SportsHistoryActivity extends Activity {

	/**
	 * Ordered by daydate ascending; the bar positions the chart reports index into this list.
	 */
	private List<DaySportsData> mDaySportsDataList=null;
	/**
	 * The day whose figures update shows; when it is null, update shows zeros and a title with no
	 * date.
	 */
	private DaySportsData mCurrentDaySportsData=null;
	
	private ImageView sports_history_reback=null;
	private TextView sports_history_title=null;
	private TextView sports_detail_allday_distance_tv=null;
	private TextView sports_detail_allsteps_tv=null;
	
	private int mScreenWidth;
	
	private TextView sports_detail_walkdistance_tv=null;
	private TextView sports_detail_walktime_tv=null;
	private TextView sports_detail_rundistance_tv=null;
	private TextView sports_detail_runtime_tv=null;
	private TextView sports_detail_walkcal_tv=null;
	private TextView sports_detail_runcal_tv=null;
	
	private SimpleDateFormat sdf2;
	private static final String TAG = "SportsHistoryActivity";
	private MyBarChartView mSportsHistoryBarChartView=null;
	private List<MyChart> chartDataList=null;
	
	private static final int BAR_CHART_BG_COLOR=Color.parseColor("#fc8020");
	private static final int BAR_CHART_BAR_NORMAL_COLOR=Color.parseColor("#ec6700");
	private static final int BAR_CHART_BAR_PRESS_COLOR=Color.parseColor("#fcc020");
	private static final int BAR_CHART_BAR_TEXT_NORMAL_COLOR=Color.parseColor("#ababab");
	private static final int BAR_CHART_BAR_TEXT_PRESS_COLOR=Color.parseColor("#484848");
	private static final int BAR_CHART_BAR_TEXT_BG_COLOR=Color.parseColor("#f5f4f9");
	private static final int[] SPORTS_BAR_CHART_COLOR={BAR_CHART_BG_COLOR,
														BAR_CHART_BAR_NORMAL_COLOR,
														BAR_CHART_BAR_PRESS_COLOR,
														BAR_CHART_BAR_TEXT_NORMAL_COLOR,
														BAR_CHART_BAR_TEXT_PRESS_COLOR,
														BAR_CHART_BAR_TEXT_BG_COLOR,
														0,
														0};
	private HorizontalScrollView sports_history_hscorllview=null;
	private LinearLayout sports_history=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sports_history);
		sports_history=(LinearLayout)findViewById(R.id.sports_history);
		
		TranslucentBarsMethod.initSystemBar(SportsHistoryActivity.this,sports_history,R.color.numbertext_color);
		
		initData();
		initView();
	}
	private void initData()
	{
		// The same MM/dd pattern labels the bars and prefixes the title of the selected day.
		sdf2 = new SimpleDateFormat("MM/dd");
		long nowtime=new Date().getTime();
		
		DisplayMetrics dm = new DisplayMetrics();   
		getWindowManager().getDefaultDisplay().getMetrics(dm);    
		mScreenWidth = dm.widthPixels;
		
		// Only rows whose daydate is at or before the current time, so future day keys are left
		// out.
		mDaySportsDataList=DataSupport.where("daydate <= ?",String.valueOf(nowtime)).order("daydate asc").find(DaySportsData.class);
		if(mDaySportsDataList!=null&&mDaySportsDataList.size()>0)
		{
			// Oldest day for now; initView overwrites it with the newest before the first update.
			mCurrentDaySportsData=mDaySportsDataList.get(0);
		}else
			mCurrentDaySportsData=null;
		
		if(mDaySportsDataList!=null&&mDaySportsDataList.size()>0)
		{
			Log.d(TAG, "mDaySportsDataList size:"+mDaySportsDataList.size());
			chartDataList=new ArrayList<MyChart>();
			for(int i=0;i<mDaySportsDataList.size();i++)
			{
				MyChart myChart=new MyChart();
				DaySportsData daySportsDataItem=mDaySportsDataList.get(i);
				// DateFormat.format accepts a Long as epoch milliseconds, so the day key formats
				// directly, for example as 03/15.
				String month=sdf2.format(Long.valueOf(daySportsDataItem.getDaydate()));
				myChart.x=month;
				myChart.y=mDaySportsDataList.get(i).getFullday_steps();
				myChart.y2=0;
				chartDataList.add(myChart);
			}
			
		}
	}
	private void initView()
	{
		sports_history_reback=(ImageView)findViewById(R.id.sports_history_reback);
		sports_history_title=(TextView)findViewById(R.id.sports_history_title);
		
		sports_detail_allday_distance_tv=(TextView)findViewById(R.id.sports_detail_allday_distance_tv);
		sports_detail_allsteps_tv=(TextView)findViewById(R.id.sports_detail_allsteps_tv);
		
		sports_detail_walkdistance_tv=(TextView)findViewById(R.id.sports_detail_walkdistance_tv);
		sports_detail_walktime_tv=(TextView)findViewById(R.id.sports_detail_walktime_tv);
		sports_detail_rundistance_tv=(TextView)findViewById(R.id.sports_detail_rundistance_tv);
		sports_detail_runtime_tv=(TextView)findViewById(R.id.sports_detail_runtime_tv);
		sports_detail_walkcal_tv=(TextView)findViewById(R.id.sports_detail_walkcal_tv);
		sports_detail_runcal_tv=(TextView)findViewById(R.id.sports_detail_runcal_tv);
		
		mSportsHistoryBarChartView=(MyBarChartView)findViewById(R.id.sports_history_barchart);
		sports_history_hscorllview=(HorizontalScrollView)findViewById(R.id.sports_history_hscorllview);
		
		// The chart height is three quarters of the screen width, so a 1080 px screen gives 810
		// px; the same value goes to setData.
		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mScreenWidth*3/4);
		
		sports_history_hscorllview.setLayoutParams(params);
		
		mSportsHistoryBarChartView.setData(chartDataList, SPORTS_BAR_CHART_COLOR,false, false, false, 10000, 10, mScreenWidth*3/4);
		
		// The delay gives layout time to run so getWidth returns the measured width. Scrolling to
		// the full width is clamped to the right end, which brings the newest days into view.
		new Handler().postDelayed(new Runnable()
		{

			@Override
			public void run()
			{
				
				int viewWidth=mSportsHistoryBarChartView.getWidth();
				Log.d(TAG, "viewWidth:"+viewWidth);
				sports_history_hscorllview.smoothScrollTo(viewWidth, 0);
			}
			
		}, 1000);
		
		mSportsHistoryBarChartView.setOnBarTouchListener(new MyBarChartView.OnBarTouchListener() {
			
			@Override
			public void onTouch(int position, int x) {
				Log.d(TAG, "OnBarTouchListener position:"+position+"  x:"+x);
				float scalex=mSportsHistoryBarChartView.getScaleX();
				// Centres the touched bar: on a 1080 px screen, x=900 scrolls to 360.
				sports_history_hscorllview.smoothScrollTo(x-mScreenWidth/2, 0);
				
				// A position past the end of the list clears the selection instead of throwing,
				// and update then shows zeros.
				if(mDaySportsDataList!=null&&position<mDaySportsDataList.size())
					mCurrentDaySportsData=mDaySportsDataList.get(position);
				else
					mCurrentDaySportsData=null;
				update();
			}
		});
		
		sports_history_reback.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				SportsHistoryActivity.this.finish();
			}
		});
		
		// Show the most recent day by default
		if(mDaySportsDataList!=null&&mDaySportsDataList.size()>0)
			mCurrentDaySportsData=mDaySportsDataList.get(mDaySportsDataList.size()-1);
		// Fills the figures for the newest day, or zeros when there is no history.
		update();
	}

	private void update()
	{
		String mCurrentDayStr="";
		
		double kilometer=0;
		int allsteps=0;
		
		double walk_km=0;
		int walk_time=0;
		double run_km=0;
		int run_time=0;
		double walk_consume=0;
		double run_consume=0;
		
		
		// Every figure keeps its zero default unless a day is selected.
		if(mCurrentDaySportsData!=null)
		{
			kilometer=mCurrentDaySportsData.getFullday_mileage();
			allsteps=mCurrentDaySportsData.getFullday_steps();
			walk_km=mCurrentDaySportsData.getWalk_mileage();
			run_km=mCurrentDaySportsData.getRun_mileage();
			run_time=mCurrentDaySportsData.getRun_time();
			walk_consume=mCurrentDaySportsData.getWalk_consumption();
			run_consume=mCurrentDaySportsData.getRun_consumption();
			
			mCurrentDayStr=sdf2.format(Long.valueOf(mCurrentDaySportsData.getDaydate()));
			walk_time=mCurrentDaySportsData.getWalk_time();
			run_time=mCurrentDaySportsData.getRun_time();
		}
		// The title becomes the date, for example 03/15, followed by the suffix meaning history;
		// with no selected day only the suffix remains.
		mCurrentDayStr=mCurrentDayStr+"历史记录";
		sports_history_title.setText(mCurrentDayStr);
		sports_detail_allday_distance_tv.setText(String.valueOf(kilometer)+"公里");
		sports_detail_allsteps_tv.setText(String.valueOf(allsteps));
		sports_detail_walkdistance_tv.setText(String.valueOf(walk_km)+"公里");
		// Splits the time as seconds: 7265 gives 7265/3600 = 2 hours and 7265/60 % 60 = 1 minute.
		int walk_hour=walk_time/3600;
		int walk_minu=walk_time/60%60;
		sports_detail_walktime_tv.setText(String.valueOf(walk_hour)+"小时"+walk_minu+"分");
		// Unlike the detail screen, run distance here stays in kilometres.
		sports_detail_rundistance_tv.setText(String.valueOf(run_km)+"公里");
		int run_hour=run_time/3600;
		int run_minu=run_time/60%60;
		sports_detail_runtime_tv.setText(String.valueOf(run_hour)+"小时"+run_minu+"分");
		sports_detail_walkcal_tv.setText(String.valueOf(walk_consume)+"千卡");
		sports_detail_runcal_tv.setText(String.valueOf(run_consume)+"千卡");
	}
}

/*
 * Shows a step-ranking screen with three parts: today's rank as a percentile with a tip, a
 * seven-day rank line, and yesterday's province ranking with a winner message. onCreate parses a
 * province list from an XML asset. It then draws once from values cached through User and
 * StepFacade, and starts background query threads that report back to the handler field. The
 * handler stores fresh values and reruns refreshtodayrank or refreshforprovincerank, so each view
 * is drawn from the cache first and again after a download. Share callbacks are posted through
 * UIHandler to handleMessage, which turns the outcome into a toast.
 */
package com.fendaza.watchassistant;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.utils.UIHandler;

import com.bluefay.android.BLUtils;
import com.fendaza.myview.TranslucentBarsMethod;
import com.fendaza.until.Utils;

import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class SleepActivity extends Activity implements GestureDetector.OnGestureListener, PlatformActionListener, Handler.Callback{

	TextView mSleepTimeView;
	TextView mSleepPercentView;
	TextView mLightSleepView;
	TextView mDeepSleepView;
	TextView mSleepAdviseView;
	
	int pjvalue = 200;
	
	
	private LinearLayout rank_tab_l;
	TextView missedView;
	HashMap<Double,Double> map;
	HashMap<Double,Double> map2;
	private ViewFlipper viewFlipper; 
	
	
	public static final int SLEEP_BLOCK_THREHOLD = 5;
	public static final int SLEEP_START_HOUR = 20;
	public static final int SLEEP_END_HOUR = 11;
	
	/**
	 * Filled in onCreate from the province asset. It stays null if opening or parsing the asset
	 * throws.
	 */
	private List<ProvinceModel> provinceList = null;  
	/**
	 * Set when the seven-day download starts. refreshtodayrank runs again whenever results arrive,
	 * and this flag keeps it from starting that download more than once per activity instance.
	 */
	private boolean userRankQueried = false;
	DecimalFormat df = new DecimalFormat("0.0");
	/**
	 * Only the length of this array is read, as the bound in refreshforprovincerank's refresh
	 * check.
	 */
	private String[] provincenamelist = {"上海","北京","江苏","浙江","山东","河南","安徽","宁夏","江西"};
	ImageView[] numimagesp = new ImageView[2];

	@SuppressLint({"ResourceAsColor", "UseSparseArrays"})
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rank_tab);
		
		rank_tab_l = (LinearLayout)this.findViewById(R.id.rank_tab_l);
		TranslucentBarsMethod.initSystemBar(this,rank_tab_l,R.color.titlebgcolor);
		
		TextView mRankView = (TextView)this.findViewById(R.id.user_rank);
		
		// 解析出省份列表
		AssetManager asset = getAssets();  	
		// Any failure while opening or parsing is caught as Throwable and only printed, so the
		// screen still loads with provinceList left null.
		try {
			InputStream input = asset.open("province_data.xml");  
			// 创建一个解析xml的工厂对象  
			SAXParserFactory spf = SAXParserFactory.newInstance();  
		    // 解析xml  
		    SAXParser parser = spf.newSAXParser();  
		    // The SAX parser streams the asset into this handler, and getDataList is read only
		    // after parse returns, once the whole document has been consumed.
		    XmlParserHandler handler = new XmlParserHandler();  
		    parser.parse(input, handler);  
		    // 关闭资源  
		    input.close(); 
		    // 获取解析出来的数据  
		      provinceList = handler.getDataList();  
		      Log.d("rank","provinceList size:"+provinceList.size());
		      for(int j = 0; j < provinceList.size(); j++)
			  {
		    	  Log.d("rank","provinceList name:"+provinceList.get(j).getName());
		      }
		} catch (Throwable e) 
		{
		    e.printStackTrace();  
		}
		// The rank detail screen opens only when a network connection exists; otherwise a long
		// toast with the no-network text is shown instead.
		mRankView.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0) {
				if(BLUtils.isNetworkConnected(SleepActivity.this))
				{
					Intent intent = new Intent(SleepActivity.this, FastfoxRankActivity.class);
					startActivity(intent);
				}
				else
				{
					Toast.makeText(SleepActivity.this, SleepActivity.this.getResources().getText(R.string.no_network), Toast.LENGTH_LONG).show();
				}
			}			
		});
		
		TextView mTitleView = (TextView)this.findViewById(R.id.title);
		mTitleView.setText(R.string.rank_label);
		missedView = (TextView)this.findViewById(R.id.missed);
		LinearLayout data_linearlayout = (LinearLayout)this.findViewById(R.id.data_linearlayout);
		LinearLayout sync_linearlayout = (LinearLayout)this.findViewById(R.id.sync_linearlayout);
		data_linearlayout.setVisibility(View.GONE);
		sync_linearlayout.setVisibility(View.GONE);
		// The today-rank query is throttled. It starts only when the stored rank time is more than
		// three minutes in the past, and a stored time in the future also suppresses it. Example:
		// last rank at 10:00:00 and now 10:02:59 gives 179000 ms, so no query; at 10:03:01 it
		// gives 181000 ms and the thread starts.
		long now = new Date().getTime();
		long lastRankTime = User.getRankTime(this);
		//如果比上次同步时间大3分钟之后
		if((now > lastRankTime) && ((now-lastRankTime) >  3*60*1000))
		{

			// The thread receives the handler field, which was created on the main thread with the
			// activity, so its results are handled on the UI thread.
			QueryTodayRankThread rankThread = new QueryTodayRankThread(handler,this,User.getBindFFUserId(this));
			rankThread.start();
		}
		
		// Draws immediately from cached values (null result). Passing true makes the province
		// method also start its download.
		this.refreshtodayrank(null);
		this.refreshforprovincerank(true);
	}
	@Override
	protected void onResume()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.fendaza.watchassistant.SYNC_OK");
		super.onResume();
	}
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	/**
	 * Converts dp to pixels with the screen density, adding 0.5 so the int cast rounds to nearest.
	 * Example: 3 dp at density 1.5 gives 4.5 + 0.5 = 5.0, so the result is 5.
	 */
	public int dip2px(Context context, float dipValue) 
	{
		float scale = context.getResources().getDisplayMetrics().density;
		return (int)(dipValue * scale + 0.5f);
	}
	private void refreshForUserRank()
	{
		long now = new Date().getTime();
		Calendar cal1 = Calendar.getInstance();
		cal1.setTimeInMillis(now);
		cal1.set(cal1.get(Calendar.YEAR),cal1.get(Calendar.MONTH),cal1.get(Calendar.DAY_OF_MONTH),0,0,0);
		long time00 = cal1.getTimeInMillis();
		// Asks for records between today's midnight and six days earlier. The product 518400000 ms
		// is computed in int and stays below the int limit. Only the list size is read, and
		// nothing is kept or shown.
		ArrayList<UserDayRank> userranklist = StepFacade.getUserDayRankList(this, time00, time00-(1*24*60*60*1000)*6);
		userranklist.size();
	}
	/**
	 * Builds today's entry plus six earlier days for the RankView, along with the percentile text
	 * and a weekly suggestion. rank and miss come from result unless it is null or holds -1; total
	 * and the rank time come from result whenever it is non-null. Otherwise the values stored
	 * through User are used.
	 */
	public void refreshtodayrank(UserRankResult result)
	{
			long lastRankTime;
			if(result != null)
			{
				lastRankTime = result.ranktime;
			}
			else
			{
				lastRankTime = User.getRankTime(this);
			}
			long now = new Date().getTime();
			ArrayList<UserDayRank> showlist = new ArrayList<UserDayRank>();
			UserDayRank today = new UserDayRank();
			int rank;
			if(result != null && result.rank != -1)
			{
				rank = result.rank;
			}
			else
			{
				rank = User.getRankStep(this);
			}
			long total;
			if(result != null)
			{
				total = result.total;
			}
			else
			{
				total = User.getRankTotal(this);
			}
			long miss;
			if(result != null && result.missedsteps != -1)
			{
				miss = result.missedsteps;
			}
			else
			{
				miss = User.getRankMiss(this);
			}
			Log.d("today"," rank " + rank + " total " + total + " miss " + miss);
			
			// If the rank time falls on another day, today's entry is zeroed and stamped with now,
			// so a cached rank from an earlier day is never drawn as today's.
			if(Utils.isSameDay(now, lastRankTime))
			{
				Log.d("today","same day");
				today.setFfUserId(User.getBindFFUserId(this));
				today.setRank(rank);
				today.setRankTime(lastRankTime);
				today.setSteps(0);
				today.setTotal(total);
			}
			else
			{
				Log.d("today","different day");
				today.setFfUserId(User.getBindFFUserId(this));
				today.setRank(0);
				today.setRankTime(now);
				today.setSteps(0);
				today.setTotal(0);
			}
			showlist.add(today);
			Log.d("today", "lastRankTime " + lastRankTime + " now " + now + " result " + result + " total " + total);
			if(result != null)
			{
				Log.d("today", "  result rank time " + result.ranktime);
			}
			TextView todayTips = (TextView)this.findViewById(R.id.today_tips);
			LinearLayout today_tips_l = (LinearLayout)this.findViewById(R.id.today_tips_l);
			todayTips.setVisibility(View.INVISIBLE);
			today_tips_l.setVisibility(View.INVISIBLE);
			
			TextView rankpercent = (TextView)this.findViewById(R.id.rank_percent);
			Typeface typeFace = Typeface.createFromAsset(getAssets(),"fonts/numberttf.ttf");       			
			rankpercent.setTypeface(typeFace); 
			// "00" is the default whenever no percentile can be computed: when total is 0, when
			// rank exceeds total, or on another day.
			rankpercent.setText("00");
			if(Utils.isSameDay(now, lastRankTime))
			{
				Log.d("today", " same time ");
				if(total != 0)
				{
					todayTips.setVisibility(View.VISIBLE);
					today_tips_l.setVisibility(View.VISIBLE);
					// The percentile is the share of users ranked behind, using truncating long
					// division. Example: total 200 and rank 50 give (150*100)/200 = 75, which is
					// over 50, so the "already among the leaders" tip and "75" are shown. Rank 150
					// gives 25 and the "fallen behind" tip. A rank above total shows the behind
					// tip and leaves "00".
					if(total >= rank)
					{
						int d3 = (int)(((total - rank)*100)/total);
						if(d3 > 50)
						{
							todayTips.setText("今天已经步入先行行列");
						}
						else
						{
							todayTips.setText("今天已经落后了");
						}
						
						rankpercent.setText((new StringBuilder(String.valueOf(d3))).toString());
					}
					else
					{
						todayTips.setText("今天已经落后了");
					}
						
					Log.d("today"," set missed view text  " + miss );
					missedView.setVisibility(View.VISIBLE);
					// Shows how many steps remain to first place, using the cached or fresh miss
					// value.
					missedView.setText("离冠军还有" + miss + "步");
				}
				else
					rankpercent.setText("00");
			}
			else
			{
					// On another day the tip is hidden and the missed text is cleared;
					// today_tips_l was already made invisible above.
					Log.d("today"," not  same day ");
					todayTips.setVisibility(View.INVISIBLE);
					missedView.setText("");
			}
			
			// Rebuilds today's midnight to query the same six-day window as refreshForUserRank.
			Calendar cal1 = Calendar.getInstance();
			cal1.setTimeInMillis(now);
			cal1.set(cal1.get(Calendar.YEAR),cal1.get(Calendar.MONTH),cal1.get(Calendar.DAY_OF_MONTH),0,0,0);
			long time00 = cal1.getTimeInMillis();
			ArrayList<UserDayRank> userranklist = StepFacade.getUserDayRankList(this, time00,time00-(1*24*60*60*1000)*6);
			boolean needDownload = false;
			if(userranklist != null)
			{
				Log.d("rank1"," rank size " + userranklist.size());
				if(userranklist.size() < 6)
				{
					needDownload = true;
				}
				refreshForUserRank();
				int notwork = 0;
				TextView userranksuggest = (TextView)this.findViewById(R.id.rank_suggest);
				LinearLayout rank_suggest_l = (LinearLayout)this.findViewById(R.id.rank_suggest_l);
				for(int i = 0; i < userranklist.size(); i++)
				{
					UserDayRank dayrank = userranklist.get(i);
					Log.d("rank1"," dayrank.getRank() " + dayrank.getRank() + " dayrank.getTotal() " + dayrank.getTotal() + " ranktime " + dayrank.getRankTime());
					// A day counts as not meeting the target when its total is 0 or its rank falls
					// outside the top 40%. Because the total check comes first, the division never
					// runs on zero. Example: rank 90 of 200 gives 45, which is counted; rank 80
					// gives 40, which is not.
					if((dayrank.getTotal() == 0) || (((dayrank.getRank()*100)/dayrank.getTotal()) > 40))
					{			
							notwork ++;
					}
				}
				// Days with no stored record also count as failing. Example: 4 records with 1
				// failing gives 1 + (6 - 4) = 3.
				if(userranklist.size() < 6)
				{
					Log.d("rank1"," added");
					notwork += (6 - userranklist.size());
				}
				if(notwork > 0)
				{			
					rank_suggest_l.setVisibility(View.VISIBLE);
					userranksuggest.setVisibility(View.VISIBLE);
					// Message text: "this week N days did not reach the target, keep it up".
					String str = "本周" + notwork + "天不达标，亲要加把劲哦"; 
					userranksuggest.setText(str);
				}
				else
				{
					rank_suggest_l.setVisibility(View.INVISIBLE);
					userranksuggest.setVisibility(View.INVISIBLE);
				}
			}
			else
			{
				Log.d("rank1"," no rank list");
				needDownload = true;
			}
			// The download window ends at the last second of yesterday and starts seven days
			// before that. Taking one minute off today's midnight lands on yesterday, and
			// resetting the time fields to 23:59:59 gives that day's last second. Example: now is
			// 15:00 on day D; midnight of D minus one minute is 23:59 on D-1, and the end becomes
			// 23:59:59 on D-1.
			if(needDownload && !userRankQueried)
			{
				userRankQueried = true;
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(now);
				cal.set(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DAY_OF_MONTH),0,0,0);
				long check = cal.getTimeInMillis();
				Log.d("rank1"," now: check " + check);
				check = check - (60*1*1000);	// 前推一分钟时间
				Log.d("rank1"," yestoday: check " + check);
				cal.setTimeInMillis(check);
				cal.set(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DAY_OF_MONTH),23,59,59);
				check = cal.getTimeInMillis();
				Log.d("rank1","yesterday last minute: check " + check);
				QueryUserRankThread rankThread = new QueryUserRankThread(handler,this,User.getBindFFUserId(this),check - (1*24*60*60*1000)*7,check);
				rankThread.start();
			}
			// Fills the six earlier days. Day i is expected at now minus (i+1) days, so i = 0 is
			// yesterday at the current clock time. Each day defaults to zeros with user id 1, then
			// copies rank, steps, total and id from the first stored record on the same calendar
			// day. Its rank time stays the expected time.
			for(int i = 0; i < 6; i ++)
			{
				UserDayRank item = new UserDayRank();
				long expectedranktime = now - ((i+1)*24*60*60*1000);
				Log.d("rank", " expectedranktime " + expectedranktime);
				item.setFfUserId(1);
				item.setRank(0);
				item.setRankTime(expectedranktime);
				item.setSteps(0);
				item.setTotal(0);
				if((userranklist != null) && (userranklist.size() > 0))
				{
					for(int j = 0; j < userranklist.size(); j++)
					{
						UserDayRank rankitem = userranklist.get(j);
						Log.d("rank", " rankitem time " + expectedranktime);
						if(Utils.isSameDay(rankitem.getRankTime(), expectedranktime))
						{
							item.setFfUserId(rankitem.getFfUserId());
							item.setRank(rankitem.getRank());
							item.setSteps(rankitem.getSteps());
							item.setTotal(rankitem.getTotal());
							Log.d("rank", "set it data: rank " + item.getRank() + " total " + item.getTotal());
							break;
						}
					}
				}
				showlist.add(item);
			}
			for(int i =0; i < showlist.size(); i++)
			{
				UserDayRank xx = showlist.get(i);
				Log.d("rank","time: " + xx.getRankTime() + " rank " + xx.getSteps());
			}
			// The list holds seven entries, today first, then yesterday back to six days ago.
			RankView rankView  =(RankView)this.findViewById(R.id.user_rank_line);
			rankView.setRankList(showlist);
			rankView.invalidate();
	}
	//省份排行榜
	private void refreshforprovincerank(boolean refresh)
	{
		long now = new Date().getTime();
		ArrayList<ProvinceDayRank> provinceshowlist = new ArrayList<ProvinceDayRank>();
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(now);
		cal.set(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DAY_OF_MONTH),0,0,0);
		// One minute before today's midnight falls on yesterday. From there, begin is reset to
		// yesterday 00:00:00 and end to yesterday 23:59:59.
		long time = cal.getTimeInMillis() - (60*1*1000);	//往前推一分钟
		cal.setTimeInMillis(time);
		cal.set(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DAY_OF_MONTH),0,0,0);
		long begin = cal.getTimeInMillis();
		cal.set(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DAY_OF_MONTH),23,59,59);
		long end = cal.getTimeInMillis();
		Log.d("rank","provice: begin " + begin + " end " + end);
		ArrayList<ProvinceDayRank> dblist = StepFacade.getProvinceDayRankList(this, begin, end);
		
		// 去掉省份列表中没有的记录
		if(dblist != null)
		{
			Log.d("rank","province: dblist size " + dblist.size());
			// Walks backward so that removing an entry does not shift the indexes still to be
			// visited.
			for(int i = dblist.size()-1; i >= 0 ; i --)
			{
				boolean found = false;
				Log.d("province", " dblist.get(i).getProvinceName():" + dblist.get(i).getProvinceName() + " ranktime:" + dblist.get(i).getRankTime());
				for(int j = 0; j < provinceList.size(); j++)
				{
					// A record is kept if its name equals a listed name ignoring case, or if a
					// listed name starts with it, so a shortened form of a listed name also
					// matches.
					if(dblist.get(i).getProvinceName().equalsIgnoreCase(provinceList.get(j).getName()) || provinceList.get(j).getName().startsWith(dblist.get(i).getProvinceName()))
					{
						found = true;
					}
				}
				if(found == false)
				{
					dblist.remove(i);
				}
			}
		}
		else
		{
			Log.d("rank","province: dblist is null");
		}
		int data = 0;
		int i = 0;
		// The display is capped at nine entries, or fewer when fewer records remain.
		int maxcount = 9;
		if(dblist == null)
		{
			maxcount = 0;
		}
		else if(dblist.size() < 9)
		{
			maxcount = dblist.size();
		}
		for(i = 0; i < maxcount; i++)
		{
			ProvinceDayRank db = dblist.get(i);
			Log.d("province", " dblist provinceName:" + db.getProvinceName());
			provinceshowlist.add(db);
		}

		TextView suggest = (TextView)this.findViewById(R.id.province_suggest);
		LinearLayout province_suggest_l = (LinearLayout)this.findViewById(R.id.province_suggest_l);
		province_suggest_l.setVisibility(View.INVISIBLE);
		suggest.setVisibility(View.INVISIBLE);
		if((provinceshowlist != null) && (provinceshowlist.size() > 0))
		{
			long maxlevel = 0;
			long minlevel = 101;
			// maxlevel starts at 0 and minlevel at 101, and the scan narrows both.
			for(i = 0; i < provinceshowlist.size(); i++)
			{
				ProvinceDayRank prank = provinceshowlist.get(i);
				if(prank.getActiveLevel() > maxlevel)
				{
					maxlevel = prank.getActiveLevel();
				}
				if(prank.getActiveLevel() < minlevel)
				{
					minlevel = prank.getActiveLevel();
				}
			}
			String maxp = "";
			// With tied levels, the later entry overwrites maxp, so the last province at the
			// maximum is named winner.
			for(i = 0; i < provinceshowlist.size(); i++)
			{
				ProvinceDayRank prank = provinceshowlist.get(i);
				if(prank.getActiveLevel() == maxlevel)
				{
					maxp = prank.getProvinceName();
				}
			}
			String minp = "";
			for(i = 0; i < provinceshowlist.size(); i++)
			{
				ProvinceDayRank prank = provinceshowlist.get(i);
				if(prank.getActiveLevel() == minlevel)
				{
					minp = prank.getProvinceName();
				}
			}
			// Message text: "congratulations to region X for winning yesterday's championship".
			String suggeststr = "祝贺" + maxp  + "地区" + "获得了昨天的冠军"; 
			suggest.setVisibility(View.VISIBLE);
			province_suggest_l.setVisibility(View.VISIBLE);
			suggest.setText(suggeststr);
		}
		if(refresh)
		{
			// With data at 0 and nine names, the check passes whenever refresh is true. The
			// suggestion is hidden again and the query starts; the suggestion reappears when the
			// rerun with false draws.
			if(data < provincenamelist.length)
			{
				//防止一直刷新浪费资源，只尝试刷新一次
				suggest.setVisibility(View.INVISIBLE);
				province_suggest_l.setVisibility(View.INVISIBLE);
				QueryProvinceRankThread provincerankThread = new QueryProvinceRankThread(handler,this,User.getBindFFUserId(this),begin,end);
				provincerankThread.start();
			}
		}
		ProvinceRankView rankView  =(ProvinceRankView)this.findViewById(R.id.province_rank_line);
		rankView.setList(provinceshowlist);
		rankView.invalidate();
	}
	
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			// Code 130 carries a UserRankResult and is applied only when res and total are not -1.
			// Code 126 redraws today's rank from cached values. Code 128 redraws the province
			// ranking without another download.
			switch(msg.what)
			{
				case 130:
				{
					if(msg.obj != null)
					{
						UserRankResult result = (UserRankResult)msg.obj;
						if((result.res != -1) && (result.total != -1))
						{
							long now = new Date().getTime();
							// The receive time is stored as the rank time, not result.ranktime.
							// That also restarts the three-minute throttle checked in onCreate.
							User.setRankTime(SleepActivity.this, now);
							if(result.rank != -1)
							{
								// Fields reported as -1 leave their previously stored values in
								// place.
								User.setRankStep(SleepActivity.this, result.rank);
							}
							if(result.missedsteps != -1)
							{
								User.setRankMiss(SleepActivity.this, result.missedsteps);
							}
							if(result.total != -1)
							{
								User.setRankTotal(SleepActivity.this, result.total);
							}
							refreshtodayrank(result);
						}

					}
					break;
				}
				case 126:
				{
					refreshtodayrank(null);
					break;
				}
				case 128:
				{
					refreshforprovincerank(false);
					break;
				}
			}
		}
	};
	
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// A horizontal drag over 120 pixels leftward shows the next page, and one over 120 pixels
		// rightward shows the previous page. Shorter drags change nothing, but the method still
		// returns true, so the fling is consumed.
		if(e1.getX()-e2.getX()>120){
			Log.d("debug16", "---left to right---");
			viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this,  R.anim.push_left_in));   //出现
			viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this,  R.anim.push_left_out));  //隐藏
			viewFlipper.showNext();
		}else if(e1.getX()-e2.getX()<-120){
			Log.d("debug16", "---right to left---");
			
			viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this,  R.anim.push_right_in));
			viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this,  R.anim.push_right_out));
			viewFlipper.showPrevious();
		}

		return true;
	}
	@Override
	public void onLongPress(MotionEvent e) {
	}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}
	@Override
	public void onShowPress(MotionEvent e) {
	}
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
	/**
	 * Each of these four builders slides a view by one full parent width over 500 ms with an
	 * accelerating interpolator. This one starts one width to the right (+1.0) and ends in place.
	 */
	protected Animation inFromRightAnimation()
	{
		Animation inFromRight = new TranslateAnimation(
			Animation.RELATIVE_TO_PARENT,  +1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
			Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
		);
		inFromRight.setDuration(500);
		inFromRight.setInterpolator(new AccelerateInterpolator());
	    return inFromRight;
    }

	/**
	 * Moves the view from its place to one width to the left.
	 */
	protected Animation outToLeftAnimation()
	{
		Animation outtoLeft = new TranslateAnimation(
			Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  -1.0f,
			Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
		);
		outtoLeft.setDuration(500);
		outtoLeft.setInterpolator(new AccelerateInterpolator());
		return outtoLeft;
	}

	/**
	 * Starts one width to the left (-1.0) and ends in place.
	 */
	protected Animation inFromLeftAnimation()
	{
		Animation inFromLeft = new TranslateAnimation(
			Animation.RELATIVE_TO_PARENT,  -1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
			Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
		);
		inFromLeft.setDuration(500);
		inFromLeft.setInterpolator(new AccelerateInterpolator());
		return inFromLeft;
	}

	/**
	 * Moves the view from its place to one width to the right.
	 */
	protected Animation outToRightAnimation()
	{
		Animation outtoRight = new TranslateAnimation(
			Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  1.0f,
			Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
		);
		outtoRight.setDuration(500);
		outtoRight.setInterpolator(new AccelerateInterpolator());
		return outtoRight;
	}
	@Override
	public void onCancel(Platform platform, int action) {
       }
	@Override
	public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
			// The outcome is packed for handleMessage as arg1 1 for completion or 2 for an error,
			// with arg2 the action and obj the platform or throwable. UIHandler.sendMessage gets
			// this activity as its callback.
			Message msg = new Message();
			msg.arg1 = 1;
			msg.arg2 = action;
			msg.obj = plat;
			UIHandler.sendMessage(msg, this);
	}
	@Override
	public void onError(Platform plat, int action, Throwable t) {
            Message msg = new Message();
            msg.arg1 = 2;
            msg.arg2 = action;
            msg.obj = t;
            UIHandler.sendMessage(msg, this);
	}
	@Override
	public boolean handleMessage(Message msg) {
		   
			// text starts as the action's name and is replaced by a resource string for arg1
			// values 1 to 3; any other arg1 toasts the action name.
			String text = actionToString(msg.arg2);
            switch (msg.arg1) {
            case 1: {
                    // 成功
                    Platform plat = (Platform) msg.obj;
                    // Platform names are compared by exact string. Any name other than the two
                    // tested gets the photos success message.
                    if(plat.getName().equals("WechatMoments"))
                    {
                		text = getResources().getString(R.string.share_weixin_succeed);
                    }
                    else if(plat.getName().equals("Wechat"))
                    {
                    	text = getResources().getString(R.string.share_friend_succeed);
                    }
                    else
                    {
                    	text = getResources().getString(R.string.share_photos_succeed);
                    }
            } break;
            case 2: {
                    // 失败
                    if(msg.obj.getClass().getSimpleName().equals("WechatClientNotExistException"))
                    {
                            text = getResources().getString(R.string.wechat_notexist);
                    }
                    else
                    {
                    	text = getResources().getString(R.string.share_failed);
                    }
            } break;
            case 3: {
                    // 取消
                    Platform plat = (Platform) msg.obj;
                    if(plat.getName().equals("WechatMoments"))
                    {
                    	// On cancel, the toast text is the platform name followed by the matching
                    	// cancel message.
                    	text = plat.getName() + getResources().getString(R.string.share_weixin_cancel);
                    }
                    else if(plat.getName().equals("Wechat"))
                    {
                    	text = plat.getName() + getResources().getString(R.string.share_friend_cancel);
                    }
                    else
                    {
                    	text = plat.getName() + getResources().getString(R.string.share_photos_cancel);
                    }
            } break;
    }
    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    return false;
	}
	/**
	 * Maps Platform action constants to their names, with "UNKNOWN" otherwise. handleMessage uses
	 * the result as fallback toast text.
	 */
	public String actionToString(int action) {
            switch (action) {
                    case Platform.ACTION_AUTHORIZING: return "ACTION_AUTHORIZING";
                    case Platform.ACTION_GETTING_FRIEND_LIST: return "ACTION_GETTING_FRIEND_LIST";
                    case Platform.ACTION_FOLLOWING_USER: return "ACTION_FOLLOWING_USER";
                    case Platform.ACTION_SENDING_DIRECT_MESSAGE: return "ACTION_SENDING_DIRECT_MESSAGE";
                    case Platform.ACTION_TIMELINE: return "ACTION_TIMELINE";
                    case Platform.ACTION_USER_INFOR: return "ACTION_USER_INFOR";
                    case Platform.ACTION_SHARE: return "ACTION_SHARE";
                    default: {
                            return "UNKNOWN";
                    }
            }
    }
}

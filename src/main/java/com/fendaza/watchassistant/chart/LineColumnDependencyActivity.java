/*
 * Shows one person's activity data. When datatype is "me" it shows the stored daily sports summary
 * and a line chart; otherwise it shows a relative's profile, today's steps and sleep, a care
 * button and a menu to change the remark or unfollow. onCreate reads the intent, picks the local
 * day record for caltime, and starts a task that fetches the relative's data for roughly the last
 * month. That task's callback turns the reply into 31 daily step columns, and only then adds
 * PlaceholderFragment, which builds all the views. The activity and the static nested fragment
 * share state through static fields (relative, context, day record, found flag, chart columns and
 * labels, nickname view), so the fragment must be created only after onCreate and the callback
 * have filled them.
 */
package com.fendaza.watchassistant.chart;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fendaza.model.DaySportsData;
import com.fendaza.myview.SelectPicPopupWindow;
import com.fendaza.myview.TranslucentBarsMethod;
import com.fendaza.until.Utils;
import com.fendaza.watchassistant.ChangeRemarkActivity;
import com.fendaza.watchassistant.Helper;
import com.fendaza.watchassistant.R;
import com.fendaza.watchassistant.Relative;
import com.fendaza.watchassistant.RelativeData;
import com.fendaza.watchassistant.User;
import com.fendaza.watchassistant.friends.RelativeSendMessageActivity;
import com.fendaza.watchassistant.task.CancelrelativeTask;
import com.fendaza.watchassistant.task.RelativeGetUserDataTask;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import lecho.lib.hellocharts.gesture.ZoomType;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.view.ColumnChartView;
import lecho.lib.hellocharts.view.LineChartView;

import org.litepal.crud.DataSupport;

public class LineColumnDependencyActivity extends AppCompatActivity {
	private static final String TAG = "LineColumnDependencyActivity";
	/**
	 * Static so the static fragment and the callbacks can read it. It is set from the intent in
	 * onCreate and must be non-null there, because its userId is read straight away.
	 */
	static Relative mRelative;
	/**
	 * Points at the current activity instance; onDestroy clears it only if that same instance set
	 * it.
	 */
	static Context mContext;
	private LinearLayout activity_line_colum_dependency_ll;
	private TextView relative_title;

	private ImageView relative_imformation_reback;
	private ImageView relative_imformation_tools;
	private SelectPicPopupWindow menuWindow;
	private Dialog confirmDialog;
	// 支持修改备注昵称
	public static final int CHANGE_REMARK_CODE = 10001;
	private String remarktext = null;
	/**
	 * Belongs to the fragment's layout but is static so onActivityResult can update it after a
	 * remark change; it stays null until the fragment view exists.
	 */
	private static TextView relative_imformation_nickname;
	/**
	 * Intent extra: "me" (any case) selects the own-data layout and any other value the relative
	 * layout. It is dereferenced without a null check, so the extra must be present.
	 */
	private static String datatype = null;
	/**
	 * Epoch milliseconds of the day to look up in local records; it is 0 when the extra is
	 * missing.
	 */
	private static long caltime = 0;
	/**
	 * Either the stored record matching caltime or an empty DaySportsData; the fragment reads it
	 * only when found is true.
	 */
	private static DaySportsData mDaySportsData;
	private List<DaySportsData> mDaySportsDataList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_line_column_dependency);
		mContext = this;
		mDaySportsData = new DaySportsData();
		mRelative = new Relative();
		// The intent extra replaces the Relative created on the previous line.
		mRelative = (Relative) getIntent().getSerializableExtra("relative");
		datatype = getIntent().getStringExtra("datatype");
		caltime = getIntent().getLongExtra("caltime", 0);

		// Static flags outlive earlier instances, so found is reset before each search.
		found = false;
		// Loads every stored day and keeps the first one on the same day as caltime; the scan
		// breaks there, so later records for that day are ignored.
		mDaySportsDataList = DataSupport.findAll(DaySportsData.class);
		for (int i = 0; i < mDaySportsDataList.size(); i++) {
			DaySportsData daydataitem = mDaySportsDataList.get(i);
			long daydataitem_daydate = daydataitem.getDaydate();
			if (Utils.isSameDay(daydataitem_daydate, caltime)) {
				found = true;
				mDaySportsData = daydataitem;
				break;
			}
		}

		String url = "http://watchservice.example/relative.do?method=getuserdata";
		// Query range: endtag is today at 12:00:00 and begintag is the same day one month earlier
		// at 12:00:00.
		long now = new Date().getTime();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(now));
		calendar.set(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), 12, 0, 0);
		long endtag = calendar.getTimeInMillis();
		calendar.setTime(new Date(now));
		// Calendar is lenient by default, so MONTH - 1 in January wraps to December of the
		// previous year, and a day missing from the previous month rolls forward, e.g. March 31
		// becomes March 3 in a non-leap year.
		calendar.set(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH) - 1,
				calendar.get(Calendar.DAY_OF_MONTH), 12, 0, 0);
		long begintag = calendar.getTimeInMillis();
		// The reply arrives in mRelativeGetUserDataTaskCallback, which builds the column data and
		// only then attaches the fragment.
		new RelativeGetUserDataTask(mContext, url, mRelative.userId,
				begintag, endtag, mRelativeGetUserDataTaskCallback).execute();

		activity_line_colum_dependency_ll = (LinearLayout) findViewById(R.id.activity_line_colum_dependency_ll);
		TranslucentBarsMethod.initSystemBar(this, activity_line_colum_dependency_ll,
				R.color.titlebgcolor);// 状态栏背景颜色开启透明模式
		// Stays visible until a successful fetch; the callback hides it just before adding the
		// fragment.
		relative_imformation_progress_container = (LinearLayout) findViewById(R.id.relative_imformation_progress_container);
		relative_imformation_reback = (ImageView) findViewById(R.id.relative_imformation_reback);
		relative_title = (TextView) findViewById(R.id.relative_title);

		relative_imformation_tools = (ImageView) findViewById(R.id.relative_imformation_tools);
		// The popup's buttons report to itemsOnClick, a field initializer, so it already exists
		// before onCreate runs.
		relative_imformation_tools.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				menuWindow = new SelectPicPopupWindow(
						LineColumnDependencyActivity.this, 1, itemsOnClick);
				menuWindow.showAtLocation(
						activity_line_colum_dependency_ll,
						Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		});
		// For the user's own data the menu icon is hidden, so the remark and unfollow actions are
		// reachable only for others.
		if (datatype.equalsIgnoreCase("me")) {
			relative_title.setText("运动数据");
			relative_imformation_tools.setVisibility(View.GONE);
		} else {
			relative_title.setText("亲友详情");
		}

		relative_imformation_reback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}

		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Matches on the result code, not the request code; ItemsOnClick launches the remark
		// screen with CHANGE_REMARK_CODE as the request code.
		if (resultCode == CHANGE_REMARK_CODE) {
			Log.d(TAG, " onActivityResult CHANGE_SIGN_CODE");
			if (data != null) {
				remarktext = data.getStringExtra("remark"); // 得到新Activity关闭后返回的数据
				// A null or empty remark keeps the current text.
				if (remarktext != null && !remarktext.isEmpty()) {
					relative_imformation_nickname.setText(remarktext);
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the instance that is still stored clears the statics, so a newer instance that has
		// already replaced them keeps its references.
		if (mContext == this) {
			mContext = null;
			relative_imformation_nickname = null;
		}
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {

		/**
		 * Line chart with one point per entry of days; generateLineData animates its y values.
		 */
		private LineChartView chartTop;
		private ColumnChartView chartBottom;

		/**
		 * Kept so generateLineData can change the first line's points in place.
		 */
		private LineChartData lineData;
		private ColumnChartData columnData;

		/**
		 * The framework needs a public no-argument constructor to re-create fragments.
		 */
		public PlaceholderFragment() {
		}

		@SuppressLint("SimpleDateFormat")
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(
					R.layout.fragment_line_column_dependency, container, false);
			ImageView relative_imformation_header = (ImageView) rootView
					.findViewById(R.id.relative_imformation_header);
			relative_imformation_nickname = (TextView) rootView
					.findViewById(R.id.relative_imformation_nickname);
			TextView relative_imformation_createtime = (TextView) rootView
					.findViewById(R.id.relative_imformation_createtime);
			TextView relative_imformation_steps_count = (TextView) rootView
					.findViewById(R.id.relative_imformation_steps_count);
			TextView relative_imformation_sleep_count = (TextView) rootView
					.findViewById(R.id.relative_imformation_sleep_count);
			Button relatvie_care = (Button) rootView
					.findViewById(R.id.relatvie_care);
			LinearLayout remark_ll = (LinearLayout) rootView
					.findViewById(R.id.remark_ll);
			LinearLayout relative_total_steps = (LinearLayout) rootView
					.findViewById(R.id.relative_total_steps);
			LinearLayout relative_imformation_ll = (LinearLayout) rootView
					.findViewById(R.id.relative_imformation_ll);
			HorizontalScrollView columnchartview_scrollview1 = (HorizontalScrollView) rootView
					.findViewById(R.id.columnchartview_scrollview1);
			LinearLayout sports_data_ll = (LinearLayout) rootView
					.findViewById(R.id.sports_data_ll);

			// 今天数据，步行数据和跑步数据
			TextView allday_distance = (TextView) rootView
					.findViewById(R.id.allday_distance);
			TextView allday_steps = (TextView) rootView
					.findViewById(R.id.allday_steps);
			TextView allday_xiaohao = (TextView) rootView
					.findViewById(R.id.allday_xiaohao);
			TextView walk_distance = (TextView) rootView
					.findViewById(R.id.walk_distance);
			TextView walk_steps = (TextView) rootView
					.findViewById(R.id.walk_steps);
			TextView walk_xiaohao = (TextView) rootView
					.findViewById(R.id.walk_xiaohao);
			TextView running_distance = (TextView) rootView
					.findViewById(R.id.running_distance);
			TextView running_steps = (TextView) rootView
					.findViewById(R.id.running_steps);
			TextView runnging_xiaohao = (TextView) rootView
					.findViewById(R.id.runnging_xiaohao);

			// found and mDaySportsData were set in onCreate before this fragment could be added.
			if (found) {// 在本地找到
				allday_distance.setText(mDaySportsData.getFullday_mileage()
						+ mContext.getString(R.string.gongli));
				allday_steps.setText(mDaySportsData.getFullday_steps()
						+ mContext.getString(R.string.step));
				allday_xiaohao.setText(mDaySportsData.getDay_consumption()
						+ mContext.getString(R.string.qianka));

				walk_distance.setText(mDaySportsData.getWalk_mileage()
						+ mContext.getString(R.string.gongli));

				// Walk time is in seconds. For example, 5400 gives 1 hour 30 minutes, 3600 takes
				// the hour-only branch, and anything under 60 falls through to "0".
				int walk_hour = mDaySportsData.getWalk_time() / 3600;
				int walk_minutes = (mDaySportsData.getWalk_time() % 3600 / 60);
				// This is the whole time, not a remainder, so it is nonzero whenever walk_hour is;
				// the first branch in effect needs both hours and minutes.
				int walk_second = mDaySportsData.getWalk_time();
				Log.d(TAG, "walk time:" + mDaySportsData.getWalk_time());
				if (walk_hour != 0 && walk_minutes != 0 && walk_second != 0) {
					walk_steps.setText(walk_hour + mContext.getString(R.string.hour)
							+ walk_minutes
							+ mContext.getString(R.string.minutes));
				} else if (walk_hour == 0 && walk_minutes != 0) {// 只分钟
					walk_steps.setText(walk_minutes
							+ mContext.getString(R.string.minutes));
				} else if (walk_hour != 0 && walk_minutes == 0) {// 只小时
					walk_steps.setText(walk_hour
							+ mContext.getString(R.string.hour));
				} else {
					walk_steps.setText("0");
				}
				walk_xiaohao.setText(mDaySportsData.getWalk_consumption()
						+ mContext.getString(R.string.qianka));

				running_distance.setText(mDaySportsData.getRun_mileage()
						+ mContext.getString(R.string.gongli));
				// Same split as the walk time: 7260 seconds gives 7260 / 3600 = 2 hours and 7260 %
				// 3600 / 60 = 1 minute.
				int run_hour = mDaySportsData.getRun_time() / 3600;
				int run_minutes = (mDaySportsData.getRun_time() % 3600 / 60);
				Log.d(TAG, "run time:" + mDaySportsData.getRun_time());
				if (run_hour != 0 && run_minutes != 0) {
					running_steps.setText(run_hour + mContext.getString(R.string.hour)
							+ run_minutes + mContext.getString(R.string.minutes));
				} else if (run_hour == 0 && run_minutes != 0) {// 只分钟
					running_steps.setText(run_minutes
							+ mContext.getString(R.string.minutes));
				} else if (run_hour != 0 && run_minutes == 0) {// 只小时
					running_steps.setText(run_hour
							+ mContext.getString(R.string.hour));
				} else {
					running_steps.setText("0");
				}
				runnging_xiaohao.setText(mDaySportsData.getRun_consumption()
						+ mContext.getString(R.string.qianka));
			} else {
				// With no local record, every field shows zero.
				allday_distance.setText(0 + mContext.getString(R.string.gongli));
				allday_steps.setText(0 + mContext.getString(R.string.step));
				allday_xiaohao.setText(0 + mContext.getString(R.string.qianka));

				walk_distance.setText(0 + mContext.getString(R.string.gongli));
				walk_steps.setText("0");
				walk_xiaohao.setText(0 + mContext.getString(R.string.qianka));

				running_distance.setText(0 + mContext.getString(R.string.gongli));
				running_steps.setText("0");
				runnging_xiaohao.setText(0 + mContext.getString(R.string.qianka));
			}
			// 曲线图
			chartTop = (LineChartView) rootView.findViewById(R.id.chart_top);
			// The own view shows the sports summary and line chart and hides the relative widgets;
			// the relative view does the reverse. The column chart's scroll view is hidden in both
			// cases.
			if (datatype.equalsIgnoreCase("me")) {// 自己
				remark_ll.setVisibility(View.GONE);
				relatvie_care.setVisibility(View.GONE);
				relative_total_steps.setVisibility(View.GONE);
				relative_imformation_ll.setVisibility(View.GONE);
				columnchartview_scrollview1.setVisibility(View.GONE);
				sports_data_ll.setVisibility(View.VISIBLE);
				chartTop.setVisibility(View.VISIBLE);
			} else {// 其他用户
				remark_ll.setVisibility(View.VISIBLE);
				relatvie_care.setVisibility(View.VISIBLE);
				relative_total_steps.setVisibility(View.VISIBLE);
				relative_imformation_ll.setVisibility(View.VISIBLE);
				columnchartview_scrollview1.setVisibility(View.GONE);
				sports_data_ll.setVisibility(View.GONE);
				chartTop.setVisibility(View.GONE);
			}
			relatvie_care.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent();
					// The message screen gets the relative's userId under "relativetouserid".
					intent.putExtra("relativetouserid", mRelative.userId);
					intent.setClass(mContext,
							RelativeSendMessageActivity.class);
					startActivity(intent);

				}

			});
			DisplayImageOptions options = null;

			// The default header image is used while loading, on failure and for an empty URL;
			// RGB_565 stores 2 bytes per pixel instead of 4.
			options = new DisplayImageOptions.Builder().cacheInMemory(true)
					.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
					.showImageForEmptyUri(R.drawable.followme_header_default)
					.showImageOnFail(R.drawable.followme_header_default)
					.showImageOnLoading(R.drawable.followme_header_default)
					.build();
			ImageLoader.getInstance().displayImage(
					mRelative.headImagUrl, relative_imformation_header,
					options);

			// The remark is shown when it is non-null and non-empty; otherwise nickName is shown.
			if (mRelative.remark != null
					&& mRelative.remark != ""
					&& !mRelative.remark.isEmpty()) {
				relative_imformation_nickname.setText(mRelative.remark);
			} else {
				relative_imformation_nickname.setText(mRelative.nickName);
			}

			// format on a Number reads it as epoch milliseconds, so an update at 09:05:07 on 3
			// March shows as "03-03 09:05:07" after the prefix.
			SimpleDateFormat bartDateFormat = new SimpleDateFormat(
					"MM-dd HH:mm:ss");
			relative_imformation_createtime.setText("更新于:"
					+ bartDateFormat.format(Long.valueOf(mRelative
							.updateTime)));
			relative_imformation_steps_count.setText(mRelative.todaySteps
					+ "步");
			relative_imformation_sleep_count.setText(mRelative.sleepTime
					+ "小时");

			// generate line data and column data
			generateInitialLineData();

			// chartBottom is looked up only here: after the line chart has been built and before
			// generateColumnData uses it.
			chartBottom = (ColumnChartView) rootView
					.findViewById(R.id.chart_bottom);

			generateColumnData();
			return rootView;
		}

		/**
		 * Builds the column chart from the static columns and axisValues that the fetch callback
		 * filled, one column per day with "M/d" labels. It reads both lists without checks, so the
		 * callback must have run first.
		 */
		private void generateColumnData() {

			int numColumns = months.length;

			columnData = new ColumnChartData(columns);
			columnData.setAxisXBottom(new Axis(axisValues).setHasLines(false));
			columnData.setValueLabelTextSize(10);
			columnData.setAxisYLeft(new Axis().setHasLines(false)
					.setMaxLabelChars(0));

			chartBottom.setColumnChartData(columnData);

			// Set value touch listener that will trigger changes for chartTop.
			chartBottom.setOnValueTouchListener(new ValueTouchListener());

			// Set selection mode to keep selected column highlighted.
			chartBottom.setValueSelectionEnabled(true);

			// A zoom type is set, but zooming stays off, so the chart does not zoom.
			chartBottom.setZoomType(ZoomType.HORIZONTAL);
			chartBottom.setZoomEnabled(false);
		}

		/**
		 * Generates initial data for line chart. At the begining all Y values
		 * are equals 0. That will change when user will select value on column
		 * chart.
		 */
		private void generateInitialLineData() {
			// One point per entry of days: x runs from 0 to 12, y is 0, and each x label is that
			// entry's time string.
			List<AxisValue> axisValues = new ArrayList<AxisValue>();
			List<PointValue> values = new ArrayList<PointValue>();
			for (int i = 0; i < days.length; ++i) {
				values.add(new PointValue(i, 0));
				axisValues.add(new AxisValue(i, days[i].toCharArray()));
			}

			Line line = new Line(values);
			// setCubic draws a smooth curve through the points instead of straight segments.
			line.setColor(lecho.lib.hellocharts.util.ChartUtils.COLOR_GREEN).setCubic(true);

			List<Line> lines = new ArrayList<Line>();
			lines.add(line);

			lineData = new LineChartData(lines);
			lineData.setAxisXBottom(new Axis(axisValues).setHasLines(false));
			lineData.setAxisYLeft(new Axis().setHasLines(true).setMaxLabelChars(
					3));

			chartTop.setLineChartData(lineData);
			chartTop.setZoomEnabled(false);
			chartTop.setZoomType(ZoomType.HORIZONTAL);
		}

		/**
		 * Retargets each point of the single line from generateInitialLineData, so that method
		 * must have run first. The points animate from their current values to the new targets.
		 */
		private void generateLineData(int color, float range) {
			// Cancel last animation if not finished.
			chartTop.cancelDataAnimation();

			// Modify data targets
			Line line = lineData.getLines().get(0);// For this example there is
													// always only one line.
			line.setColor(color);
			// Each Y target is random in [0, range). onValueDeselected passes 0, so every point
			// animates back to zero.
			for (PointValue value : line.getValues()) {
				// Change target only for Y value.
				value.setTarget(value.getX(), (float) Math.random() * range);
			}

			// Start new data animation with 300ms duration;
			chartTop.startDataAnimation(300);
		}

		private class ValueTouchListener implements
				lecho.lib.hellocharts.listener.ColumnChartOnValueSelectListener {

			@Override
			public void onValueSelected(int selectedLine, int selectedValue,
					SubcolumnValue value) {
				// Uses the tapped subcolumn's color and a range of 100, so each point's new y lies
				// in [0, 100). The selected indices are not used.
				generateLineData(value.getColor(), 100);

			}

			@Override
			public void onValueDeselected() {
				generateLineData(lecho.lib.hellocharts.util.ChartUtils.COLOR_GREEN, 0);

			}
		}
	}

	/**
	 * Runs when the month query finishes. On success it fills the static axisValues and columns
	 * for the last 31 days and then adds a fresh PlaceholderFragment. On failure nothing is built
	 * and the progress container stays visible.
	 */
	private RelativeGetUserDataTask.RelativeGetUserDataTaskCallback mRelativeGetUserDataTaskCallback = new RelativeGetUserDataTask.RelativeGetUserDataTaskCallback() {

		@Override
		public void run(boolean sucess, ArrayList<RelativeData> relativedatalist) {
			Log.d(TAG, "sucess:" + sucess + "  relativedatalist size:"
					+ relativedatalist.size());
			if (sucess) {
				axisValues = new ArrayList<AxisValue>();
				columns = new ArrayList<Column>();
				// sumday is decremented before use, so the offsets run from 30 down to 0: column 0
				// is 30 days ago and column 30 is today.
				int sumday = 31;
				long now = new Date().getTime();
				for (int i = 0; i < 31; i++) {
					values = new ArrayList<SubcolumnValue>();
					sumday = sumday - 1;
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(new Date(now));
					// A day number below 1 rolls back into earlier months; on 5 March, 5 - 30
					// lands on 3 February, or 4 February in a leap year.
					calendar.set(calendar.get(Calendar.YEAR),
							calendar.get(Calendar.MONTH),
							calendar.get(Calendar.DAY_OF_MONTH) - sumday, 12,
							0, 0);

					long lastday = calendar.getTimeInMillis();
					// MONTH is zero-based, hence the + 1; on 5 March today's label is "3/5".
					String timetag = (calendar.get(Calendar.MONTH) + 1) + "/"
							+ calendar.get(Calendar.DAY_OF_MONTH);
					axisValues.add(new AxisValue(i, timetag.toCharArray()));
					boolean found_relative = false;
					int foundindex = 0;
					// Scans the reply from its last entry backward and stops at the first entry on
					// the same day as lastday, so when several entries share a day the last one in
					// the list is used.
					for (int j = 0; j < relativedatalist.size(); j++) {// 如果时间连续可以优化，不用内部循环
						if (Utils.isSameDay(lastday, relativedatalist.get(
								relativedatalist.size() - j - 1).TimeTag)) {
							Log.d(TAG, " is same day");
							found_relative = true;
							foundindex = relativedatalist.size() - j - 1;
							break;
						}
					}
					// Days without an entry get a zero-step column. Each column holds one
					// subcolumn colored by pickColor.
					if (found_relative) {
						values.add(new SubcolumnValue(relativedatalist
								.get(foundindex).Steps, lecho.lib.hellocharts.util.ChartUtils.pickColor()));
					} else {// 没有找到
						values.add(new SubcolumnValue(0, lecho.lib.hellocharts.util.ChartUtils.pickColor()));
					}
					// Value labels appear only on the selected column.
					columns.add(new Column(values)
							.setHasLabelsOnlyForSelected(true));
				}
				// 准备绑定数据
				relative_imformation_progress_container
						.setVisibility(View.GONE);
				// replace drops any earlier fragment in the container, so each successful fetch
				// shows one fresh fragment. commitAllowingStateLoss lets the commit proceed even
				// after the activity has saved its state, though the change may then not be
				// restored.
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.container, new PlaceholderFragment())
						.commitAllowingStateLoss();
			}
		}
	};

	/**
	 * On success the unfollow request shows a toast and closes this screen; on failure it shows a
	 * toast and the screen stays open.
	 */
	private CancelrelativeTask.CancelrelativeTaskCallback mCancelrelativeTaskCallback = new CancelrelativeTask.CancelrelativeTaskCallback() {

		@Override
		public void run(boolean sucess, ArrayList<Relative> relativeList) {
			if (sucess) {
				Toast.makeText(LineColumnDependencyActivity.this,
						"取消关注成功", Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Toast.makeText(LineColumnDependencyActivity.this,
						"取消关注失败", Toast.LENGTH_SHORT).show();
			}
		}
	};
	public static final String[] months = { "1月", "Feb", "Mar", "Apr", "May",
			"Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
	/**
	 * Thirteen two-hour labels, one for each line-chart point at x 0 to 12.
	 */
	public static final String[] days = { "00:00", "02:00", "04:00", "06:00",
			"08:00", "10:00", "12:00", "14:00", "16:00", "18:00", "20:00",
			"22:00", "24:00" };
	private LinearLayout relative_imformation_progress_container;

	/**
	 * Filled by the fetch callback and read by generateColumnData; static so the static fragment
	 * can reach them.
	 */
	private static List<Column> columns;
	/**
	 * Reassigned for each day in the callback, so every Column gets its own list.
	 */
	private static List<SubcolumnValue> values;
	private static List<AxisValue> axisValues;
	/**
	 * Set in onCreate when a local record matches caltime; the fragment picks the summary branch
	 * from it.
	 */
	private static boolean found = false;

	private ItemsOnClick itemsOnClick = new ItemsOnClick();

	/*
	 * 点击显示的popwin
	 */
	private class ItemsOnClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The popup closes first for every button, including ids the switch ignores.
			menuWindow.dismiss();
			switch (v.getId()) {
			case R.id.btn_take_photo:
				// The remark screen receives the relation's relativeId, not the userId; its result
				// comes back through onActivityResult.
				Intent intent = new Intent();
				intent.putExtra("relativeid", mRelative.relativeId);
				intent.setClass(LineColumnDependencyActivity.this,
						ChangeRemarkActivity.class);
				startActivityForResult(intent, CHANGE_REMARK_CODE);
				break;
			case R.id.btn_pick_photo:// 取消关注
				// confirmDialog is assigned before show(), so both button callbacks can dismiss it.
				confirmDialog = Helper.createConfirmDialog(
						LineColumnDependencyActivity.this,
						new Helper.HelperConfirmCallback() {

							@Override
							public void clicked() {
								// 取消关注

								if (confirmDialog != null) {
									confirmDialog.dismiss();
								}
								Log.d(TAG, "cancelrelative ");
								String url = "http://watchservice.example/relative.do?method=cancelrelative";
								// The unfollow request pairs the id from User.getBindFFUserId with
								// the relative's userId, and its outcome goes to
								// mCancelrelativeTaskCallback.
								new CancelrelativeTask(
										LineColumnDependencyActivity.this, url,
										User.getBindFFUserId(LineColumnDependencyActivity.this),
										mRelative.userId,
										mCancelrelativeTaskCallback).execute();

							}
						}, new Helper.HelperConfirmCallback() {

							@Override
							public void clicked() {
								// The second button only closes the dialog and sends no request.
								confirmDialog.dismiss();
							}

						}, "您确定要取消关注?", "", "确定", "取消");
				confirmDialog.show();

				break;
			default:
				break;
			}

		}

	}
}

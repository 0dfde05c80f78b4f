/*
 * Shows one relative's profile and a bar chart of their daily steps for roughly the past month,
 * with actions to message them, edit their remark or stop following them. onCreate reads the
 * Relative from the intent, starts RelativeGetUserDataTask for the month window, then binds views
 * and fills the header through update(). The task callback turns each RelativeData into a MyChart
 * point and posts message 1111 to myHandler, which hides the progress view, feeds the chart and
 * scrolls to its end. The tools popup opens ChangeRemarkActivity, whose result renames the header,
 * or a confirm dialog that runs CancelrelativeTask and closes the screen on success.
 */
package com.fendaza.watchassistant;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fendaza.model.MyChart;
import com.fendaza.myview.MyBarChartView;
import com.fendaza.myview.SelectPicPopupWindow;
import com.fendaza.myview.TranslucentBarsMethod;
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

public class RelativeHistoryActivity extends Activity {
	private static final String TAG = "RelativeHistoryActivity";
	private LinearLayout activity_line_colum_dependency_ll;
	/**
	 * Last remark returned by ChangeRemarkActivity; written only in onActivityResult.
	 */
	private String remarktext = null;
	private RelativeData mCurrentRelativeData = null;
	private Relative mRelative;
	private Context mContext;
	/**
	 * Display width in pixels, set in initData before initView uses it for the chart height and
	 * for centring a touched bar.
	 */
	private int mScreenWidth;

	private MyBarChartView mRelativeHistoryBarChartView = null;

	/**
	 * Chart points built by the data-task callback and read by myHandler; stays null unless a
	 * successful response carries a non-null list, and then the handler leaves the chart empty.
	 */
	private List<MyChart> chartDataList = null;

	public static final int CHANGE_REMARK_CODE = 10001;
	private static final int BAR_CHART_BG_COLOR = Color.parseColor("#fc8020");
	private static final int BAR_CHART_BAR_NORMAL_COLOR = Color
			.parseColor("#ec6700");
	private static final int BAR_CHART_BAR_PRESS_COLOR = Color
			.parseColor("#fcc020");
	private static final int BAR_CHART_BAR_TEXT_NORMAL_COLOR = Color
			.parseColor("#ababab");
	private static final int BAR_CHART_BAR_TEXT_PRESS_COLOR = Color
			.parseColor("#484848");
	private static final int BAR_CHART_BAR_TEXT_BG_COLOR = Color
			.parseColor("#f5f4f9");

	/**
	 * Handed whole to MyBarChartView.setData; entries follow the order of the named constants
	 * above, with two trailing zeros.
	 */
	private static final int[] SPORTS_BAR_CHART_COLOR = { BAR_CHART_BG_COLOR,
			BAR_CHART_BAR_NORMAL_COLOR, BAR_CHART_BAR_PRESS_COLOR,
			BAR_CHART_BAR_TEXT_NORMAL_COLOR, BAR_CHART_BAR_TEXT_PRESS_COLOR,
			BAR_CHART_BAR_TEXT_BG_COLOR, 0, 0 };
	/**
	 * Labels each bar from its TimeTag, e.g. a tag on 5 March becomes 03/05.
	 */
	private SimpleDateFormat sdf2 = new SimpleDateFormat("MM/dd");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.relative_history);
		activity_line_colum_dependency_ll = (LinearLayout) this
				.findViewById(R.id.activity_line_colum_dependency_ll);
		TranslucentBarsMethod.initSystemBar(this,
				activity_line_colum_dependency_ll, R.color.numbertext_color);
		mContext = this;

		// initData must run before initView because it sets mRelative and mScreenWidth, which
		// initView and update() read.
		initData();
		initView();
	}

	private void initData() {
		mRelative = (Relative) getIntent().getSerializableExtra("relative");

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mScreenWidth = dm.widthPixels;

		// 发送请求获取当前日期前一个月的数据
		if (mRelative != null) {
			String url = "http://relative.example/relative.do?method=getuserdata";

			// Both bounds are derived from this one captured instant so they describe a single
			// consistent window.
			long now = new Date().getTime();
			Calendar calendar = Calendar.getInstance();
			// 当前时间，截止时刻
			calendar.setTime(new Date(now));
			// The end bound is noon today, not the current moment.
			calendar.set(calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DATE), 12, 0, 0);
			long endtag = calendar.getTimeInMillis();

			// 前一个月，开始时刻
			calendar.setTime(new Date(now));
			// Start bound is noon on the same day one month back; Calendar is lenient by default,
			// so in January month -1 becomes December of the prior year, and 31 March asks for 31
			// February, which rolls forward into early March.
			calendar.set(calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH) - 1,
					calendar.get(Calendar.DATE), 12, 0, 0);
			long begintag = calendar.getTimeInMillis();

			// The response arrives through mRelativeGetUserDataTaskCallback; with no Relative in
			// the intent no request is sent and no chart data is ever built.
			new RelativeGetUserDataTask(mContext, url, mRelative.userId,
					begintag, endtag, mRelativeGetUserDataTaskCallback)
					.execute();
		}
	}

	private void initView() {
		relative_imformation_progress_container = (LinearLayout) findViewById(R.id.relative_imformation_progress_container);
		relative_imformation_header = (ImageView) findViewById(R.id.relative_imformation_header);
		relative_imformation_nickname = (TextView) findViewById(R.id.relative_imformation_nickname);
		relative_imformation_createtime = (TextView) findViewById(R.id.relative_imformation_createtime);
		relative_imformation_steps_count = (TextView) findViewById(R.id.relative_imformation_steps_count);
		relative_imformation_sleep_count = (TextView) findViewById(R.id.relative_imformation_sleep_count);
		relatvie_care = (Button) findViewById(R.id.relatvie_care);
		remark_ll = (LinearLayout) findViewById(R.id.remark_ll);
		relative_total_steps = (LinearLayout) findViewById(R.id.relative_total_steps);
		sports_history_title = (TextView) findViewById(R.id.sports_history_title);
		sports_detail_allday_distance_tv = (TextView) findViewById(R.id.sports_detail_allday_distance_tv);
		sports_detail_allsteps_tv = (TextView) findViewById(R.id.sports_detail_allsteps_tv);
		sports_detail_walkdistance_tv = (TextView) findViewById(R.id.sports_detail_walkdistance_tv);
		sports_detail_walktime_tv = (TextView) findViewById(R.id.sports_detail_walktime_tv);
		sports_detail_rundistance_tv = (TextView) findViewById(R.id.sports_detail_rundistance_tv);
		sports_detail_runtime_tv = (TextView) findViewById(R.id.sports_detail_runtime_tv);
		sports_detail_walkcal_tv = (TextView) findViewById(R.id.sports_detail_walkcal_tv);
		sports_detail_runcal_tv = (TextView) findViewById(R.id.sports_detail_runcal_tv);
		relative_imformation_reback = (ImageView) findViewById(R.id.relative_imformation_reback);
		relative_title = (TextView) findViewById(R.id.relative_title);
		relative_imformation_nickname = (TextView) findViewById(R.id.relative_imformation_nickname);
		relative_imformation_ll = (LinearLayout) findViewById(R.id.relative_imformation_ll);
		relative_hscrollview = (HorizontalScrollView) findViewById(R.id.relative_hscrollview);

		// 设置HorizontalScrollView的高度为屏幕宽度的3/4
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, mScreenWidth * 3 / 4);
		// On a 1080 px wide screen this gives 810 px, the same height myHandler later passes to
		// setData.
		relative_hscrollview.setLayoutParams(params);

		mRelativeHistoryBarChartView = (MyBarChartView) findViewById(R.id.relative_history_barchart);

		// 设置柱形图点击回调
		mRelativeHistoryBarChartView
				.setOnBarTouchListener(new MyBarChartView.OnBarTouchListener() {

					@Override
					public void onTouch(int position, int x) {
						Log.d(TAG, "OnBarTouchListener position:" + position);
						// Scrolls so the touched bar's x sits mid-screen, e.g. x = 1500 on a 1080
						// px screen scrolls to 960; HorizontalScrollView clamps targets outside
						// its scrollable range.
						relative_hscrollview.smoothScrollTo(x - mScreenWidth
								/ 2, 0);
					}
				});

		relatvie_care.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				// The relative's userId goes under relativetouserid for
				// RelativeSendMessageActivity.
				intent.putExtra("relativetouserid", mRelative.userId);
				intent.setClass(mContext, RelativeSendMessageActivity.class);
				startActivity(intent);
			}
		});

		relative_imformation_tools = (ImageView) findViewById(R.id.relative_imformation_tools);
		relative_imformation_tools.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// A fresh popup is built on each tap and stored in menuWindow, which itemsOnClick
				// dismisses first, so this assignment must happen before any popup button can
				// fire.
				menuWindow = new SelectPicPopupWindow(
						RelativeHistoryActivity.this, 1, itemsOnClick);
				menuWindow.showAtLocation(activity_line_colum_dependency_ll,
						Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		});

		relative_title.setText("亲友详情");
		relative_imformation_reback
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						finish();
					}
				});

		update();
	}

	/**
	 * Prefers a non-empty remark over the nickname; with no Relative it shows the default avatar,
	 * an empty name, zero steps and sleep, and the time for epoch 0.
	 */
	private void update() {
		String header_url = "";
		String nickName = "";
		long updateTime = 0;
		int steps = 0;
		long sleepTime = 0;

		if (mRelative != null) {
			header_url = mRelative.headImagUrl;
			if (mRelative.remark != null && mRelative.remark != ""
					&& !mRelative.remark.isEmpty()) {
				nickName = mRelative.remark;
			} else {
				nickName = mRelative.nickName;
			}

			updateTime = mRelative.updateTime;
			steps = mRelative.todaySteps;
			sleepTime = mRelative.sleepTime;
		}

		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.showImageForEmptyUri(R.drawable.followme_header_default)
				.showImageOnFail(R.drawable.followme_header_default)
				.showImageOnLoading(R.drawable.followme_header_default).build();
		// ImageLoader shows followme_header_default while loading, on failure and for an empty
		// URL, and caches the image in memory and on disk.
		ImageLoader.getInstance().displayImage(header_url,
				relative_imformation_header, options);
		relative_imformation_nickname.setText(nickName);

		SimpleDateFormat bartDateFormat = new SimpleDateFormat(
				"MM-dd HH:mm:ss");
		// DateFormat.format(Object) accepts the long as epoch milliseconds.
		relative_imformation_createtime.setText("更新于:"
				+ bartDateFormat.format(updateTime));
		relative_imformation_steps_count.setText(steps + "步");
		relative_imformation_sleep_count.setText(sleepTime + "小时");
	}

	/**
	 * On success builds one MyChart per RelativeData in list order, x being the MM/dd label and y
	 * the step count, then posts 1111 so the chart is applied through myHandler on the UI thread.
	 * A null list still posts the message, which then only hides the progress view; on failure
	 * nothing is posted and the progress view stays up.
	 */
	private RelativeGetUserDataTask.RelativeGetUserDataTaskCallback mRelativeGetUserDataTaskCallback = new RelativeGetUserDataTask.RelativeGetUserDataTaskCallback() {

		@SuppressWarnings("deprecation")
		@Override
		public void run(boolean sucess, ArrayList<RelativeData> relativedatalist) {
			if (sucess) {
				if (relativedatalist != null) {
					Log.d(TAG, "sucess:" + sucess + "  relativedatalist size:"
							+ relativedatalist.size());
					chartDataList = new ArrayList<MyChart>();

					for (int i = 0; i < relativedatalist.size(); i++) {
						MyChart myChart = new MyChart();
						RelativeData relativeSportsDataItem = relativedatalist
								.get(i);
						String month = sdf2
								.format(relativeSportsDataItem.TimeTag);
						myChart.x = month;
						myChart.y = relativeSportsDataItem.Steps;
						Log.d(TAG, "month:" + month + "  steps:" + myChart.y);
						chartDataList.add(myChart);
					}
					Log.d(TAG, "chartDataList size:" + chartDataList.size());
				}

				myHandler.sendEmptyMessage(1111);
			}
		}
	};

	/**
	 * On success toasts and closes this screen; on failure only toasts, and the confirm dialog has
	 * already been dismissed by then.
	 */
	private CancelrelativeTask.CancelrelativeTaskCallback mCancelrelativeTaskCallback = new CancelrelativeTask.CancelrelativeTaskCallback() {

		@Override
		public void run(boolean sucess, ArrayList<Relative> relativelist) {
			if (sucess) {
				Toast.makeText(mContext, "取消关注成功", Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Toast.makeText(mContext, "取消关注失败", Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * 更改备注引用
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Matches on resultCode rather than requestCode; a null intent or an empty remark leaves
		// the shown name unchanged, and mRelative.remark itself is never updated here.
		if (resultCode == CHANGE_REMARK_CODE) {
			Log.d(TAG, " onActivityResult CHANGE_SIGN_CODE");
			if (data != null) {
				remarktext = data.getStringExtra("remark");
				if (remarktext != null && !remarktext.isEmpty()) {
					relative_imformation_nickname.setText(remarktext);
				}
			}
		}
	}

	private View.OnClickListener itemsOnClick = new View.OnClickListener() {

		public void onClick(View v) {
			// The popup is dismissed before the switch, so any click closes it, even one matching
			// neither button.
			menuWindow.dismiss();
			switch (v.getId()) {
			case R.id.btn_take_photo:

				Intent intent1 = new Intent();
				// ChangeRemarkActivity receives relativeId, not userId; its answer comes back
				// through onActivityResult.
				intent1.putExtra("relativeid", mRelative.relativeId);
				intent1.setClass(mContext, ChangeRemarkActivity.class);
				startActivityForResult(intent1, CHANGE_REMARK_CODE);
				break;
			case R.id.btn_pick_photo:

				// confirmDialog must be assigned before either button can fire, because both
				// callbacks dismiss through it.
				confirmDialog = Helper.createConfirmDialog(mContext,
						new Helper.HelperConfirmCallback() {
							@Override
							public void clicked() {
								if (confirmDialog != null) {
									confirmDialog.dismiss();
								}

								Log.d(TAG, "cancelrelative ");

								String url = "http://relative.example/relative.do?method=cancelrelative";
								// Stops following from the bound user to this relative's userId;
								// the outcome is handled by mCancelrelativeTaskCallback.
								new CancelrelativeTask(mContext, url,
										User.getBindFFUserId(mContext),
										mRelative.userId,
										mCancelrelativeTaskCallback).execute();

							}

						}, new Helper.HelperConfirmCallback() {
							@Override
							public void clicked() {
								confirmDialog.dismiss();
							}
						}, "您确定要取消关注?", "", "确定", "取消");

				confirmDialog.show();

				break;
			default:
				break;
			}
		}

	};

	private SelectPicPopupWindow menuWindow; // 自定义的弹出框类
	private Button relatvie_care;
	private LinearLayout remark_ll;
	private TextView sports_detail_allday_distance_tv;
	private TextView sports_detail_allsteps_tv;
	private TextView sports_detail_walkdistance_tv;
	private TextView sports_detail_walktime_tv;
	private TextView sports_detail_rundistance_tv;
	private TextView sports_detail_runtime_tv;
	private TextView sports_detail_walkcal_tv;
	private TextView sports_detail_runcal_tv;
	private LinearLayout relative_imformation_progress_container;
	/**
	 * Cancel-following confirmation, assigned in itemsOnClick and dismissed from its own button
	 * callbacks.
	 */
	private Dialog confirmDialog;
	private ImageView relative_imformation_reback;
	private TextView relative_title;
	private TextView relative_imformation_nickname;
	private ImageView relative_imformation_header;
	private TextView relative_imformation_createtime;
	private TextView relative_imformation_steps_count;
	private TextView relative_imformation_sleep_count;
	private LinearLayout relative_imformation_ll;
	private LinearLayout relative_total_steps;
	private TextView sports_history_title;
	private ImageView relative_imformation_tools;
	private HorizontalScrollView relative_hscrollview;

	/**
	 * Built while the activity is constructed, so it is bound to the UI thread and handleMessage
	 * may touch views; only message 1111 does anything.
	 */
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1111:
				relative_imformation_progress_container.setVisibility(View.GONE);

				if (chartDataList != null) {
					Log.d(TAG, "chartDataList size:" + chartDataList.size());

					// The final argument matches the 3/4-of-width height given to the scroll view
					// in initView.
					mRelativeHistoryBarChartView.setData(chartDataList,
							SPORTS_BAR_CHART_COLOR, true, false, false, 10000,
							10, mScreenWidth * 3 / 4);

					// 自动滚动到最后面
					new Handler().postDelayed(new Runnable() {
						public void run() {
							int viewWidth = mRelativeHistoryBarChartView
									.getWidth();
							Log.d(TAG, "viewWidth:" + viewWidth);
							relative_hscrollview.smoothScrollTo(viewWidth, 0);
						}
					}, 1000);
				}

				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

}

/*
 * Turns a list of Detaildata exercise records into rows of the day_date_item_new layout for a list
 * view. When the list is null or empty, getCount reports a single row, and getView shows only the
 * no-data text in it. Otherwise each row shows the time range, duration, steps, calories,
 * distance, speed and pace, with run or walk backgrounds chosen from the record's step type. Rows
 * are recycled through a ViewHolder kept as the view's tag, so child views are looked up only when
 * a row is first inflated. setDetailData swaps the list without calling notifyDataSetChanged, so
 * the caller must refresh the list view itself.
 */
package com.fendaza.until;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendaza.model.Detaildata;
import com.fendaza.watchassistant.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TestListItemAdapter extends BaseAdapter {
	private List<Detaildata> mDetaildatalist;
	private Context mContext;
	/**
	 * Two fraction digits with the default half-even rounding, so 3.456 becomes "3.46"; df below
	 * uses the same pattern.
	 */
	private DecimalFormat decimalFomat = new DecimalFormat("0.00");
	/**
	 * 24-hour clock, so a 14:05 start shows as "14:05".
	 */
	private SimpleDateFormat myFmt2 = new SimpleDateFormat("HH:mm");
	private DecimalFormat df = new DecimalFormat( "0.00" );
	private static final String TAG = "TestListItemAdapter";
	private SimpleDateFormat bartDateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
	
	/**
	 * The isact flag is not read, and the list is kept by reference, so later changes the caller
	 * makes to it show up on the next redraw.
	 */
	public TestListItemAdapter(Context ctx , List<Detaildata> dataildatalist,boolean isact) {
		LogUtil.logsync("==== TestListItemAdapter ====");
		mContext = ctx;
		mDetaildatalist = dataildatalist;
	}
	
	/**
	 * A null list is allowed and is treated the same as an empty one by getCount and getView.
	 */
	public void setDetailData(List<Detaildata> detaildatalist){
		LogUtil.logsync("==== TestListItemAdapter setDetailData ====");
		if(detaildatalist!=null)
			LogUtil.logsync("TestListItemAdapter setDetailData size:" + detaildatalist.size());
		mDetaildatalist = detaildatalist;
	}

	@Override
	public int getCount() {
		// one row for the "no data" view when the list is empty
		return mDetaildatalist != null && mDetaildatalist.size() != 0 ? mDetaildatalist
				.size() : 1;
	}

	@Override
	public Object getItem(int position) {
		return mDetaildatalist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Caches the row's child views so a recycled row skips findViewById; the id field is not set
	 * anywhere in this adapter.
	 */
	class ViewHolder {
		private LinearLayout sports_data_item_icon_type;
		public ImageView sports_data_item_image_type;
		public TextView sports_during_time;
		public TextView day_date_item_time;
		public TextView caluli;
		public TextView step_item;
		public TextView sub_distance;
		public TextView speed;
		public TextView peisu;
		public TextView sports_no_data_itemnew_tv;
		private LinearLayout sports_data_itemnew_container;
		public int id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.d(TAG,"ListView getView");
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			// Inflating with a null parent means the row's root layout parameters are not taken
			// from the list.
			convertView = View.inflate(mContext, R.layout.day_date_item_new,
					null);
			holder.sports_data_itemnew_container 
			= (LinearLayout) convertView.findViewById( R.id.sports_data_itemnew_container );
			holder.sports_no_data_itemnew_tv = (TextView) convertView
					.findViewById(R.id.sports_no_data_itemnew_tv);
			holder.sports_data_item_image_type = (ImageView) convertView
					.findViewById(R.id.sports_type);
			holder.sports_data_item_icon_type = (LinearLayout) convertView
					.findViewById(R.id.sports_data_item_icon_type);
			holder.sports_during_time = (TextView) convertView
					.findViewById(R.id.sports_during_time);
			holder.day_date_item_time = (TextView) convertView
					.findViewById(R.id.day_date_item_time);
			holder.step_item = (TextView) convertView
					.findViewById(R.id.step_item);
			holder.caluli = (TextView) convertView.findViewById(R.id.caluli);
			holder.sub_distance = (TextView) convertView
					.findViewById(R.id.sub_distance);
			holder.speed = (TextView) convertView.findViewById(R.id.speed);
			holder.peisu = (TextView) convertView.findViewById(R.id.peisu);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();

		}

		int currentviewid = convertView.getId();
		Log.d(TAG,"convertView id:" + currentviewid); 

		// This matches the empty test in getCount, so the single placeholder row only hides the
		// data container and shows the no-data text.
		if (mDetaildatalist == null || mDetaildatalist.size() <= 0) {
			holder.sports_data_itemnew_container
					.setVisibility(View.GONE);
			holder.sports_no_data_itemnew_tv
					.setVisibility(View.VISIBLE);
		} else {
			
			Log.d(TAG," mDetaildatalist size:" + mDetaildatalist.size());
			
			Detaildata detaildata = mDetaildatalist.get(position);
			
			// Logs the start time of every record on each getView call, so the cost of drawing one
			// row grows with the list size.
			for(int i=0;i<mDetaildatalist.size();i++){
				Detaildata detaildatatmp = mDetaildatalist.get(i);
				LogUtil.logsync("detaildata starttime:" + bartDateFormat.format(detaildatatmp.getStarttime()));
			}
			
			LogUtil.logsync("detaildata starttime:" + bartDateFormat.format(detaildata.getStarttime()) + "  position:" + position);

			// Both visibilities are set explicitly because a recycled row may last have been used
			// as the no-data placeholder.
			holder.sports_data_itemnew_container
					.setVisibility(View.VISIBLE);
			holder.sports_no_data_itemnew_tv
					.setVisibility(View.GONE);

			Calendar c = Calendar.getInstance();
			c.setTime(new Date(detaildata.getStarttime()));

			int day = c.get(Calendar.DATE);
			// Calendar.MONTH counts from zero, so adding one gives 1 to 12; day and month are only
			// logged.
			int month = c.get(Calendar.MONTH) + 1;

			Log.d("opt", " day " + day + " month " + month);
			
			long starttime = detaildata.getStarttime();
			// The long sum is cast to int, which keeps only its low 32 bits.
			convertView.setId((int) (position + starttime));

			long endtime = detaildata.getEndtime();

			// Whole minutes, rounded down: a start at 10:00:00 and an end at 10:45:59 give 2759000
			// ms / 60000 = 45.
			int duringTime = (int) ((endtime - starttime) / (60 * 1000));

			String startstr = myFmt2.format(new Date(starttime));
			String endstr = myFmt2.format(new Date(endtime));

			holder.day_date_item_time.setText(startstr + "-" + endstr);

			holder.step_item.setText(detaildata.getSteps() + "步");
			holder.caluli.setText(detaildata.getCalorie() + "卡路里");
			holder.sub_distance.setText("距离 "
					+ df.format(detaildata.getDistance() / 1) + "Km");

			String speedp = decimalFomat.format(detaildata.getSpeed());

			holder.speed.setText("速度 " + speedp + "Km/h");

			// Pace is taken as seconds: 375.0 gives minu 6 and second 15, shown as 6' 15''.
			double peisu = detaildata.getPace();
			Log.d(TAG,"peisu:"+peisu);

			final long minu = (long) (peisu / 60);
			final long second = (long) ((peisu % 60) / 1);
			
			Log.d(TAG,"peisu:"+peisu +"  minu:" + minu + " second:" + second);

			holder.peisu.setText("配速 " + minu + "'"
					+ " " + second + "''");

			// Only the exact string "run" selects the run backgrounds and label; any other value
			// gets the walk ones.
			if (detaildata.getSteptype().equals("run")) {
				holder.sports_data_item_image_type
						.setBackgroundResource(R.drawable.sports_run_type_bg);
				holder.sports_data_item_icon_type
						.setBackgroundResource(R.drawable.sports_run_image_bg);
				holder.sports_during_time.setText("跑步" + duringTime + "分钟");
			} else {
				holder.sports_data_item_image_type
						.setBackgroundResource(R.drawable.sports_walk_type_bg);
				holder.sports_data_item_icon_type
						.setBackgroundResource(R.drawable.sports_walk_image_bg);
				holder.sports_during_time.setText("走路" + duringTime + "分钟");
			}

		}

		return convertView;
	}
}

/*
 * Renders AlarmManager's alarm list as alarm_item rows. Each row shows a fixed label for the
 * alarm's slot index, a zero-padded HH:mm time and a repeat summary decoded from the enabled
 * value, or placeholders when enabled is zero. Row ids are plain positions, which
 * AlarmListActivity forwards as the "index" extra.
 */
package com.fendaza.watchassistant;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class AlarmItemAdapter extends BaseAdapter{

	private ArrayList<Alarm2> list;
	private Context context;
	AlarmItemAdapter(Context context,ArrayList<Alarm2> list){
		this.list=list;
		this.context=context;
	}
			
	/**
	 * Swaps only the backing list; the caller must then call notifyDataSetChanged, as
	 * AlarmListActivity.onActivityResult does.
	 */
	void update(ArrayList<Alarm2> list){
		this.list=list;
	}
	@Override
	public int getCount() {
		// A null list reports zero rows, so the ListView asks getView for none.
		return list!=null?list.size():0;
	}

	@Override
	public Object getItem(int position) {
		return list!=null?list.get(position):null;
	}

	@Override
	public long getItemId(int position) {
		
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView==null)
			convertView=View.inflate(context, R.layout.alarm_item, null);
		TextView alarm_index=(TextView) convertView.findViewById(R.id.alarm_index);
		
			TextView time=(TextView) convertView.findViewById(R.id.time);
			Alarm2 item=list.get(position);
			
		TextView detail=(TextView) convertView.findViewById(R.id.detail);
			switch (item.index) {
			case 1:
				alarm_index.setText("闹钟一");
				break;
			case 2:
				alarm_index.setText("闹钟二");
				break;
			case 3:
				alarm_index.setText("闹钟三");
				break;
			case 4:
				alarm_index.setText("闹钟四");
				break;
			case 5:
				alarm_index.setText("闹钟五");
				break;
			}
			if(item.enabled!=0){
				// Pads each part to two digits: hour 7 and minute 5 become "07:05".
				String hour=""+(int)item.hour;
				String minute=""+(int)item.minute;
				if(hour.length()==1)
					hour="0"+hour;
				if(minute.length()==1)
					minute="0"+minute;
				time.setText(hour+":"+minute);
				// Values 1 and 7 get fixed summaries. Any other nonzero value is read as a mask in
				// which bits 0x80 down to 0x02 map to the seven day labels and bit 0x01 is
				// ignored. Example: 0x83 lists the five labels from 周二 to 周六.
				if(item.enabled==1)
					detail.setText("闹钟, 每天");
				else if(item.enabled==7)
					detail.setText("闹钟, 工作日");
				else{
					// a cleared bit marks the day as active
					String detail_str="闹钟, ";
					if((item.enabled&0x80)==0)
						detail_str+="周一 ";
					if((item.enabled&0x40)==0)
						detail_str+="周二 ";
					if((item.enabled&0x20)==0)
						detail_str+="周三 ";
					if((item.enabled&0x10)==0)
						detail_str+="周四 ";
					if((item.enabled&0x08)==0)
						detail_str+="周五 ";
					if((item.enabled&0x04)==0)
						detail_str+="周六 ";
					if((item.enabled&0x02)==0)
						detail_str+="周日 ";
					
					detail.setText(detail_str);
				}
			}else{
					time.setText("--:--");
					detail.setText("未打开");
			}
				

		return convertView;
	}

}

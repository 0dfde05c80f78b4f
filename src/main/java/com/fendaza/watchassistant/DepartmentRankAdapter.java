/*
 * Binds a list of Department rows to department_rank_item views for a ranking list, or to one
 * have_no_data row when the list is null; getCount and getView share that null rule. Each data row
 * shows a medal image for the first three positions or the 1-based rank after them. It also shows
 * the department name, the member count followed by 人, the steps, an icon that alternates by
 * position, and the first character of the name.
 */
package com.fendaza.watchassistant;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendaza.model.Department;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

public class DepartmentRankAdapter extends BaseAdapter{

	private ArrayList<Department> list;
	private Context context;
	DisplayImageOptions options;

	public DepartmentRankAdapter(ArrayList<Department> list, Context context){

		this.list = list;
		this.context = context; 	
		
		options = new DisplayImageOptions.Builder()
		.cacheInMemory(true).cacheOnDisk(true)
		.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	/**
	 * Replaces the list without notifying the view, so the caller must call notifyDataSetChanged
	 * for the rows to redraw.
	 */
	public void setList(ArrayList<Department> list){
		this.list = list;
	}

	@Override
	public int getCount() {

		// one "no data" row when there is no list
		return list==null?1:list.size();
	}

	@Override
	public Object getItem(int position) {

		return list.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (list != null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// A recycled view without awardimage is the no-data layout, so a data row inflates a
			// fresh department_rank_item instead of reusing it.
			if (convertView == null || convertView.findViewById(R.id.awardimage) == null) {
				convertView = inflater.inflate(R.layout.department_rank_item,
						null);
			}

			ImageView awardimage = (ImageView) convertView
					.findViewById(R.id.awardimage);
			TextView awardtext = (TextView) convertView
					.findViewById(R.id.awardtext);
			
			// Positions 0 to 2 get the first, second and third medal; from position 3 on, the rank
			// is printed as position + 1, so position 3 shows 4. Both branches set the visibility
			// of both views because rows are recycled.
			if (position>=0&&position<= 2) {
				awardtext.setVisibility(View.INVISIBLE);
				awardimage.setVisibility(View.VISIBLE);
				if(position==0){
					awardimage.setImageResource(R.drawable.icon_1st_90x100);
				}else if(position==1){
					awardimage.setImageResource(R.drawable.icon_2nd_90x100);
				}else if(position==2){
					awardimage.setImageResource(R.drawable.icon_3rnd_90x100);
				}
				awardtext.setVisibility(View.INVISIBLE);
				awardimage.setVisibility(View.VISIBLE);
			}else{
				awardtext.setVisibility(View.VISIBLE);
				awardimage.setVisibility(View.INVISIBLE);
				awardtext.setText(""+(position+1));
			}
		


			Department department = list.get(position);

			TextView department_name = (TextView) convertView
					.findViewById(R.id.department_name);
			department_name.setText(department.departmentName);
			TextView department_count = (TextView) convertView
					.findViewById(R.id.department_count);
			department_count
					.setText(new StringBuilder(String.valueOf(department.userCount)).append("人")
							.toString());

			TextView department_steps = (TextView) convertView
					.findViewById(R.id.department_steps);
			department_steps.setText("" + department.steps);

			ImageView header = (ImageView) convertView
					.findViewById(R.id.header_img);
			
			// Even positions use ic_develops and odd positions use ic_design.
			if (position % 2 == 0) {
				header.setImageResource(R.drawable.ic_develops);
			} else {
				header.setImageResource(R.drawable.ic_design);
			}
			
			TextView department_txt_header = (TextView) convertView
					.findViewById(R.id.department_txt_header);
			String departmentNameHeader="";
			// A null or empty name gives an empty header; otherwise the header is the first
			// character, so "Design" shows "D".
			if (department.departmentName != null && !department.departmentName.isEmpty()) {
				departmentNameHeader = department.departmentName.substring(0,
						1);
			}
			department_txt_header.setText(departmentNameHeader);

		} else {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.have_no_data,
						null);
			}
		}
		return convertView;
	}

}

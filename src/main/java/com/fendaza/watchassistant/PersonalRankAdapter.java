/*
 * Feeds the group ranking ListView one row per member in list order. The first three places show
 * medal images and later rows their one-based rank number. Each row shows nickname, level, today's
 * steps and a head image that Universal Image Loader loads over a default picture, and it marks
 * admins and the signed-in user. With a null list the adapter shows a single no-data row instead.
 */
package com.fendaza.watchassistant;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class PersonalRankAdapter extends BaseAdapter{
	
	/**
	 * May be null; getCount and getView both branch on that.
	 */
	private ArrayList<FFUser> list;
    private Context context;
    DisplayImageOptions options;
	
	public PersonalRankAdapter(ArrayList<FFUser> list,Context context ) {
		super();
		this.list = list;
		this.context =context;
		options = new DisplayImageOptions.Builder() 
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
	}

	@Override
	public int getCount() {
		// a missing list still shows one "no data" row
		return list == null ? 1 :  list.size() ;
	}
	
	/**
	 * Only replaces the reference; the ListView redraws once the adapter is notified of the
	 * change.
	 */
	public void setList(ArrayList<FFUser> list){
		this.list = list;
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
			{
				LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Recycled rows are reused as they are, so every field below is set on each call
				// to clear the previous member's state.
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.personal_rank_item, null);
				}
	
				ImageView awardimage = (ImageView) convertView.findViewById(R.id.awardimage);
				TextView awardtext = (TextView) convertView.findViewById(R.id.awardtext);
				
				 LinearLayout group_admin_ll= (LinearLayout)convertView.findViewById(R.id.group_admin_ll);
				 
                 // Positions 0 to 2 get the medal image; from position 3 on, the text shows
                 // position+1, so the fourth row reads 4.
                 if(position >= 0 && position <= 2){
                	 
                     awardtext.setVisibility(View.INVISIBLE);
     				 awardimage.setVisibility(View.VISIBLE);
     				 
                	if(position == 0){
                		awardimage.setImageResource(R.drawable.icon_1st_90x100);
                	}else if(position == 1){
                		awardimage.setImageResource(R.drawable.icon_2nd_90x100);
                	}else if(position == 2){
                		awardimage.setImageResource(R.drawable.icon_3rnd_90x100);
                	}
                	
                	awardtext.setVisibility(View.INVISIBLE);
     				awardimage.setVisibility(View.VISIBLE);
                }else{
                	awardtext.setVisibility(View.VISIBLE);
     				awardimage.setVisibility(View.INVISIBLE);
                	awardtext.setText((position+1)+"");
                }

                 FFUser user = list.get(position);
				 // admin equal to 1 shows the admin badge; any other value hides it.
				 if(user.admin == 1){
					 group_admin_ll.setVisibility(View.VISIBLE); ;
				 }else {
					 group_admin_ll.setVisibility(View.GONE);
				 }
				 
				 
				TextView nickname = (TextView) convertView.findViewById(R.id.nickname);
				nickname.setText(user.nickname);

				TextView level = (TextView) convertView.findViewById(R.id.level);
				level.setText("Lv. " + user.level);
				
				ImageView header = (ImageView) convertView.findViewById(R.id.header_img);
				// The default picture goes in first so a recycled row never shows the previous
				// member's head while the new one loads or when the URL is empty.
				header.setImageResource(R.drawable.default_sex_male);
			    ImageLoader loader = ImageLoader.getInstance();
			    if(null != loader && null!= user.headImgUrl && !user.headImgUrl.isEmpty()){
					loader.displayImage(user.headImgUrl, header, options);
				}
			    
				TextView stepsview = (TextView) convertView.findViewById(R.id.steps_or_score);
				ImageView meview = (ImageView) convertView.findViewById(R.id.meview);
				// Marks the row whose id equals the account id bound on this phone.
				if(user.id == User.getBindFFUserId(context)){
					meview.setVisibility(View.VISIBLE);
				}else{
					meview.setVisibility(View.GONE);
				}
				// Shows todaySteps even when the week or month ranking is displayed.
				stepsview.setText("今日步数 "+ user.todaySteps + context.getString(R.string.step));
				
			}
		} else {
			LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (convertView == null) {
				// With a null list this layout fills the one row that getCount reports.
				convertView = mInflater.inflate(R.layout.have_no_data, null);
			}
		}
		return convertView;
	}

}

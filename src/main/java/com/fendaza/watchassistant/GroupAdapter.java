/*
 * Supplies list rows for a set of groups, where group type 0 shows an add-group entry and types 1
 * and 2 show personal and company groups. getView reuses the recycled row and toggles which part
 * of the group_item layout is visible. It loads the group header image through Universal Image
 * Loader with placeholders that depend on the type, and wires click handlers that start activities
 * for result. The context must be an Activity, since both click paths cast it in order to start
 * those activities.
 */
package com.fendaza.watchassistant;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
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

public class GroupAdapter extends BaseAdapter {

	private ArrayList<GroupInfo> mGroupList = null;
	private Context mContext;

	private ImageLoader imageLoader = null;
	/**
	 * Both option sets cache in memory and on disk and decode as RGB_565; they differ only in the
	 * drawable shown while loading, on failure or for an empty URI.
	 */
	public DisplayImageOptions options_company = null;
	public DisplayImageOptions options_personal = null;

	GroupAdapter(ArrayList<GroupInfo> grouplist, Context context) {
		this.mGroupList = grouplist;
		this.mContext = context;

		imageLoader = ImageLoader.getInstance();
		options_personal = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true)
				.showImageForEmptyUri(R.drawable.personal_group_type)
				.showImageOnFail(R.drawable.personal_group_type)
				.showImageOnLoading(R.drawable.personal_group_type)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();

		options_company = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true)
				.showImageForEmptyUri(R.drawable.company_group_type)
				.showImageOnFail(R.drawable.company_group_type)
				.showImageOnLoading(R.drawable.company_group_type)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}

	@Override
	public int getCount() {
		return mGroupList.size();
	}

	@Override
	public Object getItem(int position) {
		return mGroupList.get(position) ;
	}

	@Override
	public long getItemId(int position) {
		// The id is the row position, not the group id.
		return position;
	}

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Rows are recycled, so each branch below sets the visibility of all three views; leaving one
    // out would show state from a reused row.
    if(convertView == null){
      convertView = inflater.inflate(R.layout.group_item, null);
    }
    final  GroupInfo info = mGroupList.get(position);
    
    LinearLayout group_data = (LinearLayout)convertView.findViewById(R.id.group_data);
    LinearLayout add_group = (LinearLayout)convertView.findViewById(R.id.add_group);
    ImageView tag = (ImageView)convertView.findViewById(R.id.tag);
    
    if(info.getGroupType() == 0){
   	 group_data.setVisibility(View.INVISIBLE);
   	 add_group.setVisibility(View.VISIBLE);
		 tag.setVisibility(View.INVISIBLE);
   	 
   	 // Request code 1001 marks the add-group result for the hosting activity's onActivityResult.
   	 add_group.setOnClickListener(new View.OnClickListener() {
		
				@Override
				public void onClick(View v) {
					Intent addgroup_i = new Intent(mContext,AddGroupActivity.class);
					((Activity)mContext).startActivityForResult(addgroup_i, 1001);
				}
			});
    }else{

      group_data.setVisibility(View.VISIBLE);
      tag.setVisibility(View.VISIBLE);
      add_group.setVisibility(View.INVISIBLE);
      
      ImageView group_type = (ImageView)convertView.findViewById(R.id.group_type);
      TextView group_name = (TextView)convertView.findViewById(R.id.group_name);
      TextView group_member_cnt = (TextView)convertView.findViewById(R.id.group_member_cnt);
      TextView group_description = (TextView)convertView.findViewById(R.id.group_description);
      
    if(info.getGroupType() == 1){

     tag.setImageResource(R.drawable.personal_tag);
     if (imageLoader != null) {
				imageLoader.displayImage(info.getGroupHeader(), group_type, options_personal);
		  }
    }else if(info.getGroupType() == 2){

     tag.setImageResource(R.drawable.company_tag);
     if (imageLoader != null) {
				imageLoader.displayImage(info.getGroupHeader(), group_type, options_company);
		  }
    }
    
    group_name.setText(info.getGroupname());
    group_member_cnt.setText("共"+info.getCount()+"人");
    group_description.setText(info.getGroupdesc());
    
    // The listener captures this position's info, and it is set again on every bind, so a recycled
    // row always opens the group it currently shows.
    group_data.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Intent i = null;
				Log.d("GroupAdapter", "onClick groupType:" + info.getGroupType());
				if(info.getGroupType() == 1){
					 i = new Intent(mContext,PersonalGroupRank.class);
				}else if(info.getGroupType() == 2){
					 i = new Intent(mContext,ComanyRankActivity.class);
				}
				// Every group field travels as an extra, and is_company is true only for type 2;
				// the result returns under request code 100.
				i.putExtra("groupid", info.getGroupid());
				i.putExtra("is_company", info.getGroupType() == 2);
				i.putExtra("group_name", info.getGroupname());
				i.putExtra("group_cnt", info.getCount());
				i.putExtra("group_desc", info.getGroupdesc());
				i.putExtra("group_target", info.getTarget());
				i.putExtra("group_need_validate", info.getNeedValidate());
				i.putExtra("group_validate_code", info.getValidate_code());
				i.putExtra("admin", info.isAdmin());
				i.putExtra("group_header", info.getGroupHeader());
					
				((Activity)mContext).startActivityForResult(i, 100);
			}
		});
     }
    
    return convertView;
  }
  
}

/*
 * Binds a group's FFUser members to rows showing nickname, level, avatar and hobby, with a delete
 * button that is hidden for admin == 1. Deletion goes through a confirm dialog, then an AsyncTask
 * that calls the rmmember endpoint, or companyrmmember when is_company is set. If the server
 * returns RetCode 0, the member is removed from the list. The adapter holds the caller's list
 * reference, so that removal also changes the caller's list.
 */
package com.fendaza.watchassistant;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fendaza.until.HttpChannel;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupEditAdapter extends BaseAdapter {


	private ArrayList<FFUser> list;
	private Context context;
	/**
	 * Caches avatars in memory and on disk and decodes them as RGB_565, which uses two bytes per
	 * pixel instead of four.
	 */
	DisplayImageOptions options;
	private long groupid;
	private boolean is_company;
	
	public GroupEditAdapter(ArrayList<FFUser> list, Context context,long groupid,boolean is_company)
	{
		this.list = list;
		this.context  = context;

		options = new DisplayImageOptions.Builder()
		.cacheInMemory(true).cacheOnDisk(true)
		.bitmapConfig(Bitmap.Config.RGB_565).build();
		
		this.groupid = groupid;
		this.is_company = is_company;
	}
	
	@Override
	public int getCount() {
		return list.size();
	}
	
	@Override
	public Object getItem(int arg0) {
		return list.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		// Row position serves as the id, so ids are not stable across removals.
		return  arg0;
	}

	@Override
	public View getView(final int arg0, View convertView, ViewGroup arg2) {
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Recycled rows are reused without a holder, so every view is looked up again on each
		// bind.
		if(convertView == null){
			convertView = inflater.inflate(R.layout.group_edit_item, null);
		}
		final int position = arg0;
		final FFUser user = list.get(position);	
		TextView nickname = (TextView) convertView.findViewById(R.id.nickname);
		nickname.setText(user.nickname);
		
		TextView level = (TextView) convertView.findViewById(R.id.level);
		level.setText("Lv. "+user.level);
		
		ImageView header = (ImageView) convertView.findViewById(R.id.header_img);	
		// Resets to the default image first, so a recycled row never keeps the previous member's
		// avatar while loading or when the URL is missing.
		header.setImageResource(R.drawable.default_sex_male);			
		
		ImageLoader imageLoader = ImageLoader.getInstance();
		if(imageLoader != null && user.headImgUrl != null && !user.headImgUrl.isEmpty()){
			imageLoader.displayImage(user.headImgUrl, header, options);
		}
		
		TextView hobby_text = (TextView) convertView.findViewById(R.id.hobby_text);	
		if(user.hobby != null && !user.hobby.isEmpty()){
			hobby_text.setVisibility(View.VISIBLE);
			TextView hobby_text1 = (TextView) convertView.findViewById(R.id.hobby_text);	
			hobby_text1.setText(user.hobby);
		}else{
			hobby_text.setVisibility(View.GONE);
		}
		
		ImageView delete_member_btn = (ImageView) convertView.findViewById(R.id.delete_member_btn);
		if(user.admin == 1){
			// INVISIBLE rather than GONE keeps the button's space, so admin rows stay aligned with
			// other rows.
			delete_member_btn.setVisibility(View.INVISIBLE);
		}else{
			delete_member_btn.setVisibility(View.VISIBLE);
		}
		// The listener is replaced on each bind and captures this row's user, so a recycled view
		// deletes the member it currently shows.
		delete_member_btn.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage("确认删除?");
				builder.setTitle("提示");
				builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Runs the network call off the main thread and returns 1 for success and
						// 0 for any failure.
						new AsyncTask<Void, Void, Integer>() {

							@Override
							protected Integer doInBackground(Void... arg0) {
							
								String url = "http://api.example/group.do?method=rmmember&groupid="+groupid+"&ffuserid=" + User.getBindFFUserId(context)+ "&memberid=" + user.id;
								if(is_company){
									url = "http://api.example/group.do?method=companyrmmember&groupid="+groupid+"&ffuserid=" + User.getBindFFUserId(context)+ "&memberid=" + user.id;
								}
								String result = HttpChannel.getInstance().get(url, null);
								// An empty or null response, unparsable JSON, or any RetCode other
								// than 0 all fall through to 0.
								if(result!= null && !result.isEmpty()){
									try {
										JSONObject jo = new JSONObject(result);
										int code = jo.getInt("RetCode");
										if(code == 0){
											return 1;
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
								return 0;
							}
							
							// Runs on the UI thread, so the adapter's list can be changed and
							// redrawn here.
							protected void onPostExecute(Integer result) {
								if(result == 1){
									//更新groupedit界面，删除一个成员
									list.remove(user);
									notifyDataSetChanged();
									Toast.makeText(context, "删除成功", Toast.LENGTH_LONG).show();
									
								}else{
									Toast.makeText(context, "删除失败", Toast.LENGTH_LONG).show();
								}
							};
							
						}.execute(new Void[] {});
					}
				});
				builder.setNegativeButton("取消",
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
			}
		});		
		return convertView;
	}

}

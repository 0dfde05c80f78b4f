/*
 * Fills a list of Comment rows for a ListView, reusing row views through a ViewHolder kept in each
 * view's tag. Each row shows the sender's name, the text with a reply prefix when it answers
 * another comment, a time stamp, and an avatar loaded by Universal Image Loader. Tapping the reply
 * icon sends a RECOMMENT broadcast carrying the sender's nickname, user id and comment id, so a
 * screen listening for it can open a reply. The list can be swapped with setContensList.
 */
package com.fendaza.watchassistant;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ContentsListItemAdapter extends BaseAdapter {

	private ArrayList<Comment> items;
	private Context mContext;
	/**
	 * One placeholder image covers empty URL, loading and failure; RGB_565 uses two bytes per
	 * pixel instead of four, halving avatar memory.
	 */
	DisplayImageOptions options = new DisplayImageOptions.Builder()
	.showImageForEmptyUri(R.drawable.followme_header_default)
	.showImageOnLoading(R.drawable.followme_header_default)
	.showImageOnFail(R.drawable.followme_header_default).cacheInMemory(true)
	.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();

	public ContentsListItemAdapter(Context ctx, ArrayList<Comment> items) {
		this.mContext = ctx;
		this.items = items;
	}

	/**
	 * Does not call notifyDataSetChanged, so the caller must do that for the new list to show.
	 */
	public void setContensList(ArrayList<Comment> item) {
		this.items = item;
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows, so getView and getItem are not called on it.
		return (items == null) ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// New rows inflate item_list and cache their child views in the tag; recycled rows read
		// the holder back and skip findViewById.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.item_list, null);
			holder.iv_avatar = (ImageView) convertView
					.findViewById(R.id.iv_avatar);
			holder.tv_title = (TextView) convertView
					.findViewById(R.id.tv_title);
			holder.tv_content = (TextView) convertView
					.findViewById(R.id.tv_content);
			holder.tv_content_createtime = (TextView) convertView
					.findViewById(R.id.tv_content_createtime);
			holder.friends_group_recomment = (ImageView) convertView
					.findViewById(R.id.friends_group_recomment);			
			holder.friends_group_deletecomment = (ImageView) convertView
					.findViewById(R.id.friends_group_deletecomment);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final Comment itemComment = items.get(position);
		holder.tv_title.setText(itemComment.fromNickname);
		// A nonzero replycommentid marks a reply; the text then reads the reply_text string
		// followed by "@", the target nickname, ":", and the comment, e.g. reply_text + "@Bob:hi".
		if (itemComment.replycommentid != 0) {
			holder.tv_content.setText(new StringBuilder(mContext.getString(R.string.reply_text))
							.append("@").append(itemComment.toNickname)
							.append(":").append(itemComment.textComment)
							.toString());
		} else {
			holder.tv_content.setText(itemComment.textComment);
		}
		// Listeners are set on every bind, so a recycled row never keeps a listener tied to an
		// earlier comment.
		holder.friends_group_deletecomment
		.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		holder.friends_group_recomment
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Values come from the comment this row was bound to, captured as final by
						// the listener.
						final String tonickname = itemComment.fromNickname;
						final long touserid =  itemComment.fromUserId;
						final long commentid = itemComment.commentId;

						Intent intent = new Intent("com.fendaza.watchassistant.RECOMMENT");
						intent.putExtra("tonickname", tonickname);
						intent.putExtra("touserid", touserid);
						intent.putExtra("ReplyCommentid", commentid);

						Log.d("ComentsActivity", "ContentsListItemAdapter touserid:" + touserid);
						mContext.sendBroadcast(intent);					
						
					}
				});
		// The pattern shows month, day and time with no year.
		SimpleDateFormat bartDateFormat = new SimpleDateFormat("MM-dd HH:mm:ss");
		holder.tv_content_createtime.setText(new StringBuilder(bartDateFormat.format(itemComment.createTime)).toString());
		// Resetting to the default image first stops a recycled row from briefly showing the
		// previous avatar while the new one loads.
		holder.iv_avatar
				.setImageResource(R.drawable.followme_header_default);
		Log.d("ComentsActivity","fromHeaderUrl:"+ itemComment.fromHeaderUrl);     
		ImageLoader.getInstance().displayImage(itemComment.fromHeaderUrl,
				holder.iv_avatar, options);		
		return convertView;
	}

	class ViewHolder {
		private ImageView iv_avatar;
		private TextView tv_title;
		private TextView tv_content;
		private TextView tv_content_createtime;
		private ImageView friends_group_recomment;
		private ImageView friends_group_deletecomment;

	}
	

	/**
	 * Opens ImagePagerActivity with the URL list and the index of the image to show first.
	 */
	protected void imageBrower(int position, ArrayList<String> urls2) {
		Intent intent = new Intent(mContext, ImagePagerActivity.class);
		intent.putExtra("image_urls", urls2);
		intent.putExtra("image_index", position);
		mContext.startActivity(intent);
	}

}

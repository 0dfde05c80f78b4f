/*
 * Binds a list of Moments to feed rows showing the author's header, nickname, level, relative
 * time, text, an image grid and comment and like counts, and wires taps to follow the author, open
 * their home page, browse images, open comments, like, or delete. Each row is inflated once, and
 * its child views are cached in a ViewHolder kept as the view's tag so getView can reuse them.
 * Delete and like requests run through task classes whose callbacks, held as adapter fields, close
 * the shared progress dialog, send broadcasts on success, or toast on failure. mShowType chooses
 * between two URL variants for those requests and is passed on to the tasks and the comments
 * screen.
 */
package com.fendaza.myview;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bluefay.core.BLLog;
import com.fendaza.until.Utils;
import com.fendaza.watchassistant.CheckComentsTask;
import com.fendaza.watchassistant.ComentsActivity;
import com.fendaza.watchassistant.Contant;
import com.fendaza.watchassistant.DeleteComentsTask;
import com.fendaza.watchassistant.FollowThread;
import com.fendaza.watchassistant.ImagePagerActivity;
import com.fendaza.watchassistant.Moments;
import com.fendaza.watchassistant.OthersHomeActivity;
import com.fendaza.watchassistant.R;
import com.fendaza.watchassistant.SubmitMomentLikeTask;
import com.fendaza.watchassistant.User;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ListItemAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<Moments> items;
	/**
	 * One dialog shared by all rows; showProgressDialog creates it lazily and
	 * dismissProgressDialog nulls it, so the next delete builds a new one.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * A value of 1 or more selects the second URL variant for the check, delete and like requests.
	 */
	private int mShowType;
	SimpleDateFormat bartDateFormat = new SimpleDateFormat("MM-dd HH:mm");
	/**
	 * Pixel width that getView uses to derive the image grid's column width.
	 */
	private int screenWidth;
	private static final String TAG = "ListItemAdapter";

	public ListItemAdapter(Context ctx, ArrayList<Moments> items,
			int showtype, int screenWidth) {
		mContext = ctx;
		this.items = items;
		this.mShowType = showtype;
		this.screenWidth = screenWidth;
	}

	/**
	 * Does nothing when no dialog exists, so both delete callbacks can call it whatever happened
	 * before.
	 */
	private void dismissProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * Reuses the held dialog if there is one. Cancelling it only dismisses it; nothing here stops
	 * the request already started, and its callback still runs.
	 */
	private void showProgressDialog() {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.setCancelable(true);
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface arg0) {
					BLLog.d("onCancel");
					arg0.dismiss();
				}
			});
			mProgressDialog.setMessage("正在删除...");
		}
		mProgressDialog.show();
	}

	/**
	 * Only replaces the list reference; the list view refreshes after the caller calls
	 * notifyDataSetChanged.
	 */
	public void setListItem(ArrayList<Moments> items) {
		this.items = items;
		Log.d(TAG, "setListItem");
	}

	@Override
	public int getCount() {
		// A null list reports zero rows.
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids follow list order rather than moment ids.
		return position;
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// First use of a row view inflates the layout and caches every child lookup; recycled
		// views reuse the holder from their tag.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = View.inflate(mContext,
					R.layout.friends_group_item_new, null);
			viewHolder.friends_gridview = ((NoScrollGridView) convertView
					.findViewById(R.id.friends_gridview));
			viewHolder.coments_header = ((ImageView) convertView
					.findViewById(R.id.coments_header));
			viewHolder.follow = ((ImageView) convertView
					.findViewById(R.id.follow));
			viewHolder.coments_content = ((TextView) convertView
					.findViewById(R.id.coments_content));
			viewHolder.coments_levelup = ((TextView) convertView
					.findViewById(R.id.coments_levelup));
			viewHolder.coments_user_nickname = ((TextView) convertView
					.findViewById(R.id.coments_user_nickname));
			viewHolder.coments_createtime = ((TextView) convertView
					.findViewById(R.id.coments_createtime));
			viewHolder.friends_group_item_delete = ((ImageView) convertView
					.findViewById(R.id.friends_group_item_delete));
			viewHolder.friends_group_item_delete_tv = ((TextView) convertView
					.findViewById(R.id.friends_group_item_delete_tv));
			viewHolder.friends_group_item_contens = ((ImageView) convertView
					.findViewById(R.id.friends_group_item_contens));
			viewHolder.friends_group_item_contens.setVisibility(View.VISIBLE);
			viewHolder.friends_group_item_contens_count = ((TextView) convertView
					.findViewById(R.id.friends_group_item_contens_count));

			viewHolder.friends_group_item_zan = ((ImageView) convertView
					.findViewById(R.id.friends_group_item_zan));
			viewHolder.friends_group_item_contens_ll = ((LinearLayout) convertView
					.findViewById(R.id.friends_group_item_contens_ll));
			viewHolder.friends_group_item_zan_count = ((TextView) convertView
					.findViewById(R.id.friends_group_item_zan_count));
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Final so the click listeners below capture it; each bind installs new listeners, so a
		// recycled row always acts on the moment bound last.
		final Moments currentMoments = this.items.get(position);
		Log.d(TAG, "moments id:" + currentMoments.moments_id);

		// A count of zero shows the text label instead of the number 0; likes below follow the
		// same rule.
		if (currentMoments.comment_size == 0) {
			viewHolder.friends_group_item_contens_count.setText("评论");
		} else {
			viewHolder.friends_group_item_contens_count.setText("" + currentMoments.comment_size);
		}

		if (currentMoments.like_count == 0) {
			viewHolder.friends_group_item_zan_count.setText("赞");
		} else {
			viewHolder.friends_group_item_zan_count
					.setText("" + currentMoments.like_count);
		}
		
		Log.d(TAG, "moments liked:" + currentMoments.liked);
		if (currentMoments.liked == 1) {
			viewHolder.friends_group_item_zan
					.setImageResource(R.drawable.friends_group_item_zan_press);
		} else if (currentMoments.liked == 0) {
			viewHolder.friends_group_item_zan
					.setImageResource(R.drawable.friends_group_item_zan_normal);
		}

		Log.d(TAG, "ff_user_id:" + User.getBindFFUserId(mContext));
		// Delete controls appear only when the moment belongs to the bound user or that user has
		// admin flag 1. Both branches set every property, because a recycled row still carries the
		// previous moment's state.
		if (currentMoments.ff_user_id != User.getBindFFUserId(mContext)
				&& User.getBindFFUserAdmin(mContext) != 1) {
			viewHolder.friends_group_item_delete.setEnabled(false);
			viewHolder.friends_group_item_delete.setVisibility(View.GONE);
			viewHolder.friends_group_item_delete_tv.setVisibility(View.GONE);
		} else { 
			viewHolder.friends_group_item_delete.setVisibility(View.VISIBLE);
			viewHolder.friends_group_item_delete_tv.setVisibility(View.VISIBLE);
			viewHolder.friends_group_item_delete.setEnabled(true);
		}

		// Null or empty text hides the content view so it takes no space.
		if (currentMoments.text_content == null
				|| currentMoments.text_content.equalsIgnoreCase("")) {
			viewHolder.coments_content.setVisibility(View.GONE);
		} else {
			viewHolder.coments_content.setVisibility(View.VISIBLE);
			viewHolder.coments_content.setText(currentMoments.text_content);
		}

		viewHolder.coments_levelup.setText("Lv " + currentMoments.level_up);
		Log.d(TAG, "level_up:" + currentMoments.level_up);

		viewHolder.coments_user_nickname.setText(currentMoments.nick_name);

		viewHolder.coments_createtime.setText(Utils
				.timeLogic(currentMoments.create_time) + "");

		// Every bind resets the icon to not-followed; the shown code reads no follow state from
		// the moment.
		viewHolder.follow.setImageResource(R.drawable.nofollowed);
		viewHolder.follow.setOnClickListener(new View.OnClickListener() {// 加关注
					@Override
					public void onClick(final View view) {
						String url = "http://api.watch.example/follow.do?method=follow&fromuserid=";
						// The Handler is built on the click (UI) thread, so handleMessage runs
						// there. Code 140 swaps the tapped view's icon, code 103 shows a
						// network-error toast, and any other code is ignored.
						new FollowThread(mContext, new Handler() {
							@Override
							public void handleMessage(Message msg) {
								if (msg.what == 140) {//FOLLOW_SUCCESS
									((ImageView) view).setImageResource(R.drawable.followed);
								} else if (msg.what == 103) {//INTENT_CONNECT_TIMEOUT
									Toast.makeText(mContext, "网络异常，请检查您的网络", Toast.LENGTH_SHORT).show();
								}
							}
						}, User.getBindFFUserId(mContext), currentMoments.ff_user_id, url, 0).start();
					}
				});

		ImageLoader.getInstance().displayImage(currentMoments.header_url,
				viewHolder.coments_header,
				Contant.DISPLAY_USER_HEADER_IMAGE_OPTIONS);

		// Tapping the avatar opens the author's home page, passing the author id as "userid".
		viewHolder.coments_header.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.putExtra("userid", currentMoments.ff_user_id);
				intent.setClass(mContext, OthersHomeActivity.class);
				mContext.startActivity(intent);
			}
		});

		final ArrayList<String> imageUrls = currentMoments.imageurlList;// 留言图片
		final ViewHolder holder = viewHolder;
		int columnWidth = 0; // 图片宽度
		int stretchMode = GridView.NO_STRETCH;

		// The divisor is at least 3 for two or more images and 2 for one. With screenWidth 1080,
		// one image gives (1080-22)/2 = 529, and two or more give (1080-22)/3 = 352. Only four or
		// more images switch to STRETCH_COLUMN_WIDTH; three keep NO_STRETCH. With no images
		// columnWidth stays 0.
		if (imageUrls != null && imageUrls.size() > 0) {
			int imageSize = imageUrls.size();
			if (imageSize > 3) {
				imageSize = 3;
				stretchMode = GridView.STRETCH_COLUMN_WIDTH;
			} else if (imageSize == 1) {
				stretchMode = GridView.NO_STRETCH;
				imageSize = 2;
			} else if (imageSize == 2) {
				stretchMode = GridView.NO_STRETCH;
				imageSize = 3;
			}
			columnWidth = (screenWidth - 22) / imageSize;
			Log.d(TAG, "screenWidth:" + screenWidth + "  columnWidth: "
					+ columnWidth + "  imageCount:" + imageSize);
		}
		viewHolder.friends_gridview.setStretchMode(stretchMode);
		viewHolder.friends_gridview.setColumnWidth(columnWidth);

		// The grid's height is set to one column width, so the image area is as tall as one cell.
		android.widget.LinearLayout.LayoutParams GridViewParams = new android.widget.LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, columnWidth);
		viewHolder.friends_gridview.setLayoutParams(GridViewParams);

		Log.d(TAG, "imageUrls size:" + (imageUrls == null ? 0 : imageUrls.size()));
		// A fresh NoScrollGridAdapter is made on each bind with images; the hidden grid keeps
		// whatever adapter it had.
		if (imageUrls == null || imageUrls.size() == 0) {
			viewHolder.friends_gridview.setVisibility(View.GONE);
		} else {
			viewHolder.friends_gridview.setVisibility(View.VISIBLE);
			viewHolder.friends_gridview
					.setAdapter(new NoScrollGridAdapter(mContext, imageUrls,
							columnWidth));
		}
		// The tapped index and the full URL list go to imageBrower, so the viewer can start at
		// that image.
		viewHolder.friends_gridview
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						imageBrower(position, imageUrls);
					}
				});

		// 删除留言
		viewHolder.friends_group_item_delete
				.setOnClickListener(new View.OnClickListener() {// 点击删除按钮
					public void onClick(View arg0) {
						Log.d(TAG, "friends_group_item_delete setOnClickListener");
						// The dialog opens before either request; whichever callback fires closes
						// it.
						showProgressDialog();
						long momentid = currentMoments.moments_id;
						long userid = User.getBindFFUserId(mContext);
						Log.d(TAG," momentid:" + momentid);
						// Moments not owned by the bound user can only reach here through the
						// admin flag; they go through CheckComentsTask, and the user's own moments
						// go through DeleteComentsTask. Both callbacks broadcast the same deletion
						// action.
						if(currentMoments.ff_user_id != userid){
							Log.d(TAG, "superuser_delete setOnClickListener");
							
							String url = null;
							if (mShowType >= 1) {
								url = "http://wx.moments.example/moments2.do?method=check2";
							} else {
								url = "http://wx.moments.example/moments.do?method=check";
							}
							
							new CheckComentsTask(mContext, mShowType, url,
									User.getBindFFUserId(mContext), currentMoments.moments_id, mCheckComentsCallback).execute();
						}else{
							String url = null;
							if (mShowType >= 1) {
								url = "http://wx.moments.example/moments2.do?method=delmoments2";
							} else {
								url = "http://wx.moments.example/moments.do?method=delmoments";
							}
							new DeleteComentsTask(mContext, mShowType, url,
								userid, momentid, mDeleteComentsCallback).execute();
						}
					}
				});

		viewHolder.friends_group_item_zan
				.setOnClickListener(new View.OnClickListener() {// 点赞

					@Override
					public void onClick(View arg0) {
						Log.d(TAG, "currentMoments liked:"
								+ currentMoments.liked);
						// The request is sent only when the moment is not yet liked; the failure
						// callback reverts the optimistic change made after execute.
						if (currentMoments.liked == 0) {
							long momentid = currentMoments.moments_id;
							long userid = User.getBindFFUserId(mContext);
							String url = null;
							if (mShowType >= 1) {
								url = "http://wx.moments.example/moments2.do?method=likemoment2";
							} else {
								url = "http://wx.moments.example/moments.do?method=likemoment";
							}
							new SubmitMomentLikeTask(mContext, mShowType, url,
									userid, momentid, mSubmitMomentLikeCallback)
									.execute();

							// The count and icon change at once, before the request returns; the
							// moment keeps the like, so a second tap says it is liked already.
							currentMoments.liked = 1;
							currentMoments.like_count++;
							holder.friends_group_item_zan_count.setText(""
									+ currentMoments.like_count);
							holder.friends_group_item_zan
									.setImageResource(R.drawable.friends_group_item_zan_press);
						} else {
							Toast.makeText(mContext, "您已经赞过啦", Toast.LENGTH_SHORT)
									.show();
						}
					}
				});
		// The whole moment travels as a Serializable extra along with its id, author id and show
		// type, so Moments must be Serializable.
		viewHolder.friends_group_item_contens_ll
				.setOnClickListener(new View.OnClickListener() {// 评论

					@Override
					public void onClick(View arg0) {
						Log.d(TAG, "momentsid:" + currentMoments.moments_id);
						Log.d(TAG, "friends_group_item_contens setOnClickListener");
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putSerializable("moments", currentMoments);
						intent.putExtras(bundle);
						intent.putExtra("momentsid", currentMoments.moments_id);
						intent.putExtra("touserid", currentMoments.ff_user_id);
						intent.putExtra("showtype", mShowType);

						intent.setClass(mContext, ComentsActivity.class);
						mContext.startActivity(intent);
					}
				});
		return convertView;
	}

	/**
	 * Opens the image pager at the given index with the whole URL list; "childitme" is passed as
	 * false.
	 */
	protected void imageBrower(int position, ArrayList<String> urls2) {
		Intent intent = new Intent(mContext, ImagePagerActivity.class);
		intent.putExtra("childitme", false);
		intent.putExtra("image_urls", urls2);
		intent.putExtra("image_index", position);
		mContext.startActivity(intent);
	}

	class ViewHolder {
		private NoScrollGridView friends_gridview;
		private ImageView coments_header;
		private ImageView follow;
		private TextView coments_content;
		private TextView coments_levelup;
		private TextView coments_user_nickname;
		private TextView coments_createtime;
		private ImageView friends_group_item_delete;
		private TextView friends_group_item_delete_tv;
		private ImageView friends_group_item_contens;
		private TextView friends_group_item_contens_count;
		private ImageView friends_group_item_zan;
		private LinearLayout friends_group_item_contens_ll;
		private TextView friends_group_item_zan_count;

	}
	
	/**
	 * On success it broadcasts DELETECOMENTS with the moment id under "current_moments_id"; the
	 * adapter itself does not remove the item, so a receiver has to. On failure it shows a toast.
	 * The dialog is dismissed either way.
	 */
	private DeleteComentsTask.DeleteComentsCallback mDeleteComentsCallback = new DeleteComentsTask.DeleteComentsCallback() {

		@Override
		public void run(boolean sucess, long momentsid) {
			if (sucess) {
				
				Log.d(TAG, "ListItemAdapter sendBroadcast DELETECOMENTS");
				Intent intent = new Intent("com.fendaza.watchassistant.DELETECOMENTS");
				Log.d(TAG, " momentsid:" + momentsid);
				intent.putExtra("current_moments_id", momentsid);
				mContext.sendBroadcast(intent);
			} else {
				Toast.makeText(mContext, "删除动态失败", Toast.LENGTH_SHORT).show();
			}

			dismissProgressDialog();
		}
	};
	
	/**
	 * Success is broadcast. A failed like undoes the optimistic count and liked state, and tells
	 * the user.
	 */
	private SubmitMomentLikeTask.SubmitMomentLikeCallback mSubmitMomentLikeCallback = new SubmitMomentLikeTask.SubmitMomentLikeCallback() {

		@Override
		public void run(boolean sucess, long momentid) {
			if (sucess) {
				// The like broadcast carries no extras, so receivers cannot tell which moment was
				// liked.
				Intent intent = new Intent("com.fendaza.watchassistant.MOMENT_LIKE");
				Log.d(TAG,"ListItemAdapter mSubmitMomentLikeCallback sucess");
				mContext.sendBroadcast(intent);
			} else {
				// Reverts the first moment with this id that is still liked, so a repeated failure
				// cannot decrement twice. Example: count 5 becomes 6 with liked=1 on tap, then a
				// failure returns it to 5 with liked=0, and notifyDataSetChanged rebinds the rows
				// to show it.
				if (items != null) {
					for (Moments m : items) {
						if (m.moments_id == momentid && m.liked == 1) {
							m.liked = 0;
							m.like_count--;
							break;
						}
					}
				}
				notifyDataSetChanged();
				Toast.makeText(mContext, "点赞失败", Toast.LENGTH_SHORT).show();
			}
		}
	};
	/**
	 * Handles admin removal of another user's moment; it uses the same broadcast action and extra
	 * key as the delete callback, so receivers treat both outcomes alike.
	 */
	private CheckComentsTask.CheckComentsCallback mCheckComentsCallback = new CheckComentsTask.CheckComentsCallback(){

		@Override
		public void run(boolean sucess, long momentid) {
			if (sucess) {
				Log.d(TAG, "ListItemAdapter sendBroadcast DELETECOMENTS");
				Intent intent = new Intent("com.fendaza.watchassistant.DELETECOMENTS");
				Log.d(TAG, " momentid:" + momentid);
				intent.putExtra("current_moments_id", momentid);
				mContext.sendBroadcast(intent);
			} else {
				Toast.makeText(mContext, "删除动态失败", Toast.LENGTH_SHORT).show();
			}

			dismissProgressDialog();
		}
		
	};
}

/*
 * Shows a list of Relative messages, one row per item, and reuses row views through a ViewHolder.
 * Each row's label, result text and whether the agree/refuse buttons show are chosen from the
 * item's messageType. The avatar loads through the Universal Image Loader, with a default picture
 * as fallback. Tapping agree or refuse starts a RelativeApproveTask against an approve or reject
 * URL. The adapter-wide approve flag holds off further taps until mRelativeApproveTaskCallback
 * reports back, shows a toast and, on success, finishes the hosting Activity.
 */
package com.fendaza.watchassistant.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bluefay.core.BLLog;
import com.fendaza.watchassistant.R;
import com.fendaza.watchassistant.Relative;
import com.fendaza.watchassistant.User;
import com.fendaza.watchassistant.task.RelativeApproveTask;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class RelativeListAdapter extends BaseAdapter {

	/**
	 * Used to inflate rows and to build dialogs and toasts. The callback casts it to Activity, so
	 * it must be an Activity for a successful request to be handled.
	 */
	private Context mContext;
	/**
	 * Held by reference and may be null, which getCount reports as an empty list.
	 */
	private ArrayList<Relative> items;
	/**
	 * Matched against Relative.messageType in getView; APPLY_RELATIVE is the only value whose row
	 * shows the agree and refuse buttons.
	 */
	public static final int MESSAGE_TYPE_TEXT = 0;
	public static final int MESSAGE_TYPE_APPLY_RELATIVE = 1;
	public static final int MESSAGE_TYPE_APPROVED = 2;
	public static final int MESSAGE_TYPE_REJECTED = 3;
	public static final int MESSAGE_TYPE_DELETED = 4;
	public static final int MESSAGE_TYPE_MASTER_APPROVED = 5;

	private static final String TAG = "RelativeListAdapter";
	/**
	 * Created lazily by showProgressDialog and dropped by dismissProgressDialog, so at most one
	 * dialog is held at a time.
	 */
	private ProgressDialog mProgressDialog;

	public RelativeListAdapter(Context ctx, ArrayList<Relative> items) {
		mContext = ctx;
		this.items = items;
	}

	/**
	 * Nulling the field after dismissing lets the next showProgressDialog build a fresh dialog.
	 */
	private void dismissProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * Reuses the held dialog if there is one. A user cancel dismisses the dialog but leaves the
	 * field set, so a later call shows that same instance again.
	 */
	private void showProgressDialog() {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.setCancelable(true);
			mProgressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							BLLog.d("onCancel");
							dialog.dismiss();
						}
					});
			// The message reads "Deleting..." in Chinese.
			mProgressDialog.setMessage("正在删除...");
		}
		mProgressDialog.show();
	}

	/**
	 * Only swaps the reference; the caller must call notifyDataSetChanged for the list view to
	 * redraw with the new items.
	 */
	public void setListItem(ArrayList<Relative> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		Log.d(TAG, "items size:" + (items == null ? 0 : items.size()));
		return items == null ? 0 : items.size();
	}

	@Override
	public Relative getItem(int position) {
		// No null or range check, so position must be between 0 and getCount() - 1.
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids do not follow an item when the list is replaced.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// With no recycled row, inflate a new one and cache its child views in a ViewHolder kept
		// as the tag, so later binds of the recycled row skip findViewById.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.relative_list_item,
					null);
			holder.relative_list_header = (ImageView) convertView
					.findViewById(R.id.relative_list_header);
			holder.relative_list_nickname = (TextView) convertView
					.findViewById(R.id.relative_list_nickname);
			holder.relative_list_newstype = (TextView) convertView
					.findViewById(R.id.relative_list_newstype);
			holder.relative_list_createtime = (TextView) convertView
					.findViewById(R.id.relative_list_createtime);
			holder.relative_list_newsresult = (TextView) convertView
					.findViewById(R.id.relative_list_newsresult);
			holder.relative_agree_bt_ll = (LinearLayout) convertView
					.findViewById(R.id.relative_agree_bt_ll);
			holder.relative_list_agree = (Button) convertView
					.findViewById(R.id.relative_list_agree);
			holder.relative_list_refuse = (Button) convertView
					.findViewById(R.id.relative_list_refuse);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Declared final so the click listeners below capture this row's item. The listeners are
		// set again on every bind, so a recycled row does not keep an earlier item's listener.
		final Relative relativeItem = items.get(position);

		// Every case sets both the button bar and the result line visibility, because a recycled
		// row may carry either state from another message type. A messageType outside 0 to 5
		// matches no case and leaves those views as the recycled row had them.
		switch(relativeItem.messageType)
		{
		// Text message: the label reads "left you a message" and the result line shows the message
		// text.
		case MESSAGE_TYPE_TEXT:
			holder.relative_agree_bt_ll.setVisibility(View.GONE);
			holder.relative_list_newsresult.setVisibility(View.VISIBLE);
			holder.relative_list_newstype
					.setText("给您留言了");
			holder.relative_list_newsresult.setText(relativeItem.messageText);
			break;
		// Follow request still awaiting a decision: the result line is hidden and the agree/refuse
		// bar is shown.
		case MESSAGE_TYPE_APPLY_RELATIVE:
			holder.relative_agree_bt_ll.setVisibility(View.VISIBLE);
			holder.relative_list_newsresult.setVisibility(View.GONE);
			holder.relative_list_newstype
			.setText("申请关注你");
			break;
		// Cases 2 to 5 show a settled request, with result text reading approved, rejected,
		// deleted and approved respectively.
		case MESSAGE_TYPE_APPROVED:
			holder.relative_agree_bt_ll.setVisibility(View.GONE);
			holder.relative_list_newsresult.setVisibility(View.VISIBLE);
			holder.relative_list_newstype
			.setText("申请关注");			
			holder.relative_list_newsresult.setText("已同意");
			break;
		case MESSAGE_TYPE_REJECTED:
			holder.relative_agree_bt_ll.setVisibility(View.GONE);
			holder.relative_list_newsresult.setVisibility(View.VISIBLE);
			holder.relative_list_newstype
			.setText("申请关注");
			holder.relative_list_newsresult.setText("已拒绝");
			break;
		case MESSAGE_TYPE_DELETED:
			holder.relative_agree_bt_ll.setVisibility(View.GONE);
			holder.relative_list_newsresult.setVisibility(View.VISIBLE);
			holder.relative_list_newstype
			.setText("申请关注你");
			holder.relative_list_newsresult.setText("已删除");
			break;
		case MESSAGE_TYPE_MASTER_APPROVED:
			holder.relative_agree_bt_ll.setVisibility(View.GONE);
			holder.relative_list_newsresult.setVisibility(View.VISIBLE);
			holder.relative_list_newstype
			.setText("申请关注你");
			holder.relative_list_newsresult.setText("已同意");
			break;
		}

		// Rebuilt on each bind. It caches the avatar in memory and on disk, decodes it as RGB_565,
		// and shows the default header image while loading, on failure and when headImagUrl is
		// empty.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.showImageForEmptyUri(R.drawable.followme_header_default)
				.showImageOnFail(R.drawable.followme_header_default)
				.showImageOnLoading(R.drawable.followme_header_default).build();

		ImageLoader.getInstance().displayImage(relativeItem.headImagUrl,
				holder.relative_list_header, options);
		holder.relative_list_nickname.setText(relativeItem.nickName);
		// Month-day followed by 24-hour time with seconds, with no year shown.
		SimpleDateFormat bartDateFormat = new SimpleDateFormat(
				"MM-dd HH:mm:ss");
		holder.relative_list_createtime.setText(""
				+ (bartDateFormat.format(relativeItem.updateTime)));

		
		holder.relative_list_agree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// approve is one flag for the whole adapter, so while any request is pending, taps
				// on agree or refuse in every row are ignored.
				if(!approve)
				{
					String url = "https://wx.api.example/relative.do?method=approve";
					 // Sends the bound user's id and this row's relative userId; the outcome
					 // arrives in mRelativeApproveTaskCallback.
					 new RelativeApproveTask(mContext, url,
								User.getBindFFUserId(mContext), relativeItem.userId, mRelativeApproveTaskCallback).execute();
					 approve=true;
				}
			}
		});

		holder.relative_list_refuse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same guard as the agree button; only the URL differs, selecting the reject
				// method.
				if(!approve)
				{
				String url = "https://wx.api.example/relative.do?method=reject";
				 new RelativeApproveTask(mContext, url,
							User.getBindFFUserId(mContext), relativeItem.userId, mRelativeApproveTaskCallback).execute();
				approve=true;
				}
			}
		});

		return convertView;

	}

	/**
	 * Cached child views of one row, stored as that row's tag.
	 */
	class ViewHolder {
		private ImageView relative_list_header;
		private TextView relative_list_nickname;
		private TextView relative_list_newstype;
		private TextView relative_list_createtime;
		private TextView relative_list_newsresult;
		private LinearLayout relative_agree_bt_ll;
		private Button relative_list_agree;
		private Button relative_list_refuse;
	}

	/**
	 * Set true when a request starts and cleared by the callback whatever the outcome.
	 */
	private boolean approve = false;

	/**
	 * Reports the outcome by toast, "sent" or "send failed". On success it finishes the Activity
	 * holding this list.
	 */
	private RelativeApproveTask.RelativeApproveTaskCallback mRelativeApproveTaskCallback = new RelativeApproveTask.RelativeApproveTaskCallback() {

		@Override
		public void run(boolean sucess, long mRequestuserid) {
			if (sucess) {
				Toast.makeText(mContext, "发送成功", Toast.LENGTH_SHORT).show();
				((Activity) mContext).finish();
			} else {
				Toast.makeText(mContext, "发送失败", Toast.LENGTH_SHORT).show();
			}
			// Cleared on both paths, so the buttons accept taps again after a failed request.
			approve=false;
		}

	};
}

/*
 * Shows a list of replies for one user, either the replies the user sent or those the user
 * received, chosen by the imformationtype extra. onCreate reads the extras, sets the title and
 * starts a GetReplycontentTask for up to 100 replies from the current time. The task's callback
 * then either fills RePlyAdapter and shows the list, or shows the error view. Each row shows the
 * sender's avatar, nickname, time, the reply text and the quoted target, and tapping the quote
 * opens ComentsActivity for that moment.
 */
package com.fendaza.watchassistant;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bluefay.core.BLLog;
import com.fendaza.myview.TranslucentBarsMethod;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 评论页面
 */
@SuppressLint("HandlerLeak")
public class ReCallActivity extends Activity {
	LinearLayout mProgressContainer;
	private static final String TAG = "ReCallActivity";
	public static final int FOLLOW_LOADING = 107;
	public static final int LIKE_GAME_FAILED = 108;
	/**
	 * Replaced by whatever list the task callback delivers.
	 */
	private ArrayList<Reply> replyList = new ArrayList<Reply>();
    /**
     * Defaults to 0 when the launching intent carries no recallffuserid extra.
     */
    private long recallffuserid=0;
	private ProgressDialog mProgressDialog;
	private RePlyAdapter mReplyAdapter;
	TextView mErrorView;
	ListView mDataList;
	TextView mTitle;
	private LinearLayout reply_ll;
	private ImageView reply_reback;
	DisplayImageOptions options;
    private String imformationtype=null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        imformationtype = getIntent().getStringExtra("imformationtype");
    	recallffuserid =getIntent().getLongExtra("recallffuserid", 0);
    	
		setContentView(R.layout.reply);
		mTitle = (TextView) findViewById(R.id.reply_title);
		reply_ll=(LinearLayout) findViewById(R.id.reply_ll);
		TranslucentBarsMethod.initSystemBar(this, reply_ll, R.color.titlebgcolor);
		reply_reback=(ImageView) findViewById(R.id.reply_reback);
		reply_reback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ReCallActivity.this.finish();
			}
		});
		
		
		mProgressContainer = (LinearLayout) findViewById(R.id.reply_progress_container);
		mDataList = (ListView) findViewById(R.id.reply_list);
		// Avatars are cached in memory and on disk and decoded as RGB_565, two bytes per pixel
		// instead of four, which halves bitmap memory for the list.
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				 .cacheOnDisk(true)
				 .bitmapConfig(Bitmap.Config.RGB_565)
				 .build();
		
		
		mErrorView = ((TextView) findViewById(R.id.reply_error));
		//"recall" lists the replies the user has sent, otherwise the replies the user has received
		if(imformationtype.equalsIgnoreCase("recall")) {
		mTitle.setText("我的回复 ");
		String weburl="http://wx.watchapp.example/moments.do?method=getsentreplycontent";
		// The fetch starts at the current time; direction flag 1 and limit 100 are passed to the
		// task unchanged.
		long fromtime=new Date().getTime();
		int fetchdirectionflag = 1;
		int limit =100;
		new GetReplycontentTask(this, weburl,
				recallffuserid, fromtime,fetchdirectionflag,limit,
				mGetReplayContentTaskCallback).execute();	
		}
		else{
		mTitle.setText("回复我的 ");
		String weburl="http://wx.watchapp.example/moments.do?method=getownreplycontent";
		long fromtime=new Date().getTime();
		int fetchdirectionflag = 1;
		int limit =100;
		new GetReplycontentTask(this, weburl,
				recallffuserid, fromtime,fetchdirectionflag,limit,
				mGetReplayContentTaskCallback).execute();
	    }

	}

	/**
	 * Runs with the task's result; a null or empty list, whatever the success flag, hides the
	 * progress area and shows the error text instead of the list.
	 */
	private GetReplycontentTask.GetReplycontentTaskCallback mGetReplayContentTaskCallback = 
	new GetReplycontentTask.GetReplycontentTaskCallback() {
		public void run(boolean sucess,ArrayList<Reply> replylist) {
			Log.d(TAG, "=== GETUSERINFO_SUCCESS ===");
			dismissProgressDialog();


			replyList = replylist;
			if (replyList != null && replyList.size() > 0) {
				mReplyAdapter = new RePlyAdapter();
				mReplyAdapter.setList(replyList);
				mDataList.setAdapter(mReplyAdapter);
				mDataList.setVisibility(View.VISIBLE);
				mProgressContainer.setVisibility(View.INVISIBLE);
			} else {
				mProgressContainer.setVisibility(View.INVISIBLE);
				mErrorView.setVisibility(View.VISIBLE);
			}

		}

	};

	/**
	 * Clearing the field lets showProgressDialog build a fresh dialog next time.
	 */
	private void dismissProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	private void showProgressDialog() {

		// The dialog is created once and reused while it exists; cancelling it only dismisses it
		// and leaves the loading task running.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setCancelable(true);
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					BLLog.d("onCancel");
					dialog.dismiss();
				}
			});
			mProgressDialog.setMessage("正在加载数据...");
		}
		mProgressDialog.show();
	}

	class RePlyAdapter extends BaseAdapter {
		ArrayList<Reply> list;

		void setList(ArrayList<Reply> inlist) {
			list = inlist;
		}

		public int getCount() {
			int count = list != null ? list.size() : 0;
			// Rows are capped at 120, e.g. a list of 150 replies shows 120 rows.
			return count > 120 ? 120 : count;
		}

		public Object getItem(int position) {
			return list != null ? list.get(position) : null;

		}

		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("SimpleDateFormat")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater i = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ViewHolder fV;
			// Recycled rows keep their ViewHolder in the view tag, so findViewById runs only when
			// a row is first inflated.
			if (convertView == null) {
				fV = new ViewHolder();
				convertView = i.inflate(R.layout.reply_list_item, null);
				fV.reply_header_img = (ImageView) convertView
						.findViewById(R.id.reply_header_img);
				fV.reply_nickname = (TextView) convertView
						.findViewById(R.id.reply_nickname);
				fV.to_reply = (TextView) convertView
						.findViewById(R.id.to_reply);
				fV.reply_text = (TextView) convertView
						.findViewById(R.id.reply_text);
				fV.reply_createtime = (TextView) convertView
						.findViewById(R.id.reply_createtime);
				convertView.setTag(fV);
			} else {
				fV = (ViewHolder) convertView.getTag();
			}
			final Reply reply = list.get(position);

			fV.reply_nickname.setText(reply.fromnickname);
			SimpleDateFormat bartDateFormat = new SimpleDateFormat(
					"MM-dd HH:mm:ss");
			Date date = new Date(reply.createtime);
			fV.reply_createtime.setText(bartDateFormat.format(date) + "");
			// A fresh listener is set on every bind so a recycled row opens the moment of its
			// current reply, not the one it showed before.
			fV.to_reply.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					new Moments();
					Intent intent = new Intent();

					// The moment id is the only extra passed to ComentsActivity.
					intent.putExtra("momentsid", reply.momentsid);
					Log.d(TAG, "momentsid:" + reply.momentsid);
					intent.setClass(ReCallActivity.this, ComentsActivity.class);
					startActivity(intent);
				}
			});
			if (imformationtype.equalsIgnoreCase("recall")) {
			// With replycommentid 0 the moment's text is quoted; any other value quotes the
			// replied comment's text. Empty text is shown as the image placeholder marker instead.
			if(reply.replycommentid == 0){
				if(!reply.momentscontent.isEmpty() && reply.momentscontent !="")
				fV.to_reply.setText("回复"+reply.tonickname+":"
						+ reply.momentscontent);
				else
					fV.to_reply.setText("回复"+reply.tonickname+":[图片]");
			}
			else{
				if(!reply.replycommentcontent.isEmpty() && reply.replycommentcontent !="")
				fV.to_reply.setText("回复"+reply.tonickname+":"
						+ reply.replycommentcontent);
				else
					fV.to_reply.setText("回复"+reply.tonickname+":[图片]");
			}
			fV.reply_text.setText(reply.commentcontent);
			}
			else{
				// For received replies the quoted text is used as is, with no placeholder for
				// empty text.
				if(reply.replycommentid == 0){
					fV.to_reply.setText("回复"+reply.tonickname+":"
							+ reply.momentscontent);
				}
				else{
					fV.to_reply.setText("回复"+reply.tonickname+":"
							+ reply.replycommentcontent);
				}
				fV.reply_text.setText(reply.commentcontent);
			}

			Log.d(TAG, "nickname:" + reply.fromnickname + "  sign:"
					+ reply.tonickname);

			// The default avatar is set before loading so a recycled row never keeps the previous
			// reply's picture while the new one loads, or when this reply has no URL.
			fV.reply_header_img.setImageResource(R.drawable.followme_header_default);
			ImageLoader imageLoader = ImageLoader.getInstance();
			if (imageLoader != null && reply.fromheaderimgurl != null
					&& !reply.fromheaderimgurl.isEmpty()) {
				imageLoader.displayImage(reply.fromheaderimgurl,
						fV.reply_header_img, options);
			}

			return convertView;
		}

	}

	public class ViewHolder {
		ImageView reply_header_img;
		TextView reply_nickname;
		TextView to_reply;
		TextView reply_text;
		TextView reply_createtime;
	}

}

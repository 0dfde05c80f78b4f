/*
 * Lists the users who follow a given user, then opens the tapped user's home screen. onCreate
 * takes the user id from the ff_user_id extra, defaulting to the bound user, and starts
 * GetFollowMeThread with the follow list URL and mHandler. The handler's only case, 138, takes an
 * ArrayList of FFUser from msg.obj, keeps it in userList and binds it through FollowMeAdapter, or
 * shows the error view if it is null or empty. The adapter and the item click listener read the
 * same list, so row positions match userList indexes.
 */
package com.fendaza.watchassistant;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fendaza.myview.TranslucentBarsMethod;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

@SuppressLint("HandlerLeak")
public class FollowMeActivity extends Activity {

	public static final int FOLLOW_LOADING = 107;
	public static final int LIKE_GAME_FAILED = 108;
	private static final String TAG = "FollowMeActivity";
	
	private ProgressDialog joininggamedialog = null;
	private LinearLayout followme;
	private ImageView followme_reback;
	ListView mDataList;
	LinearLayout mProgressContainer;
	TextView mTitle;
	TextView mErrorView;

	
	private FollowMeAdapter mFollowMeAdapter;
	
	private ArrayList<FFUser> userList = new ArrayList<FFUser>();

	DisplayImageOptions options;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.followme);
		long ff_user_id = getIntent().getLongExtra("ff_user_id", User.getBindFFUserId(this));
		
		// The URL ends at touserid=, and the id is handed to the thread as a separate argument.
		String url = "http://api.watchapp.example/follow.do?method=getfollowlist&touserid=";
		// Started before the views are looked up; mHandler is created with the activity on the
		// main thread, so it cannot handle a message until onCreate returns.
		GetFollowMeThread thread = new GetFollowMeThread(FollowMeActivity.this, url, mHandler, ff_user_id);
		thread.start();

		followme = (LinearLayout) findViewById(R.id.followme);
		TranslucentBarsMethod.initSystemBar(FollowMeActivity.this, followme,
				R.color.titlebgcolor);

		followme_reback = (ImageView) findViewById(R.id.followme_reback);
		followme_reback.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});

		mProgressContainer = (LinearLayout) findViewById(R.id.followme_progress_container);
		mDataList = (ListView) findViewById(R.id.followme_list);
		options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		mTitle = (TextView) findViewById(R.id.followme_title);
		mTitle.setText(getString(R.string.my_fans));
		mErrorView = (TextView) findViewById(R.id.followme_error);

		mDataList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Position arg2 indexes userList, the same list the adapter shows, so the id
				// matches the tapped row.
				long ffuser = userList.get(arg2).id;
				Intent intent = new Intent();
				intent.putExtra("userid", ffuser);
				intent.setClass(FollowMeActivity.this, OthersHomeActivity.class);
				startActivity(intent);
			}
		});
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler()// 接收到更新消息
	{
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {

			case 138:
			{
				Log.d(TAG, "=== GETUSERINFO_SUCCESS ===");
				// The received list replaces userList and goes straight into a new adapter.
				userList = (ArrayList<FFUser>) msg.obj;
				if (userList != null && userList.size() > 0) {
					mFollowMeAdapter = new FollowMeAdapter(
							FollowMeActivity.this, userList);
					mDataList.setAdapter(mFollowMeAdapter);
					mDataList.setVisibility(View.VISIBLE);
					mProgressContainer.setVisibility(View.INVISIBLE);
				} else {
					mProgressContainer.setVisibility(View.INVISIBLE);
					mErrorView.setVisibility(View.VISIBLE);
				}
				break;
			}
			}
		};
	};
	
	class FollowMeAdapter extends BaseAdapter {
		ArrayList<FFUser> list;
		
		/**
		 * Takes the list at construction; setList can replace it later, after which the adapter
		 * must be notified for the rows to change.
		 */
		public FollowMeAdapter(Context context, ArrayList<FFUser> inlist) {
			this.list = inlist;
		}

		void setList(ArrayList<FFUser> inlist) {
			list = inlist;
		}

		public int getCount() {
			int size;
			size = list != null ? list.size() : 0;
			// At most 120 rows: 130 followers give 120, a null list gives 0.
			size = (size > 120 ? 120 : size);
			return size;
		}

		public Object getItem(int position) {
			return list != null ? list.get(position) : null;
		}

		public long getItemId(int position) {
			return position;
		}

		@SuppressWarnings("deprecation")
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			LayoutInflater viewload = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ViewHolder holder;
			// Only a new row searches for its child views; they are kept in a ViewHolder set as
			// the row's tag and read back on reuse.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = viewload.inflate(R.layout.followme_list_item,
						null);
				holder.followme_header_img = (ImageView) convertView
						.findViewById(R.id.followme_header_img);
				holder.followme_nickname = (TextView) convertView
						.findViewById(R.id.followme_nickname);
				holder.followme_sign = (TextView) convertView
						.findViewById(R.id.followme_sign);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final FFUser user = list.get(position);
			holder.followme_nickname.setText(user.nickname);
			holder.followme_sign.setText(user.signtext);
			Log.d(TAG, "nickname:" + user.nickname + "  sign:" + user.signtext);
			// Reset to the default picture first so a recycled row never keeps the previous user's
			// avatar.
			holder.followme_header_img.setImageResource(R.drawable.followme_header_default);
			ImageLoader imageLoader =  ImageLoader.getInstance();  
			if(imageLoader != null && user.headImgUrl != null && !user.headImgUrl.isEmpty())
			{
				imageLoader.displayImage(user.headImgUrl, holder.followme_header_img, options); 
			}
			return convertView;
		}
	}
	
	/**
	 * Child views of one row, kept in the row's tag so a recycled row skips findViewById.
	 */
	public class ViewHolder {
		ImageView followme_header_img;
		TextView followme_nickname;
		TextView followme_sign;
	}

}

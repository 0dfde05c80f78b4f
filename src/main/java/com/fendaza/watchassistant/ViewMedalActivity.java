/*
 * Shows the bound user's medals in a grid. onCreate sets up the image loader and the views, then
 * starts a background thread that fetches the medal list through Helper.getMedalList and posts it
 * as message 100. The handler wraps the list in a new MedalAdapter and shows the grid in place of
 * the progress view. The adapter builds each cell's icon address by putting the site root in front
 * of the medal's relative icon path.
 */
package com.fendaza.watchassistant;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendaza.myview.TranslucentBarsMethod;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

@SuppressLint("HandlerLeak")
public class ViewMedalActivity extends Activity {
	private GridView mMedalListView;
	LinearLayout mProgressContainer;
	TextView mTitle;
	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;
	private LinearLayout viewmedal_l;
	private ImageView viewmedal_reback;
	/**
	 * Keeps the list it is given rather than copying it. getCount and getItem return 0 and null
	 * when no list is set, so a null list from the loader shows an empty grid.
	 */
	class MedalAdapter extends BaseAdapter {
		ArrayList<UserMedal> list;

		void setList(ArrayList<UserMedal> inlist) {
			this.list = inlist;
		}

		@Override
		public int getCount() {
			return list != null ? list.size() : 0;
		}

		@Override
		public Object getItem(int arg0) {
			return list != null ? list.get(arg0) : null;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int arg0, View convertView, ViewGroup arg2) {
			LayoutInflater factory = (LayoutInflater) ViewMedalActivity.this
					.getSystemService(LAYOUT_INFLATER_SERVICE);
			// Recycled cells are reused as they are. The name and image are set again below for
			// every position, so stale content from an earlier position is overwritten.
			if (null == convertView) {
				convertView = factory.inflate(R.layout.medal_item, null);
			}

			UserMedal userMedal = list.get(arg0);

			ImageView image = (ImageView) convertView
					.findViewById(R.id.icon);
			TextView name = (TextView) convertView.findViewById(R.id.name);
			name.setText(userMedal.medal_name);
			Log.d("setting","imageLoader " + imageLoader + " url http://wx.sportwatch.example/" + userMedal.medal_iconUrl );
			if (imageLoader != null) {
			    imageLoader.displayImage("http://wx.sportwatch.example/" + userMedal.medal_iconUrl, image);
			} 
			return convertView;
		}

	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The grid replaces the progress view whatever the list holds; this handler has no
			// separate error display.
			if (msg.what == 100) {
				ArrayList<UserMedal> list = (ArrayList<UserMedal>) msg.obj;
				MedalAdapter adapter = new MedalAdapter();
				adapter.setList(list);
				mMedalListView.setAdapter(adapter);
				mMedalListView.setVisibility(GridView.VISIBLE);
				mProgressContainer.setVisibility(LinearLayout.INVISIBLE);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewmedal);
		
        viewmedal_l = (LinearLayout)findViewById(R.id.viewmedal_l);
		
		TranslucentBarsMethod.initSystemBar(this,
				viewmedal_l, R.color.titlebgcolor);
		
		viewmedal_reback = (ImageView)findViewById(R.id.viewmedal_reback);
		viewmedal_reback.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				ViewMedalActivity.this.finish();
			}
		});
		
		
		
		// The loader must be initialized before getView calls displayImage. It is set up here,
		// before the thread that leads to setAdapter starts.
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		mProgressContainer = (LinearLayout) findViewById(R.id.progress_container);
		mMedalListView = (GridView) findViewById(R.id.grid_view);
		mTitle = (TextView) findViewById(R.id.title);
		mTitle.setText(User.getBindNickname(this) + " 的荣誉墙");
		// The fetch runs off the UI thread. Views are touched only in the handler, which was
		// created on the main thread.
		Thread thread = new Thread() {
			@Override
			public void run() {
				ArrayList<UserMedal> list = Helper
						.getMedalList(ViewMedalActivity.this);
				Message msg = new Message();
				msg.what = 100;
				msg.obj = list;
				handler.sendMessage(msg);
			}
		};
		thread.start();
	}
}

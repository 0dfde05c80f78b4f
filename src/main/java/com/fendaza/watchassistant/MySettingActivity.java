/*
 * Shows the user's "me" page. onCreate inflates the layout, applies the system-bar styling to the
 * root layout and gives each row a click listener that opens another activity. onResume runs on
 * every return to the screen and redraws the level, step progress, remaining steps, nickname and
 * avatar from the values User stores. The static mysettingactivity field lets other classes reach
 * the live instance between onCreate and onDestroy.
 */
package com.fendaza.watchassistant;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendaza.model.FastFoxDevice;
import com.fendaza.myview.TranslucentBarsMethod;
import com.fendaza.roundedimageview.RoundImageView;
import com.fendaza.watchassistant.friends.MyFriends;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.litepal.crud.DataSupport;

public class MySettingActivity extends Activity {

	/**
	 * Holds the most recently created instance; this class sets it in onCreate and clears it in
	 * onDestroy.
	 */
	public static MySettingActivity mysettingactivity = null;
	private static final String TAG = "MySettingActivity";
	private Context mContext;
	private TextView mUserLevelView;
	private LinearLayout my_header_ll;
	private ImageView my_info;
	private LinearLayout relative_ll;
	private LinearLayout rank_ll;
	private LinearLayout traffic_card_ll;
	private LinearLayout help_ll;
	private LinearLayout about_fastfox_ll;
	private LinearLayout healthy_point_ll;
	private LinearLayout reward_ll;
	private LinearLayout invite_friends_ll;
	private LinearLayout pk_ll;
	private LinearLayout my_ll;
	private TextView nicknameview;
	private TextView level_up_text;
	private DisplayImageOptions headerimgoptions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.my);
		mContext = this;
		// Set after setContentView, so any reader of the static field gets an activity whose views
		// already exist.
		mysettingactivity = this;
		my_ll = (LinearLayout) findViewById(R.id.my);

		// Runs after my_ll is looked up, because the root layout is passed in together with the
		// title color resource.
		TranslucentBarsMethod.initSystemBar(this, my_ll, R.color.titlebgcolor);

		my_info = (ImageView) findViewById(R.id.my_info);
		relative_ll = (LinearLayout) findViewById(R.id.relative_ll);
		pk_ll = (LinearLayout) findViewById(R.id.pk_ll);
		rank_ll = (LinearLayout) findViewById(R.id.rank_ll);
		traffic_card_ll = (LinearLayout) findViewById(R.id.traffic_card_ll);

		healthy_point_ll = (LinearLayout) findViewById(R.id.healthy_point_ll);
		reward_ll = (LinearLayout) findViewById(R.id.reward_ll);
		invite_friends_ll = (LinearLayout) findViewById(R.id.invite_friends_ll);
		help_ll = (LinearLayout) findViewById(R.id.help_ll);
		about_fastfox_ll = (LinearLayout) findViewById(R.id.about_fastfox_ll);

		level_up_text = (TextView) findViewById(R.id.level_up_text);
		my_header_ll = (LinearLayout) findViewById(R.id.my_header_ll);

		my_header_ll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				// The header opens OthersHomeActivity with the bound user's own id and avatar URL,
				// so that page shows this user rather than someone else.
				intent.putExtra("userid",
						User.getBindFFUserId(MySettingActivity.this));
				intent.putExtra("userheader",
						User.getHeadImgUrl(MySettingActivity.this));
				intent.setClass(MySettingActivity.this,
						OthersHomeActivity.class);
				startActivity(intent);
			}
		});

		my_info.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(mContext, MyDeviceSettingActivity.class);
				startActivity(intent);
			}
		});

		relative_ll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(mContext, MyFriends.class);
				startActivity(intent);
			}
		});

		pk_ll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

			}
		});

		rank_ll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(mContext, SleepActivity.class);
				startActivity(intent);
			}
		});

		traffic_card_ll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(mContext, TrafficCardActivity.class);
				startActivity(intent);
			}
		});

		healthy_point_ll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});

		reward_ll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

			}
		});

		invite_friends_ll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});

		help_ll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// the help page for the type of the bound watch, as the older Me screen opens it
				String type = "";
				// Reads every stored device and keeps the type of the first one whose MAC equals
				// the bound MAC, ignoring case. If none matches, type stays empty and the help
				// page is requested with an empty deviceType parameter.
				List<FastFoxDevice> devices = DataSupport.findAll(FastFoxDevice.class);
				for (int i = 0; i < devices.size(); i++) {
					if (User.getBindMac(mContext).equalsIgnoreCase(devices.get(i).getMac())) {
						type = devices.get(i).getDeviceType();
						break;
					}
				}
				Intent intent = new Intent(mContext, WebViewActivity.class);
				// The title extra is a fixed string, and the URL adds the device type found above
				// as its only query value.
				intent.putExtra("title", "使用说明");
				intent.putExtra("url", "http://vendor.example/h5-help.jsp?deviceType=" + type);
				startActivity(intent);
			}
		});

		about_fastfox_ll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(mContext, AboutUsActivity.class));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		Log.d(TAG, "---onResume---");
		// Views are looked up again on each resume, and the values are re-read so that changes
		// made on other screens show up.
		mUserLevelView = (TextView) findViewById(R.id.txt_level);

		int level = User.getUserLevel(MySettingActivity.this);
		// The int is turned into a String first, because TextView.setText(int) would treat the
		// number as a string resource id.
		mUserLevelView.setText("" + level);

		DistanceTextView distanceview = (DistanceTextView) findViewById(R.id.my_level_distance);
		long totalsteps = User.getTotalSteps(MySettingActivity.this);
		long distance = User.getNextLevelDistance(MySettingActivity.this);
		Log.d(TAG, "total steps:" + totalsteps + "distance:" + distance);
		// Shows progress as "steps/target". For example, 3000 total steps and a target of 5000
		// display "3000/5000", and the same pair is passed to the custom view for drawing.
		distanceview.setText("" + totalsteps + "/" + distance);
		distanceview.setSteps(totalsteps, distance);

		// The remaining steps are the target minus the total, placed between two string resources.
		// With 5000 and 3000 the text carries 2000.
		level_up_text.setText(getString(R.string.user_level_text)
				+ (distance - totalsteps) + getString(R.string.step));

		nicknameview = (TextView) findViewById(R.id.nick_name);
		String nickname = User.getBindNickname(MySettingActivity.this);
		// A null nickname leaves whatever text the layout already holds.
		if (null != nickname) {
			nicknameview.setText(nickname);
		}

		// Avatars are cached in memory and on disk and decoded as RGB_565, which uses 2 bytes per
		// pixel instead of the 4 of ARGB_8888.
		headerimgoptions = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
				.build();

		// The density is only logged and is used nowhere else.
		float scale = getResources().getDisplayMetrics().density;
		Log.d(TAG, " scale " + scale);

		RoundImageView roundimage = (RoundImageView) findViewById(R.id.me_header_img);

		// The default image is set first, so it stays when there is no URL and is shown until any
		// loaded image replaces it.
		roundimage.setImageResource(R.drawable.default_sex_male);

		ImageLoader imageLoader = ImageLoader.getInstance();
		if (null != imageLoader) {
			String photourl = User.getHeadImgUrl(mContext);
			Log.d(TAG, " headerurl " + photourl);
			// A null or empty URL skips loading and leaves the default image in place.
			if (photourl == null || photourl.isEmpty()) {
			} else {
				imageLoader.displayImage(photourl, roundimage, headerimgoptions);
			}
		}

	}

	@Override
	protected void onDestroy() {
		// Cleared only when the field still points to this instance, so destroying an older
		// activity does not wipe the reference to a newer one.
		if (mysettingactivity == this) {
			mysettingactivity = null;
		}
		super.onDestroy();
	}

}

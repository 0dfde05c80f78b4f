/*
 * Shows a ranked list of users with their step counts for the day and lets the user like an entry.
 * onCreate builds the views and starts a background thread that fetches the list through
 * Helper.getRankList and posts it to handler as message 100, which installs a RankAdapter or shows
 * the error view. A like click updates the row at once, shows a progress dialog and starts
 * ProcessCommonResThread, whose result returns to the same handler, where failure undoes the
 * change held in likingUser. The handler, the adapter and the click listeners run on the main
 * thread, so they share joininggamedialog and likingUser without locking.
 */
package com.fendaza.watchassistant;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fendaza.myview.TranslucentBarsMethod;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

@SuppressLint("HandlerLeak")
public class FastfoxRankActivity extends Activity {

    /**
     * Message codes for the result of a like request; they differ from the 100 used for the list
     * load, so one handler can tell the cases apart.
     */
    public static final int LIKE_GAME_SUCCESS = 107;
    public static final int LIKE_GAME_FAILED = 108;
    
    /**
     * Progress dialog shown while a like request runs; either like result dismisses it and sets it
     * back to null.
     */
    private ProgressDialog joininggamedialog = null;
    /**
     * The user whose like is in flight, kept so a failed request can roll back that user's liked
     * flag and count.
     */
    private FFUser likingUser = null;
	private LinearLayout rank;
	private ImageView rank_reback;
    ListView mDataList;
    LinearLayout mProgressContainer;
    TextView mTitle;
    TextView mErrorView;
    
    DisplayImageOptions options; 

    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rank);
        
		rank = (LinearLayout) findViewById(R.id.rank);
		TranslucentBarsMethod.initSystemBar(FastfoxRankActivity.this, rank,
				R.color.titlebgcolor);
		
        rank_reback = (ImageView) findViewById(R.id.rank_reback);
		
		rank_reback.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

        mProgressContainer = (LinearLayout) findViewById(R.id.progress_container);
        mDataList = (ListView) findViewById(R.id.ranklist_view);

        // Avatars are cached in memory and on disk and decoded as RGB_565, which takes two bytes
        // per pixel instead of four.
        options = new DisplayImageOptions.Builder() 
		.cacheInMemory(true) 
		.cacheOnDisk(true) 
		.bitmapConfig(Bitmap.Config.RGB_565) 
		.build(); 
        mTitle = (TextView) findViewById(R.id.title);
        mErrorView = (TextView) findViewById(R.id.error);

        // The fetch runs off the main thread, and the list is handed back through handler because
        // views may only be changed on the main thread.
        new Thread() {
            @Override
            public void run() {
            	ArrayList<FFUser> list = Helper.getRankList(FastfoxRankActivity.this);

                Message msg = new Message();
                msg.what = 100;
                msg.obj = list;
                handler.sendMessage(msg);
            }
        }.start();
    }
    
    private Handler handler = new Handler(){
    	public void handleMessage(Message msg) {
    		switch(msg.what){
    		case 100:
            	{
            		ArrayList<FFUser> list = (ArrayList<FFUser>)msg.obj;
            		// A null or empty list shows the error view and leaves the list hidden.
            		if(list != null && list.size() > 0)
            		{
            			RankAdapter adapter = new RankAdapter();
            			adapter.setList(list);
            			mDataList.setAdapter(adapter);
            			mDataList.setVisibility(View.VISIBLE);
            			mProgressContainer.setVisibility(View.INVISIBLE);
            		}
            		else
            		{
            			mProgressContainer.setVisibility(View.INVISIBLE);
            			mErrorView.setVisibility(View.VISIBLE);
            		}
            	}
            	break;
    		// On success the change already made in the click listener is kept, so only the dialog
    		// needs closing.
    		case LIKE_GAME_SUCCESS:
    			if (joininggamedialog != null) {
					joininggamedialog.dismiss();
					joininggamedialog = null;
				}
    			break;
    		case LIKE_GAME_FAILED:
    			if (joininggamedialog != null) {
					joininggamedialog.dismiss();
					joininggamedialog = null;
				}
    			// Reverses the click listener's update, liked back to 0 and the count down by one
    			// (6 back to 5), then redraws the rows from the data.
    			if (likingUser != null) {
    				likingUser.liked = 0;
    				likingUser.likecount--;
    				likingUser = null;
    				((BaseAdapter) mDataList.getAdapter()).notifyDataSetChanged();
    			}
    			Toast.makeText(FastfoxRankActivity.this, getString(R.string.submmit_failed),
						Toast.LENGTH_LONG).show();
    			break;
            }
    	}
    };
    
    /**
     * Binds users to rows; a row's position is its rank, shown as a medal image for the first
     * three and as a number after that.
     */
    class RankAdapter extends BaseAdapter
    {
    	ArrayList<FFUser> list;
    	
    	void setList(ArrayList<FFUser> inlist)
    	{
    		list = inlist;
    	}
    	
    	public int getCount() {
    		int size;
    		size = list != null ? list.size() : 0;
			// At most 120 rows are shown: a list of 150 users gives 120, a null list gives 0.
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			LayoutInflater viewload = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	// Rows are reused when convertView is given, so every view below is set on each call,
        	// or a recycled row would keep the previous user's state.
        	if(convertView == null)
        	{
        		convertView = viewload.inflate(R.layout.game_rank_list_item, null);
        	}
        	
        	ImageView awardimage = (ImageView)convertView.findViewById(R.id.awardimage);
        	TextView awardtext = (TextView)convertView.findViewById(R.id.awardtext);

        	// Positions 0, 1 and 2 get the first, second and third place images and hide the
        	// number.
        	if(position >= 0 && position <= 2)//奖项
        	{
        		awardtext.setVisibility(View.INVISIBLE);
        		awardimage.setVisibility(View.VISIBLE);
            	
        		if(position == 0)
        		{
        			awardimage.setImageResource(R.drawable.icon_1st_90x100);
            	}
            	else if(position == 1)
            	{
            		awardimage.setImageResource(R.drawable.icon_2nd_90x100);
            	}
            	else if(position == 2)
            	{
            		awardimage.setImageResource(R.drawable.icon_3rnd_90x100);
            	}
            	
        		awardtext.setVisibility(View.INVISIBLE);
        		awardimage.setVisibility(View.VISIBLE);
        	}
        	else
        	{
        		awardtext.setVisibility(View.VISIBLE);
        		awardimage.setVisibility(View.INVISIBLE);
        		// Ranks are shown one-based: position 3 shows 4.
        		awardtext.setText((position + 1) + "");
        	}
        	
        	final FFUser user = list.get(position);
        	TextView nickname = (TextView)convertView.findViewById(R.id.nickname);
        	nickname.setText(user.nickname);
        	
			final ImageView game_like = (ImageView)convertView.findViewById(R.id.game_like);
			final TextView game_like_count = (TextView)convertView.findViewById(R.id.game_like_count);
			
			game_like_count.setText(user.likecount + "");
			// Only liked values 0 and 1 change the button; any other value leaves the enabled
			// state the recycled row already had.
			if (user.liked == 0) {// 没点赞
				game_like.setEnabled(true);
			} else if (user.liked == 1) {
				game_like.setEnabled(false);
			}
			game_like.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The shown count is computed before the increment below; user and
					// list.get(position) are the same object, so a count of 5 shows 6 and the
					// stored count also becomes 6.
					game_like_count.setText((user.likecount + 1) + "");
					list.get(position).liked = 1;
					list.get(position).likecount++;
					game_like.setEnabled(false);
					// Remembered so the LIKE_GAME_FAILED case can undo this exact change.
					likingUser = list.get(position);
					// wholikeid is the bound user, ffuserid the liked user, and likeflag 1 marks a
					// like.
					String url = "http://api.watchapp.example/register.do?method=likeuserdayrank" + 
							"&wholikeid=" + User.getBindFFUserId(FastfoxRankActivity.this) + 
							"&ffuserid=" + user.id + 
							"&likeflag=" + 1;
					
					joininggamedialog = new ProgressDialog(FastfoxRankActivity.this);
					joininggamedialog.setMessage(getString(R.string.saveing));
					// progressdialog点击弹框之外的范围不会自动关闭
					joininggamedialog.setCanceledOnTouchOutside(false);
					joininggamedialog.show();
					Log.d("game", " join game url " + url);
					// LIKE_GAME_FAILED is passed for both of the last two codes, so whichever of
					// them the thread sends lands in the one rollback case in handler.
					ProcessCommonResThread thread = new ProcessCommonResThread(
							handler, FastfoxRankActivity.this, url,
							LIKE_GAME_SUCCESS, LIKE_GAME_FAILED,
							LIKE_GAME_FAILED);
					thread.start();
				}
			});
			
			ImageView header = (ImageView)convertView.findViewById(R.id.header_img);
			// The default picture is set first so a reused row never shows the previous user's
			// avatar while the new one loads or when there is no URL.
			header.setImageResource(R.drawable.default_sex_male);
			ImageLoader  imageLoader =  ImageLoader.getInstance();  
			if(imageLoader != null && user.headImgUrl != null && !user.headImgUrl.isEmpty())
			{
				imageLoader.displayImage(user.headImgUrl, header, options); 
			}
			
			LinearLayout step_container = (LinearLayout)convertView.findViewById(R.id.step_container);
			step_container.setVisibility(View.VISIBLE);
			TextView stepsview = (TextView)convertView.findViewById(R.id.steps_or_score);
			ImageView meview = (ImageView)convertView.findViewById(R.id.meview);
			// Marks the row whose id equals the bound user id from User.getBindFFUserId.
			if(user.id == User.getBindFFUserId(FastfoxRankActivity.this))
			{
				meview.setVisibility(View.VISIBLE);
			}
			else
			{
				meview.setVisibility(View.GONE);
			}
			
			stepsview.setText(user.todaySteps + getString(R.string.step));
			
			
			return convertView;
		}
    }
}

/*
 * Shows the final ranking for the current game in a ListView. onCreate binds the views and starts
 * a worker thread. The thread gets the game from GameManager and the bound user id, requests the
 * award list, parses each data entry into a GameAwardUser and posts the list to handler. On the
 * main thread, handler wraps a non-empty list in a RankAdapter and shows it; a null or empty list
 * hides the progress view and shows the error view. RankAdapter binds each row with a medal or
 * rank number, nickname, avatar and a marker for the bound user.
 */
package com.fendaza.watchassistant;

import android.annotation.SuppressLint;
import android.app.Activity;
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

import com.fendaza.myview.TranslucentBarsMethod;
import com.fendaza.until.HttpChannel;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class ViewGameAwardActivity extends Activity{
	 
	 LinearLayout mProgressContainer;
	 ListView mDataList;
	 TextView mTitle;
	 TextView mErrorView;
	 /**
	  * One set of avatar options is shared by every row the adapter binds: cached in memory and on
	  * disk, with 2-byte RGB_565 pixels.
	  */
	 DisplayImageOptions options;
	 private LinearLayout rank; //沉浸式状态栏布局
	             
	 
	 @Override 
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.rank);
	        
	        rank = (LinearLayout) findViewById(R.id.rank);
			TranslucentBarsMethod.initSystemBar(this, rank, R.color.titlebgcolor);
	        mProgressContainer=(LinearLayout) findViewById(R.id.progress_container);
	        mDataList=(ListView) findViewById(R.id.ranklist_view);
	        options = new DisplayImageOptions.Builder()  
	        .cacheInMemory(true)  
	        .cacheOnDisk(true)  
	        .bitmapConfig(Bitmap.Config.RGB_565) 
	        .build();  
	        mTitle=(TextView) findViewById(R.id.title);
	        mTitle.setText("决赛排行榜");
	        mErrorView=(TextView) findViewById(R.id.error);
	        
	        // The request runs off the main thread. If GameManager returns no game, 100 is sent
	        // with null, which shows the error view.
	        new Thread(){
            		public void run(){
            		// handler is initialised with the activity, before onCreate, on the main
            		// thread, so messages sent from here are handled on the main thread.
            		HttpChannel httpChannel = HttpChannel.getInstance();
            		Game game=GameManager.getGame(ViewGameAwardActivity.this);
            		if(game==null){
            			Message msg=new Message();
            			msg.what=100;
            			msg.obj=null;
            			handler.sendMessage(msg);
            		}
            		else{
            			long gameid=game.getId();
            			long ffuserid=User.getBindFFUserId(ViewGameAwardActivity.this);
            			// Both the game id and the bound user's id are sent as query parameters.
            			String httpUrl="http://wx.sportsgame.example/game.do?method=getgameaward&ffuserid="+ffuserid+"&gameid="+gameid;
            			String res = httpChannel.get(httpUrl,null);
            			Log.d("game","url "+httpUrl+" res"+res);
            	if (res!=null && !res.isEmpty()) {
        			try {
        				JSONObject json = new JSONObject(res);
        				// A missing RetCode sends no message. A JSONException is logged and, like
        				// a nonzero RetCode or an empty or null response, sends 100 with null,
        				// which shows the error view.
        				if(json.has("RetCode")){
	        							int errorcode=json.getInt("RetCode");
	        						   if(errorcode==0){
	        							JSONArray jsonarray=json.getJSONArray("data");
	           			  				 // Entries keep response order, and that index becomes the
	           			  				 // row position that decides medal or rank number. Every
	           			  				 // entry needs FfUserId, GameNum, HeadImgUrl, Nickname and
	           			  				 // KillPeopleNum, or the JSONException path runs.
	           			  				 ArrayList<GameAwardUser> gamelist=new ArrayList<GameAwardUser>();
	           			  				 for (int i = 0; i < jsonarray.length(); i++) {
	           			  					 JSONObject tempjsonobj = jsonarray.getJSONObject(i);
	           			  					 GameAwardUser gau=new GameAwardUser();
	           			  					 gau.setFfUserId(tempjsonobj.getLong("FfUserId"));
	           			  					 gau.setGameNum(tempjsonobj.getInt("GameNum"));
	           			  					 gau.setHeader_image_url(tempjsonobj.getString("HeadImgUrl"));
	           			  					 gau.setNickName(tempjsonobj.getString("Nickname"));
	           			  					 gau.setKillPeopleNum(tempjsonobj.getInt("KillPeopleNum"));
	           			  					 gamelist.add(gau);
	           			  				 }
	           						  			
	           						  
	          					Message msg=new Message();
	          					msg.what=100;
	          					// The parsed list travels to handleMessage in msg.obj.
	          					msg.obj=gamelist;
	          					handler.sendMessage(msg);
	          					return;
	        					}
	        							else
	         					{
	         						//命令执行失败显示错误消息
	         						Message msg=new Message();
	          					msg.what=100;
	          					msg.obj=null;
	          					handler.sendMessage(msg);
	         					}
        					} 
        				
              			} catch (JSONException e) {
              				Log.d("rank", " province rank json error "+e);
              				e.printStackTrace();
              				Message msg=new Message();
              				msg.what=100;
              				msg.obj=null;
              				handler.sendMessage(msg);
              			}
              		} else {
              			Message msg=new Message();
          				msg.what=100;
          				msg.obj=null;
          				handler.sendMessage(msg);
              		}  
        				}
        			}
	        }.start();
	    }    
	    
	    private Handler handler = new Handler(){
	   	 	@SuppressWarnings("unchecked")
	   		@Override
	    	public void handleMessage(Message msg)
	    	{
	    		// Only code 100 is handled; messages with any other code are ignored.
	    		if(msg.what==100 ){
	    			ArrayList<GameAwardUser> list=(ArrayList<GameAwardUser>) msg.obj;
	    			// Logs the list size, or 0 when the list is null.
	    			Log.d("game"," get list "+(list!=null?list.size():0));
	    			if(list!=null && list.size()>0){
	        			// Each message sets a new adapter, so the list shows exactly the list it
	        			// carried.
	        			RankAdapter adapter=new RankAdapter();
	        			adapter.setList(list);
	        			mDataList.setAdapter(adapter);
	        			mDataList.setVisibility(View.VISIBLE);
	    				// The progress view is hidden on both branches once a message is handled.
	    				mProgressContainer.setVisibility(View.INVISIBLE);
	        		}
	    			else{
	    				mProgressContainer.setVisibility(View.INVISIBLE);
	    				
	    				mErrorView.setVisibility(View.VISIBLE);
	    			}
	    		}
	    	}; 
	   }; 
	    
	    
	    
	   /**
	    * Adapter that reuses convertView, so each branch sets the visibility of both the icon and
	    * the number text, and clears the avatar when there is no URL, rather than keep what a
	    * recycled row showed before.
	    */
	   class RankAdapter extends BaseAdapter{

       /**
        * Stored by reference in setList, not copied; getView reads it without a null check and
        * relies on getCount returning 0 for a null list.
        */
       ArrayList<GameAwardUser> list;
       void setList(ArrayList<GameAwardUser> inlist){
    	  	list=inlist;
       }
       @Override
			public int getCount() {
			  return list!=null?list.size():0;
			}

			@Override
			public Object getItem(int position) {
				return list!=null?list.get(position):null;
			}

			@Override
			public long getItemId(int position) {

				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.game_enroll_item, null);
                }
                ImageView awardimage=(ImageView) convertView.findViewById(R.id.awardimage);
                TextView awardtext=(TextView) convertView.findViewById(R.id.awardtext);
                // Positions 0 to 2 show the first, second and third place icons with the number
                // hidden. From position 3 on, the icon is hidden and position+1 is shown, so
                // position 3 reads "4".
                if(position>=0 && position<=2){
                	awardtext.setVisibility(View.INVISIBLE);
                	awardimage.setVisibility(View.VISIBLE);
                    if(position==0){
                 	   awardimage.setImageResource(R.drawable.icon_1st_90x100);
                    }
                    else if(position==1){
                 	   awardimage.setImageResource(R.drawable.icon_2nd_90x100);
                    }
                    else if(position==2){
                 	   awardimage.setImageResource(R.drawable.icon_3rnd_90x100);
                    }
                    awardtext.setVisibility(View.INVISIBLE);
                	awardimage.setVisibility(View.VISIBLE);
                }
                else{
                	awardtext.setVisibility(View.VISIBLE);
                	awardimage.setVisibility(View.INVISIBLE);
                	awardtext.setText(""+(position+1));
                }
                GameAwardUser user=list.get(position);
                TextView nickname=(TextView) convertView.findViewById(R.id.nickname);
                nickname.setText(user.getNickName());
                ImageView header=(ImageView) convertView.findViewById(R.id.header_img);
                ImageLoader imageLoader=ImageLoader.getInstance();
                if(imageLoader!=null){
                	if(user.getHeader_image_url()!=null && !user.getHeader_image_url().isEmpty())
                		imageLoader.displayImage(user.getHeader_image_url(),header, options);
                	else{
                		// With no avatar URL the drawable is cleared, since a recycled row would
                		// otherwise keep the previous user's picture.
                		header.setImageDrawable(null);
                	}
                }
      			LinearLayout stepcontainer = (LinearLayout) convertView
      						.findViewById(R.id.step_container);
      				// The step container is made visible, but its steps text view is set GONE on
      				// every row, while meview is still toggled per user.
      				stepcontainer.setVisibility(View.VISIBLE);
      				TextView stepsview = (TextView) convertView
      						.findViewById(R.id.steps_or_score);
      				ImageView meview = (ImageView) convertView
      						.findViewById(R.id.meview);
      				// meview is visible only on the bound user's row and GONE on all others.
      				if (user.getFfUserId() == User.getBindFFUserId(ViewGameAwardActivity.this)) {
      					meview.setVisibility(View.VISIBLE);
      				} else {
      					meview.setVisibility(View.GONE);
      				}
      				stepsview.setVisibility(View.GONE);
				return convertView;
			}
	   }
}

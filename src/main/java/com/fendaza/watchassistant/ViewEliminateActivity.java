/*
 * Shows the knockout-round results for the current game: a ranked user list plus a grid of up to
 * three items, each with up to four groups of players. onCreate binds the views and starts a
 * worker thread. The thread gets the game from GameManager and fetches the result JSON over HTTP.
 * It parses users into a local list and items into the shared itemlist field, then posts a message
 * to handler. On the main thread, handler inflates one row per user through initforconvertview and
 * fills the grid from itemlist. When no list arrives, it hides the progress view and shows the
 * error view instead.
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
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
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
public class ViewEliminateActivity extends Activity{
	 /**
	  * Stage code that picks what the step column shows: 2, 6 or 7 show steps, and 3 to 5 show the
	  * final score. At 1 or below, the step container is left as the layout has it.
	  * initforconvertview sets this field to 2, and GameRankAdapter reads the same field.
	  */
	 int status=1;
	 /**
	  * Vertical container that receives one inflated row per ranked user in handleMessage.
	  */
	 LinearLayout mUserContainer;
	 /**
	  * Made invisible once a message is handled, whether the result shows data or the error view.
	  */
	 LinearLayout mProgressContainer;
	 ScrollView mDataList;
	 TextView mTitle;
	 TextView mErrorView;
	 /**
	  * Built once in onCreate and reused for every displayImage call, in the user rows, the grid
	  * cells and the adapter.
	  */
	 DisplayImageOptions options;
	 
	 private LinearLayout eliminate_res; //沉浸式状态栏布局
	
	 
	 	/**
	 	 * Cells of the results grid, named by item (Item1 to Item3) and group (Group1 to Group4);
	 	 * handleMessage indexes them as hh[item][group].
	 	 */
	 	LinearLayout mPkItem1Group1;
	 	LinearLayout mPkItem1Group2;
	 	LinearLayout mPkItem1Group3;
	 	LinearLayout mPkItem1Group4;
	 	
	 	LinearLayout mPkItem2Group1;
	 	LinearLayout mPkItem2Group2;
	 	LinearLayout mPkItem2Group3;
	 	LinearLayout mPkItem2Group4;
	 	
	 	LinearLayout mPkItem3Group1;
	 	LinearLayout mPkItem3Group2;
	 	LinearLayout mPkItem3Group3;
	 	LinearLayout mPkItem3Group4;
	 	
	 	/**
	 	 * Filled on the worker thread during parsing and read on the main thread in handleMessage.
	 	 * The success message is sent only after every item is added, so on success the grid sees
	 	 * the full list.
	 	 */
	 	ArrayList<GamePkItem> itemlist=new ArrayList<GamePkItem>();
	 @Override 
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.eliminate_res);
	        
	        eliminate_res = (LinearLayout) findViewById(R.id.eliminate_res);
			TranslucentBarsMethod.initSystemBar(this, eliminate_res, R.color.titlebgcolor);
			
	        // Memory and disk caching let the same avatar URL be shown again without refetching
	        // it, and RGB_565 stores 2 bytes per pixel instead of 4, at the cost of transparency.
	        options = new DisplayImageOptions.Builder()  
	        .cacheInMemory(true)  
	        .cacheOnDisk(true)  
	        .bitmapConfig(Bitmap.Config.RGB_565) 
	        .build();  
	        mUserContainer=(LinearLayout) findViewById(R.id.eliminate_user_list);
	        mProgressContainer=(LinearLayout) findViewById(R.id.progress_container);
	        mDataList=(ScrollView) findViewById(R.id.eliminateres_pkgroup);
	        mTitle=(TextView) findViewById(R.id.title);
	        mTitle.setText("淘汰赛结果");
	        mErrorView=(TextView) findViewById(R.id.error);
	  
	        mPkItem1Group1=(LinearLayout) findViewById(R.id.pk_item1_group1);
            mPkItem1Group2=(LinearLayout) findViewById(R.id.pk_item1_group2);
            mPkItem1Group3=(LinearLayout) findViewById(R.id.pk_item1_group3);
            mPkItem1Group4=(LinearLayout) findViewById(R.id.pk_item1_group4);
        
            mPkItem2Group1=(LinearLayout) findViewById(R.id.pk_item2_group1);
            mPkItem2Group2=(LinearLayout) findViewById(R.id.pk_item2_group2);
            mPkItem2Group3=(LinearLayout) findViewById(R.id.pk_item2_group3);
            mPkItem2Group4=(LinearLayout) findViewById(R.id.pk_item2_group4);
        
            mPkItem3Group1=(LinearLayout) findViewById(R.id.pk_item3_group1);
            mPkItem3Group2=(LinearLayout) findViewById(R.id.pk_item3_group2);
            mPkItem3Group3=(LinearLayout) findViewById(R.id.pk_item3_group3);
            mPkItem3Group4=(LinearLayout) findViewById(R.id.pk_item3_group4);
	        
	        // The network call runs off the main thread. If GameManager returns no game, 100 is
	        // sent with null, which shows the error view.
	        new Thread(){
   			// handler is a field initialised with the activity, before onCreate runs, so it is
   			// non-null here; it was created on the main thread, so its messages are handled there.
   			public void run(){
       		HttpChannel httpChannel = HttpChannel.getInstance();
       		Game game=GameManager.getGame(ViewEliminateActivity.this);
       		if(game==null){
       			Message msg=new Message();
       			msg.what=100;
       			msg.obj=null;
       			handler.sendMessage(msg);
       		}
       		else{
       			long gameid=game.getId();
       			// The game id from GameManager is the only request parameter.
       			String httpUrl="http://wx.sportsgame.example/game.do?method=eliminateres&gameid="+gameid;
       			String res = httpChannel.get(httpUrl,null);
       			Log.d("game","url "+httpUrl+" res"+res);
       	// A null or empty body skips parsing and sends the error message from the final else
       	// branch.
       	if (res!=null && !res.isEmpty()) {
			try {
				JSONObject json = new JSONObject(res);
				
				// If RetCode is absent, no message is sent, so the progress view stays and no
				// error is shown.
				if(json.has("RetCode")){
					int errorcode=json.getInt("RetCode");
					if(errorcode==0 ){
						// A UserCount of 0 ends the thread with message 101, which handleMessage
						// treats like 100 with null, showing the error view.
						int count=json.getInt("UserCount");
						  Log.d("game"," count = "+count);
						if(count==0){
							Message msg=new Message();
							msg.what=101;
							msg.obj=null;
							handler.sendMessage(msg);
							return;
						}
						// Any missing key throws JSONException, which drops the rest of the
						// response, is logged and shows the error view. Items already added to
						// itemlist stay there.
						JSONArray jsonarray=json.getJSONArray("data");
						  // Entries keep response order, and that index later decides whether a
						  // row gets a medal icon or a rank number.
						  ArrayList<GameUser> gamelist=new ArrayList<GameUser>();
						for (int i = 0; i < jsonarray.length(); i++) {
							GameUser gu=new GameUser();
							JSONObject tempjsonobj = jsonarray.getJSONObject(i);
							gu.ffUserId=tempjsonobj.getLong("UserId");
							gu.finalScore=tempjsonobj.getInt("finalScore");
							gu.firstStep=tempjsonobj.getLong("FirstStep");
							gu.nickName=tempjsonobj.getString("Nickname");
							gu.headImgUrl=tempjsonobj.getString("HeadImgUrl");
							gamelist.add(gu);
						}
						JSONArray itemarray=json.getJSONArray("itemlist");
						
						
							// Three nested levels are read: items, each with a grouplist, and each
							// group with a userlist. Groups and players are attached in response
							// order, which fixes which grid cell and which slot in it they land
							// in.
							for(int i=0;i<itemarray.length();i++){
								JSONObject itemobj=itemarray.getJSONObject(i);
								GamePkItem item=new GamePkItem();
								item.setStartTime(itemobj.getLong("startTime"));
								item.setEndTime(itemobj.getLong("endTime"));
								item.setDescription(itemobj.getString("description"));
								JSONArray grouplist=itemobj.getJSONArray("grouplist");
								for(int j=0;j<grouplist.length();j++){
										JSONObject groupobj=grouplist.getJSONObject(j);
										GamePkGroup group=new GamePkGroup();
										group.setGroupName(groupobj.getString("GroupName"));
										group.setId(groupobj.getLong("GroupId"));
										JSONArray userlist=groupobj.getJSONArray("userlist");
												for(int k=0;k<userlist.length();k++){
													JSONObject userobj=userlist.getJSONObject(k);
													GamePk gp=new GamePk();
													gp.setNickName(userobj.getString("Nickname"));
													gp.setSteps(userobj.getLong("Steps"));
													gp.setHeadImgUrl(userobj.getString("HeadImgUrl"));
													group.addGamePk(gp);
												}
										item.addPkGroup(group);
									}
								itemlist.add(item);
								}
		
  					Message msg=new Message();
  					msg.what=100;
  					// The user list travels in msg.obj, while the parsed items reach the handler
  					// through the itemlist field.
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
	    		if(msg.what==100 || msg.what==101){
	    			// Both codes carry either a GameUser list or null. A null or empty list shows
	    			// the error view, so the item grid is drawn only when there are users.
	    			ArrayList<GameUser> list=(ArrayList<GameUser>) msg.obj;
	    			if(list!=null && list.size()>0){
	    				
	    				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    				for (int i = 0; i < list.size(); i++) 
	    				{
	    					GameUser gameUser=list.get(i);
	                    	// Inflating with a null parent drops the layout's root params, so
	                    	// explicit MATCH_PARENT width and WRAP_CONTENT height are passed to
	                    	// addView.
	                    	View view = inflater.inflate(R.layout.game_enroll_item, null);
	                    	LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, 
	                            LayoutParams.WRAP_CONTENT);                    	
	                    	initforconvertview(view,gameUser,i);
	                    	mUserContainer.addView(view,params);
	    				}
	    				// Maps item index i and group index j to a cell; for example, the second
	    				// item's third group (i=1, j=2) fills mPkItem2Group3.
	    				LinearLayout[][] hh ={
	    						{mPkItem1Group1,mPkItem1Group2,mPkItem1Group3,mPkItem1Group4},
	    						{mPkItem2Group1,mPkItem2Group2,mPkItem2Group3,mPkItem2Group4},
	    						{mPkItem3Group1,mPkItem3Group2,mPkItem3Group3,mPkItem3Group4},
	    				};
	    				for(int i=0;i<itemlist.size();i++){
	    					GamePkItem item=itemlist.get(i);
	    					for(int j=0;j<item.getGrouplist().size();j++){
	    						GamePkGroup group=item.getGrouplist().get(j);
	    						Log.d("game","i=="+i+" j=="+j);
	    						// Items after the third and groups after the fourth are not drawn.
	    						if(i<3 && j<4){
	    						LinearLayout xx=hh[i][j];
	    						// Each player in the group adds one head_name view, with avatar
	    						// and nickname, stacked in the cell in list order.
	    						for(int k=0;k<group.getPklist().size();k++){
	    							GamePk gp=group.getPklist().get(k);
	    							View view = inflater.inflate(R.layout.head_name, null);
	    							ImageView header=(ImageView) view.findViewById(R.id.header_img);
	    							ImageLoader imageLoader=ImageLoader.getInstance();
	    							// The avatar is requested only for a non-empty URL; otherwise
	    							// the image view keeps what the layout gives it.
	    							if(imageLoader!=null && gp.getHeadImgUrl()!=null && !gp.getHeadImgUrl().isEmpty())
	    								imageLoader.displayImage(gp.getHeadImgUrl(),header, options);
	    							TextView nickname=(TextView) view.findViewById(R.id.nickname);
	    							nickname.setText(gp.getNickName());
	    							LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, 
	    		                            LayoutParams.WRAP_CONTENT);  
	    							xx.addView(view, params);
	    						}
	    					}
	    					}
	    				}
	        			// The list becomes visible only after the rows and the grid are filled.
	        			mDataList.setVisibility(View.VISIBLE);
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
	    * Binds one game_enroll_item row. Positions 0, 1 and 2 get the first, second and third
	    * place icons. Later positions show position+1 as text with the icon hidden, so position 3
	    * shows "4". It then sets the nickname and avatar, and marks the bound user's own row with
	    * meview.
	    */
	   private void initforconvertview(View convertView,GameUser user,int position){
		   ImageView awardimage=(ImageView) convertView.findViewById(R.id.awardimage);
           TextView awardtext=(TextView) convertView.findViewById(R.id.awardtext);
           if(position>=0 && position<=2){
               if(position==0){
            	   awardimage.setImageResource(R.drawable.icon_1st_90x100);
               }
               else if(position==1){
            	   awardimage.setImageResource(R.drawable.icon_2nd_90x100);
               }
               else if(position==2){
            	   awardimage.setImageResource(R.drawable.icon_3rnd_90x100);
               }
           }
           else{
        	   awardtext.setText(""+(position+1));
        	   awardimage.setVisibility(View.INVISIBLE);
           }
          TextView nickname=(TextView) convertView.findViewById(R.id.nickname);
          nickname.setText(user.nickName);
          ImageView header=(ImageView) convertView.findViewById(R.id.header_img);
          ImageLoader imageLoader=ImageLoader.getInstance();
          if(imageLoader!=null && user.headImgUrl!=null && !user.headImgUrl.isEmpty())
        	imageLoader.displayImage(user.headImgUrl,header, options);

          // status is set to 2 right before the check, so here the step container is always shown
          // and its text is firstStep followed by 步. This also writes the shared field that
          // GameRankAdapter reads.
          status=2;
          if (status > 1) {
				LinearLayout stepcontainer = (LinearLayout) convertView
						.findViewById(R.id.step_container);
				stepcontainer.setVisibility(View.VISIBLE);
				TextView stepsview = (TextView) convertView
						.findViewById(R.id.steps_or_score);
				ImageView meview = (ImageView) convertView
						.findViewById(R.id.meview);
				// Compares against the id from User.getBindFFUserId; a match shows meview,
				// otherwise it is GONE and takes no space.
				if (user.ffUserId == User.getBindFFUserId(ViewEliminateActivity.this)) {
					meview.setVisibility(View.VISIBLE);
				} else {
					meview.setVisibility(View.GONE);
				}
				if (status == 2) {
					stepsview.setText(user.firstStep + "步");
				} else if (status >= 3 && status <= 5) {
					stepsview.setText(user.finalScore + "分");
				} else if (status == 6 || status == 7) {
					stepsview.setText(user.firstStep + "步");
				}

			}
	   }
	   
	  /**
	   * ListView adapter over a GameUser list that binds rows like initforconvertview, but it
	   * reuses convertView and reads status without setting it.
	   */
	  class GameRankAdapter extends BaseAdapter{

		  /**
		   * Stored by reference in setList, not copied.
		   */
		  ArrayList<GameUser> list;
		  void setList(ArrayList<GameUser> inlist){
			  	list=inlist;
		  }
		  @Override
			public int getCount() {
			  int size=list!=null?list.size():0;
			  // Caps the row count at 120: 150 users give 120 rows, 30 give 30, and a null list
			  // gives 0.
			  return (size>120)?120:size;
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
                // A new row is inflated only when no recycled view is passed in.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.game_enroll_item, null);
                }
                ImageView awardimage=(ImageView) convertView.findViewById(R.id.awardimage);
                TextView awardtext=(TextView) convertView.findViewById(R.id.awardtext);
                if(position>=0 && position<=2){
                    if(position==0){
                 	   awardimage.setImageResource(R.drawable.icon_1st_90x100);
                    }
                    else if(position==1){
                 	   awardimage.setImageResource(R.drawable.icon_2nd_90x100);
                    }
                    else if(position==2){
                 	   awardimage.setImageResource(R.drawable.icon_3rnd_90x100);
                    }
                }
                else{
                	awardtext.setText(""+(position+1));
                }
               // Read without a null check; position stays below the list size because getCount
               // bounds it.
               GameUser user=list.get(position);
               TextView nickname=(TextView) convertView.findViewById(R.id.nickname);
               nickname.setText(user.nickName);
               ImageView header=(ImageView) convertView.findViewById(R.id.header_img);
               ImageLoader imageLoader=ImageLoader.getInstance();
               if(imageLoader!=null && user.headImgUrl!=null && !user.headImgUrl.isEmpty())
             	imageLoader.displayImage(user.headImgUrl,header, options);

               // When status is above 1, the step text is chosen the same way as in
               // initforconvertview.
               if (status > 1) {
      				LinearLayout stepcontainer = (LinearLayout) convertView
      						.findViewById(R.id.step_container);
      				stepcontainer.setVisibility(View.VISIBLE);
      				TextView stepsview = (TextView) convertView
      						.findViewById(R.id.steps_or_score);
      				ImageView meview = (ImageView) convertView
      						.findViewById(R.id.meview);
      				if (user.ffUserId == User.getBindFFUserId(ViewEliminateActivity.this)) {
      					meview.setVisibility(View.VISIBLE);
      				} else {
      					meview.setVisibility(View.GONE);
      				}
      				if (status == 2) {
      					stepsview.setText(user.firstStep + "步");
      				} else if (status >= 3 && status <= 5) {
      					stepsview.setText(user.finalScore + "分");
      				} else if (status == 6 || status == 7) {
      					stepsview.setText(user.firstStep + "步");
      				}

      			}
				return convertView;
			}
	   }
}

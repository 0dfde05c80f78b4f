/*
 * Fetches the user's daily step rankings for a time window from the rank service on a background
 * thread, saves each row through StepFacade and reports to the caller's Handler. run() builds a
 * GET query from the constructor's user id and start/end times, parses the JSON reply and turns
 * each data entry into a UserDayRank. The Handler receives 126 with the list on RetCode 0, 127 on
 * any other RetCode, 125 when parsing throws, and 103 when the reply is null or empty.
 */
package com.fendaza.watchassistant;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.fendaza.until.HttpChannel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryUserRankThread extends Thread{
	private Handler mHandler;
	private Context mContext;
	private long mFfuserid;
	private long mStartSearchTime;
	private long mEndSearchTime;
	
	public QueryUserRankThread(Handler handler,Context context,long ffuserid,long start,long end){
		mHandler=handler;
		mContext=context;
		mStartSearchTime = start;
		mEndSearchTime= end;
		mFfuserid=ffuserid;
		
	}
	
	@Override
	public void run(){

		    HttpChannel httpChannel =HttpChannel.getInstance();
			String url = "http://wx.watchapp.example/rank.do?method=getuserdayrank&ffuserid="+mFfuserid+"&startSearchTime="+mStartSearchTime+"&endSearchTime="+mEndSearchTime;
			
			String res = httpChannel.get(url, null);
			Log.d("rank", " rank: url "+url+" res "+res);
			if(res != null && !res.isEmpty()){
			JSONObject jsonObj=null;
			try {
				jsonObj=new JSONObject(res);
				if(jsonObj.has("RetCode")){
					int retcode=jsonObj.getInt("RetCode");
					if(retcode == 0){
						ArrayList<UserDayRank> dayrankList = new ArrayList<UserDayRank>();
						JSONArray jsonArray = null;
						// Without a data array, or with an empty one, 126 is still sent, carrying
						// an empty list.
						if(jsonObj.has("data")){
							jsonArray = jsonObj.getJSONArray("data");
							if(jsonArray != null && jsonArray.length() > 0){
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject rankjson = jsonArray.getJSONObject(i);
									UserDayRank userrank = new UserDayRank();
									// The user id is read from each row rather than taken from
									// mFfuserid, so every row is stored under the id the server
									// gave it.
									long ffuserid = rankjson.getLong("UserId");
									long rank=rankjson.getLong("Rank");
								    long steps=rankjson.getLong("Steps");
								    long ranktime=rankjson.getLong("RankTime");
								    long total=rankjson.getLong("Total");
								    userrank.setFfUserId(ffuserid);
								    userrank.setRank(rank);
								    userrank.setRankTime(ranktime);
								    userrank.setSteps(steps);
								    userrank.setTotal(total);
								    dayrankList.add(userrank);
								    // Unlike the province rows, RankTime is stored here without
								    // rounding.
								    StepFacade.addUserDayRank(mContext, rank, steps, ranktime, ffuserid, total);
								    Log.d("rank", "add rank "+rank+" steps "+steps+" rantime "+ranktime+" total "+total);
								}//for
							  }	
						}
						Log.d("rank", "mHandler obtainMessage GETUSERRANK_SUCCESS");
						mHandler.obtainMessage(126,dayrankList).sendToTarget();
					  }
					else{
						mHandler.obtainMessage(127).sendToTarget();
					}
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
				mHandler.obtainMessage(125).sendToTarget();
			}	
			
			}
			else{			//no response from server
				mHandler.obtainMessage(103).sendToTarget();
			}	
			
	}

}

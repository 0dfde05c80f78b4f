/*
 * Fetches daily province rankings for one user and time window from the rank service on a
 * background thread, stores each row locally and reports the outcome to the caller's Handler.
 * run() builds a GET query from the constructor's user id and start/end times, then parses the
 * JSON reply. Each entry in its data array becomes a ProvinceDayRank in the result list and is
 * also handed to StepFacade. The Handler receives 128 with the list on RetCode 0, 129 on any other
 * RetCode, 125 when parsing throws, and 103 when the reply is null or empty.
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

public class QueryProvinceRankThread extends Thread{
	private Handler mHandler;
	private Context mContext;
	private long mFfuserid;
	private long mStartSearchTime;
	private long mEndSearchTime;
	
	public QueryProvinceRankThread(Handler handler,Context context,long ffuserid,long start,long end){
		mHandler=handler;
		mContext=context;
		mStartSearchTime = start;
		mEndSearchTime= end;
		mFfuserid=ffuserid;
		
	}
	
	@Override
	public void run(){

		    HttpChannel httpChannel =HttpChannel.getInstance();
			String url = "http://wx.watchapp.example/rank.do?method=allprovincedayrank&ffuserid="+mFfuserid+"&startSearchTime="+mStartSearchTime+"&endSearchTime="+mEndSearchTime;
			String res = httpChannel.get(url, null);
			Log.d("province", " province rank: url "+url+" res "+res);
			if(res != null && !res.isEmpty()){
			JSONObject jsonObj=null;
			try {
				jsonObj=new JSONObject(res);
				if(jsonObj.has("RetCode")){
					int retcode=jsonObj.getInt("RetCode");
					if(retcode == 0){
						ArrayList<ProvinceDayRank> dayrankList = new ArrayList<ProvinceDayRank>();
						JSONArray jsonArray = null;
						// A missing or empty data array still counts as success: the Handler gets
						// 128 with an empty list.
						if(jsonObj.has("data")){
							jsonArray = jsonObj.getJSONArray("data");
							if(jsonArray != null && jsonArray.length() > 0){
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject rankjson = jsonArray.getJSONObject(i);
									ProvinceDayRank provincerank = new ProvinceDayRank();
									// Each getLong/getString throws JSONException on a missing
									// key, which abandons the whole loop and sends 125, so rows
									// already stored through StepFacade stay stored.
									long provinceid = rankjson.getLong("ProvinceId");
									long activelevel=rankjson.getLong("ActiveLevel");
								    long ranktime=rankjson.getLong("RankTime");
								    long rank=rankjson.getLong("Rank");
								    long likenum=rankjson.getLong("LikeNum");
								    String provincename=rankjson.getString("ProvinceName");
								    
								    provincerank.setActiveLevel(activelevel);
								    provincerank.setProvinceId(provinceid);
								    provincerank.setLikeNum(likenum);
								    provincerank.setRank(rank);
								    provincerank.setRankTime(ranktime);
								    provincerank.setProvinceName(provincename);
								    dayrankList.add(provincerank);
								    Log.d("rank"," add province rank");
								    Log.d("rank","provinceid:"+provinceid+" ranktime:"+ranktime);
								    // The stored rank time is cut down to a multiple of 1000, e.g.
								    // 123456 becomes 123000, while the list entry keeps the raw
								    // value.
								    StepFacade.addProvinceDayRank(mContext, provinceid, provincename, activelevel, (ranktime/1000)*1000, rank, likenum, 0);
								}
								
							  }	
						}
						mHandler.obtainMessage(128,dayrankList).sendToTarget();
					  }
					else{
						mHandler.obtainMessage(129).sendToTarget();
					}
				}
				
			} catch (JSONException e) {
				Log.d("rank"," province rank json error "+e);
				e.printStackTrace();
				mHandler.obtainMessage(125).sendToTarget();
			}	
			
			}
			else{			//no response from server
				mHandler.obtainMessage(103).sendToTarget();
			}	
			
	}

}

/*
 * Gets the user's rank through Helper.getRank off the UI thread and delivers the UserRankResult to
 * the caller's Handler as message 130.
 */
package com.fendaza.watchassistant;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

public class QueryTodayRankThread extends Thread{
	private Handler mHandler;
	private Context mContext;
	
	QueryTodayRankThread(Handler handler,Context context,long ffuserid)
	{
		mHandler=handler;
		mContext=context;
	}
	public void run()
	{
		UserRankResult urr =Helper.getRank(mContext);
		Message msg = new Message();
		msg.what=130;
		msg.obj=urr;
		mHandler.sendMessage(msg);
	}
}

/*
 * Posts a new "moment" (text plus picture names) and builds a local Moments object from the
 * server's reply. Each task copies its inputs into static fields inside a class-wide lock, calls
 * the static postMomentsData, and copies the built moment back into its own field before releasing
 * the lock. onPostExecute then hands the status code and that moment to the callback. The codes
 * are 10 for no network, 30 for a null reply, 1 on success and 0 otherwise. A moment is also
 * stored locally through UserFacade only when the show type is below 1.
 */
package com.fendaza.watchassistant;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.bluefay.android.Callback;
import com.bluefay.core.BLHttp;
import com.bluefay.core.BLLog;
import com.fendaza.until.PhoneUtils;
import com.king.photo.util.Bimp;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONObject;

public class SubmitWriteRecordTask extends AsyncTask<String, Integer, Integer> {

	private static final String TAG = "SubmitWriteRecordTask";

	/**
	 * These static fields are shared by every instance and are only consistent while the
	 * SubmitWriteRecordTask class lock is held.
	 */
	private static Context mContext;
	private Callback mCallback;
	private static Moments mMoments;
	private static ArrayList<String> mPicList;
	private static int mShowType;
	private final Context mTaskContext;
	private final ArrayList<String> mTaskPicList;
	private final int mTaskShowType;
	/**
	 * Stays null unless the post succeeded, because mMoments is reset before each call.
	 */
	private Moments mTaskMoments;

	public SubmitWriteRecordTask(Context context, int showtype, Callback callback, ArrayList<String> piclist) {
		Log.d(TAG, "SubmitWriteRecordTask");

		mTaskContext = context;
		mCallback = callback;
		mTaskShowType = showtype;
		mTaskPicList = piclist;
		
	}

	@Override
	protected Integer doInBackground(String... params) {
		if (!PhoneUtils.isNetAvailable(mTaskContext)) {
			return 10;
		}

		Integer code;
		// The moment text is the first execute argument, so execute must be given at least one
		// string.
		String momenttext = params[0];
		
		String urlstr;

		// A show type of 1 or more selects the second endpoint and adds the show type to the
		// query.
		if(mTaskShowType>=1){
			 urlstr = "http://wx.stepwatch.example/moments2.do?method=addMoment2New&ffUserId="+ User.getBindFFUserId(mTaskContext)+"&showtype="+mTaskShowType;
		}else{
			urlstr = "http://wx.stepwatch.example/moments.do?method=addMomentNew&ffUserId="+ User.getBindFFUserId(mTaskContext);
		}
			
		// The lock stops two tasks from overwriting each other's static inputs or result between
		// the setup and the copy back.
		synchronized (SubmitWriteRecordTask.class) {
			mContext = mTaskContext;
			mShowType = mTaskShowType;
			mPicList = mTaskPicList;
			mMoments = null;
			code = postMomentsData(urlstr, momenttext);
			mTaskMoments = mMoments;
		}
		
		return code;
	}

	protected void onPostExecute(Integer result) {
		BLLog.d("onPostExecute");
		if (mCallback != null) {
			mCallback.run(result, null, mTaskMoments);
		}
	}

	public static Integer postMomentsData(String url, String data) {
		Integer code = 30;
		HttpURLConnection connection = null;
		InputStreamReader in = null;
		String txt_comment=data;
	try {
				
      String pic_item="";
      String pic_array = "";
      // Each picture name becomes {"name":"..."}. A comma follows every item except the one at
      // index Bimp.tempSelectBitmap.size()-1. With names a and b and two selected bitmaps, the
      // result is {"name":"a"},{"name":"b"}.
      for(int j=0;j<mPicList.size();j++){
        String picname=mPicList.get(j);
        int picindex=j;
        Log.d(TAG, "picname:" + picname + "  picindex:" + picindex);
        pic_item = "{\"name\":"+"\""+picname+"\"}";
        if(j == Bimp.tempSelectBitmap.size()-1){
          pic_array = pic_array +pic_item;
          }else{
          pic_array = pic_array +pic_item+",";
          }
      }
      // JSONObject.quote escapes quotes and backslashes in the text, so the text_content value
      // stays valid JSON.
      data = "{\"text_content\":"+JSONObject.quote(data)+","+"\"pic\":"+"["+pic_array+"]}";

      Log.d(TAG, " data:" + data);

      String result = BLHttp.post1(url, data);
    
      if (result == null) {
        return 30;
      }
      Log.d(TAG, "mUrl " + url);
      JSONObject json = new JSONObject(result);
      Log.d(TAG, "json " + json);
      if (json.has("RetCode")) {
        int retcode = json.getInt("RetCode");
        if (0 == retcode) {
          long momentsId = json.getLong("MomentId");
          long create_time = json.getLong("CreateTime");
          // getString throws if any of pic_0 to pic_9 is missing, and that lands in the catch with
          // code 0.
          String pic_0=json.getString("pic_0");
          String pic_1=json.getString("pic_1");
          String pic_2=json.getString("pic_2");
          String pic_3=json.getString("pic_3");
          String pic_4=json.getString("pic_4");
          String pic_5=json.getString("pic_5");
          String pic_6=json.getString("pic_6");
          String pic_7=json.getString("pic_7");
          String pic_8=json.getString("pic_8");
          String pic_9=json.getString("pic_9");
          Moments moments=new Moments();
          moments.moments_id = momentsId;
          moments.text_content=txt_comment;
          // The author fields come from the locally stored user values, not from the reply.
          moments.ff_user_id = User.getBindFFUserId(mContext);
          moments.nick_name = User.getBindNickname(mContext);
          moments.level_up = User.getUserLevel(mContext);
          moments.header_url = User.getHeadImgUrl(mContext);
          moments.create_time= create_time;
                
          // Empty picture slots are skipped, so imageurlList keeps the pic_0 to pic_9 order
          // without gaps.
          if(pic_0!=null&&pic_0!=""&&!pic_0.isEmpty()){
            moments.imageurlList.add(pic_0);
            }
          if(pic_1!=null&&pic_1!=""&&!pic_1.isEmpty()){
            moments.imageurlList.add(pic_1);
            }
          if(pic_2!=null&&pic_2!=""&&!pic_2.isEmpty()){
            moments.imageurlList.add(pic_2);
            }
          if(pic_3!=null&&pic_3!=""&&!pic_3.isEmpty()){
            moments.imageurlList.add(pic_3);
            }
          if(pic_4!=null&&pic_4!=""&&!pic_4.isEmpty()){
            moments.imageurlList.add(pic_4);
            }
          if(pic_5!=null&&pic_5!=""&&!pic_5.isEmpty()){
            moments.imageurlList.add(pic_5);
            }
          if(pic_6!=null&&pic_6!=""&&!pic_6.isEmpty()){
            moments.imageurlList.add(pic_6);
            }
          if(pic_7!=null&&pic_7!=""&&!pic_7.isEmpty()){
            moments.imageurlList.add(pic_7);
            }
          if(pic_8!=null&&pic_8!=""&&!pic_8.isEmpty()){
            moments.imageurlList.add(pic_8);
            }
          if(pic_9!=null&&pic_9!=""&&!pic_9.isEmpty()){
            moments.imageurlList.add(pic_9);
            }

          Log.d("WriteRecord", "momentsId:" + momentsId);
          // Only show types below 1 are saved locally, while every successful post is still
          // returned through mMoments.
          if(mShowType<1){
						UserFacade.addMoments(mContext, moments);
          }
          mMoments = moments;
          code= 1;
        } else {
          Log.d("WriteRecord", "retcode:" + retcode);
          code= 0;
        }
      } else {
        code= 0;
      }

		}catch (Exception e) {
			Log.e("SubmitWriteRecordTask", "post error! msg:" + e.getMessage());
			code = 0;
		} finally {
			if (null != connection) {
				connection.disconnect();
			}
			if (null != in) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return code;
	}
}

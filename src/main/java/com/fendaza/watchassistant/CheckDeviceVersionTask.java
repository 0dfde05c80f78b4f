/*
 * Queries the server for the newest firmware of a device model. When the reply names a download
 * URL, it downloads that firmware into the app's files directory off the UI thread. passRomJson
 * turns the reply into a RomModel; doInBackground checks it, and onPostExecute hands it with the
 * model name to CheckDeviceVersionTaskCallback. Success means the file was fully written; no
 * network, a RetCode other than 1, an empty URL or an I/O error each report false.
 */
package com.fendaza.watchassistant;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.fendaza.until.HttpChannel;
import com.fendaza.until.LogUtil;
import com.fendaza.until.PhoneUtils;
import com.fendaza.watchassistant.version.RomModel;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

public class CheckDeviceVersionTask  extends AsyncTask<Void, Void, Boolean>{

	private static final String TAG = "CheckDeviceVersionTask";
	private String mMacAddress;
	private String mModel;
	private String mVersion;
	private int power;
	private Context mContext;
	private Handler mHandler;
	private CheckDeviceVersionTaskCallback mCheckDeviceVersionTaskCallback;
	/**
	 * Filled by doInBackground; it stays null when the network check fails, and the shown callback
	 * reads it only on success.
	 */
	private RomModel mRomModel;
	CheckDeviceVersionTask(Context context,CheckDeviceVersionTaskCallback checkDeviceVersionTaskCallback,
			String macAddress,String model,String version,int power){
		mContext=context;
		mCheckDeviceVersionTaskCallback=checkDeviceVersionTaskCallback;
		mMacAddress=macAddress;
		mModel=model;
		mVersion=version;
		this.power =power;
	}

		
	@Override
	protected Boolean doInBackground(Void... arg0) {
			Boolean reasult;
		do {
			if (!PhoneUtils.isNetAvailable(mContext)) {
				reasult = false;
				break;
			}
			HttpChannel httpChannel = HttpChannel.getInstance();
			String url="http://api.example/app.do?method=queryrom&devicemac="+mMacAddress+"&model="+mModel+"&version="+mVersion+"&power="+this.power;
			String result =httpChannel.get(url,null);	
			LogUtil.logsync(" CheckDeviceVersionTask  result:"+result);
			mRomModel=passRomJson(result);
			Log.d(TAG," url "+url);
			Log.d(TAG," model "+mModel +" mMacAddress "+mMacAddress +" rom check res "+result);
			// passRomJson never returns null, so this check is reached after any reply.
			if(mRomModel.getRetCode()!=1){
				reasult = false;
				break;
			}
			String url_rom=mRomModel.getUrl();
			if(url_rom==null||url_rom.isEmpty())
			{
				reasult = false;
				break;
			}
			// The file name comes from model and server version, e.g. model W1 and version 12 give
			// W1_12.bin, so downloading the same version again overwrites the earlier file.
			String romFileName = mModel+"_"+mRomModel.getVersion()+".bin";
			String romFileName_fullpath = mContext.getFilesDir().getAbsolutePath() + "/" + romFileName;
			InputStream input = null;
			OutputStream output = null;
		    int count;  
			try {
				URL urlURL = new URL(HttpChannel.serverUrl(mRomModel.getUrl()));
				URLConnection conexion = urlURL.openConnection();
				// The content length is only logged; the loop below copies 1024-byte chunks until
				// read returns -1.
				int lenghtOfFile = conexion.getContentLength();
				Log.d(TAG,"query size-" + lenghtOfFile+" rom url "+mRomModel.getUrl());
				 input = new BufferedInputStream(urlURL.openStream());
				 output = new FileOutputStream(romFileName_fullpath);
				 byte data[] = new byte[1024];  
				Log.d(TAG," will download rom fullpath "+romFileName_fullpath);
				while ((count = input.read(data)) != -1) {  
					 output.write(data, 0, count);
			     }  
				Log.d(TAG,"download rom ok");
				output.flush();
			    output.close();  
				input.close();
			} catch (IOException e) {
				Log.d(TAG,"download rom error "+e);
				closeQuietly(output);
				closeQuietly(input);
				// output is non-null only once the file has been opened, so a partly written file
				// is deleted, while a failure before opening leaves any existing file alone.
				if (output != null) {
					new File(romFileName_fullpath).delete();
				}
				reasult = false;
				break;
			}   
			reasult = true;
		} while (false);
		return reasult;		
	}
	/**
	 * Ignores a null stream and any error from close, so cleanup on the error path cannot throw.
	 */
	private static void closeQuietly(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (IOException ignored) {
		}
	}
	/**
	 * A missing RetCode becomes 0. Info fields are read only when RetCode is 1, each only if
	 * present. Any exception while parsing is swallowed, returning the model with whatever fields
	 * were set so far.
	 */
	RomModel passRomJson(String romJson){
		RomModel rommodel=new RomModel ();
		try {
			
			JSONObject romJsonObject=new JSONObject(romJson);
			if(romJsonObject.has("RetCode")){
				Log.d(TAG,"RetCode check ok");
				rommodel.setRetCode(romJsonObject.getInt("RetCode"));
				if(rommodel.getRetCode()==1){
					Log.d(TAG,"getRetCode() == 0 check ok");
					if(romJsonObject.has("Info")){
						Log.d(TAG,"Info check ok");
						JSONObject Info=romJsonObject.getJSONObject("Info");
						if(Info.has("Version")){
							rommodel.setVersion(Info.getInt("Version"));
						}
						if(Info.has("Url")){
							rommodel.setUrl(Info.getString("Url"));
						}
						if(Info.has("RomDesc")){
							rommodel.setDesc(Info.getString("RomDesc"));
						}
						if(Info.has("CreateTime")){		
							rommodel.setCreatetime(Info.getString("CreateTime"));
						}
					}

				}										
			}else{
				rommodel.setRetCode(0);
			}
						
		} catch (Exception e) {		
		}
		return rommodel;
	}
	@Override
	protected void onPostExecute(Boolean result) {
		Log.d(TAG,"result: "+ result);
		if (mCheckDeviceVersionTaskCallback != null) {
			mCheckDeviceVersionTaskCallback.run(result,mRomModel,mModel);
		}
	}
	public interface CheckDeviceVersionTaskCallback {
		public void run(boolean sucess,RomModel rommodel,String model);
	}

}

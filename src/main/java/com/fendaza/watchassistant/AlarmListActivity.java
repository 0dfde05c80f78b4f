/*
 * Shows the watch's alarms. On creation it shows a progress dialog, asks the Bluetooth layer to
 * connect with reason 109, and waits for an ALARM_READ_OK broadcast, then binds the list held by
 * AlarmManager. Tapping a row opens AlarmActivity2 for that position. When that returns RESULT_OK,
 * the adapter is refreshed from AlarmManager's list. The adapter field is shared: the receiver
 * creates it, and onActivityResult only updates it once it exists.
 */
package com.fendaza.watchassistant;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.fendaza.myview.TranslucentBarsMethod;

import java.util.ArrayList;

public class AlarmListActivity extends Activity implements View.OnClickListener {
	private ProgressDialog mLoadingDialog=null;
	private ListView list_data;
	private ImageView alarm_list_reback;
	/**沉浸式状态栏。*/
    private LinearLayout alarm_list;
	 /**
	  * Every broadcast dismisses the loading dialog. ALARM_READ_OK binds a fresh adapter, or
	  * toasts that no alarm is set when the list is null or empty. Any other action toasts a read
	  * failure.
	  */
	 private final BroadcastReceiver mLocalReceiver=new BroadcastReceiver() {
	    	
			@Override
			public void onReceive(Context arg0, Intent arg1) {
				if(arg1!=null){
					if(arg1.getAction().equals("com.fendaza.watchassistant.ALARM_READ_OK")){
			    		if(mLoadingDialog!=null)
			    			mLoadingDialog.dismiss();
			    		AlarmManager mAlarmManager=AlarmManager.getInstance();
			    		ArrayList<Alarm2> list=mAlarmManager.getList();
			    		if(list!=null&&list.size()!=0){
			    			adapter=new AlarmItemAdapter(AlarmListActivity.this, list);
			    			list_data.setAdapter(adapter);
			    			list_data.setVisibility(View.VISIBLE);
			    		}else{
			    			Toast.makeText(AlarmListActivity.this, "没有设置闹钟", Toast.LENGTH_LONG).show();
			    		}	    		
			    	}else{
			    		if(mLoadingDialog!=null)
							mLoadingDialog.dismiss();
			    		Toast.makeText(AlarmListActivity.this, "闹钟读取失败", Toast.LENGTH_LONG).show();
			    	}
				}
			}
		};
	    private static IntentFilter makeLocalIntentFilter() {
	        final IntentFilter intentFilter = new IntentFilter();
	        intentFilter.addAction("com.fendaza.watchassistant.ALARM_READ_OK");
	        return intentFilter;
	    }
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_list);
		/**沉浸式状态栏。*/
        alarm_list = (LinearLayout)findViewById(R.id.alarm_list);
        TranslucentBarsMethod.initSystemBar(this,alarm_list,R.color.titlebgcolor);
		list_data=(ListView)findViewById(R.id.list_data);
		alarm_list_reback = (ImageView)findViewById(R.id.alarm_list_reback);
		alarm_list_reback.setOnClickListener(this);
		list_data.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index,
					long id) {
				Intent i=new Intent();
				// The id is the adapter position, so AlarmActivity2 receives the list position
				// rather than the alarm's own index field.
				i.putExtra("index", (int)id);
				i.setClass(AlarmListActivity.this, AlarmActivity2.class);
				
				startActivityForResult(i,1500);
				
			}
		});
		AlarmManager mAlarmManager=AlarmManager.getInstance();
		ArrayList<Alarm2> list=mAlarmManager.getList();
		// Hides the list when nothing is cached; only the receiver makes it visible again, once a
		// non-empty list arrives.
		if(list==null||list.isEmpty()){
			list_data.setVisibility(View.GONE);
		}
		mLoadingDialog=new ProgressDialog(AlarmListActivity.this);
    	mLoadingDialog.setMessage("正在读取信息");
    	// Touches outside do not close the dialog; the receiver or onDestroy closes it.
    	mLoadingDialog.setCanceledOnTouchOutside(false);
    	mLoadingDialog.show();
    	BluetoothLeManager.getInstance().connectWithReason(109, "");
    	registerReceiver(mLocalReceiver, makeLocalIntentFilter());
	}
	AlarmItemAdapter adapter;
	@Override
	protected void onDestroy() {
		// Closes a still-showing dialog before the window goes away, then unregisters the receiver
		// that onCreate registered.
		if(mLoadingDialog!=null&&mLoadingDialog.isShowing())
			mLoadingDialog.dismiss();
		super.onDestroy();
		unregisterReceiver(mLocalReceiver);
	}
	@Override
	public void onClick(View v) {
		if(alarm_list_reback==v){
			finish();
		}
		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if(1500==requestCode&&resultCode==RESULT_OK){
			Log.d("alarm", "result ok for set alarm");
			// Without an adapter, meaning no successful read has happened yet, the result is
			// ignored.
			if(adapter!=null){
				AlarmManager mAlarmManager=AlarmManager.getInstance();
				adapter.update(mAlarmManager.getList());
				adapter.notifyDataSetChanged();
			}
		}
	}
}

/*
 * Lists the watch devices saved in the local LitePal table and lets the user switch the active
 * device, unbind one, or open the scan screen to add one. Switching or unbinding the currently
 * bound device first uploads any cached step records for its MAC. The upload callback then
 * continues in setDevicesStutas. Switching clears local sport and sleep tables and returns the
 * chosen MAC to the caller. Unbinding runs an UnBindThread whose outcome arrives at the Handler as
 * message 136 or 137. Clicks, the callback and the Handler share mType, mSelectFastFoxDevice,
 * mCurrentMac and mLoadingDialog, so the click handlers must set them before the upload or unbind
 * starts.
 */
package com.fendaza.watchassistant;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fendaza.model.DaySleepDetailData;
import com.fendaza.model.DaySportsData;
import com.fendaza.model.Daysleepdata;
import com.fendaza.model.Detaildata;
import com.fendaza.model.FastFoxDevice;
import com.fendaza.model.Hourdata;
import com.fendaza.myview.TranslucentBarsMethod;
import com.fendaza.until.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

/**绑定设备界面
 * 
 *
 */
@SuppressLint("HandlerLeak") public class DeviceListActivity extends Activity {
    private Context mContext = null;
    /**
     * Request code for the scan screen; onActivityResult reloads the list only for this code with
     * RESULT_OK.
     */
    public final int REQUEST_BINDDEVICE = 1000;
    
    ListView devicelist;
    DeviceListAdapter adapter;
    private LinearLayout devices_list_linear;
    private ImageView device_list_reback;
    
    /**
     * MAC of the device currently bound in User storage, used to mark the selected row and to
     * decide whether step data must be uploaded first.
     */
    private String mCurrentMac = "";
	/**
	 * Device the user last tapped or chose to remove; read later by the upload callback and by
	 * setDevicesStutas when switching.
	 */
	private FastFoxDevice mSelectFastFoxDevice = null;
	private List<FastFoxDevice> mFastFoxDevicesList;
	
	/**
	 * Stays -1 until a row click or the unbind button sets it; the asynchronous step-upload
	 * callback reads it to choose between unbind and switch.
	 */
	private int mType = -1;
	private static final int UNBIND_DEVICES = 0;
	private static final int CHANGE_DEVICES = 1;
	/**
	 * Progress dialog shared by the click handlers, UploadStepData and the Handler; it is nulled
	 * after each dismissal so a later message skips it.
	 */
	private ProgressDialog mLoadingDialog = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list);
        
        LogUtil.logsync("==== DeviceListActivity onCreate ====");
        devices_list_linear = (LinearLayout) findViewById(R.id.devices_list_linear);
        TranslucentBarsMethod.initSystemBar(this,devices_list_linear,R.color.titlebgcolor);
        
        mContext = this;
        
        device_list_reback = (ImageView) findViewById(R.id.device_list_reback);
        device_list_reback.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DeviceListActivity.this.finish();
			}
		});
        
        mCurrentMac = User.getBindMac(this);
        LogUtil.logsync("mCurrentMac:"+mCurrentMac);
        
        devicelist = (ListView) findViewById(R.id.device_list);
        
        // Loads every saved device; the adapter reads this same list, so rows removed from it by
        // the Handler disappear after notifyDataSetChanged.
        mFastFoxDevicesList = DataSupport.findAll(FastFoxDevice.class);
        adapter = new DeviceListAdapter();
        devicelist.setAdapter(adapter);
        devicelist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	        public void onItemClick(AdapterView<?> parent, View view, int pos,long id) {
				mLoadingDialog = new ProgressDialog(DeviceListActivity.this);
		        mLoadingDialog.setMessage("正在上传数据到云端……");
		        mLoadingDialog.setCanceledOnTouchOutside(false);
		        mLoadingDialog.show();
				
				// Switching always passes the current MAC onward, but the CHANGE_DEVICES branch of
				// setDevicesStutas ignores that argument and takes the MAC from
				// mSelectFastFoxDevice.
				mType = CHANGE_DEVICES;
				
				mSelectFastFoxDevice = mFastFoxDevicesList.get(pos);
				// With no bound device there are no steps to attribute to a MAC, so the switch
				// happens immediately without an upload.
				if(mCurrentMac==null || mCurrentMac.isEmpty() || mCurrentMac ==""){
					setDevicesStutas(mCurrentMac,mType);
				}else{
					UploadStepData(mCurrentMac,mType);
				}
	        }
         });
  
        LinearLayout addnew = (LinearLayout) findViewById(R.id.add_new);
        addnew.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent scanIntent = new Intent();
				scanIntent.setClass(DeviceListActivity.this, DeviceScanActivity.class);  
	        	DeviceListActivity.this.startActivityForResult(scanIntent, REQUEST_BINDDEVICE);
			}
		});
	}
	
	/**
	 * After a successful scan the bound MAC may have changed, so both the MAC and the device list
	 * are reread and a fresh adapter replaces the old one.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if(requestCode == REQUEST_BINDDEVICE){
				mCurrentMac = User.getBindMac(this);
				LogUtil.logsync(" DeviceListActivity onActivityResult REQUEST_BINDDEVICE mCurrentMac:"+mCurrentMac);
				
				mFastFoxDevicesList = DataSupport.findAll(FastFoxDevice.class);
		        adapter = new DeviceListAdapter();
		        devicelist.setAdapter(adapter);
			}
		}
	}
	
	private class DeviceListAdapter extends BaseAdapter {
    	
        public int getCount() {
        	// A null list yields zero rows instead of throwing.
        	return (mFastFoxDevicesList != null)?mFastFoxDevicesList.size():0;
        }
        
        public Object getItem(int item) {
            return (mFastFoxDevicesList != null)?mFastFoxDevicesList.get(item):null;
        }
        
        public long getItemId(int id) {
            return id;
         }
    	
       public View getView(final int position, View convertView, ViewGroup parent) {
             // Recycled rows reuse their ViewHolder from the tag, so the findViewById lookups run
             // only when a row is first inflated.
             View v=convertView;
             ViewHolder holder;
             LayoutInflater inflater=(LayoutInflater)getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
             
             if(convertView==null){
            	 holder=new ViewHolder();
            	 v = inflater.inflate(R.layout.binddevice_item,null);
            	 holder.device_serial=(TextView)v.findViewById(R.id.device_serial);
            	 holder.device_type=(TextView)v.findViewById(R.id.device_type);
            	 holder.is_selected=(ImageView)v.findViewById(R.id.is_selected);
            	 holder.remove_btn=(TextView)v.findViewById(R.id.remove_btn);
            	 
            	 v.setClickable(false);
            	 v.setTag(holder);
             }
             else
            	 holder = (ViewHolder)v.getTag();
             
             holder.device_serial.setText(mFastFoxDevicesList.get(position).getMac());
             // The check mark shows only on the row whose MAC equals the bound MAC; the else
             // branch hides it so a recycled row does not keep a stale mark.
             if(mCurrentMac != null && mCurrentMac.equals(mFastFoxDevicesList.get(position).getMac())){
            	 holder.is_selected.setVisibility(View.VISIBLE);
             }else{
            	 holder.is_selected.setVisibility(View.INVISIBLE);
             }
             
             // The listener is reset on every bind because a recycled row would otherwise keep the
             // position of the item it showed before.
             holder.remove_btn.setOnClickListener(new View.OnClickListener() {
 				
 				@Override
 				public void onClick(View v) {
 					mSelectFastFoxDevice = mFastFoxDevicesList.get(position);
 					
 					createDialog(DeviceListActivity.this, position).show();
 				} 
 			 });
             
             String model = mFastFoxDevicesList.get(position).getDeviceType();
             // The device type code picks the label; KW9 and KWA share one label, and any unlisted
             // code gets the generic device label.
             if(model.equalsIgnoreCase("KW2")){
             	holder.device_type.setText(DeviceListActivity.this.getString(R.string.fastfox_watch));
             }else if(model.equalsIgnoreCase("KS2")){
             	holder.device_type.setText(DeviceListActivity.this.getString(R.string.fastfox_bracelet));
             }else if(model.equalsIgnoreCase("KS0")){
             	holder.device_type.setText(DeviceListActivity.this.getString(R.string.xiaot_shoes));
             }else if(model.equalsIgnoreCase("KW9")){
             	holder.device_type.setText(DeviceListActivity.this.getString(R.string.fastfox_didi));
             }else if(model.equalsIgnoreCase("KWA")){
              	holder.device_type.setText(DeviceListActivity.this.getString(R.string.fastfox_didi));
             }else{
             	holder.device_type.setText(DeviceListActivity.this.getString(R.string.fastfox_devices));
             }
             
             return v;
        }
       
       
	}

	class SubmitStepDataCallback implements SubmitDataTask.SubmitDataCallback  {
		@Override
		public void run(ArrayList<Steps> stepList) {
			// On unbind, the upload path is only reached when the selected MAC equals the bound
			// one, so both choices name the same device there; on switch, the MAC is passed but
			// not used.
			setDevicesStutas(mType == UNBIND_DEVICES ? mSelectFastFoxDevice.getMac() : mCurrentMac,mType);
		}        		
	}

	public class ViewHolder{
		 TextView device_serial;
		 TextView device_type;
		 ImageView is_selected;
		 TextView remove_btn;
	 }
	 
	 
	/**
	 * Builds the per-row options dialog. Its first button only dismisses. The unbind button either
	 * uploads steps first for the bound device or unbinds another device at once.
	 */
	public Dialog createDialog(Context context,final int position) {  
	        View v = LayoutInflater.from(context).inflate(R.layout.devices_dialog, null);  
	        LinearLayout layout = (LinearLayout) v.findViewById(R.id.devices_dialog_view);  
	        final TextView cancel = (TextView) v.findViewById(R.id.alter_devicesname);  
	        final TextView unblind_devices = (TextView) v.findViewById(R.id.unblind_devices);  
	        final Dialog devicesgDialog = new Dialog(context, R.style.devices_dialog);
	        devicesgDialog.setCancelable(true);
	        devicesgDialog.setContentView(layout, new   
	                LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));  
	    
	        cancel.setOnClickListener(new View.OnClickListener() {

	        @Override  
	            public void onClick(View v) {  
	                    devicesgDialog.dismiss();  
	            }  
	         });  
	         
	        unblind_devices.setOnClickListener(new View.OnClickListener() {  
		        @Override  
		            public void onClick(View v) {  
		                    devicesgDialog.dismiss();  
		                    
		                    mLoadingDialog = new ProgressDialog(DeviceListActivity.this);
		                    mLoadingDialog.setMessage("正在上传数据到云端……");
		                    mLoadingDialog.setCanceledOnTouchOutside(false);
		                    mLoadingDialog.show();
		                    
		        			mSelectFastFoxDevice = mFastFoxDevicesList.get(position);
		        			String selectDeviceMac = mSelectFastFoxDevice.getMac();
		        			// Only the bound device can have cached steps stored under it, so only
		        			// that case goes through UploadStepData before the unbind request.
		        			if(selectDeviceMac.equals(mCurrentMac)){
		        				mType = UNBIND_DEVICES;
		        				UploadStepData(mCurrentMac,mType);
		        			}else{
		        				mType = UNBIND_DEVICES;
		        				setDevicesStutas(selectDeviceMac,mType);
		        			}
		            }  
		         });  
	        return devicesgDialog;  
	  }
	 
	 private Handler handler = new Handler(){
		 @Override
		 public void handleMessage(Message msg) {
			 // 136: unbind succeeded, 137: unbind failed
			 if(msg.what == 136){
				 LogUtil.logsync(" DeviceListActivity UNBINDDEVICE_SUCCESS");
				 if(mLoadingDialog != null)//关闭进度条
			     {
			       	 mLoadingDialog.dismiss();
			       	 mLoadingDialog = null;
			     }
				 String mac = (String) msg.obj;
				 Toast.makeText(DeviceListActivity.this, DeviceListActivity.this.getString(R.string.unbind_success)+mac, Toast.LENGTH_SHORT).show();
				 // Removes the first entry with the unbound MAC and stops, so the loop index never
				 // runs past the shortened list.
				 for(int i=0;i<mFastFoxDevicesList.size();i++){
					 FastFoxDevice d = mFastFoxDevicesList.get(i);
					 if(d.getMac().equals(mac)){
						 mFastFoxDevicesList.remove(i);
						 adapter.notifyDataSetChanged();
						 break;
					 }
				 }
				 // Compares against the MAC stored in User rather than the field. Only when the
				 // bound device itself was unbound are local data cleared, the clear-device
				 // broadcast sent, and the server told to set an empty current MAC for this user.
				 // The stored MAC is then reset to empty.
				 if(mac.equals(User.getBindMac(DeviceListActivity.this))) { 
					 ClearData();
					 
					 Intent intent = new Intent("com.fendaza.watchassistant.CLEAR_CURRENT_DEVICE");
					 sendBroadcast(intent);
					 
					 //清除服务器端数据
						 LogUtil.logsync(" DeviceListActivity CommonServerThread mac:"+mCurrentMac);
						 String url = "http://api.watchvendor.example/register.do?method=appsetcurrentmac&devicemac=&ffuserid="
								 		+ User.getBindFFUserId(mContext);
						 CommonServerGetThread t = new CommonServerGetThread(url,handler);
						 t.start();	
					 
					 User.setBindMac(mContext, "");
				 }
			 } else if(msg.what == 137){
				 if(mLoadingDialog != null)//关闭进度条
			     {
			       	 mLoadingDialog.dismiss();
			       	 mLoadingDialog = null;
			     }
				 Integer errcode = (Integer)msg.obj;
				 // An error code of 5 shows the success text instead of the failure text; every
				 // other code shows the failure text.
				 if(errcode == 5){
					 Toast.makeText(DeviceListActivity.this, DeviceListActivity.this.getString(R.string.unbind_success), Toast.LENGTH_SHORT).show();
	        	 }else{
	        		 Toast.makeText(DeviceListActivity.this, DeviceListActivity.this.getString(R.string.unbind_failed), Toast.LENGTH_SHORT).show();
	        	 }
			 }
		 }
	 };

    /**
     * For UNBIND_DEVICES the result arrives later on the Handler. For CHANGE_DEVICES the work is
     * synchronous: local data are cleared, the dialog is closed, and the selected MAC is returned
     * under the "mac" extra with RESULT_OK before the activity finishes.
     */
    private void setDevicesStutas(String mac, int type){
    	switch (type) {
		case UNBIND_DEVICES:
			UnBindThread unthread = new UnBindThread(this,handler,User.getBindFFUserId(this),mac);
        	unthread.start();
			break;
		case CHANGE_DEVICES:
			ClearData();
			
			if(mLoadingDialog != null)//关闭进度条
		     {
		       	 mLoadingDialog.dismiss();
		       	 mLoadingDialog = null;
		     }
			
			//切换绑定设备 
			mCurrentMac = mSelectFastFoxDevice.getMac();
			
			Intent intent = new Intent();  
			intent.putExtra("mac", mCurrentMac);  
	        DeviceListActivity.this.setResult(RESULT_OK, intent);  
	        DeviceListActivity.this.finish();
			
			break;
		default:
			break;
		}
    }
    
    /**
     * Reads all cached step records. If there are any, it relabels the already-shown dialog and
     * submits them for the given MAC, with SubmitStepDataCallback resuming the switch or unbind
     * afterwards. With none, it continues at once with the same MAC and type.
     */
    public void UploadStepData(String mac, int type){
    	LogUtil.logsync("==== DeviceListActivity UploadStepData ====");
    	LogUtil.logsync(" DeviceListActivity mac:"+mac);
    	
    	// The dialog is set on mLoadingDialog here, so callers must create and show it beforehand,
    	// as both click handlers do.
    	ArrayList<Steps> steplist = StepFacade.getAllStepsListAlone(this);
		if(steplist != null && steplist.size() > 0){								
			LogUtil.logsync("parseCacheData praseDataThread steplist size:"+steplist.size());
			mLoadingDialog.setMessage(getString(R.string.unbinding));
	        mLoadingDialog.setCanceledOnTouchOutside(false);
	        mLoadingDialog.show();
			
			SubmitStepDataCallback callback = new SubmitStepDataCallback();
			String url = "http://api.watchvendor.example/appsubmit.do?method=submitstep&devicemac=" + mac;
			SubmitDataTask task = new SubmitDataTask(this,steplist,url,callback,null);
			task.execute();
		}else{
			setDevicesStutas(mac,type);
		}
    }
    
    /**
     * Wipes the device data held by User plus all five LitePal sport and sleep tables, so data
     * from one device never shows up under another.
     */
    private void ClearData(){
		LogUtil.logsync("==== ClearData ====");
		User.clearDeviceData(this);
		DataSupport.deleteAll(DaySportsData.class);
		DataSupport.deleteAll(Detaildata.class);
		DataSupport.deleteAll(Hourdata.class);
		DataSupport.deleteAll(Daysleepdata.class);
		DataSupport.deleteAll(DaySleepDetailData.class);
	}
}

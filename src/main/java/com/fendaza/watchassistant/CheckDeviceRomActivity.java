/*
 * Shows whether newer firmware exists for the bound watch and lets the user trigger a server
 * check. onCreate reconnects a bound device over Bluetooth LE when the adapter is on. onResume
 * restores the last cached result (server version, description, update flag) from User and finds
 * the bound device among the FastFoxDevice rows stored with LitePal. The check runs
 * CheckDeviceVersionTask, whose callback updates both the cached values and the screen.
 */
package com.fendaza.watchassistant;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fendaza.model.FastFoxDevice;
import com.fendaza.myview.TranslucentBarsMethod;
import com.fendaza.watchassistant.version.RomModel;

import java.util.Date;
import java.util.List;

import org.litepal.crud.DataSupport;

public class CheckDeviceRomActivity  extends Activity {
	/**
	 * Set in onResume only when a stored device matches the bound MAC; while it is null the check
	 * button only shows a toast.
	 */
	private FastFoxDevice mCurrentDevice = null;
	private Context mContext;
	private BluetoothAdapter mBluetoothAdapter;
	private  BluetoothLeManager  leManager;
	private int version=0;
	private String descr="";
	/**
	 * True when a newer firmware was found; it switches the button from starting a check to only
	 * logging.
	 */
	private boolean isHaveRom = false;
	private LinearLayout progress_container=null;
	private LinearLayout rom_infor_container=null;
	private Button update_rom_bt=null;
	private TextView  rom_vertion=null;
	private TextView  rom_descr=null;
	private ImageView device_rom_reback=null;
	private LinearLayout device_rom_ll=null;
	private static final String TAG = "CheckDeviceRomActivity";
	/**
	 * Success here means the task also downloaded the firmware file. The returned version is
	 * compared with the cached server version: with 5 cached, a returned 6 is stored and raises
	 * the update flag, while a returned 5 clears it. The query time is saved in milliseconds and
	 * the sure-update flag is reset. On failure that flag is set to true instead. In both cases
	 * the spinner is hidden and the info panel shown.
	 */
	private CheckDeviceVersionTask.CheckDeviceVersionTaskCallback mCheckDeviceVersionTaskCallback=new CheckDeviceVersionTask.CheckDeviceVersionTaskCallback(){

		@Override
		public void run(boolean sucess,RomModel rommodel,String model) {
			if (sucess) {
				User.setDeviceModel(mContext,model );
				Log.d(TAG,"model:"+model+"  rommodel.getVersion():"+rommodel.getVersion());
				version=rommodel.getVersion();
				descr=rommodel.getDesc();
				if(version>User.getDeviceServerVersion(mContext)){
					User.setDeviceServerVersion(mContext, rommodel.getVersion());
					rom_vertion.setText("检测到新的设备固件，版本："+version);
					update_rom_bt.setText("升级固件");
					isHaveRom=true;
				}else{
					isHaveRom=false;
					rom_vertion.setText("您当前的设备固件已更新到最新，版本："+mCurrentDevice.getVer());
				}
				User.setHaveUpdateRomFlag(mContext, isHaveRom);
				long now = (new Date()).getTime();
				User.setQueryServerTime(mContext, now);
				User.setIsSureUpdateRomFlag(mContext, false);
				User.setRomDesc(mContext,descr);
				if(descr!=null){
					rom_descr.setText(descr);
				}else{
					rom_descr.setText("");
				}
				Log.d(TAG,"CheckDeviceVersionTaskCallback sucess");		
			} else {
				Log.d(TAG,"CheckDeviceVersionTaskCallback failed");
				User.setIsSureUpdateRomFlag(mContext, true);
			} 
			progress_container.setVisibility(View.GONE); 	
			rom_infor_container.setVisibility(View.VISIBLE); 	
		} 
	};
	private Handler handler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.device_rom);
		device_rom_ll= (LinearLayout) findViewById(R.id.device_rom_ll);
		TranslucentBarsMethod.initSystemBar(CheckDeviceRomActivity.this,device_rom_ll,R.color.titlebgcolor);	
		mContext = this;       	
     	final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        leManager =BluetoothLeManager.getInstance(mContext);
        // Nothing is attempted when no device is bound or Bluetooth is off.
        if(leManager.isBinded()&&mBluetoothAdapter.isEnabled()){
        	Contant.isSyncData=false;
        	leManager.connectWithReason(100, "");
        	handler.sendEmptyMessageDelayed(7777, 1000*15);
        }
        
		progress_container=(LinearLayout) findViewById(R.id.progress_container);
		rom_infor_container=(LinearLayout) findViewById(R.id.rom_infor_container);
		update_rom_bt=(Button) findViewById(R.id.update_rom_bt);
		rom_vertion=(TextView) findViewById(R.id.rom_vertion);
		rom_descr=(TextView) findViewById(R.id.rom_descr);
		device_rom_reback=(ImageView) findViewById(R.id.device_rom_reback);
		device_rom_reback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		update_rom_bt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Log.d(TAG,"  update_rom_bt onClick isHaveRom:"+isHaveRom);
				// With an update already flagged the button only logs. Otherwise it swaps the info
				// panel for the spinner until the callback swaps them back.
				if(isHaveRom){
					Log.d(TAG,"  sendBroadcast HAVE_ROM_UPDATE");
				}else{
					if(mCurrentDevice!=null){
						progress_container.setVisibility(View.VISIBLE); 	
						rom_infor_container.setVisibility(View.GONE); 	
		                Log.d(TAG,"new CheckDeviceVersionTask");
						// The device's MAC, type, firmware version and battery level become the
						// server query parameters.
						new CheckDeviceVersionTask(mContext, mCheckDeviceVersionTaskCallback,
								mCurrentDevice.getMac(), mCurrentDevice.getDeviceType(), mCurrentDevice.getVer()+"" ,mCurrentDevice.getBattery()).execute();
					}else{
						Toast.makeText(mContext, "请绑定设备", Toast.LENGTH_SHORT).show();
					}		
				}			
			}
		});
	}
	@Override 
	protected void onResume() { 
		super.onResume(); 
		String mac =  User.getBindMac(this);
		Log.d(TAG,"getBindMac:"+mac);
		// The MAC match ignores case and the first matching row wins; when none matches,
		// mCurrentDevice keeps its previous value.
		List<FastFoxDevice> fastfoxDevicesList=DataSupport.findAll(FastFoxDevice.class);
		for(int i=0;i<fastfoxDevicesList.size();i++)
		{
		  FastFoxDevice fastfoxDeviceItemt=fastfoxDevicesList.get(i);
		  if(mac.equalsIgnoreCase(fastfoxDeviceItemt.getMac()) ){
		
			  mCurrentDevice=fastfoxDeviceItemt;
			  break;
		  }
		}	
		// The screen is rebuilt from cached values on every resume, so an earlier check's result
		// shows without a new query; version 0 is shown when no device is known.
		version=User.getDeviceServerVersion(mContext);
		descr=User.getRomDesc(mContext);
		isHaveRom = User.getHaveUpdateRomFlag(mContext);
		if(isHaveRom){
			
			update_rom_bt.setText("升级固件");
			rom_vertion.setText("检测到新的设备固件，版本："+version);
		}else{
			
			update_rom_bt.setText("检查固件");
			if(mCurrentDevice!=null)
			    rom_vertion.setText("您当前的设备固件已更新到最新，版本："+mCurrentDevice.getVer());
			else
				rom_vertion.setText("您当前的设备固件已更新到最新，版本："+0);
		}
		if(descr!=null){
			rom_descr.setText(descr);
		}else{
			rom_descr.setText("");
		}
	}	
}

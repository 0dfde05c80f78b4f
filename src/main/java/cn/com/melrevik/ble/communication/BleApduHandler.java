/*
 * Abstract base for sending APDU data over a BLE GATT link. A subclass supplies the GATT callback,
 * and the caller sets the context and remote address before calling connect(), which opens the
 * link and blocks on a shared lock until onServicesDiscovered wakes it or the timeout passes. The
 * inner callback runs on the Bluetooth callback thread, sets the link and discovery flags, finds
 * the data characteristic, enables its notifications and tears down all state when the link drops.
 * writeCharacteristic sends through that characteristic, and each makeLogger message also goes out
 * as a broadcast when a context is set.
 */
package cn.com.melrevik.ble.communication;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;

import cn.com.melrevik.script.ApduHandler;
import cn.com.melrevik.util.FM_Bytes;
import cn.com.melrevik.util.log.FMLog;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * <p>描述：针对Ble协议的封装底层实现类，此类为抽象类</p>
 * 
 */
public abstract  class BleApduHandler implements ApduHandler{
	
	private static final String TAG = "BleApduHandler";
	
	// 0代表简单信包模式，1代表多信包模式
	public static final int MODE_WINDOWS_SINGLE = 0;
	public static final int MODE_WINDOWS_MULTIPLE = 1;
	
	/**
	 * Reported by isConnect(); set only at the end of a successful connect() and cleared by
	 * close() or a link-drop event.
	 */
	private boolean isConnected = false;
	private String remoteAddress = null;
	private FMLog logger = null;
	
	private BluetoothGatt bluetoothGatt = null;
    private BluetoothGattCharacteristic writeReadCharacteristic = null;
    private BleApduGattCallback bleGattCallback = null;
	private Context context = null;
	/**
	 * Monitor that connect() waits on and onServicesDiscovered notifies.
	 */
	private Object locked = new Object();
	/**
	 * Both flags are written on the GATT callback thread and read by connect() once its wait ends;
	 * releaseGatt and a disconnect event clear them.
	 */
	private boolean isLinkConnected = false;
	private boolean isServiceDiscoverd = false;
	/**
	 * Maximum time, in milliseconds, that connect() waits for service discovery.
	 */
	private int TIMEOUT_CONNECT = 10000;
	
	BleApduHandler(){
	}
	
    /**
     * Delegates to the matching subclass's getInstance; a mode other than MODE_WINDOWS_SINGLE or
     * MODE_WINDOWS_MULTIPLE returns null.
     */
    public static BleApduHandler getInstance(int modeType) {
    	
    	BleApduHandler bleApduHandler = null;
        switch(modeType) {
            case MODE_WINDOWS_SINGLE:
            	bleApduHandler = BleSimpleWindowApduHandler.getInstance();
                break;
            case MODE_WINDOWS_MULTIPLE:
            	bleApduHandler = BleMultipleWindowsApduHandler.getInstance();
                break;
        }
        return bleApduHandler;
    }
	
	
	/**
	 * 设置日志管理对象
	 * @param logger 日志管理对象
	 */
	public void setLogger(FMLog logger) {
		this.logger = logger;
	}
	
	/**
	 * Null until onServicesDiscovered finds the data characteristic, and again after releaseGatt
	 * or a disconnect event.
	 */
	BluetoothGattCharacteristic getWriteReadCharacteristic() {
		return writeReadCharacteristic;
	}
	
	/**
	 * Must be set before connect(), which refuses to start without a callback.
	 */
	void setBluetoothGattCallback(BleApduGattCallback bleGattCallback) {
		this.bleGattCallback = bleGattCallback;
    }
	
	/**
	 * 设置上下文,用于发送广播使用
	 * @param context 上下文
	 */
	public void setContext(Context context) {
		// connect() needs this to reach the BluetoothManager; while it is null, connect() fails
		// and log messages are not broadcast.
		this.context = context;
	}
	
	/**
	 * 设置远程设备地址
	 * @param remoteAddress 远程设备地址
	 */
	public void setRemoteAddress(String remoteAddress) {
		// connect() rejects a null or empty address.
		this.remoteAddress = remoteAddress;
	}
	
	/**
	 * 手动调用物理断开操作
	 */
	public void close() {
		// Only requests the disconnect. The gatt is closed and the fields reset later, when
		// onConnectionStateChange reports the disconnected state.
		makeLogger("本地手动调用物理断开操作...");
		if (bluetoothGatt == null) {
			 makeLogger("BluetoothGatt为空");
		}else{
			 bluetoothGatt.disconnect();
			 isConnected = false;
		}
	}
	
	/**
	 * 连接操作
	 * @return boolean 是否连接成功
	 */
	public boolean connect() {
		
		// Every early exit returns this false value; only the path after a successful wait returns
		// true.
		boolean flag = false;
		
		try {
			
			if (context == null) {
		        makeLogger("上下文为空");
		        return flag;
		    }

			makeLogger("本地手动调用物理连接操作...");
			
		    BluetoothManager bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
		    if (bluetoothManager == null) {
		        makeLogger("BluetoothManager对象为空");
		        return flag;
		    }
		    
		    BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
		    if (bluetoothAdapter == null) {
		        makeLogger("BluetoothAdapter对象为空");
		        return flag;
		    }
		    
		    if(remoteAddress == null || remoteAddress.length() <= 0){
		    	makeLogger("远程设备地址为空");
		        return flag;
		    }
		    
		    BluetoothDevice remoteDevice = bluetoothAdapter.getRemoteDevice(remoteAddress);
		    if (remoteDevice == null) {
		        makeLogger("远程设备对象获取为空");
		        return flag;
		    }
		    
		    if(bleGattCallback == null){
		    	makeLogger("处理BLE信息回调对象为空");
		        return flag;
		    }
		    
		    // Connects without auto-connect; the outcome arrives asynchronously through the
		    // callback, which starts discoverServices and then notifies locked.
		    bluetoothGatt = remoteDevice.connectGatt(context, false, bleGattCallback);
		    
			// Waits at most TIMEOUT_CONNECT ms. A link drop before discovery sends no notify, so
			// the full timeout elapses before the flags are checked.
			synchronized(locked){
				locked.wait(TIMEOUT_CONNECT);
			}
			
			// Both the link and the data characteristic are required. On failure the half-open
			// gatt is released so a later connect() starts from reset fields.
			if(!isLinkConnected || !isServiceDiscoverd){
				// E.g. a link that is up with the characteristic missing logs only the service
				// message.
				makeLogger((isLinkConnected?"":"链路连接失败;") + (isServiceDiscoverd?"":"传送服务获取不到;"));
				releaseGatt();
				return flag;
			}
		
		} catch (InterruptedException e) {
			// An interrupted wait is handled like a failed connect.
			makeLogger(e.getMessage());
			releaseGatt();
			return flag;
		}
	    
	    isConnected = true;
		return true;
	}
	
	/**
	 * 连接成功后的封装
	 * @return 
	 */
	public abstract boolean connectFrame();
	
	/**
	 * 连接过程封装
	 * @return boolean
	 */
	public abstract boolean linkConnect();
	
	/**
	 * 断开连接后的封装
	 */
	public abstract void disConnectFrame();
	
	public abstract boolean isLinkConnect();
	
	/**
	 * 返回当前通道的通信类型
	 */
	public ApduHandlerType getApduHandlerType() {
		return ApduHandlerType.NFC;
	}
	
	/**
	 * Non-static inner class, so each callback belongs to one handler and writes that handler's
	 * fields directly.
	 */
	abstract class BleApduGattCallback extends BluetoothGattCallback{
		
		public final static int STATE_DISCONNECTED = 0;
	    public final static int STATE_CONNECTING = 1;
	    public final static int STATE_CONNECTED = 2;
	    /**
	     * Time of the latest link-up, used to report how long the link lasted.
	     */
	    public long timespan = 0;
	    
	    @Override
	    public void onCharacteristicWrite(BluetoothGatt gatt,
	    		BluetoothGattCharacteristic characteristic, int status) {
	    	if(status == BluetoothGatt.GATT_SUCCESS){
	    		System.out.println("发送-"+characteristic.getUuid().toString()+":成功");
	    	}
	    }
	    
	    @Override
	    public void onCharacteristicChanged(BluetoothGatt gatt,
	            BluetoothGattCharacteristic characteristic) {
	    	System.out.println("收到-" + characteristic.getUuid().toString() + ":"
	                    + FM_Bytes.bytesToHexString(characteristic.getValue()));
	    }
	    
	    @Override
	    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
	        if (status == BluetoothGatt.GATT_SUCCESS && writeReadCharacteristic == null) {
                // Looks the service up through the handler's gatt field rather than the gatt
                // parameter.
                BluetoothGattService service = bluetoothGatt.getService(BleApduCommon.UUID_SERVICE_DATA_TRANSFER);
                if(service!=null){
                	writeReadCharacteristic = service
	                        .getCharacteristic(BleApduCommon.UUID_DATA_TRANSFER);
                	if (writeReadCharacteristic != null) {
                		 // Notifications are enabled only if the characteristic advertises NOTIFY:
                		 // first locally through setCharacteristicNotification, then on the peer
                		 // by writing ENABLE_NOTIFICATION_VALUE to its 0x2902 descriptor, after
                		 // which incoming data arrives in onCharacteristicChanged.
                		 int flage = writeReadCharacteristic.getProperties();
	                     //;BluetoothGattCharacteristic.PROPERTY_NOTIFY;表示可通知
	                     if ((flage&BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
	                    	 bluetoothGatt.setCharacteristicNotification(writeReadCharacteristic, true); // 这里的指的是BluetoothGatt 不是BluetoothGattCharacteristic
	                         BluetoothGattDescriptor descriptor = writeReadCharacteristic.getDescriptor(BleApduCommon.UUID_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);
                             if (descriptor != null) {
	                            	descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
	                            	bluetoothGatt.writeDescriptor(descriptor);
	                             }
	                     }
                		// The characteristic counts as found even without NOTIFY support or a
                		// descriptor.
                		makeLogger("FFF6特征值已经找到");
		                isServiceDiscoverd = true;
	                }else{
	                	makeLogger("FFF6特征值未找到");
	                	isServiceDiscoverd = false;
	                }
                }else{
	                makeLogger("FFF6服务未找到");
	                isServiceDiscoverd = false;
                }
	        }else{
	        	makeLogger("服务发现失败");
                isServiceDiscoverd = false;
	        }
	        // Notifies on every outcome, success or not, so connect() wakes early and checks the
	        // flags itself.
	        synchronized(locked){
				locked.notify();
			}
	    }
	    
	    @Override
	    public void onConnectionStateChange(BluetoothGatt gatt, int status,
	            int newState) {
	    	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	        // The flag ignores repeated connected events, so discovery starts once per link.
	        if (newState == BluetoothProfile.STATE_CONNECTED) {
	        	if(!isLinkConnected){
	        		isLinkConnected = true;
		        	makeLogger("链路连接成功:"+formatter.format(new Date()));
		            timespan = System.currentTimeMillis();
		        	// Attempts to discover services after successful connection.
		            bluetoothGatt.discoverServices();
	        	}else{
	        		makeLogger("链路已经连接时,再次收到连接状态消息");
	        	}
	        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
	        	// Full teardown on the first disconnect event. The gatt is closed and discarded,
	        	// so later writes log that it is null until connect() runs again.
	        	if(isLinkConnected){
	        		// Counts whole seconds since link-up; e.g. 12500 ms becomes 12.
	        		long realConnectionTime = (System.currentTimeMillis() - timespan) / 1000;
		            makeLogger("链路断开:"+formatter.format(new Date())+",历时:"+realConnectionTime+"秒");
		            bluetoothGatt.disconnect();
		            isLinkConnected = false;
			        isConnected = false;
		            bluetoothGatt.close();
		            bluetoothGatt = null;
		            writeReadCharacteristic = null;
		            isServiceDiscoverd = false;
	        	}else{
	        		makeLogger("链路已经断开时,再次收到断开状态消息");
	        	}
	        } else {
	        	makeLogger("【未实现处理】链路状态通知-当前状态:"+newState);
	        }
	    }
	}
	
	/**
	 * 打开操作
	 * @param b 保留字段,可以为空
	 * @return boolean 未实现,返回false
	 */
	public boolean open(byte[] b) {
		// Not supported on this channel, so it always returns false.
		return false;
	}
	
	/**
	 * 判断是否连接成功
	 * @return boolean 是否连接成功
	 */
	public boolean isConnect() {
		return isConnected;
	}
	
	/**
	 * 向底层发送数据
	 * @param characteristic 写操作的UUID特征值
	 * @param writeValue 发送的内容
	 */
	public void writeCharacteristic(BluetoothGattCharacteristic characteristic,byte[] writeValue) {
		
		// Both checks stop writes made before connect() or after a link drop.
		if (bluetoothGatt == null) {
			makeLogger("BluetoothGatt对象为空");
	        return;
	    }
		
		if (writeReadCharacteristic == null) {
			makeLogger("写入失败,FFF6特征未获取");
			return;
		}
		
		System.out.println("发送-"+writeReadCharacteristic.getUuid().toString()+":"+FM_Bytes.bytesToHexString(writeValue));
		// The value goes on the characteristic passed in, while the null check and the log line
		// use writeReadCharacteristic; the write result is reported in onCharacteristicWrite.
		characteristic.setValue(writeValue);
		bluetoothGatt.writeCharacteristic(characteristic);
	}
	
	/**
	 * Failure cleanup for connect(); it resets the gatt and discovery state but leaves isConnected
	 * unchanged.
	 */
	private void releaseGatt() {
		if (bluetoothGatt != null) {
			bluetoothGatt.disconnect();
			bluetoothGatt.close();
			bluetoothGatt = null;
		}
		isLinkConnected = false;
		isServiceDiscoverd = false;
		writeReadCharacteristic = null;
	}
	
	/**
	 * Prefixes every message with the link-layer tag, passes it to the logger if one is set, then
	 * hands it to broadcastUpdate.
	 */
	private void makeLogger(String log) {
		
		log = "链路层:"+log;
		
		if (logger != null) {
			logger.debug(TAG, log);
		}
		
		// 定义广播信息
		broadcastUpdate(log);
	}
	
	/**
	 * 定义广播
	 * @param debugInfo 发布的广播通知内容
	 */
	private void broadcastUpdate(String debugInfo) {
		// 未设置上下文时无法发送广播
		if (context == null) {
			return;
		}
	    // Receivers registered for ACTION_DATA_DEBUG read the text under EXTRA_DATA.
	    final Intent intent = new Intent(BleApduCommon.ACTION_DATA_DEBUG);
	    intent.putExtra(BleApduCommon.EXTRA_DATA, debugInfo);
	    context.sendBroadcast(intent);
	}
	
}

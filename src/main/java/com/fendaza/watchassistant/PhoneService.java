/*
 * Bridges phone events to a paired Bluetooth LE watch. A broadcast receiver watches call-state
 * changes, incoming SMS and watch time requests, and forwards each one through BluetoothLeManager.
 * For a ringing call, the caller's contact name is looked up and rendered into 16x16 glyph bytes
 * for the watch; if no name is found, the raw number is sent instead. A Handler runs delayed
 * follow-ups on the main thread: sending the glyphs, retrying after a busy hang-up, and unbinding
 * the BLE service. Several fields are shared between the receiver, the handler and the service
 * connection, so they carry state from one event to the next.
 */
package com.fendaza.watchassistant;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.bluefay.android.BLUtils;
import com.fendaza.until.LogUtil;
import com.fendaza.until.Utils;

@SuppressLint("HandlerLeak") public class PhoneService extends Service {

	/**
	 * Matches phone rows whose number equals the bound argument under PHONE_NUMBERS_EQUAL, so
	 * formatting differences between the incoming number and the stored one can still match; the
	 * MIMETYPE clause keeps non-phone data rows out.
	 */
	private static final String CALLER_ID_SELECTION = "PHONE_NUMBERS_EQUAL(" +
        	ContactsContract.CommonDataKinds.Phone.NUMBER + ",?) AND " +
        	ContactsContract.Data.MIMETYPE + "='" +
        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'";
	/**
	 * Column 1 is DISPLAY_NAME, which is the index the name read further down relies on; the
	 * fallback query also puts the display name at index 1.
	 */
	private static final String[] CALLER_ID_PROJECTION = new String[] { 
        	ContactsContract.Data.CONTACT_ID,
	        ContactsContract.Data.DISPLAY_NAME,
        	ContactsContract.Contacts.LOOKUP_KEY,
	};

	private BluetoothLeService mBluetoothLeService;
    /**
     * Pending flags handed to connectWithFlag when the BLE service connects, then cleared there,
     * so each one is delivered once.
     */
    private boolean phoneflag=false;
    private boolean smsflag=false;
    private boolean hookflag=false;

	private String mPhoneNumber="";
	/**
	 * Last call state seen by the receiver; it starts idle, and a broadcast only triggers work
	 * when the current state differs from it.
	 */
	private int phone_state = TelephonyManager.CALL_STATE_IDLE;
    BluetoothLeManager leManager;
    /**
     * Glyph payload built while a call is ringing and read later by handler message 333; it is
     * replaced on each ringing call that resolves a name.
     */
    byte[] trans = null;
    
    private ServiceConnection mServiceConnection;

	private void closebleservice()
	{
		// Guarded on the service reference so that a repeated timeout does not unbind a connection
		// that is already gone.
		if (mBluetoothLeService != null) {
			mBluetoothLeService.disconnect();
			unbindService(mServiceConnection);
			mBluetoothLeService = null;
			Log.d("PhoneService", "closebleservice");
		}
	}

	private void initforbleservice() {
		mServiceConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName componentName, IBinder service) {
				mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
				Global.setStepRecordCount(0);
				// Uses the saved bound MAC address after Utils.fixformac; with no address, nothing
				// is connected and no close timer is set.
				String address = Utils.fixformac(BLUtils.getStringValue(PhoneService.this, "bindmacaddr", ""));
				if (address != null && !address.isEmpty()) {
					mBluetoothLeService.connectWithFlag(address,true,smsflag,phoneflag,hookflag);
					// Resets the flags right after they are passed on, so a later connection does
					// not resend the same events.
					smsflag=false;
					phoneflag=false;
					hookflag=false;
					// Restarts the 15-second timer that closes and unbinds the BLE service;
					// removing the queued message first means only the latest connection's timer
					// is pending.
					handler.removeMessages(100);
					handler.sendEmptyMessageDelayed(100, 15 * 1000);
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName componentName) {
				mBluetoothLeService = null;
			}
		};
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message 100 closes the BLE service, 333 sends the glyph payload in trans, and 222
			// retries the reason-108 connect after a busy result.
			if (msg.what == 100) {
				closebleservice();
			}
			else if(msg.what==333){
				leManager.sendnickname(trans);
			}
			else if(msg.what==222){
				leManager.connectWithReason(108, "");
			}
		}
	};

	/**
	 * Registers for call-state changes, outgoing calls, SMS arrival and the app's own watch
	 * time-request action; onReceive below branches on these actions.
	 */
	private static IntentFilter makeLocalIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		intentFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
		intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
		intentFilter.addAction("com.fendaza.watchassistant.DEVICE_REQUEST_TIME");
		return intentFilter;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The ServiceConnection must exist before any bind can report back through it.
		initforbleservice();
		
		leManager = BluetoothLeManager.getInstance(this);
		
		Log.d("PhoneService", "register receiver");
		LogUtil.logsync("register receiver");
		registerReceiver(mLocalReceiver, makeLocalIntentFilter());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Pairs with the registration in onCreate; without it, the receiver would outlive the
		// service.
		unregisterReceiver(mLocalReceiver);
		LogUtil.logsync("unregisterReceiver mLocalReceiver");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			LogUtil.logsync("BroadcastReceiver action:" + action);
			
			// Both reminder settings are read on every broadcast, so a change takes effect with
			// the next event and needs no restart.
			Boolean phone_flag=User.getPhoneRemindFlag(PhoneService.this);
			boolean sms_flag = User.getSMSRemindFlag(context);

			if (action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) 
			{
				Log.d("PhoneService", "ACTION_PHONE_STATE_CHANGED");
				LogUtil.logsync("ACTION_PHONE_STATE_CHANGED");
				TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

				if(phone_flag)
				{
					Log.d("PhoneService", "phone_state:"+phone_state+"  now:"+tm.getCallState());

					// Each broadcast is compared with the cached state, and the cache is updated
					// before branching, so only real transitions are forwarded.
					if (phone_state != tm.getCallState()) 
					{
						int pre_state = phone_state; 
						phone_state = tm.getCallState();

						if (phone_state == TelephonyManager.CALL_STATE_RINGING)
						{
							Log.d("PhoneService", "##### send ring");
							LogUtil.logsync("##### send ring");
							// The incoming number comes from the broadcast extra and is kept in
							// mPhoneNumber for a later DEVICE_REQUEST_TIME with the incoming flag.
							mPhoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);

							boolean find = false;
							try {
								if(mPhoneNumber != null && !mPhoneNumber.isEmpty()){
									Log.d("PhoneService", "number:"+ mPhoneNumber);
									LogUtil.logsync("number:"+mPhoneNumber);
	
									ContentResolver resolver=getContentResolver(); 
									Log.d("PhoneService", "before query nickname");
									LogUtil.logsync("before query nickname");
								  Cursor cursor= resolver.query(ContactsContract.CommonDataKinds.
										  Phone.CONTENT_URI,
										  CALLER_ID_PROJECTION,
										  CALLER_ID_SELECTION,
										  new String[] { mPhoneNumber },
										  null);  
									Log.d("PhoneService", "after query nickname");
									LogUtil.logsync("after query nickname");
								   // When the loose PHONE_NUMBERS_EQUAL lookup returns nothing,
								   // the code falls back to an exact NUMBER match, closing the
								   // first cursor before replacing it.
								   if(cursor==null || cursor.getCount()<=0) {
										   Log.d("PhoneService", " not find nickname,try common method");
										   LogUtil.logsync(" not find nickname,try common method");
										   if(cursor!=null) cursor.close();
							            cursor=resolver.query(ContactsContract.CommonDataKinds.
							            		Phone.CONTENT_URI, new String[] {  
							            	    ContactsContract.CommonDataKinds.Phone.NUMBER,  
							            	    ContactsContract.Contacts.DISPLAY_NAME,  
							            	   },ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?",  
							            	                    new String[] { mPhoneNumber }, null);
									}   
							            
						            if(cursor!=null && cursor.getCount()>0 && cursor.moveToNext()){  
						            	Log.d("PhoneService", "count:"+cursor.getCount());
						            	LogUtil.logsync("count:"+cursor.getCount());
						                String name = cursor.getString(1);  
						                if(name!=null && !name.isEmpty()){
						                	LogUtil.logsync("name:"+name+ " count:"+name.length());
							               Log.d("PhoneService", "name:"+name+ " count:"+name.length());
							               // the watch shows at most three characters, each as a 16x16 glyph
							               int ll = name.length();
							               // Only the first three characters are rendered, and
							               // each glyph takes 32 bytes; for example, "Anna" gives
							               // ll = 3 and a 97-byte buffer with the count 3 in byte
							               // 0.
							               if(ll > 3) ll = 3;
							               trans = new byte[1 + ll * 16 * 2];
							               trans[0] = (byte) (ll & 0xff);
							               for(int j = 0; j < ll; j++)
							               {
								               String item = name.substring(j, j + 1);
							                   byte[] itembuf = getBitmapByString(item);
							                   for(int k = 0; k < itembuf.length; k++)
							                   {
							                	   // Glyphs are stored in reverse order: character j
							                	   // goes to offset (ll-1-j)*32+1. With three
							                	   // characters, the first lands at bytes 65..96 and
							                	   // the third at 1..32.
							                	   trans[(ll - 1 - j) * 32 + 1 + k] = itembuf[k];
							                   } 
							               }
							               find = true;
							                LogUtil.logsync("find nickname");
							                // The glyph bytes go out one second later through
							                // message 333, while the reason-101 connect below is
							                // issued immediately with an empty number.
							                handler.sendEmptyMessageDelayed(333,1000);
							            }
						            }
						            else{
						               Log.d("PhoneService", " not find nickname");
						               LogUtil.logsync(" not find nickname");
						            }
						            if(cursor!=null) cursor.close();
									}
							} catch (Exception e) {
								Log.d("PhoneService", " Exception:"+e);
								LogUtil.logsync("PhoneService: get nickname exaption:"+e);
							}
							if(find)
							{
								LogUtil.logsync(" find nickname: send name");
								leManager.connectWithReason(101, "");
							}
							else
							{
								LogUtil.logsync(" not find send phonenumber");
								leManager.connectWithReason(101,mPhoneNumber);
							}
						}
						else if(pre_state == TelephonyManager.CALL_STATE_OFFHOOK || pre_state == TelephonyManager.CALL_STATE_RINGING)
						{
							Log.d("PhoneService", "call state offhook...");
							LogUtil.logsync("call state offhook...");
							mPhoneNumber="";
							hookflag=true;
							Log.d("PhoneService", "TelephonyManager.CALL_STATE_OFFHOOK+"+mPhoneNumber);
							boolean handoffres = leManager.connectWithReason(108, "");
							// connectWithReason returning false is treated as a busy manager, and
							// message 222 repeats the same connect after 5000 ms.
							if (handoffres == false) {
									Log.d("PhoneService", "try for busy");
								LogUtil.logsync("Phone: lemanager busy, try after 3 seconds");
								handler.sendEmptyMessageDelayed(222, 5000);
							}
						}
					}
				}

			}
			else if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
				if(sms_flag)
				{
					Log.d("PhoneService", "android.provider.Telephony.SMS_RECEIVED");
					LogUtil.logsync("android.provider.Telephony.SMS_RECEIVED");
					// The pending SMS flag is set before connecting, so the next BLE service
					// connection also passes it to connectWithFlag.
					smsflag=true;
					leManager.connectWithReason(102,"");
				}

			} else if ("com.fendaza.watchassistant.DEVICE_REQUEST_TIME".equals(intent.getAction())) {
				Log.d("PhoneService", "DEVICE_REQUEST_TIME");
				LogUtil.logsync("DEVICE_REQUEST_TIME");
				// The extras are checked in order (incoming, then sms, then offhook), and only the
				// first true one produces a command.
				if(intent.getBooleanExtra("incoming", false))
				{
					if(mPhoneNumber != null && !mPhoneNumber.isEmpty()){
						// Builds the command 0, 25, 2 followed by one byte per character from the
						// stored number. For example, "12345" gives 8 bytes ending in the ASCII
						// codes of the digits; when no number is stored, only the 3-byte header is
						// sent.
						byte[] cmd = new byte[3+mPhoneNumber.length()];
						cmd[0] = 0;
						cmd[1] = 25;	
						cmd[2] = 2;
						int len=mPhoneNumber.length();
						for (int i=0;i<len;i++)
						{
							cmd[3+i]=mPhoneNumber.getBytes()[i];
						}
						leManager.sendIncomingRemind(cmd);
					}
					else{
						byte[] cmd = new byte[3];
						cmd[0] = 0;
						cmd[1] = 25;	
						cmd[2] = 2;
						leManager.sendIncomingRemind(cmd);
					}
				}
				else if(intent.getBooleanExtra("sms",false))
				{
					byte[] cmd = new byte[3];
					cmd[0] = 0;
					cmd[1] = 25;	
					cmd[2] = 3;
					leManager.sendIncomingRemind(cmd);
				}
				else if(intent.getBooleanExtra("offhook",false))
				{
					byte[] cmd = new byte[3];
					cmd[0] = 0;
					cmd[1] = 25;	
					cmd[2] = 4;
					leManager.sendIncomingRemind(cmd);
				}
			}
		}
	};

	private final IBinder mBinder = new LocalBinder();

	/**
	 * Lets in-process clients that bind to this service get the running instance directly.
	 */
	public class LocalBinder extends Binder {
		PhoneService getService() {
			return PhoneService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	// Renders one character into a 16x16 monochrome glyph, rotated and packed
	// into 32 bytes (two 8-row bands, one byte per column).
	byte[] getBitmapByString(String item)
	{
		byte[] itembuf = new byte[32];
		Canvas canvas=new Canvas();
		Bitmap bitmap=Bitmap.createBitmap(16, 16, Config.ARGB_8888);

		int i;
		int j;
		
		for(i = 0; i < 16; i++)
		   for(j = 0; j < 16; j++)
			   bitmap.setPixel(i, j,Color.BLACK);

		canvas.setBitmap(bitmap);
		Paint p1=new Paint();
		p1.setColor(Color.WHITE);
		p1.setTextSize(14);
		Log.d("PhoneService", " descent:"+p1.descent() + " ascent:"+p1.ascent());

		// Drawing at a baseline of -ascent places the top of the glyph on row 0 of the 16-pixel
		// bitmap.
		canvas.drawText(item, 0f, (-1)*p1.ascent(), p1);
		int pixels[]=new int[256];
		int rotatepixels[]=new int[256];
		bitmap.getPixels(pixels,0,16, 0,	0,16, 16);
		// getPixels fills the array row by row, so pixels[i*16+j] is row i, column j. That pixel
		// is moved to row 15-j, column i, giving a quarter-turn rotation.
		for(i = 0; i < 16; i++)
		 for(j = 0; j < 16; j++)
		 {
			 int clr = pixels[i * 16 + j];
			 rotatepixels[(15 - j) * 16 + i] = clr;
		 }
		// Two bands of 8 rows (i = 0 and 8) are packed into 16 bytes each. Bit k of byte j is the
		// pixel at row i+k, column j, so the i+k<16 guards always pass.
		for(i = 0; i < 16; i+=8)
		 for(j = 0; j < 16; j++)
		 {
			 byte lastbyte = 0;
			 int clr=rotatepixels[i * 16 + j];
			 
			 int red = (clr & 0x00ff0000) >> 16;
			 int green = (clr & 0x0000ff00) >> 8;
			 int blue = (clr & 0x000000ff);
			 // Integer luma with weights 299/587/114 per 1000. Pure white gives (255*1000)/1000 =
			 // 255, which is above 250 and sets the bit; dimmer anti-aliased edge pixels stay 0.
			 int gray = (red* 299 + green * 587 + blue * 114)/1000;
			 if (gray > 250 ) {
				 lastbyte |= 1;			 }

			 if(i+1<16)
			 {
				 clr=rotatepixels[(i+1) * 16 + j];
				 red = (clr & 0x00ff0000) >> 16;
				 green = (clr & 0x0000ff00) >> 8;
				 blue = (clr & 0x000000ff);
				 gray = (red * 299 + green * 587 + blue * 114)/1000;
				 if (gray > 250) {
					 lastbyte |= 2;
				 }
			 }
			 if(i+2<16)
			 {
				 clr=rotatepixels[(i+2) * 16 + j];
				 red = (clr & 0x00ff0000) >> 16;
				 green = (clr & 0x0000ff00) >> 8;
				 blue = (clr & 0x000000ff);
				 gray = (red * 299 + green * 587 + blue * 114)/1000;
				 if (gray > 250) {
					 lastbyte |= 4;
				 }
			 }
			 if(i+3<16)
			 {
				 clr=rotatepixels[(i+3) * 16 + j];
				 red = (clr & 0x00ff0000) >> 16;
				 green = (clr & 0x0000ff00) >> 8;
				 blue = (clr & 0x000000ff);
				 gray = (red * 299 + green * 587 + blue * 114)/1000;
				 if (gray > 250) {
					 lastbyte |= 8;
				 }
			 }
			 if(i+4<16)
			 {
				 clr=rotatepixels[(i+4) * 16 + j];
				 red = (clr & 0x00ff0000) >> 16;
				 green = (clr & 0x0000ff00) >> 8;
				 blue = (clr & 0x000000ff);
				 gray = (red * 299 + green * 587 + blue * 114)/1000;
				 if (gray > 250) {
					 lastbyte |= 16;
				 }
			 }
			 if(i+5<16)
			 {
				 clr=rotatepixels[(i+5) * 16 + j];
				 red = (clr & 0x00ff0000) >> 16;
				 green = (clr & 0x0000ff00) >> 8;
				 blue = (clr & 0x000000ff);
				 gray = (red * 299 + green * 587 + blue * 114)/1000;
				 if (gray > 250) {
					 lastbyte |= 32;
				 }
			 }
			 if(i+6<16)
			 {
				 clr=rotatepixels[(i+6) * 16 + j];
				 red = (clr & 0x00ff0000) >> 16;
				 green = (clr & 0x0000ff00) >> 8;
				 blue = (clr & 0x000000ff);
				 gray = (red * 299 + green * 587 + blue * 114)/1000;
				 if (gray > 250) {
					 lastbyte |= 64;
				 }
			 }
			 if(i+7<16)
			 {
				 clr=rotatepixels[(i+7) * 16 + j];
				 red = (clr & 0x00ff0000) >> 16;
				 green = (clr & 0x0000ff00) >> 8;
				 blue = (clr & 0x000000ff);
				 gray = (red * 299 + green * 587 + blue * 114)/1000;
				 if (gray > 250) {
					 lastbyte |= 128;
				 }
			 }
		   itembuf[(i / 8) * 16 + j] = lastbyte;
		 }

		return itembuf;
	}
}

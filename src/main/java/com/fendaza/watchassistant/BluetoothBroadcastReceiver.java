/*
 * Reacts to system broadcasts by keeping NotificationMonitor running and by forwarding call and
 * SMS events to a watch through BluetoothLeManager. Phone-state broadcasts are compared with the
 * static last call state, so only transitions act. A new ring looks up the caller's contact name,
 * renders up to three characters into 16x16 glyphs stored in trans, and a Handler sends them a
 * second later; leaving a ringing or off-hook state sends reason 108. The app's
 * DEVICE_REQUEST_TIME broadcast is answered with a short packet whose third byte tells incoming
 * call, SMS and off-hook apart.
 */
package com.fendaza.watchassistant;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.fendaza.until.LogUtil;

public class BluetoothBroadcastReceiver extends BroadcastReceiver {
	/**
	 * Column order matters: the lookup reads the name with getString(1), and index 1 is
	 * display_name here, just as DISPLAY_NAME is index 1 in the fallback projection.
	 */
	private static final String[] CALLER_ID_PROJECTION = new String[] { "contact_id",
            "display_name", "lookup" };

    /**
     * Compares data1 with the number through the contacts provider's PHONE_NUMBERS_EQUAL rather
     * than plain string equality, and keeps only phone-number rows.
     */
    private static final String CALLER_ID_SELECTION = "PHONE_NUMBERS_EQUAL(data1,?) AND mimetype='vnd.android.cursor.item/phone_v2'";
     /**
      * Static, so the last seen call state outlives a single receiver instance within the process;
      * a phone-state broadcast that repeats the stored state does nothing.
      */
     private static int phone_state = TelephonyManager.CALL_STATE_IDLE;// default: not call
     private boolean phoneflag = false;
     private boolean smsflag = false;
     private boolean hookflag = false;
	private ServiceConnection mServiceConnection;
	/**
	 * Holds the number from the latest ring; the ring branch sets it, the end-of-call branch
	 * clears it, and the DEVICE_REQUEST_TIME branch appends it to its reply.
	 */
	private String mPhoneNumber="";
	BluetoothLeManager leManager;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		LogUtil.logsync(" ############# enter boot receiver");
    	// With a flag off, the matching call or SMS broadcasts are ignored; for calls this also
    	// means phone_state is not updated, so the next transition is measured from the last state
    	// seen while the flag was on.
    	Boolean phone_flag =User.getPhoneRemindFlag(context);
		    boolean sms_flag =User.getSMSRemindFlag(context);
		    
		    leManager=BluetoothLeManager.getInstance(context);
		   
		    if(intent!=null)
		    {
		    	String action = intent.getAction();
		    	LogUtil.logsync("BluetoothBroadcastReceiver action"+action);
			      // Boot, screen-on, connectivity-change and user-present broadcasts all do the
			      // same thing: start NotificationMonitor, which is harmless if it is already
			      // running.
			      if(action.equalsIgnoreCase("android.intent.action.BOOT_COMPLETED"))
			      {
	    				Intent sevice =new Intent(context,NotificationMonitor.class);
	    				context.startService(sevice);
			      }else if(action.equalsIgnoreCase(Intent.ACTION_SCREEN_ON)) {  
			    	  Log.d("BluetoothBroadcastReceiver","ACTION_SCREEN_ON");
		    				Intent sevice =new Intent(context,NotificationMonitor.class);
		    				context.startService(sevice);
		             } else if(action.equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)) {  
		            	 Log.d("BluetoothBroadcastReceiver","CONNECTIVITY_CHANGE");
			    				Intent sevice =new Intent(context,NotificationMonitor.class);
			    				context.startService(sevice);
		             }else if(action.equalsIgnoreCase(Intent.ACTION_USER_PRESENT)) { 
			    			 Log.d("BluetoothBroadcastReceiver","ACTION_USER_PRESENT");
				    				Intent sevice =new Intent(context,NotificationMonitor.class);
				    				context.startService(sevice);
			              }else if (action.equals("android.intent.action.PHONE_STATE")){
				        		   Log.d("BluetoothBroadcastReceiver","ACTION_PHONE_STATE_CHANGED");
				        		   LogUtil.logsync("ACTION_PHONE_STATE_CHANGED");
				            	   
				             	   TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				             	   if(phone_flag==true)
				             	   {
				             		   LogUtil.logsync("phone_state:"+phone_state+"  now:"+tm.getCallState());
				             		   Log.d("BluetoothBroadcastReceiver","phone_state:"+phone_state+"  now:"+tm.getCallState());
				             		   // Example transitions: IDLE to RINGING takes the ring
				             		   // branch; RINGING to OFFHOOK and OFFHOOK to IDLE each send
				             		   // reason 108; IDLE to OFFHOOK (an outgoing call) matches
				             		   // neither branch and only updates phone_state.
				             		   if(phone_state!=tm.getCallState())
					            	   {
					            		   int pre_state=phone_state;
					            		   phone_state=tm.getCallState();
					            		   // when state changed
					            		   if(phone_state==TelephonyManager.CALL_STATE_RINGING)
					            		   {
					            			   Log.d("BluetoothBroadcastReceiver","##### send ring");
					            			   LogUtil.logsync("##### send ring");
							                    //get the incoming number
							                    mPhoneNumber=intent.getStringExtra("incoming_number");
							                    boolean find=false;
							                    
							                    try{
								                    // find name by number
								                    if(mPhoneNumber!=null&&!mPhoneNumber.isEmpty())
								                    {
								                    	
					            						Log.d("BluetoothBroadcastReceiver","number:"+mPhoneNumber);
					            						LogUtil.logsync("number:"+mPhoneNumber);
								                    	ContentResolver resolver = context.getContentResolver();
								                    	Log.d("BluetoothBroadcastReceiver","before query nickname");
														LogUtil.logsync("before query nickname");

								                    	Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,CALLER_ID_PROJECTION,CALLER_ID_SELECTION,new String[]{mPhoneNumber},null);

														
									                    Log.d("BluetoothBroadcastReceiver","after query nickname");
														LogUtil.logsync("after query nickname");
									                    
									                    // If the PHONE_NUMBERS_EQUAL query returns nothing,
									                    // the first cursor is closed and a second query
									                    // tries exact equality on the NUMBER column.
									                    if (cursor == null || cursor.getCount() <= 0) {
									                    	Log.d("BluetoothBroadcastReceiver"," not find nickname,try common method");
															LogUtil.logsync(" not find nickname,try common method");
															
									                    	if (cursor != null) cursor.close();
									                    	cursor = resolver.query( ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
																    new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER,ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME},
																    ContactsContract.CommonDataKinds.Phone.NUMBER + "=?", new String[]{mPhoneNumber}, null);
									                    }
									                    // moveToNext positions on the first row, so only the
									                    // first matching contact's name is used.
									                    if (cursor != null && cursor.getCount() > 0 && cursor.moveToNext()) {
									                    	Log.d("BluetoothBroadcastReceiver","count:"+cursor.getCount());
															LogUtil.logsync("count:"+cursor.getCount());
									                    	String name =cursor.getString(1);
									                    	
									                    	if (name!= null && !name.isEmpty()) {
									                    		LogUtil.logsync("name:"+name+" count:"+name.length());
									                    		Log.d("PhoneService","name:"+name+" count:"+name.length());
									                    		// Caps the name at three characters: "Alexander" is
									                    		// sent as "Ale".
									                    		int l=name.length();
									                    		if(l>3)
									                    		{
									                    			l=3;
									                    		}
									                    		// Layout is one count byte followed by 32 glyph
									                    		// bytes per character, in reverse order. For "Ann"
									                    		// (l=3, 97 bytes), 'A' goes to index 65, the first
									                    		// 'n' to 33 and the second 'n' to 1.
									                    		trans=new byte[l*16*2+1];
									                    		trans[0]=(byte)(l&0xff);
									                    		for(int i=0;i<l;i++)
									                    		{
									                    			
									                    			String item=name.substring(i, i+1);
									                    			byte[] itembuf=getBitmapByString(item);
									                    			for(int j=0;j<itembuf.length;j++)
									                    			{
									                    				trans[(l-1-i)*32+1+j]=itembuf[j];
									                    			}
									                    		}
									                    		find=true;
																LogUtil.logsync("find nickname");
									                    		// The glyphs are sent through the handler one second
									                    		// later, while connectWithReason(101, "") below runs
									                    		// at once; trans must not change before message 333
									                    		// is handled.
									                    		handler.sendEmptyMessageDelayed(333, 1000);
									                    	} 
									                    }
								                    else
								                    {
								                    	Log.d("BluetoothBroadcastReceiver"," not find nickname");
														LogUtil.logsync(" not find nickname");
								                    }
								                    if (cursor != null) cursor.close();
								                    }
							                    } catch(Exception e)
						                	{
						                		Log.d("BluetoothBroadcastReceiver"," Exception:"+e);
												LogUtil.logsync("BluetoothBroadcastReceiver: get nickname exaption:"+e);
						                	}

							                    // 101: incoming call reminder
							                    if(find)
							                    {
							                    	LogUtil.logsync(" find nickname: send name");
													// When a name was found, the number is not passed
													// here, because the name glyphs follow through
													// message 333.
													leManager.connectWithReason(101, "");
							                    }
							                    else
							                    {
							                    	LogUtil.logsync(" not find send phonenumber");
							                    	leManager.connectWithReason(101, mPhoneNumber);
							                    }


					            		   }else if(pre_state==TelephonyManager.CALL_STATE_OFFHOOK||
					            				   pre_state==TelephonyManager.CALL_STATE_RINGING)
				                			{
				                				Log.d("BluetoothBroadcastReceiver","call state offhook...");
												LogUtil.logsync("call state offhook...");
				                				// Clearing the number means later
				                				// DEVICE_REQUEST_TIME incoming replies carry only
				                				// the three header bytes.
				                				mPhoneNumber="";
				                				hookflag=true;
			                				
				                				Log.d("BluetoothBroadcastReceiver","TelephonyManager.CALL_STATE_OFFHOOK+"+mPhoneNumber);
				                			    // 108: call ended / off hook
				                			    if(!leManager.connectWithReason(108, ""))
				                				{
				                					// A false result from connectWithReason is only
				                					// logged; no retry follows.
				                					Log.d("BluetoothBroadcastReceiver","try for busy");
				                				}
				                			}
					            	   }
				             	   }
				             	   
				             }else if(intent.getAction().equals(Telephony.Sms.Intents.SMS_RECEIVED_ACTION))
				             {
				            	 if(sms_flag==true)
				            	 {
				            		 Log.d("BluetoothBroadcastReceiver","android.provider.Telephony.SMS_RECEIVED");
									LogUtil.logsync("android.provider.Telephony.SMS_RECEIVED");
				            		 smsflag=true;
									// 102: SMS reminder
									leManager.connectWithReason(102, "");
				            	 }
				            	 
				             }else if ("com.fendaza.watchassistant.DEVICE_REQUEST_TIME".equals(intent.getAction())){
				            	 Log.d("BluetoothBroadcastReceiver","DEVICE_REQUEST_TIME");
								 LogUtil.logsync("DEVICE_REQUEST_TIME");
					              // Extras are checked in the order incoming, sms, offhook. Only
					              // the first true one is answered, and if none is set nothing is
					              // sent.
					              if(intent.getBooleanExtra("incoming", false)==true)
					              {
					            	  if(mPhoneNumber!=null&&!mPhoneNumber.isEmpty())
					            	  {
				            			      // Packet is 0, 0x19, 0x2 followed by the number's
				            			      // bytes. For the digit string "5551234" that gives 3
				            			      // + 7 = 10 bytes, one byte per character.
				            			      byte[] ring=new byte[mPhoneNumber.length()+3];
				            			      ring[0]=0;
				            			      ring[1]=0x19;
				            			      ring[2]=0x2;
				            			      int l= mPhoneNumber.length();
				            			      for(int i=0;i<l;i++)
				            			      {
				            			    	  ring[i+3]=mPhoneNumber.getBytes()[i];
				            			      }

				            			      leManager.sendIncomingRemind(ring);
					            	  }
					            	  else
					            	  {
				            			      // With no stored number, only the three header bytes
				            			      // are sent.
				            			      byte[] ring=new byte[3];
				            			      ring[0]=0;
				            			      ring[1]=0x19;
				            			      ring[2]=0x2;
									          leManager.sendIncomingRemind(ring);
					            	  }
						              
				            	 }else if(intent.getBooleanExtra("sms", false)==true)
				            	 {
		            			      byte[] ring=new byte[3];
		            			      ring[0]=0;
		            			      ring[1]=0x19;
		            			      // 0x3 in the third byte marks the SMS reply; the off-hook
		            			      // reply below uses 0x4.
		            			      ring[2]=0x3;
							          leManager.sendIncomingRemind(ring);  
				            		 
				            	 }else if(intent.getBooleanExtra("offhook", false)==true)
				            	 {
		            			      byte[] ring=new byte[3];
		            			      ring[0]=0;
		            			      ring[1]=0x19;
		            			      ring[2]=0x4;
							          leManager.sendIncomingRemind(ring);
				            	 }
				            	 
				             }
		    	}
	
	}
	/**
	 * Built with the no-argument constructor, so messages run on the looper of the thread that
	 * creates the receiver; message 333 sends whatever trans holds when it is delivered.
	 */
	private Handler handler = new Handler() 
	{
	        @Override
	        public void handleMessage(Message msg)
	        {
	       	    if(msg.what==333)
	  	      	   {
					   leManager.sendnickname(trans);
			  	  }
	  	       else if(msg.what ==222)
	  	      	   {
	  	  	  	    	leManager.connectWithReason(108,"");
	  	      	   }
	        }
	};
	/**
	 * Written by the ring branch and read by the handler; each ring with a found name replaces it.
	 */
	byte[] trans=null;
      // Renders one character into a 16x16 monochrome bitmap, rotated, packed as 32 bytes
      byte[] getBitmapByString(String item)
      {
    	  // 32 bytes = 16 columns times two bands of eight rows.
    	  byte[] itembuf=new byte[32];
    	  Canvas canvas=new Canvas();
	      Bitmap bitmap=Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
	      // Fills the canvas black so that only pixels painted by the white text pass the
	      // brightness test later.
	      for(int i=0;i<16;i++)
	      {
	    	  for(int j=0;j<16;j++)
	    	  {
	    		  bitmap.setPixel(i, j, Color.BLACK);
	    	  }
		  }
	      
	      canvas.setBitmap(bitmap);
	      Paint drawpaint=new Paint();
	      
	      drawpaint.setColor(Color.WHITE);
	      drawpaint.setTextSize(14f);
	      
	      Log.d("BluetoothBroadcastReceiver"," descent:"+drawpaint.descent() +" ascent:"+drawpaint.ascent() );
	    
	      // ascent is negative, so passing -ascent as the baseline puts the top of the glyph near
	      // row 0 of the 16-pixel bitmap.
	      canvas.drawText(item, 0, -1*drawpaint.ascent(),drawpaint);
	   
	      
	      int[] pixels=new int[16*16];
	      int[] orgpixels=new int[16*16];
	      bitmap.getPixels(orgpixels, 0, 16, 0, 0, 16, 16);

	      // Rotates the glyph: the pixel at (x=j, y=i) moves to row 15-j, column i. The old
	      // top-right pixel (15,0) becomes the new top-left, which is a 90-degree counterclockwise
	      // turn.
	      for(int i=0;i<16;i++)
	      {
	    	  for(int j=0;j<16;j++)
	    	  {   
	     		  int clrcol=orgpixels[i*16+j];
			      pixels[(15-j)*16+i]=clrcol;
	    	  }
	      }
	      // i is 0 or 8 and picks the upper or lower band of eight rows. Each byte is one column
	      // of that band, with bit k taken from row i+k, so bit 0 is the band's top row.
	      for(int i=0;i<16;i+=8)
	      {
	    	  for(int j=0;j<16;j++)
	    	  {
	    		  	byte lastbyte=0;
	     		  	int clrcol=pixels[i*16+j];
	     		  	// Integer luma using 299/587/114 weights: pure white gives 255*1000/1000 =
	     		  	// 255, which exceeds 250. Anti-aliased edge pixels, for example grey 200, stay
	     		  	// 0, so only near-white pixels set a bit.
	     		  	int grey = ( ( ( clrcol & 0xff0000 ) >> 16 ) * 299 + ( ( clrcol & 0xff00 ) >> 8) * 587 + ( clrcol & 0xff ) * 114 ) / 1000;
	     		  	if(grey>250)
		    		  {
	     		  		lastbyte=0x1;
		    		  }
			      if(i+1<16)
			      {
			    	  clrcol=pixels[(i+1)*16+j];
		     		  grey = ( ( ( clrcol & 0xff0000 ) >> 16 ) * 299 + ( ( clrcol & 0xff00 ) >> 8) * 587 + ( clrcol & 0xff ) * 114 ) / 1000;
		     		  if(grey>250)
		    		  {
		    			  lastbyte|=0x2;
		    		  }
			      }
			     if(i+2<16)
			     {
		    		  clrcol=pixels[(i+2)*16+j];
		     		  grey = ( ( ( clrcol & 0xff0000 ) >> 16 ) * 299 + ( ( clrcol & 0xff00 ) >> 8) * 587 + ( clrcol & 0xff ) * 114 ) / 1000;
		     		  if(grey>250)
		    		  {
		    			  lastbyte|=0x4;
		    		  }
			     }
			    if(i+3<16)
			    {
		    		  clrcol=pixels[(i+3)*16+j];
		     		  grey = ( ( ( clrcol & 0xff0000 ) >> 16 ) * 299 + ( ( clrcol & 0xff00 ) >> 8) * 587 + ( clrcol & 0xff ) * 114 ) / 1000;
		     		  if(grey>250)
		    		  {
		    			  lastbyte|=0x8;
		    		  }
			    }
				if(i+4<16)
				{
					clrcol=pixels[(i+4)*16+j];
		     		  grey = ( ( ( clrcol & 0xff0000 ) >> 16 ) * 299 + ( ( clrcol & 0xff00 ) >> 8) * 587 + ( clrcol & 0xff ) * 114 ) / 1000;
		     		  if(grey>250)
		    		  {
		    			  lastbyte|=0x10;
		    		  }
				}
				if(i+5<16)
				{
		    		  clrcol=pixels[(i+5)*16+j];
		     		  grey = ( ( ( clrcol & 0xff0000 ) >> 16 ) * 299 + ( ( clrcol & 0xff00 ) >> 8) * 587 + ( clrcol & 0xff ) * 114 ) / 1000;
		     		  if(grey>250)
		    		  {
		    			  lastbyte|=0x20;
		    		  }
				}
				if(i+6<16)
				{
		    		  clrcol=pixels[(i+6)*16+j];
		     		  grey = ( ( ( clrcol & 0xff0000 ) >> 16 ) * 299 + ( ( clrcol & 0xff00 ) >> 8) * 587 + ( clrcol & 0xff ) * 114 ) / 1000;
		     		  if(grey>250)
		    		  {
		    			  lastbyte|=0x40;
		    		  }
				}
				if(i+7<16)
				{
		    		  clrcol=pixels[(i+7)*16+j];
		     		  grey = ( ( ( clrcol & 0xff0000 ) >> 16 ) * 299 + ( ( clrcol & 0xff00 ) >> 8) * 587 + ( clrcol & 0xff ) * 114 ) / 1000;
		     		  if(grey>250)
		    		  {
		    			  lastbyte|=0x80;
		    		  }
				}
	    		  
	    		  // The upper band fills bytes 0-15 and the lower band bytes 16-31; for example,
	    		  // column 5 of the lower band lands at index 8/8*16+5 = 21.
	    		  itembuf[i/8*16+j]=lastbyte;
	    	  }
	      }
		return itembuf;  
      }
}

/*
 * A lazily created process-wide singleton holding the alarm list decoded from a watch response.
 * initwithresponse refills the list, updateforalarm patches one entry, and the adapter and
 * activities read it through getList.
 */
package com.fendaza.watchassistant;

import android.util.Log;

import java.util.ArrayList;

public class AlarmManager {
	
	public static AlarmManager getInstance(){
		if(sInstance==null){
			sInstance=new AlarmManager();
			Log.d("alarm", "create a instance");
		}else
			Log.d("alarm", "return a instance");
		return sInstance;
	}
	private AlarmManager(){
	
	}
	void updateforalarm(Alarm2 m){
		if(list!=null){
			for(int i=0;i<list.size();i++){
				Alarm2 it=list.get(i);
				// Matches on the index field, not the list position, and changes only the first
				// match; with no match the list is left unchanged.
				if(it.index==m.index){
					it.index=m.index;
					it.enabled=m.enabled;
					it.hour=m.hour;
					it.minute=m.minute;
					break;
				}
			}
		}
	}
	Alarm2 getAlarm(int index){
		return list.get(index);
	}
	// byte 3 holds the alarm count, followed by 4 bytes per alarm: index, enabled, hour, minute
	public void  initwithresponse(byte[] data){
		if(list==null)
			list=new ArrayList<Alarm2>();
		else
			list.clear();
	    int size =  data.length>3?data[3]:0;
		// With data[3]=2 and 12 bytes, entries come from bytes 4..7 and 8..11. A shorter array
		// stops at the last complete entry, and a negative count byte yields no entries.
		for(int i=0;i<size&&i*4+4+3<data.length;i++){
			Alarm2 a = new Alarm2();
			a.index=data[i*4+4];
			a.enabled=data[i*4+4+1];
			a.hour=data[i*4+4+2];
			a.minute=data[i*4+4+3];
			list.add(a);
		}
		
	}
	public ArrayList<Alarm2> getList(){
		return list;
	}
	private static AlarmManager sInstance=null;
	private ArrayList<Alarm2> list=new ArrayList<Alarm2>();
}

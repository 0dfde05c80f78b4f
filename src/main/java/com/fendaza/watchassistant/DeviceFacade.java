/*
 * Reads and writes device rows through the ContentResolver at DeviceProvider.CONTENT_DEVICE_URI,
 * using static methods that keep no state. Updates and removal pick rows by the mac column. The
 * list and lookup methods read device_id, device_type, mac, firm_ver, battery, device_group and
 * create_time into Device fields. Each query closes its cursor before returning, and a null cursor
 * yields an empty or default result.
 */
package com.fendaza.watchassistant;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;

public class DeviceFacade {
		/**
		 * The selection "1" is true for every row, so all devices are removed; the return value is
		 * the provider's deleted-row count.
		 */
		public static int deleteAll(Context context) {
			int res = context.getContentResolver().delete(
					DeviceProvider.CONTENT_DEVICE_URI, "1", null);
			return res;
		}
		
		/**
		 * Only rows whose mac matches are changed; if no row matches, nothing is inserted, and the
		 * update count is not returned.
		 */
		public static void updateDeviceModel(Context context, String mac, String model) {

			Log.d("device"," mac " + mac + " model " + model);
			
			ContentValues values = new ContentValues();
			values.put("device_type", model);
			context.getContentResolver().update(
					DeviceProvider.CONTENT_DEVICE_URI, values, "mac =?", new String[] { mac });
		}
		
		/**
		 * Stores ver in the firm_ver column of the rows whose mac matches.
		 */
		public static void updateDeviceVersion(Context context, String mac, String ver) {

			Log.d("device"," updateDeviceVersion mac " + mac + " ver " + ver);
			
			ContentValues values = new ContentValues();
			values.put("firm_ver", ver);
			context.getContentResolver().update(
					DeviceProvider.CONTENT_DEVICE_URI, values, "mac =?", new String[] { mac });
		}
		
		/**
		 * Stores b in the battery column of the rows whose mac matches.
		 */
		public static void updateDeviceBattery(Context context,
                                                   String mac, int b) {

			Log.d("device"," updateDeviceBattery mac " + mac + " battery " + b);
			
			ContentValues values = new ContentValues();
			values.put("battery", b);
			context.getContentResolver().update(
					DeviceProvider.CONTENT_DEVICE_URI, values, "mac =?", new String[] { mac });
		}
		
		/**
		 * Returns the provider's count of deleted rows, which is 0 when no row has this mac.
		 */
		public static int removeDevice(Context context,String mac) {

			int res = context.getContentResolver().delete(
					DeviceProvider.CONTENT_DEVICE_URI, "mac =?", new String[] { mac });
			
			return res;
		}
		
		/**
		 * Inserts one row with the current epoch millis in create_time and returns 1 whatever the
		 * insert gives back. It does not look for an existing row with the same mac, so callers
		 * that want one row per mac can call checkDeviceExist first.
		 */
		public static int addDevice(Context context, String device_id, String device_type, String mac, String ver,  int battery, String group) {
			
			
			// 进行插入数据
			ContentValues values = new ContentValues();
			values.put("device_id", device_id);
			values.put("device_type", device_type);
			values.put("mac", mac);
			values.put("firm_ver", ver);
			values.put("battery", battery);
			values.put("device_group", group);
			values.put("create_time", new Date().getTime());
			context.getContentResolver().insert(
					DeviceProvider.CONTENT_DEVICE_URI, values);
			
			return 1;
		}
		
		public static int getDeviceCount(Context context) {

			int count = 0;

			// Only _id is fetched, since just the number of rows is needed.
			Cursor c = context.getContentResolver().query(
					DeviceProvider.CONTENT_DEVICE_URI,
					new String[] { "_id"}, null,
					null, null);
			if (null != c) {
				count = c.getCount();
				c.close();
			}
			return count;
		}
		
		public static boolean checkDeviceExist(Context context,String mac) {
			
			boolean exist = false;
			
			Cursor c = context.getContentResolver().query(
					DeviceProvider.CONTENT_DEVICE_URI,
					new String[] { "_id"},"mac" +" =?",
					new String[] { mac }, null);
			// A single matching row is enough to return true.
			if (null != c && c.moveToNext()) {
				exist = true;
			}
			
			if(null != c) {
				c.close();
			}
			return exist;
		}
		
		public static ArrayList<String> getDeviceMacList(Context context) {

			ArrayList<String> steps = new ArrayList<String>();

			// The macs are returned in ascending _id order.
			Cursor c = context.getContentResolver().query(
					DeviceProvider.CONTENT_DEVICE_URI,
					new String[] { "mac" }, null,
					null, " _id asc");
			if (null != c) {

				while (c.moveToNext()) {
					String mac = c.getString(0);
					steps.add(mac);
					Log.d("device", " get device " + mac);
				}
				c.close();
			}
			return steps;
		}
		
		public static ArrayList<Device> getDeviceList(Context context) {

			ArrayList<Device> list = new ArrayList<Device>();

			Cursor c = context.getContentResolver().query(
					DeviceProvider.CONTENT_DEVICE_URI,
					new String[] { "_id", "device_id",
							"device_type","mac",
							"firm_ver","battery",
							"device_group","create_time"}, null,
					null, " _id asc");
			if (null != c) {

				while (c.moveToNext()) {
					Device device = new Device();
					
					// Values are read as text and then parsed, so _id, battery and create_time
					// must hold numeric text or parsing throws.
					device.id = Long.parseLong(c.getString(0));
					device.deviceId = c.getString(1);
					device.deviceType = c.getString(2);
					device.mac = c.getString(3);
					device.ver = c.getString(4);
					device.battery = Integer.parseInt(c.getString(5));
					device.deviceGroup = c.getString(6);
					device.create_time = Long.parseLong(c.getString(7));
					list.add(device);
					Log.d("device", " get device " + device.deviceId + " mac " + device.mac);
				}
				c.close();
			}
			return list;
		}
		
		public static Device getDeviceByMac(Context context, String mac) {

			Device device = null;
			
			Cursor c = context.getContentResolver().query(
					DeviceProvider.CONTENT_DEVICE_URI,
					new String[] { "_id", "device_id",
							"device_type","mac",
							"firm_ver","battery",
							"device_group","create_time",
							"device_type"}, 
					"mac" +" =?",
					new String[] { mac },
					" _id asc");
			// If several rows share the mac, only the first in _id order is used; the method
			// returns null when none match.
			if (null != c && c.moveToNext()) {

					device = new Device();
					
					device.id = Long.parseLong(c.getString(0));
					device.deviceId = c.getString(1);
					device.deviceType = c.getString(2);
					device.mac = c.getString(3);
					device.ver = c.getString(4);
					device.battery = Integer.parseInt(c.getString(5));
					device.deviceGroup = c.getString(6);
					device.create_time = Long.parseLong(c.getString(7));
					device.deviceType = c.getString(8);
					Log.d("device", " get device " + device.deviceId + " mac " + device.mac+ " type " + device.deviceType);
				
			
			}
			
			if(c!=null) {
				c.close();
			}
			return device;
		}
}

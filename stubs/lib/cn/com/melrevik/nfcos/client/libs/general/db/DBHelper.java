/*
 * Replacement of the card vendor's SDK (cn.com.melrevik) local data handler: only the constructor
 * this app calls. It is only handed to BusinessManager; the stand-in service keeps its data in
 * memory and does not use it.
 */
package cn.com.melrevik.nfcos.client.libs.general.db;

import android.content.Context;

public class DBHelper {

	public DBHelper(Context context, int version) {
	}
}

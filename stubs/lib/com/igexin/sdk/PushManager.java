/*
 * Stand-in for the Getui push SDK's com.igexin.sdk.PushManager: only the members this app calls.
 * The push service is not rebuilt and nothing goes over the network, so no push message ever
 * arrives. initialize() makes a client id on this phone (random, for the life of the process) so
 * that the app's client-id submission to its own server runs; sendFeedbackMessage has no service
 * to send the receipt to and answers false.
 */
package com.igexin.sdk;

import android.content.Context;

import java.util.UUID;

public class PushManager {
	private static final PushManager sInstance = new PushManager();
	private String mClientId;

	public static PushManager getInstance() {
		return sInstance;
	}

	public synchronized void initialize(Context context) {
		if (mClientId == null) {
			mClientId = UUID.randomUUID().toString().replace("-", "");
		}
	}

	/** The client id, or null before initialize(). */
	public synchronized String getClientid(Context context) {
		return mClientId;
	}

	public boolean sendFeedbackMessage(Context context, String taskid, String messageid, int actionid) {
		return false;
	}
}

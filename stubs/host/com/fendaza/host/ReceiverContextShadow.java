/*
 * Host glue for Robolectric (not part of the app): hands a registered BroadcastReceiver the context
 * that registered it, as Android does (for a receiver registered by an activity, the activity).
 * Robolectric 4.18.1 hands it the sender's ContextImpl instead, so the app's receivers that do
 * ((Activity) context).finish() fail with a ClassCastException. Registered for every run in
 * src/test/resources/robolectric.properties.
 */
package com.fendaza.host;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.util.ReflectionHelpers;

@Implements(BroadcastReceiver.class)
public class ReceiverContextShadow extends ShadowBroadcastReceiver {

	@RealObject
	private BroadcastReceiver real;

	@Override
	public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
		for (ShadowApplication.Wrapper wrapper : Shadows.shadowOf(RuntimeEnvironment.getApplication())
				.getRegisteredReceivers()) {
			if (wrapper.broadcastReceiver == real) {
				context = wrapper.context;
				if (context.getClass().getName().equals("android.app.ContextImpl")) {
					context = ReflectionHelpers.callInstanceMethod(context, "getOuterContext");
				}
				break;
			}
		}
		super.onReceive(context, intent, abort);
	}
}

package com.zentedor.setcalendarcolors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

/**
 * Hands a registered receiver the context that registered it, as a device does (Main's sync
 * receiver relies on it); Robolectric hands it the sender's.
 */
@Implements(BroadcastReceiver.class)
public class RegisteringContextShadow extends org.robolectric.shadows.ShadowBroadcastReceiver {
	@RealObject
	private BroadcastReceiver mReceiver;

	@Override
	public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
		for (ShadowApplication.Wrapper wrapper : org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			if (wrapper.broadcastReceiver == mReceiver) {
				context = ReflectionHelpers.callInstanceMethod(wrapper.context, "getOuterContext");
			}
		}
		super.onReceive(context, intent, abort);
	}
}

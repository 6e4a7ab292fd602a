package com.dorrerio.spotinstore.telephony;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * An outgoing call is a call going off-hook: hands that state to CallStateListener.
 */
public class OutgoingCallReceiver extends BroadcastReceiver {
	private final CallStateListener listener = new CallStateListener();

	@Override
	public void onReceive(Context context, Intent intent) {
		listener.onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
	}
}

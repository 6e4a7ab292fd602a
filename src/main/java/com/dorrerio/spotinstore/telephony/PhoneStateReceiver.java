package com.dorrerio.spotinstore.telephony;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Hands the call state of each phone state broadcast to CallStateListener.
 */
public class PhoneStateReceiver extends BroadcastReceiver {
	private final CallStateListener listener = new CallStateListener();

	@Override
	public void onReceive(Context context, Intent intent) {
		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
		if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
			listener.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, number);
		} else if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
			listener.onCallStateChanged(TelephonyManager.CALL_STATE_RINGING, number);
		} else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
			listener.onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, number);
		}
	}
}

package com.dorrerio.spotinstore.telephony;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.dorrerio.spotinstore.offline.SpotInStoreOffline;

public class CallStateListener extends PhoneStateListener {
	public static boolean callActive = false;

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		SpotInStoreOffline sdk = SpotInStoreOffline.getInstance();
		switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				callActive = false;
	
				if (sdk != null) {
					sdk.start();
				}
				break;
	
			case TelephonyManager.CALL_STATE_RINGING:
				callActive = true;
				break;
	
			case TelephonyManager.CALL_STATE_OFFHOOK:
				if (sdk != null) {
					sdk.stop();
				}
				callActive = true;
				break;
	
			default:
				break;
		}
	}
}

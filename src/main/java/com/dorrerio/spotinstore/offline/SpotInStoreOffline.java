package com.dorrerio.spotinstore.offline;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dorrerio.spotinstore.audio.PulseDetector;
import com.dorrerio.spotinstore.telephony.OutgoingCallReceiver;
import com.dorrerio.spotinstore.telephony.PhoneStateReceiver;

public final class SpotInStoreOffline {
	public static SpotInStoreOffline instance;
	private static Handler signalHandler;
	private boolean backgroundEnabled = false;
	private boolean inBackground = false;
	private boolean started = false;
	private SpotInStoreOfflineListener listener = null;
	private PulseDetector scanner;
	private Context context;
	private PhoneStateReceiver phoneStateReceiver;
	private OutgoingCallReceiver outgoingCallReceiver;

	private static class SignalHandler extends Handler {
		public void handleMessage(Message msg) {
			if (msg.arg1 == PulseDetector.ResultCode.SUCCESS.ordinal()) {
				try {
					SpotInStoreOffline sdk = SpotInStoreOffline.getInstance();
					if (sdk != null) {
						sdk.dispatchSignal(msg.what);
					}
				} catch (Exception exn) {
					Log.e("handler error", exn.getLocalizedMessage());
					exn.printStackTrace();
				}
			}
		}
	}

	public static SpotInStoreOffline getInstance() {
		return instance;
	}

	public static SpotInStoreOffline getInstance(Context context) {
		if (instance == null) {
			instance = new SpotInStoreOffline(context);
		}
		return instance;
	}

	private SpotInStoreOffline(Context context) {
		// the application's context: the singleton outlives the activity that passes itself in
		this.context = context.getApplicationContext();

		this.scanner = new PulseDetector();

		signalHandler = new SignalHandler();
		scanner.setHandler(signalHandler);

		SharedPreferences settings = this.context.getSharedPreferences("sispreffile", Context.MODE_PRIVATE);
		backgroundEnabled = settings.getBoolean("backgroundEnabled", false);

		phoneStateReceiver = new PhoneStateReceiver();
		outgoingCallReceiver = new OutgoingCallReceiver();
		
		this.context.registerReceiver(phoneStateReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		this.context.registerReceiver(outgoingCallReceiver, new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL));
	}

	protected void dispatchSignal(int signalID) {
		if (listener != null) {
			listener.receivedSignalID(signalID);
		}
	}

	public void enableBackground(boolean backgroundEnabled) {
		this.backgroundEnabled = backgroundEnabled;

		if (inBackground) {
			if (this.backgroundEnabled && started) {
				scanner.start();
			} else if (!this.backgroundEnabled && started) {
				scanner.stop();
			}
		}

		SharedPreferences settings = this.context.getSharedPreferences("sispreffile", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean("backgroundEnabled", this.backgroundEnabled);

		editor.commit();
	}

	public void enterBackground() {
		inBackground = true;

		if (!backgroundEnabled) {
			scanner.stop();
		}
	}

	public boolean isBackgroundEnabled() {
		return backgroundEnabled;
	}

	public void leaveBackground() {
		inBackground = false;

		if (started) {
			scanner.start();
		}
	}

	public void removeListener() {
		listener = null;
	}

	public void setListener(SpotInStoreOfflineListener listener) {
		this.listener = listener;
	}

	public void start() {
		started = true;

		if (!inBackground || backgroundEnabled) {
			scanner.start();
		}
	}

	public void stop() {
		scanner.stop();
		started = false;
	}
}

package com.lannero.android.instore;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.lannero.android.advertiser.LanneRoAdvertiser;

public class LanneRoInstoreTracking {
	private Context mContext;
	public static final String MyPREFERENCES = "BeaconPrefs";
	private Handler handler;
	private LanneRoBeaconService mService;
	private int mInterval;
	private String mUuid;
	private String mRid;
	private String mCaid;
	private boolean mBound;
	public LanneRoInstoreTracking(Context context) {
		this.mContext = context;
	}
	
	//Send an install referrer broadcast to this app
	public void trackInstall() {
		final Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
		// Limits the broadcast to this app's own receivers; the intent carries no extras.
		intent.setPackage(this.mContext.getPackageName());
        mContext.sendBroadcast(intent);
	}
	
	public void startTracking(){
		handler = new Handler();
			final Runnable runBeacon = new Runnable() {
				@Override
				public void run(){
					//Create beacon service 
					startBeacon();
					
				}
			};
			
			// The Handler binds to the calling thread's Looper, so startTracking must run on a
			// thread that has one; the beacon starts 3000 ms later.
			handler.postDelayed(runBeacon, 3000);
	}
	
	public void registerSignal(String major){
		String minor = "1";
		String sensor = "audio";
		SharedPreferences sharePreferences = mContext.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharePreferences.edit();
        final double currentTimeStamp = LanneRoBeaconUtils.getCurrentTimestamp();
        
        ApplicationInfo ai = null;
        try {
			ai = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
        //getting parameters from AndroidManifest Meta-Data tags
        Bundle bd = ai.metaData;
        // Without meta-data there is no first-visit id: nothing is sent.
        if (bd == null)
        	return;
        String caid = bd.getString("lannero_first_visit_id");
        String uuid = bd.getString("lannero_uuid");
        String intervalString = String.valueOf(bd.get("lannero_time_interval"));
        String recurid = bd.getString("lannero_recurrent_visit_id");
        
        // Without a first-visit id in the meta-data, no beacon is sent and nothing is stored.
        if(caid != null){
        	// An interval of "0" reports only the first visit for each key; once a time stamp is
        	// stored, nothing more is sent for it.
        	if(intervalString.contentEquals("0")){
        		// The key joins uuid, major and the fixed minor "1", so each major value keeps
        		// its own time stamp.
        		String key = uuid+major+minor;
	        	//Instantiate advertiser
	        	LanneRoAdvertiser advertiser = new LanneRoAdvertiser(mContext);
	        	//Check if the key is already present in the shared preferences
	        	if(sharePreferences.contains(key)){
	        		String visitedBeaconTimeStamp = sharePreferences.getString(key, null);
	        	
		        	if(visitedBeaconTimeStamp == null){
		            	//If no time stamp is stored then send visit beacon
		            	//The second parameter is to specify whether the action is first visit or recurrent visit
		            	//if it is set to true then it's first visit. otherwise it's recurrent visit
		            	advertiser.sendBeaconParameter(caid, true, major, minor, sensor);
		            	// Stored as String.valueOf(double) so the recurrent branch can read it
		            	// back with Double.parseDouble.
		            	editor.putString(key, String.valueOf(currentTimeStamp));
		                editor.commit();
		            }
	        	}
	        	else {
	        		advertiser.sendBeaconParameter(caid, true, major, minor, sensor);
	            	editor.putString(key, String.valueOf(currentTimeStamp));
	                editor.commit();
	        	}
        	}
        	else{
        		String key = uuid+major+minor;
        		//Instantiate advertiser
	        	LanneRoAdvertiser advertiser = new LanneRoAdvertiser(mContext);
	        	//Check if the key is already present in the shared preferences
	        	if(sharePreferences.contains(key)){
	        	//If exist then check it's last visit
	        	String visitedBeaconTimeStamp = sharePreferences.getString(key, null);
	        		if(visitedBeaconTimeStamp != null){
	        			double prevTimeStamp = Double.parseDouble(visitedBeaconTimeStamp);
		        		double timeinterval = currentTimeStamp - prevTimeStamp;
		        		//If the interval has elapsed, send a recurrent visit beacon and store the new time stamp
		        		if(timeinterval >= mInterval){
		            			advertiser.sendBeaconParameter(recurid, false, major, minor, sensor);
		            			editor.putString(key, String.valueOf(currentTimeStamp));
		                        editor.commit();
		        		}
	        		}
	        	}
	        	else { //If not exist, then store the time stamp in the prefs and send visit beacon
	        		advertiser.sendBeaconParameter(caid, true, major, minor, sensor);
	        		editor.putString(key, String.valueOf(currentTimeStamp));
	                editor.commit();
	        	}
        		
        	}
        }
	}
	
	
	
	private void startBeacon(){
		//Get AndroidManifest.xml Application Info
		ApplicationInfo ai = null;
        try {
			ai = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
        //getting parameters from AndroidManifest Meta-Data tags
        Bundle bd = ai.metaData;
        
        if(bd != null){
        	Object interval = bd.get("lannero_time_interval");
        	mUuid = bd.getString("lannero_uuid");
        	// The meta-data value may be a number or a string of one; without it the interval stays.
        	if (interval != null)
        		mInterval = Integer.parseInt(interval.toString());
        	mCaid = bd.getString("lannero_first_visit_id");
        	mRid = bd.getString("lannero_recurrent_visit_id");
        	}
        
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        //Check if the device has BLE feature
        if(mBluetoothAdapter != null && mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)){     
        //Launch the service
            Intent mIntent = new Intent(mContext, LanneRoBeaconService.class);
            Bundle mBundle = new Bundle();
            mBundle.putString("uuid", mUuid);
            mBundle.putString("CampaignActionID", mCaid);
            mBundle.putInt("interval", mInterval);
            mBundle.putString("CampaignRecurrenceID", mRid);
            mIntent.putExtras(mBundle);
            // Starting before binding keeps the service alive after stopTracking unbinds; the
            // binding is only used to register the callback.
            mContext.startService(mIntent);
            mBound = mContext.bindService(mIntent, mConnection, Context.BIND_AUTO_CREATE);
        }
	}
	
	//Service Connection (Registering Beacon Callback)
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
    	public void onServiceConnected(ComponentName name, IBinder binder){
        	LanneRoBeaconService.MyBinder mybinder = (LanneRoBeaconService.MyBinder) binder;
        	mService = mybinder.getService();
        	// The context given to the constructor must implement LanneRoBeaconListener, or
        	// this cast throws ClassCastException.
        	mService.registerCallback((LanneRoBeaconListener) mContext);
        }
 
        @Override
		public void onServiceDisconnected(ComponentName name){
        	mService = null;
        }
    };
    
	public void stopTracking(){
		// Only unbinds, so the started service keeps running. A beacon start still pending is
		// dropped, and nothing is unbound when nothing was bound.
		if (handler != null)
			handler.removeCallbacksAndMessages(null);
		if (mBound) {
			mContext.unbindService(mConnection);
			mBound = false;
		}
	}
}

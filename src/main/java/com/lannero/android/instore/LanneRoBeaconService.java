/*
 * Runs a background Android service that ranges iBeacons and reports sightings through
 * LanneRoAdvertiser. Configuration comes either from manifest metadata in onStartCommand or from
 * bind extras in onBind; both then bind the IBeaconManager. When the library connects,
 * onIBeaconServiceConnect starts ranging for the configured UUID and installs a range notifier.
 * With an interval of zero, the notifier reports each beacon key once as a first visit. Otherwise
 * it compares each ranging pass with the previous one and hands only newly appeared beacons to
 * checkBeaconHistory, which uses an in-memory list and SharedPreferences of last report times to
 * choose a first-visit report (mCaid) or a recurrent report (mRid).
 */
package com.lannero.android.instore;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.lannero.android.advertiser.LanneRoAdvertiser;
import com.radiusnetworks.ibeacon.IBeacon;
import com.radiusnetworks.ibeacon.IBeaconConsumer;
import com.radiusnetworks.ibeacon.IBeaconData;
import com.radiusnetworks.ibeacon.IBeaconDataNotifier;
import com.radiusnetworks.ibeacon.IBeaconManager;
import com.radiusnetworks.ibeacon.MonitorNotifier;
import com.radiusnetworks.ibeacon.RangeNotifier;
import com.radiusnetworks.ibeacon.Region;
import com.radiusnetworks.ibeacon.client.DataProviderException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class LanneRoBeaconService extends Service implements IBeaconConsumer, RangeNotifier, IBeaconDataNotifier {
    
    /**
     * Used as the log tag when ranging cannot start.
     */
    public static final String TAG = "LanneRoInstoreTracking";
    public static final String EXTRAS_TARGET_ACTIVITY = "extrasTargetActivity";
    public static final String EXTRAS_BEACON = "extrasBeacon";
    /**
     * Passed as the last argument of every sendBeaconParameter call.
     */
    private final String SENSOR = "beacon";
    /**
     * Name of the preferences file that onCreate opens.
     */
    private final String MyPREFERENCES = "BeaconPrefs";
    
    /**
     * Maps each beacon key (UUID + major + minor) to the time of its last report, stored as a
     * string of seconds.
     */
    SharedPreferences sharePreferences;
    private LanneRoAdvertiser ad;
    /**
     * In-memory record of reported beacons, matched by UUID and major. It lives only as long as
     * this service object, so after a restart the stored preferences decide instead.
     */
    private List<LanneRoBeaconObject> savedBeaconList = new ArrayList<LanneRoBeaconObject>();
    
    private Context mContext;
    private IBeaconManager beaconManager;
    private LanneRoBeaconListener callbacks;
    
    private String mUuid = null;
    /**
     * Minimum number of seconds between recurrent reports for one beacon; zero switches the
     * notifier to first-visit-only mode.
     */
    private int mInterval = 3600;
    /**
     * Campaign id sent with first-visit reports; mRid below is sent with recurrent ones.
     */
    private String mCaid = null;
    private String mRid = null;
    
    /**
     * Beacons from the current ranging pass; at the start of the next pass they move to
     * oldBeaconsSeen so that newly appeared beacons can be found.
     */
    private List<LanneRoBeaconObject> latestBeaconsSeen = new LinkedList<LanneRoBeaconObject>();
    private List<LanneRoBeaconObject> oldBeaconsSeen = new LinkedList<LanneRoBeaconObject>();
    
    /**
     * Hands clients this service instance through MyBinder.getService.
     */
    private final IBinder mBinder = new MyBinder();
    
    /**
     * Opens the preferences here, before onStartCommand or onBind can lead to ranging callbacks
     * that read them.
     */
    @Override
    public void onCreate() {

        super.onCreate();
        mContext = this;
        sharePreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        mContext = this;

        // Get the Metadata
        PackageManager pm = getPackageManager();
        PackageItemInfo info = null;
        
        try {
            info = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        Bundle aBundle = info.metaData;

        // Without a metadata bundle the fields keep their current values, such as the 3600-second
        // default interval.
        if (aBundle != null) {
            Object timeInterval = aBundle.get("lannero_time_interval");

            mUuid = aBundle.getString("lannero_uuid");
            // The metadata value may be a number or a string of one; without it the default stays.
            // For example, 3600 allows one recurrent report per beacon per hour.
            if (timeInterval != null)
                mInterval = Integer.parseInt(timeInterval.toString());
            mCaid = aBundle.getString("lannero_first_visit_id");
            mRid = aBundle.getString("lannero_recurrent_visit_id");
        }

        // A new advertiser is created on every start command. bind makes the library call
        // onIBeaconServiceConnect once it is connected.
        ad = new LanneRoAdvertiser(this);
        beaconManager = IBeaconManager.getInstanceForApplication(this);
        beaconManager.bind(this);

        // Returning START_STICKY - the system restarts this Service if its process is killed
        return Service.START_STICKY;
    }
    
    /**
     * Alternative configuration path for bound clients. Bundle.getInt returns 0 when "interval" is
     * absent, which selects first-visit-only mode.
     */
    @Override
    public IBinder onBind(Intent intent) {
        
        mContext = this;
        
        // The extras are read before bind so that mUuid is set by the time onIBeaconServiceConnect
        // builds the ranging region.
        Bundle extras = intent.getExtras();
        mUuid = extras.getString("uuid");
        mInterval = extras.getInt("interval");
        mCaid = extras.getString("CampaignActionID");
        mRid = extras.getString("CampaignRecurrenceID");
        
        ad = new LanneRoAdvertiser(this);
        beaconManager = IBeaconManager.getInstanceForApplication(this);
        beaconManager.bind(this);
        
        return mBinder;
    }
    
    @Override
    public void onDestroy() {
        // Releases the binding made in onStartCommand or onBind.
        beaconManager.unBind(this);
        stopSelf();
        super.onDestroy();
    }
    
    /**
     * Decides whether one newly appeared beacon gets a report. A matching entry in savedBeaconList
     * gets a recurrent report once mInterval seconds have passed since the later of its in-memory
     * time and its stored time. A beacon with no entry but a stored time is handled the same way
     * against the stored time. A beacon with neither gets a first-visit report. Every report
     * rewrites the stored time and adds the beacon to the list.
     */
    private void checkBeaconHistory(IBeacon beacon, double currentTimeStamp) {
        boolean beaconExists = false;
        LanneRoBeaconObject mBeacon = new LanneRoBeaconObject();
        mBeacon.setBeacon(beacon);
        mBeacon.setTimestamp(currentTimeStamp);
        mBeacon.setUUID(beacon.getProximityUuid());
        mBeacon.setMajor(beacon.getMajor());
        mBeacon.setMinor(beacon.getMinor());
        
        // Key formed by plain concatenation, e.g. UUID "u", major 1, minor 2 gives "u12".
        String beaconName = mBeacon.getUUID()+String.valueOf(mBeacon.getMajor())+String.valueOf(mBeacon.getMinor());
        final SharedPreferences.Editor editor = sharePreferences.edit();
        
        if(savedBeaconList.size() >= 1){
            for(int x=0; x<savedBeaconList.size(); x++){
                // Only UUID and major are compared here; the minor is not part of the match.
                if(savedBeaconList.get(x).getUUID().contentEquals(beacon.getProximityUuid()) && savedBeaconList.get(x).getMajor() == beacon.getMajor()){
                    beaconExists = true;
                    double lastTimestamp = savedBeaconList.get(x).getTimestamp();
                    
                    // A stored time newer than the in-memory one wins, so the interval runs from
                    // the latest known report.
                    if(sharePreferences.contains(beaconName)){
                        String savedBeaconsTimeStamp = sharePreferences.getString(beaconName, null);
                        if (savedBeaconsTimeStamp != null && Double.parseDouble(savedBeaconsTimeStamp) > lastTimestamp){
                            lastTimestamp = Double.parseDouble(savedBeaconsTimeStamp);
                        }
                    }
                    // For example, with a last report at 1000 s, now 4700 s and an interval of
                    // 3600, 3700 >= 3600, so a recurrent report is sent and the entry is replaced
                    // with the current time.
                    double interval = currentTimeStamp - lastTimestamp;
                    if (interval >= mInterval){
                        savedBeaconList.remove(savedBeaconList.get(x));
                        savedBeaconList.add(mBeacon);
                        // UPLOAD THE DATA
                        ad.sendBeaconParameter(mRid, false, String.valueOf(beacon.getMajor()), String.valueOf(beacon.getMinor()), SENSOR);
                        
                        // SAVE IN SHARED PREFS
                        editor.putString(beaconName, String.valueOf(currentTimeStamp));
                        editor.commit();
                    }
                }
            }
            
            // No in-memory match, so the stored preferences alone decide between a recurrent
            // report, no report, or a first visit.
            if(!beaconExists){
                double lastTimestamp = -1;
                if(sharePreferences.contains(beaconName)){
                    String savedBeaconsTimeStamp = sharePreferences.getString(beaconName, null);
                    if (savedBeaconsTimeStamp != null){
                        lastTimestamp = Double.parseDouble(savedBeaconsTimeStamp);
                        
                        double interval = currentTimeStamp - lastTimestamp;
                        // As in the matched case above, the stored time is rewritten only with a
                        // report, so the interval runs from the last report.
                        if (interval >= mInterval){
                            savedBeaconList.add(mBeacon);
                            // UPLOAD THE DATA
                            ad.sendBeaconParameter(mRid, false, String.valueOf(beacon.getMajor()), String.valueOf(beacon.getMinor()), SENSOR);
                            editor.putString(beaconName, String.valueOf(currentTimeStamp));
                            editor.commit();
                        }
                    }
                } else {
                    // This beacon hasn't been seen for this CaID, send first visit and last seen to SharedPreferences
                    savedBeaconList.add(mBeacon);
                    
                 // UPLOAD THE DATA
                    ad.sendBeaconParameter(mCaid, true, String.valueOf(beacon.getMajor()), String.valueOf(beacon.getMinor()), SENSOR);
                    editor.putString(beaconName, String.valueOf(currentTimeStamp));
                    editor.commit();
                }
            }
        } else {
            // No beacons have been logged yet OR all beacons have expired
            
            // GENERATE A TIMESTAMP TO BE COMPARED
            double lastTimestamp = -1;
            // The list is empty, so this repeats the unmatched case: a stored time means recurrent
            // mode, no stored time means first visit.
            if(sharePreferences.contains(beaconName)){
                String savedBeaconsTimeStamp = sharePreferences.getString(beaconName, null);
                if (savedBeaconsTimeStamp != null){
                    lastTimestamp = Double.parseDouble(savedBeaconsTimeStamp);
                    
                    double interval = currentTimeStamp - lastTimestamp;
                    if (interval >= mInterval){
                        savedBeaconList.add(mBeacon);
                        // UPLOAD THE DATA
                        ad.sendBeaconParameter(mRid, false, String.valueOf(beacon.getMajor()), String.valueOf(beacon.getMinor()), SENSOR);
                        editor.putString(beaconName, String.valueOf(currentTimeStamp));
                        editor.commit();
                    }
                }
            } else {
                // This beacon hasn't been seen for this CaID, send first visit and last seen to SharedPreferences
                editor.putString(beaconName, String.valueOf(currentTimeStamp));
                editor.commit();
                savedBeaconList.add(mBeacon);
                
                 // UPLOAD THE DATA
                ad.sendBeaconParameter(mCaid, true, String.valueOf(beacon.getMajor()), String.valueOf(beacon.getMinor()), SENSOR);
            }
        }
    }

    /**
     * Beacon data updates are ignored.
     */
    @Override
    public void iBeaconDataUpdate(IBeacon iBeacon, IBeaconData iBeaconData, DataProviderException e) {
    }

    
    /**
     * Ranging results arrive through the anonymous notifier set in onIBeaconServiceConnect, not
     * through this method.
     */
    @Override
    public void didRangeBeaconsInRegion(Collection<IBeacon> iBeacons, Region region) {}

    
    /**
     * Called by the beacon library once bind has connected. The region filters on mUuid only, with
     * major and minor left null.
     */
    @Override
    public void onIBeaconServiceConnect() {

        try {
            beaconManager.startRangingBeaconsInRegion(new Region("myRangingUniqueId", mUuid, null, null));
        } catch (RemoteException e) {
            // After a failure the notifiers below are still installed.
            Toast.makeText(mContext, "Cannot start ranging, something terrible happened", Toast.LENGTH_LONG).show();
            Log.e(TAG, "Cannot start ranging", e);
        }

        // Every ranging pass for the region is delivered to this notifier.
        beaconManager.setRangeNotifier(new RangeNotifier() {
            @SuppressLint("SimpleDateFormat")
            @Override
            public void didRangeBeaconsInRegion(Collection<IBeacon> iBeacons, Region region) {
                
                // Integer division of the long milliseconds gives whole seconds, e.g. 5123 ms
                // becomes 5.0.
                double currentTimeStamp = Calendar.getInstance().getTimeInMillis()/1000; // Timestamp to be saved and compared to existing entries
                
                // SHARED PREF INSTANTIATION
                final SharedPreferences.Editor editor = sharePreferences.edit();
                
                // First-visit mode: a key with a non-null stored time is never reported again;
                // only unseen keys, or keys stored with a null value, get a first-visit report.
                if(mInterval == 0){
                    // This is a zero second interval - first visit mode only.               
                    for(IBeacon b:iBeacons){
                        String beaconName = b.getProximityUuid()+String.valueOf(b.getMajor())+String.valueOf(b.getMinor());
                        if(sharePreferences.contains(beaconName)){
                            String savedBeaconsTimeStamp = sharePreferences.getString(beaconName, null);
                            if (savedBeaconsTimeStamp == null){
                                // There's an entry, but no timestamp?
                                // UPLOAD THE DATA
                                ad.sendBeaconParameter(mCaid, true, String.valueOf(b.getMajor()), String.valueOf(b.getMinor()), SENSOR);
                                // SAVE IN SHARED PREFS
                                editor.putString(beaconName, String.valueOf(currentTimeStamp));
                                editor.commit();
                            }
                        } else {
                            // UPLOAD THE DATA
                            ad.sendBeaconParameter(mCaid, true, String.valueOf(b.getMajor()), String.valueOf(b.getMinor()), SENSOR);
                            // SAVE IN SHARED PREFS
                            editor.putString(beaconName, String.valueOf(currentTimeStamp));
                            editor.commit();
                        }                        
                    }
                } else {
                // This is an interval mode, so we have to calculate if the timestamp has expired
                // we also need to track old timestamps, so that a beacon that does not re-appear, will expire in the database.
                    
                    // Shift the latestBeacons to oldBeacons, dump the old data and prepare for a new dataset
                    oldBeaconsSeen.clear();
                    // Rotates the lists: the previous pass becomes old and the current pass is
                    // rebuilt from iBeacons.
                    oldBeaconsSeen.addAll(latestBeaconsSeen);
                    latestBeaconsSeen.clear();
                    
                    // Generate new beacon list to compare with the last
                    for (IBeacon b : iBeacons) {
                        // No timestamp is set on these records; only the beacon identity is used
                        // for the comparison.
                        LanneRoBeaconObject mBeacon = new LanneRoBeaconObject();
                        mBeacon.setUUID(b.getProximityUuid());
                        mBeacon.setMajor(b.getMajor());
                        mBeacon.setMinor(b.getMinor());
                        mBeacon.setBeacon(b);
                        latestBeaconsSeen.add(mBeacon);
                    }

                    // COMPARE THE "OLD" LIST WITH THE NEW, a beacon needs to be plucked from the list, or it will not expire
                    
                    // THIS NEXT LIST WILL BE THE ONE CHECKED! YOU NEED INDEPENDENT LISTS
                    List<LanneRoBeaconObject> tempLastSeen = new ArrayList<LanneRoBeaconObject>();
                    // A separate copy, so that removals here leave latestBeaconsSeen intact as the
                    // next pass's old list.
                    tempLastSeen.addAll(latestBeaconsSeen);
                    for(LanneRoBeaconObject b : oldBeaconsSeen){
                        int major = b.getMajor();
                        int minor = b.getMinor();

                        // Walks backwards so that removing an element doesn't shift the ones still
                        // to be checked. Matching uses major and minor only. For example, a
                        // previous pass {1/1, 1/2} and a current pass {1/2, 1/3} leave only 1/3.
                        for(int j = tempLastSeen.size()-1; j >= 0; j--){
                            if(tempLastSeen.get(j).getMajor() == major && tempLastSeen.get(j).getMinor() == minor) {
                                tempLastSeen.remove(tempLastSeen.get(j));
                            }
                        }
                    }
                    // Now that there is a list of the beacons we need to check, we can do our logic and parse away
                    for (LanneRoBeaconObject bc : tempLastSeen){
                        // A beacon that stays in range across passes is checked only in the pass
                        // where it first appears; it must drop out for at least one pass to be
                        // checked again.
                        checkBeaconHistory(bc.getBeacon(), currentTimeStamp);
                    }
                    // Listeners get ranging results only in interval mode, after the history
                    // checks.
                    if(callbacks != null){
                        callbacks.didRangeBeaconsInRegion(iBeacons, region);
                    }
                }
            }
        });

        // The listener is told about the connection only after the range notifier is installed.
        if (callbacks != null) {
            callbacks.onMPBeaconServiceConnect();
        }

        // Forwards region entry and exit to the registered listener, if there is one.
        beaconManager.setMonitorNotifier(new MonitorNotifier() {

            @Override
            public void didExitRegion(Region region) {
                if (callbacks != null){
                    callbacks.didExitRegion(region);
                }

            }

            @Override
            public void didDetermineStateForRegion(int state, Region region) {

            }

            @Override
            public void didEnterRegion(Region region) {
                if (callbacks != null){
                    callbacks.didEnterRegion(region);
                }
            }

        });
    }


    /**
     * Returns the service itself, which onCreate stores in mContext, rather than the application
     * object.
     */
    @Override
    public Context getApplicationContext() {
        return mContext;

    }

    /**
     * Delegates to the Service implementation unchanged, as does unbindService below.
     */
    @Override
    public boolean bindService(Intent intent, ServiceConnection serviceConnection, int flag) {
        return super.bindService(intent, serviceConnection, flag);
    }

    @Override
    public void unbindService(ServiceConnection serviceConnection) {
        super.unbindService(serviceConnection);
    }

    public LanneRoBeaconListener getCallbacks(){
        return callbacks;
    }

    /**
     * setCallbacks and registerCallback both replace the single listener; null stops all
     * forwarding.
     */
    public void setCallbacks(LanneRoBeaconListener mainUI) {
        this.callbacks = mainUI;
    }
    
    public void registerCallback(LanneRoBeaconListener cb){
        this.callbacks = cb;
    }

    /**
     * getService is package-private, so only classes in this package can reach the service
     * instance to register a listener.
     */
    public class MyBinder extends Binder {
        LanneRoBeaconService getService() {
            return LanneRoBeaconService.this;
        }
    }

}

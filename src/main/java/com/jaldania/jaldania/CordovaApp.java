package com.jaldania.jaldania;

import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.dorrerio.spotinstore.offline.SpotInStoreOffline;
import com.dorrerio.spotinstore.offline.SpotInStoreOfflineListener;
import com.lannero.android.fitness.NotificationUtils;
import com.lannero.android.instore.LanneRoBeaconListener;
import com.lannero.android.instore.LanneRoInstoreTracking;
import com.radiusnetworks.ibeacon.IBeacon;
import com.radiusnetworks.ibeacon.Region;

import java.util.Collection;

import org.apache.cordova.CordovaActivity;

public class CordovaApp extends CordovaActivity implements LanneRoBeaconListener, SpotInStoreOfflineListener {
    private LanneRoInstoreTracking beacon;
    private SpotInStoreOffline sdk;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        super.init();
        super.setIntegerProperty("loadUrlTimeoutValue", 60000);

        // 3rd cookies
        if (Build.VERSION.SDK_INT >= 21) {
            WebView webView = this.appView;
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        loadUrl(launchUrl);

        // Beacon tracking
        beacon = new LanneRoInstoreTracking(this);
        beacon.trackInstall();
        beacon.startTracking();

        // Sound tracking
        sdk = SpotInStoreOffline.getInstance(this);
        sdk.setListener(this);

        sdk.start();
        sdk.enableBackground(true);
        sdk.isBackgroundEnabled();

    }

    @Override
    protected void onPause() {
        super.onPause();
        sdk.enterBackground();
    }

    @Override
    protected void onResume() {
        super.onResume();
        sdk.leaveBackground();
    }

    @Override
    public void onMPBeaconServiceConnect() {

    }

    @Override
    public void didEnterRegion(Region region) {

    }

    @Override
    public void didExitRegion(Region region) {
    }

    /**
     * Called when a beacon is seen
     */
    @Override
    public void didRangeBeaconsInRegion(Collection<IBeacon> iBeacons, Region region) {
        for (final IBeacon bcon : iBeacons) {
            NotificationUtils.createNotification(bcon.getMajor(),this);
        }
    }

    @Override
    public void receivedSignalID(int signalID) {
        if (signalID == 2901) {
            beacon.registerSignal("1");
            NotificationUtils.createNotification(1, this);
        } else if (signalID == 2902) {
            beacon.registerSignal("2");
            NotificationUtils.createNotification(2, this);
        } else if (signalID == 2903) {
            beacon.registerSignal("5");
            NotificationUtils.createNotification(5, this);
        } else if (signalID == 2904) {
            beacon.registerSignal("6");
            NotificationUtils.createNotification(6, this);
        }
    }
}

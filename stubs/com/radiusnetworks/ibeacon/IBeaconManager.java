/*
 * Stand-in for the Bluetooth LE beacon scanner library (a device). Binding a consumer connects it
 * on the main thread, as the library's scanning service would. The device's side is played by
 * calling beaconsSeen, regionEntered and regionExited: each ranged region gets the beacons that
 * match it, and region changes go to the monitor notifier.
 */
package com.radiusnetworks.ibeacon;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps bound consumers and ranged regions in memory and scans nothing: unlike the library, whose
 * bound service reports beacons it detects over Bluetooth, this stub gives the range notifier
 * beacons only when beaconsSeen is called, and the monitor notifier hears of a region only through
 * regionEntered or regionExited.
 */
public class IBeaconManager {
    private static IBeaconManager instance;
    private final Set<IBeaconConsumer> consumers = new LinkedHashSet<IBeaconConsumer>();
    private final Set<Region> rangedRegions = new LinkedHashSet<Region>();
    private RangeNotifier rangeNotifier;
    private MonitorNotifier monitorNotifier;

    public static synchronized IBeaconManager getInstanceForApplication(Context context) {
        if (instance == null) {
            instance = new IBeaconManager();
        }
        return instance;
    }

    public void bind(final IBeaconConsumer consumer) {
        if (consumers.add(consumer)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (consumers.contains(consumer)) {
                        consumer.onIBeaconServiceConnect();
                    }
                }
            });
        }
    }

    public void unBind(IBeaconConsumer consumer) {
        consumers.remove(consumer);
        if (consumers.isEmpty()) {
            rangedRegions.clear();
        }
    }

    public void startRangingBeaconsInRegion(Region region) throws RemoteException {
        rangedRegions.remove(region);
        rangedRegions.add(region);
    }

    public void setRangeNotifier(RangeNotifier notifier) {
        rangeNotifier = notifier;
    }

    public void setMonitorNotifier(MonitorNotifier notifier) {
        monitorNotifier = notifier;
    }

    public void beaconsSeen(Collection<IBeacon> beacons) {
        for (Region region : new ArrayList<Region>(rangedRegions)) {
            List<IBeacon> inRegion = new ArrayList<IBeacon>();
            for (IBeacon beacon : beacons) {
                if (region.matchesIBeacon(beacon)) {
                    inRegion.add(beacon);
                }
            }
            if (rangeNotifier != null) {
                rangeNotifier.didRangeBeaconsInRegion(inRegion, region);
            }
        }
    }

    public void regionEntered(Region region) {
        if (monitorNotifier != null) {
            monitorNotifier.didEnterRegion(region);
        }
    }

    public void regionExited(Region region) {
        if (monitorNotifier != null) {
            monitorNotifier.didExitRegion(region);
        }
    }
}

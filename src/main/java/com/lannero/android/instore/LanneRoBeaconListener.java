/*
 * Callback interface through which the beacon service passes region entry and exit, ranging
 * results in interval mode, and its connection event to one client.
 */
package com.lannero.android.instore;

import com.radiusnetworks.ibeacon.IBeacon;
import com.radiusnetworks.ibeacon.Region;

import java.util.Collection;

public interface LanneRoBeaconListener {
    
    public void didEnterRegion(Region region);
    public void didExitRegion(Region region);
    public void didRangeBeaconsInRegion(Collection<IBeacon> iBeacons, Region region);
    public void onMPBeaconServiceConnect();
    
}

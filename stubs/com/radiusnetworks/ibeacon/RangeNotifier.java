/*
 * Stand-in for the Bluetooth LE beacon scanner library (a device): receives the beacons ranged in
 * a region.
 */
package com.radiusnetworks.ibeacon;

import java.util.Collection;

public interface RangeNotifier {
    void didRangeBeaconsInRegion(Collection<IBeacon> iBeacons, Region region);
}

/*
 * Stand-in for the Bluetooth LE beacon scanner library (a device): receives region enter and exit.
 */
package com.radiusnetworks.ibeacon;

public interface MonitorNotifier {
    void didEnterRegion(Region region);

    void didExitRegion(Region region);

    void didDetermineStateForRegion(int state, Region region);
}

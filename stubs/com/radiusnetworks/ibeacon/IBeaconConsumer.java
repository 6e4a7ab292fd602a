/*
 * Stand-in for the Bluetooth LE beacon scanner library (a device): what binds to IBeaconManager.
 */
package com.radiusnetworks.ibeacon;

public interface IBeaconConsumer {
    void onIBeaconServiceConnect();
}

/*
 * Stand-in for the Bluetooth LE beacon scanner library (a device): data that a beacon's provider
 * attaches to it.
 */
package com.radiusnetworks.ibeacon;

public interface IBeaconData {
}

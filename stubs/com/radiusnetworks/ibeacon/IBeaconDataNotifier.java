/*
 * Stand-in for the Bluetooth LE beacon scanner library (a device): receives a beacon's data.
 */
package com.radiusnetworks.ibeacon;

import com.radiusnetworks.ibeacon.client.DataProviderException;

public interface IBeaconDataNotifier {
    void iBeaconDataUpdate(IBeacon iBeacon, IBeaconData iBeaconData, DataProviderException e);
}

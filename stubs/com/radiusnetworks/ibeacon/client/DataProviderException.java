/*
 * Stand-in for the Bluetooth LE beacon scanner library (a device): a failed beacon data request.
 */
package com.radiusnetworks.ibeacon.client;

public class DataProviderException extends Exception {
}

package com.lannero.android.instore;

import java.util.Calendar;

public class LanneRoBeaconUtils {

	/** Seconds since the epoch, as the beacon service stores and compares them. */
	public static double getCurrentTimestamp() {
		return Calendar.getInstance().getTimeInMillis()/1000;
	}
}

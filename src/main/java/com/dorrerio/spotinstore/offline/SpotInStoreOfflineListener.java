package com.dorrerio.spotinstore.offline;

public interface SpotInStoreOfflineListener {
	public void receivedSignalID(int pulseID);
}

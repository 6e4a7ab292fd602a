package com.lannero.android.instore;

import com.radiusnetworks.ibeacon.IBeacon;

/**
 * One sighted beacon. The service identifies a beacon by its proximity UUID plus major and minor,
 * and uses the timestamp to tell when a recurrent visit interval has passed.
 */
public class LanneRoBeaconObject {
    
    private IBeacon mBeacon;
    private String mUUID;
    private int mMajor;
    private int mMinor;
    /**
     * Seconds since the epoch, held as a double because the service stores and compares timestamps
     * that way.
     */
    private double mTimestamp;
    
    
    /**
     * @return the mBeacon
     */
    public IBeacon getBeacon() {
        return mBeacon;
    }
    /**
     * @param mBeacon the mBeacon to set
     */
    public void setBeacon(IBeacon mBeacon) {
        this.mBeacon = mBeacon;
    }
    /**
     * @return the mUUID
     */
    public String getUUID() {
        return mUUID;
    }
    /**
     * @param mUUID the mUUID to set
     */
    public void setUUID(String mUUID) {
        this.mUUID = mUUID;
    }
    /**
     * @return the mMajor
     */
    public int getMajor() {
        return mMajor;
    }
    /**
     * @param mMajor the mMajor to set
     */
    public void setMajor(int mMajor) {
        this.mMajor = mMajor;
    }
    /**
     * @return the mMinor
     */
    public int getMinor() {
        return mMinor;
    }
    /**
     * @param mMinor the mMinor to set
     */
    public void setMinor(int mMinor) {
        this.mMinor = mMinor;
    }
    /**
     * @return the mTimestamp
     */
    public double getTimestamp() {
        return mTimestamp;
    }
    /**
     * @param mTimestamp the mTimestamp to set
     */
    public void setTimestamp(double mTimestamp) {
        this.mTimestamp = mTimestamp;
    }
    

}

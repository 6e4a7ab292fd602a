/*
 * Records beacon listener callbacks for the tests. events gets "connect", "enter" and "exit" in
 * call order, and ranged keeps each collection passed to didRangeBeaconsInRegion, one entry per
 * ranging pass. As a ContextWrapper it can be handed to code that needs a context that is also the
 * listener.
 */
package com.lannero.android.instore;

import android.content.Context;
import android.content.ContextWrapper;

import com.radiusnetworks.ibeacon.IBeacon;
import com.radiusnetworks.ibeacon.Region;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** A context that is also the beacon listener, as CordovaApp is, and keeps what it is told. */
class RecordingListener extends ContextWrapper implements LanneRoBeaconListener {
    /**
     * Tests compare this list whole, so the order of callbacks matters.
     */
    final List<String> events = new ArrayList<String>();
    /**
     * Keeps the collection object it receives, and tests compare entries to expected lists with
     * equals.
     */
    final List<Collection<IBeacon>> ranged = new ArrayList<Collection<IBeacon>>();

    RecordingListener(Context base) {
        super(base);
    }

    @Override
    public void didEnterRegion(Region region) {
        events.add("enter");
    }

    @Override
    public void didExitRegion(Region region) {
        events.add("exit");
    }

    @Override
    public void didRangeBeaconsInRegion(Collection<IBeacon> iBeacons, Region region) {
        ranged.add(iBeacons);
    }

    @Override
    public void onMPBeaconServiceConnect() {
        events.add("connect");
    }
}

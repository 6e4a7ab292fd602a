/*
 * Tests LanneRoInstoreTracking, which turns audio signals passed to registerSignal into visits
 * with sensor=audio. After startTracking it waits three seconds on the main looper, then starts
 * and binds the beacon service if the device reports Bluetooth LE. Settings come from the app's
 * metadata bundle, reached through the shadow package manager so each test can change the interval
 * or first-visit id, or drop the bundle. An audio signal's last-seen time is kept in the
 * BeaconPrefs shared preferences under the UUID, major and minor joined as a key.
 */
package com.lannero.android.instore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import com.lannero.android.advertiser.LanneRoAdvertiserReceiverTest;
import com.radiusnetworks.ibeacon.IBeacon;
import com.radiusnetworks.ibeacon.IBeaconManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import tracker.TrackerRule;

@RunWith(RobolectricTestRunner.class)
public class LanneRoInstoreTrackingTest {
    /**
     * Also used by the beacon service test; it is expected as the started service's uuid extra and
     * as the start of the pref keys.
     */
    static final String UUID = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";
    @Rule
    public TrackerRule tracker = new TrackerRule();
    private Application app;
    private RecordingListener listener;
    private Bundle metaData;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        listener = new RecordingListener(app);
        // This is the live metadata bundle, so edits are seen by code that reads the application
        // info afterwards.
        metaData = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        // a campaign install, so that visits have a referrer code to go out with
        LanneRoAdvertiserReceiverTest.install(app, "utm_source=lannero&utm_campaign=CODE");
    }

    /**
     * Idles the main looper for three seconds, enough for the delayed start; Bluetooth LE stays as
     * the test set it.
     */
    private LanneRoInstoreTracking startTracking() {
        LanneRoInstoreTracking tracking = new LanneRoInstoreTracking(listener);
        tracking.startTracking();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return tracking;
    }

    @Test
    public void trackingStartsAndBindsTheBeaconServiceThreeSecondsLaterUntilStopped() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        LanneRoInstoreTracking tracking = new LanneRoInstoreTracking(listener);
        tracking.startTracking();
        // At 2999 ms nothing has started; one more millisecond reaches the 3000 ms delay. peek
        // leaves the intent in place and get consumes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
        assertNull(shadowOf(app).peekNextStartedService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LanneRoBeaconService.class.getName(), started.getComponent().getClassName());
        assertEquals(UUID, started.getStringExtra("uuid"));
        // With the metadata unchanged, the interval extra is expected to be 3600.
        assertEquals(3600, started.getIntExtra("interval", 0));
        // the bound service has the listener: a ranged beacon reaches it
        IBeaconManager.getInstanceForApplication(app).beaconsSeen(Arrays.asList(new IBeacon(UUID, 7, 3)));
        assertEquals(1, listener.ranged.size());

        tracking.stopTracking();
        // stopTracking is expected to unbind the connection made by the delayed start.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void stopBeforeTheServiceIsBoundUnbindsNothingAndCancelsTheStart() {
        // Makes unbindService throw for a connection that is not bound. The first round has no
        // Bluetooth LE and never binds, so stopTracking must not unbind.
        shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true);
        startTracking().stopTracking();

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        LanneRoInstoreTracking tracking = new LanneRoInstoreTracking(listener);
        tracking.startTracking();
        // Stopping before the three seconds pass cancels the pending start, so after idling
        // neither a started service nor a binding is expected.
        tracking.stopTracking();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void intervalGivenAsAPlainNumberStartsTheServiceAndCountsForSignals() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The int form of interval 0 is expected to reach the service extra and to make a repeated
        // signal count as one visit.
        metaData.putInt("lannero_time_interval", 0);
        LanneRoInstoreTracking tracking = startTracking();
        assertEquals(0, shadowOf(app).getNextStartedService().getIntExtra("interval", -1));
        tracking.registerSignal("1");
        tracking.registerSignal("1");
        assertEquals(1, tracker.urlsWith("sensor=audio").size());
    }

    @Test
    public void withoutMetaDataTrackingStartsAndSignalsSendNothing() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // With no metadata the service still starts but without a uuid extra, and signals send
        // nothing.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
        startTracking().registerSignal("1");

        assertNull(shadowOf(app).getNextStartedService().getStringExtra("uuid"));
        assertEquals(0, tracker.urlsWith("sensor=audio").size());
    }

    @Test
    public void withoutBluetoothLeNoServiceStarts() {
        // Bluetooth LE is not set in this test, and no service is expected to start or be bound.
        startTracking();

        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void audioSignalWithIntervalZeroIsAFirstVisitOncePerMajor() {
        // The string "0" is the other form the interval can take. Signal "1" becomes major 1 with
        // minor 1, the repeat is dropped, and "2" is a new major.
        metaData.putString("lannero_time_interval", "0");
        LanneRoInstoreTracking tracking = startTracking();
        tracking.registerSignal("1");
        tracking.registerSignal("1");
        tracking.registerSignal("2");

        List<String> visits = tracker.urlsWith("sensor=audio");
        assertEquals(2, visits.size());
        assertTrue(visits.get(0), visits.get(0).contains("campaign_action_id=101&") && visits.get(0).contains("&major=1&minor=1&"));
        assertTrue(visits.get(1), visits.get(1).contains("&major=2&"));
    }

    @Test
    public void audioSignalIsARecurrentVisitOnceTheIntervalHasPassed() {
        LanneRoInstoreTracking tracking = startTracking();
        tracking.registerSignal("5");
        tracking.registerSignal("5");
        assertEquals(1, tracker.urlsWith("sensor=audio").size());

        // The key joins UUID, major and minor with no separator; minor is "1" for audio signals.
        String key = UUID + "5" + "1";
        double last = Double.parseDouble(app.getSharedPreferences("BeaconPrefs", 0).getString(key, null));
        // The stored value is a time in seconds kept as a string. Writing t − 3600 puts the last
        // sighting one interval back, so the next signal counts as recurrent; commit writes before
        // that signal is registered.
        app.getSharedPreferences("BeaconPrefs", 0).edit().putString(key, String.valueOf(last - 3600)).commit();
        tracking.registerSignal("5");

        List<String> visits = tracker.urlsWith("sensor=audio");
        assertEquals(2, visits.size());
        // The recurrent audio visit uses action 102 and recurrence 1.
        assertTrue(visits.get(1), visits.get(1).contains("campaign_action_id=102&") && visits.get(1).contains("&major=5&minor=1&recurrence=1&"));
    }

    @Test
    public void audioSignalWithoutFirstVisitIdSendsAndKeepsNothing() {
        // Without a first-visit id, no visit is expected to be sent and no pref entry to be
        // written.
        metaData.remove("lannero_first_visit_id");
        startTracking().registerSignal("1");

        assertEquals(0, tracker.urlsWith("sensor=audio").size());
        assertFalse(app.getSharedPreferences("BeaconPrefs", 0).contains(UUID + "1" + "1"));
    }
}

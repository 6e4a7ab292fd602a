/*
 * Tests the beacon service with a RecordingListener and the tracker rule, feeding sightings
 * through the application's IBeaconManager instance. Each test binds or starts the service, then
 * calls beaconsSeen, regionEntered or regionExited on that manager. It checks both the listener's
 * recorded callbacks and the visit URLs sent with sensor=beacon. The bind extras give the UUID,
 * the interval in seconds and two campaign action ids: 101 for first visits and 102 for recurrent
 * ones.
 */
package com.lannero.android.instore;

import static com.lannero.android.instore.LanneRoInstoreTrackingTest.UUID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.lannero.android.advertiser.LanneRoAdvertiserReceiverTest;
import com.radiusnetworks.ibeacon.IBeacon;
import com.radiusnetworks.ibeacon.IBeaconManager;
import com.radiusnetworks.ibeacon.Region;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import tracker.TrackerRule;

@RunWith(RobolectricTestRunner.class)
public class LanneRoBeaconServiceTest {
    @Rule
    public TrackerRule tracker = new TrackerRule();
    private Application app;
    private RecordingListener listener;
    /**
     * The manager is taken per application, so the test's calls on it reach the service that uses
     * the same instance.
     */
    private IBeaconManager device;
    /**
     * UUID 7/3 is the sighting most tests repeat.
     */
    private final IBeacon beacon = new IBeacon(UUID, 7, 3);

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        listener = new RecordingListener(app);
        device = IBeaconManager.getInstanceForApplication(app);
        // a campaign install, so that visits have a referrer code to go out with
        LanneRoAdvertiserReceiverTest.install(app, "utm_source=lannero&utm_campaign=CODE");
    }

    /**
     * setCallbacks runs on the service object before create and bind, so the listener is in place
     * when the connect callback fires.
     */
    private void boundWithInterval(int interval) {
        Intent bind = new Intent(app, LanneRoBeaconService.class).putExtra("uuid", UUID).putExtra("interval", interval)
                .putExtra("CampaignActionID", "101").putExtra("CampaignRecurrenceID", "102");
        ServiceController<LanneRoBeaconService> controller = Robolectric.buildService(LanneRoBeaconService.class, bind);
        controller.get().setCallbacks(listener);
        controller.create().bind();
    }

    /**
     * One call is one ranging pass; a call with no arguments is a pass that sees no beacon.
     */
    private void sees(IBeacon... beacons) {
        device.beaconsSeen(Arrays.asList(beacons));
    }

    @Test
    public void startedServiceRangesItsUuidOnceConnectedAndReportsAFirstVisit() {
        // Built without an intent, so the UUID and action ids come from somewhere other than
        // intent extras; connect is expected right after startCommand.
        ServiceController<LanneRoBeaconService> controller = Robolectric.buildService(LanneRoBeaconService.class);
        controller.get().setCallbacks(listener);
        controller.create().startCommand(0, 1);
        assertEquals(Collections.singletonList("connect"), listener.events);

        // The second beacon has another UUID; only the matching one is expected to be reported and
        // handed to the listener.
        sees(beacon, new IBeacon("0d5e1b7a-95c9-4d0a-9a7e-0a4a4b4f2f11", 9, 9));

        List<String> visits = tracker.urlsWith("sensor=beacon");
        assertEquals(1, visits.size());
        assertTrue(visits.get(0), visits.get(0).contains("campaign_action_id=101&") && visits.get(0).contains("&major=7&minor=3&"));
        assertEquals(Collections.singletonList(beacon), listener.ranged.get(0));
    }

    @Test
    public void startedServiceTakesAnIntervalGivenAsAPlainNumber() {
        // The interval is stored in the metadata as an int rather than a string; 0 is expected to
        // give a first visit and no ranging callback.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.putInt("lannero_time_interval", 0);
        ServiceController<LanneRoBeaconService> controller = Robolectric.buildService(LanneRoBeaconService.class);
        controller.get().setCallbacks(listener);
        controller.create().startCommand(0, 1);
        sees(beacon);

        assertEquals(1, tracker.urlsWith("sensor=beacon").size());
        assertTrue(listener.ranged.isEmpty());
    }

    @Test
    public void intervalZeroReportsEachBeaconOnceAsAFirstVisit() {
        boundWithInterval(0);
        sees(beacon);
        sees(beacon);
        // With interval 0, beacon 7/3 is reported once across three passes, and the new major 8 is
        // the second report, still under first-visit id 101.
        sees(beacon, new IBeacon(UUID, 8, 1));

        List<String> visits = tracker.urlsWith("sensor=beacon");
        assertEquals(2, visits.size());
        assertTrue(visits.get(1), visits.get(1).contains("campaign_action_id=101&") && visits.get(1).contains("&major=8&minor=1&"));
        assertTrue(listener.ranged.isEmpty());
    }

    @Test
    public void intervalReportsANewBeaconThenARecurrentVisitOnlyAfterTheInterval() throws Exception {
        boundWithInterval(1);
        // Repeated passes within the one-second interval send nothing more, even after a pass with
        // no beacon in sight.
        sees(beacon);
        sees(beacon);
        sees();
        sees(beacon);
        assertEquals(1, tracker.urlsWith("sensor=beacon").size());

        // A real 1.1 s sleep passes the interval. The next sighting alone is still not reported;
        // the recurrent visit only goes out once the beacon is seen again after a pass without it.
        Thread.sleep(1100);
        sees(beacon);
        assertEquals(1, tracker.urlsWith("sensor=beacon").size());
        sees();
        sees(beacon);

        List<String> visits = tracker.urlsWith("sensor=beacon");
        assertEquals(2, visits.size());
        assertTrue(visits.get(0), visits.get(0).contains("campaign_action_id=101&"));
        // The recurrent visit uses action 102 and recurrence 1.
        assertTrue(visits.get(1), visits.get(1).contains("campaign_action_id=102&") && visits.get(1).contains("&major=7&minor=3&recurrence=1&"));
        // Seven passes were made, and each, empty ones included, is expected to reach the
        // listener.
        assertEquals(7, listener.ranged.size());
    }

    @Test
    public void regionEnterAndExitReachTheListener() {
        boundWithInterval(3600);
        // Enter and exit are expected to reach the listener in call order, after connect.
        Region region = new Region("myRangingUniqueId", UUID, null, null);
        device.regionEntered(region);
        device.regionExited(region);

        assertEquals(Arrays.asList("connect", "enter", "exit"), listener.events);
    }
}

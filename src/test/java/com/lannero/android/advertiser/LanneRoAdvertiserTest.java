/*
 * Tests the advertiser's visit and ad-info reporting under Robolectric, with the tracker rule
 * recording every URL the app requests over HTTPS. Each test first records an install through the
 * receiver test's install helper, with a campaign referrer or with none. It then calls
 * sendBeaconParameter or sendLanneRoAdInfos and checks the recorded URLs by substring. First
 * visits are expected once per campaign action and major, recurrent visits with a rising
 * recurrence count, and offline visits as files in the cache directory.
 */
package com.lannero.android.advertiser;

import static com.lannero.android.advertiser.LanneRoAdvertiserReceiverTest.goOffline;
import static com.lannero.android.advertiser.LanneRoAdvertiserReceiverTest.install;
import static com.lannero.android.advertiser.LanneRoAdvertiserReceiverTest.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import tracker.TrackerRule;

@RunWith(RobolectricTestRunner.class)
public class LanneRoAdvertiserTest {
    /**
     * The rule runs AsyncTasks inline, so each request has already been recorded when the send
     * call returns.
     */
    @Rule
    public TrackerRule tracker = new TrackerRule();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void firstVisitIsSentOncePerCampaignActionAndMajor() {
        install(app, "utm_source=lannero&utm_campaign=CODE");
        LanneRoAdvertiser ad = new LanneRoAdvertiser(app);
        // The second call repeats action 101 with major 7 and is expected to be dropped; the third
        // differs only in major and goes out, so two visits are expected.
        ad.sendBeaconParameter("101", true, "7", "3", "beacon");
        ad.sendBeaconParameter("101", true, "7", "3", "beacon");
        ad.sendBeaconParameter("101", true, "8", "3", "beacon");

        // Filtering on "major=" keeps only visit requests out of everything the rule recorded.
        List<String> visits = tracker.urlsWith("major=");
        assertEquals(2, visits.size());
        // The utm_campaign value of the referrer, CODE, is expected as the mobtag parameter.
        assertTrue(visits.get(0), visits.get(0).startsWith("https://ws.lannero.com/v2/ws.php?mobtag=CODE&"));
        assertTrue(visits.get(0), visits.get(0).contains("&campaign_id=10&campaign_action_id=101&"));
        // Major comes before minor, and sensor is expected as the last parameter.
        assertTrue(visits.get(0), visits.get(0).contains("&major=7&minor=3&") && visits.get(0).endsWith("&sensor=beacon"));
        assertTrue(visits.get(1), visits.get(1).contains("&major=8&"));
    }

    @Test
    public void recurrentVisitsCountUp() {
        install(app, "utm_source=lannero&utm_campaign=CODE");
        LanneRoAdvertiser ad = new LanneRoAdvertiser(app);
        // Three recurrent calls with the same action and major are each expected to be sent, with
        // no once-only check.
        for (int i = 0; i < 3; i++) {
            ad.sendBeaconParameter("102", false, "7", "3", "beacon");
        }

        List<String> visits = tracker.urlsWith("major=");
        assertEquals(3, visits.size());
        for (int i = 0; i < 3; i++) {
            // The expected count is i + 1 because recurrence starts at 1: the three visits carry
            // 1, 2 and 3.
            assertTrue(visits.get(i), visits.get(i).contains("campaign_action_id=102&") && visits.get(i).contains("&recurrence=" + (i + 1) + "&"));
        }
    }

    @Test
    public void organicInstallSendsVisitsAsStatsRequestsWithTheInstallCode() {
        // A null referrer is an install with no campaign; visits are then expected at the stats
        // endpoint with the install notification id, not a mobtag.
        install(app, null);
        LanneRoAdvertiser ad = new LanneRoAdvertiser(app);
        ad.sendBeaconParameter("101", true, "7", "3", "beacon");
        ad.sendBeaconParameter("102", false, "7", "3", "beacon");

        List<String> visits = tracker.urlsWith("major=");
        assertEquals(2, visits.size());
        assertTrue(visits.get(0), visits.get(0).startsWith("https://android.tracker.example/track.php?source=sdk&app_id=com.jaldania.jaldania&campaign_id=10&campaign_action_id=101&"));
        assertTrue(visits.get(0), visits.get(0).contains("&notif_id_install=install1&major=7&minor=3&"));
        // On this path too a recurrent visit counts from 1.
        assertTrue(visits.get(1), visits.get(1).contains("campaign_action_id=102&") && visits.get(1).contains("&recurrence=1&"));
    }

    @Test
    public void withoutAReferrerCodeNothingIsSent() {
        // No install is recorded, so there is no referrer code; urls() is checked rather than
        // urlsWith so that any request at all would fail the test.
        new LanneRoAdvertiser(app).sendBeaconParameter("101", true, "7", "3", "beacon");
        new LanneRoAdvertiser(app).sendLanneRoAdInfos("200", true);

        assertEquals(0, tracker.urls().size());
    }

    @Test
    public void offlineVisitsAreFlaggedAndKept() throws Exception {
        install(app, "utm_source=lannero&utm_campaign=CODE");
        // goOffline is called before the advertiser is built, so the advertiser sees no connection
        // from the start.
        goOffline(app);
        LanneRoAdvertiser ad = new LanneRoAdvertiser(app);
        ad.sendBeaconParameter("101", true, "7", "3", "beacon");
        ad.sendBeaconParameter("102", false, "7", "3", "beacon");

        // Only one request is expected even though two visit calls are made; the visits themselves
        // are checked in the cache files below.
        assertEquals(1, tracker.urls().size());
        // The first-visit flag for action 101 and major 7 is set although nothing went out.
        assertTrue(LanneRoUtils.checkVisitFlagExists(app, "101", "7"));
        // An offline first visit is kept in a cache file named after its action and major, and the
        // stored query gains a timestamp parameter.
        String first = read(new File(app.getCacheDir(), "lannero_visit_101_7"));
        assertTrue(first, first.contains("campaign_action_id=101&") && first.contains("&major=7&") && first.contains("&timestamp="));
        // An offline recurrent visit's file name also carries the recurrence number, here 1.
        String recurrent = read(new File(app.getCacheDir(), "lannero_recurrence_102_7_1"));
        assertTrue(recurrent, recurrent.contains("&recurrence=1&") && recurrent.contains("&timestamp="));
    }

    @Test
    public void adInfosAreSentOncePerCampaignActionOnlyWhenAskedTo() {
        install(app, "utm_source=lannero&utm_campaign=CODE");
        LanneRoAdvertiser ad = new LanneRoAdvertiser(app);
        // With true, a second call for the same action is expected to be dropped; 201 with false
        // goes out both times, so the counts are 1 and 2.
        ad.sendLanneRoAdInfos("200", true);
        ad.sendLanneRoAdInfos("200", true);
        ad.sendLanneRoAdInfos("201", false);
        ad.sendLanneRoAdInfos("201", false);

        assertEquals(1, tracker.urlsWith("campaign_action_id=200&").size());
        assertEquals(2, tracker.urlsWith("campaign_action_id=201&").size());
    }
}

package com.lannero.android.advertiser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import tracker.TrackerRule;

@RunWith(RobolectricTestRunner.class)
public class LanneRoAdvertiserReceiverTest {
    @Rule
    public TrackerRule tracker = new TrackerRule();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /** The install broadcast as the store sends it, with the referrer or, when null, none. */
    public static void install(Context app, String referrer) {
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName());
        if (referrer != null) {
            intent.putExtra("referrer", referrer);
        }
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void goOffline(Context app) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    static File market(String name) {
        return new File(Environment.getExternalStorageDirectory(), "LanneRo/Market/" + name);
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void campaignInstallSavesTheCodeAndSendsTheMobtagRequest() throws Exception {
        install(app, "utm_source=lannero&utm_campaign=CODE");

        List<String> urls = tracker.urls();
        assertEquals(1, urls.size());
        assertTrue(urls.get(0), urls.get(0).startsWith("https://ws.tracker.example/v2/ws.php?mobtag=CODE&"));
        assertTrue(urls.get(0), urls.get(0).contains("&campaign_id=10&campaign_action_id=100&"));
        assertEquals("CODE", read(market(app.getPackageName())));
        assertEquals("10", LanneRoUtils.getCampaignID(app));
    }

    @Test
    public void encodedReferrerOfflineKeepsTheRequestWithATimestamp() throws Exception {
        goOffline(app);
        install(app, "utm_source%3Dlannero%26utm_campaign%3DALT");

        assertEquals(0, tracker.urls().size());
        assertEquals("ALT", read(market(app.getPackageName())));
        assertTrue(LanneRoUtils.hasReferrerFileInCache(app));
        String kept = read(new File(app.getCacheDir(), "lannero_referrer"));
        assertTrue(kept, kept.startsWith("https://ws.tracker.example/v2/ws.php?mobtag=ALT&"));
        assertTrue(kept, kept.contains("campaign_action_id=100") && kept.contains("&timestamp="));
    }

    @Test
    public void referrerFromAnotherSourceGivesNoCode() {
        install(app, "utm_source=other&utm_campaign=CODE");

        assertEquals(0, tracker.urls().size());
        assertFalse(market(app.getPackageName()).exists());
    }

    @Test
    public void organicInstallSendsTheStatsRequestOnceAndWritesTheInstallCode() throws Exception {
        install(app, null);

        assertTrue(market("organic-" + app.getPackageName()).exists());
        List<String> urls = tracker.urls();
        assertEquals(1, urls.size());
        assertTrue(urls.get(0), urls.get(0).startsWith("https://android.tracker.example/track.php?source=sdk&app_id=com.jaldania.jaldania&campaign_id=10&campaign_action_id=100&"));
        assertEquals("install1", read(market(app.getPackageName())));

        install(app, null);
        assertEquals(1, tracker.urls().size());
    }

    @Test
    public void organicInstallOfflineKeepsTheStatsRequestAndSendsNothingLater() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        goOffline(app);
        install(app, null);

        String kept = read(new File(app.getCacheDir(), "lannero_referrer"));
        assertTrue(kept, kept.startsWith("https://android.tracker.example/track.php?") && kept.contains("&timestamp="));
        assertFalse(market(app.getPackageName()).exists());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        install(app, null);
        assertEquals(0, tracker.urls().size());
    }
}

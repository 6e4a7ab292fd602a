package com.jaldania.jaldania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dorrerio.spotinstore.offline.SpotInStoreOffline;
import com.lannero.android.fitness.NotificationUtils;
import com.lannero.android.instore.LanneRoBeaconService;
import com.parse.Parse;
import com.parse.PushService;
import com.radiusnetworks.ibeacon.IBeacon;
import com.radiusnetworks.ibeacon.IBeaconManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CordovaAppTest {
    @Rule
    public RunningApp device = new RunningApp();

    @Test
    public void launchStartsPushWebViewSoundInstallAndBeaconTracking() throws Exception {
        CordovaApp activity = device.launch();

        assertTrue(device.app instanceof MainApplication);
        assertEquals("YOUR_PARSE_APPLICATION_ID", Parse.getApplicationId());
        assertEquals("YOUR_PARSE_CLIENT_KEY", Parse.getClientKey());
        assertEquals(CordovaApp.class, PushService.getDefaultPushCallback());

        WebView appView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/www/index.html", shadowOf(appView).getLastLoadedUrl());

        device.microphone.awaitReads(2);
        assertTrue(device.microphone.recording());
        assertTrue(device.app.getSharedPreferences("sispreffile", 0).getBoolean("backgroundEnabled", false));

        Intent install = shadowOf(device.app).getBroadcastIntents().get(0);
        assertEquals("com.android.vending.INSTALL_REFERRER", install.getAction());
        assertEquals(device.app.getPackageName(), install.getPackage());

        assertEquals(null, shadowOf(device.app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent beacon = shadowOf(device.app).getNextStartedService();
        assertEquals(LanneRoBeaconService.class.getName(), beacon.getComponent().getClassName());
        assertEquals("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6", beacon.getStringExtra("uuid"));
        assertEquals(3600, beacon.getIntExtra("interval", 0));
        assertEquals("101", beacon.getStringExtra("CampaignActionID"));
        assertEquals("102", beacon.getStringExtra("CampaignRecurrenceID"));
        assertEquals(1, shadowOf(device.app).getBoundServiceConnections().size());

        // pause and resume reach the sound detector: without background detection it stops and starts again
        SpotInStoreOffline.getInstance().enableBackground(false);
        device.controller.pause();
        assertFalse(device.microphone.recording());
        device.controller.resume();
        device.microphone.awaitReads(1);
        assertTrue(device.microphone.recording());
    }

    @Test
    public void rangedBeaconsBecomeVisitsAndNotificationsInTheApp() throws Exception {
        device.launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        String uuid = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";
        IBeaconManager.getInstanceForApplication(device.app).beaconsSeen(Arrays.asList(new IBeacon(uuid, 5, 1), new IBeacon(uuid, 7, 2)));

        assertEquals(2, device.urlsWith("sensor=beacon").size());
        NotificationManager notifications = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(NotificationUtils.BEACON5_BODY, shadowOf(shadowOf(notifications).getNotification(5)).getContentText());
        assertEquals(NotificationUtils.BEACON7_BODY, shadowOf(shadowOf(notifications).getNotification(7)).getContentText());
    }
}

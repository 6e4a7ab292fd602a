package com.jaldania.jaldania;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.dorrerio.spotinstore.audio.Microphone;
import com.dorrerio.spotinstore.offline.SpotInStoreOffline;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tracker.TrackerRule;

/**
 * A device with Bluetooth LE and a microphone, on which the app is launched as the launcher
 * starts it: MainApplication, then the manifest's launcher activity.
 */
public class RunningApp extends TrackerRule {
    public Application app;
    public Microphone microphone;
    public ActivityController<? extends Activity> controller;

    @Override
    protected void before() throws Exception {
        super.before();
        SpotInStoreOffline.instance = null;
        microphone = Microphone.install();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    @Override
    protected void after() {
        if (SpotInStoreOffline.instance != null) {
            SpotInStoreOffline.instance.stop();
            SpotInStoreOffline.instance = null;
        }
        super.after();
    }

    public CordovaApp launch() throws ClassNotFoundException {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        controller = Robolectric.buildActivity(main, launcher).setup();
        return (CordovaApp) controller.get();
    }
}

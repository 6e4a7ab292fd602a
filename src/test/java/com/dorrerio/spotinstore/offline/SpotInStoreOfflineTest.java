package com.dorrerio.spotinstore.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.dorrerio.spotinstore.audio.Microphone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SpotInStoreOfflineTest {
    private Application app;
    private Microphone microphone;
    private SpotInStoreOffline sdk;

    @Before
    public void setUp() {
        SpotInStoreOffline.instance = null;
        app = RuntimeEnvironment.getApplication();
        microphone = Microphone.install();
        sdk = SpotInStoreOffline.getInstance(app);
    }

    @After
    public void tearDown() {
        sdk.stop();
        SpotInStoreOffline.instance = null;
    }

    private void assertStopped() throws InterruptedException {
        for (int i = 0; i < 500 && (microphone.recorder == null || microphone.recorder.getState() != AudioRecord.STATE_UNINITIALIZED); i++) {
            Thread.sleep(10);
        }
        assertEquals(AudioRecord.STATE_UNINITIALIZED, microphone.recorder.getState());
    }

    private void assertRecording() throws InterruptedException {
        microphone.awaitReads(1);
        assertTrue(microphone.recording());
    }

    @Test
    public void startRecords16BitMonoPcmAndStopReleasesTheRecorder() throws Exception {
        sdk.start();
        assertRecording();
        assertEquals(AudioFormat.ENCODING_PCM_16BIT, microphone.recorder.getAudioFormat());
        assertEquals(1, microphone.recorder.getChannelCount());
        assertEquals(44100, microphone.recorder.getSampleRate());

        sdk.stop();
        assertStopped();
        int reads = microphone.reads;
        Thread.sleep(50);
        assertEquals(reads, microphone.reads);
    }

    @Test
    public void backgroundStopsDetectionUnlessEnabledAndTheSettingIsKept() throws Exception {
        sdk.start();
        assertRecording();
        sdk.enterBackground();
        assertStopped();
        sdk.leaveBackground();
        assertRecording();

        sdk.enterBackground();
        assertStopped();
        sdk.enableBackground(true);
        assertRecording();
        assertTrue(app.getSharedPreferences("sispreffile", 0).getBoolean("backgroundEnabled", false));
        sdk.enableBackground(false);
        assertStopped();

        sdk.enableBackground(true);
        SpotInStoreOffline.instance = null;
        assertTrue(SpotInStoreOffline.getInstance(app).isBackgroundEnabled());
    }

    @Test
    public void callsStopDetectionAndTheIdlePhoneStartsItAgain() throws Exception {
        sdk.start();
        assertRecording();
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
        shadowOf(Looper.getMainLooper()).idle();
        assertStopped();
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        shadowOf(Looper.getMainLooper()).idle();
        assertRecording();

        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "0102030405"));
        shadowOf(Looper.getMainLooper()).idle();
        assertStopped();
    }

    @Test(timeout = 20000)
    public void readErrorsReachTheListenerAndStopTheDetector() throws Exception {
        int[][] errors = {{AudioRecord.ERROR_INVALID_OPERATION, 1}, {AudioRecord.ERROR_BAD_VALUE, 2}, {Microphone.BUSY, 1}};
        for (int[] error : errors) {
            microphone.error = error[0];
            microphone.recorder = null;
            sdk.start();
            assertStopped();
            assertEquals("error " + error[1], ShadowLog.getLogsForTag("AudioAnalyzer").get(0).msg);
            ShadowLog.clear();

            microphone.error = 0;
            sdk.start();
            assertRecording();
            sdk.stop();
        }
    }
}

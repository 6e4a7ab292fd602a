package com.dorrerio.spotinstore.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dorrerio.spotinstore.offline.SpotInStoreOffline;
import com.jaldania.jaldania.RunningApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PulseDetectorTest {
    @Rule
    public RunningApp device = new RunningApp();

    private static short[] tone(double frequency, int count) {
        short[] samples = new short[count];
        for (int i = 0; i < count; i++) {
            samples[i] = (short) ((2000 + 4 * i) * Math.sin(2 * Math.PI * frequency * i / 44100));
        }
        return samples;
    }

    private static double magnitude(short[] samples, int start) {
        Goertzel goertzel = new Goertzel(19000f, 44100f, 512, Goertzel.WindowType.GOERTZEL_WINDOW_HAMMING);
        goertzel.reset();
        goertzel.process(samples, start, 512);
        return goertzel.magnitude();
    }

    /** Header 0b10101 in bits 26 to 30, the signal in bits 8 to 25, the check in bits 0 to 7. */
    private static long code(PulseDetector detector, int signal) throws Exception {
        Method computeCheck = PulseDetector.class.getDeclaredMethod("computeCheck", long.class, int.class, int.class, int.class);
        computeCheck.setAccessible(true);
        return (0b10101L << 26) | ((long) signal << 8) | (Integer) computeCheck.invoke(detector, signal, 18, 0x167, 9);
    }

    private static boolean match(PulseDetector detector, long code) {
        return detector.matchPattern(code, new float[32], 32, 0.5f, new float[12], 0f);
    }

    @Test
    public void goertzelPicksTheDetectorFrequency() {
        double signal = magnitude(tone(19000, 512), 0);
        assertTrue(signal > 10 * magnitude(tone(1000, 512), 0));
        assertTrue(signal > 10 * magnitude(tone(17000, 512), 0));
        assertTrue(signal > 10 * magnitude(new short[512], 0));
    }

    @Test
    public void processFeedsOneMagnitudePerHalfBlockAndCarriesTheRestIntoTheNextCall() {
        PulseDetector detector = new PulseDetector();
        short[] samples = tone(19000, 1024);
        detector.process(Arrays.copyOfRange(samples, 0, 1000), 1000);
        assertEquals(2, detector.writeIndex);
        detector.process(Arrays.copyOfRange(samples, 1000, 1024), 24);
        assertEquals(3, detector.writeIndex);
        for (int i = 0; i < 3; i++) {
            assertEquals(magnitude(samples, 256 * i), detector.envelope[i], magnitude(samples, 256 * i) * 1e-4);
        }
    }

    @Test
    public void detectorProcessesTheMicrophoneOnlyWhileActive() throws Exception {
        device.microphone.play(tone(19000, 44100));
        PulseDetector detector = new PulseDetector();
        detector.start();
        device.microphone.awaitReads(2);
        detector.stop();
        assertTrue(detector.envelope[0] > 1000);

        int written = detector.writeIndex;
        new DetectorBridge(detector).onData(tone(19000, 4096), 4096);
        assertEquals(written, detector.writeIndex);
    }

    @Test
    public void matchPatternSendsValidSignalsAndRefusesTheRest() throws Exception {
        final List<Message> messages = new ArrayList<Message>();
        PulseDetector detector = new PulseDetector();
        detector.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(Message.obtain(msg));
            }
        });

        assertTrue(match(detector, code(detector, 2901)));
        assertFalse(match(detector, code(detector, 2901) ^ (1L << 28)));
        assertFalse(match(detector, code(detector, 2901) ^ 1));
        assertFalse(match(detector, code(detector, 0)));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, messages.size());
        assertEquals(2901, messages.get(0).what);
        assertEquals(PulseDetector.ResultCode.SUCCESS.ordinal(), messages.get(0).arg1);
    }

    @Test
    public void decodedSignalsBecomeAudioVisitsAndNotificationsInTheApp() throws Exception {
        device.launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Field scanner = SpotInStoreOffline.class.getDeclaredField("scanner");
        scanner.setAccessible(true);
        PulseDetector detector = (PulseDetector) scanner.get(SpotInStoreOffline.getInstance());
        for (int signal = 2901; signal <= 2904; signal++) {
            match(detector, code(detector, signal));
        }
        shadowOf(Looper.getMainLooper()).idle();

        List<String> visits = device.urlsWith("sensor=audio");
        assertEquals(4, visits.size());
        String[] majors = {"1", "2", "5", "6"};
        for (int i = 0; i < 4; i++) {
            assertTrue(visits.get(i), visits.get(i).contains("campaign_action_id=101&") && visits.get(i).contains("&major=" + majors[i] + "&minor=1&"));
        }
        NotificationManager notifications = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(2, shadowOf(notifications).size());
        assertTrue(shadowOf(notifications).getNotification(1) != null && shadowOf(notifications).getNotification(5) != null);
    }
}

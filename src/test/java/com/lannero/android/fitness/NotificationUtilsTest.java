/*
 * Tests createNotification through the shadow NotificationManager and AlarmManager of one
 * Robolectric activity. Beacons 1, 5 and 7 are each expected to post a notification whose id is
 * the beacon number and to start their screen, and to do neither on a second call. A second test
 * expects beacons 7 and 3 to schedule no alarm. Beacon 2 is expected to schedule the next-day
 * reminder, and 1, 5 and 6 to schedule nothing after it.
 */
package com.lannero.android.fitness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class NotificationUtilsTest {
    private Activity activity;
    private NotificationManager notifications;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void beaconNotificationIsPostedOnceAndOpensItsScreen() {
        Object[][] beacons = {
                {1, NotificationUtils.BEACON1_BODY, NotificationBeacon1ReceiverActivity.class},
                {5, NotificationUtils.BEACON5_BODY, NotificationBeacon5ReceiverActivity.class},
                {7, NotificationUtils.BEACON7_BODY, NotificationBeacon7ReceiverActivity.class}};
        for (Object[] beacon : beacons) {
            int number = (Integer) beacon[0];
            String screen = ((Class<?>) beacon[2]).getName();
            NotificationUtils.createNotification(number, activity);

            // The notification is looked up by id, which is expected to equal the beacon number.
            Notification posted = shadowOf(notifications).getNotification(number);
            assertEquals("Jaldania", shadowOf(posted).getContentTitle());
            assertEquals(beacon[1], shadowOf(posted).getContentText());
            assertEquals(screen, shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
            // getNextStartedActivity consumes the started intent, so the later null check means
            // the second call started no screen.
            assertEquals(screen, shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

            // cancelAll empties the manager first, so a size of 0 afterwards shows that the second
            // call posted nothing, not that it replaced the first notification.
            notifications.cancelAll();
            NotificationUtils.createNotification(number, activity);
            assertEquals(0, shadowOf(notifications).size());
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void nextDayReminderIsScheduledOnceByBeacons125And6Only() {
        NotificationUtils.createNotification(7, activity);
        NotificationUtils.createNotification(3, activity);
        assertEquals(0, alarms.getScheduledAlarms().size());

        NotificationUtils.createNotification(2, activity);
        // getNextScheduledAlarm removes the alarm it returns, so the final size of 0 means beacons
        // 1, 5 and 6 added no new alarm.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        Calendar when = Calendar.getInstance();
        // The expected trigger is a fixed local time. Comparing whole seconds drops the
        // milliseconds that Calendar.getInstance keeps from the current time.
        when.set(2014, Calendar.SEPTEMBER, 30, 14, 30, 0);
        assertEquals(when.getTimeInMillis() / 1000, alarm.triggerAtTime / 1000);
        // The alarm's PendingIntent is expected to start ReminderService.
        assertEquals(ReminderService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        NotificationUtils.createNotification(1, activity);
        NotificationUtils.createNotification(5, activity);
        NotificationUtils.createNotification(6, activity);
        assertEquals(0, alarms.getScheduledAlarms().size());
    }
}

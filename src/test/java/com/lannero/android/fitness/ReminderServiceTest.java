/*
 * Drives the reminder path end to end: creating beacon 2's notification schedules an alarm, and
 * its saved intent is handed to ReminderService.onHandleIntent. The shadow ActivityManager's
 * process list decides whether the app counts as running. With the app's own process name the
 * service is expected to open the next-day screen and post notification 9999; with another name it
 * is expected only to post the notification.
 */
package com.lannero.android.fitness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ReminderServiceTest {

    @Test
    public void alarmPostsTheNextDayNotificationAndOpensItsScreenOnlyWhileTheAppRuns() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationUtils.createNotification(2, Robolectric.setupActivity(Activity.class));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The alarm's PendingIntent is unwrapped into the intent the service would receive, so the
        // service gets the same extras the scheduler set.
        Intent alarm = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        // The same record object goes into the list given to setProcesses, and only its name is
        // changed for the second case.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        ShadowActivityManager activityManager = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        activityManager.setProcesses(Collections.singletonList(process));
        // onHandleIntent is called directly, so it runs on the test thread and its effects can be
        // checked right after.
        ReminderService service = Robolectric.buildService(ReminderService.class, alarm).create().get();
        service.onHandleIntent(alarm);
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(NotificationNextDayActivity.class.getName(), screen.getComponent().getClassName());
        // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a service context
        // rather than from an activity.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, screen.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        Notification posted = shadowOf(notifications).getNotification(9999);
        assertEquals("Jaldania", shadowOf(posted).getContentTitle());
        assertEquals(NotificationUtils.BEACON0_BODY, shadowOf(posted).getContentText());
        // The content intent holds a stack of intents; the last one is the screen the notification
        // opens.
        Intent[] stack = shadowOf(posted.contentIntent).getSavedIntents();
        assertEquals(NotificationNextDayActivity.class.getName(), stack[stack.length - 1].getComponent().getClassName());

        notifications.cancelAll();
        // A process name other than the package makes the app count as not running.
        process.processName = "com.android.systemui";
        service.onHandleIntent(alarm);
        assertNull(shadowOf(app).getNextStartedActivity());
        // After cancelAll, notification 9999 is expected to be posted again with the same text
        // even though no screen opens.
        assertEquals(NotificationUtils.BEACON0_BODY, shadowOf(shadowOf(notifications).getNotification(9999)).getContentText());
    }
}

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

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ReminderServiceTest {

    @Test
    public void alarmPostsTheNextDayNotificationAndOpensItsScreenWhenTheNamedProcessRuns() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationUtils.createNotification(2, Robolectric.setupActivity(Activity.class));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Intent alarm = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();

        ReminderService service = Robolectric.buildService(ReminderService.class, alarm).create().get();
        service.onHandleIntent(alarm);
        Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(9999);
        assertEquals("Jaldania", shadowOf(posted).getContentTitle());
        assertEquals(NotificationUtils.BEACON0_BODY, shadowOf(posted).getContentText());
        Intent[] stack = shadowOf(posted.contentIntent).getSavedIntents();
        assertEquals(NotificationNextDayActivity.class.getName(), stack[stack.length - 1].getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());

        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = "com.dorrerio.spotinstore.offlinedemo";
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        service.onHandleIntent(alarm);
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(NotificationNextDayActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, screen.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}

package com.lannero.android.fitness;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;

import com.jaldania.jaldania.CordovaApp;
import com.jaldania.jaldania.R;

/**
 * Shows the next day notification when the scheduled alarm fires.
 */
public class ReminderService extends IntentService {
	
	/**
	 * Distinct from the beacon ids 1, 5 and 7, so this notification never replaces a beacon
	 * notification.
	 */
	private static final int NOTIF_ID = 9999;
	
    public ReminderService() {
        super("ReminderService");
    }
    
    
    /**
     * IntentService runs this on a worker thread and stops itself once the queued intents are
     * handled.
     */
    @SuppressLint("NewApi")
	@Override
    protected void onHandleIntent(Intent intent) {
    	
    	if(NotificationUtils.isApplicationRunning(this))
	   		{    					    			
	   			Intent i = new Intent(this, NotificationNextDayActivity.class); 				
	   			// Starting an activity from a Service context requires FLAG_ACTIVITY_NEW_TASK.
	   			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 				
	   			startActivity(i); 
	   		} 				
	   		
    	String subject = NotificationUtils.getApplicationName(this);
    	String body = NotificationUtils.BEACON0_BODY;
    	
    	
    	Notification.Builder mBuilder = new Notification.Builder(this);
		mBuilder.setSmallIcon(R.drawable.ic_launcher)
		.setContentTitle(subject)
		.setContentText(body)
		.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
		.setDefaults(Notification.DEFAULT_VIBRATE)
		.setTicker(body);
		
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // The back stack comes from CordovaApp's declared parents, unlike the beacon
        // notifications.
        stackBuilder.addParentStack(CordovaApp.class);

		Intent resultIntent = new Intent(this, NotificationNextDayActivity.class);
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		stackBuilder.addNextIntent(resultIntent); // Adds the Intent that starts the Activity to the top of the stack

		PendingIntent resultPendingIntent =
				stackBuilder.getPendingIntent(
						0,
						PendingIntent.FLAG_UPDATE_CURRENT
						);

		// Set a PendingIntent as the content Intent for the notification
		mBuilder.setContentIntent(resultPendingIntent);
		
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Builds the notification and issues it
		mNotificationManager.notify(NOTIF_ID, mBuilder.build());		
    	
    	
    	
    }
    
	

}

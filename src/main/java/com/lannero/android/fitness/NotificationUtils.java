/*
 * Posts beacon-triggered notifications at most once each and schedules one alarm that later starts
 * ReminderService. createNotification is the entry point: for beacon 1, 5 or 7 it checks a flag in
 * the NotificationPrefs shared preferences. While that flag is not yet "true", it opens the
 * matching receiver activity if the app's process is running, posts through callNotification, then
 * writes the flag. Beacons 1 and 5 (after posting) and 2 and 6 (directly) then call
 * createNotification(0), which schedules the alarm via callNextDayNotification only while its own
 * flag is unset.
 */
package com.lannero.android.fitness;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;

import com.jaldania.jaldania.R;

import java.util.Calendar;
import java.util.List;

public class NotificationUtils {
	
	
	/**
	 * Name of the private shared-preferences file that writeTag, sharePrefHas and
	 * getSharePrefValue all open; the once-only flags below live in it as string values.
	 */
	public static final String MyPREFERENCES = "NotificationPrefs" ;
	/**
	 * Keys of the once-only flags; createNotification reads a key as unset until it has handled
	 * that beacon, then writes "true" to it.
	 */
	private static final String KEY_BEACON_1 = "beacon1";
	private static final String KEY_BEACON_5 = "beacon5";
	private static final String KEY_BEACON_7 = "beacon7";
	private static final String KEY_BEACON_0 = "beacon0";
	
	public static final String REDIRECT_BANNER_TEXT = "Profitez de l'offre";
	public static final String URL_BEACON_1 = "http://www.studio.example/immersivefitness/beacons/accueil.html";
	public static final String URL_BEACON_5 = "http://www.studio.example/immersivefitness/beacons/shop.html";
	public static final String URL_BEACON_7 = "http://www.studio.example/immersivefitness/beacons/thankyou.html";
	public static final String URL_NEXT_DAY = "http://www.studio.example/immersivefitness/beacons/pf.html";
	
	/**
	 * Body for the alarm notification; ReminderService reads it, while createNotification never
	 * posts it itself.
	 */
	public static final String BEACON0_BODY = "Prolongez votre exp\u00e9rience IMMERSIVE FITNESS ! Retrouvez la collection REEBOK en profitant de -10%* sur www.shop.example";
	public static final String BEACON1_BODY = "Bienvenue dans le futur du fitness ! Voir la video IMMERSIVE FITNESS REEBOK / LES MILLS";
	public static final String BEACON5_BODY = "Profitez de 20% de r\u00e9duction imm\u00e9diate \u00e0 la boutique IMMERSIVE FITNESS REEBOK sur pr\u00e9sentation de ce message";
	public static final String BEACON7_BODY = "Merci pour votre achat";
	
	
	
	/**
	 * Schedules a one-shot RTC_WAKEUP alarm that starts ReminderService, waking the device if it
	 * sleeps. The PendingIntent always has request code 0 and the same Intent, so a later call
	 * replaces the earlier alarm instead of adding a second one.
	 */
	@SuppressLint("NewApi")
	public static void callNextDayNotification(Context context){
		AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE); 
				

	    // The calendar starts from the current time in the default time zone and every field down
	    // to seconds is overwritten, so the alarm is a fixed moment rather than one relative to
	    // now; MILLISECOND is not set, so when keeps the current millisecond (0 to 999).
	    Calendar calendar = Calendar.getInstance();
	    calendar.set(Calendar.YEAR, 2014);
	    calendar.set(Calendar.MONTH, Calendar.SEPTEMBER);
	    calendar.set(Calendar.DATE, 30);
	    calendar.set(Calendar.HOUR_OF_DAY, 14);
	    calendar.set(Calendar.MINUTE, 30);
	    calendar.set(Calendar.SECOND, 0);
	    long when = calendar.getTimeInMillis(); 
	    
	    Intent intent=new Intent(context, ReminderService.class);
	    PendingIntent pendingIntent=PendingIntent.getService(context, 0, intent, 0); 
	      
	    am.set(AlarmManager.RTC_WAKEUP, when, pendingIntent); 		
	}
	
	/**
	 * True when any running process is named after this app's package; a process started only for
	 * a service or receiver also matches, so true does not mean an activity is on screen. The loop
	 * keeps scanning after a match, which does not change the result.
	 */
	public static boolean isApplicationRunning(Context context) {
	    ActivityManager activityManager = (ActivityManager) context.getSystemService (Context.ACTIVITY_SERVICE);
	    List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
	    boolean running = false;
	    for(int i = 0; i < procInfos.size(); i++) {
	        if(procInfos.get(i).processName.equals(context.getPackageName())) {
	            running = true;
	        } 
	    }                                                      

	    return running;
	} 
	
	
	/**
	 * Uses beaconNumber as the notification id, so posting the same beacon again replaces its
	 * earlier notification while different beacons stay side by side. The shown title and text
	 * come from subject and body; for beacon numbers other than 1, 5 and 7 no content intent is
	 * set, so tapping opens nothing.
	 */
	@SuppressLint("NewApi")
	public static void callNotification(Context context, String title,String subject,String body, int beaconNumber){
		
		// Builds a notification for the status bar
		Notification.Builder mBuilder = new Notification.Builder(context);
		mBuilder.setSmallIcon(R.drawable.ic_launcher)
		.setContentTitle(subject)
		.setContentText(body)
		.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
		.setDefaults(Notification.DEFAULT_VIBRATE)
		.setTicker(body);
		
		// The back stack under the opened activity always comes from
		// NotificationBeacon1ReceiverActivity's declared parents, whichever receiver activity is
		// placed on top.
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addParentStack(NotificationBeacon1ReceiverActivity.class);

		if(beaconNumber == 1){
			
			Intent resultIntent = new Intent(context, NotificationBeacon1ReceiverActivity.class);
			resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			stackBuilder.addNextIntent(resultIntent); // Adds the Intent that starts the Activity to the top of the stack

			PendingIntent resultPendingIntent =
					stackBuilder.getPendingIntent(
							0,
							PendingIntent.FLAG_UPDATE_CURRENT
							);

			// Set a PendingIntent as the content Intent for the notification
			mBuilder.setContentIntent(resultPendingIntent);
			
		}else if (beaconNumber == 5){

			Intent resultIntent = new Intent(context, NotificationBeacon5ReceiverActivity.class);
			resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			stackBuilder.addNextIntent(resultIntent); // Adds the Intent that starts the Activity to the top of the stack

			PendingIntent resultPendingIntent =
					stackBuilder.getPendingIntent(
							0,
							PendingIntent.FLAG_UPDATE_CURRENT
							);

			// Set a PendingIntent as the content Intent for the notification
			mBuilder.setContentIntent(resultPendingIntent);
			
		}else if (beaconNumber == 7){

			Intent resultIntent = new Intent(context, NotificationBeacon7ReceiverActivity.class);
			resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			stackBuilder.addNextIntent(resultIntent); // Adds the Intent that starts the Activity to the top of the stack

			PendingIntent resultPendingIntent =
					stackBuilder.getPendingIntent(
							0,
							PendingIntent.FLAG_UPDATE_CURRENT
							);

			// Set a PendingIntent as the content Intent for the notification
			mBuilder.setContentIntent(resultPendingIntent);
			
		}
		
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Builds the notification and issues it
		mNotificationManager.notify(beaconNumber, mBuilder.build());
	}
	public static void writeTag(Context context,String Tag, String tagValue) {
		SharedPreferences sharePreferences = context.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharePreferences.edit();
		editor.putString(Tag, tagValue);
		// commit writes synchronously, so the flag is stored before createNotification moves on
		// and a beacon event arriving right after already finds it.
		editor.commit();
	}
	/**
	 * True when the key exists with any value, not only "true"; createNotification uses it to tell
	 * a never-handled beacon from one with a stored flag.
	 */
	public static boolean sharePrefHas(Context context, String shareKey) {
		SharedPreferences sharePreferences = context.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
		boolean hasKey = false;
		if(sharePreferences.contains(shareKey)){
			hasKey = true;
		}
		return hasKey;
	}
	/**
	 * Returns null when the key is absent, so createNotification only calls it after sharePrefHas
	 * has found the key.
	 */
	public static String getSharePrefValue(Context context, String shareKey) {
		return context.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE).getString(shareKey,null);
	}
	
	/**
	 * Any number other than 0, 1, 2, 5, 6 or 7 falls through every branch and does nothing.
	 * Recursion is at most one level deep, since branch 0 never calls back.
	 */
	public static void createNotification(int beaconNumber, Context c) {
		if(beaconNumber == 1){
			// Both branches do the same work: a missing key and a stored value other than "true"
			// both count as not yet shown. Beacon 1 checks with exact equality, so a stored "True"
			// shows the notification again and is then overwritten with "true".
			if(sharePrefHas(c, KEY_BEACON_1)){
				// read and check shared preference tag has "true" value
				if(!getSharePrefValue(c, KEY_BEACON_1).contentEquals("true")){
					//call notification service
					String ticker = getApplicationName(c);
					String title =  getApplicationName(c);
					String msgBody = BEACON1_BODY;
					// When the process is up, the receiver activity is opened directly and the
					// notification is still posted as well.
					if (isApplicationRunning(c)) { // is app running
						Intent fullscreenIntent = new Intent(c, NotificationBeacon1ReceiverActivity.class); 
						c.startActivity(fullscreenIntent);
					} 
					callNotification(c,ticker,title,msgBody, beaconNumber);
					// set shared preference tag for beacon 1 for true;
					writeTag(c, KEY_BEACON_1, "true");
					// Runs only after the beacon-1 flag is written; it schedules the alarm only
					// while KEY_BEACON_0 does not hold "true", so several beacons set the alarm
					// once.
					createNotification(0, c);
				}
			}else{
				String ticker = getApplicationName(c);
				String title =  getApplicationName(c);
				String msgBody = BEACON1_BODY;
				if (isApplicationRunning(c)) { // is app running
					Intent fullscreenIntent = new Intent(c, NotificationBeacon1ReceiverActivity.class); 
					c.startActivity(fullscreenIntent);
				} 
				callNotification(c,ticker,title,msgBody, beaconNumber);
				writeTag(c, KEY_BEACON_1, "true");
				createNotification(0, c);
			}
		}else if (beaconNumber == 5) {
			// Beacons 5, 7 and 0 test with contains rather than beacon 1's exact match, so a
			// stored value such as "nottrue" still counts as handled and suppresses the
			// notification.
			if(sharePrefHas(c, KEY_BEACON_5)){
				// read and check shared preference tag has "true" value
				if(!getSharePrefValue(c, KEY_BEACON_5).contains("true")){
					//call notification service
					String ticker = getApplicationName(c);
					String title =  getApplicationName(c);
					String msgBody = BEACON5_BODY;
					if (isApplicationRunning(c)) { // is app running
						Intent fullscreenIntent = new Intent(c, NotificationBeacon5ReceiverActivity.class); 
						c.startActivity(fullscreenIntent);
					} 
					callNotification(c,ticker,title,msgBody, beaconNumber);
					// set shared preference tag for beacon 5 for true;
					writeTag(c, KEY_BEACON_5, "true");
					createNotification(0, c);
				}
			}else{
				String ticker = getApplicationName(c);
				String title =  getApplicationName(c);
				String msgBody = BEACON5_BODY;
				if (isApplicationRunning(c)) { // is app running
					Intent fullscreenIntent = new Intent(c, NotificationBeacon5ReceiverActivity.class); 
					c.startActivity(fullscreenIntent);
				} 
				callNotification(c,ticker,title,msgBody, beaconNumber);
				writeTag(c, KEY_BEACON_5, "true");
				createNotification(0, c);
			}
		}else if (beaconNumber == 7) {
			// Unlike beacons 1 and 5, beacon 7 does not chain into createNotification(0), so it
			// never schedules the alarm.
			if(sharePrefHas(c, KEY_BEACON_7)){
				// read and check shared preference tag has "true" value
				if(!getSharePrefValue(c, KEY_BEACON_7).contains("true")){
					//call notification service
					String ticker = getApplicationName(c);
					String title =  getApplicationName(c);
					String msgBody = BEACON7_BODY;
					if (isApplicationRunning(c)) { // is app running
						Intent fullscreenIntent = new Intent(c, NotificationBeacon7ReceiverActivity.class); 
						c.startActivity(fullscreenIntent);
					} 
					callNotification(c,ticker,title,msgBody, beaconNumber);
					// set shared preference tag for beacon 7 for true;
					writeTag(c, KEY_BEACON_7, "true");
				}
			}else{
				String ticker = getApplicationName(c);
				String title =  getApplicationName(c);
				String msgBody = BEACON7_BODY;
				if (isApplicationRunning(c)) { // is app running
					Intent fullscreenIntent = new Intent(c, NotificationBeacon7ReceiverActivity.class); 
					c.startActivity(fullscreenIntent);
				} 
				callNotification(c,ticker,title,msgBody, beaconNumber);
				writeTag(c, KEY_BEACON_7, "true");
			}
		}else if(beaconNumber==0){
			// Beacon 0 posts nothing itself; it only sets the alarm, and ReminderService shows the
			// notification when that alarm fires.
			if(sharePrefHas(c, KEY_BEACON_0)){
				// read and check shared preference tag has "true" value
				if(!getSharePrefValue(c, KEY_BEACON_0).contains("true")){
					// schedule the next day notification
					callNextDayNotification(c);
					// set shared preference tag for beacon 0 for true;
					writeTag(c, KEY_BEACON_0, "true");
				}
			}else{
				callNextDayNotification(c);
				writeTag(c, KEY_BEACON_0, "true");
			}
		}else if(beaconNumber==2){
			// Beacons 2 and 6 have no notification of their own; they only try to schedule the
			// alarm.
			createNotification(0, c);
		}else if(beaconNumber==6){
			createNotification(0, c);
		}
	}

	/**
	 * Reads the label through its string resource id; if the manifest label is a literal string
	 * rather than a resource, labelRes is 0 and getString throws Resources.NotFoundException.
	 */
	public static String getApplicationName(Context context) {
		int stringId = context.getApplicationInfo().labelRes;
		return context.getString(stringId);
	}
}

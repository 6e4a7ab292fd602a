/*
 * Handles an install-referrer broadcast. It parses the "referrer" extra into a campaign code,
 * reads the campaign ids from this receiver's manifest meta-data (or from the intent extras if the
 * component lookup fails), and hands them to a background task. That task records the code in a
 * per-package file on external storage and either sends a tracking request or caches it. A
 * first-seen timestamp is stored in SharedPreferences once parsing succeeds. If both parsers
 * throw, the install is treated as organic, and LanneRoAdvertiser.startTracker may run instead.
 */
package com.lannero.android.advertiser;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;

public class LanneRoAdvertiserReceiver extends BroadcastReceiver {

	/**
	 * Plain and percent-encoded separators: "%3D" is the encoded "=" and "%26" the encoded "&",
	 * used when the referrer still arrives URL-encoded.
	 */
	private static final String VALUE_SEPERATOR			= "=";
	private static final String VALUE_SEPERATOR_ALTER	= "%3D";

	private static final String KEY_SEPERATOR_ALTER 	= "%26";
	private static final String KEY_SEPERATOR 			= "&";

	private static final String UTM_SOURCE 				= "utm_source";
	private static final String UTM_CAMPAIGN 			= "utm_campaign";

	/**
	 * Must equal this receiver's fully qualified name, because it builds the ComponentName whose
	 * manifest meta-data getReceiverInfo reads.
	 */
	static final String LONG_CLASS_NAME_SDK = "com.lannero.android.advertiser.LanneRoAdvertiserReceiver";

	/**
	 * Preference key for the first-seen time in seconds; its presence later marks the user as not
	 * new in the organic branch.
	 */
	private static final String TIMESTAMP = "timestamp";

	/**
	 * Set by whichever parser succeeds; stays "" when utm_source does not match MOB_TAG, and
	 * becomes null if utm_campaign is absent.
	 */
	private String mReferrerCode 		= "";
	public static final String MyPREFERENCES = "BeaconPrefs" ;
	public static final String URL = "https://ws.tracker.example/v2/ws.php?mobtag=";
	private String mCampaignID;
	private String mCampaignActionID;
	private String mGAID = null;
	
	SharedPreferences sharePreferences;

	public LanneRoAdvertiserReceiver() {
		
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		Bundle extras = null;
		String urlSent = null;
		boolean organic = false;
		boolean exception = false;
		// Uses the application context so the same preference file is read on every broadcast.
		sharePreferences = context.getApplicationContext().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharePreferences.edit();
		
		try{
			// If extras is null or has no "referrer", the getString or split call throws
			// NullPointerException, which lands in the generic catch and sets exception.
			extras = intent.getExtras();
			String referrerString 	= extras.getString("referrer");
			urlSent = referrerString;
			mReferrerCode 			= getRefererValue(referrerString);
			organic 				= false;
			exception 				= false;
			//Save timestamp to the cache
			if(!sharePreferences.contains(TIMESTAMP))
			{
				// Milliseconds divided by 1000 gives whole seconds, e.g. 1234567 ms is stored as
				// "1234"; it is written only once, on the first successful parse.
				String timestamp = String.valueOf(Calendar.getInstance().getTimeInMillis()/1000);
				editor.putString(TIMESTAMP, timestamp);
				editor.commit();
				
			}
		} catch(ArrayIndexOutOfBoundsException e) {
			exception = true;	
		} catch(Exception e) {
			exception = true;
		}

		if(exception) {
			try {
				// Retries with encoded separators, e.g.
				// "utm_source%3Dlannero%26utm_campaign%3Dabc" yields "abc"; a null urlSent throws
				// here too.
				mReferrerCode = getRefererValueAlternate(urlSent);
				organic 		= false;
				exception 		= false;
				//Save timestamp to the cache
				if(!sharePreferences.contains(TIMESTAMP))
				{
					String timestamp = String.valueOf(Calendar.getInstance().getTimeInMillis()/1000);
					editor.putString(TIMESTAMP, timestamp);
					editor.commit();
				}
			} catch(ArrayIndexOutOfBoundsException e) {
				// Both parsers failing is the only way organic becomes true.
				exception = true;
				organic = true;
			} catch(Exception e) {
				exception = true;
				organic = true;
			}
		}

		if(!exception) {
			try {

				// Reads lannero_cid and lannero_caid from the meta-data declared on this
				// receiver's manifest entry.
				ActivityInfo info = context.getPackageManager().getReceiverInfo(new ComponentName(context, LONG_CLASS_NAME_SDK), PackageManager.GET_META_DATA);
				Bundle bundle = info.metaData;
				boolean found = extractData(bundle, context);
				if(found) {
					new WriteAndSendTask().execute(context, mReferrerCode, mCampaignActionID);
				}

			} catch (PackageManager.NameNotFoundException e) {
				// Fallback when the component cannot be resolved: the ids are taken from the
				// broadcast extras, but only if they carry "lannero_cid".
				if(extras != null) {
					if(extras.containsKey("lannero_cid")) {
						boolean found = extractData(extras, context);
						if(found) {
							new WriteAndSendTask().execute(context, mReferrerCode, mCampaignActionID);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}


		if(organic) {
			// The per-package file written by WriteAndSendTask; either it or the stored timestamp
			// means this is not a first install.
			File lanneRoFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/LanneRo/Market", context.getPackageName());

			if(sharePreferences.contains(TIMESTAMP) || lanneRoFile.exists()){
				//do nothing, the user is not new
			}
			else
			{
				LanneRoAdvertiser advertiser = new LanneRoAdvertiser(context);
				File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/LanneRo/Market");
				file.mkdirs();
				// The "organic-" marker file is created before the tracker is started, whether or
				// not the ids are found.
				File organicFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/LanneRo/Market", "organic-"+context.getPackageName());
				try {
					organicFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}

				try {
					ActivityInfo info = context.getPackageManager().getReceiverInfo(new ComponentName(context, LONG_CLASS_NAME_SDK), PackageManager.GET_META_DATA);
					Bundle bundle = info.metaData;
					boolean found = extractData(bundle, context);
					if(found) {
						// Tracking is skipped when a referrer request is already cached for later
						// sending.
						if(!LanneRoUtils.hasReferrerFileInCache(context)) {
							advertiser.startTracker(mCampaignActionID, mCampaignID, false);							
						}
					}

				} catch (PackageManager.NameNotFoundException e) {
					if(extras != null) {
						if(!LanneRoUtils.hasReferrerFileInCache(context)) {
							if(extras.containsKey("lannero_cid")) {
								boolean found = extractData(extras, context);
								if(found) {
									advertiser.startTracker(mCampaignActionID, mCampaignID, false);	
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Reads both ids first as strings, then as ints. Bundle.getInt returns 0 for a missing key, so
	 * a missing id becomes "0", not empty, and only an empty-string value fails the check. On
	 * success the ids are persisted through LanneRoUtils and also left in the instance fields for
	 * the caller.
	 */
	private boolean extractData(Bundle bundle, Context context) {
		boolean success = false;
		if(bundle != null) {
			mCampaignID 		= bundle.getString("lannero_cid");
			mCampaignActionID 	= bundle.getString("lannero_caid");

			if(mCampaignID == null) {
				mCampaignID = String.valueOf(bundle.getInt("lannero_cid"));
			}

			if(mCampaignActionID == null) {
				mCampaignActionID = String.valueOf(bundle.getInt("lannero_caid"));
			}

			if(TextUtils.isEmpty(mCampaignID) || TextUtils.isEmpty(mCampaignActionID)) {
				success = false;
			} else {
				LanneRoUtils.setCampaignId(context, mCampaignID);
				LanneRoUtils.setCampaignActionId(context, mCampaignActionID);
				success = true;
			}
		}

		return success;

	}

	/**
	 * Expects its arguments in the order context, referrer code, campaign action id, as passed by
	 * onReceive.
	 */
	private class WriteAndSendTask extends AsyncTask<Object, Void, Void> {

		protected Void doInBackground(Object... args) {

			final String ZERO = String.valueOf(0);

			Context context = (Context) args[0];
			String mReferrerCode = (String) args[1];
			String mCampaignActionID = (String) args[2];
			// The advertising id is fetched here because doInBackground runs off the main thread;
			// the result is stored in the outer field.
			mGAID = LanneRoUtils.getGAIdThread(context.getApplicationContext());
			if(LanneRoUtils.sdCardExists()) {
				File lanneRoFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/LanneRo/Market", context.getPackageName());

				// Sends at most once per package: an existing per-package file means a request was
				// already made, and an empty code skips everything.
				if (!lanneRoFile.exists() && !TextUtils.isEmpty(mReferrerCode)) {
					// The file is written before the request, so a later broadcast is skipped even
					// if this send throws.
					writeMobTagGetBackMarket(context);
					// Uri.encode percent-encodes the code appended after "mobtag=".
					String queryString = URL + Uri.encode(mReferrerCode);
					String constructedUrl = LanneRoUtils.constructRequest(context, queryString, mCampaignActionID, true, null, null, null, mGAID, null);
					try{
						// "0" comes from a missing or zero int meta-data id; then nothing is sent
						// or cached, although the file was already written.
						if(!mCampaignActionID.equals(ZERO)){
							if(LanneRoUtils.isOnline(context)){
								LanneRoUtils.sendRequest(constructedUrl);
							}
							else{
								// Offline, a timestamp query parameter is appended and the URL is
								// cached through writeReferrerToCache for a later send.
								Uri uri 	= Uri.parse(constructedUrl);
								Uri.Builder builder  	 = uri.buildUpon();
								String newURL		 	= builder.appendQueryParameter("timestamp", LanneRoUtils.getTimeStamp()).build().toString();
								LanneRoUtils.writeReferrerToCache(context, newURL);
							}
						}
					} catch (ClientProtocolException e) {
						Log.d(LanneRoStats.MOB_TAG, "The request could not be sent");
						e.printStackTrace();
					} catch (IOException e) {
						Log.d(LanneRoStats.MOB_TAG, "The request could not be sent");
						e.printStackTrace();
					}
				}
				else{
					Log.d(LanneRoStats.MOB_TAG, "The request has already been sent");
				}
			}
			return null;
		}

		/**
		 * Writes the outer mReferrerCode field, not the task argument; these hold the same value
		 * when started from onReceive. The file is created or truncated even when the code is
		 * empty.
		 */
		private void writeMobTagGetBackMarket(Context context) {
			if(LanneRoUtils.sdCardExists()) {
				File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/LanneRo/Market");
				file.mkdirs();
				File lanneRoFile = new File(file, context.getPackageName());

				//create a file named after the package and write the referrer code in it
				FileWriter fw;
				try {
					fw = new FileWriter(lanneRoFile);
					BufferedWriter out = new BufferedWriter(fw);
					if(mReferrerCode.length()>0)
						out.write(mReferrerCode);
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Gives the value of referrer code
	 * @param refererurl
	 * @return referer value 
	 */
	private String getRefererValueAlternate(String refererurl) throws ArrayIndexOutOfBoundsException{
		// Each pair must contain the separator, otherwise str[1] throws
		// ArrayIndexOutOfBoundsException; a missing utm_source makes get return null and throws
		// NullPointerException; onReceive catches both. With "a%3Db%3Dc" only "b" is kept as the
		// value.
		String mRefererValue = "";
		String [] tempArray = refererurl.split(KEY_SEPERATOR_ALTER);

		HashMap<String, String> urlDetails = new HashMap<String, String>();
		String [] str;

		for (int i=0; i<tempArray.length; i++) {
			str = tempArray[i].split(VALUE_SEPERATOR_ALTER);
			urlDetails.put(str[0], str[1]);
		}

		// when --> utm_source = lannero, utm_campaign=xyz is referer value
		if(urlDetails.get(UTM_SOURCE).equals(LanneRoStats.MOB_TAG)) {
			mRefererValue = urlDetails.get(UTM_CAMPAIGN);
		} else {
			Log.e(LanneRoStats.MOB_TAG, "Referer value not found");
		}
		return mRefererValue;
	}

	/**
	 * Example: "utm_source=lannero&utm_campaign=spring" returns "spring". An encoded referrer has
	 * no "&" or "=", so the single piece splits into one part and str[1] throws, which sends
	 * onReceive to the alternate parser.
	 */
	private String getRefererValue(String refererurl) throws ArrayIndexOutOfBoundsException{
		String mRefererValue = "";
		String[] tempArray = refererurl.split(KEY_SEPERATOR);

		HashMap<String, String> urlDetails = new HashMap<String, String>();
		String [] str;

		for ( int i=0; i<tempArray.length; i++) {
			str = tempArray[i].split(VALUE_SEPERATOR);
			urlDetails.put(str[0], str[1]);
		}

		// when --> utm_source = lannero, utm_campaign=xyz is referer value
		if(urlDetails.get(UTM_SOURCE).equals(LanneRoStats.MOB_TAG)) {
			mRefererValue = urlDetails.get(UTM_CAMPAIGN);
		} else {
			Log.e(LanneRoStats.MOB_TAG, "Referer value not found");
		}
		return mRefererValue;
	}
}

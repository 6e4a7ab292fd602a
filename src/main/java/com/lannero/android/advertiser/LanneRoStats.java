/*
 * Sends a stats request once per install. SendLanneRoStats stores the ids and context in static
 * fields and starts a background task. This happens only when no referrer request is cached, no
 * per-package file exists and external storage is present. Online, the task sends a URL built by
 * constructUrl, reads the code from a JSON reply and writes the marker files; offline, it caches
 * the URL with a timestamp.
 */
package com.lannero.android.advertiser;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class LanneRoStats {

	/**
	 * Used both as the log tag and as the utm_source value the receiver's parsers require.
	 */
	static final String MOB_TAG = "lannero";

	/**
	 * JSON keys and value: a reply counts only when "status" equals "ok", and the code is then
	 * read from "notif_id_install".
	 */
	private static final String ok         			= "ok";
	private static final String notification 		= "notif_id_install";

	private static final String status 				= "status";

	private static final String PARAM_SOURCE			= "source";		
	private static final String PARAM_APP_ID			= "app_id";
	private static final String PARAM_ANDROID_ID 	= "androidid";
	private static final String PARAM_DEVICE_ID		= "deviceid";
	private static final String PARAM_MAC 			= "macaddress";
	private static final String PARAM_USERAGENT 	= "useragent";
	private static final String PARAM_NOTIF			= "notif_id_install";
	private static final String PARAM_DEVICE_MODEL 	= "model";
	private static final String PARAM_DEVICE_LANG 	= "lang";
	private static final String PARAM_DEVICE_OS 	= "osversion";
	private static final String PARAM_DEVICE_BRAND 	= "brand";
	private static final String PARAM_MAJOR			= "major";
	private static final String PARAM_MINOR			= "minor";
	private static final String PARAM_GAID			= "gaid";
	private static final String PARAM_SENSOR 		= "sensor";
	private static final String PARAM_RECURRENCE 	= "recurrence";

	public static final String MOB_PARTNER_URL_STATS = "https://android.tracker.example/track.php?";

	/**
	 * Static state shared between SendLanneRoStats and SendStatsTask; a second call before a task
	 * runs overwrites the values the earlier task will read.
	 */
	private static String mCampaignID;
	private static String mCampaignActionID;
	private static String mReferrerCode;
	private static String requestURL;
	private static String mGAID = null;

	private static Context mContext;

	/**
	 * send stats to lannero server
	 * @param campaignActionId
	 * @param campaignId
	 */
	public static void SendLanneRoStats(Context context, String campaignActionId, String campaignId, boolean debug) {
		mCampaignActionID = campaignActionId;
		mCampaignID = campaignId;
		mContext = context;
		File lanneRoFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/LanneRo/Market", context.getPackageName());
		boolean hasReferrerFileInCache = LanneRoUtils.hasReferrerFileInCache(context);
		if(hasReferrerFileInCache){
			Log.d(MOB_TAG, context.getPackageName()+" was already installed");
		}
		else{
			// Needs external storage because the task records its result in files there.
			if (!lanneRoFile.exists() && !LanneRoUtils.hasReferrerFileInCache(context) && LanneRoUtils.sdCardExists()) {
				new SendStatsTask().execute(context);
			}
		}
	}

	private static class SendStatsTask extends AsyncTask<Context, Void, String> {
		protected String doInBackground(Context... contexts) {

			// each time we've got to access the GAID
			Context context = contexts[0];
			// The advertising id is read on the background thread on every run.
			mGAID = LanneRoUtils.getGAIdThread(context);

			// Referrer, major, minor, recurrence and sensor are null, so constructUrl omits those
			// parameters.
			requestURL = constructUrl(context, mCampaignID, mCampaignActionID, null, null, null, null, mGAID, null);
			try {
				if(LanneRoUtils.isOnline(mContext)){
					String response 	= LanneRoUtils.sendRequest(requestURL);
					// parseJSON returns null when the reply is not ok; writeMobTag still creates
					// both files, leaving the per-package file empty, which still blocks later
					// sends.
					mReferrerCode 		= parseJSON(response);
					writeMobTag(context, mReferrerCode);
				}
				else{
					Uri uri 	= Uri.parse(requestURL);
					Uri.Builder builder  	 = uri.buildUpon();
					String newURL		 	= builder.appendQueryParameter("timestamp", LanneRoUtils.getTimeStamp()).build().toString();

					LanneRoUtils.writeReferrerToCache(mContext, newURL);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return requestURL;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}

		/**
		 * Example: {"status":"ok","notif_id_install":"x1"} gives "x1"; any other status gives
		 * null, and an ok status without the code key throws JSONException, which also yields
		 * null.
		 */
		private String parseJSON(String result) {
			String referrerCode = null;

			JSONObject response;
			try {
				response = new JSONObject(result);
				boolean hasStatus = response.has(status);
				if(hasStatus && response.getString(status).equals(ok)) {                  
					referrerCode = response.getString(notification);
				} 
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return referrerCode;        
		}

		/**
		 * Creates the "organic-" marker and the per-package file that both this class and the
		 * receiver check to avoid repeating a request.
		 */
		private void writeMobTag(Context context, String mReferrer) {

			if(LanneRoUtils.sdCardExists()) {

				File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/LanneRo/Market");
				file.mkdirs();

				File organicFile = new File(file, "organic-"+context.getPackageName());
				File lanneRoFile = new File(file, context.getPackageName()); 

				//create the organic flag file and a file named after the package holding the referrer code
				FileWriter fw;
				try {
					organicFile.createNewFile();
					fw = new FileWriter(lanneRoFile);
					BufferedWriter out = new BufferedWriter(fw);
					if(mReferrer != null && mReferrer.length()>0)
						out.write(mReferrer);
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Collects device identifiers and appends them as query parameters to MOB_PARTNER_URL_STATS.
	 * Returns null if any URLEncoder call throws UnsupportedEncodingException.
	 */
	public static String constructUrl(Context context, String mCampaignId, String mCampaignActionId, String referrer, String major, String minor, String recurrence, String mGAID, String sensor){
		String mAndroidId, mDeviceId, mMacAddress, mUserAgent, mDeviceModel, mDeviceLang, mDeviceOS, mBrand;
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String requestURL = null;
		Uri builtUri = null;
		Uri.Builder builder;
		Uri uri = null;
		try{
			mAndroidId 	= URLEncoder.encode(LanneRoUtils.getAndroidID(context, telephonyManager),"UTF-8");
			mDeviceId 	= URLEncoder.encode(LanneRoUtils.getDeviceID(context ,telephonyManager),"UTF-8");
			mMacAddress = LanneRoUtils.getMacaddress(context);
			// The user agent and MAC address are passed without URLEncoder, unlike the other
			// identifiers.
			mUserAgent 	= System.getProperty("http.agent");
			mDeviceModel = URLEncoder.encode(LanneRoUtils.getDeviceModel(), "UTF-8");
			mDeviceOS = URLEncoder.encode(LanneRoUtils.getDeviceOS(), "UTF-8");
			mDeviceLang = URLEncoder.encode(LanneRoUtils.getDefaultLanguage(context), "UTF-8");
			mBrand = URLEncoder.encode(LanneRoUtils.getDeviceBrand(), "UTF-8");
			uri  		 = Uri.parse(MOB_PARTNER_URL_STATS);
			builder  	 = uri.buildUpon();

			// These parameters are always appended in this order; the optional ones below follow
			// only when their argument is non-null.
			builder.appendQueryParameter(PARAM_SOURCE, "sdk")
			.appendQueryParameter(PARAM_APP_ID, context.getPackageName())
			.appendQueryParameter("campaign_id", mCampaignId)
			.appendQueryParameter("campaign_action_id", mCampaignActionId)
			.appendQueryParameter(PARAM_ANDROID_ID, mAndroidId)
			.appendQueryParameter(PARAM_DEVICE_ID, mDeviceId)
			.appendQueryParameter(PARAM_USERAGENT, mUserAgent)
			.appendQueryParameter(PARAM_MAC, mMacAddress)
			.appendQueryParameter(PARAM_DEVICE_MODEL, mDeviceModel)
			.appendQueryParameter(PARAM_DEVICE_LANG, mDeviceLang)
			.appendQueryParameter(PARAM_DEVICE_OS, mDeviceOS)
			.appendQueryParameter(PARAM_DEVICE_BRAND,mBrand);

			// The referrer code is sent under the "notif_id_install" key, the same key the stats
			// reply uses for it.
			if(referrer != null){
				builder.appendQueryParameter(PARAM_NOTIF, referrer);
			}

			if(major != null){
				builder.appendQueryParameter(PARAM_MAJOR, major);
			}
			if(minor != null){
				builder.appendQueryParameter(PARAM_MINOR, minor);
			}
			if(recurrence != null){
				builder.appendQueryParameter(PARAM_RECURRENCE, recurrence);
			}
			if(mGAID != null){
				builder.appendQueryParameter(PARAM_GAID, mGAID);
			}
			if(sensor != null){
				builder.appendQueryParameter(PARAM_SENSOR, sensor);
			}

			builtUri 	= builder.build();
			requestURL 	= builtUri.toString();
		}catch(UnsupportedEncodingException e){
			e.printStackTrace();
		}
		return requestURL;
	}

}

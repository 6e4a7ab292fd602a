package com.lannero.android.advertiser;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

/**
 * Helpers of the advertiser: campaign ids and sent-request flags in the "BeaconPrefs"
 * preferences, the referrer code file on external storage, requests kept in the cache while
 * offline, and the tracker requests themselves.
 */
public class LanneRoUtils {

	private static final String KEY_CAMPAIGN_ID			= "lannero_cid";
	private static final String KEY_CAMPAIGN_ACTION_ID	= "lannero_caid";
	private static final String REFERRER_CACHE			= "lannero_referrer";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(LanneRoAdvertiser.MyPREFERENCES, Context.MODE_PRIVATE);
	}

	public static void setCampaignId(Context context, String campaignId) {
		prefs(context).edit().putString(KEY_CAMPAIGN_ID, campaignId).commit();
	}

	public static void setCampaignActionId(Context context, String campaignActionId) {
		prefs(context).edit().putString(KEY_CAMPAIGN_ACTION_ID, campaignActionId).commit();
	}

	public static String getCampaignID(Context context) {
		return prefs(context).getString(KEY_CAMPAIGN_ID, null);
	}

	/** Set once the request of a campaign action has been sent. */
	public static boolean checkFlagExists(Context context, String campaignActionId) {
		return prefs(context).contains("flag_" + campaignActionId);
	}

	public static void writeFlag(Context context, String campaignActionId) {
		prefs(context).edit().putBoolean("flag_" + campaignActionId, true).commit();
	}

	/** Set once the first visit of a beacon's major has been reported. */
	public static boolean checkVisitFlagExists(Context context, String campaignActionId, String major) {
		return prefs(context).contains("visit_" + campaignActionId + "_" + major);
	}

	public static void writeVisitFlag(Context context, String campaignActionId, String major) {
		prefs(context).edit().putBoolean("visit_" + campaignActionId + "_" + major, true).commit();
	}

	/** Holds how many recurrent visits of a beacon's major have been reported. */
	public static boolean checkRecurrenceFlagExists(Context context, String campaignActionId, String major) {
		return prefs(context).contains("recurrence_" + campaignActionId + "_" + major);
	}

	public static void writeRecurrenceFlag(Context context, String campaignActionId, String major, String recurrence) {
		prefs(context).edit().putString("recurrence_" + campaignActionId + "_" + major, recurrence).commit();
	}

	public static String getRecurrence(Context context, String campaignActionId, String major) {
		return prefs(context).getString("recurrence_" + campaignActionId + "_" + major, null);
	}

	public static boolean sdCardExists() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** The referrer code kept in LanneRo/Market/<package name>, or null when there is none. */
	public static String getReferrerCodeFromSDCard(Context context) {
		File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/LanneRo/Market", context.getPackageName());
		if (!file.exists()) {
			return null;
		}
		try {
			BufferedReader in = new BufferedReader(new FileReader(file));
			String code = in.readLine();
			in.close();
			return code;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static boolean hasReferrerFileInCache(Context context) {
		return new File(context.getCacheDir(), REFERRER_CACHE).exists();
	}

	public static void writeReferrerToCache(Context context, String url) {
		writeCache(context, REFERRER_CACHE, url);
	}

	public static void writeBeaconFirstVisitCache(Context context, String campaignActionId, String major, String url) {
		writeCache(context, "lannero_visit_" + campaignActionId + "_" + major, url);
	}

	public static void writeBeaconRecurrenceCache(Context context, String campaignActionId, String major, String url, String recurrence) {
		writeCache(context, "lannero_recurrence_" + campaignActionId + "_" + major + "_" + recurrence, url);
	}

	private static void writeCache(Context context, String name, String url) {
		try {
			FileWriter out = new FileWriter(new File(context.getCacheDir(), name));
			out.write(url);
			out.close();
		} catch (IOException e) {
			Log.d(LanneRoStats.MOB_TAG, "The request could not be kept");
			e.printStackTrace();
		}
	}

	public static boolean isOnline(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}

	/** Sends a GET and returns the response body; an error status throws IOException. */
	public static String sendRequest(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			StringBuilder body = new StringBuilder();
			String line;
			while ((line = in.readLine()) != null) {
				body.append(line);
			}
			in.close();
			return body.toString();
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * The mobtag request: the given URL with the parameters of LanneRoStats.constructUrl, for the
	 * saved campaign id.
	 */
	public static String constructRequest(Context context, String url, String campaignActionId, boolean debug, String major, String minor, String recurrence, String gaid, String source) {
		String stats = LanneRoStats.constructUrl(context, getCampaignID(context), campaignActionId, null, major, minor, recurrence, gaid, source);
		if (stats == null) {
			return null;
		}
		return url + "&" + Uri.parse(stats).getEncodedQuery();
	}

	/** Seconds since the epoch. */
	public static String getTimeStamp() {
		return String.valueOf(Calendar.getInstance().getTimeInMillis()/1000);
	}

	public static String getAndroidID(Context context, TelephonyManager telephonyManager) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return androidId == null ? "" : androidId;
	}

	public static String getDeviceID(Context context, TelephonyManager telephonyManager) {
		String deviceId = telephonyManager.getDeviceId();
		return deviceId == null ? "" : deviceId;
	}

	public static String getMacaddress(Context context) {
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		return wifi.getConnectionInfo().getMacAddress();
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	public static String getDeviceOS() {
		return Build.VERSION.RELEASE;
	}

	public static String getDefaultLanguage(Context context) {
		return context.getResources().getConfiguration().locale.getLanguage();
	}

	public static String getDeviceBrand() {
		return Build.BRAND;
	}

	/** The advertising id, or null; blocks, so callers run it off the main thread. */
	public static String getGAIdThread(Context context) {
		try {
			return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
		} catch (IOException e) {
			Log.d(LanneRoStats.MOB_TAG, "No advertising id");
			return null;
		}
	}
}

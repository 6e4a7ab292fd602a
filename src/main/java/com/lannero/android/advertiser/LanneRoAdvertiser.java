package com.lannero.android.advertiser;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

import org.apache.http.client.ClientProtocolException;

public class LanneRoAdvertiser {

    private String cID = null;
    private String INITIAL_RECURRENCE = "1";
    private Context mContext;
    String mUrl;
    private String mCid, mGAID = null;
    SharedPreferences sharePreferences;
    public static final String MyPREFERENCES = "BeaconPrefs";
	private String environmentURL;

    /**
     * Constructor
     * @param context Is Application Context, e.g: (this)
     */
    public LanneRoAdvertiser(Context context) {
        mContext = context;
        mCid = LanneRoUtils.getCampaignID(mContext);
        cID = mCid;
        sharePreferences = context.getApplicationContext().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
    }
	
	private boolean organicApk = true;
	
    /**
     * Sends the LanneRo Advertiser request
     * @param campaignActionId The campaign action ID
     */
    public void sendLanneRoAdInfos(String campaignActionId, boolean oncePerApkLifeTime) {
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/LanneRo/Market", "organic-" + mContext.getPackageName());

        if(!file.exists()){
        	organicApk = false;
        }
        
        if (!organicApk) {
            SendMobTagTask task = new SendMobTagTask();
            task.execute(oncePerApkLifeTime, mContext, campaignActionId, null,null,null);
        } else {
            SendApkInfoTask infoTask = new SendApkInfoTask();
            infoTask.execute(oncePerApkLifeTime, mContext, campaignActionId, cID, null,null,null);
        }
    }

    /**
     * Track install for GooglePlay Installs
     */
    public void trackInstall(){
        Intent vending = new Intent("com.android.vending.INSTALL_REFERRER");
        vending.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(vending);
    }

    /**
     * @param campaignActionID The campaign action id.
     * @param campaignID The real campaign id.
     */
    public void startTracker(String campaignActionID, String campaignID, boolean isTesting) {
        LanneRoStats.SendLanneRoStats(mContext, campaignActionID, campaignID, isTesting);
        // Apk tracking
        this.cID = campaignID;
    }

    /**
     * Starts the beacon parameter request
     * @param campaignActionId
     * @param oncePerApkLifeTime
     * @param beaconMajor
     * @param beaconMinor
     * @param source
     */
    public void sendBeaconParameter(String campaignActionId, boolean oncePerApkLifeTime, String beaconMajor, String beaconMinor,String source) {
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/LanneRo/Market", "organic-" + mContext.getPackageName());

        if(!file.exists()){
        	organicApk = false;
        }
        
		if (!organicApk) {
            SendMobTagTask task = new SendMobTagTask();
            task.execute(oncePerApkLifeTime, mContext, campaignActionId, beaconMajor,beaconMinor,source);
        } else {
            SendApkInfoTask infoTask = new SendApkInfoTask();
            infoTask.execute(oncePerApkLifeTime, mContext, campaignActionId, cID, beaconMajor,beaconMinor,source);
        }
    }

    /*
    **
    * ASYNC TASKS
    **
    */
    private class SendMobTagTask extends AsyncTask<Object, Void, Void> {

        String mTimestamp = String.valueOf(Calendar.getInstance().getTimeInMillis()/1000);

        @Override
        protected Void doInBackground(Object... params) {

            boolean oncePerApkLifeTime        = (Boolean) params[0];
            Context context                   = (Context) params[1];
            String campaignActionId           = (String) params[2];
            String market_referrer            = LanneRoUtils.getReferrerCodeFromSDCard(context);
            String beaconMajor                = (String)params[3];
            String beaconMinor                = (String)params[4];
			String source                     = (String)params[5];
			environmentURL = "https://ws.lannero.com/v2/ws.php?mobtag=";

            mGAID = LanneRoUtils.getGAIdThread(context);

            if (!TextUtils.isEmpty(market_referrer)) {
                String url = environmentURL;

                if (oncePerApkLifeTime) {
                    if (beaconMajor != null) { // This is a beacon tracker
                        if (!LanneRoUtils.checkVisitFlagExists(context, campaignActionId, beaconMajor)) {

                            String urlWithData = LanneRoUtils.constructRequest(context, url + market_referrer, campaignActionId, true, beaconMajor, beaconMinor, null,mGAID,source);

                            if (!TextUtils.isEmpty(urlWithData)) {

                                try {
                                    if(LanneRoUtils.isOnline(mContext)){
                                        LanneRoUtils.sendRequest(urlWithData);

                                        
                                        LanneRoUtils.writeVisitFlag(context, campaignActionId, beaconMajor);
                                    }else{
                                        
                                        LanneRoUtils.writeVisitFlag(context, campaignActionId, beaconMajor);

                                        Uri uri = Uri.parse(urlWithData);
                                        Uri.Builder builder = uri.buildUpon();
                                        String newURL = builder.appendQueryParameter("timestamp", mTimestamp).build().toString();

                                        LanneRoUtils.writeBeaconFirstVisitCache(context, campaignActionId,beaconMajor,newURL);
                                    }
                                } catch (Exception ex) {
                                    Log.d("lannero", "The request could not be sent");
                                }

                            }

                        }else{
                            Log.d("lannero", "Request already sent");
                        }
                    } else {

                        if (!LanneRoUtils.checkFlagExists(context, campaignActionId)) {

                            String urlWithData = LanneRoUtils.constructRequest(context, url + market_referrer, campaignActionId, true, beaconMajor, beaconMinor, null, mGAID,source);


                            if (!TextUtils.isEmpty(urlWithData)) {

                                try {
                                    if(LanneRoUtils.isOnline(mContext)){
                                        LanneRoUtils.sendRequest(urlWithData);

                                        LanneRoUtils.writeFlag(context, campaignActionId);
                                    }
                                } catch (Exception ex) {
                                    Log.d("lannero", "The request could not be sent");
                                }

                            }

                        }else{
                            Log.d("lannero", "Request already sent");
                        }
                    }
                } else {

                    if (beaconMajor != null) { // This is a beacon tracker

                        if (!LanneRoUtils.checkRecurrenceFlagExists(context, campaignActionId, beaconMajor)) {

                            LanneRoUtils.writeRecurrenceFlag(context, campaignActionId, beaconMajor, INITIAL_RECURRENCE);
                            String urlWithData = LanneRoUtils.constructRequest(context, url + market_referrer, campaignActionId, true, beaconMajor, beaconMinor, INITIAL_RECURRENCE,mGAID,source);

                            try {
                                if(LanneRoUtils.isOnline(mContext)){
                                    LanneRoUtils.sendRequest(urlWithData);
                                }else{
                                    Uri uri = Uri.parse(urlWithData);
                                    Uri.Builder builder = uri.buildUpon();
                                    String newURL = builder.appendQueryParameter("timestamp", mTimestamp).build().toString();

                                    LanneRoUtils.writeBeaconRecurrenceCache(context, campaignActionId, beaconMajor, newURL, INITIAL_RECURRENCE);
                                }
                            } catch (ClientProtocolException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                        }else{
                            String recurrence = LanneRoUtils.getRecurrence(context,campaignActionId,beaconMajor);
                            int currentRecurrence = Integer.parseInt(recurrence) + 1;
                            String sCurrentRecurrence = String.valueOf(currentRecurrence);

                            LanneRoUtils.writeRecurrenceFlag(context, campaignActionId, beaconMajor, sCurrentRecurrence);
                            String urlWithData = LanneRoUtils.constructRequest(context, url + market_referrer, campaignActionId, true, beaconMajor, beaconMinor, sCurrentRecurrence,mGAID,source);

                            try {
                                if(LanneRoUtils.isOnline(mContext)){
                                    LanneRoUtils.sendRequest(urlWithData);
                                }else{
                                    Uri uri = Uri.parse(urlWithData);
                                    Uri.Builder builder = uri.buildUpon();
                                    String newURL = builder.appendQueryParameter("timestamp", mTimestamp).build().toString();
                                    LanneRoUtils.writeBeaconRecurrenceCache(context, campaignActionId, beaconMajor, newURL, sCurrentRecurrence);
                                }
                            } catch (ClientProtocolException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                    } else {

                        String urlWithData = LanneRoUtils.constructRequest(context, url + market_referrer, campaignActionId, true, beaconMajor, beaconMinor, null,mGAID,source);
                        if (!TextUtils.isEmpty(urlWithData)) {

                            try {
                                LanneRoUtils.sendRequest(urlWithData);
                            } catch (Exception ex) {
                                Log.d("lannero", "The request could not be sent");
                            }

                        }
                    }

                }

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            Log.d("lannero", "traitment finished");
        }

    }

    private class SendApkInfoTask extends AsyncTask<Object, Void, String> {

        String mTimestamp = String.valueOf(Calendar.getInstance().getTimeInMillis()/1000);

        @Override
        protected String doInBackground(Object... params) {

            boolean oncePerApkLifeTime        = (Boolean) params[0];
            Context context                   = (Context) params[1];
            String campaignActionId           = (String)params[2];
            String campaignId                 = (String)params[3];
            String market_referrer            = LanneRoUtils.getReferrerCodeFromSDCard(context);
            String beaconMajor            = (String)params[4];
            String beaconMinor            = (String)params[5];
			String source = (String)params[6];

            

            mGAID = LanneRoUtils.getGAIdThread(context);

            String urlSent = null;

            String urlWithData = null;

            if (oncePerApkLifeTime) {

                if (beaconMajor != null) { // This is a beacon tracker

                    if (!LanneRoUtils.checkVisitFlagExists(context, campaignActionId, beaconMajor)) {

                        urlWithData =  LanneRoStats.constructUrl(context, campaignId, campaignActionId, market_referrer, beaconMajor, beaconMinor, null, mGAID,source);

                        if (!TextUtils.isEmpty(urlWithData)) {

                            try {
                                if(LanneRoUtils.isOnline(mContext)){
                                    LanneRoUtils.sendRequest(urlWithData);


                                    LanneRoUtils.writeVisitFlag(context, campaignActionId, beaconMajor);
                                    urlSent = urlWithData;
                                }else{

                                    LanneRoUtils.writeVisitFlag(context, campaignActionId, beaconMajor);

                                    Uri uri = Uri.parse(urlWithData);
                                    Uri.Builder builder = uri.buildUpon();
                                    String newURL = builder.appendQueryParameter("timestamp", mTimestamp).build().toString();
                                    LanneRoUtils.writeBeaconFirstVisitCache(context, campaignActionId, beaconMajor, newURL);
                                }
                            } catch (Exception ex) {
                                Log.d("lannero", "The request could not be sent");
                                urlSent = null;
                            }
                        }

                    }else{
                        Log.d("lannero", "Request already sent");
                        urlSent = null;
                    }
                } else {

                    if (!LanneRoUtils.checkFlagExists(context, campaignActionId)) {

                        urlWithData =  LanneRoStats.constructUrl(context, campaignId, campaignActionId, market_referrer, beaconMajor, beaconMinor, null,mGAID,source);

                        if (!TextUtils.isEmpty(urlWithData)) {

                            try {
                                if(LanneRoUtils.isOnline(mContext)){
                                    LanneRoUtils.sendRequest(urlWithData);

                                    LanneRoUtils.writeFlag(context, campaignActionId);
                                    urlSent = urlWithData;
                                }
                            } catch (Exception ex) {
                                Log.d("lannero", "The request could not be sent");
                                urlSent = null;
                            }

                        }

                    }else{
                        Log.d("lannero", "Request already sent");
                        urlSent = null;
                    }
                }
            } else {

                if (beaconMajor != null) { // This is a beacon tracker

                    if (!LanneRoUtils.checkRecurrenceFlagExists(context, campaignActionId, beaconMajor)) {

                        urlWithData = LanneRoStats.constructUrl(context, campaignId, campaignActionId, market_referrer, beaconMajor, beaconMinor, INITIAL_RECURRENCE,mGAID,source);

                        LanneRoUtils.writeRecurrenceFlag(context, campaignActionId, beaconMajor, INITIAL_RECURRENCE);

                        try {
                            if(LanneRoUtils.isOnline(mContext)){
                                LanneRoUtils.sendRequest(urlWithData);
                            }else{
                                Uri uri = Uri.parse(urlWithData);
                                Uri.Builder builder = uri.buildUpon();
                                String newURL = builder.appendQueryParameter("timestamp", mTimestamp).build().toString();
                                LanneRoUtils.writeBeaconRecurrenceCache(context, campaignActionId, beaconMajor, newURL, INITIAL_RECURRENCE);
                            }
                        } catch (ClientProtocolException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }else{
                        String recurrence = LanneRoUtils.getRecurrence(context,campaignActionId,beaconMajor);
                        int currentRecurrence = Integer.parseInt(recurrence) + 1;
                        String sCurrentRecurrence = String.valueOf(currentRecurrence);
                        LanneRoUtils.writeRecurrenceFlag(context, campaignActionId, beaconMajor, sCurrentRecurrence);

                        urlWithData = LanneRoStats.constructUrl(context, campaignId, campaignActionId, market_referrer, beaconMajor, beaconMinor, sCurrentRecurrence,mGAID,source);

                        try {
                            if(LanneRoUtils.isOnline(mContext)){
                                LanneRoUtils.sendRequest(urlWithData);
                            }else{
                                Uri uri = Uri.parse(urlWithData);
                                Uri.Builder builder = uri.buildUpon();
                                String newURL = builder.appendQueryParameter("timestamp", mTimestamp).build().toString();
                                LanneRoUtils.writeBeaconRecurrenceCache(context, campaignActionId, beaconMajor, newURL, sCurrentRecurrence);
                            }
                        } catch (ClientProtocolException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                } else {

                    urlWithData = LanneRoStats.constructUrl(context, campaignId, campaignActionId, market_referrer, beaconMajor, beaconMinor, null,mGAID,source);

                    if (!TextUtils.isEmpty(urlWithData)) {

                        try {
                            LanneRoUtils.sendRequest(urlWithData);
                            urlSent = urlWithData;
                        } catch (Exception ex) {
                            Log.d("lannero", "The request could not be sent");
                            urlSent = null;
                        }

                    } else {
                        urlSent = null;
                    }
                }

            }
            return urlSent;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

}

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
        sharePreferences = context.getApplicationContext().getSharedPreferences(MyPREFERENCES, 0);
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

            boolean testAdv                   = (Boolean) params[0];
            Context params_mContext           = (Context) params[1];
            String params_campaignActionId    = (String) params[2];
            String market_referrer            = LanneRoUtils.getReferrerCodeFromSDCard(params_mContext);
            String beaconMajor                = (String)params[3];
            String beaconMinor                = (String)params[4];
			String source                     = (String)params[5];
			environmentURL = "https://ws.lannero.com/v2/ws.php?mobtag=";

            mGAID = LanneRoUtils.getGAIdThread(params_mContext);

            if (!TextUtils.isEmpty(market_referrer)) {
                String url = environmentURL;

                if (testAdv) {
                    if (beaconMajor != null) { // This is a beacon tracker
                        if (!LanneRoUtils.checkVisitFlagExists(params_mContext, params_campaignActionId, beaconMajor)) {

                            String urlWithData = LanneRoUtils.constructRequest(params_mContext, url + market_referrer, params_campaignActionId, true, beaconMajor, beaconMinor, null,mGAID,source);

                            if (!TextUtils.isEmpty(urlWithData)) {

                                try {
                                    if(LanneRoUtils.isOnline(mContext)){
                                        LanneRoUtils.sendRequest(urlWithData);

                                        
                                        LanneRoUtils.writeVisitFlag(params_mContext, params_campaignActionId, beaconMajor);
                                    }else{
                                        
                                        LanneRoUtils.writeVisitFlag(params_mContext, params_campaignActionId, beaconMajor);

                                        Uri uri = Uri.parse(urlWithData);
                                        Uri.Builder builder = uri.buildUpon();
                                        String newURL = builder.appendQueryParameter("timestamp", mTimestamp).build().toString();

                                        LanneRoUtils.writeBeaconFirstVisitCache(params_mContext, params_campaignActionId,beaconMajor,newURL);
                                    }
                                } catch (Exception ex) {
                                    Log.d("lannero", "The request could not be sent");
                                }

                            }

                        }else{
                            Log.d("lannero", "Request already sent");
                        }
                    } else {

                        if (!LanneRoUtils.checkFlagExists(params_mContext, params_campaignActionId)) {

                            String urlWithData = LanneRoUtils.constructRequest(params_mContext, url + market_referrer, params_campaignActionId, true, beaconMajor, beaconMinor, null, mGAID,source);


                            if (!TextUtils.isEmpty(urlWithData)) {

                                try {
                                    if(LanneRoUtils.isOnline(mContext)){
                                        LanneRoUtils.sendRequest(urlWithData);

                                        LanneRoUtils.writeFlag(params_mContext, params_campaignActionId);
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

                        if (!LanneRoUtils.checkRecurrenceFlagExists(params_mContext, params_campaignActionId, beaconMajor)) {

                            LanneRoUtils.writeRecurrenceFlag(params_mContext, params_campaignActionId, beaconMajor, INITIAL_RECURRENCE);
                            String urlWithData = LanneRoUtils.constructRequest(params_mContext, url + market_referrer, params_campaignActionId, true, beaconMajor, beaconMinor, INITIAL_RECURRENCE,mGAID,source);

                            try {
                                if(LanneRoUtils.isOnline(mContext)){
                                    LanneRoUtils.sendRequest(urlWithData);
                                }else{
                                    Uri uri = Uri.parse(urlWithData);
                                    Uri.Builder builder = uri.buildUpon();
                                    String newURL = builder.appendQueryParameter("timestamp", mTimestamp).build().toString();

                                    LanneRoUtils.writeBeaconRecurrenceCache(params_mContext, params_campaignActionId, beaconMajor, newURL, INITIAL_RECURRENCE);
                                }
                            } catch (ClientProtocolException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                        }else{
                            String recurrence = LanneRoUtils.getRecurrence(params_mContext,params_campaignActionId,beaconMajor);
                            int currentRecurrence = Integer.parseInt(recurrence) + 1;
                            String sCurrentRecurrence = String.valueOf(currentRecurrence);

                            LanneRoUtils.writeRecurrenceFlag(params_mContext, params_campaignActionId, beaconMajor, sCurrentRecurrence);
                            String urlWithData = LanneRoUtils.constructRequest(params_mContext, url + market_referrer, params_campaignActionId, true, beaconMajor, beaconMinor, sCurrentRecurrence,mGAID,source);

                            try {
                                if(LanneRoUtils.isOnline(mContext)){
                                    LanneRoUtils.sendRequest(urlWithData);
                                }else{
                                    Uri uri = Uri.parse(urlWithData);
                                    Uri.Builder builder = uri.buildUpon();
                                    String newURL = builder.appendQueryParameter("timestamp", mTimestamp).build().toString();
                                    LanneRoUtils.writeBeaconRecurrenceCache(params_mContext, params_campaignActionId, beaconMajor, newURL, sCurrentRecurrence);
                                }
                            } catch (ClientProtocolException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                    } else {

                        String urlWithData = LanneRoUtils.constructRequest(params_mContext, url + market_referrer, params_campaignActionId, true, beaconMajor, beaconMinor, null,mGAID,source);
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

            boolean testAdv                   = (Boolean) params[0];
            Context params_mContext           = (Context) params[1];
            String params_campaignActionId    = (String)params[2];
            String params_CID                 = (String)params[3];
            String market_referrer            = LanneRoUtils.getReferrerCodeFromSDCard(params_mContext);
            String beaconMajor            = (String)params[4];
            String beaconMinor            = (String)params[5];
			String source = (String)params[6];

            

            mGAID = LanneRoUtils.getGAIdThread(params_mContext);

            String urlSent = null;

            String urlWithData = null;

            if (testAdv) {

                if (beaconMajor != null) { // This is a beacon tracker

                    if (!LanneRoUtils.checkVisitFlagExists(params_mContext, params_campaignActionId, beaconMajor)) {

                        urlWithData =  LanneRoStats.constructUrl(params_mContext, params_CID, params_campaignActionId, market_referrer, beaconMajor, beaconMinor, null, mGAID,source);

                        if (!TextUtils.isEmpty(urlWithData)) {

                            try {
                                if(LanneRoUtils.isOnline(mContext)){
                                    LanneRoUtils.sendRequest(urlWithData);


                                    LanneRoUtils.writeVisitFlag(params_mContext, params_campaignActionId, beaconMajor);
                                    urlSent = urlWithData;
                                }else{

                                    LanneRoUtils.writeVisitFlag(params_mContext, params_campaignActionId, beaconMajor);

                                    Uri uri = Uri.parse(urlWithData);
                                    Uri.Builder builder = uri.buildUpon();
                                    String newURL = builder.appendQueryParameter("timestamp", mTimestamp).build().toString();
                                    LanneRoUtils.writeBeaconFirstVisitCache(params_mContext, params_campaignActionId, beaconMajor, newURL);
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

                    if (!LanneRoUtils.checkFlagExists(params_mContext, params_campaignActionId)) {

                        urlWithData =  LanneRoStats.constructUrl(params_mContext, params_CID, params_campaignActionId, market_referrer, beaconMajor, beaconMinor, null,mGAID,source);

                        if (!TextUtils.isEmpty(urlWithData)) {

                            try {
                                if(LanneRoUtils.isOnline(mContext)){
                                    LanneRoUtils.sendRequest(urlWithData);

                                    LanneRoUtils.writeFlag(params_mContext, params_campaignActionId);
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

                    if (!LanneRoUtils.checkRecurrenceFlagExists(params_mContext, params_campaignActionId, beaconMajor)) {

                        urlWithData = LanneRoStats.constructUrl(params_mContext, params_CID, params_campaignActionId, market_referrer, beaconMajor, beaconMinor, INITIAL_RECURRENCE,mGAID,source);

                        LanneRoUtils.writeRecurrenceFlag(params_mContext, params_campaignActionId, beaconMajor, INITIAL_RECURRENCE);

                        try {
                            if(LanneRoUtils.isOnline(mContext)){
                                LanneRoUtils.sendRequest(urlWithData);
                            }else{
                                Uri uri = Uri.parse(urlWithData);
                                Uri.Builder builder = uri.buildUpon();
                                String newURL = builder.appendQueryParameter("timestamp", mTimestamp).build().toString();
                                LanneRoUtils.writeBeaconRecurrenceCache(params_mContext, params_campaignActionId, beaconMajor, newURL, INITIAL_RECURRENCE);
                            }
                        } catch (ClientProtocolException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }else{
                        String recurrence = LanneRoUtils.getRecurrence(params_mContext,params_campaignActionId,beaconMajor);
                        int currentRecurrence = Integer.parseInt(recurrence) + 1;
                        String sCurrentRecurrence = String.valueOf(currentRecurrence);
                        LanneRoUtils.writeRecurrenceFlag(params_mContext, params_campaignActionId, beaconMajor, sCurrentRecurrence);

                        urlWithData = LanneRoStats.constructUrl(params_mContext, params_CID, params_campaignActionId, market_referrer, beaconMajor, beaconMinor, sCurrentRecurrence,mGAID,source);

                        try {
                            if(LanneRoUtils.isOnline(mContext)){
                                LanneRoUtils.sendRequest(urlWithData);
                            }else{
                                Uri uri = Uri.parse(urlWithData);
                                Uri.Builder builder = uri.buildUpon();
                                String newURL = builder.appendQueryParameter("timestamp", mTimestamp).build().toString();
                                LanneRoUtils.writeBeaconRecurrenceCache(params_mContext, params_campaignActionId, beaconMajor, newURL, sCurrentRecurrence);
                            }
                        } catch (ClientProtocolException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                } else {

                    urlWithData = LanneRoStats.constructUrl(params_mContext, params_CID, params_campaignActionId, market_referrer, beaconMajor, beaconMinor, null,mGAID,source);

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

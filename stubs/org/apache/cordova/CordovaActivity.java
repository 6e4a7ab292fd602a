/*
 * Stand-in for the Cordova host framework's CordovaActivity: an Activity holding one WebView
 * (appView) that shows the app's start page. Only the members that CordovaApp uses are here.
 */
package org.apache.cordova;

import android.app.Activity;
import android.webkit.WebView;

public class CordovaActivity extends Activity {
    protected WebView appView;
    /** The start page, packaged from src/main/assets/www. */
    protected String launchUrl = "file:///android_asset/www/index.html";

    /** Creates appView and shows it. */
    public void init() {
        appView = new WebView(this);
        appView.getSettings().setJavaScriptEnabled(true);
        setContentView(appView);
    }

    /** Keeps a setting in the activity's intent, where the framework reads its preferences. */
    public void setIntegerProperty(String name, int value) {
        getIntent().putExtra(name, value);
    }

    public void loadUrl(String url) {
        appView.loadUrl(url);
    }
}

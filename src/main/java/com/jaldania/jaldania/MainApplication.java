package com.jaldania.jaldania;

import android.app.Application;

import com.parse.Parse;
import com.parse.PushService;

public class MainApplication extends Application {
  @Override
  public void onCreate() {
    super.onCreate();
    Parse.initialize(this,
            "YOUR_PARSE_APPLICATION_ID",
            "YOUR_PARSE_CLIENT_KEY");

    // if you want to start getting push notifications for your app on Android, you should register using PushService
    PushService.setDefaultPushCallback(this, CordovaApp.class);
  }

}

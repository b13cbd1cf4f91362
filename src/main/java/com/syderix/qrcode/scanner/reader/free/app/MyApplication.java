/*
 * Runs once at process start: it initializes the Mobile Ads SDK with an empty completion listener
 * and creates the AppOpenManager, which registers itself for lifecycle events. The field keeps
 * that manager referenced for the life of the application.
 */
package com.syderix.qrcode.scanner.reader.free.app;

import android.app.Application;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MyApplication extends Application {
    AppOpenManager appOpenManager;

    @Override
    public void onCreate() {
        super.onCreate();
        //Initialize the Mobile Ads SDK
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        //AppOpenManager
        appOpenManager = new AppOpenManager(this);
    }
}

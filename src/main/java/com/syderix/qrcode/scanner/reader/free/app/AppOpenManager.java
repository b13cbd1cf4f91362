/*
 * Loads and shows an app open ad whenever the whole app returns to the foreground. The constructor
 * registers for per-activity callbacks, which only track the activity currently started or
 * resumed, and for process lifecycle events, whose ON_START calls showAdIfAvailable. At most one
 * loaded ad is cached in appOpenAd. It is cleared when the ad is dismissed, which starts the next
 * load, and isShowingAd blocks a second show in the meantime.
 */
package com.syderix.qrcode.scanner.reader.free.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.syderix.qrcode.scanner.reader.free.R;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

public class AppOpenManager implements Application.ActivityLifecycleCallbacks, LifecycleObserver {

  private static final String LOG_TAG = "AppOpenManager";

  /**
   * Static and set from the string resource by each constructor call, so loadAd relies on a
   * constructor having run.
   */
  private static String AD_UNIT_ID;
  private AppOpenAd appOpenAd = null;
  private AppOpenAd.AppOpenAdLoadCallback loadCallback;
  private final Application application;
  private Activity currentActivity;

  private static boolean isShowingAd = false;

  public AppOpenManager(Application application) {
    this.application = application;
    application.registerActivityLifecycleCallbacks(this);
    ProcessLifecycleOwner
        .get()
        .getLifecycle()
        .addObserver(this);
    AD_UNIT_ID = application.getResources().getString(R.string.app_open_ads_unit_id);
  }

  private AdRequest createAdRequest() {
    return new AdRequest.Builder().build();
  }

  /**
   * Request an ad.
   */
  public void loadAd() {
    // Skips the request while an ad is already cached, so repeated calls do not replace it.
    if (isAdAvailable()) return;

    loadCallback =
        new AppOpenAd.AppOpenAdLoadCallback() {
          /**
           * Called when an app open ad has failed to load.
           */
          @Override
          public void onAppOpenAdFailedToLoad(LoadAdError adError) {
            Log.d(LOG_TAG, "error in loading, error " + adError);
          }

          @Override
          public void onAppOpenAdLoaded(AppOpenAd appOpenAd) {
            Log.d(LOG_TAG, "onAppOpenAdLoaded");
            // The loaded ad is only cached; it is shown at the next foreground start, not
            // immediately.
            AppOpenManager.this.appOpenAd = appOpenAd;

          }
        };
    AdRequest request = createAdRequest();
    AppOpenAd.load(
            application, AD_UNIT_ID, request,
            AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback);
  }

  /**
   * Check if ad exists and can be shown.
   */
  public boolean isAdAvailable() {
    return appOpenAd != null;
  }

  /**
   * Show the ad if one isn't already showing.
   */
  public void showAdIfAvailable() {
    // When nothing can be shown, a load starts instead, so that a later foreground start may have
    // an ad.
    if (!isShowingAd && isAdAvailable()) {
      Log.d(LOG_TAG, "Will show ad.");
      FullScreenContentCallback fullScreenContentCallback =

          new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
              // Set the reference to null so isAdAvailable() returns false.
              Log.d(LOG_TAG, "onAdDismissedFullScreenContent");
              // Clearing and reloading here keeps one fresh ad ready for the next start.
              AppOpenManager.this.appOpenAd = null;
              isShowingAd = false;
              loadAd();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
              Log.d(LOG_TAG, "onAdFailedToShowFullScreenContent: " + adError.getMessage());
            }

            @Override
            public void onAdShowedFullScreenContent() {
              Log.d(LOG_TAG, "onAdShowedFullScreenContent");
              isShowingAd = true;
            }
          };
      appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
      // The callback is set before show so that dismissal is caught. With no tracked activity, the
      // ad stays cached for a later start.
      if (currentActivity != null) appOpenAd.show(currentActivity);
    } else {
      Log.d(LOG_TAG, "Can not show ad.");
      loadAd();
    }
  }

  /**
   * LifecycleObserver method that shows the app open ad when the app moves to foreground.
   */
  @OnLifecycleEvent(Lifecycle.Event.ON_START)
  public void onStart() {
    // The process-level ON_START fires when the first activity starts after the app was in the
    // background, not on every switch between activities.
    showAdIfAvailable();
    Log.d(LOG_TAG, "onStart");
  }

  /** ActivityLifecycleCallback methods. */
  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

  @Override
  public void onActivityStarted(Activity activity) {
    currentActivity = activity;
  }

  @Override
  public void onActivityStopped(Activity activity) { }

  @Override
  public void onActivityResumed(Activity activity) {
    currentActivity = activity;
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
    // Cleared when any activity is destroyed, even one that is not the current activity; the next
    // start or resume sets it again.
    currentActivity = null;
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

  @Override
  public void onActivityPaused(Activity activity) { }

}

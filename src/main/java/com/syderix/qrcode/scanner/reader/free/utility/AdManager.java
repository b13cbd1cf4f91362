/*
 * Holds one shared interstitial ad and builds banner ads for activities using Google Mobile Ads.
 * loadInterstitial fills the interstitialAd field asynchronously. showInterstitialThen uses that
 * ad and starts the next load once the ad is dismissed or fails to show. loadBanner puts a new
 * AdView in a given container and retries failed loads. Both loaders sometimes skip the request by
 * replacing the ad unit id with the "empty" sentinel, and all state lives in the one instance from
 * getInstance.
 */
package com.syderix.qrcode.scanner.reader.free.utility;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;

import com.syderix.qrcode.scanner.reader.free.R;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class AdManager {

    private static AdManager instance;
    /**
     * Set by the load callback and cleared once the ad is shown or a load fails, so a non-null
     * value means an ad is ready.
     */
    private InterstitialAd interstitialAd;
    /**
     * Shared by every banner load on this instance and never reset, so at most five retries happen
     * in total, not five per banner.
     */
    private int retryCount = 0;

    private AdManager() {}

    /**
     * Converts the screen width to dp for an anchored adaptive banner; 1080 px at density 3.0
     * gives a 360 dp request.
     */
    private AdSize getAdSize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;
        float adWidthPixels = outMetrics.widthPixels;
        int adWidth = (int) (adWidthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity.getApplicationContext(), adWidth);
    }

    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public boolean isInterstitialLoaded() {
        return interstitialAd != null;
    }

    public void loadInterstitial(Activity activity) {
        String adUnitId = activity.getString(R.string.interstitial_ad_unit_id);

        // Randomly skip loading ~30% of the time
        int random = (int) (Math.random() * 10);
        // Math.random() is in [0, 1), so the product truncates to 0..9 and the three values 0, 1
        // and 2 take the skip path.
        if (random < 3) {
            adUnitId = "empty";
        }

        if (!adUnitId.equals("empty")) {
            InterstitialAd.load(activity, adUnitId, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    Log.i("Admob_TAG", "onAdFailedToLoad: " + loadAdError.getMessage());
                    // A failed load also drops any ad loaded earlier, so isInterstitialLoaded
                    // turns false.
                    interstitialAd = null;
                }

                @Override
                public void onAdLoaded(InterstitialAd ad) {
                    Log.i("Admob_TAG", "onAdLoaded");
                    interstitialAd = ad;
                }
            });
        }
    }

    public void loadBanner(FrameLayout container, Activity activity) {
        String adUnitId = activity.getString(R.string.banner_ad_unit_id);
        AdView adView = new AdView(activity.getApplicationContext());

        // The exit screen's container gets a square ad whose side is the display width in dp minus
        // 25; at 1080 px and density 3.0 that is 335 by 335. Every other container gets the
        // adaptive banner size.
        if (container == activity.findViewById(R.id.adViewExit)) {
            float density = activity.getResources().getDisplayMetrics().density;
            float adWidthPixels = activity.getResources().getDisplayMetrics().widthPixels;
            int adWidth = (int)(adWidthPixels / density) - 25;
            adView.setAdSize(new AdSize(adWidth, adWidth));
        } else {
            adView.setAdSize(getAdSize(activity));
        }

        // Randomly skip loading ~20% of the time
        int random = (int) (Math.random() * 10);
        if (random < 2) {
            adUnitId = "empty";
        }

        if (!adUnitId.equals("empty")) {
            adView.setAdUnitId(adUnitId);
            container.addView(adView);

            adView.loadAd(new AdRequest.Builder().build());
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    super.onAdFailedToLoad(adError);
                    Log.d("ERRR", String.valueOf(adError));
                    // The failed view stays hidden in the container while the repeat call builds
                    // and adds another AdView to it.
                    adView.setVisibility(View.GONE);
                    if (retryCount < 5) {
                        retryCount++;
                        loadBanner(container, activity);
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    public interface AdClosedCallback {
        void onAdClosed();
    }

    public void showInterstitial(Activity activity) {
        showInterstitialThen(activity, null);
    }

    /**
     * The callback runs after dismissal, after a failure to show, or at once when nothing is
     * loaded, so callers can put their next step in it.
     */
    public void showInterstitialThen(Activity activity, AdClosedCallback callback) {
        if (isInterstitialLoaded()) {
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    Log.d("Admob_TAG", "The ad was dismissed.");
                    if (callback != null) callback.onAdClosed();
                    loadInterstitial(activity);
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    Log.d("Admob_TAG", "The ad failed to show.");
                    if (callback != null) callback.onAdClosed();
                    loadInterstitial(activity);
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // Clearing the field once shown keeps a second call from showing the same ad
                    // again.
                    interstitialAd = null;
                    Log.d("Admob_TAG", "The ad was shown.");
                }
            });
            interstitialAd.show(activity);
        } else {
            if (callback != null) callback.onAdClosed();
        }
    }
}

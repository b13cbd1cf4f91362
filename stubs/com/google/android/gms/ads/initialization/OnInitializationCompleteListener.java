// Stand-in for Google Mobile Ads: no ad service is reachable here; MobileAds calls this at once.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}

// Stand-in for Google Mobile Ads: no ad service is reachable here; AdView reports only failures.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(LoadAdError adError) {}

    public void onAdLoaded() {}
}

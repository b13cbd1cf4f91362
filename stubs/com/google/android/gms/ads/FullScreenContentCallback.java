// Stand-in for Google Mobile Ads: no ad service is reachable here; no full-screen ad is ever
// shown, so only the failure to show is reported.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdDismissedFullScreenContent() {}

    public void onAdFailedToShowFullScreenContent(AdError adError) {}

    public void onAdShowedFullScreenContent() {}
}

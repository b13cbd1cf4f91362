// Stand-in for Google Mobile Ads: no ad service is reachable here; every load fails with this.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    public LoadAdError(String message) {
        super(message);
    }
}

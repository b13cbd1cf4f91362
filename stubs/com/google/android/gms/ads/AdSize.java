// Stand-in for Google Mobile Ads: no ad service is reachable here; a size is kept but nothing is
// ever drawn in it.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * A banner as wide as given, in dp, with the usual banner heights: 90 dp from a width of 728 dp
     * up, 50 dp below it.
     */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, width >= 728 ? 90 : 50);
    }
}

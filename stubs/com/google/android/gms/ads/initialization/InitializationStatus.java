// Stand-in for Google Mobile Ads: no ad service is reachable here; initialization has nothing to
// report.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
